// Stand-in for com.google.maps.android.MarkerManager (android-maps-utils), which cannot run here
// without the Google Maps library: groups of markers that the clustering puts on a map.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {
	public static class Collection {
		private final GoogleMap map;
		private final List<Marker> markers = new ArrayList<>();

		public Collection(GoogleMap map) {
			this.map = map;
		}

		public Marker addMarker(MarkerOptions options) {
			Marker m = map.addMarker(options);
			markers.add(m);
			return m;
		}

		/** Takes every marker of this collection off the map. */
		public void clear() {
			for (Marker m : markers) {
				m.remove();
			}
			markers.clear();
		}

		public java.util.Collection<Marker> getMarkers() {
			return markers;
		}
	}
}

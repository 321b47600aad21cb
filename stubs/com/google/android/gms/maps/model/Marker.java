// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API), which no
// registry serves for support-library code: a marker kept on the map until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final Collection<Marker> onMap;

	/** Made by GoogleMap.addMarker; onMap is the map's marker list it is in. */
	public Marker(MarkerOptions options, Collection<Marker> onMap) {
		this.position = options.position;
		this.title = options.title;
		this.onMap = onMap;
		onMap.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		onMap.remove(this);
	}
}

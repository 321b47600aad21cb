// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils 0.5 and later),
// which cannot run here without the Google Maps library: an item placed on the map by a
// ClusterManager.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();

	String getTitle();

	String getSnippet();
}

// Stand-in for com.google.maps.android.clustering.Cluster (android-maps-utils), which cannot run
// here without the Google Maps library: items grouped together at the current zoom.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
	LatLng getPosition();

	Collection<T> getItems();

	int getSize();
}

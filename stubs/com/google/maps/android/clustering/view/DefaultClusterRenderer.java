// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils),
// which cannot run here without the Google Maps library. Each render replaces the markers of the
// last one: a group that shouldRenderAsCluster gets one marker, otherwise each of its items gets
// its own (in the ClusterManager's marker collection); the onBefore... hooks shape the markers.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

public class DefaultClusterRenderer<T extends ClusterItem> {
	private final ClusterManager<T> clusterManager;
	private final MarkerManager.Collection clusterMarkers;

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.clusterManager = clusterManager;
		this.clusterMarkers = new MarkerManager.Collection(map);
	}

	/** An item's marker shows its title. */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
		markerOptions.title(item.getTitle());
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
	}

	/** Groups of more than four items show as one marker. */
	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > 4;
	}

	public void render(List<Cluster<T>> clusters) {
		clusterMarkers.clear();
		clusterManager.getMarkerCollection().clear();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				clusterMarkers.addMarker(options);
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					clusterManager.getMarkerCollection().addMarker(options);
				}
			}
		}
	}
}

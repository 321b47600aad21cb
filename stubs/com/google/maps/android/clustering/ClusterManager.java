// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils), which cannot
// run here without the Google Maps library. Items are grouped by a grid of 100 dp cells at the
// camera's zoom; each group is handed to the renderer, which puts its markers on the map.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
	private static final double GRID_DP = 100;

	private final GoogleMap map;
	private final MarkerManager.Collection markers;
	private final List<T> items = new ArrayList<>();
	private DefaultClusterRenderer<T> renderer;
	private float clusteredZoom = -1;

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		this.markers = new MarkerManager.Collection(map);
		this.renderer = new DefaultClusterRenderer<>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public void addItem(T item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public void clearItems() {
		synchronized (items) {
			items.clear();
		}
	}

	/** The markers of the items shown one by one. */
	public MarkerManager.Collection getMarkerCollection() {
		return markers;
	}

	public void cluster() {
		clusteredZoom = map.getCameraPosition().zoom;
		double worldSize = 256 * Math.pow(2, Math.floor(clusteredZoom));
		Map<String, StaticCluster<T>> cells = new LinkedHashMap<>();
		synchronized (items) {
			for (T item : items) {
				LatLng p = item.getPosition();
				double x = (p.longitude + 180) / 360 * worldSize;
				double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
				double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
				String cell = (long) (x / GRID_DP) + ":" + (long) (y / GRID_DP);
				StaticCluster<T> c = cells.get(cell);
				if (c == null) {
					cells.put(cell, c = new StaticCluster<>());
				}
				c.items.add(item);
			}
		}
		renderer.render(new ArrayList<Cluster<T>>(cells.values()));
	}

	/** Clusters again when the zoom changed. */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (position.zoom != clusteredZoom) {
			cluster();
		}
	}

	/** No cluster or item click listeners are set, so a tap is left to the map. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
		final List<T> items = new ArrayList<>();

		/** The mean of the items' positions. */
		@Override
		public LatLng getPosition() {
			double lat = 0;
			double lng = 0;
			for (T item : items) {
				lat += item.getPosition().latitude;
				lng += item.getPosition().longitude;
			}
			return new LatLng(lat / items.size(), lng / items.size());
		}

		@Override
		public Collection<T> getItems() {
			return items;
		}

		@Override
		public int getSize() {
			return items.size();
		}
	}
}

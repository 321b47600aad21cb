// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API), which no registry
// serves for support-library code. Nothing is drawn: the map keeps the camera (zoom 2..21), the
// markers and the settings the code gives it, and tells the camera listener of each move.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	/** The view the map is shown in; its size is the map's size. */
	View view;
	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private int mapType = MAP_TYPE_NORMAL;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	GoogleMap(View view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		int w = view == null ? 0 : view.getWidth();
		int h = view == null ? 0 : view.getHeight();
		float density = view == null ? 1 : view.getResources().getDisplayMetrics().density;
		CameraPosition next = update.apply(camera, w, h, density);
		camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)));
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	/** Moves at once: there is no animation to wait for. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, markers);
	}

	public void clear() {
		markers.clear();
	}
}

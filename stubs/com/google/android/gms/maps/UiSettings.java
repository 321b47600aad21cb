// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API), which no registry
// serves for support-library code: the map's control switches, kept as set (nothing is drawn).
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControls = true;
	boolean compass = true;
	boolean myLocationButton = true;
	boolean tiltGestures = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}
}

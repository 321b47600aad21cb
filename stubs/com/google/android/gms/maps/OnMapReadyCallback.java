// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API), which no
// registry serves for support-library code.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}

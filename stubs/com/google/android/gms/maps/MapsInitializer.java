// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API), which no
// registry serves for support-library code: the maps here need no Google Play services, so
// initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
	public static synchronized int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API), which no
// registry serves for support-library code: a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	/** The camera after this move, from the current one on a map of the given size. */
	abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
}

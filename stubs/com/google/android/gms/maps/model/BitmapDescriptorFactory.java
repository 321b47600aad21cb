// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android
// API), which no registry serves for support-library code.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}

// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API), which no
// registry serves for support-library code. Zoom follows the Web Mercator scale: the world is
// 256 dp wide at zoom 0 and doubles with each level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
				return new CameraPosition(latLng, current.zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
				return new CameraPosition(current.target, current.zoom - 1);
			}
		};
	}

	/** Centres the bounds and takes the highest zoom at which they fit inside the padding (px). */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
				if (widthPx <= 0 || heightPx <= 0) {
					throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
				}
				double south = mercatorY(bounds.southwest.latitude);
				double north = mercatorY(bounds.northeast.latitude);
				double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				double lngFraction = (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 360;
				double latFraction = (north - south) / (2 * Math.PI);
				double w = Math.max(1, widthPx - 2 * padding) / density;
				double h = Math.max(1, heightPx - 2 * padding) / density;
				double zoom = Math.min(log2(w / 256 / Math.max(lngFraction, 1e-9)), log2(h / 256 / Math.max(latFraction, 1e-9)));
				double lat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
				double lng = bounds.southwest.longitude + (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 2;
				return new CameraPosition(new LatLng(lat, lng), (float) zoom);
			}
		};
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}

package com.galroro.classes;

import android.location.Location;

/**
 * A named point (WGS84 degrees).
 */
public class PlaceLocation {
	private String locName;
	private float lat;
	private float lng;

	public PlaceLocation(String locName, float lat, float lng) {
		this.locName = locName;
		this.lat = lat;
		this.lng = lng;
	}

	public String getLocName() {
		return locName;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	/**
	 * Distance to the other place along the earth's surface, in metres.
	 */
	public float calcDistance(PlaceLocation other) {
		float[] results = new float[1];
		Location.distanceBetween(lat, lng, other.lat, other.lng, results);
		return results[0];
	}
}

package com.galroro.classes;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A person on the map: id, name, the raw marker picture, the avatar picture shown in the marker,
 * and the position.
 */
public class MapItem implements ClusterItem {
	private String id;
	private String title;
	private Bitmap rawPict;
	private Bitmap pict;
	private LatLng pos;

	public MapItem(String id, String title, Bitmap rawPict, Bitmap pict, LatLng pos) {
		this.id = id;
		this.title = title;
		this.rawPict = rawPict;
		this.pict = pict;
		this.pos = pos;
	}

	@Override
	public LatLng getPosition() {
		return pos;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The snippet is the person's id.
	 */
	@Override
	public String getSnippet() {
		return id;
	}

	public Bitmap getPict() {
		return pict;
	}
}

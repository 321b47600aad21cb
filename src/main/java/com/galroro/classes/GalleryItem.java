/*
 * Plain data holder for a gallery image, with host, directory and file for a normal and a big
 * version, vote totals, a selection flag and an optional avatar drawable id.
 */
package com.galroro.classes;

import android.widget.ImageView;

public class GalleryItem {
	public String description;
	public String dir;
	public String host;
	public String file;
	public String dirBig;
	public String hostBig;
	public String fileBig;
	public String userid;
	/**
	 * transient keeps the view out of Gson and Java serialization.
	 */
	public transient ImageView iv;
	public String gallery;
	public String url;
	public String votesum;
	public String votecount;
	public boolean isSelected;

	public boolean canBeUploaded = false;

	//region avatar resource
	private int avatarRes;

	public GalleryItem() {
	}

	public GalleryItem(int avatarRes) {
		this.avatarRes = avatarRes;
	}
	//endregion

	//region getters and setters
	public int getAvatarRes() {
		return avatarRes;
	}

	public void setAvatarRes(int avatarRes) {
		this.avatarRes = avatarRes;
	}
	//endregion
}

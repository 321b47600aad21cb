package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One visit of another user (visitorid) to the profile of the user (userId) at ts. The id joins
 * the three, so the same visit delivered twice is stored once, while repeat visits keep their own
 * rows.
 */
@DatabaseTable(tableName = "visitors")
public class VisitorItem {
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String visitorid;
	@DatabaseField
	private String ts;
	@DatabaseField
	private String name;
	@DatabaseField
	private boolean isNew;

	public VisitorItem() {
	}

	private void updateId() {
		id = userId + "|" + visitorid + "|" + ts;
	}

	public String getVisitorid() {
		return visitorid;
	}

	public void setVisitorid(String visitorid) {
		this.visitorid = visitorid;
		updateId();
	}

	public void setTs(String ts) {
		this.ts = ts;
		updateId();
	}

	public void setUserId(String userId) {
		this.userId = userId;
		updateId();
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setName(String name) {
		this.name = name;
	}
}

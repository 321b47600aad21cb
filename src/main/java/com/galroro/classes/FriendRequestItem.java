package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A pending friend request from friendId to the user (userId), with the sender's message. The id
 * joins both users, so a repeated request replaces the earlier one.
 */
@DatabaseTable(tableName = "friendrequests")
public class FriendRequestItem {
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String friendId;
	@DatabaseField
	private String reason;

	public FriendRequestItem() {
	}

	private void updateId() {
		id = userId + "|" + friendId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		updateId();
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
		updateId();
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}

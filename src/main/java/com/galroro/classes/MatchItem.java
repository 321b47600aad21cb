package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A match of the user (userId) with another user (matchUserId), stored when the match push
 * arrives and flagged new until the match grid has shown it.
 */
@DatabaseTable(tableName = "matches")
public class MatchItem {
	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String matchUserId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String avatarId;
	@DatabaseField
	private String age;
	@DatabaseField
	private String state;
	@DatabaseField
	private boolean isNew;

	public MatchItem() {
	}

	public String getMatchUserId() {
		return matchUserId;
	}

	public void setMatchUserId(String matchUserId) {
		this.matchUserId = matchUserId;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setState(String state) {
		this.state = state;
	}
}

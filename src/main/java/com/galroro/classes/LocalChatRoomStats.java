/*
 * Stores, per user and chat room, the last-seen message and user counts in the localchatroomstats
 * table, under an integer key that ORMLite generates.
 */
package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="localchatroomstats")
public class LocalChatRoomStats {
	/**
	 * generatedId lets the database assign id on insert, so instances built with the four-argument
	 * constructor keep id at 0 until they are saved.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String chatId;
	@DatabaseField
	private int lastSeenMessages;
	@DatabaseField
	private int lastSeenUsers;
	
	public LocalChatRoomStats(){}
	public LocalChatRoomStats(String userId, String chatId,
			int lastSeenMessages, int lastSeenUsers) {
		super();
		this.userId = userId;
		this.chatId = chatId;
		this.lastSeenMessages = lastSeenMessages;
		this.lastSeenUsers = lastSeenUsers;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
	public int getLastSeenMessages() {
		return lastSeenMessages;
	}
	public void setLastSeenMessages(int lastSeenMessages) {
		this.lastSeenMessages = lastSeenMessages;
	}
	public int getLastSeenUsers() {
		return lastSeenUsers;
	}
	public void setLastSeenUsers(int lastSeenUsers) {
		this.lastSeenUsers = lastSeenUsers;
	}
	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use chatId alone, not userId, so records of two users for the same
		// room count as equal.
		if(!(o instanceof LocalChatRoomStats))
			return false;
		return this.chatId.equals(((LocalChatRoomStats)o).getChatId());
	}
	@Override
	public int hashCode() {
		return chatId == null ? 0 : chatId.hashCode();
	}
	
	
}

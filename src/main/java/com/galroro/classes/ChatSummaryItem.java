package com.galroro.classes;

/**
 * One row of the chat list: the other user, the last message with its time and how many
 * messages from that user are unread.
 */
public class ChatSummaryItem {
	private String userId;
	private String userName;
	private String lastMessage;
	private String time;
	private int unreadCount;
	private String avatar;

	public ChatSummaryItem(String userId, String userName, String lastMessage, String time, int unreadCount) {
		this.userId = userId;
		this.userName = userName;
		this.lastMessage = lastMessage;
		this.time = time;
		this.unreadCount = unreadCount;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getTime() {
		return time;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
}

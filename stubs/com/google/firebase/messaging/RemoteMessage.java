// Stand-in for com.google.firebase.messaging.RemoteMessage, which no registry serves in a
// support-library build: a data message, built for upstream sends or made from a fetched push.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	final String to;
	final String messageId;
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this(null, null, data);
	}

	private RemoteMessage(String to, String messageId, Map<String, String> data) {
		this.to = to;
		this.messageId = messageId;
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** The channel carries data messages only, so there is never a notification part. */
	public Notification getNotification() {
		return null;
	}

	public static class Notification {
		private String body;

		public String getBody() {
			return body;
		}
	}

	public static class Builder {
		private final String to;
		private String messageId;
		private final Map<String, String> data = new HashMap<>();

		public Builder(String to) {
			this.to = to;
		}

		public Builder setMessageId(String messageId) {
			this.messageId = messageId;
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(to, messageId, new HashMap<>(data));
		}
	}
}

package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached server reply for one request URL of one user. The id joins user and URL, so saving
 * the same request again replaces the row.
 */
@DatabaseTable(tableName = "httprequestcache")
public class HttpRequestCache {
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String url;
	@DatabaseField
	private long ts;
	@DatabaseField
	private String result;

	// needed by ORMLite
	HttpRequestCache() {
	}

	public HttpRequestCache(String userId, String url, long ts, String result) {
		this.id = userId + "|" + url;
		this.userId = userId;
		this.url = url;
		this.ts = ts;
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}

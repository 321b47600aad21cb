// Stand-in for com.facebook.GraphResponse (Facebook SDK core): the answer of a Graph request; no
// request fails here, so there is never an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject json;

	GraphResponse(JSONObject json) {
		this.json = json;
	}

	public FacebookException getError() {
		return null;
	}

	public String getRawResponse() {
		return json.toString();
	}
}

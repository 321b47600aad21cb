// Stand-in for com.facebook.GraphRequest (Facebook SDK core), which cannot reach the Graph API
// here. The "me" request answers from the account the access token carries: the fields asked in
// the "fields" parameter (default id,name) that the account has, picture as {"data":{"url":...}};
// the answer comes on the main thread, as the SDK's does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final JSONObject me = new JSONObject();
		try {
			for (String field : parameters.getString("fields", "id,name").split("\\s*,\\s*")) {
				String value = accessToken.account.getString(field);
				if (value != null) {
					me.put(field, field.equals("picture") ? new JSONObject().put("data", new JSONObject().put("url", value)) : value);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}
}

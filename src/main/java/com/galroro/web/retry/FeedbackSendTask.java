/*
 * Sends a feedback GET and tells the user the result: a short toast when the response field is OK,
 * otherwise an alert with the server's error text, if any. The context is transient, so after
 * invalidateContext or rebuilding from JSON neither the toast nor the alert is shown.
 */
package com.galroro.web.retry;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Utils;

import java.util.Locale;

public class FeedbackSendTask implements IWebTask {

	transient HttpLoader loader = null;
	String url;
	private transient Context ctx;

	public FeedbackSendTask() {
	}
	
	public FeedbackSendTask(Context ctx, String url) {
		this.url = url;
		this.ctx = ctx;
	}


	@Override
	public boolean sendFailed() {
		return false;
	}

	@Override
	public String tryToSend(HttpLoader loader) {
		this.loader = loader;
		return loader.getHttpDataString(url);
	}

	@Override
	public void processResponse(String response) {
		String responseText;
		// Uses the loader kept by tryToSend, so tryToSend must run first on this object.
		if (loader.checkStatus(response, "response", "OK")) {
			if (ctx != null)
				Toast.makeText(ctx, ctx.getString(2131231006), Toast.LENGTH_SHORT).show();
		} else {
			responseText = loader.getJsonValue(response, "error");
			if (responseText != null) {
				try {
					if (ctx != null)
						Utils.showAlert(ctx, "", responseText);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void invalidateContext() {
		ctx = null;
	}

	@Override
	public String getSerializeJson() {
		 Gson builder = new Gson();
		 String taskJson = builder.toJson(this, getClass()); // get json for current
		 String ret = String.format(Locale.US, "{\"klass\":\"%s\",\"value\":%s}", getClass().getName(), taskJson);
		 return ret;
	}
}

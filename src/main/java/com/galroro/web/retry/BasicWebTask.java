/*
 * Plain task: it GETs the stored URL and passes the reply to the loader's status check for a
 * response field equal to OK, with no user feedback.
 */
package com.galroro.web.retry;

import com.google.gson.Gson;
import com.galroro.manager.HttpLoader;

import java.util.Locale;

public class BasicWebTask implements IWebTask {
	
	protected String		url;
	protected HttpLoader	loader;


	public BasicWebTask() {
	}	
	
	public BasicWebTask(String url) {
		this.url = url;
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
        // loader is set only by tryToSend, so a reply that arrives before any send is ignored.
        if (loader != null)
        	loader.checkStatus(response, "response", "OK");
	}

	@Override
	public void invalidateContext() {
	}

	@Override
	public String getSerializeJson() {
		 Gson gson = new Gson();
		 String taskJson = gson.toJson(this, getClass()); // get json for current
		 String ret = String.format(Locale.US, "{\"klass\":\"%s\",\"value\":%s}", getClass().getName(), taskJson);
		 return ret;
	}

}

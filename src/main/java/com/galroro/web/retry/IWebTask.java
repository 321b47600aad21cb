package com.galroro.web.retry;

import com.galroro.manager.HttpLoader;

/**
 * One request with its response handling, storable as JSON.
 */
public interface IWebTask {

	boolean sendFailed();

	String tryToSend(HttpLoader loader);

	void processResponse(String response);

	// Drops the stored context, so a long task (upload, download) started
	// from an activity does not keep that activity alive
	void invalidateContext();

	String getSerializeJson();
}

/*
 * Sends a GET to the stored URL and turns the reply into a long toast: a fixed string resource
 * when there is no reply, the server's error text when the parsed response field is empty, and OK
 * when that field reads OK. tryToSend keeps its loader for processResponse, which makes its own
 * loader if none was kept.
 */
package com.galroro.web.retry;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galroro.classes.ServerResponse;
import com.galroro.manager.HttpLoader;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.util.Locale;

public class BasicRetryTaskWithToast implements IWebTask {

	/**
	 * Static, so Gson leaves it out of the task's JSON; while true, every reply is logged with its
	 * URL.
	 */
	private static boolean		DEBUG = true;

	private transient Context	ctx;
	private transient HttpLoader loader;
	private String 				url;
	
	
	public BasicRetryTaskWithToast() 
	{
	}
	
	public BasicRetryTaskWithToast(Context ctx, String url) 
	{
		this.url = url;
		this.ctx = ctx;
	}
	
    public void invalidateContext() {
    	this.ctx = null;
    }
	
	@Override
	public boolean sendFailed() 
	{
		return false;
	}
	
    public void processResponse(String response) {
    	if (DEBUG) Log.i("RETRY", url + " response : " + response);
    	
    	// A task rebuilt from JSON or after invalidateContext has no context, so the receiver's
    	// context is borrowed; without either, the reply is dropped.
    	if (ctx == null) {
    		ctx = Receiver.mContext;
    		if (ctx == null)
    			return;
    	}
    	
		String sendStatusMessage = "";
		boolean noResponse = response == null;
        if (noResponse) {
        	sendStatusMessage = ctx.getString(2131230955);
			Toast.makeText(ctx, sendStatusMessage, Toast.LENGTH_LONG).show(); 
			return;
        } else {
        	
        	Gson gson = new Gson();
	    	ServerResponse r = null;
			try {
				r = gson.fromJson(response, ServerResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		    	
	    	// Response is parsed, lets check for errors
	    	String responseText = null;
	    	
	    	// Gson returns null for empty input, and that case gets the same string as no reply at
	    	// all.
	    	if (r == null || r.response == null || r.response.length() == 0) {
	    		if (r == null)
	    			sendStatusMessage = ctx.getString(2131230955);
	    		else
	    			sendStatusMessage = r.error;
				Toast.makeText(ctx, sendStatusMessage, Toast.LENGTH_LONG).show();
				return;
	    	}

        	if (loader == null)
        		loader = new HttpLoader();
        	
	    	responseText = loader.getJsonValue(response, "response");
	    	// Any response value other than OK leaves the message empty, so nothing is shown.
	    	if ("OK".equals(responseText)) {
	    		sendStatusMessage = "OK";
	    	}
	    }       

	    if (!TextUtils.isEmpty(sendStatusMessage)) 
	    	Toast.makeText(ctx, sendStatusMessage, Toast.LENGTH_LONG).show(); 
		
    }    
    
	@Override
	public String tryToSend(HttpLoader loader) {
		this.loader = loader;
		return loader.getHttpDataString(url);
	}
		
    public String getSerializeJson() {
	    Gson builder = new Gson();
	    String taskJson = builder.toJson(this, getClass()); // get json for current
		// The wrapper keeps the concrete class name beside the field JSON, e.g.
		// {"klass":"com.galroro.web.retry.BasicRetryTaskWithToast","value":{"url":...}}.
		String ret = String.format(Locale.US, "{\"klass\":\"%s\",\"value\":%s}", getClass().getName(), taskJson); 
	    return ret;
    }
	
}

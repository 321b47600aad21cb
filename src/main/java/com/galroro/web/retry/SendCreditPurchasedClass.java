/*
 * Reports a credit purchase over SSL, then broadcasts the credit count from the reply as a local
 * faceplay_payment intent with a short toast. sendFailed toasts once per task object and returns
 * false. A reply without a response value shows the server's error, or a no-connection alert when
 * there is no error and no internet.
 */
package com.galroro.web.retry;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.HttpLoader;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.util.Locale;

public class SendCreditPurchasedClass implements IWebTask {
	transient HttpLoader loader;
	transient Context ctx;
	/**
	 * Not transient, so a task rebuilt from JSON remembers that its failure toast was already
	 * shown.
	 */
	private boolean failed;
	String url;
	
	
	public SendCreditPurchasedClass() {
	}

	public SendCreditPurchasedClass(Context ctx, String url) {
		this.ctx = ctx;
		this.url = url;		
		failed = false;
	}

	@Override
	public boolean sendFailed() {
		if (!failed && ctx != null)
		{
			failed = true;
			Toast.makeText(ctx, ctx.getString(2131230877), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	@Override
	public String tryToSend(HttpLoader loader) {
		String resp = loader.getHttpDataStringSSL(url);
		Log.i("BILLING", "resp=%s", resp);
		this.loader = loader;
		return resp;
	}

	@Override
	public void processResponse(String resp) {
		String respJson = loader.getJsonValue(resp, "response");
		if (respJson != null) {
			// credits is read from the JSON held in the response field; for example, a response
			// holding credits 150 broadcasts 150.
			String newCreds = loader.getJsonValue(respJson, "credits");
			int credits = Integer.valueOf(newCreds);
			updateCredits(credits);
			if (ctx != null)
				Toast.makeText(ctx, ctx.getString(2131231006), Toast.LENGTH_SHORT).show();
		} else {
			String error = loader.getJsonValue(resp, "error");
			try {
				if (error != null) {
					Utils.showAlert(ctx, "Error", error);
				} else {
					if (!HttpLoader.HasInternetConnection(ctx)) {
						Utils.showAlert(ctx, "Error", ctx.getString(2131230953));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	private void updateCredits(int credits) {
		// Falls back to the receiver's context once this task's own context is cleared.
		Broadcasts.broadcastLocalIntent(ctx != null ? ctx : Receiver.mContext, "faceplay_payment", credits);
	}

	@Override
	public void invalidateContext() {
		ctx = null;
	}

	
	@Override
	public String getSerializeJson() {
		 Gson gson = new Gson();
		 String taskJson = gson.toJson(this, getClass()); // get json for current
		 String ret = String.format(Locale.US, "{\"klass\":\"%s\",\"value\":%s}", getClass().getName(), taskJson);
		return ret;
	}

}

/*
 * On alarm, starts a SIP re-registration with Receiver.ReRegReason on a new thread, so that work
 * stays off the receiver's main thread.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.sip.Receiver;
import com.galroro.util.Log;

public class OneShotAlarm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SipUA:", "in OneShotAlarm");

		intent.getStringExtra("service_id");
		Receiver.getServiceId(context);
		new Thread(new Runnable() {
			@Override
	        public void run() {
				Receiver.directReRegister(context, Receiver.ReRegReason);
			}
		}).start();
	}
}

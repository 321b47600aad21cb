/*
 * On alarm, turns wifi off through Receiver only while the call state is idle. It first supplies a
 * context if Receiver has none.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.sip.Receiver;
import com.galroro.util.Log;

public class OwnWifi extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SipUA:", "ownwifi");
		if (Receiver.mContext==null) Receiver.mContext = context;
		// 0: idle
		if (Receiver.getCall_state()==0) 
			Receiver.enable_wifi(false);
		
	}
}

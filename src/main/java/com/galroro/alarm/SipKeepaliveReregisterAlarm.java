/*
 * On each alarm, calls Receiver.reAuthWwwPlusSip with no arguments and ignores both the context
 * and the intent.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.sip.Receiver;

public class SipKeepaliveReregisterAlarm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Receiver.reAuthWwwPlusSip();
	}
	
	
}

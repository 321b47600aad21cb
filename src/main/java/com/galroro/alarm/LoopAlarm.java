/*
 * Each alarm writes a debug log and asks the SIP engine, obtained through Receiver.engine with the
 * alarm's context, to send a keepalive.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.sip.Receiver;
import com.galroro.util.Log;

public class LoopAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("SipUA:","alarm");
    	Receiver.engine(context).keepAlive();
    }
}

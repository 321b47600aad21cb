/*
 * Receiver for a second one-shot alarm whose only effect is a debug log line.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.util.Log;

public class OneShotAlarm2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("SipUA:","alarm2");
    }
}

/*
 * On each alarm, sends an auto-away update with false and then calls the engine's setAutoAwayAlarm
 * using the alarm's context.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.sip.Receiver;

public class AutoAwayAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Receiver.sendAutoAway(false);
        Receiver.engine(context).setAutoAwayAlarm();
    }
}

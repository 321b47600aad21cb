/*
 * Forwards every alarm unchanged to OneShotLocation.receive, so both receivers share one handling
 * path.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoopLocation extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	OneShotLocation.receive(context, intent);
    }
}

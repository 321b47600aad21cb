package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.galroro.location.LocationTracker;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

/**
 * Target of the one-shot GPS request and its timeout alarm (Receiver.pos_gps), and of the network
 * updates LoopLocation forwards. A fix goes to the location receiver; a fix or the timeout ends
 * the one-shot request.
 */
public class OneShotLocation extends BroadcastReceiver {

	public static void receive(Context context, Intent intent) {
		if (Receiver.mContext == null)
			Receiver.mContext = context;

		Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		if (location != null) {
			Log.i("LOCAT", "OneShotLocation fix from %s", location.getProvider());
			LocationTracker.sendLocationToService(context, location, false);
		}
		Receiver.pos(false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		receive(context, intent);
	}
}

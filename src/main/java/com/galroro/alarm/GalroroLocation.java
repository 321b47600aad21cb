/*
 * Turns incoming location broadcasts into LOCATION_ACTION broadcasts. It sends "start update" when
 * the extras report that a provider was enabled, and "new_location" with the Location parcel when
 * one is present. The two checks are independent, so a single intent can produce both broadcasts.
 * receive is static so other code can reuse this handling without a receiver instance.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.util.Locale;

public class GalroroLocation extends BroadcastReceiver {
	
	public static void receive(Context context, Intent intent) {
		Log.i("LOCAT",
				"GalroroLocation intent :%s",
				intent.getExtras().keySet().toString());

		// The raw value is checked first because getBoolean returns false both for a missing key
		// and for false.
		Object key = intent.getExtras().get("providerEnabled");
		if (key != null) {
			Boolean providerEnabled = intent.getExtras().getBoolean(
					"providerEnabled");
			if (providerEnabled==true) {
				Intent locationIntent = new Intent("com.galroro.action.LOCATION_ACTION");
				locationIntent.putExtra("action", "start update");
				context.sendBroadcast(locationIntent);
			}
		}
		
		// The context is filled in only when unset, so an existing context is never replaced.
		if (Receiver.mContext == null)
			Receiver.mContext = context;
		
		Location last_location = (Location) intent
				.getParcelableExtra("location");

		if (last_location != null) {
			String locationStr = String.format(
					Locale.US,
					"GalroroLocation , provider=%s changed to http://maps.google.com/maps?ll=%f,%f",
					last_location.getProvider(), last_location.getLatitude(),
					last_location.getLongitude());
			Log.i("LOCAT", locationStr);

			Intent locationIntent = new Intent("com.galroro.action.LOCATION_ACTION");
			locationIntent.putExtra("action", "new_location");
			locationIntent.putExtra("location", last_location);
			context.sendBroadcast(locationIntent);
		} else {
			Log.d("LOCAT:",
					"Neglected location timer updated becasue last_location is null");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		receive(context, intent);
	}
}

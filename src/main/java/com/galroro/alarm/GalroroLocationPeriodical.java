/*
 * Periodic location trigger. Each run decides whether GPS may be used and starts a location update
 * unless the call state is 3. It then always reschedules itself with the long timeout of 1200. GPS
 * is allowed at most once per hour, tracked by a preference holding elapsed-realtime seconds.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.galroro.Prefs;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

public class GalroroLocationPeriodical extends BroadcastReceiver {
	static int updatesCount = 1;

	public static int timeOutShort = 300;
	public static int timeOutLong = 1200;

	public static void receive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		Log.d("LOCAT:", "Periodical:" + b.keySet().toString());

		boolean useGps = checkGPSTimeStamp(context);
        int defaultTimeout = 0;

		// 3: in call
		if (Receiver.getCall_state() != 3) {
			Receiver.startLocationUpdate(context, useGps, defaultTimeout);
		}
		
		Receiver.updateLocationTimerAlarm(timeOutLong);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        receive(context, intent);
	}
	
	
	/**
	 * Example: if the stored value is 1000 and now is 4700, the diff is 3700, which exceeds 3600,
	 * so GPS is used and 4700 is stored. If now is 2000, the diff is 1000, so GPS is not used and
	 * nothing is stored. A negative diff also allows GPS and resets the stored value.
	 */
	private static boolean checkGPSTimeStamp(Context context) {
        boolean gpsTimeIsOK = false;
        final long gpsTimeStampStored = Prefs.getPrefLong(context, "TIMESTAMP_GPS_LOCATION", 0);
        final long currentTime = (SystemClock.elapsedRealtime() / 1000L);
        long gpsTimeStampDiff = (currentTime - gpsTimeStampStored);
        Log.d("LOCAT:", "Checking timestamp diff: %d", gpsTimeStampDiff);
        if (gpsTimeStampDiff > 3600 /* 1 hour */ || gpsTimeStampDiff < 0 /* elapsed clock restarted */) {
            gpsTimeIsOK = true;
            Prefs.storePrefLong(context, "TIMESTAMP_GPS_LOCATION", currentTime);
        }
        return gpsTimeIsOK;
    }
	
}

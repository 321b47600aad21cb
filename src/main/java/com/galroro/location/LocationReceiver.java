package com.galroro.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galroro.util.Log;

/**
 * Receives "com.galroro.action.LOCATION_ACTION" and hands it to the app's LocationTracker:
 * "start update" (useGps, timeoutSeconds) asks for one fix, "new_location" (location, forced)
 * reports a fix, "updates" (stop) stops or restarts the periodic updates.
 */
public class LocationReceiver extends BroadcastReceiver {

    private static LocationTracker tracker;

    private static synchronized LocationTracker getTracker(Context context) {
        if (tracker == null) {
            tracker = new LocationTracker(context);
        }
        return tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        Log.d("LOCAT", "LocationReceiver action=%s", action);
        if ("start update".equals(action)) {
            getTracker(context).startUpdate(intent.getBooleanExtra("useGps", false), intent.getIntExtra("timeoutSeconds", 0));
        } else if ("new_location".equals(action)) {
            Location location = (Location) intent.getParcelableExtra("location");
            getTracker(context).LocationChanged(context, location, intent.getBooleanExtra("forced", false));
        } else if ("updates".equals(action)) {
            if (intent.getBooleanExtra("stop", false)) {
                getTracker(context).stopLocationUpdates();
            } else {
                getTracker(context).startLocationUpdates();
            }
        }
    }
}

/*
 * Tracks the device location through Android's LocationManager and passes each fix to the server
 * and to shared app state. The constructor runs init, which registers a long-lived PendingIntent
 * subscription and starts a one-shot listener that ends after its first fix or a timeout. It then
 * checks the providers' last-known fixes and falls back to an IP lookup when there is no fix and
 * nothing has been saved. Every accepted fix goes through LocationChanged into UpdateLocationTask.
 * On a background thread that task stores the fix in the static myLocation, resolves city and
 * country by Geocoder or a JSON reverse-geocoding call, and sends the fix through HttpLoader. The
 * listener and timer fields double as "session active" flags shared between listener callbacks and
 * Timer threads.
 */
package com.galroro.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.alarm.GalroroLocation;
import com.galroro.alarm.GalroroLocationPeriodical;
import com.galroro.classes.CityCountry;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.HttpLoader;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.widget.AlertMessageParcel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share the static myLocation and LocationDateFormat with the static helpers, so a fix
 * handled by any tracker, or by a task without a parent, updates the same process-wide value.
 */
@SuppressLint("NewApi")
public class LocationTracker {


    /**
     * The time zone is assigned inside init, so getNowString formats in the default zone until an
     * instance has run init.
     */
    private static final SimpleDateFormat LocationDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private LocationManager locationManager;
    private PhoneCellListener phoneCellListener = null;
    private LocationListener locationListenerGPS = null;
    private LocationListener locationListenerNetwork = null;
    private boolean locationsOk = false;
    private Context mContext = null;
    private String bestProvider;
    private final int CELL_LOCATION_ACCURACY_LIMIT = 3000;
    /**
     * A broadcast PendingIntent aimed at GalroroLocation, registered by startLocationUpdates. A
     * null value means no subscription, so startLocationUpdates builds a new one the next time it
     * runs.
     */
    private PendingIntent locationUpdateIntent = null;
    /**
     * These timers end a one-shot listener session when no fix arrives in time. Each start
     * replaces the old timer, and the first fix or a provider shutdown cancels it.
     */
    private Timer gpsStopTimer = null, networkStopTimer = null;
    /**
     * Holds the last location handled by this class. updateLastLocation and LocationByIpTask can
     * also set it to null when they have no fix but a connection exists.
     */
    private static Location myLocation = null;
    /**
     * Reused by processLocationChange when the task has a parent tracker, and by LocationByIpTask.
     */
    private HttpLoader loader;


    public LocationTracker(Context ctx) {
        // The application context lets timers, threads and AsyncTasks keep a reference without
        // pinning an Activity.
        mContext = ctx.getApplicationContext();
        loader = new HttpLoader();
        init();
    }

    /**
     * Order matters: locationManager must be set before startLocationUpdates and the provider
     * checks use it. The one-shot update runs before updateLastLocation, so a fresh fix may
     * already be on its way while the last-known fixes are being checked.
     */
    public void init() {
        locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();

        if (bestProvider != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            if (prefs != null && false) {
                phoneCellListener = new PhoneCellListener(mContext);
                if (phoneCellListener.init()) {
                    phoneCellListener.startListen();
                }
            }
            boolean use_ip_loc = false;
            boolean use_cached_loc = true;
            boolean forced = false;
            boolean allow_ip_location = false;
            boolean gpt_only_gps = false;
            int timeout = 0;
            Location latest_loc = getLatestLocationFromSettings(mContext);
            // getLatestLocationFromSettings returns 0,0 when no coordinates were ever saved, so an
            // exact 0,0 is read as "nothing stored yet" and allows the IP fallback.
            if ((0.0 == latest_loc.getLatitude() && 0.0 == latest_loc.getLongitude())) {
                allow_ip_location = true;
            }
            // && binds tighter than ||, so this reads use_ip_loc OR (GPS disabled AND network
            // disabled). With use_ip_loc false, it adds true only when both providers are off.
            allow_ip_location |= ((use_ip_loc || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
            if (use_cached_loc) {
                // A timeout of 0 makes the one-shot listener use its default window (50 s for
                // network). Because gpt_only_gps is false, only the network path can start from
                // here.
                startUpdate(gpt_only_gps, timeout);
            }
            updateLastLocation(forced, allow_ip_location);
            LocationDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+01"));
        }
    }


    /**
     * GPS is used only when GPS-only is requested and GPS is enabled. Otherwise network is used if
     * enabled. A GPS-only request with GPS off falls through to network, and with both providers
     * off nothing starts.
     */
    public void startUpdate(boolean gpt_only_gps, int updateSeconds) {
        boolean bGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean bNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpt_only_gps && bGPSProviderEnabled) {
            oneTimeGpsUpdate(updateSeconds);
        } else if (bNetworkProviderEnabled) {
            oneTimeNetworkUpdate(updateSeconds);
        }
    }




    /**
     * Picks the newest last-known fix from GPS and network and compares it with the saved latest
     * location. It reports the fix only when a connection exists and the call is forced or the
     * stored last_loc_sent_to_server flag is false. With no fix at all, it starts the IP lookup
     * only if allow_ip_location is true.
     */
    public void updateLastLocation(boolean forced, boolean allow_ip_location) {
        Location loc = null;
        final boolean bGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean bNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Location locNet = null;
        Location locGPS = null;
        String providerStr = null;
        // Without fine location permission both fixes stay null. This leads either to the IP
        // lookup or to setMyLocation(null).
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locNet = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locGPS = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // This value is a default used only for logging. Network overrides GPS when both are
        // enabled, and a chosen fix replaces it below.
        if (bGPSProviderEnabled) {
            providerStr = LocationManager.GPS_PROVIDER;
        }
        if (bNetworkProviderEnabled) {
            providerStr = LocationManager.NETWORK_PROVIDER;
        }

        if (locNet != null && locGPS != null) {
            boolean isNewer = locNet.getTime() > locGPS.getTime();
            // From API 17 on, elapsed realtime is used because it is monotonic; wall-clock fix
            // times can jump when the system clock changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isNewer = locNet.getElapsedRealtimeNanos()
                        > locGPS.getElapsedRealtimeNanos();
            }
            if (isNewer) {
                loc = locNet;
                providerStr = LocationManager.NETWORK_PROVIDER;
            } else {
                loc = locGPS;
                providerStr = LocationManager.GPS_PROVIDER;
            }
        } else {
            // Only one of the two can be non-null here, because the both-present case was handled
            // above.
            if (locGPS != null) {
                loc = locGPS;
                providerStr = LocationManager.GPS_PROVIDER;
            }
            if (locNet != null) {
                loc = locNet;
                providerStr = LocationManager.NETWORK_PROVIDER;
            }
        }

        // The IP lookup runs only with no last-known fix at all. When loc is null and IP lookup is
        // not allowed, the else branch still runs and can set myLocation to null.
        if (null == loc && allow_ip_location) {
            Log.e("KRAVA", "need location by ip");
            new LocationByIpTask().execute();
        } else {
            Boolean last_loc_sent_to_server = Prefs.getPrefBoolean(mContext, "last_loc_sent_to_server", false);
            if (loc != null) {
                String provider = loc.getProvider();
                Location lastestLoc = getLatestLocationFromSettings(mContext);
                // The saved location wins on ties and when it is newer. For example, a saved time
                // of 1000 against a last-known time of 900 reports the saved fix. A last-known
                // time of 1100 keeps the fix and relabels its provider, for example "Last known
                // network".
                if (lastestLoc.getTime() >= loc.getTime()) {
                    Log.e("LOCAT", "updateLastLocation, skiping last known as more old then last reported:[%d vs %d]",
                            lastestLoc.getTime(), loc.getTime());
                    loc = lastestLoc;
                } else {
                    loc.setProvider("Last known " + provider);
                }
            }
            Log.e("LOCAT", "updateLastLocation, updating location for provider:[%s]", providerStr);
            // With no internet connection nothing is sent and myLocation is left unchanged.
            if (HttpLoader.HasInternetConnection(mContext)) {
                if (null != loc && (forced || !last_loc_sent_to_server)) {
                    LocationChanged(mContext, loc, forced);
                }
                setMyLocation(loc);
            }
        }
    }

    /**
     * Ends the PendingIntent subscription only. One-shot listeners and the periodic alarm are not
     * touched.
     */
    public void stopLocationUpdates() {
        if (locationUpdateIntent != null) {
            locationManager.removeUpdates(locationUpdateIntent);
            locationUpdateIntent = null;
        }
    }


    /**
     * A non-null locationListenerGPS means a session is already running or still winding down, so
     * a repeated call does nothing. A session starts only with an internet connection, GPS enabled
     * and fine location permission.
     */
    public void oneTimeGpsUpdate(int updateSeconds) {
        //
        // Start listening on GPS but terminate listening as soon as the
        // first location comes in
        //
        if (null == locationListenerGPS) {
            if (!HttpLoader.HasInternetConnection(mContext)) {
                Log.i("LOCAT", "no Actual connection - skip gps update");
            } else {
                {
                    Log.i("LOCAT", "in oneTimeGpsUpdate");

                    locationListenerGPS = new LocationListener() {

                        // The fix is reported first. The session is then wound down through
                        // stopmainLocationUpdatesGps, which leaves the listener registered at a
                        // slow rate for 5 more seconds before removing it.
                        public void onLocationChanged(Location location) {
                            Log.i("LOCAT", "locationListenerGPS.onLocationChanged");
                            LocationChanged(mContext, location, false);
                            boolean scheduleRemoval = true;
                            if (scheduleRemoval && null != locationListenerGPS) {
                                if (null != gpsStopTimer) {
                                    gpsStopTimer.cancel();
                                    gpsStopTimer = null;
                                }
                                // The stop timer is cancelled first so the scheduled
                                // StopMainListenerTaskGps does not start a second wind-down.
                                stopmainLocationUpdatesGps("location update received");
                            }

                        }

                        @Override
                        public void onStatusChanged(String provider,
                                                    int status, Bundle extras) {
                            Log.i("LOCAT", String.format(Locale.US, "onStatusChanged: status=%d", status));
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            Log.i("LOCAT", "onProviderEnabled, updating location for provider:[%s]", provider);
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            String reason = String.format(Locale.US, "onProviderDisabled, provider:[%s]", provider);
                            stopmainLocationUpdatesGps(reason);
                            if (null != gpsStopTimer) {
                                gpsStopTimer.cancel();
                            }
                            gpsStopTimer = null;
                        }
                    };
                }


                // The same value is both the minimum update interval and the session timeout. The
                // default is 15000 ms, and updateSeconds of 20 gives 20000 ms for each.
                int GPS_DETECT_TIME_MS = 15000;
                if (updateSeconds > 0) {
                    GPS_DETECT_TIME_MS = updateSeconds * 1000;
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        Log.i("LOCAT", "GPS provider is OFF, can't start updates");
                        // Clearing the listener lets a later call try again once permission is
                        // granted.
                        locationListenerGPS = null;
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                GPS_DETECT_TIME_MS,
                                50.0f,
                                locationListenerGPS);
                        Log.i("LOCAT", "GPS provider updates STARTED");
                        if (null != gpsStopTimer) {
                            gpsStopTimer.cancel();
                        }
                        gpsStopTimer = new Timer();
                        // If no fix arrives within the window, StopMainListenerTaskGps winds the
                        // session down.
                        gpsStopTimer.schedule(new StopMainListenerTaskGps(), GPS_DETECT_TIME_MS);
                    }
                } else {
                    Log.i("LOCAT", "GPS provider is OFF, can't start updates");
                    locationListenerGPS = null;
                }
            }
        }
    }

    /**
     * Registering the same listener again replaces its earlier request, so updates slow to at most
     * one per hour and 500 m. A one-shot Timer then removes the listener 5 s later. Until then
     * locationListenerGPS stays non-null and new GPS sessions are refused.
     */
    private synchronized void stopmainLocationUpdatesGps(String reason) {
        if (null != locationListenerGPS && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    3600000,
                    500.0f,
                    locationListenerGPS);

            final Timer timers = new Timer();
            timers.schedule(new TimerTask() {
                public void run() {
                    terminateLocationUpdatesGps();
                    // Cancelling the Timer after its only task ends the Timer's background thread.
                    timers.cancel();
                }
            }, 5000);
            Log.i("LOCAT", "re-scheduled gps stop, reason:" + reason);
        }
    }


    /**
     * Nulling the listener makes repeat calls, such as a late timer, do nothing and allows a new
     * GPS session.
     */
    private synchronized void terminateLocationUpdatesGps() {
        if (null != locationListenerGPS && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListenerGPS);
            locationListenerGPS = null;
            Log.i("LOCAT", "re-sceduled gps provider subscription is stopped");
        }
    }

    /**
     * Unlike GPS, network updates are removed at once. The synchronized methods all lock this
     * tracker, so timer threads and callbacks cannot run them at the same time.
     */
    private synchronized void stopLocationUpdatesNetwork(String reason) {
        if (null != locationListenerNetwork && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListenerNetwork);
            locationListenerNetwork = null;
            Log.i("LOCAT", "Stopping network updates, reason:%s", reason);
        }
    }

    /**
     * Returns false when there is no context; otherwise returns HttpLoader.hasActualConnection.
     */
    private boolean screenOnAndHaveConnection() {
        if (mContext == null) {
            return false;
        }
        return HttpLoader.hasActualConnection(mContext);
    }

    /**
     * Returns at once when a network session is already active or there is no connection.
     * Otherwise it listens on the network provider until the first fix or until the timeout in
     * StopListenerTaskNetwork.
     */
    public void oneTimeNetworkUpdate(int updateSeconds) {
        if (null != locationListenerNetwork) {
            return;
        }
        if (!screenOnAndHaveConnection()) {
            Log.i("LOCAT", "Skipped location update because there's no connection");
            return;
        }
        Log.i("LOCAT", "in oneTimeNetworkUpdate");
        //
        // Start listening on cell network but terminate listening as soon as the
        // first location comes in
        //
        locationListenerNetwork = new LocationListener() {

            // The fix is reported before any removal. The null check skips cleanup when the
            // session was already stopped by the timer or by the provider being disabled.
            public void onLocationChanged(Location location) {
                LocationChanged(mContext, location, false);
                if (null == locationListenerNetwork) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                    networkStopTimer.cancel();
                    networkStopTimer = null;
                    Log.i("LOCAT", "NETWORK provider updates STOPPED");
                    locationListenerNetwork = null;
                }

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("LOCAT", String.format(Locale.US, "NET onStatusChanged: status=%d", status));
            }

            public void onProviderEnabled(String provider) {
                Log.i("LOCAT", "NET onProviderEnabled, updating location for provider:[%s]", provider);
            }

            public void onProviderDisabled(String provider) {
                String reason = String.format(Locale.US, "NET onProviderDisabled, provider:[%s]", provider);
                stopLocationUpdatesNetwork(reason);
                networkStopTimer.cancel();
                networkStopTimer = null;
            }
        };

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(mContext, GalroroLocationPeriodical.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            locationManager.addProximityAlert(0.0, 0.0, 500.0f, 2000, pIntent);

            // The default window is 50000 ms, and updateSeconds of 10 shortens it to 10000 ms. The
            // value is both the minimum update interval and the timeout.
            int NETWORK_DETECT_TIME_MS = 50000;
            if (updateSeconds > 0) {
                NETWORK_DETECT_TIME_MS = updateSeconds * 1000;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        NETWORK_DETECT_TIME_MS,
                        50.0f,
                        locationListenerNetwork);
                Log.i("LOCAT", "NETWORK provider updates STARTED");
                if (null != networkStopTimer) {
                    networkStopTimer.cancel();
                }
                networkStopTimer = new Timer();
                // If no fix arrives within the window, StopListenerTaskNetwork removes the
                // listener.
                networkStopTimer.schedule(new StopListenerTaskNetwork(), NETWORK_DETECT_TIME_MS);
            } else {
                Log.i("LOCAT", "NETWORK provider is OFF, can't start updates");
                locationListenerNetwork = null;
            }
        } else {
            // Clearing the listener when permission is missing lets a later call start a new
            // session.
            locationListenerNetwork = null;
        }
    }

    /**
     * The network provider is used unless it is disabled, then GPS; when both are off, a delayed
     * prompt is shown. Each provider's last-known fix is logged. A PendingIntent subscription is
     * registered with a 200 m minimum distance, and a periodic location alarm is set through
     * Receiver.
     */
    public void startLocationUpdates() {
        //
        // Capture the location provider to use
        //
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        bestProvider = locationManager.getBestProvider(criteria, true);
        bestProvider = LocationManager.NETWORK_PROVIDER;
        boolean bNetProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!bNetProviderEnabled) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                bestProvider = LocationManager.GPS_PROVIDER;
            } else {
                // bestProvider stays set to network here, so the request below may fail. That
                // failure is caught so the alarm is still scheduled.
                sendPopupMessage();
            }
        }

        List<String> providers = locationManager.getAllProviders();
        Location location;
        for (String provider : providers) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    Log.d("LOCAT", String.format(Locale.US, "Provider:%s last location is null", provider));
                } else {
                    Log.d("LOCAT", String.format(Locale.US, "Provider:%s last location http://maps.google.com/maps?ll=%f,%f  acc=%f", provider, location.getLatitude(), location.getLongitude(), location.getAccuracy()));
                }
            }
        }

        float accuracy = 200;


        Log.i("LOCAT", String.format(Locale.US, "Used best provider : %s set accuracy=%f", bestProvider, accuracy));

        //
        // Set the update interval for the main location listener
        //
        if (null == locationUpdateIntent) {
            Intent loopintent = new Intent(mContext, GalroroLocation.class);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same target and
            // request code 0, so one broadcast target is kept.
            locationUpdateIntent = PendingIntent.getBroadcast(mContext, 0, loopintent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The interval is 150 s (150000 ms) for network and is doubled to 300 s (300000 ms) for
        // GPS.
        int updateIntervalSec = 150;
        if (LocationManager.GPS_PROVIDER.equals(bestProvider)) {
            updateIntervalSec *= 2;
        }
        // Exceptions from requestLocationUpdates, such as a SecurityException without location
        // permission, are only printed. This keeps the alarm scheduling below from being skipped.
        try {
            if (bestProvider != null) {
                locationManager.requestLocationUpdates(bestProvider,
                        updateIntervalSec * 1000,
                        accuracy,
                        locationUpdateIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Receiver.updateLocationTimerAlarm(GalroroLocationPeriodical.timeOutShort);

    }

    /**
     * Runs on its own thread so the 15 s sleep does not block the caller. It then builds an alert
     * whose OK button opens the system location settings and whose Cancel button does nothing.
     */
    private void sendPopupMessage() {
        Runnable sendNoProviderMessage = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String title = mContext.getText(R.string.no_location_provider).toString();
                AlertMessageParcel amp = new AlertMessageParcel(title);
                amp.setPositiveButton(mContext.getText(R.string.ok)
                                .toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // FLAG_ACTIVITY_NEW_TASK is needed because mContext is the
                                // application context, not an Activity.
                                callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(callGPSSettingIntent);
                            }
                        });
                amp.setNegativeButton(mContext.getText(R.string.cancel)
                                .toString(),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }

                        });
            }
        };

        Thread thread = new Thread(null, sendNoProviderMessage,
                "send no provider message");
        thread.start();
    }




    /**
     * Called from UpdateLocationTask.doInBackground, so the geocoding and HTTP work below run off
     * the main thread. A null parent, or a parent without a loader, gets a new HttpLoader.
     */
    public static void processLocationChange(LocationTracker parent, Context ctx, Location location, boolean forced) {
        setMyLocation(location);
        String msg = String.format(Locale.US,
                "Location provider %s changed to http://maps.google.com/maps?ll=%f,%f",
                location.getProvider(), location.getLatitude(), location.getLongitude());
        Log.e("LOCAT", msg);

        HttpLoader loader = null;

        if (null != parent && null != parent.loader) {
            loader = parent.loader;
        } else {
            loader = new HttpLoader();
        }
        // City lookup runs before the server update and does not depend on having a session. The
        // fix is sent only when HttpLoader.sessionToken is non-empty.
        updateCityOnLocationChanged(ctx, location);
        if (!TextUtils.isEmpty(HttpLoader.sessionToken)){
            loader.updateLocation(ctx, location, forced);
        } else {
            Log.e("KRAVA", "session null");
        }
        // This uses Receiver.mContext rather than ctx; LocationChanged sets that context when it
        // is still null.
        Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3010);

    }

    /**
     * The platform Geocoder is tried first in the default locale, then the JSON endpoint. Prefs
     * and the 2001 broadcast are updated only when a city was found; a JSON parse error leaves
     * addr null and skips both.
     */
    private static void updateCityOnLocationChanged(Context ctx, Location location) {
        boolean localeSpecific = true;
        CityCountry addr = getCityCountry(ctx, location);
        if (addr == null) {
            try {
                addr = getJsonCityCountry(ctx, location.getLatitude(), location.getLongitude(), localeSpecific);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("LOCAT", "City is detected as:" + addr.city + ", country as " +
                    addr.countryCode);
        }
        if (addr != null && addr.city != null) {
            Prefs.setCachedLocation(ctx, addr.city, addr.flag, addr.country);

            Broadcasts.broadcastLocalIntent(ctx, "location_action", 2001);
        }
    }

    /**
     * Returns an empty CityCountry for a null context. It returns null when the US-locale Geocoder
     * throws or finds no address, and otherwise builds the result from the first address.
     */
    public static CityCountry getEnglishCityCountry(Context ctx, double i_Lat, double i_Lon) {
        if (ctx == null) {
            return new CityCountry();
        }
        Geocoder geocoder_US = new Geocoder(ctx, Locale.US);
        List<Address> addresses = null;

        try {
            addresses = geocoder_US.getFromLocation(i_Lat, i_Lon, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (addresses == null || addresses.size() == 0) {
            return null;
        }
        return new CityCountry(addresses.get(0));
    }

    /**
     * Checks a cache keyed by coordinates and locale first; the locale is null when the lookup is
     * not locale-specific. On a cache miss it queries the endpoint and caches the result, even one
     * with no city. It throws JSONException when results is missing or empty.
     */
    public static CityCountry getJsonCityCountry(Context ctx, double i_Lat,
                                                 double i_Lon, boolean localeSpecific)
            throws JSONException {
        String uri = String.format(Locale.US,
                "/geo/reverse?lat=%s&lng=%s",
                Utils.getLatLonStr(i_Lat), Utils.getLatLonStr(i_Lon));

        Locale locale = null;
        if (localeSpecific) {
            locale = Locale.getDefault();
        }
        CityCountry cc = Utils.getCachedCityCountry(ctx, i_Lat, i_Lon,
                locale);
        if (null != cc) {
            return cc;
        }
        HttpLoader loader = new HttpLoader();
        String acceptlanguage = "en-US";
        String language = "en";
        if (localeSpecific) {
            // For example, a default locale of en_GB sends Accept-Language "en-GB" and
            // language=en, while a non-locale-specific call sends "en-US" and en.
            acceptlanguage = locale.getLanguage() + "-" + locale.getCountry();
            language = locale.getLanguage();
        }
        loader.addHeader("Accept-Language", acceptlanguage);
        // The language parameter is appended after the formatted query, giving
        // "/geo/reverse?lat=..&lng=..&language=xx".
        uri += "&language=" + language;
        String resp = loader.getHttpDataString(uri);

        JSONObject jobj = new JSONObject(resp);
        JSONArray jresults = (JSONArray) jobj.get("results");
        JSONObject first = jresults.getJSONObject(0);
        JSONArray jsonArr = first.getJSONArray("address_components");

        CityCountry ret = new CityCountry(jsonArr);
        Utils.updateCityCounryCache(ctx, i_Lat, i_Lon, locale, ret);
        if (null == ret.city) {
        }

        return ret;
    }

    /**
     * Any Geocoder exception is swallowed. It returns null on failure or when there is no address,
     * which makes the caller fall back to the JSON endpoint.
     */
    private static CityCountry getCityCountry(Context ctx, Location location) {
        Geocoder myLocation = new Geocoder(ctx, Locale.getDefault());
        List<Address> myList = null;
        try {
            myList = myLocation.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
        } catch (Exception e) {
        }
        CityCountry country = null;
        if (myList != null && myList.size() > 0) {
            Address addr = myList.get(0);
            country = new CityCountry(addr);
        }
        return country;
    }

    /**
     * Null context or location is ignored. Receiver's context is set if missing so the broadcast
     * in processLocationChange has a context. The session token is refreshed before the background
     * task reads it.
     */
    public void LocationChanged(Context ctx, Location location, boolean forced) {
        if (ctx == null || location == null){
            return;
        }
        if (null == Receiver.mContext){
            Receiver.SetContext(ctx);
        }
        Prefs.updateSessionToken(ctx);
        UpdateLocationTask ult = new UpdateLocationTask(this, ctx, location,
                forced);
        ult.execute("");
    }

    public static String getNowString() {
        return LocationDateFormat.format(new Date());
    }

    /**
     * setPackage limits the broadcast to receivers in this app. The forced flag and the Location
     * travel as extras along with action "new_location".
     */
    public static void sendLocationToService(Context ctx, Location loc,
                                             boolean isForced) {
        String msg = String.format(Locale.US,
                "%s location changed to http://maps.google.com/maps?ll=%s,%s",
                loc.getProvider(), Utils.getLatLonStr(loc.getLatitude()),
                Utils.getLatLonStr(loc.getLongitude()));
        Log.e("LOCAT", msg);

        Intent i = new Intent("com.galroro.action.LOCATION_ACTION");
        i.setPackage(ctx.getPackageName());
        i.putExtra("action", "new_location");
        i.putExtra("forced", new Boolean(isForced));
        i.putExtra("location", loc);
        ctx.sendBroadcast(i);
    }

    /**
     * These run on their Timer's thread and call the synchronized stop methods, which is how a
     * timeout ends a session that has had no fix.
     */
    class StopListenerTaskNetwork extends TimerTask {
        public void run() {
            stopLocationUpdatesNetwork("STOPPED by scheduled task");
        }
    }

    class terminateListenerTaskGps extends TimerTask {
        public void run() {
            terminateLocationUpdatesGps();
        }
    }

    class StopMainListenerTaskGps extends TimerTask {
        public void run() {
            stopmainLocationUpdatesGps("GPS provider STOPPED by scheduled task");
        }
    }

    public static Location getMyLocation() {
        return myLocation;
    }

    public static void setMyLocation(Location my_location) {
        myLocation = my_location;
    }

    /**
     * Every key gets the account suffix, so each user ID keeps its own saved location. Missing
     * keys give 0,0 with accuracy 0 and time 0, so any real fix is newer in updateLastLocation's
     * time comparison.
     */
    public static Location getLatestLocationFromSettings(Context act) {
        String myIDSuffix = HttpLoader.getMyIdSuffix(act);
        String pref_lat_key = "pref_lat_latest" + myIDSuffix;
        final SharedPreferences prefs = act.getSharedPreferences(
                "com.galroro.holo_preferences", Context.MODE_PRIVATE);
        float lat = prefs.getFloat(pref_lat_key, 0);

        String pref_lon_key = "pref_lon_latest" + myIDSuffix;
        float lon = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE)
                .getFloat(pref_lon_key, 0);

        String pref_accuracy_key = "pref_accuracy_latest" + myIDSuffix;
        float accuracy = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE)
                .getFloat(pref_accuracy_key, 0);

        String pref_loc_time_key = "pref_loc_time_latest" + myIDSuffix;
        long locTime = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE)
                .getLong(pref_loc_time_key, 0);

        String pref_provider_key = "pref_provider_latest" + myIDSuffix;
        String provider = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE)
                .getString(pref_provider_key, "unknown");
        provider = "Latest location " + provider;
        Location ret = new Location(provider);
        ret.setLongitude(lon);
        ret.setLatitude(lat);
        ret.setAccuracy(accuracy);
        ret.setTime(locTime);
        return ret;
    }

    /**
     * A comma decimal separator is accepted. "12,6" becomes 12.6 and, with units set to km, gives
     * "13" plus the km unit string; with miles, 12.6 × 0.621371 ≈ 7.83 gives "8" plus the miles
     * string. Without Receiver's context the raw text gets " km".
     */
    public static String getDistanceWithUnit(String dist) {

        String s;
        if (Receiver.mContext == null) {
            s = dist;
            return s + " km";
        }
        String unit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).
                getString("settings_units", "km");
        String unitLocalized = "";
        Float km;
        if (dist != null) {
            dist = dist.replace(',', '.');
            try {
                km = Float.valueOf(dist.trim());
                float distConverted = km;
                if ("miles".equals(unit) && dist != null) {
                    distConverted = (float) (km * 0.621371192237);
                    unitLocalized = Receiver.mContext.getString(R.string.miles_unit);

                } else {
                    unitLocalized = Receiver.mContext.getString(R.string.km_unit);
                }
                dist = String.format(Locale.US,
                                "%.0f", distConverted);
            } catch (NumberFormatException e) {
                // On a parse failure dist keeps the comma-replaced text and unitLocalized stays
                // empty, so the result ends in a single space.
                e.printStackTrace();
            }
        }

        s = dist;
        return s + " " + unitLocalized;
    }


    /**
     * Runs on a background thread. It sends the IP-based location both through the loader and as a
     * forced local broadcast. When connected it stores the result in myLocation even if that
     * result is null.
     */
    private class LocationByIpTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Location loc = loader.getLocationByIp();
            if (HttpLoader.HasInternetConnection(mContext)) {
                if (loc != null) {
                    Log.e("KRAVA", "sendLocationToService");
                    loader.updateLocation(mContext, loc);
                    sendLocationToService(mContext, loc, true);
                }
                setMyLocation(loc);
            }
            return null;
        }
    }


    /**
     * A static nested class, so the tracker reference is passed in explicitly and may be null.
     * processLocationChange then creates its own loader.
     */
    public static class UpdateLocationTask extends AsyncTask<String, Void, String> {
        private LocationTracker parent;
        private Context ctx;
        private Location location;
        private boolean forced;

        /**
         * The constructor reads the location for its log line, so location must be non-null;
         * LocationChanged checks this before creating the task.
         */
        UpdateLocationTask(LocationTracker tracker, Context ctx, Location location,
                           boolean forced) {
            parent = tracker;
            this.ctx = ctx;
            this.location = location;
            this.forced = forced;
            String msg = String.format(Locale.US,
                    "UpdateLocationTask. Location provider %s changed to http://maps.google.com/maps?ll=%s,%s, accuracy=%s",
                    location.getProvider(), Utils.getLatLonStr(location.getLatitude()),
                    Utils.getLatLonStr(location.getLongitude()), location.getAccuracy());
            Log.d("LOCAT", msg);
        }


        /**
         * The task's string parameter is ignored; all work is the single processLocationChange
         * call, and nothing is done on completion.
         */
        protected String doInBackground(String... urls) {
            processLocationChange(parent, ctx, location, forced);
            return "";
        }

        protected void onPostExecute(String result) {
        }
    }

}

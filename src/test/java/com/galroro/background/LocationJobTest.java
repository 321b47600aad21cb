package com.galroro.background;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.galroro.Prefs;
import com.galroro.alarm.GalroroLocationPeriodical;
import com.galroro.sip.Receiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location: alarms and LOCATION_ACTION hand fixes to LocationTracker, which geocodes, caches and uploads them. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest extends BackgroundTestBase {
    private ShadowLocationManager locations;

    @Before
    public void locationOn() {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(String provider, double lat, double lon, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis() - ageMs);
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime() - ageMs));
        return l;
    }

    private String city() {
        return Prefs.getPrefString(ctx, "city", "");
    }

    @Test
    public void fixAfterThePeriodicAlarmIsGeocodedCachedForTheDrawerAndUploaded() throws Exception {
        login("ben@example.com", "ben12345");
        fire(Receiver.getPendingIntentLocationTimerUpdate(ctx));
        // no position known yet: the server's address lookup gives a first one
        waitFor(() -> "Berlin".equals(city()));
        assertNotNull(scheduled(GalroroLocationPeriodical.class));

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.857, 2.351, 0));
        waitFor(() -> "Paris".equals(city()) && self().contains("48.857"));
        assertTrue(Prefs.getPrefBoolean(ctx, "last_loc_sent_to_server", false));
    }

    @Test
    public void theNewerOfTheGpsAndNetworkFixesIsReported() throws Exception {
        login("ben@example.com", "ben12345");
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 53.5511, 9.9937, 1000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5074, -0.1278, 60000));
        Receiver.startLocationUpdate(ctx, false, 0);
        waitFor(() -> "Hamburg".equals(city()) && self().contains("53.5511"));
    }

    @Test
    public void aFixOlderThanTheLatestReportedIsNotReportedInsteadOfIt() throws Exception {
        login("ben@example.com", "ben12345");
        Prefs.storeLatLonToSettingsLatest(ctx, fix("gps", 53.5511, 9.9937, 1000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.1351, 11.582, 60000));
        Receiver.startLocationUpdate(ctx, false, 0);
        waitFor(() -> Prefs.getPrefBoolean(ctx, "last_loc_sent_to_server", false));
        assertTrue(self().contains("53.5511"));
        assertEquals("Hamburg", city());
    }
}

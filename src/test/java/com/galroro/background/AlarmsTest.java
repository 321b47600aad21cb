package com.galroro.background;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.alarm.AutoAwayAlarm;
import com.galroro.alarm.CallTerminateAlarm;
import com.galroro.alarm.OwnWifi;
import com.galroro.alarm.SipKeepaliveReregisterAlarm;
import com.galroro.manager.PushManager;
import com.galroro.manager.SipManager;
import com.galroro.sip.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SIP side's alarms: who arms them, and what their receivers do when they go off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends BackgroundTestBase {

    /** Asserts the alarm goes off in about that many seconds. */
    private static void assertIn(int seconds, ShadowAlarmManager.ScheduledAlarm alarm) {
        assertEquals(seconds, (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0, 30);
    }

    @Test
    public void autoAwayIsArmedWhenSipStartsAndArmsItselfAgainWithTheSetting() throws Exception {
        login("anna@example.com", "anna1234");
        startActivity(MainActivity.class, null);
        ShadowAlarmManager.ScheduledAlarm away = scheduled(AutoAwayAlarm.class);
        assertIn(600, away);

        Prefs.storePrefString(ctx, "automatic_away", "5");
        fire(away.operation);
        assertIn(300, scheduled(AutoAwayAlarm.class));
    }

    @Test
    public void everyPushArmsTheKeepaliveReregisterWhichAsksForANewWebLogin() throws Exception {
        login("anna@example.com", "anna1234");
        PushManager.processPush("{\"type\":\"unknown\"}");
        ShadowAlarmManager.ScheduledAlarm keepalive = scheduled(SipKeepaliveReregisterAlarm.class);
        assertIn(2400, keepalive);

        Receiver.setNeedWwwReRegister(false);
        fire(keepalive.operation);
        assertTrue(Receiver.isNeedWwwReRegister());
    }

    @Test
    public void screenOffArmsOwnWifiWhichTurnsWifiOffWhenIdle() throws Exception {
        login("anna@example.com", "anna1234");
        SipManager.getInstance().on(ctx, true);
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.WIFI_ON, 1);
        Prefs.storePrefBoolean(ctx, "ownwifi", true);

        new Receiver().onReceive(ctx, new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowAlarmManager.ScheduledAlarm ownWifi = scheduled(OwnWifi.class);
        assertNotNull(ownWifi);

        fire(ownWifi.operation);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(Prefs.getPrefBoolean(ctx, "wifi_disabled", false));
    }

    @Test
    public void unansweredCallIsEndedByTheCallTerminateAlarm() throws Exception {
        login("anna@example.com", "anna1234");
        Receiver.onState(2, "100002");
        ShadowAlarmManager.ScheduledAlarm terminate = scheduled(CallTerminateAlarm.class);
        assertIn(45, terminate);

        fire(terminate.operation);
        waitFor(() -> Receiver.getCall_state() == 0);
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}

package com.galroro.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galroro.Prefs;
import com.galroro.ServerTestBase;
import com.galroro.location.LocationReceiver;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.sip.Receiver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

/** A fresh process for every test (the app's static state starts empty), plus alarm helpers. */
abstract class BackgroundTestBase extends ServerTestBase {

    @Before
    public void freshBackground() throws Exception {
        setStatic(Prefs.class, "settings", null);
        setStatic(RetryManager.class, "instance", null);
        setStatic(LocationReceiver.class, "tracker", null);
        Receiver.mContext = ctx;
        Receiver.call_state = 0;
    }

    @After
    public void stopSip() {
        Receiver.StopEngine();
    }

    static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The server setting points at a port nobody listens on (true) or back at the server (false). */
    protected void serverDown(boolean down) throws Exception {
        String address = "127.0.0.1:" + (down ? freePort() : server.getPort());
        ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit().putString("ServerIp", address).commit();
    }

    protected static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The alarm scheduled for that receiver, or null. */
    protected ShadowAlarmManager.ScheduledAlarm scheduled(Class<?> receiver) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null
                    && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the alarm as AlarmManager does: its PendingIntent, with the alarm count filled in. */
    protected void fire(PendingIntent operation) throws Exception {
        operation.send(ctx, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        idle();
    }

    protected String self() {
        return new HttpLoader().getHttpDataString("/getUserByID.php?id=" + HttpLoader.getMyId(ctx));
    }
}

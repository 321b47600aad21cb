package com.galroro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.galroro.database.OrmLiteWrapper;
import com.galroro.fcm.PushConfirmService;
import com.galroro.fcm.PushErrorService;
import com.galroro.fcm.PushProcessService;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement on a free port and points the app's "ServerIp" setting at it; the
 * app's static state starts as in a new process. Helpers for the app's login, other users' calls
 * to the server and push delivery.
 */
public abstract class ServerTestBase {
    protected AppServer server;
    protected Context ctx;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0, null);
        ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit()
                .putString("ServerIp", "127.0.0.1:" + server.getPort()).commit();
        freshProcess();
    }

    /** What a new process starts with: nothing kept in statics by an earlier test of the class. */
    private void freshProcess() throws Exception {
        OrmLiteWrapper db = ReflectionHelpers.getStaticField(OrmLiteWrapper.class, "instance");
        if (db != null) db.close();
        for (Field f : OrmLiteWrapper.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);       // the helper and its DAOs, bound to the last test's database
            }
        com.j256.ormlite.dao.DaoManager.clearCache();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // the last test's screens
        UserManager.getInstance().clearUsers();
        Receiver.mContext = null;
        MainActivity.cgmRegid = null;
        HttpLoader.setHttpAllowed(true);
        HttpLoader.clearCookies();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * waitFor, letting the clock run too (100 ms a round), for work delayed on the main or a
     * background looper (Picasso hands its results over in 200 ms batches).
     */
    protected static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    protected static Intent waitForStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    protected static <T extends Activity> T startActivity(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static boolean hasText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The app's own login. */
    protected HttpLoader.LoginStatus doLogin(String email, String pass) {
        return new HttpLoader().doLogin(ctx, email, pass, false, true);
    }

    protected void login(String email, String pass) {
        assertEquals(HttpLoader.LoginStatus.OK, doLogin(email, pass));
    }

    /** Fetches the app's pushes and runs the push services they start, as the system would. */
    protected void deliverPushes() throws Exception {
        FirebaseMessaging.pollOnce(ctx);
        runStartedServices();
    }

    /** Delivers pushes until the condition holds (the app's own poller may take some of them first). */
    protected void deliverPushesUntil(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            deliverPushes();
            return condition.call();
        });
    }

    /** Runs the push services started so far; other started services are dropped. */
    protected void runStartedServices() {
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(PushProcessService.class.getName()))
                Robolectric.buildIntentService(PushProcessService.class, i).create().handleIntent();
            else if (cls.equals(PushConfirmService.class.getName()))
                Robolectric.buildIntentService(PushConfirmService.class, i).create().handleIntent();
            else if (cls.equals(PushErrorService.class.getName()))
                Robolectric.buildIntentService(PushErrorService.class, i).create().handleIntent();
        }
        idle();
    }

    /** Another user logs in on the server, with that push token ("" for none); the reply's user: id, sessionid... */
    protected JSONObject serverLogin(String email, String pass, String regid) throws Exception {
        return new JSONObject(call("/login.php?login=" + URLEncoder.encode(email, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8")
                + "&regid=" + regid + "&guest=0", null, null, null)).getJSONObject("response");
    }

    /** Another user's session on the server. */
    protected String session(String email, String pass) throws Exception {
        return serverLogin(email, pass, "").getString("sessionid");
    }

    /** Another user: logs in on the server and calls path with that session; returns the reply. */
    protected String as(String email, String pass, String path) throws Exception {
        return call(path, session(email, pass), null, null);
    }

    /** GET path on the server with that session (or none), or POST body of the given type when body is not null. */
    protected String call(String path, String session, String type, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (session != null) con.setRequestProperty("Cookie", "PHPSESSID=" + session);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }
}

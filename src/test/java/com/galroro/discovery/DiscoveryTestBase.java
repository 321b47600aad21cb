package com.galroro.discovery;

import android.app.Application;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import com.galroro.ServerTestBase;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.fcm.PushConfirmService;
import com.galroro.fcm.PushProcessService;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Logs the app in as one user and plays the other users by calling the server directly. */
public abstract class DiscoveryTestBase extends ServerTestBase {
    private final Map<String, String> sessions = new HashMap<>();

    /** What a new process starts with: no database, local broadcasts or users kept from an earlier test. */
    @Before
    public void freshProcess() throws Exception {
        OrmLiteWrapper db = ReflectionHelpers.getStaticField(OrmLiteWrapper.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(OrmLiteWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        UserManager.getInstance().clearUsers();
        Receiver.mContext = null;
    }

    /** The app's own login, as after a fresh start (the user cache is process-wide). */
    protected void appLogin(String email, String pass) {
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().friendsReaded = false;
        UserManager.getInstance().userListLoaded = false;
        Receiver.mContext = ctx; // as MainActivity sets it at the app's start
        new HttpLoader().doLogin(ctx, email, pass, false, true);
    }

    /** Delivers the pending pushes and runs the push services they start, as the system would. */
    protected void deliverPushes() {
        FirebaseMessaging.pollOnce(ctx);
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
            if (i.getComponent() == null) continue;
            if (PushConfirmService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(PushConfirmService.class, i).create().handleIntent();
            if (PushProcessService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(PushProcessService.class, i).create().handleIntent();
        }
        idle();
    }

    /** GET path on the server as another user (logged in on its own, without a push token). */
    protected String as(String email, String pass, String path) throws Exception {
        if (!sessions.containsKey(email)) {
            String r = get("/login.php?login=" + URLEncoder.encode(email, "UTF-8") + "&pass=" + pass + "&regid=&guest=0", null);
            sessions.put(email, r.replaceAll(".*\"sessionid\":\"([^\"]+)\".*", "$1"));
        }
        return get(path, sessions.get(email));
    }

    protected String get(String path, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (session != null) c.setRequestProperty("Cookie", "PHPSESSID=" + session);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }
}

package com.galroro.barks;

import com.galroro.ServerTestBase;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Logs the app in as one user, and reads the server as another one. */
public abstract class BarksTestBase extends ServerTestBase {

    /** The app's own login, as after a fresh start (the user cache is process-wide). */
    protected void appLogin(String email, String pass) {
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().friendsReaded = false;
        new HttpLoader().doLogin(ctx, email, pass, false, true);
    }

    /**
     * waitFor, letting the clock run too (100 ms a round), for work delayed on the main or a
     * background looper (Picasso hands its results over in 200 ms batches).
     */
    protected static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** GET path on the server as the given user, with a session of its own. */
    protected String as(String email, String pass, String path) throws Exception {
        String login = get("/login.php?login=" + email + "&pass=" + pass + "&regid=&guest=0", null);
        return get(path, login.replaceAll(".*\"sessionid\":\"([^\"]+)\".*", "$1"));
    }

    private String get(String path, String session) throws Exception {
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

package com.galroro.barks;

import com.galroro.ServerTestBase;
import com.galroro.manager.UserManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Logs the app in as one user, and reads the server as another one. */
public abstract class BarksTestBase extends ServerTestBase {

    /** The app's own login, as after a fresh start (the user cache is process-wide). */
    protected void appLogin(String email, String pass) {
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().friendsReaded = false;
        doLogin(email, pass);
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
}

package com.galroro.discovery;

import com.galroro.ServerTestBase;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;

import java.util.HashMap;
import java.util.Map;

/** Logs the app in as one user and plays the other users by calling the server directly. */
public abstract class DiscoveryTestBase extends ServerTestBase {
    private final Map<String, String> sessions = new HashMap<>();

    /** The app's own login, as after a fresh start (the user cache is process-wide). */
    protected void appLogin(String email, String pass) {
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().friendsReaded = false;
        UserManager.getInstance().userListLoaded = false;
        Receiver.mContext = ctx; // as MainActivity sets it at the app's start
        doLogin(email, pass);
    }

    /** GET path on the server as another user (one session per user and test). */
    @Override
    protected String as(String email, String pass, String path) throws Exception {
        if (!sessions.containsKey(email)) sessions.put(email, session(email, pass));
        return call(path, sessions.get(email), null, null);
    }
}

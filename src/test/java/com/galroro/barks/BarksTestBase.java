package com.galroro.barks;

import com.galroro.ServerTestBase;
import com.galroro.manager.UserManager;

/** Logs the app in as one user, and reads the server as another one. */
public abstract class BarksTestBase extends ServerTestBase {

    /** The app's own login, as after a fresh start (the user cache is process-wide). */
    protected void appLogin(String email, String pass) {
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().friendsReaded = false;
        doLogin(email, pass);
    }
}

/*
 * Application subclass that keeps a static reference to itself. On process start it initializes
 * the Facebook SDK, Utils, Firebase and then the user and SIP manager singletons, in that order.
 * getInstance returns null until onCreate has run. killProcess is a static helper that needs only
 * a Context.
 */
package com.galroro;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.galroro.manager.SipManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

public class GalroroMockup extends Application {
    private static GalroroMockup _instance;

    public static GalroroMockup getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initialization so that getInstance is already non-null for anything
        // the calls below reach.
        _instance = this;

        FacebookSdk.sdkInitialize(getApplicationContext());

        // init
        Utils.init(getApplicationContext());

        // firebase
        FirebaseApp.initializeApp(getApplicationContext());

        initSingletons();
    }

    /**
     * Each manager's getInstance is called before its init, and both inits receive the application
     * context.
     */
    protected void initSingletons() {
        UserManager.getInstance();
        UserManager.getInstance().init(getApplicationContext());

        SipManager.getInstance();
        SipManager.getInstance().init(getApplicationContext());
    }

    /**
     * Kills the application's background processes and then its own process immediately.
     *
     * @param ctx
     */
    public static void killProcess(final Context ctx) {

        ActivityManager actMgr = (ActivityManager )ctx.getSystemService(Context.ACTIVITY_SERVICE);
        actMgr.killBackgroundProcesses(ctx.getPackageName());

        android.os.Process.killProcess(android.os.Process.myPid());
    }

}

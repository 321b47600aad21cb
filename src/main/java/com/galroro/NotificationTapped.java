/*
 * Opens as a short screen without a layout when a notification is tapped. It refreshes the status
 * bar notification. If MainActivity has no token or is not loaded, it starts MainActivity with an
 * "AlreadyLogged" extra, then finishes. The session hooks run on start, stop and destroy like the
 * other screens.
 */
package com.galroro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;

public class NotificationTapped extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show&clean tooltip-like bar in StatusBar
        StatusBarNotificationManager.showOrHideLastStatusTopBar();

        // running or NOT
        if (TextUtils.isEmpty(MainActivity.token) || !MainActivity.isMainLoaded()) {
            // not running or stopped accidentally -> start
            Intent intent = MainActivity.getGalroroLaunchIntent(this);

            Log.d("DEBUG", "Re-Starting new Galroro activity!!!!!!!");

            intent.putExtra("AlreadyLogged", "true");

            startActivity(intent);
        }

        // exit from this screen
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.processSessionStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Utils.processSessionEnd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utils.processSessionDestroy(this);
    }
}

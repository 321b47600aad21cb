/*
 * On a token refresh, reads the new FCM token and saves it, together with the app version, in the
 * private preferences file named after MainActivity. The token is stored under a key built from
 * the current user's id.
 */
package com.galroro.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.galroro.MainActivity;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Utils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    private String sessionToken = "";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Log.e("FCM", "init fcm 6");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.e("FcmInstanceIDListener", "Refreshed token received");

        MainActivity.cgmRegid = MainActivity.token;
        try {
            // Any failure while saving is logged and swallowed, so the refresh callback itself
            // does not throw.
            storeRegistrationId(this, refreshedToken);
        } catch (Throwable ex) {
            Log.e("FCM", "Error on refresh FCM token: %s", ex);
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String appVersion = Utils.getVersion(context);
        com.galroro.util.Log.i(MainActivity.GCM_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        final String myId = HttpLoader.getMyId(this);
        // The key carries the user id, so each user's token is kept apart; for example, id "7"
        // stores under "7_registration_id". There is only one shared "appVersion" entry.
        editor.putString(myId + "_registration_id", regId);
        editor.putString("appVersion", appVersion);
        // commit writes both values synchronously before returning.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}

/*
 * Passes the push message text from the intent extra to PushManager on the IntentService worker
 * thread. Before that, it makes sure Receiver holds a context and refreshes the session token.
 */
package com.galroro.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.Prefs;
import com.galroro.manager.PushManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

public class PushProcessService extends IntentService {
    public PushProcessService() {
        super("PushProcessService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // get push message from intent
            String message = intent.getStringExtra("com.galroro.fcm.PUSH_MESSAGE");
            if (message != null) {
                try {
                    processPush(message);
                } catch (Throwable ex) {
                    FirebaseCrash.report(ex);
                    Log.e("FCM", "Error on process push: %s", ex);
                }
            }
        }
    }

    private void processPush(String message) {
        // The application context is set only when Receiver has none, so a context it already
        // holds is kept. The session token is then updated before the push is processed.
        if (Receiver.mContext == null) {
            Receiver.SetContext(getApplicationContext());
        }
        Prefs.updateSessionToken(this);
        PushManager.processPush(message);
    }
}

/*
 * Acknowledges a received push to the server by sending an SSL GET with the push id taken from the
 * intent extra. IntentService handles each intent on its worker thread, one at a time.
 */
package com.galroro.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Log;

import java.io.IOException;

public class PushConfirmService extends IntentService {
    private static String TAG = "PushConfirmService";

    public PushConfirmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // get push id from intent
            String pushId = intent.getStringExtra("com.galroro.fcm.PUSH_ID_EXTRA");
            if (pushId != null) {
                try {
                    confirmPush(pushId);
                } catch (IOException e) {
                    FirebaseCrash.report(e);
                    Log.e("FCM", "Error on confirm push: %s", e);
                }
            }
        }
    }

    private void confirmPush(String pushId) throws IOException  {
        // The id is inserted as is, e.g. "123" gives "/v2/pushed.php?pushid=123". Only an
        // IOException is caught by the caller, and the response is only logged.
        String confirmUrl = String.format("/v2/pushed.php?pushid=%s", pushId);
        String response = HttpLoader.requestSslGet(confirmUrl);
        Log.d("FCM", "confirmPush: response: %s", response);
    }
}

/*
 * Receives FCM data messages and hands each one to two intent services: the push id goes to
 * PushConfirmService to be acknowledged, and the message text goes to PushProcessService to be
 * handled. Each hand-off runs in its own try block, so if one service fails to start, that failure
 * is reported and logged without stopping the other. Messages with no data or no usable push id
 * are only logged. Send failures for upstream ids that start with "message" are forwarded to
 * PushErrorService.
 */
package com.galroro.fcm;

import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galroro.util.Log;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().isEmpty()) {
            Log.e("FCM", "FCM message: empty.");
        } else {
            if (remoteMessage.getData().size() > 0) {
                Log.d("FCM", "Message data payload: " + remoteMessage.getData());
            }
            if (remoteMessage.getNotification() != null) {
                Log.d("FCM", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
            // The data map is wrapped as JSON so that missing keys can be read with defaults
            // instead of nulls.
            JSONObject json = new JSONObject(remoteMessage.getData());
            String pushId = json.optString("pushid", "-1");
            // A missing "pushid" key also yields "-1", so it ends up here just like an explicit
            // "-1", and nothing is confirmed or processed.
            if (pushId.equals("-1")) {
                FirebaseCrash.log("FCM message: wrong push id.");
                Log.e("FCM", "FCM message: wrong push id.");
            } else {
                try {
                    confirmPush(pushId);
                } catch (Throwable ex) {
                    FirebaseCrash.report(ex);
                    Log.e("FCM", "Error on start service to confirm push : %s", ex);
                }
                try {
                    // optString without a default returns an empty string for a missing key, so
                    // PushProcessService still gets a non-null message.
                    processPush(json.optString("message"));
                } catch (Throwable ex) {
                    FirebaseCrash.report(ex);
                    Log.e("FCM", "Error on start service to process push: %s", ex);
                }
            }
        }
    }

    // Intent service to confirm push
    private void confirmPush(String pushId) {
        Intent confirmIntent = new Intent(this, PushConfirmService.class);
        confirmIntent.putExtra("com.galroro.fcm.PUSH_ID_EXTRA", pushId);
        startService(confirmIntent);
        FirebaseCrash.log("FCM: MyFcmListenerService: confirm push");
    }

    // Intent service to process push
    private void processPush(String message) {
        Intent processIntent = new Intent(this, PushProcessService.class);
        processIntent.putExtra("com.galroro.fcm.PUSH_MESSAGE", message);
        startService(processIntent);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
        // Only ids of the form "message_<id>" are forwarded; PushErrorService uses the part after
        // the underscore, e.g. "message_42" gives "42".
        if (msgId != null && msgId.startsWith("message")) {
            Intent processIntent = new Intent(this, PushErrorService.class);
            processIntent.putExtra("com.galroro.fcm.MSG_ID_EXTRA", msgId);
            startService(processIntent);
        }
    }
}

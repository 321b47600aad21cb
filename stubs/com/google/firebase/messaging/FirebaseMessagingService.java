// Stand-in for com.google.firebase.messaging.FirebaseMessagingService, which no registry serves
// in a support-library build. The app's subclass, declared with action
// com.google.firebase.MESSAGING_EVENT, gets the messages FirebaseMessaging fetches from the server
// and the upstream send errors.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	public void onSendError(String msgId, Exception exception) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

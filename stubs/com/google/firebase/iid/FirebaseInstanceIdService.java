// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no registry serves in a
// support-library build. The app's subclass, declared with action
// com.google.firebase.INSTANCE_ID_EVENT, gets onTokenRefresh once the token is first made
// (FirebaseApp.initializeApp).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

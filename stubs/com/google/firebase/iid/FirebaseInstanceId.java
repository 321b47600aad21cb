// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which no
// registry serves in a support-library build. The token is a random id kept in the app's
// SharedPreferences file "fcm_stand_in"; the push channel stand-in sends it to the server.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		if (FirebaseApp.getContext() == null) {
			throw new IllegalStateException("FirebaseApp is not initialized");
		}
		return instance;
	}

	public String getToken() {
		return tokenOf(FirebaseApp.getContext(), true);
	}

	/** The device's token in ctx's preferences; made and stored first when create is set. */
	public static synchronized String tokenOf(Context ctx, boolean create) {
		SharedPreferences sp = ctx.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if (token == null && create) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		return token;
	}
}

// Stand-in for com.google.firebase.FirebaseApp (Firebase core), which no registry serves in a
// support-library build. initializeApp keeps the application context for the other Firebase
// stand-ins, makes the device's push token and starts the push channel poller (see
// com.google.firebase.messaging.FirebaseMessaging).
package com.google.firebase;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.List;

public class FirebaseApp {
	private static volatile Context appContext;
	private static Thread poller;

	public static synchronized void initializeApp(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final boolean newToken = FirebaseInstanceId.tokenOf(appContext, false) == null;
		FirebaseInstanceId.tokenOf(appContext, true);
		if (poller != null) {
			return;
		}
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				if (newToken) {
					Service s = newDeclaredService(appContext, "com.google.firebase.INSTANCE_ID_EVENT");
					if (s instanceof FirebaseInstanceIdService) {
						((FirebaseInstanceIdService) s).onTokenRefresh();
					}
				}
				while (true) {
					try {
						Thread.sleep(2000);
						FirebaseMessaging.pollOnce(appContext);
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						Log.w("FirebaseApp", "push poll failed", t);
					}
				}
			}
		}, "fcm-stand-in-poller");
		poller.setDaemon(true);
		poller.start();
	}

	/** The context given to initializeApp, or null before it. */
	public static Context getContext() {
		return appContext;
	}

	/**
	 * Instantiates the app's service declared in its manifest for the given intent action,
	 * attached to the context; null when none is declared.
	 */
	public static Service newDeclaredService(Context ctx, String action) {
		Intent intent = new Intent(action).setPackage(ctx.getPackageName());
		List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(intent, 0);
		if (found == null || found.isEmpty()) {
			Log.w("FirebaseApp", "no service declared for " + action);
			return null;
		}
		try {
			Service s = (Service) Class.forName(found.get(0).serviceInfo.name).newInstance();
			Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
			attach.setAccessible(true);
			attach.invoke(s, ctx);
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + found.get(0).serviceInfo.name, e);
		}
	}
}

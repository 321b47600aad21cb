// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which
// no registry serves in a support-library build. Messages travel over plain HTTP to the app
// server replacement at the holo preference "ServerIp" (default 127.0.0.1:8080):
// upstream POST /fcm/send (token, id, data), downstream GET /fcm/poll?token= answering
// [{"data":{...}}], each delivered to the app's declared FirebaseMessagingService.
package com.google.firebase.messaging;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseMessaging {
	private static final String TAG = "FirebaseMessaging";
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private static final Object pollLock = new Object();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/**
	 * Sends upstream; a failure reaches the declared service's onSendError. Off the main thread
	 * the call returns once the server took the message.
	 */
	public void send(final RemoteMessage message) {
		final Context ctx = FirebaseApp.getContext();
		if (ctx == null) {
			throw new IllegalStateException("FirebaseApp is not initialized");
		}
		Runnable post = new Runnable() {
			@Override
			public void run() {
				try {
					String body = "token=" + URLEncoder.encode(FirebaseInstanceId.tokenOf(ctx, true), "UTF-8")
							+ "&id=" + URLEncoder.encode(message.messageId == null ? "" : message.messageId, "UTF-8")
							+ "&data=" + URLEncoder.encode(new JSONObject(message.getData()).toString(), "UTF-8");
					request(ctx, "/fcm/send", body);
				} catch (Exception e) {
					Log.w(TAG, "send failed", e);
					FirebaseMessagingService s = (FirebaseMessagingService) FirebaseApp.newDeclaredService(ctx, "com.google.firebase.MESSAGING_EVENT");
					if (s != null) {
						s.onSendError(message.messageId, e);
					}
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(post).start();
		} else {
			post.run();
		}
	}

	/** Fetches this device's pending pushes and delivers them; returns how many were delivered. */
	public static int pollOnce(Context ctx) {
		synchronized (pollLock) {
			FirebaseMessagingService s = (FirebaseMessagingService) FirebaseApp.newDeclaredService(ctx, "com.google.firebase.MESSAGING_EVENT");
			if (s == null) {
				return 0;
			}
			JSONArray pushes;
			try {
				String token = URLEncoder.encode(FirebaseInstanceId.tokenOf(ctx, true), "UTF-8");
				pushes = new JSONArray(request(ctx, "/fcm/poll?token=" + token, null));
			} catch (Exception e) {
				Log.w(TAG, "poll failed: " + e);
				return 0;
			}
			for (int i = 0; i < pushes.length(); i++) {
				JSONObject data = pushes.optJSONObject(i).optJSONObject("data");
				Map<String, String> map = new HashMap<>();
				if (data != null) {
					for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
						String key = keys.next();
						map.put(key, data.optString(key));
					}
				}
				s.onMessageReceived(new RemoteMessage(map));
			}
			return pushes.length();
		}
	}

	/** GET path, or POST the form body when it is not null; returns the reply body. */
	private static String request(Context ctx, String path, String form) throws IOException {
		String server = ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE)
				.getString("ServerIp", "127.0.0.1:8080");
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + server + path).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		try {
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " for " + path);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}

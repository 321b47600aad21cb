package com.galroro.rooms;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.galroro.MainActivity;
import com.galroro.ServerTestBase;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.fcm.PushConfirmService;
import com.galroro.fcm.PushProcessService;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.LocalChatManager;
import com.galroro.manager.UiManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Login, the other users' calls to the server, and push delivery for the chat room and push tests. */
abstract class RoomsTestBase extends ServerTestBase {

	@Before
	public void freshProcess() throws Exception {
		// what a new process starts with: no context, token, users, room list or database kept from an earlier test
		Field db = OrmLiteWrapper.class.getDeclaredField("instance");
		db.setAccessible(true);
		if (db.get(null) != null)
			((OrmLiteWrapper) db.get(null)).close();
		db.set(null, null);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		UserManager.getInstance().clearUsers();
		UiManager.isInLocalChat = false;
		UiManager.localChatChannel = "";
		Receiver.mContext = null;
		MainActivity.cgmRegid = null;
		LocalChatManager.subscribedListCache = "";
		FirebaseApp.initializeApp(ctx);
	}

	protected void login(String email, String pass) {
		assertEquals(HttpLoader.LoginStatus.OK, new HttpLoader().doLogin(ctx, email, pass, false, true));
		Receiver.mContext = ctx;
	}

	/** Another user's session on the server. */
	protected String session(String email, String pass) throws Exception {
		return new JSONObject(call("/login.php?login=" + email + "&pass=" + pass + "&regid=&guest=0", null, null, null))
				.getJSONObject("response").getString("sessionid");
	}

	/** Another user: logs in on the server and calls path with that session; returns the reply. */
	protected String as(String email, String pass, String path) throws Exception {
		return call(path, session(email, pass), null, null);
	}

	/** GET path, or POST body of the given type when body is not null. */
	protected String call(String path, String session, String type, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (session != null)
			con.setRequestProperty("Cookie", "PHPSESSID=" + session);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
			return out.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	/** Delivers the pending pushes and runs the push services they start, as the system would. */
	protected void deliverPushes() throws Exception {
		FirebaseMessaging.pollOnce(ctx);
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String service = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (service.equals(PushConfirmService.class.getName()))
				Robolectric.buildIntentService(PushConfirmService.class, i).create().handleIntent();
			if (service.equals(PushProcessService.class.getName()))
				Robolectric.buildIntentService(PushProcessService.class, i).create().handleIntent();
		}
		finishTasks();
	}

	/** Waits until the AsyncTasks started so far have finished with their results (they run one after another). */
	protected static void finishTasks() throws Exception {
		final boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}
}

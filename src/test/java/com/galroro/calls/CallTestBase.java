package com.galroro.calls;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.galroro.InCallActivity;
import com.galroro.R;
import com.galroro.ServerTestBase;
import com.galroro.net.SipdroidSocket;
import com.galroro.sip.Receiver;
import com.galroro.sip.RegisterAgent;
import com.galroro.sip.RegisterAgentListener;
import com.galroro.sip.UserAgent;
import com.galroro.sip.address.NameAddress;
import com.galroro.sip.provider.SipProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app logged in as Ben (100002) against the server replacement and the SIP server; the other
 * party is Anna (100001): the server driven over HTTP and a user agent of the app's own SIP stack.
 */
public abstract class CallTestBase extends ServerTestBase {
	protected SipServer sipServer;
	protected FarEnd anna;

	@Before
	public void startSip() throws Exception {
		Receiver.call_state = 0;
		Receiver.resetConnectionStatus();
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + R.raw.ringtone),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		sipServer = new SipServer(0, server::sipPasswordOf).start();
		ctx.getSharedPreferences("com.galroro.holo_preferences", 0).edit().putString("server", "127.0.0.1")
				.putString("port", String.valueOf(sipServer.getPort())).commit();
		login("ben@example.com", "ben12345");
		anna = new FarEnd("anna@example.com", "anna1234");
	}

	@After
	public void stopSip() {
		Receiver.StopEngine();
		anna.halt();
		sipServer.stop();
	}

	/** Anna calls Ben as the app does: /v2/call.php wakes Ben's app, which registers and answers call_ready; then she dials. */
	protected void annaCalls() throws Exception {
		anna.register();
		anna.http("/v2/call.php?to=100002");
		deliverPushesUntil(CallTestBase::registered);
		waitFor(() -> anna.pushes().contains("call_ready 100002"));
		assertTrue(anna.ua.call("100002", anna.rtp.getLocalPort()));
	}

	/** The in-call screen the app started last. */
	protected InCallActivity callScreen() {
		Intent i;
		while ((i = shadowOf((Application) ctx).getNextStartedActivity()) != null && !InCallActivity.class.getName().equals(i.getComponent().getClassName()))
			;
		return startActivity(InCallActivity.class, i);
	}

	protected static boolean registered() {
		return Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.isRegistered();
	}

	/** Anna: her pushes from the server and her phone, a user agent that answers or hangs up when told. */
	protected class FarEnd implements UserAgent.Listener, RegisterAgentListener {
		final String id, regid = "far-end-" + System.nanoTime();
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		final SipProvider provider;
		final SipdroidSocket rtp;
		final UserAgent ua;
		private final String session;

		FarEnd(String login, String pass) throws Exception {
			JSONObject me = serverLogin(login, pass, regid);
			id = me.getString("id");
			session = me.getString("sessionid");
			provider = new SipProvider(null, 0);
			provider.setOutboundProxy("127.0.0.1", sipServer.getPort());
			rtp = new SipdroidSocket(0);
			ua = new UserAgent(provider, id, domain(), this);
		}

		String domain() {
			return "127.0.0.1:" + sipServer.getPort();
		}

		String http(String path) throws Exception {
			return call(path, session, null, null);
		}

		/** The push types waiting for Anna, with the user id they carry: "call 100002". */
		List<String> pushes() throws Exception {
			List<String> got = new ArrayList<String>();
			JSONArray a = new JSONArray(http("/fcm/poll?token=" + regid));
			for (int i = 0; i < a.length(); i++) {
				JSONObject m = new JSONObject(a.getJSONObject(i).getJSONObject("data").getString("message"));
				got.add(m.getString("type") + " " + m.optJSONObject("data").optString("user_id"));
			}
			return got;
		}

		void register() throws Exception {
			new RegisterAgent(provider, "sip:" + id + "@" + domain(), provider.getContactUrl(id), id, server.sipPasswordOf(id), this).register(3600);
			assertEquals("registered", next());
		}

		String next() throws InterruptedException {
			return events.poll(10, TimeUnit.SECONDS);
		}

		void halt() {
			ua.hangup();
			provider.halt();
			rtp.close();
		}

		public void onUaCallIncoming(UserAgent ua, NameAddress caller) {
			events.add("incoming " + caller.getAddress().getUserName());
		}

		public void onUaCallRinging(UserAgent ua) {
			events.add("ringing");
		}

		public void onUaCallAccepted(UserAgent ua) {
			events.add("accepted");
		}

		public void onUaCallClosed(UserAgent ua, String reason) {
			events.add("closed " + reason);
		}

		public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
			events.add("registered");
		}

		public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
			events.add("failed " + result);
		}

		public void onMWIUpdate(RegisterAgent ra, boolean waiting, int count, String uri) {
		}
	}
}

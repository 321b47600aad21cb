package com.galroro.calls;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.galroro.FriendActivity;
import com.galroro.MainActivity;
import com.galroro.SplashActivity;
import com.galroro.ui.RegisterService;
import com.galroro.R;
import com.galroro.sip.Receiver;
import com.galroro.sip.SipdroidEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends CallTestBase {

	@Test
	public void loginFormStartsTheSipServiceAndMainRegisters() throws Exception {
		SplashActivity splash = startSplash();
		splash.findViewById(R.id.tour_login).performClick();
		idle();
		((EditText) splash.findViewById(R.id.email)).setText("ben@example.com");
		((EditText) splash.findViewById(R.id.password)).setText("ben12345");
		splash.findViewById(R.id.login).performClick();
		Intent main = waitForStarted(splash);
		Intent[] service = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; )
				if (i.getComponent() != null && RegisterService.class.getName().equals(i.getComponent().getClassName()))
					service[0] = i;
			return service[0] != null;
		});
		RegisterService running = Robolectric.buildService(RegisterService.class, service[0]).create().startCommand(0, 1).get();
		assertTrue(Receiver.service == running);
		startActivity(MainActivity.class, main);
		waitFor(CallTestBase::registered);
		running.onDestroy();
	}

	@Test
	public void callPushRegistersAndLogoutUnregisters() throws Exception {
		anna.http("/v2/call.php?to=100002");
		deliverPushesUntil(CallTestBase::registered);
		waitFor(() -> anna.pushes().contains("call_ready 100002"));
		SipdroidEngine engine = Receiver.mSipdroidEngine;

		FriendActivity friends = startActivity(FriendActivity.class, null);
		shadowOf(friends).clickMenuItem(R.id.logout);
		waitFor(() -> !engine.isRegistered());
		anna.register();
		assertTrue(anna.ua.call("100002", anna.rtp.getLocalPort()));
		assertEquals("closed 404 Not Found", anna.next());
	}

	@Test
	public void networkLossEndsTheRunningCall() throws Exception {
		annaCalls();
		waitFor(() -> Receiver.call_state == 1);
		callScreen().findViewById(R.id.accept).performClick();
		waitFor(() -> Receiver.call_state == 3);

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED)));
		waitFor(() -> Receiver.call_state == 0);
		assertEquals(ctx.getString(2131230947), ShadowToast.getTextOfLatestToast());
		assertEquals("ringing", anna.next());
		assertEquals("accepted", anna.next());
		assertEquals("closed BYE", anna.next());
	}
}

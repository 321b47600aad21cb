package com.galroro.calls;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.widget.TextView;

import com.galroro.InCallActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.sip.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallFriendTest extends CallTestBase {

	/** Ben taps Call on the callee's profile; the server wakes the callee, whose phone registers and answers call_ready. */
	private InCallActivity callFromProfile(FarEnd callee) throws Exception {
		ProfileViewActivity profile = startActivity(ProfileViewActivity.class, new Intent().putExtra("userId", callee.id));
		TextView call = (TextView) profile.findViewById(R.id.call_btn);
		waitFor(() -> profile.getString(R.string.call).equals(call.getText().toString()));
		call.performClick();
		InCallActivity screen = startActivity(InCallActivity.class, waitForStarted(profile));
		waitFor(() -> callee.pushes().contains("call 100002"));
		callee.register();
		callee.http("/v2/call_ready.php?to=100002");
		deliverPushesUntil(() -> "incoming 100002".equals(callee.events.poll()));
		return screen;
	}

	@Test
	public void callFromProfileRingsThenConnectsAndHangUpEndsBothSides() throws Exception {
		ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit().putBoolean("vibraOn", true).commit();
		ShadowVibrator vibrator = shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE));
		InCallActivity screen = callFromProfile(anna);
		waitFor(() -> Receiver.call_state == 2 && ShadowToneGenerator.getPlayedTones().size() > 0);
		assertTrue(hasText(screen.getWindow().getDecorView(), screen.getString(R.string.calling)));

		assertTrue(anna.ua.accept(anna.rtp.getLocalPort()));
		waitFor(() -> Receiver.call_state == 3);
		assertArrayEquals(new long[]{0, 300}, vibrator.getPattern());
		ShadowVibrator.reset();
		InCallActivity inCall = startActivity(InCallActivity.class, shadowOf(screen).getNextStartedActivity());
		waitFor(() -> hasText(inCall.getWindow().getDecorView(), "0:0"));

		inCall.findViewById(R.id.hang_up).performClick();
		assertEquals("closed BYE", anna.next());
		waitFor(() -> Receiver.call_state == 0);
		assertTrue(inCall.isFinishing());
		assertArrayEquals(new long[]{0, 300}, vibrator.getPattern());
	}

	@Test
	public void callToAFriendWithoutPictureOpensTheCallScreenAndConnects() throws Exception {
		call("/signup.php?email=erik%40example.com&pass=erik1234&username=Erik&birthday=1994-02-03&gender=male", null, null, null);
		as("erik@example.com", "erik1234", "/addFriend.php?friendid=100002&message=Hi");
		FarEnd erik = new FarEnd("erik@example.com", "erik1234");
		as("ben@example.com", "ben12345", "/addFriendConfirmation.php?type=approve&friendid=" + erik.id);
		InCallActivity screen = callFromProfile(erik);
		waitFor(() -> Receiver.call_state == 2);
		assertTrue(erik.ua.accept(erik.rtp.getLocalPort()));
		waitFor(() -> Receiver.call_state == 3);
		screen.findViewById(R.id.hang_up).performClick();
		assertEquals("closed BYE", erik.next());
		erik.halt();
	}
}

package com.galroro.calls;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galroro.InCallActivity;
import com.galroro.alarm.CallTerminateAlarm;
import com.galroro.sip.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallErrorsTest extends CallTestBase {

	@Test
	public void callReadyFromAnUnregisteredPhoneEndsTheCallAndClosesTheScreen() throws Exception {
		InCallActivity screen = startActivity(InCallActivity.class, new Intent());
		anna.http("/v2/call_ready.php?to=100002");
		deliverPushesUntil(screen::isFinishing);
		assertEquals(anna.id, Receiver.ccConn.getAddress());
		assertEquals(0, Receiver.call_state);
	}

	@Test
	public void outgoingCallThatNeverRingsIsEndedByTheTerminateAlarm() throws Exception {
		anna.register();
		anna.provider.halt();
		InCallActivity screen = startActivity(InCallActivity.class, new Intent());
		anna.http("/v2/call_ready.php?to=100002");
		deliverPushesUntil(() -> Receiver.call_state == 2);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm terminate = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (CallTerminateAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				terminate = a;
		assertEquals(45, Math.round((terminate.triggerAtTime - System.currentTimeMillis()) / 1000.0));
		alarms.fireAlarm(terminate);
		waitFor(() -> Receiver.call_state == 0 && screen.isFinishing());
	}

	@Test
	public void incomingCallDuringAGsmCallIsRejected() throws Exception {
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		annaCalls();
		waitFor(() -> anna.events.contains("closed 486 Busy Here") && Receiver.call_state == 0);
	}
}

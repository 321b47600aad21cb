package com.galroro.calls;

import com.galroro.InCallActivity;
import com.galroro.R;
import com.galroro.sip.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceiveCallTest extends CallTestBase {

	@Test
	public void pushedCallRingsAndAcceptConnects() throws Exception {
		annaCalls();
		waitFor(() -> Receiver.call_state == 1);
		InCallActivity screen = callScreen();
		assertTrue(screen.findViewById(R.id.just_ringing).isShown());
		assertEquals(anna.id, Receiver.ccConn.getAddress());
		assertTrue(Receiver.mpRingtone.isPlaying());
		assertEquals("ringing", anna.next());

		screen.findViewById(R.id.accept).performClick();
		assertEquals("accepted", anna.next());
		waitFor(() -> Receiver.call_state == 3);
		assertTrue(screen.findViewById(R.id.active_call).isShown());
		assertTrue(Receiver.mpRingtone == null);
	}

	@Test
	public void declineRejectsTheCall() throws Exception {
		annaCalls();
		waitFor(() -> Receiver.call_state == 1);
		InCallActivity screen = callScreen();
		screen.findViewById(R.id.decline).performClick();
		assertEquals("ringing", anna.next());
		assertEquals("closed 486 Busy Here", anna.next());
		waitFor(() -> Receiver.call_state == 0);
		assertTrue(screen.isFinishing());
	}
}

package com.galroro.calls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.galroro.InCallActivity;
import com.galroro.R;
import com.galroro.codecs.Codecs;
import com.galroro.net.RtpPacket;
import com.galroro.net.RtpSocket;
import com.galroro.sip.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest extends CallTestBase {

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void muteAndSpeakerChangeAndShowAndAGsmCallHoldsTheCall() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? 6000 : -6000);
				return size;
			}
		});
		annaCalls();
		waitFor(() -> Receiver.call_state == 1);
		InCallActivity screen = callScreen();
		screen.findViewById(R.id.accept).performClick();
		waitFor(() -> Receiver.call_state == 3);

		screen.findViewById(R.id.mute).performClick();
		assertTrue(hasText(screen.findViewById(R.id.mute), screen.getString(R.string.unmute_microphone)));
		RtpSocket rtp = new RtpSocket(anna.rtp);
		anna.rtp.setSoTimeout(3000);
		RtpPacket in = new RtpPacket(new byte[1036], 0);
		short[] lin = new short[160];
		do {
			rtp.receive(in);
			Codecs.get(in.getPayloadType()).decode(in.getPacket(), lin, in.getPayloadLength());
		} while (lin[0] != 0);

		screen.findViewById(R.id.speaker).performClick();
		assertTrue(((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		ImageView icon = (ImageView) screen.findViewById(R.id.speaker).findViewById(R.id.image);
		assertEquals(R.drawable.call_speaker_enabled, shadowOf(icon.getDrawable()).getCreatedFromResId());

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		waitFor(() -> Receiver.call_state == 4);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		waitFor(() -> Receiver.call_state == 3);
	}
}

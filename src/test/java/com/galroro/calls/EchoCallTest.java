package com.galroro.calls;

import android.media.AudioTrack;
import android.preference.Preference;

import com.galroro.R;
import com.galroro.SettingsCompatActivity;
import com.galroro.fragment.SettingsFragment;
import com.galroro.sip.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EchoCallTest.PlayedAudio.class)
public class EchoCallTest extends CallTestBase {

	/** The loudest sample the call played. */
	@Implements(AudioTrack.class)
	public static class PlayedAudio extends ShadowAudioTrack {
		static final AtomicInteger peak = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			for (int i = offset; i < offset + size; i++)
				peak.accumulateAndGet(Math.abs(data[i]), Math::max);
			return size;
		}
	}

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void echoTestCallFromSettingsConnectsAndPlaysBackWhatTheMicrophoneSent() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * t++ / 8000));
				return size;
			}
		});
		PlayedAudio.peak.set(0);
		SettingsCompatActivity settings = startActivity(SettingsCompatActivity.class, null);
		SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
		Preference echo = fragment.findPreference("echo_call");
		echo.getOnPreferenceClickListener().onPreferenceClick(echo);

		waitFor(() -> Receiver.call_state == 3);
		assertEquals("601", Receiver.ccConn.getAddress());
		waitFor(() -> PlayedAudio.peak.get() > 7000);
	}
}

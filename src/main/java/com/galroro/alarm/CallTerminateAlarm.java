/*
 * Alarm receiver that ends a call only while the SIP receiver reports an outgoing call. In that
 * case it rejects the call through the engine and then plays a short unavailable tone on a
 * background task. In any other state the alarm is only logged, so an alarm that fires after the
 * call has been answered or ended does nothing.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;

import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.sip.Receiver;
import com.galroro.sip.UserAgent;
import com.galroro.util.Log;

public class CallTerminateAlarm extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			int call_state=com.galroro.sip.Receiver.getCall_state();
			// 2: outgoing call
			if(call_state==UserAgent.OUTGOING){
				Log.e("CALL",
						"Terminating call in CallTerminateAlarm");
				Receiver.engine(context).rejectcall();
				new PlayToneAsyncTask(context).execute();
			}else{
				Log.e("CALL",
						"Skipped call termination because status is:%d",
						call_state);
			}
		}
		
		class PlayToneAsyncTask extends AsyncTask<Void, Void, Void> {
			Context context;

			public PlayToneAsyncTask(Context c) {
				this.context = c;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

			@Override
			protected Void doInBackground(Void... params) {
				// In silent mode the tone is skipped entirely. Otherwise the generator is created
				// on the voice-call stream at volume 100, held for 3000 ms, then stopped and
				// released so its audio resource is freed.
				boolean isSilentMode = StatusBarNotificationManager
						.isInSilentMode();

				if (!isSilentMode) {
					ToneGenerator ringbackPlayer = new ToneGenerator(
							AudioManager.STREAM_VOICE_CALL, 100);
					ringbackPlayer
							.startTone(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL);

					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ringbackPlayer
							.stopTone();
					ringbackPlayer.release();
				}

				return null;
			}

		}
}

/*
 * Runs a thread that receives RTP audio, decodes each packet with the negotiated codec and streams
 * the PCM into an AudioTrack, steering a jitter target from measured buffer headroom and counting
 * loss and late packets. Static helpers switch audio routing between speakerphone and earpiece,
 * Bluetooth, the ringback tone and the phone's saved vibrate, ring and volume settings, keeping
 * flags in the "com.galroro.holo_preferences" shared preferences. run() saves settings, sets the
 * mode, builds the track with setCodec, loops over packets, then tears everything down and
 * restores settings. On repeated receive timeouts after audio has flowed, it asks the parent
 * launcher to restart the receiver.
 */
package com.galroro.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.Prefs;
import com.galroro.codecs.Codecs;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.net.RtpPacket;
import com.galroro.net.RtpSocket;
import com.galroro.net.SipdroidSocket;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.util.Locale;

public class RtpStreamReceiver extends Thread {
	
	/**
	 * Current payload map; change() may switch codec when a packet carries a different payload
	 * type.
	 */
	Codecs.Map p_type;
	/**
	 * running is cleared by halt() to end the loop; keepon, read from preferences, makes lock()
	 * choose a dim screen lock instead of the proximity lock.
	 */
	boolean running,keepon;
	RtpSocket rtp_socket = null;
	private JAudioLauncher parentlauncher;
	RtpPacket rtp_packet;
	public static boolean DEBUG = true;
	/**
	 * Last accepted RTP sequence number; 0 (set by empty()) means loss accounting is skipped for
	 * the next packet.
	 */
	int seq;
	/**
	 * Exponential average of headroom, updated as avg*0.99 + new*0.01 per new packet.
	 */
	double avgheadroom;
	/**
	 * Saved music-stream volume; -1 means nothing is saved, and run() only saves one when none is
	 * pending from ringback.
	 */
	static int oldvol = -1;
	/**
	 * Ear gain factor; above 1 it makes earpiece audio pass through calc2 doubling.
	 */
	static float gain;
	/**
	 * minjitteradjust is the step by which jitter grows or must shrink; minheadroom is the lowest
	 * headroom seen since the last reset to maxjitter*2.
	 */
	int minjitteradjust,minheadroom;
	static String codec = "";
	
	/**
	 * Only wraps the socket and stores collaborators; restart makes the loop play a beep after a
	 * few iterations.
	 */
	public RtpStreamReceiver(SipdroidSocket s, Codecs.Map p_type, CallRecorder rec, JAudioLauncher parent, boolean restart) {
		init(s);
		this.isRestarted = restart;
		Log.i("SIP", String.format(Locale.US, "RtpStreamReceiver port=%d", s.getLocalPort()));
		this.p_type = p_type;
		this.call_recorder = rec;
		this.parentlauncher = parent;
	}
	
	/**
	 * With a null socket rtp_socket stays null and run() returns at once.
	 */
	private void init(SipdroidSocket s) {
		// this is our rtp receiver socket
		if (s != null)
			rtp_socket = new RtpSocket(s);
	}
	
	/**
	 * Switches only when no headset, dock or Bluetooth is active, or when mode matches
	 * Receiver.speakermode(). The volume is saved under the old mode's key before speakermode
	 * changes. setCodec rebuilds the track because stream() depends on speakermode, then the new
	 * mode's volume is restored. Returns the previous mode.
	 */
	public int speaker(int mode)
    {
    	int old = speakermode;
		if ((Receiver.headset <= 0 &&
		    Receiver.docked <= 0 &&
		    Receiver.bluetooth <= 0) ||
		    mode == Receiver.speakermode())
			if (mode != old) {
				enableBluetooth(false);
				saveVolume();
				speakermode = mode;
				setMode(mode);
				setCodec();
				restoreVolume();
			}
		return old;
    }
	
	static boolean was_enabled;
	
	/**
	 * No-op while blockBT is set or the state already matches; enabling also needs
	 * isBluetoothAvailable(), and was_enabled records it for cleanupBluetooth.
	 */
	static void enableBluetooth(boolean enabled) {
		if (blockBT) return;
		if (bluetoothmode != enabled && (!enabled || isBluetoothAvailable())) {
			if (enabled) was_enabled = true;
			bluetoothmode = enabled;
			Bluetooth.enable(enabled);
		}
	}
	
	/**
	 * A wired headset or dock takes precedence, so Bluetooth counts as unavailable then.
	 */
	static public boolean isBluetoothAvailable() {
		if (Receiver.headset > 0 ||
		    Receiver.docked > 0)
			return false;
		return isBluetoothSupported() && Bluetooth.isAvailable();
	}
	
	static public boolean isBluetoothSupported() {
		if (blockBT) return false;
		// Build.VERSION.SDK is a string, parsed to require API level 8 or higher.
		return Integer.parseInt(Build.VERSION.SDK) >= 8 && Bluetooth.isSupported();
	}
	
	static ToneGenerator ringbackPlayer = null;
	
	/**
	 * Broadcasts the ringing action on every call, then starts the tone only if none is playing
	 * and stops it only if one is, so repeated calls with the same flag change nothing.
	 */
	static synchronized public void ringback(boolean start) {
		if (Receiver.mContext != null) {
			Intent intent = new Intent("com.galroro.action.CALL_RINGING_ACTION");
			Receiver.mContext.sendBroadcast(intent);
		}
        if (start && ringbackPlayer == null) {
        	Log.d("DEBUG", "Starting ring playback");
        	AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
        	// Music volume is kept so it can be put back when ringback stops with the call idle.
        	oldvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			setMode(speakermode);
			boolean bluetooth = isBluetoothAvailable();
			enableBluetooth(bluetooth);
			am.setStreamVolume(stream(),am.getStreamMaxVolume(stream()), 0);
			if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 2 volume type:%d val:%d", stream(), am.getStreamMaxVolume(stream())));
			// Tone volume is 200 times the ear gain, e.g. a gain of 0.25 gives 50.
			ringbackPlayer = new ToneGenerator(stream(),
					(int)(200*Prefs.getEarGain()));
			ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } else if (!start && ringbackPlayer != null) {
        	Log.d("DEBUG", "StOPPING ring playback");
			ringbackPlayer.stopTone();
			ringbackPlayer.release();
			ringbackPlayer = null;
			// Mode, Bluetooth and volume are undone only when call state is 0; otherwise the call
			// keeps them.
			if (Receiver.getCall_state() == 0) {
				AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
				restoreMode();
				enableBluetooth(false);
	            if (oldvol >= 0)
	            	am.setStreamVolume(AudioManager.STREAM_MUSIC,oldvol,0);
				if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 2 volume type:%d val:%d", AudioManager.STREAM_MUSIC, oldvol));
				oldvol = -1;
			}
        }
	}
	
	static float ogain;
	static boolean restored;
	
	/**
	 * Applies the volume on a new thread, so it lands after return; setting the current stream()
	 * also sets restored, which is what lets saveVolume store volumes.
	 */
	static void setStreamVolume(final int stream, final int vol, final int flags)
    {
		new Thread
		()
	  	{
	  		@Override
	   		public void run()
	   		{
	   			AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
	   			am.setStreamVolume(stream,vol,flags);
				if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 3 volume type:%d val:%d", stream, vol));
	   			if (stream == stream())
	   				restored = true;
	   		}
	    }.start();
    }
	
	static int stream() {
		// Voice-call stream only when setMode is not used and speakermode is MODE_IN_CALL; e.g.
		// MODE_NORMAL yields STREAM_MUSIC.
		return useSetmode || (speakermode != AudioManager.MODE_IN_CALL)?AudioManager.STREAM_MUSIC:AudioManager.STREAM_VOICE_CALL;
	}

	static public int getMode() {
		AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		// On API 5+ without setMode the mode is inferred from the speakerphone: on reads as
		// MODE_NORMAL, off as MODE_IN_CALL.
		return !useSetmode && Integer.parseInt(Build.VERSION.SDK) >= 5?
				(am.isSpeakerphoneOn()?AudioManager.MODE_NORMAL:AudioManager.MODE_IN_CALL):am.getMode();
	}

	private static void println(String s) 
	{
		System.out.println("RtpStreamReceiver: " + s);
	}
	
	PowerManager.WakeLock pwl;
	PowerManager.WakeLock pwl2;
	WifiManager.WifiLock wwl;
	private boolean isRestarted;
	
	static public void restoreMode() {
		// The "setmode" flag written by setMode marks that routing was changed; it is cleared, and
		// the speaker is turned off only when no PSTN call is active.
		if (Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getBoolean("setmode", false)) {
			SharedPreferences.Editor edit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).edit();
			edit.putBoolean("setmode", false);
			edit.commit();
			if (Receiver.pstn_state == null || Receiver.pstn_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) am.setSpeakerphoneOn(false); else am.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	static public void restoreSettings() {
		// Works only from a snapshot flagged "oldvalid" by saveSettings: restores both vibrate
		// settings and the ring volume when above 0, clears the flag and wakes the screen for 1000
		// ms. restoreMode runs in every case.
		if (Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getBoolean("oldvalid", false)) {
			AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
			Receiver.mContext.getContentResolver();
			int oldvibrate = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt("oldvibrate", 0);
			int oldvibrate2 = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt("oldvibrate2", 0);
			Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt("oldpolicy", 0);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,oldvibrate);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,oldvibrate2);
			int oldring = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt("oldring", 0);
			if (oldring > 0) {
				am.setStreamVolume(AudioManager.STREAM_RING,oldring, 0);
				if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 6 volume type:%d val:%d", AudioManager.STREAM_RING, oldring));
			}
			
			SharedPreferences.Editor edit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).edit();
			edit.putBoolean("oldvalid", false);
			edit.commit();
			((PowerManager)Receiver.mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"Sipdroid.RtpStreamReceiver").acquire(1000);
		}
		restoreMode();
	}
	
	static boolean samsung;
	static boolean useSetmode = false;
	
	void initMode() {
		// Samsung is guessed from model substrings; setMode then sets RtpStreamSender.changed
		// after switching the speaker.
		samsung = Build.MODEL.contains("SAMSUNG") ||
			Build.MODEL.contains("SPH-") ||
			Build.MODEL.contains("SGH-") ||
			Build.MODEL.contains("GT-");
		// In call state 1 with no PSTN call, audio starts on the speaker (MODE_NORMAL).
		if (Receiver.getCall_state() == 1 &&
			(Receiver.pstn_state == null || 
			Receiver.pstn_state.equals(TelephonyManager.EXTRA_STATE_IDLE)))
			setMode(AudioManager.MODE_NORMAL);
	}
	
	/**
	 * Holds an AudioManager mode, -1 until set; also the suffix of the "volume" preference keys.
	 */
	public static int speakermode = -1;
	
    public static void setMode(int mode) {
		// The flag is committed before routing changes so restoreMode knows to undo it.
		SharedPreferences.Editor edit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).edit();
		edit.putBoolean("setmode", true);
		edit.commit();
		AudioManager am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		// On API 5+ without useSetmode, MODE_NORMAL turns the speaker on and any other mode turns
		// it off.
		if (!useSetmode && Integer.parseInt(Build.VERSION.SDK) >= 5) {
			am.setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
			if (samsung) RtpStreamSender.changed = true;
		} else
			am.setMode(mode);
	}
    
	static boolean verboseVolume = false; // log volume changes
	static boolean blockBT = false;
	static ToneGenerator beepPlayer = null;
	
	public static void playVolumeTestSound() {
		// Plays a single acknowledgement tone at volume 99 when "AutoAdjustVolume" (default true)
		// is set and no beep exists; stopVolumeTestSound releases it at the end of run().
		boolean doTestVolumeSound = Prefs.getPrefBoolean(Receiver.mContext, "AutoAdjustVolume",true);
		if (doTestVolumeSound && beepPlayer == null) {
			beepPlayer = new ToneGenerator(stream(), 99);
			beepPlayer.startTone(ToneGenerator.TONE_PROP_ACK);
		}
	}
	
	private void stopVolumeTestSound() {
		if(beepPlayer != null){
			beepPlayer.stopTone();
			beepPlayer.release();
			beepPlayer = null;
		}
	}
	
	/**
	 * lockFirst forces the screen lock to be re-chosen; lockLast is the last choice.
	 */
	boolean lockFirst, lockLast;
	
	void lock(boolean lock) {
		try {
			if (lock) {
				// The dim lock is chosen with keepon, outside call state 3, or when
				// RtpStreamSender.delay is non-zero; otherwise the proximity screen-off lock.
				boolean on = keepon || Receiver.getCall_state() != 3 || Receiver.getCall_state() == 4 || 
				RtpStreamSender.delay != 0;
				// The screen lock is rebuilt only when the choice changes or lockFirst is set;
				// errors creating it are swallowed.
				if (lockFirst || on != lockLast) {
					lockLast = on;
					// lock(false) also releases the partial wake lock and Wi-Fi lock, which the
					// block below reacquires because pwl2 is then null.
					lock(false);
					lockFirst = false;
					if (pwl == null) {
					    PowerManager pm = (PowerManager)Receiver.mContext.getSystemService(Context.POWER_SERVICE);
					    pwl = pm.newWakeLock(on?PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP:PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"Galroro.Receiver");
					    pwl.acquire();
					}
				}
			} else {
				lockFirst = true;
				if (pwl != null) {
					pwl.release();
					pwl = null;
				}
			}
    	} catch (Exception e) {
    	}
		if (lock) {
			// The partial wake lock and high-performance Wi-Fi lock are taken once and kept until
			// lock(false).
			if (pwl2 == null) {
				PowerManager pm = (PowerManager)Receiver.mContext.getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager)Receiver.mContext.getSystemService(Context.WIFI_SERVICE);
			    pwl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Sipdroid.Receiver");
			    pwl2.acquire();
			    wwl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"Galroro.Receiver");
			    wwl.acquire();
			}
		} else {
			if (pwl2 != null) {
				pwl2.release();
				pwl2 = null;
				wwl.release();
			}
		}
	}

	/**
	 * Total samples written to the track; user minus the playback head gives headroom.
	 */
	int user;
	
	/**
	 * mu is the sample rate divided by 8000, e.g. 1 at 8 kHz and 2 at 16 kHz.
	 */
	public static int mu;
	/**
	 * Target headroom in samples; setCodec starts it at mu*875.
	 */
	public static int jitter;
	/**
	 * Count of failed receives; non-zero means the next good packet re-primes the track with
	 * silence.
	 */
	public static int timeout;
	int maxjitter,minjitter;
	CallRecorder call_recorder = null;
	
	/**
	 * Sets track gain by mode: full volume for MODE_NORMAL; for MODE_IN_CALL it sets ring volume
	 * to max*earGain*3/4 when a ring volume was saved, and track gain to earGain*2, updating gain
	 * only when it is 0 or the new value is at most 1.
	 */
	void restoreVolume() {
		StatusBarNotificationManager.logAudioVolumes("Before restore volume");
		switch (getMode()) {
		case AudioManager.MODE_NORMAL:
			track.setStereoVolume(AudioTrack.getMaxVolume(),
					AudioTrack.getMaxVolume());
			break;
		case AudioManager.MODE_IN_CALL:
			int oldring = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt("oldring", 0);
			if (oldring > 0) {
				setStreamVolume(AudioManager.STREAM_RING,
						(int)(am.getStreamMaxVolume(AudioManager.STREAM_RING)*Prefs.getEarGain()*3/4), 0);
				if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 4 volume type:%d val:%d", AudioManager.STREAM_RING, (int)(am.getStreamMaxVolume(AudioManager.STREAM_RING)*Prefs.getEarGain()*3/4)));
			}
		    track.setStereoVolume(AudioTrack.getMaxVolume()*(ogain=Prefs.getEarGain()*2),
				    AudioTrack.getMaxVolume()*Prefs.getEarGain()*2);
		    if (gain == 0 || ogain <= 1)
		    	gain = ogain;
			break;
		}
		// Stream volume comes from "volume"+speakermode, defaulting to the full maximum on speaker
		// and 3/4 otherwise; e.g. a maximum of 15 gives 45/4 = 11.
		setStreamVolume(stream(), Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt
				("volume"+ speakermode, am.getStreamMaxVolume(stream())*(speakermode == AudioManager.MODE_NORMAL?4:3)/4), 0);
		int vv = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getInt
			("volume"+ speakermode, am.getStreamMaxVolume(stream())*(speakermode == AudioManager.MODE_NORMAL?4:3)/4);
		if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 5 volume type:%d val:%d", stream(), vv));
		StatusBarNotificationManager.logAudioVolumes("After restore volume");
	}
	
	void cleanupBluetooth() {
		// Only on API 8 and only if Bluetooth was enabled earlier: it re-enables Bluetooth, waits
		// 3 s and kills this process when the call state is 0.
		if (was_enabled && Integer.parseInt(Build.VERSION.SDK) == 8) {
			enableBluetooth(true);
			try {
				sleep(3000);
			} catch (InterruptedException e) {
			}
			if (Receiver.getCall_state() == 0) {
				FirebaseCrash.log("RtpStreamReceiver: cleanupBluetooth: kill process");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	/**
	 * The loop notices this after the current receive, which can block for up to the 1000 ms
	 * socket timeout.
	 */
	public void halt() {
		running = false;
	}
	
	double smin = 200;
	/**
	 * luser is the user count at the last one-second check, luser2 at the last jitter change; cnt
	 * sums samples while headroom exceeds twice jitter; cnt2 counts packets with an unmoved
	 * playback head; lserver is the last head position.
	 */
	int luser,luser2,cnt,cnt2,lserver;
	
	@Override
	public void run() {
        StatusBarNotificationManager.logAudioVolumes("Starting call");
		
		// With nodata a failed receive starts a ringtone from tg.
		boolean nodata = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getBoolean("nodata", false);
		keepon = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getBoolean("keepon", false);
		
		if (rtp_socket == null) { 
			if (DEBUG) println("ERROR: RTP socket is null");
			return; 
		}
		// 12-byte RTP header plus up to 1024 payload bytes.
		byte[] buffer = new byte[512 * 2 + 12];
		rtp_packet = new RtpPacket(buffer, 0);
		// m counts repeats of the current sequence number; vm takes m when it equals
		// RtpStreamSender.m, and a smaller m later counts as a loss.
		int m = 1,vm = 1;
		if (DEBUG) println(
				"Reading blocks of max " + buffer.length + " bytes");

		//starting receiver thread
		running = true;
		boolean bluetooth = isBluetoothAvailable();
		enableBluetooth(bluetooth);
		restored = false;
		
		android.os.Process.setThreadPriority(
			android.os.Process.THREAD_PRIORITY_AUDIO);
		am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		cr = Receiver.mContext.getContentResolver();
		// Needs am and cr assigned first, since saveSettings reads both.
		saveSettings();

		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,AudioManager.VIBRATE_SETTING_OFF);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,AudioManager.VIBRATE_SETTING_OFF);
		if (oldvol == -1)
        	oldvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		initMode();
		
		// setCodec creates the AudioTrack, so it must precede track.play().
		setCodec();

		short[] lin = new short[1024];
		short[] lin2 = new short[1024];
		
	    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
	    	(int)(200*Prefs.getEarGain()));
    	try {
    		track.play();
    	} catch (IllegalStateException e) {
    			e.printStackTrace();
    	}
    	System.gc();
    	// Drops packets queued during setup and resets seq before playback starts.
    	empty();
    	lockFirst = true;

    	StreamToFile streamToFile = new StreamToFile("sdcard/Galroro/out.txt",false);

		int packetsReceived = 0;
		int packetsFailed = 0;
		long lastTs = 0;
		boolean doTestVolumeSound = Prefs.getPrefBoolean(Receiver.mContext, "AutoAdjustVolume", true);
		int maxTestPackets = 16;
		int testPacketsNum = 0;
		// 16 entries of 12000, indexed by idx/10 for idx below 160.
		short[] max = new short[] {12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000,12000};
		short[] ss = new short[] {2000, 3000, 4000, 5000,
				6000, 7500, 9000, 12000, 12000, 9000, 7500, 6000, 5000, 4000, 3000, 2000}; // test sound signal
		boolean doReceiverRestart = false;

		while (running) {
			lock(true);
			int len = 160;
			testPacketsNum++;
			// After a restart, a beep on the current stream marks the sixth iteration, once.
			if (isRestarted && testPacketsNum > 5) {
				beepPlayer = new ToneGenerator(stream(), 99);
				beepPlayer.startTone(ToneGenerator.TONE_PROP_BEEP2);
				isRestarted = false;
			}

			// During the first 15 iterations with the volume test enabled, each iteration sleeps
			// 10 ms.
			if (testPacketsNum < maxTestPackets  & doTestVolumeSound) {
				if (testPacketsNum < 0) { // test debugger
					for(int idx = 0; idx<len; idx++) {
						short m1 = (short) (idx / 10);
						short r = (short) (idx % (testPacketsNum / 2 + 1));
						short smp = max[m1];
						if(testPacketsNum > 10) {
							if (idx % 2 == 0)
								lin[idx] = smp;
							else
								lin[idx] = (short) -smp;
						} else {
							lin[idx] = 0;
						}
					}
					write(lin, 0, len);
				}
				try {
					sleep(10); // wait for buffer to play
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Hold (state 4): locks are released and the track paused, polled every second until
			// hold ends or halt. Afterwards timeout 1 re-primes the buffer and luser = -8000*mu
			// forces the mode check on the next second.
			if (Receiver.getCall_state() == 4) {
				lock(false);
	    		tg.stopTone(); 
				synchronized (this) { track.pause(); }
				Log.i("SIP", "receiver in hold state");
				while (running && Receiver.getCall_state() == 4) try {
    				sleep(1000);
				} catch (InterruptedException e) {
				}
				synchronized (this) { track.play(); }
				Log.i("SIP", "receiver out hold state");
				System.gc();
				timeout = 1;
				// measure again after hold
				luser = luser2 = -8000*mu;
			}
			try {
				rtp_socket.receive(rtp_packet);
				// First packet after a gap: the track is paused, maxjitter*2 zero samples from
				// lin2 are written in 1024-sample chunks, the queue is drained and playback
				// resumes; e.g. mu 1 with maxjitter 3072 writes 6144 samples in 6 chunks.
				if (timeout != 0) {
					tg.stopTone();
					synchronized (this) { track.pause(); }
					for (int i = maxjitter*2; i > 0; i -= 1024)
						write(lin2, 0,
							i>1024?1024:i);
					cnt += maxjitter*2;
					synchronized (this) { track.play(); }
					empty();
				}
				packetsReceived++;
				timeout = 0;
			} catch (IOException e) {
				Log.e("CALL", "rtp_socket.receive: %s", e);
				if (timeout == 0 && nodata) 
					tg.startTone(ToneGenerator.TONE_SUP_RINGTONE);
				packetsFailed++;
				// Disconnects the datagram socket after each failure.
				rtp_socket.getDatagramSocket().disconnect();
				// In call state 3, more than 2 straight failures after any received packet break
				// out for a restart; more than 5 rejects the call, reachable only if nothing was
				// ever received. In other states timeout stays 1.
				if (Receiver.getCall_state() == 3) {
					++timeout;
					if (timeout > 2 && packetsReceived > 0) {
						doReceiverRestart = true;
						break; // stop receiver so it gets restarted after cleanup
					}
					if (timeout > 5)
						Receiver.engine(Receiver.mContext).rejectcall();
					Log.i("CALL", "timeout: %d", timeout);
				} else timeout = 1;
			}

 			if ((testPacketsNum % 1000) == 0) {
			}
 			if (!running) break;
			if (timeout == 0) {
				long ts = rtp_packet.getTimestamp();
				// Drops a packet whose timestamp is behind the last; the int cast of the
				// difference keeps wraparound working, e.g. 1000 after 1160 gives -160.
				if ((int) (ts - lastTs) < 0 && lastTs > 0) continue;
				lastTs = ts;
				int gseq = rtp_packet.getSequenceNumber();
				// A repeated sequence number skips playback and only bumps m.
				if (seq != gseq) {
					int server = track.getPlaybackHeadPosition();
					// Headroom is samples written but not yet played.
					int headroom = user - server;
					if (headroom > jitter*2)
						cnt += len;
					else
						cnt = 0;
					if (lserver == server)
						cnt2++;
					else
						cnt2 = 0;
					// Decoding is skipped to shrink the buffer only for codec numbers 8 or 0, when
					// cnt exceeds mu*500, the head is moving and headroom exceeds jitter by at
					// least len. E.g. mu 1, jitter 875, headroom 2000: cnt reaches 640 on the
					// fourth packet and that packet is dropped.
					if (cnt <= mu*500 || cnt2 >= 2 ||
							headroom-jitter < len ||
							p_type.codec.number() != 8 && p_type.codec.number() != 0) {
						// A new payload type rebuilds the codec and track between saving and
						// restoring the volume.
						if (rtp_packet.getPayloadType() != p_type.number) {
							if (p_type.change(rtp_packet
									.getPayloadType())) {
								saveVolume();
								setCodec();
								restoreVolume();
							}
						}
						// decode returns the number of samples placed in lin.
						len = p_type.codec.decode(buffer, lin, rtp_packet.getPayloadLength());
						streamToFile.storeInput(lin,0,len);
						if (call_recorder != null)
								call_recorder.writeIncoming(lin, 0, len);
						if (speakermode == AudioManager.MODE_NORMAL)
							calc2(lin,0,len);
						else if (gain > 1)
							calc2(lin,0,len);
					}
					avgheadroom = avgheadroom*0.99 + headroom*0.01;
					if (headroom < this.minheadroom)
						this.minheadroom = headroom;
					// Below mu*250 samples (31 ms at 8 kHz) the track risks running dry.
					if (headroom < mu*250) { // 31ms for g711
						late += 1;
						// Jitter grows by one step when over 1% of packets are late, loss is under
						// 1%, nothing is being recorded and the new target stays below maxjitter.
						if (good != 0 && lost/good < 0.01 && call_recorder == null &&
								late/good > 0.01 && jitter+minjitteradjust < maxjitter) {
							jitter += minjitteradjust;
							late = 0;
							luser2 = user;
							minheadroom = maxjitter*2;
						}
						int sz;
						// Pads silence up to jitter, capped at 1024; e.g. jitter 875 and headroom
						// 200 writes 675 zero samples.
						sz = jitter-headroom;
						if (sz > 1024) sz = 1024;
						write(lin2, 0, sz);
					}
					// While excess persists, only the part of the packet beyond headroom minus
					// jitter is written; e.g. headroom 950, jitter 875, len 160 writes the last 85
					// samples.
					if (cnt > mu*500 && cnt2 < 2) {
						int sz = headroom-jitter;
						if (sz < len)
							write(lin, sz, len-sz);
					}
					else
						write(lin, 0, len);
					if (seq != 0) {
     					// Sequence numbers are compared modulo 256; e.g. after 10, receiving 13
     					// gives diff 2, and receiving 9 gives 254, which counts as one loss.
     					int getseq = gseq & 0xff;
     					int expseq = ((++seq) & 0xff);
     					if (m == RtpStreamSender.m) vm = m;
     					int diff = (getseq - expseq) & 0xff;
     					if (diff > 0) {
     						// We have a gap, diff tells how big
	     					if (diff > 100)
	     						// treat a very large gap as a single lost packet
	     						diff = 1;
     						loss += diff;
     						lost += diff; // add number of lost packets
     						good += (diff - 1); // add number of *good* packets (remove this packet)
	     					loss2++;
     					} else if (m < vm) {
 							loss++;
 							loss2++;
     					}
     					good++;
						// Past 110 good packets all counters decay by 1% per packet, so ratios
						// track recent traffic.
						if (good > 110) {
							good *= 0.99;
							lost *= 0.99;
							loss *= 0.99;
							loss2 *= 0.99;
							late *= 0.99;
						}
     				}
     				m = 1;
					seq = gseq;
     				// Once per mu*8000 written samples (one second) in call states 2 or 3, the
     				// audio mode is reapplied if it drifted or on the first check, unless
     				// Bluetooth is active.
     				if (user >= luser + mu*8000 && (Receiver.getCall_state() == 3 ||
     						Receiver.getCall_state() == 2)) {
	     				if (luser == -8000*mu || getMode() != speakermode) {
	     					if (!bluetoothmode) {
								saveVolume();
	   		    				setMode(speakermode);
								restoreVolume();
	     					}
	     				}
	     				luser = user;
	     				// Every 160000*mu samples (20 s) since the last change, with loss under
	     				// 1%, jitter may shrink to avgheadroom-minheadroom+minjitter. E.g. avg
	     				// 2000, min 1500, minjitter 500 gives 1000, taken from 1800 because the
	     				// drop of 800 exceeds the step.
	     				if (user >= luser2 + 160000*mu && good != 0 && lost/good < 0.01 && avgheadroom > minheadroom) {
							int sz = (int)avgheadroom-this.minheadroom+minjitter;
							if (jitter - sz > minjitteradjust)
								jitter = sz;
							minheadroom = maxjitter*2;
							luser2 = user;
						}
     				}
     				lserver = server;
				} else m++;
			}
		}
		// Teardown releases locks, track and tone before any volume or setting is restored.
		lock(false);
		track.stop();
		track.release();
		try {
			tg.stopTone();
		} catch (Exception e){
			e.printStackTrace();
		}
		tg.release();
		saveVolume();
		streamToFile.closeInput();

		stopVolumeTestSound();

		Log.i("CALL","Incoming pakets received:%d failed:%d", packetsReceived, packetsFailed);
		
    	if (oldvol >= 0)
    		am.setStreamVolume(AudioManager.STREAM_MUSIC,oldvol,0);
		if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 7 volume type:%d val:%d", AudioManager.STREAM_MUSIC, oldvol));
		// Music volume is set both before and after restoreSettings and disabling Bluetooth.
		restoreSettings();
		enableBluetooth(false);
    	if (oldvol >= 0)
    		am.setStreamVolume(AudioManager.STREAM_MUSIC,oldvol,0);
		if (verboseVolume) Log.d("VOLUME", String.format(Locale.US, "Setting 8 volume type:%d val:%d", AudioManager.STREAM_MUSIC, oldvol));
    	oldvol = -1;

		p_type.codec.close();
        rtp_socket.close();
        rtp_socket = null;
        codec = "";
        if (call_recorder != null) {
            call_recorder.stopIncoming();
            call_recorder = null;
        }
        if (DEBUG) println("rtp receiver terminated");
		// May kill the process, so it runs after sockets, codec and recorder are closed.
		cleanupBluetooth();

        StatusBarNotificationManager.logAudioVolumes("Ending call");

        // Only the repeated-timeout break sets this.
        if (doReceiverRestart) {
			parentlauncher.restartReceiver();
		}
    }

	/**
	 * Doubles each sample in place; beyond ±16350 it clips to ±32700, e.g. 10000 becomes 20000 and
	 * 20000 becomes 32700.
	 */
	void calc2(short[] lin, int off, int len) {
		for (int i = 0; i < len; i++) {
			int j = lin[i+off];
			if (j > 16350)
				lin[i+off] = (short)(32700);
			else if (j < -16350)
				lin[i+off] = (short)(-32700);
			else
				lin[i+off] = (short)(j<<1);
		}
	}
	
	void saveSettings() {
		// Skipped while a snapshot is still valid, so the phone's originals are not overwritten by
		// in-call values; on the first ever save, oldvibrate2 is stored as 1.
		if (!Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).getBoolean("oldvalid", false)) {
			int oldvibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			int oldvibrate2 = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			if (!Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).contains("oldvibrate2"))
			{
				oldvibrate2 = 1;
			}
			int oldpolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, 0);
			SharedPreferences.Editor edit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).edit();
			edit.putInt("oldvibrate", oldvibrate);
			edit.putInt("oldvibrate2", oldvibrate2);
			edit.putInt("oldpolicy", oldpolicy);
			edit.putInt("oldring", am.getStreamVolume(AudioManager.STREAM_RING));
			edit.putBoolean("oldvalid", true);
			edit.commit();
		}
	}
	
	AudioManager am;
	ContentResolver cr;
	AudioTrack track;

	void setCodec() {
		// Synchronized with write() and the pause/play blocks, which use the track being replaced.
		synchronized (this) {
			p_type.codec.init();
			Boolean ec = Prefs.getPrefBoolean(Receiver.mContext, "EchoSuppression", false);
			p_type.codec.setEC(ec);
			codec = p_type.codec.getTitle();
			mu = p_type.codec.samp_rate() / 8000;
			maxjitter = AudioTrack.getMinBufferSize(p_type.codec.samp_rate(),
	    		AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		AudioFormat.ENCODING_PCM_16BIT);
	    	// Buffer is at least mu*12288 bytes; maxjitter is then a quarter of it, e.g. 12288
	    	// gives 3072.
	    	if (maxjitter < mu*12288)
	    		maxjitter = mu*12288;
	    	AudioTrack oldtrack = track;
	    	track = new AudioTrack(
			stream(),
			p_type.codec.samp_rate(),
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, maxjitter,
			AudioTrack.MODE_STREAM);
	    	maxjitter /= 4;
			minjitter = minjitteradjust = mu * 500;
			jitter = mu*875;
			minheadroom = maxjitter*2;
			// Restarts timeout, counters and checkpoints so buffering and the mode check begin
			// afresh for the new track.
			timeout = 1;
			luser = luser2 = -8000*mu;
			lserver = user = cnt2 = cnt = 0;
			// The old track is stopped and released only after its replacement exists.
			if (oldtrack != null) {
				try {
					oldtrack.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				oldtrack.release();
			}
		}
	}
	
	void empty() {
		try {
			// With a 1 ms timeout the loop reads until receive throws, which ends the drain
			// silently; then the normal 1000 ms timeout is set.
			rtp_socket.getDatagramSocket().setSoTimeout(1);
			while (true)
				rtp_socket.receive(rtp_packet);
		} 
		catch (SocketException e) { e.printStackTrace(); } 
		catch (IOException e) {}
		try {
			rtp_socket.getDatagramSocket().setSoTimeout(1000);
		} catch (SocketException e) { e.printStackTrace(); }
		seq = 0;
    }
	
    void write(short[] lin, int off, int len) {
		synchronized (this) {
			// Only writes in call state 3, adding the count returned by track.write to user.
			if (Receiver.getCall_state() == 3)
					user += track.write(lin, off, len);
		}
    }
    
    void saveVolume() {
    	// Stores the volume only after setStreamVolume has set the current stream, under the
    	// current speakermode's key.
    	if (restored && am != null) {
    		SharedPreferences.Editor edit = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences",0).edit();
    		edit.putInt("volume"+ speakermode, am.getStreamVolume(stream()));
    		edit.commit();
    	}
    }
    
    public static boolean bluetoothmode;
    /**
     * Loss counters shared statically; they decay once good passes 110.
     */
    public static float good;
    public static float loss;
    public static float loss2;
    public static float late;
    public static float lost;
}

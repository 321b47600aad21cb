package com.galroro.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.galroro.alarm.AutoAwayAlarm;
import com.galroro.media.JAudioLauncher;
import com.galroro.media.RtpStreamReceiver;
import com.galroro.net.SipdroidSocket;
import com.galroro.sip.address.NameAddress;
import com.galroro.sip.provider.SipProvider;
import com.galroro.sip.provider.SipStack;
import com.galroro.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Joins the SIP stack to the app. The SIP work runs on one worker thread (so no caller blocks,
 * the UI thread included) and the call states go to Receiver.onState on the main thread. The
 * user, password, server and port come from the holo preferences "username", "password",
 * "server" (default 127.0.0.1) and "port" (default SipStack.default_port); transport is UDP.
 */
public class SipdroidEngine implements RegisterAgentListener, UserAgent.Listener {

	public int pref;
	public SipProvider[] sip_providers = new SipProvider[1];
	public static PowerManager.WakeLock[] pwl;
	public static boolean allowLock;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile RegisterAgent ra;
	private UserAgent ua;
	private String configured = "", user = "";
	private SipdroidSocket rtpSocket;
	private volatile JAudioLauncher audio;
	private boolean held;

	public void StartEngine() {
		PowerManager pm = (PowerManager) Receiver.mContext.getSystemService(Context.POWER_SERVICE);
		pwl = new PowerManager.WakeLock[] { pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Galroro:SipdroidEngine") };
		run(this::configure);
	}

	public void CheckEngine() {
		if (sip_providers[0] == null)
			run(this::configure);
	}

	/** Worker thread: (re)builds the provider and agents when the settings or address changed. */
	private void configure() {
		SharedPreferences sp = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences", 0);
		user = sp.getString("username", "");
		String password = sp.getString("password", "");
		String server = sp.getString("server", "127.0.0.1");
		try {
			int port = Integer.parseInt(sp.getString("port", String.valueOf(SipStack.default_port)));
			if (sip_providers[0] == null)
				sip_providers[0] = new SipProvider(null, 0);
			SipProvider p = sip_providers[0];
			p.setOutboundProxy(server, port);
			String domain = server + ":" + port;
			String key = user + "\n" + password + "\n" + domain + "\n" + p.getContactUrl(user);
			if (!key.equals(configured)) {
				if (ra != null)
					ra.halt();
				ra = new RegisterAgent(p, "sip:" + user + "@" + domain, p.getContactUrl(user), user, password, this);
				if (ua == null || ua.getState() == UserAgent.IDLE) {
					ua = new UserAgent(p, user, domain, this);
					configured = key;
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.e("SIP", "SipdroidEngine configure: %s", e);
		}
	}

	public void halt() {
		run(() -> {
			stopMedia();
			if (ua != null)
				ua.hangup();
			if (ra != null && ra.isRegistered()) {
				ra.unregister();
				for (int i = 0; i < 20 && ra.isRegistered(); i++)
					sleep(100);
			}
			if (ra != null)
				ra.halt();
			if (sip_providers[0] != null)
				sip_providers[0].halt();
		});
		worker.shutdown();
	}

	public boolean isRegistered() {
		RegisterAgent r = ra;
		return r != null && r.isRegistered();
	}

	public void register(String reason) {
		Log.i("SIP", "register: %s", reason);
		run(() -> {
			configure();
			if (ra != null && !user.isEmpty())
				ra.register(SipStack.default_expires);
		});
	}

	public void registerMore() {
		if (!isRegistered())
			register("more");
	}

	public void registerUdp() {
		registerMore();
	}

	public void expire() {
		register("expire");
	}

	/** Registration has no retry count to clear: every register() sends a fresh REGISTER. */
	public void resetRegCount() {
	}

	public void updateDNS() {
		run(this::configure);
	}

	public void keepAlive() {
		run(() -> {
			if (sip_providers[0] != null)
				sip_providers[0].keepAlive();
		});
	}

	public void setAutoAwayAlarm() {
		try {
			String minutes = Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString("automatic_away", "10");
			Receiver.alarm(Integer.parseInt(minutes) * 60, AutoAwayAlarm.class);
		} catch (NumberFormatException e) {
		}
	}

	public void call(final String target, boolean force) {
		run(() -> {
			configure();
			if (ua == null || ua.getState() != UserAgent.IDLE || !openRtp())
				return;
			held = false;
			main.post(() -> Receiver.onState(UserAgent.OUTGOING, target));
			if (!ua.call(target, rtpSocket.getLocalPort()))
				stopMedia();
		});
	}

	public void answercall() {
		run(() -> {
			if (ua != null && ua.getState() == UserAgent.INCOMING && openRtp() && ua.accept(rtpSocket.getLocalPort())) {
				held = false;
				startMedia();
				main.post(() -> Receiver.onState(UserAgent.ACTIVE, null));
			}
		});
	}

	public void rejectcall() {
		run(() -> {
			if (ua != null)
				ua.hangup();
			stopMedia();
			main.post(() -> Receiver.onState(UserAgent.IDLE, null));
		});
	}

	/** The call ended: the audio is stopped and the agent waits for the next call. */
	public void listen() {
		run(this::stopMedia);
	}

	public void togglehold() {
		run(() -> {
			if (ua == null || ua.getState() != UserAgent.ACTIVE)
				return;
			held = !held;
			ua.hold(held);
			main.post(() -> Receiver.onState(held ? 4 : UserAgent.ACTIVE, null));
		});
	}

	public boolean togglemute() {
		JAudioLauncher a = audio;
		return a != null && a.muteMedia();
	}

	public int speaker(int mode) {
		JAudioLauncher a = audio;
		if (a != null)
			return a.speakerMedia(mode);
		int old = RtpStreamReceiver.speakermode;
		RtpStreamReceiver.speakermode = mode;
		return old;
	}

	private boolean openRtp() {
		try {
			if (rtpSocket == null)
				rtpSocket = new SipdroidSocket(0);
			return true;
		} catch (IOException e) {
			Log.e("SIP", "rtp socket: %s", e);
			return false;
		}
	}

	private void startMedia() {
		try {
			audio = new JAudioLauncher(rtpSocket, InetAddress.getByName(ua.remoteRtpHost), ua.remoteRtpPort, ua.payloadType);
			audio.startMedia();
			if (!allowLock && !pwl[0].isHeld())
				pwl[0].acquire();
		} catch (IOException e) {
			Log.e("SIP", "media: %s", e);
		}
	}

	private void stopMedia() {
		if (audio != null)
			audio.stopMedia();
		else if (rtpSocket != null)
			rtpSocket.close();
		audio = null;
		rtpSocket = null;
		if (pwl != null && pwl[0].isHeld())
			pwl[0].release();
	}

	/** A halted engine takes no more work. */
	private void run(Runnable r) {
		try {
			worker.execute(r);
		} catch (RejectedExecutionException e) {
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		Log.i("SIP", "registration: %s", result);
		if (ra.isRegistered())
			main.post(() -> {
				Receiver.resetExpireTime(SipStack.default_expires);
				Receiver.registered();
			});
	}

	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		Log.e("SIP", "registration failed: %s", result);
	}

	public void onMWIUpdate(RegisterAgent ra, boolean isMessageWaiting, int countMsgs, String accountUri) {
	}

	public void onUaCallIncoming(UserAgent ua, final NameAddress caller) {
		main.post(() -> Receiver.onState(UserAgent.INCOMING, caller.toString()));
	}

	public void onUaCallRinging(UserAgent ua) {
		main.post(() -> {
			Receiver.ringing();
			RtpStreamReceiver.ringback(true);
		});
	}

	public void onUaCallAccepted(UserAgent ua) {
		run(() -> {
			startMedia();
			main.post(() -> Receiver.onState(UserAgent.ACTIVE, null));
		});
	}

	public void onUaCallClosed(UserAgent ua, String reason) {
		Log.i("SIP", "call closed: %s", reason);
		run(() -> {
			stopMedia();
			main.post(() -> Receiver.onState(UserAgent.IDLE, null));
		});
	}
}

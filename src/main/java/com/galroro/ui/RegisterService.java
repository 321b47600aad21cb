package com.galroro.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galroro.manager.SipManager;
import com.galroro.sip.Receiver;

/**
 * The long-running SIP service: while it runs Receiver.service is set (the status notification
 * makes it a foreground service) and SipManager finds it by its class name. Starting it starts
 * the engine and registers when SIP is switched on.
 */
public class RegisterService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Receiver.service = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SipManager.getInstance().on(getApplicationContext()) && !Receiver.engine(getApplicationContext()).isRegistered())
			Receiver.engine(getApplicationContext()).register("service started");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Receiver.service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

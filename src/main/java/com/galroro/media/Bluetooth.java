package com.galroro.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.galroro.sip.Receiver;

/**
 * Call audio over a Bluetooth headset (SCO).
 */
public class Bluetooth {

	private static AudioManager am;

	public static void init() {
		am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void enable(boolean on) {
		if (am == null)
			return;
		if (on)
			am.startBluetoothSco();
		else
			am.stopBluetoothSco();
		am.setBluetoothScoOn(on);
	}

	public static boolean isSupported() {
		return am != null && am.isBluetoothScoAvailableOffCall();
	}

	/** A headset is connected; false too when the permission to ask is missing. */
	public static boolean isAvailable() {
		try {
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			return ba != null && ba.isEnabled() && ba.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		} catch (SecurityException e) {
			return false;
		}
	}
}

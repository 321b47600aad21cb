// Stand-in for com.google.firebase.crash.FirebaseCrash (Firebase Crash Reporting), which no
// registry serves in a support-library build: reports and logs go to the app's log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	private static final String TAG = "FirebaseCrash";

	public static void report(Throwable t) {
		Log.e(TAG, "report", t);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logcat(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}
}

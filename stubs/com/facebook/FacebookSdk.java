// Stand-in for com.facebook.FacebookSdk (Facebook SDK core), which cannot reach Facebook here.
// Nothing to set up: the stand-in keeps no application id, and the login screen is the host's
// (see com.facebook.login.LoginManager).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static synchronized void sdkInitialize(Context applicationContext) {
	}
}

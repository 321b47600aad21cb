// Stand-in for com.facebook.login.LoginManager (Facebook Login), which cannot reach Facebook here.
// The login screen is the host's: a login asks it with startActivityForResult (action
// "com.facebook.LOGIN", request code 0xface as the SDK's, the permissions in the extra
// "permissions"). The host answers RESULT_OK with the account as string extras (id, name, email,
// birthday as MM/dd/yyyy, gender, picture as a URL; all but id may be left out), or
// RESULT_CANCELED. The account rides in the AccessToken; the Graph "me" request answers from it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final int REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
					callback.onError(new FacebookException("Login failed"));
				} else {
					callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
				}
			}
		});
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		fragment.startActivityForResult(new Intent("com.facebook.LOGIN")
				.putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
	}

	/** No session is kept, so there is none to end. */
	public void logOut() {
	}
}

// Stand-in for com.facebook.AccessToken (Facebook SDK core): the token of a login; it carries the
// account the host answered the login with (see com.facebook.login.LoginManager), which the Graph
// "me" request (GraphRequest) answers from.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {
	final Bundle account;

	public AccessToken(Bundle account) {
		this.account = account;
	}

	public String getToken() {
		return "token-" + account.getString("id");
	}
}

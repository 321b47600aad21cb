// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication), which no
// registry serves in a support-library build.
package com.google.firebase.auth;

public class GoogleAuthProvider {
	/** Only the id token is used; the access token is not. */
	public static AuthCredential getCredential(String idToken, String accessToken) {
		if (idToken == null && accessToken == null) {
			throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
		}
		return new AuthCredential(idToken);
	}
}

// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication), which no
// registry serves in a support-library build: the Google id token handed to sign-in.
package com.google.firebase.auth;

public class AuthCredential {
	final String idToken;

	AuthCredential(String idToken) {
		this.idToken = idToken;
	}
}

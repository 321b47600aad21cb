// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication), which no registry
// serves in a support-library build. Signing in with a Google credential reads the account from
// the id token's claims (a JWT: sub, name, email, picture; the signature is not checked), makes
// it the current user for this process and tells the listeners on the main thread.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();

	private final List<AuthStateListener> listeners = new ArrayList<>();
	private volatile FirebaseUser currentUser;

	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth auth);
	}

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
		try {
			String[] parts = credential.idToken.split("\\.");
			JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
			String picture = claims.optString("picture", null);
			currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("name", null),
					claims.optString("email", null), picture == null ? null : Uri.parse(picture));
		} catch (Exception e) {
			source.setException(new IllegalArgumentException("The supplied auth credential is malformed", e));
			return source.getTask();
		}
		notifyListeners();
		source.setResult(new AuthResult() {
		});
		return source.getTask();
	}

	public void signOut() {
		currentUser = null;
		notifyListeners();
	}

	public void addAuthStateListener(final AuthStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthStateChanged(FirebaseAuth.this);
			}
		});
	}

	public void removeAuthStateListener(AuthStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners() {
		final List<AuthStateListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AuthStateListener l : copy) {
					l.onAuthStateChanged(FirebaseAuth.this);
				}
			}
		});
	}
}

package com.galroro.rooms;

import android.os.AsyncTask;

import com.galroro.ServerTestBase;
import com.galroro.manager.LocalChatManager;
import com.galroro.manager.UiManager;
import com.galroro.sip.Receiver;
import com.google.firebase.FirebaseApp;

import org.junit.Before;

/** Login and push delivery for the chat room and push tests. */
abstract class RoomsTestBase extends ServerTestBase {

	@Before
	public void freshRooms() throws Exception {
		// what a new process starts with: no room list kept from an earlier test
		UiManager.isInLocalChat = false;
		UiManager.localChatChannel = "";
		LocalChatManager.subscribedListCache = "";
		FirebaseApp.initializeApp(ctx);
	}

	@Override
	protected void login(String email, String pass) {
		super.login(email, pass);
		Receiver.mContext = ctx;
	}

	/** Delivers the pending pushes and waits for the tasks they started. */
	@Override
	protected void deliverPushes() throws Exception {
		super.deliverPushes();
		finishTasks();
	}

	/** Waits until the AsyncTasks started so far have finished with their results (they run one after another). */
	protected static void finishTasks() throws Exception {
		final boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}
}

/*
 * Answers an incoming friend request on a dialog-style screen built from the launching intent's
 * userName, avatar, userId and fromApp extras. Either button clears the status bar notification
 * with id 11, disables both buttons and starts a ResponseFriendRequestTask with the user id and
 * "approve" or "reject". The task sends the answer to the server, queues a retry when no response
 * arrives and updates the cached user. It then toasts the result, deletes the stored request and
 * closes. The isAnswered and closeApp flags decide in onDestroy whether the process exits.
 */
package com.galroro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.classes.Person;
import com.galroro.manager.FriendRequestManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.web.retry.BasicWebTask;

import java.io.IOException;
import java.util.Locale;

/**
 * When we receive a friend request, this Activity is started, displaying the
 * sender's avatar and name and letting the user approve or reject it.
 *
 */
public class RequestFriendPopupActivity extends Activity {

    ImageView avatar;
    TextView title;
    View btnNo;
    View btnYes;
    String userId;

    /**
     * True when launched with fromApp set to false; the extra defaults to true, so a missing extra
     * keeps the process alive.
     */
    private boolean closeApp = false;
    /**
     * Set once the task finishes, so a later onDestroy does not exit the process.
     */
    private boolean isAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_friend_popup);
        // Touches outside the window do not close it.
        setFinishOnTouchOutside(false);

        avatar = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.activityTitle);
        btnNo = findViewById(R.id.btnNo);
        btnYes = findViewById(R.id.btnYes);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusBarNotificationManager.clearNotification(11);
                new ResponseFriendRequestTask().execute(userId, "reject");
                // Both buttons are disabled so only one answer task is started.
                v.setEnabled(false);
                btnYes.setEnabled(false);
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusBarNotificationManager.clearNotification(11);
                new ResponseFriendRequestTask().execute(userId, "approve");
                v.setEnabled(false);
                btnNo.setEnabled(false);
            }
        });
        Bitmap ava_big = null;
        Intent intent = getIntent();
        if (intent != null) {
            title.setText(intent.getStringExtra("userName"));
            Bitmap userPict = intent.getParcelableExtra("avatar");
            userId = intent.getStringExtra("userId");
            closeApp = !intent.getBooleanExtra("fromApp", true);
            // Converts 80 dp to pixels for a square avatar; on a screen with density 2.0 that is
            // 160 x 160.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80,
                    getResources().getDisplayMetrics());
            if (userPict != null)
                ava_big = Bitmap.createScaledBitmap(userPict, px, px, false);
        }
        if (ava_big != null) {
            avatar.setImageBitmap(ava_big);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When not opened from the app, the whole process exits once the popup is destroyed
        // without an answer.
        if (closeApp && !isAnswered) {
            System.exit(0);
        } else {
            finish();
        }
    }

    /**
     * Sends one answer; doInBackground records the user id and action that onPostExecute later
     * uses for the toast text and request removal.
     */
    private class ResponseFriendRequestTask extends GalroroTask<String, Void, String> {

        HttpLoader loader = new HttpLoader();
        private String from;
        private String action;

        @Override
        protected void onPostExecute(String resResult) {
            isAnswered = true;
            Log.v("DEBUG", "add addFriendConfirmation returned:[" + resResult + "]");

            // Only the approve action gets the approval strings; anything else is reported with
            // the rejection strings.
            if ("approve".equals(action)) {
                Utils.toastFromJsonResponse(
                        RequestFriendPopupActivity.this, loader, resResult, getString(R.string.friendshipApproved),
                         getString(R.string.friendRequest));
            } else {
                Utils.toastFromJsonResponse(
                        RequestFriendPopupActivity.this, loader, resResult, getString(R.string.friendshipRejected),
                         getString(R.string.rejectionRequest));
            }
            // delete from requests
            FriendRequestManager.getInstance().deleteFriendRequestFromUser(RequestFriendPopupActivity.this, from);

            // Closes right after the toast; the process keeps running so the toast and any queued
            // retry are not lost.
            finish();
        }

        @Override
        protected String doInBackground(String... params) {
            from = params[0];
            action = params[1];

            // The id and action go into the query string as they are, formatted with Locale.US;
            // for id 42 and approve it reads /addFriendConfirmation.php?friendid=42&type=approve.
            String url = String.format(Locale.US, "/addFriendConfirmation.php?friendid=%s&type=%s", from, action);
            String resResult = null;
            try {
                // An IOException is reported and leaves the result null, which the next check
                // treats like an empty reply.
                resResult = loader.requestDefaultSslGet(url);
            } catch (IOException e) {
                FirebaseCrash.report(e);
                Log.e("ResponseFriendRequestTask", "%s", e);
            }

            // With no reply, the same URL is queued with RetryManager and null or empty is still
            // returned, so onPostExecute still toasts, removes the stored request and closes.
            if (TextUtils.isEmpty(resResult)) {
                RetryManager.getInstance().queueSendTask(
                        RequestFriendPopupActivity.this,
                        new BasicWebTask(url));
            } else {
                // An approve the server accepted marks the user as a friend in the cache, falling
                // back to getUserById if that throws. Each failure is reported, never rethrown.
                if ("approve".equals(action) && Utils.checkResponseError(RequestFriendPopupActivity.this, resResult).isEmpty()) {
                    try {
                        UserManager.getInstance().getCachedUserById(from).setIsFriend("1");
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                        try {
                            UserManager.getInstance().getUserById(from).setIsFriend("1");
                        } catch (Exception e1) {
                            FirebaseCrash.report(e1);
                        }
                    }
                }

                // Replaces the cached user's city with its Base64-decoded form; a missing cached
                // user or bad data only gets reported.
                try {
                    Person p = UserManager.getInstance().getCachedUserById(from);
                    String city = p.getCity();
                    String city1 = new String(Base64.decode(city));
                    p.setCity(city1);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }

            return resResult;
        }
    }
}

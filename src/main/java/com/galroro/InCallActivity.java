/*
 * Shows the screen for an incoming or active SIP call. A ringing view offers accept and decline;
 * an in-call view offers hang up, mute, speaker and a running timer. Call actions go through
 * Receiver.engine on worker threads. Receiver's static fields (ccCall, ccConn, callRecepientId and
 * the call state) decide who is shown and which view appears on resume. A local "call_action"
 * broadcast lets other components close the screen or place an outgoing call. On destroy the timer
 * is stopped and, unless a SIP re-register is pending, SIP and the engine are shut down.
 */
package com.galroro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galroro.classes.Person;
import com.galroro.manager.SipManager;
import com.galroro.media.RtpStreamReceiver;
import com.galroro.sip.Receiver;
import com.galroro.sip.phone.Call;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.widget.IconTextButton;

public class InCallActivity extends GalroroAbstractActivity {
    private IconTextButton mute;
    private IconTextButton speaker;
    private TextView userName;
    private ImageView avatar;
    private TextView timerText;
    private View ringing;
    private View inCall;
    private Handler inCallHandler;
    private long startTime;
    private boolean isMuted = false;
    private boolean isSpeaker = false;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
     * are not received.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Action 1 closes the screen. Action 2 places a call to "call_recepient" in the
            // background when that extra is present. Any other value, including the default 0, is
            // ignored.
            int action = intent.getIntExtra("call_action", 0);
            Log.e("SIP", "broadcastReceiver.action:" + action);
            switch (action) {
                case 1: {
                    finish();
                    break;
                }
                case 2: {
                    String recepient = intent.getStringExtra("call_recepient");
                    if (recepient != null) {
                        new doCallAsyncTask().execute(recepient);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together these flags let an incoming call wake the device and show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_in_call;
    }

    @Override
    protected void initControls() {
        super.initControls();

        // The handler is bound to the main looper, so the timer Runnable that updates timerText
        // runs on the UI thread.
        inCallHandler = new Handler(getMainLooper());

        inCall = findViewById(R.id.active_call);
        ringing = findViewById(R.id.just_ringing);
        timerText = (TextView) findViewById(R.id.timer_text);

        avatar = (ImageView) findViewById(R.id.user_avatar);
        // Avatar and name are cleared so stale values are not shown before updateNameAndAvatar
        // fills them in.
        avatar.setImageBitmap(null);

        userName = (TextView) findViewById(R.id.call_name);
        userName.setText(null);

        View hangup = findViewById(R.id.hang_up);
        hangup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rejectCall();
            }
        });

        mute = (IconTextButton) findViewById(R.id.mute);
        mute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local flag is flipped alongside the engine toggle and is never read back
                // from the engine. The button reflects this flag only.
                isMuted = !isMuted;
                Receiver.engine(getApplicationContext()).togglemute();
                updateMuteButton();
            }
        });

        speaker = (IconTextButton) findViewById(R.id.speaker);
        speaker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // MODE_NORMAL switches to MODE_IN_CALL, and any other current mode switches to
                // MODE_NORMAL. isSpeaker flips on each tap regardless of which mode was chosen.
                int current_mode = RtpStreamReceiver.speakermode;
                Receiver.engine(getApplicationContext()).speaker(current_mode == AudioManager.MODE_NORMAL ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);

                isSpeaker = !isSpeaker;
                updateSpeakerButton();
            }
        });

        View answer = findViewById(R.id.accept);
        answer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(InCallActivity.this, "Accepting the call", Toast.LENGTH_SHORT).show();
                acceptCall();
            }
        });

        View decline = findViewById(R.id.decline);
        decline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(InCallActivity.this, "Declining the call", Toast.LENGTH_SHORT).show();
                rejectCall();
            }
        });

        // The screen starts in the ringing view; onResume may switch it based on the current call
        // state.
        showRinging();
        updateMuteButton();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initData() {
        updateNameAndAvatar();
    }

    /**
     * Shows the time elapsed since startTime as minutes and zero-padded seconds. For example,
     * 125000 ms becomes 125 s, which is 2 min 5 s, shown as "2:05". It reposts itself every second
     * until onDestroy removes it.
     */
    private Runnable timer = new Runnable() {

        @Override
        public void run() {

            long passedTimeMillis = System.currentTimeMillis() - startTime;
            int passerdTimeSec = (int) (passedTimeMillis / 1000);
            int min = passerdTimeSec / 60;
            int sec = passerdTimeSec % 60;
            timerText.setText(String.format("%d:%02d", min, sec));

            inCallHandler.postDelayed(timer, 1000);
        }
    };

    private void acceptCall() {
        // startTime is set before the first post, so the first tick shows 0:00.
        startTime = System.currentTimeMillis();
        showInCall();
        inCallHandler.post(timer);

        // answercall runs on a worker thread so the engine call does not block the UI.
        new Thread() {

            public void run() {

                Receiver.engine(getApplicationContext()).answercall();
            }
        }.start();
    }

    private void rejectCall() {

        // If a call object exists, its ringtone is stopped and it is marked disconnected. base is
        // stamped if it was never set. rejectcall then runs on a worker thread while the screen
        // closes at once.
        if (Receiver.ccCall != null) {
            Receiver.stopRingtone();

            Receiver.ccCall.setState(Call.State.DISCONNECTED);
            if (Receiver.ccCall.base == 0) {
                Receiver.ccCall.base = SystemClock.elapsedRealtime();
            }
        }
        new Thread() {

            @Override
            public void run() {
                Receiver.engine(getApplicationContext()).rejectcall();
            }
        }.start();
        finish();
    }

    private void showInCall() {
        inCall.setVisibility(View.VISIBLE);
        ringing.setVisibility(View.GONE);
    }

    private void showRinging() {
        inCall.setVisibility(View.GONE);
        ringing.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("call_action"));

        // State 1 shows the ringing view; states 0, 2 and 3 show the in-call view. Only state 3
        // may also restart the timer.
        switch (Receiver.getCall_state()) {
            case 0:
                showInCall();
                Log.d("INCALL", "Idle now.");
                break;
            case 1: {
                showRinging();
                break;
            }
            case 2: {
                showInCall();
                break;
            }
            case 3: {
                showInCall();
                if (startTime == 0 && Receiver.ccCall != null) {
                    // The start time is rebuilt from ccCall.base, an elapsedRealtime stamp. If
                    // base was 30 s ago, startTime becomes now minus 30000 and the timer shows
                    // 0:30. The startTime == 0 check keeps a second timer from being posted on
                    // later resumes.
                    startTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Receiver.ccCall.base);
                    inCallHandler.post(timer);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Update title and icon of mute button according to mute state
     */
    private void updateMuteButton() {
        int icon = isMuted ? R.drawable.mute_disabled : R.drawable.mute_enabled;
        String name = isMuted ? getString(R.string.unmute_microphone) : getString(R.string.mute_microphone);
        mute.setButtonImage(getResources().getDrawable(icon));
        mute.setButtonText(name);
    }

    /**
     * Update icon of speaker button according to speaker state
     */
    private void updateSpeakerButton() {
        int icon = isSpeaker ? R.drawable.call_speaker_enabled : R.drawable.call_speaker_disabled;
        speaker.setButtonImage(getResources().getDrawable(icon));
    }

    private void updateNameAndAvatar() {
        String userId = null;

        // The connection address identifies the peer; callRecepientId is the fallback when there
        // is no connection or it has no address.
        if (Receiver.ccConn != null) {
            userId = Receiver.ccConn.getAddress();
        }
        if (userId == null) {
            userId = Receiver.callRecepientId;
        }
        Log.e("SIP", "userId IS:%s", userId);
        if (userId != null) {
            avatar.setVisibility(View.VISIBLE);
            Person person = um.getCachedUserById(userId);
            ImageView userAvatarView = avatar;
            Log.e("SIP", "PRESON IS:%s", person);
            // Picasso loads the avatar from the server. A cached disk bitmap, if one exists, is
            // then set directly. In that case userAvatarView becomes null, so the following update
            // call is passed null instead of the image view.
            if (person != null && !TextUtils.isEmpty(person.getAvatar())) {
                try {
                    Picasso.with(this).load(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + person.getAvatar()).into(avatar);
                } catch (Exception ex) {
                    Log.e("SIP", "InCall get avatar error", ex);
                }
                String avatarId = person.getAvatar();

                Bitmap bitmap = avatarManager.getScaledDiskPict(100, avatarManager.getDiskPath(avatarId));
                if (bitmap != null) {
                    avatar.setImageBitmap(bitmap);
                    userAvatarView = null;
                }
            }
            um.startUpdateNameAndAvatarByID(userAvatarView, null, null, userName, null, avatarManager,
                    userId, "/avatars/", "600px_");
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so a later call screen does not reuse this recipient.
        Receiver.callRecepientId = null;
        // inCallHandler is null if initControls never ran.
        if (inCallHandler != null) {
            inCallHandler.removeCallbacks(timer);
        }
        // While a SIP re-register is pending, the SIP stack and engine are left running.
        if (!Receiver.doSipReRegister) {
            SipManager.getInstance().stopSip(this);
            Receiver.StopEngine();
        }

        super.onDestroy();
    }

    /**
     * Runs Utils.sipCall off the UI thread for the first argument; the receiver always executes it
     * with exactly one recipient.
     */
    class doCallAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... recipient) {

            Utils.sipCall(InCallActivity.this, Receiver.mContext, recipient[0]);
            return null;
        }

    }
}

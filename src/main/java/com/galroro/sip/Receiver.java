/*
 * Keeps the app's SIP call state, registration timing and network status in static fields, and
 * also works as a broadcast receiver for system events. onReceive reacts to connectivity,
 * phone-state, boot, VPN, dock, headset, Bluetooth SCO, screen and Wi-Fi intents, and routes
 * network changes into networkStatusChanged. That method halts SIP connections when the network is
 * lost and starts an asynchronous re-registration when it returns. Call progress arrives through
 * onState, which drives the shared Call/Connection pair, the ringtone, the wake lock, the status
 * notifications and the call-terminate alarm. Alarms are all scheduled through alarm(), which maps
 * an alarm receiver class to a PendingIntent from one of the getPendingIntent helpers; reRegister
 * tracks expire_time so a new request never pushes back an earlier pending one. Most methods read
 * mContext, which engine, SetContext or onReceive must set first.
 */
package com.galroro.sip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.R;
import com.galroro.FaceplayActivity;
import com.galroro.InCallActivity;
import com.galroro.MainActivity;
import com.galroro.NotificationTapped;
import com.galroro.Prefs;
import com.galroro.GalroroMockup;
import com.galroro.alarm.AutoAwayAlarm;
import com.galroro.alarm.CallTerminateAlarm;
import com.galroro.alarm.LoopAlarm;
import com.galroro.alarm.LoopLocation;
import com.galroro.alarm.OneShotAlarm;
import com.galroro.alarm.OneShotAlarm2;
import com.galroro.alarm.OneShotLocation;
import com.galroro.alarm.OwnWifi;
import com.galroro.alarm.QueuedRequestAlarm;
import com.galroro.alarm.ShutdownUIAlarm;
import com.galroro.alarm.SipKeepaliveReregisterAlarm;
import com.galroro.alarm.GalroroLocationPeriodical;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.SipManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.manager.UserManager;
import com.galroro.media.Bluetooth;
import com.galroro.media.RtpStreamReceiver;
import com.galroro.media.RtpStreamSender;
import com.galroro.sip.phone.Call;
import com.galroro.sip.phone.Connection;
import com.galroro.sip.provider.SipProvider;
import com.galroro.util.Log;
import com.galroro.util.SharedPreferencesCompat;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class Receiver extends BroadcastReceiver
{
    /**
     * Last non-empty text posted as the status notification with id pref+5. onText re-posts it,
     * with cache_res as its icon, whenever another notification of type 5 or above is updated.
     */
    public static String LastTopBarStatusMessage;
    /**
     * Icon id posted with LastTopBarStatusMessage. It is cached even when the text is empty, so
     * the icon can change while the old text stays.
     */
    public static int cache_res;
    public static String MWI_account;
    /**
     * Remote party of the current call. For an incoming call it holds the user part between
     * "<sip:" and the following "@"; for an outgoing call it holds the raw caller string.
     */
    private static String callMsgRecepient;
    public static String callRecepientId;
    public static  int rec_cnt=0;

    /**
     * Current UserAgent call state. onState compares every new state against it and drops repeats;
     * the value 4 is used in this class for a held call.
     */
    public static int call_state;
    public static int getCall_state() {
        return call_state;
    }

    /**
     * Every call-state change goes through here so that each transition is logged.
     */
    public static void setCall_state(int call_state) {
        Log.i("CALL", "Changed call_state=%d", call_state);
        Receiver.call_state = call_state;
    }

    /**
     * Value of the "state" extra from the last PHONE_STATE broadcast. It stays null until such a
     * broadcast arrives, and onState treats null the same as "IDLE".
     */
    public static String pstn_state;
    /**
     * SystemClock.elapsedRealtime() at the moment pstn_state was last written.
     */
    public static long pstn_time;

    /**
     * Screen wake lock, created on the first incoming call and reused afterwards. It is acquired
     * on each incoming call and released on ACTIVE or IDLE only if it is still held.
     */
    static PowerManager.WakeLock wl;

    /**
     * Single Call/Connection pair shared by every call. onState creates and links it lazily, and
     * each new call overwrites its state, address and timestamps.
     */
    public static Call ccCall;
    public static Connection ccConn;
    public static Context mContext;
    public static SipdroidEngine mSipdroidEngine;
    private static boolean paused = false;
    /**
     * Cached PendingIntents for network and GPS location updates. They are built once so that
     * later removeUpdates and cancel calls match the same intents.
     */
    static PendingIntent net_sender;
    static PendingIntent gps_sender;
    /**
     * elapsedRealtime in milliseconds at which the pending re-registration is due; 0 means none is
     * pending. reRegister reads it to keep the earliest due time.
     */
    public static long expire_time;
    static AlarmManager am;
    static LocationManager lm;
    /**
     * Whether network location updates are currently requested. pos_net acts only when the
     * requested state differs from this flag.
     */
    static boolean net_enabled;

    /**
     * Halts the engine and clears the reference, so the next engine() call builds and starts a
     * fresh one.
     */
    public static void StopEngine() {
        if (mSipdroidEngine != null ) {
            mSipdroidEngine.halt();
        }
        mSipdroidEngine = null;
    }

    /**
     * Constructs and returns a global instance of <tt>SipdroidEngine</tt>. It
     * let's the engine know about current <tt>context</tt>.
     * 
     * @param context
     *            current application's context
     * 
     * @return the global instance of <tt>SipdroidEngine</tt>
     */
    public static synchronized SipdroidEngine engine(Context context) {
        mContext = context;
        // mContext is overwritten on every call. Only the first call creates and starts the
        // engine; later calls just run CheckEngine. The synchronized modifier keeps two threads
        // from creating two engines.
        if (mSipdroidEngine == null) {
            mSipdroidEngine = new SipdroidEngine();
            mSipdroidEngine.StartEngine();
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. If Bluetooth
            // setup throws, bluetooth is forced to -1, which progress treats as no Bluetooth
            // route.
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) try {
                Bluetooth.init();
            } catch (Exception e) {
                e.printStackTrace();
                bluetooth = -1;
            }
            // Seeds phoneState from TelephonyManager so that the first PHONE_STATE broadcast has a
            // real old value to compare against.
            phoneState = getPhoneStateString(context, phoneState);
        } else {
            mSipdroidEngine.CheckEngine();
        }
        if (mSipdroidEngine != null) {
            // The auto-away alarm is rescheduled on every engine() call, not only on creation.
            mSipdroidEngine.setAutoAwayAlarm();
        }
        return mSipdroidEngine;
    }

    /**
     * Guarded by synchronized blocks on the literal "MP_RINGTONE_LOCK". String literals are
     * interned, so the start and stop paths lock the same monitor.
     */
    public static MediaPlayer mpRingtone = null;

    /**
     * Stops every kind of ringing: it cancels the repeating vibration, stops and releases the
     * MediaPlayer under the shared lock, and stops oRingtone. Each step checks for null first, so
     * the method does nothing harmful when nothing is playing.
     */
    public static void stopRingtone() {
        if (StatusBarNotificationManager.vibrator != null)
            StatusBarNotificationManager.vibrator.cancel();
        synchronized ("MP_RINGTONE_LOCK") {
            if (mpRingtone != null) {
                try {
                    mpRingtone.stop();
                    mpRingtone.release();
                    mpRingtone = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (oRingtone != null) {
            // The field is cleared before stop() so that a second caller arriving meanwhile finds
            // null and does not stop it twice.
            Ringtone tmp = oRingtone;
            oRingtone = null;
            tmp.stop();
        }

    }

    private static final String noClass = null;

    /**
     * Platform ringtone, used only on the branch of onState that plays a user-chosen ringtone URI.
     */
    public static Ringtone oRingtone;
    /**
     * Duration of the last finished call in "m:ss" form, written when the state goes to IDLE or
     * through setDuration.
     */
    private static String duration = "";

    /**
     * While this is false, stopTimers and startTimers return without doing anything.
     */
    private static boolean stopTimersDuringCall = false;

    /**
     * When set, LockScreen re-enables the keyguard through it.
     */
    static KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * Raised by cancelReRegister and reAuthWwwPlusSip; other code reads it through
     * isNeedWwwReRegister.
     */
    private static boolean needWwwReRegister = false;

    /**
     * The reason why we've scheduled reRegistration
     */
    public static String ReRegReason = "";

    /**
     * Set by isFast: true when Wi-Fi has an IP address and is connected or obtaining one, false
     * when the mobile-network check is used instead.
     */
    public static boolean on_wlan = true;

    /**
     * Starts as CONNECTED, so the first CONNECTED report after start-up is treated as no change.
     * Only a different status triggers work in networkStatusChanged.
     */
    private static String lastNetworkStatus = DetailedState.CONNECTED.toString();

    /**
     * Last non-zero online status, saved when the network drops so that it can be restored on
     * reconnect.
     */
    private static int myStatusBeforeDisconnect = 0;

    private static boolean forcedAway = false;

    private static Semaphore registerLock = new Semaphore(1);

    /**
     * Each helper builds a broadcast PendingIntent for one alarm receiver class, with request code
     * 0 and no flags. Because equal intents yield an equal PendingIntent, a later helper call
     * returns a PendingIntent that cancel() matches against an alarm set earlier.
     */
    public static PendingIntent getPendingIntentLoopAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, LoopAlarm.class);
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext, 0, i, 0);
        
        return pi;
    }

    public static PendingIntent getPendingIntentQueuedRequestAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, QueuedRequestAlarm.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(mContext, 0, i, 0);

        return pi;

    }

    public static PendingIntent getPendingIntentShutdownUIAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, ShutdownUIAlarm.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(mContext, 0, i, 0);

        return pi;

    }


    public static PendingIntent getPendingIntentCallTerminateAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, CallTerminateAlarm.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(mContext, 0, i, 0);

        return pi;
    }


    public static PendingIntent getPendingIntentKeepaliveWwwAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, AutoAwayAlarm.class);
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext, 0, i, 0);
        
        return pi;
    }

    public static PendingIntent getPendingIntentOwnWifi(Context mContext)
    {
        Intent i = new Intent(mContext, OwnWifi.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(mContext, 0, i, 0);

        return pi;
    }


    /**
     * The only helper that catches exceptions; it returns null on failure, and every caller checks
     * for null before cancelling.
     */
    public static PendingIntent getPendingIntentOneShotAlarm2(Context mContext)
    {
        Intent i = new Intent(mContext,OneShotAlarm2.class);
        PendingIntent pi = null;

        try {
            pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
        } catch (Exception e) {
            //too early alarm setting
        }
        
        return pi;
    }
    
    /**
     * Adds a "service_id" extra of the form "pid:<n>". Extras are not part of PendingIntent
     * matching, so cancel still finds the alarm whatever the pid was.
     */
    public static PendingIntent getPendingIntentOneShotAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, OneShotAlarm.class);
        String pid = getServiceId(mContext);
        Log.d("ALARM","Setting " + pid);
        i.putExtra("service_id",pid);
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext,  0, i, 0);
        
        return pi;
    }

    public static PendingIntent getPendingIntentSipKeepaliveReregisterAlarm(Context mContext)
    {
        Intent i = new Intent(mContext, SipKeepaliveReregisterAlarm.class);
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext,  0, i, 0);
        
        return pi;
    }

    public static PendingIntent getPendingIntentLocationTimerUpdate(Context mContext)
    {
        Intent i = new Intent(mContext, GalroroLocationPeriodical.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(mContext,  0, i, 0);

        return pi;
    }

    /**
     * Schedules the alarm for the given receiver class renewTimeSec seconds from now. 0 only
     * cancels it, and a negative value cancels it and logs. For example, alarm(45,
     * CallTerminateAlarm.class) fires 45 s later, while alarm(0, CallTerminateAlarm.class) clears
     * it. A missing context falls back to GalroroMockup.getInstance().
     */
    public static void alarm(int renewTimeSec, Class<?> alarm) {
        String s = String.format(Locale.US, "alarm for %s time:%d",alarm.toString() , renewTimeSec);
        Log.i("DEBUG", s);

        if (mContext == null) {
            mContext = GalroroMockup.getInstance();
        }
        if( mContext == null ) {
            Log.e("DEBUG", "No context !!!, alarm=%s",alarm.toString());
            return;
        }

        PendingIntent sender = null;

        // The class-to-helper mapping. A class not listed here leaves sender null, and the method
        // returns without touching any alarm.
        if (alarm.equals(OneShotAlarm.class)) {
            sender = getPendingIntentOneShotAlarm(mContext);
        }
        if (alarm.equals(OneShotAlarm2.class)) {
            sender = getPendingIntentOneShotAlarm2(mContext);
        }
        if (alarm.equals(LoopAlarm.class)) {
            sender = getPendingIntentLoopAlarm(mContext);
        }
        if (alarm.equals(AutoAwayAlarm.class)) {
            sender = getPendingIntentKeepaliveWwwAlarm(mContext);
        }
        if (alarm.equals(OwnWifi.class)) {
            sender = getPendingIntentOwnWifi(mContext);
        }
        if (alarm.equals(SipKeepaliveReregisterAlarm.class)) {
            sender = getPendingIntentSipKeepaliveReregisterAlarm(mContext);
        }
        if (alarm.equals(GalroroLocationPeriodical.class)) {
            sender = getPendingIntentLocationTimerUpdate(mContext);
        }

        if (alarm.equals(QueuedRequestAlarm.class)) {
            sender = getPendingIntentQueuedRequestAlarm(mContext);
        }

        if (alarm.equals(ShutdownUIAlarm.class)) {
            sender = getPendingIntentShutdownUIAlarm(mContext);
        }

        if (alarm.equals(CallTerminateAlarm.class)) {
            sender = getPendingIntentCallTerminateAlarm(mContext);
        }

        if (sender == null) {
            Log.e("DEBUG", "No sender !!!");
            return;
        }
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // The old alarm is cancelled first, so zero and negative delays still clear a previously
        // scheduled alarm.
        am.cancel(sender);
        if (renewTimeSec > 0) {

            // This uses wall-clock time for RTC_WAKEUP. The int product renewTimeSec*1000 stays in
            // range only for delays under about 24 days.
            long miliSecondsToStart = System.currentTimeMillis() + renewTimeSec*1000;
            try {
                // If set() throws, the alarm stays cancelled and nothing is logged.
                am.set(AlarmManager.RTC_WAKEUP, miliSecondsToStart, sender);
            } catch (Exception ex) {
            }
        } else {
            if (renewTimeSec < 0) {
                //this is too late alarm
                Log.e("DEBUG", "Skipped alarm as too late");
            }
        }
    }

    public static void sendAutoAway(boolean quitting) {
        if (loader == null) {
            loader = new HttpLoader();
        }

        if (loader != null && 1 == HttpLoader.get_status()) {

            String prefsAwayTimeout = mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString("automatic_away", "10");
            try {
                Long.parseLong(prefsAwayTimeout);
            }  catch(NumberFormatException nfe) {
            }
        }

    }


    /**
     * Runs only while doSipReRegister is set. renew_time 0 clears expire_time. Otherwise the
     * earliest due time wins. Example: now=100000 ms and expire_time=130000; reRegister(60) gives
     * 160000, which is later, so it is skipped; reRegister(20) gives 120000, which is stored, and
     * the OneShotAlarm is set 10 s out.
     */
    public static synchronized void reRegister(int renew_time, String reason) {
        boolean canReRegister = doSipReRegister;

        if (!canReRegister) {
            FirebaseCrash.log("Can't reRegister");
            Log.e("Receiver", "Can't reRegister");
            return;
        }

        if( renew_time == 0 )
            expire_time = 0;
        else {
            long now = SystemClock.elapsedRealtime();
            // An expire_time already in the past is treated as none pending, so it cannot block
            // new requests.
            if (expire_time < now) {
                expire_time = 0;
            }
            if( expire_time != 0 && renew_time * 1000 + now > expire_time ) {
                FirebaseCrash.log("Skip reRegister");
                Log.e("Receiver",String.format(Locale.US, "skipping re-register, we have earlier time: %d",expire_time));
                return;
            }
            expire_time = renew_time * 1000 + now;
        }

        Log.d("Receiver","1 expire_time set to:%d reason=%s" ,expire_time, reason);
        ReRegReason = reason;
        // The alarm fires 10 s before renew_time. If renew_time is 10 or less, the delay is 0 or
        // negative, so alarm() only cancels the pending OneShotAlarm. renew_time 11 gives a 1 s
        // delay.
        Receiver.alarm(renew_time - 10,OneShotAlarm.class);
    
    }

    /**
     * Plays only while the call state is INCOMING. It creates a looping MediaPlayer on the ring
     * stream from a bundled resource; if create() returns null, no ringtone plays.
     */
    public static void startDefaultRingtoneDirect() {
        int callState = getCall_state();

        if (UserAgent.INCOMING == callState) { //incoming

            synchronized("MP_RINGTONE_LOCK") {
                Log.e("SIP", "Staring ringtone");
                mpRingtone = MediaPlayer.create(mContext, 2131165189);
                if (mpRingtone == null)
                    return;
                mpRingtone.setAudioStreamType(AudioManager.STREAM_RING);
                mpRingtone.setLooping(true);
                mpRingtone.start();
                Log.e("SIP", "ringtone started");
            }
        }
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * With an Activity context, it posts to the UI thread and waits 500 ms. Because
     * startDefaultRingtoneDirect checks the call state again when it runs, a call answered or
     * dropped within that delay starts no ringtone. Any other context starts it at once on the
     * calling thread.
     */
    public static void startDefaultRingtone(Context context) {
        if (context instanceof Activity) {
            try {
                Activity am = (Activity) context;
                am.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    startDefaultRingtoneDirect();
                                }
                            },
                            500);
                    }
                });
            } catch (Exception e) {
                Log.e("DEBUG", "Can't start ringtone", e);
            }
        } else {
            startDefaultRingtoneDirect();
        }
    }

    static void unlockScreen() {
    }

    /**
     * Does nothing unless mKeyguardLock was set.
     */
    static void LockScreen() {

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
    }

    private static void stopTimers() {
        if (stopTimersDuringCall) {
            Receiver.stopAlarms();
        }
    }

    /**
     * Clears expire_time before calling reRegister, so the old due time cannot make reRegister
     * skip the new request.
     */
    private static void startTimers() {
        if (stopTimersDuringCall) {
            mSipdroidEngine.setAutoAwayAlarm();
            long now = SystemClock.elapsedRealtime();
            if (now > expire_time) {
                expire_time = 0;
                Receiver.reRegister(10, "restarted timer after call finished");
            } else {
                int missed = (int) ((expire_time - now) / 1000);
                expire_time = 0;
                if (missed > sipRegisterExpires) missed = sipRegisterExpires;
                Receiver.reRegister(sipRegisterExpires,"restarted timer after call finished");
            }
            Log.e("SOCKET","2 expire_time set to:%d", expire_time);
        }
    }

    /**
     * Central call-state handler. It lazily builds the shared call pair, ignores a repeat of the
     * current state, and resets call_end_reason to -1 for any non-IDLE state. After the per-state
     * work it refreshes position reporting; unless the call is OUTGOING, it also stops ringback
     * and cancels the call-terminate alarm.
     */
    public static void onState( int new_state, String caller) {
        Log.i("CALL", "Receiver.onState : new_state=%d, caller=%s", new_state, caller);

        if (ccCall == null) {
            ccCall = new Call();
            ccConn = new Connection();
            ccCall.setConn(ccConn);
            ccConn.setCall(ccCall);
        }

        if (call_state == new_state) {
            return;
        }

        if (new_state != UserAgent.IDLE) {
            Receiver.call_end_reason = -1; //good call
        }

        setCall_state(new_state);

        switch (new_state) {
        case UserAgent.INCOMING: //incoming
            // A busy GSM line rejects the SIP call. This return skips both the UI work below and
            // the common tail after the switch.
            if (!"IDLE".equals(phoneState)) {
                Receiver.engine(Receiver.mContext).rejectcall();
                return;
            }
            stopTimers();

            unlockScreen();
            Receiver.enable_wifi(true);
            // RTP statistics and audio routing are reset so that each call starts with fresh
            // counters.
            RtpStreamReceiver.late = 0;
            RtpStreamReceiver.loss = 0;
            RtpStreamReceiver.lost = 0;
            RtpStreamReceiver.good = 0;
            RtpStreamReceiver.speakermode = speakermode();
            bluetooth = -1;

            String c = caller.toString();

            // Example: for "\"Desk\" <sip:1234@host>", c becomes "1234" and sipnodes becomes
            // "Desk" (the text between the first and last double quote). Without "<sip:" followed
            // by "@", c keeps the full caller string.
            if (c.indexOf("<sip:") >= 0 && c.indexOf("@", c.indexOf("<sip:")) >= 0)
                c = c.substring(c.indexOf("<sip:") + 5, c.indexOf("@", c.indexOf("<sip:")));
            String sipnodes = caller.toString();

            if (sipnodes.indexOf("\"") >= 0) {
                sipnodes = sipnodes.substring(sipnodes.indexOf("\"") + 1, sipnodes.lastIndexOf("\""));
            }
            callMsgRecepient = c;
            Receiver.broadcastCallStateChanged("RINGING", caller);
            // Closes the notification shade and system dialogs so that the in-call screen started
            // below is visible.
            mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            ccCall.setState(Call.State.INCOMING);
            ccConn.setUserData(null);
            ccConn.setAddress(c, sipnodes);
            ccConn.setIncoming(true);
            ccConn.date = System.currentTimeMillis();
            ccCall.base = 0;

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            int vibrateOn = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (StatusBarNotificationManager.vibrator == null) {
                StatusBarNotificationManager.vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // Rings or vibrates here when a GSM call is in progress, when the auto_on preference
            // is off, or when the keyguard restricts input. Otherwise it only vibrates, if
            // vibration is allowed.
            if ((pstn_state != null && !pstn_state.equals("IDLE"))
                || !mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getBoolean("auto_on", false)
                || km.inKeyguardRestrictedInputMode()) {
                // Vibrates only with no GSM call and with the ringer in vibrate mode, or in normal
                // mode with ringer vibration set to 1. Repeat index 1 loops the pattern from its
                // second element until stopRingtone cancels it.
                if ((pstn_state == null || pstn_state.equals("IDLE"))
                        && (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateOn == 1)
                        && StatusBarNotificationManager.isVibraAllowed()) {
                    StatusBarNotificationManager.vibrator.vibrate(StatusBarNotificationManager.vibratePattern, 1);
                }

                if (StatusBarNotificationManager.isSoundAllowed("notifications_calls")) {
                    // A ring-stream volume of 0 suppresses the ringtone, while any vibration set
                    // above continues.
                    if (am.getStreamVolume(AudioManager.STREAM_RING) > 0) {

                        String incomingUriString = Settings.System.DEFAULT_RINGTONE_URI.toString();
                        String sUriSipRingtone = mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString(
                                "sipringtone", incomingUriString);

                        Uri uri = null;
                        // Because forceDefaultRingtone is true, the bundled ringtone is always
                        // used. The RingtoneManager branch with the "sipringtone" URI runs only if
                        // that flag is changed.
                        boolean forceDefaultRingtone = true;
                        if (forceDefaultRingtone || (sUriSipRingtone.equals(incomingUriString))) {
                            startDefaultRingtone(mContext);
                        } else {
                            if (!TextUtils.isEmpty(sUriSipRingtone)) {
                                uri = Uri.parse(sUriSipRingtone);
                                oRingtone = RingtoneManager.getRingtone(mContext, uri);
                                if (oRingtone != null)
                                    oRingtone.play();
                            }

                        }
                    }
                }
            } else if (StatusBarNotificationManager.isVibraAllowed()) {
                StatusBarNotificationManager.vibrator.vibrate(StatusBarNotificationManager.vibratePattern, 1);
            }
            moveTop();
            if (wl == null) {
                PowerManager pm =
                        (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "MainActivity.onState");
            }
            // The screen turns on because the lock was created with ACQUIRE_CAUSES_WAKEUP.
            wl.acquire();
            break;

        case UserAgent.OUTGOING: //calling
            stopTimers();
            callMsgRecepient = caller;
            RtpStreamReceiver.late = 0;
            RtpStreamReceiver.loss = 0;
            RtpStreamReceiver.lost = 0;
            RtpStreamReceiver.good = 0;
            RtpStreamReceiver.speakermode = speakermode();
            bluetooth = -1;

            // Cancels notification id 3 (the type that onText builds as a call-log notification)
            // before dialing.
            onText(3, null, 0, 0);
            Receiver.engine(mContext).registerUdp();
            
            Receiver.broadcastCallStateChanged("OFFHOOK", caller);
            ccCall.setState(Call.State.DIALING);
            ccConn.setUserData(null);
            ccConn.setAddress(caller, caller);
            ccConn.setIncoming(false);
            ccConn.date = System.currentTimeMillis();
            ccCall.base = 0;
            moveTop();
            // If the call is still unanswered after 45 s, CallTerminateAlarm fires. The tail below
            // leaves this alarm in place for OUTGOING; a later state change or ringing() cancels
            // it.
            alarm(45, CallTerminateAlarm.class);
            break;

        case UserAgent.ACTIVE: //in call
            enableLocationUpdates(false);
            stopTimers();
            Receiver.broadcastCallStateChanged("OFFHOOK", null);
            // base is set only on the first transition to ACTIVE, so resuming from hold keeps the
            // original start time for the call timer.
            if (ccCall.base == 0) {
                ccCall.base = SystemClock.elapsedRealtime();
            }
            progress();
            ccCall.setState(Call.State.ACTIVE);
            Receiver.stopRingtone();
            RtpStreamReceiver.playVolumeTestSound();
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            startInCallScreen();
            StatusBarNotificationManager.vibrateCall();
            // HTTP traffic is disabled for the whole active call and re-enabled on hold and on
            // IDLE.
            HttpLoader.setHttpAllowed(false);
            break;

        case 4: //hold
            String text = mContext.getString(2131230832);
            onText(2, text, android.R.drawable.stat_sys_phone_call_on_hold,
                    ccCall.base);
            ccCall.setState(Call.State.HOLDING);
            startInCallScreen();

            HttpLoader.setHttpAllowed(true);
            break;

        // Tears a call down: it notifies local listeners with call_action 1, restores timers,
        // clears the call notification, computes the duration, stops ringing, releases the wake
        // lock and returns the engine to listening.
        case UserAgent.IDLE: //idle call
            HttpLoader.setHttpAllowed(true);
            enableLocationUpdates(true);

            Log.d("CALL", "Broadcasting intent for call finished");
            Intent intent = new Intent("call_action");
            intent.putExtra("call_action", 1);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // The keyguard is re-enabled one second later on the main looper rather than at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Receiver.LockScreen();
                }
            }, 1000);

            startTimers();

            StatusBarNotificationManager.vibrateCall();
            broadcastCallStateChanged("IDLE", null);
            onText(2,null, 0,0);

            StatusBarNotificationManager.showOrHideLastStatusTopBar();

            // The value is in seconds despite its name. Example: base set 125 s ago gives 125,
            // formatted "2:05". A call that never became active has base 0 and shows "0:00".
            long mills = (SystemClock.elapsedRealtime() - ccCall.base) / 1000;
            if (ccCall.base == 0) {
                mills = 0;
            }
            duration = String.format(Locale.US, "%d:%02d", mills / 60, mills % 60);
            ccCall.setState(Call.State.DISCONNECTED);
            Receiver.stopRingtone();
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            // A date of 0 marks the shared connection as having no call timestamp.
            ccConn.date = 0;
            Receiver.engine(mContext).listen();
            break;
        }
        // Common tail for every state change except an INCOMING call rejected above.
        Receiver.pos(true);
        if (call_state != UserAgent.OUTGOING) {
            RtpStreamReceiver.ringback(false);
            alarm(0, CallTerminateAlarm.class);
        }
    }

    static void broadcastCallStateChanged(String stateString, String number) {
    }

    /**
     * Broadcasts LOCATION_ACTION with action "updates" and stop = !enable. Location updates are
     * stopped while a call is ACTIVE and restarted when the state returns to IDLE. Without a
     * context, nothing is sent.
     */
    private static void enableLocationUpdates(boolean enable) {
        if (mContext != null) {
            Intent i = new Intent("com.galroro.action.LOCATION_ACTION");
            i.putExtra("action", "updates");
            i.putExtra("stop", !enable);
            mContext.sendBroadcast(i);
        }
    }

    /**
     * createIntent returns null when mContext is null, and then no activity is started.
     */
    public static void startInCallScreen() {
        Intent intent = createIntent(InCallActivity.class);
        if (intent != null) 
            mContext.startActivity(intent);
    }
    static Handler statusHandler = null;

    private static boolean isInLocalChat =false;
    private static boolean isInEvent =false;
    static public String currChatRecepientId = null;

    /**
     * Called when registration completes; it only refreshes position reporting.
     */
    public static void registered() {  Receiver.pos(true); }

    /**
     * The type argument is the notification id. A non-null name posts a notification and a null
     * name cancels that id. Nothing happens while doSipReRegister is false, and type-2
     * notifications are skipped while blockCallsStatus is true.
     */
    @SuppressLint("NewApi")
    public static void onText(int type,String name, int icon, long time) {
        Log.i("DEBUG", String.format(Locale.US,"Receiver.onText:%d text=%s mInCallResId=%d mContext=%s", type, name, icon, mContext));
        if (null != mContext) {
            if (!doSipReRegister || (blockCallsStatus && 2 == type)) {
                return;
            }


            // Only the status type pref+5 updates the cached text and icon, and an empty name
            // keeps the previously cached text.
            if (mSipdroidEngine != null && type == mSipdroidEngine.pref + 5) {
                if (name != null && name.length() > 0) {
                    LastTopBarStatusMessage = name;
                }
                cache_res = icon;
            }

            // For one particular status icon, the notification is cancelled instead of posted when
            // the "registration" preference is off.
            if (type >= 5 && icon == 2130839650
                    && !mContext.getSharedPreferences(
                            "com.galroro.holo_preferences", 0).getBoolean(
                            "registration", true)) {
                name = null;
            }

            Bitmap bm = null;
            // The large icon is decoded only on Honeycomb and later; earlier versions get a null
            // large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                bm = BitmapFactory
                        .decodeResource(mContext.getResources(),
 2130838667);
            }
            NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext)
                    .setLargeIcon(bm);

            // Get a reference to the NotificationManager:
            NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent;
            Notification notification = null;
            
            if (name != null) {
                nb.setSmallIcon(icon);
                nb.setOngoing(true);
                nb.setContentText(name);

                // Type 3 is dismissible: it opens the call log when tapped and flashes the LED
                // red.
                if (type == 3) {
                        nb.setAutoCancel(true);

                        nb.setTicker(
                                mContext.getString(2131230940)
                                        + " " + name);
                        String title = mContext.getString(2131230939);
                        nb.setContentTitle(title);

                        nb.setSmallIcon(2130838668);
                        Intent intent = createCallLogIntent();
                        contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                        nb.setContentIntent(contentIntent);
                        notification = nb.build();
                        StatusBarNotificationManager.setLedFlash(notification,
                                Color.RED);

                } else {
                    // All other types are ongoing and not auto-cancelled. Tapping opens
                    // NotificationTapped through a one-shot PendingIntent, so the same
                    // PendingIntent can be used only once.
                    nb.setAutoCancel(false);

                    nb.setTicker(String.valueOf(mContext.getString(R.string.app_name)));
                    nb.setContentTitle(String.valueOf(mContext.getString(R.string.app_name)));

                    nb.setSmallIcon(2130838668);

                    Intent i = createIntent(NotificationTapped.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    nb.setContentIntent(contentIntent);
                    notification = nb.getNotification();

                }

                if (null != notification) {
                    mNotificationMgr.notify(type, notification);
                }

                // The type-5 notification also keeps the service in the foreground. A failure is
                // reported to Firebase Crash Reporting and logged, and the notification stays
                // posted either way.
                if (getService() != null && type == 5)
                {
                    try {
                        getService().startForeground(type, notification);
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                        Log.e("Receiver",e.toString());
                    }
                    Log.i("DEBUG", "Sending service to foreground:" + service.toString());
                }
            } else {
                if (getService() != null && type == 5) {
                    Log.i("DEBUG", "Cancelling foreground mode for service:"+service.toString());
                }
                mNotificationMgr.cancel(type);
            }

            // After any other notification of type 5 or above changes, the cached status is
            // re-posted under pref+5. The recursion stops because the inner call uses exactly that
            // type.
            if (mSipdroidEngine != null && type >=5 && type != mSipdroidEngine.pref + 5) {
                onText(mSipdroidEngine.pref + 5, Receiver.LastTopBarStatusMessage, Receiver.cache_res,0);
            }
        }
    }

    public static void pos(boolean youOnly) {
        
        boolean turnPosOffInThisApp = true;
        
        if (!turnPosOffInThisApp && mContext != null) {
            if (lm == null) {
                lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }

            if (am == null) {
                am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            }
            
            pos_gps(false);
            
            if (youOnly) {
                if( call_state == UserAgent.IDLE && SipManager.getInstance().on(mContext)
                    && mContext.getSharedPreferences("com.galroro.holo_preferences", 0)
                        .getBoolean("pos", false)
                    && mContext.getSharedPreferences("com.galroro.holo_preferences", 0)
                        .getString("posurl", "").length() > 0)
                {   

                    Location last = null;
                    if ( ActivityCompat.checkSelfPermission(mContext, 
                            Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) { 
                        last  = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
                    } else {
                        FirebaseCrash.log("Receiver: pos: Absent ACCESS_FINE_LOCATION permissions");
                        Log.e("Receiver","Absent ACCESS_FINE_LOCATION permissions");
                    }

                    
                    if (last == null ||
                            System.currentTimeMillis() - last.getTime() > 4000000L) {
                        pos_gps(true);
                        pos_net(false);
                    }
                    pos_net(true);
                } else {
                    pos_net(false);
                }
            }
        }
    }


    /**
     * Requires lm and am to be set already. Starting requests GPS fixes no more often than every
     * 4,000,000 ms and 3000 m, and also sets a wakeup alarm 10 s later on the same PendingIntent.
     * Stopping cancels both the alarm and the location updates.
     */
    static void pos_gps(boolean start) {
        if (gps_sender == null) {
            Intent intent = new Intent(mContext, OneShotLocation.class);
            gps_sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        }
        if (start) {
            // Without the fine-location permission, only the alarm is set and the missing
            // permission is logged.
            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    ==PackageManager.PERMISSION_GRANTED)
            {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000000, 3000, gps_sender);
            } else {
                FirebaseCrash.log("Receiver: pos_gps: Absent ACCESS_FINE_LOCATION permissions");
                Log.e("Receiver","Absent ACCESS_FINE_LOCATION permissions");
            }

            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 1000, gps_sender);
        } else {
            am.cancel(gps_sender);
            lm.removeUpdates(gps_sender);
        }
    }

    /**
     * Acts only when start differs from net_enabled. Starting asks the network provider for
     * updates every 10 minutes or 3000 m. net_enabled is updated even when the permission is
     * missing and no request was made.
     */
    static void pos_net(boolean start) {
        if (net_sender == null) {
            Intent loopintent = new Intent(mContext, LoopLocation.class);
            net_sender = PendingIntent.getBroadcast(mContext, 0, loopintent, 0);
        }
        if (net_enabled != start) {
            if (start) {
                if (ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        ==PackageManager.PERMISSION_GRANTED) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000, 3000, net_sender);
                } else {
                    FirebaseCrash.log("Receiver: pos: Absent ACCESS_FINE_LOCATION permissions");
                    Log.e("Receiver","Absent ACCESS_FINE_LOCATION permissions");
                }
            }
            else
                lm.removeUpdates(net_sender);
            net_enabled = start;
        }
    }

    /**
     * Works only while the "ownwifi" preference is set. enable_wifi(false) turns Wi-Fi off, if it
     * was on, and records wifi_disabled=true. enable_wifi(true) acts only when that flag is set:
     * it clears the flag, broadcasts the current Wi-Fi state and turns Wi-Fi back on. Each disable
     * is thus paired with one later re-enable.
     */
    public static void enable_wifi(boolean hold) {
        if (mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getBoolean("ownwifi", false) &&
    		(!hold || mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getBoolean("wifi_disabled", false))) {
    		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    		ContentResolver cr = mContext.getContentResolver();
    		
    		if (hold || Settings.Secure.getInt(cr,Settings.Secure.WIFI_ON,0) != 0) {
    			SharedPreferences.Editor edit = mContext.getSharedPreferences("com.galroro.holo_preferences", 0).edit();
    		 	edit.putBoolean("wifi_disabled",!hold);
    			SharedPreferencesCompat.apply(edit);
    			if (hold) {
    				Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        		    intent.putExtra(WifiManager.EXTRA_NEW_STATE,wm.getWifiState());
        		    mContext.sendBroadcast(intent);
    			}
    			wm.setWifiEnabled(hold);
    		}
    	}
    }

    //just report position data to server , to server do not use as ping

    public static void url(String op) {
        // The request runs on a new thread that nobody joins. The response stream is opened and
        // closed unread, so only the fact that the request was made matters. I/O errors, including
        // a malformed URL when "posurl" is empty, are only printed.
        final String opt = op;
        new Thread() {
            @Override
            public void run() {
                try {
                    String j = mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString("posurl", "") + "?" + opt;
                    URL url = new URL(j);

                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context that may
     * not be an Activity. Returns null without mContext.
     */
    private static Intent createIntent(Class<?> cls) {
        Intent intent = null;
        if (mContext != null) {
            intent = new Intent();
            intent.setClass(mContext, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createCallLogIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        return intent;
    }
    
    /**
     * The call notification is refreshed first, then the in-call screen is brought up.
     */
    public static void moveTop() {
        progress();
        startInCallScreen();
    }

    public static void setDuration(String duration) {
        Receiver.duration = duration;
    }

    public static boolean isPaused() {
        return  paused;
    }

    
    /**
     * Does nothing while IDLE. A speakermode of -1 falls back to speakermode(). MODE_NORMAL shows
     * the speakerphone notification; otherwise a positive bluetooth SCO state selects one app icon
     * and text, and any other value selects the remaining pair.
     */
    public static void progress() {
        if (call_state != UserAgent.IDLE) {
            int mode = RtpStreamReceiver.speakermode;
            if (mode == -1) {
                mode = speakermode();
            }
            if (mode == AudioManager.MODE_NORMAL) {
                onText(2,mContext.getString(2131230936),
                        android.R.drawable.stat_sys_speakerphone, ccCall.base);
            } else if (bluetooth > 0) {
                onText(2,mContext.getString(2131230935),
                        2130839648, ccCall.base);
            } else {
                onText(2,mContext.getString(2131230831),
                        2130839647, ccCall.base);
            }
        }
    }
    
    /**
     * Maps a dBm level to a small integer, and a null scan to 0. Example: -73 dBm gives (40/2)=20,
     * -83 gives 15, and -60 gives 26.5, rounded to 27.
     */
    int asu(ScanResult s) {
    	return s == null ? 0 : Math.round((s.level + 113) / 2f);
    }
    
    /**
     * Any p of 0 or more returns true at once, so the checks below run only for negative p, whose
     * keys carry the number as a suffix (e.g. "username-1"). A missing username or server returns
     * false.
     */
    public static boolean isFast(int p) {
    	if (p >= 0) return true;
    	
    	WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wi = wm.getConnectionInfo();
    	
    	if (mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString("username" + (p != 0 ? p : ""), "").equals("") ||
    		mContext.getSharedPreferences("com.galroro.holo_preferences", 0).getString("server" + (p != 0 ? p : ""), "").equals(""))
    		return false;
    	
    	if (wi != null) {
            Log.d("SipUA:", "isFastWifi() " + WifiInfo.getDetailedStateOf(wi.getSupplicantState()) + " " + wi.getIpAddress());
    		// Wi-Fi counts only with a non-zero IP address and a supplicant state of
    		// OBTAINING_IPADDR or CONNECTED. In that case the "wlan" preference decides,
    		// defaulting to true.
    		if (wi.getIpAddress() != 0 &&
    			(WifiInfo.getDetailedStateOf(wi.getSupplicantState()) ==
                    DetailedState.OBTAINING_IPADDR ||
                    WifiInfo.getDetailedStateOf(wi.getSupplicantState()) ==
                    DetailedState.CONNECTED)) {
    			on_wlan = true;
                return mContext.getSharedPreferences(
                        "com.galroro.holo_preferences", 0).getBoolean(
                        "wlan" + (p != 0 ? p : ""), true);
            }
        }
    	on_wlan = false;
        return isFastGSM(p);
    }
    
    /**
     * Relies on the numeric order of TelephonyManager network types: UMTS and every higher type
     * use the "3g" preference (default true), EDGE uses "edge" (default false), and anything older
     * returns false.
     */
    static boolean isFastGSM(int p) {
    	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm.getNetworkType() >= TelephonyManager.NETWORK_TYPE_UMTS) {
            return mContext.getSharedPreferences(
                    "com.galroro.holo_preferences", 0).getBoolean(
                "3g" + (p != 0 ? p : ""), true);
        } else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
            return mContext.getSharedPreferences(
                    "com.galroro.holo_preferences", 0).getBoolean(
                "edge" + (p != 0 ? p : ""), false);
        } else {
            return false;
        }
    }

    /**
     * docked, headset and bluetooth hold the last extra received for dock, headset plug and SCO
     * state, and stay -1 until the first such broadcast.
     */
    public static int docked = -1;
    public static int headset = -1;
    public static int bluetooth = -1;
    /**
     * Gates reRegister, onText, waitForToken, getIconIfAllowed and the registration triggered by
     * boot and VPN events.
     */
    public static boolean doSipReRegister = false; //on device start can be false

    /**
     * Example: docked=1 with headset=-1 gives MODE_NORMAL (speakerphone); once a headset reports
     * state 1, the result is MODE_IN_CALL.
     */
    public static int speakermode() {
        if (docked > 0 && headset <= 0) {
            return AudioManager.MODE_NORMAL;
        }
        return AudioManager.MODE_IN_CALL;
    }

    public static int call_end_reason = -1; // Call terminated successfully
    static String phoneState = "IDLE";

    /**
     * After this call, a following CONNECTED report is treated as no change, while DISCONNECTED
     * still triggers handling.
     */
    public static void resetConnectionStatus() {
        Receiver.lastNetworkStatus = DetailedState.CONNECTED.toString();
    }

    /**
     * Handles a broadcast only while SipManager reports the service on, or for BOOT_COMPLETED.
     * Connectivity changes go to the final else branch; every other action is matched in the chain
     * below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (SipManager.getInstance().on(context)
                ||
                "android.intent.action.BOOT_COMPLETED"
                .equals(intentAction)) {

            if (!"android.intent.action.BATTERY_CHANGED".equals(intentAction))
                Log.i("SipUA:", "onReceive:" + intentAction);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentAction)) {
                intentAction = intent.getAction();
            }
            
            // mContext is filled only if nothing else has set it; an existing context is kept.
            if (mContext == null) {
                mContext = context;
            }
            if (!intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && !intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))

            {
                // The battery level is only logged, and only when it differs from this receiver
                // instance's last value.
                if ("android.intent.action.BATTERY_CHANGED".equals(intentAction)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    if (oldLevel != level) {
                        oldLevel = level;
                        String.format(Locale.US, "/battStat.php?level=%s", level);
                        Log.i("BATTERY", "Battery level changed to %s", level);
                    }
                } else if (android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intentAction)) {
                    String oldState = phoneState;
                    phoneState = getPhoneStateString(context, phoneState);
                    // Comparing by identity is enough here: getPhoneStateString returns only
                    // interned literals or the old value itself.
                    if (oldState != phoneState) {
                        // During an active SIP call (3), a GSM call starting toggles hold on, and
                        // the GSM line going back to IDLE toggles the held call (4) again.
                        if (call_state == UserAgent.ACTIVE || call_state == 4) {
                            if (!phoneState.equals("IDLE") && oldState.equals("IDLE")) {
                                Receiver.engine(mContext).togglehold();
                            } else if (phoneState.equals("IDLE") && !oldState.equals("IDLE")) {
                                Receiver.engine(mContext).togglehold();
                            }
                        }

                        // A GSM call that becomes non-idle while a SIP call is ringing or dialing
                        // rejects the SIP call, after logging and uploading a trace with the user
                        // id.
                        if (call_state == UserAgent.OUTGOING
                                || call_state == UserAgent.INCOMING) {
                            if (!phoneState.equals("IDLE")) {
                                getHttpLoader();
                                String user_id = HttpLoader.getMyId(mContext);
                                String sMessage = String.format(Locale.US,  "REJECTING CALL user_id:%s oldState=%s new_state=%s", user_id, oldState, phoneState);
                                Log.i("PHONE",sMessage);
                                Utils.uploadStackTrace(sMessage);
                                Receiver.engine(mContext).rejectcall();
                            }
                        }

                        Log.i("PHONE", "onReceiveIntent: ACTION_PHONE_STATE_CHANGED, oldState=%s state=%s",
                                oldState, phoneState);
                    }
                } else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // After boot, the engine registers only if the "StartAfterReboot" preference
                    // (default true) is set, it is not already registered, and doSipReRegister
                    // allows it.
                    SharedPreferences settings = context.getSharedPreferences("com.galroro.holo_preferences", 0);
                    boolean shouldBoot = settings.getBoolean("StartAfterReboot", true);
                    if (shouldBoot) {
                        if (!Receiver.engine(context).isRegistered() && doSipReRegister) {
                            Receiver.engine(context).register("Device was booted");
                        }
                    }

                } else if (intentAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                        || intentAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
                    // ignored
                } else if (intentAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // ignored
                } else if (intentAction.equals("vpn.connectivity")
                        && intent.hasExtra("connection_state")) {
                    String state = intent.getSerializableExtra("connection_state").toString();
                    if (state != null) {
                        // A VPN change drops pending re-register alarms and halts every provider's
                        // connections, so that registration starts over on the new route.
                        cancelReRegister();
                        for (SipProvider sip_provider : engine(context).sip_providers) {
                            if (sip_provider != null) {
                                sip_provider.haltConnections();
                            }
                        }

                        if (engine(context).isRegistered() == false && doSipReRegister) {
                            engine(context).register("re-established VPN connection");
                        }
                    }

                } else if (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Passes the Wi-Fi DetailedState name on. States other than CONNECTED and
                    // DISCONNECTED, e.g. OBTAINING_IPADDR, still replace lastNetworkStatus, so a
                    // following CONNECTED counts as a change.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    DetailedState state = info.getDetailedState();
                    networkStatusChanged(context, state.toString());
                } else if (intentAction.equals("android.intent.action.ANY_DATA_STATE")) {
                    engine(context).registerMore();
                } else if (intentAction.equals("android.intent.action.PHONE_STATE")
                        && !intent.getBooleanExtra(context.getString(R.string.app_name), false)) {
                    Receiver.stopRingtone();
                    pstn_state = intent.getStringExtra("state");
                    pstn_time = SystemClock.elapsedRealtime();

                    if (pstn_state.equals("IDLE")) {
                        if (call_state != UserAgent.IDLE) {
                            Receiver.broadcastCallStateChanged(null,null);
                        }  
                    }
                    if (pstn_state.equals("OFFHOOK")
                            && (call_state == UserAgent.ACTIVE)
                            || pstn_state.equals("IDLE")
                            && (call_state == 4))
                        Receiver.engine(context).togglehold();

                } else if (intentAction.equals("android.intent.action.DOCK_EVENT")) {
                    // During an active call, audio is re-routed at once with the mode
                    // speakermode() now derives.
                    docked = intent.getIntExtra(android.content.Intent.EXTRA_DOCK_STATE, -1);
                    if (call_state == UserAgent.ACTIVE) {
                        Receiver.engine(mContext).speaker(speakermode());
                    }
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intentAction)) {
                    // To keep track of SCO connection state
                    bluetooth = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                    // The call notification is refreshed so its icon follows the new SCO state,
                    // and RtpStreamSender.changed is raised.
                    progress();
                    RtpStreamSender.changed = true;
                } else if (intentAction.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The "state" extra of ACTION_HEADSET_PLUG is 0 for unplugged and 1 for
                    // plugged.
                    headset = intent.getIntExtra("state", -1);

                    if (call_state == UserAgent.ACTIVE) {
                        Receiver.engine(mContext).speaker(speakermode());
                    }
                } else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                    // Turning the screen on cancels the OwnWifi alarm that screen-off scheduled.
                    alarm(0,OwnWifi.class);
                } else if (intentAction.equals(Intent.ACTION_USER_PRESENT)) {
                    mHandler.sendEmptyMessageDelayed(2, 3000);
                } else if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {

                    // Screen off schedules the OwnWifi alarm in 900 s, or in 120 s when Wi-Fi is
                    // off, not fully associated or without an IP address. If anything throws, no
                    // alarm is scheduled.
                    long time = 900;//15 min

                    try {
                        WifiManager wm = (WifiManager) mContext
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wi = wm.getConnectionInfo();
                        if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED
                                || wi == null
                                || wi.getSupplicantState() != SupplicantState.COMPLETED
                                || wi.getIpAddress() == 0) {
                            time = 120;
                        }
                        alarm((int)time , OwnWifi.class);
                    } catch( Exception e ) {
                        Log.d("DEBUG","Wifi scan on screen off is disbaled");
                    }

                    // When locking is not allowed, each held engine wake lock is released and
                    // immediately acquired again.
                    if (SipdroidEngine.pwl != null & !SipdroidEngine.allowLock) {
                        for (PowerManager.WakeLock pwl : SipdroidEngine.pwl) {
                            if (pwl != null && pwl.isHeld()) {
                                pwl.release();
                                pwl.acquire();
                            }
                        }
                    }

                } else if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    mHandler.sendEmptyMessageDelayed(1, 3000);
                } else if (intentAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                        && mContext.getSharedPreferences("com.galroro.holo_preferences", 0)
                                .getBoolean("selectwifi", false)) {
                    WifiManager wm = (WifiManager) mContext
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    String activeSSID = null;
                    if (wi != null)
                        activeSSID = wi.getSSID();
                    // getSSID may return the name wrapped in quotes, so they are stripped;
                    // configured SSIDs are compared below with the quotes added back.
                    if (activeSSID != null && activeSSID.length() > 1
                            && activeSSID.startsWith("\"") && activeSSID.endsWith("\""))
                        activeSSID = activeSSID.substring(1, activeSSID.length() - 1);
                    List<ScanResult> scanResults = wm.getScanResults();
                    List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
                    if (configurations != null) {
                        WifiConfiguration bestConfig = null;
                        WifiConfiguration maxConfig = null;
                        WifiConfiguration activeConfig = null;
                        // maxConfig ends as the configured network with the highest priority, and
                        // activeConfig as the one matching the current SSID.
                        for (WifiConfiguration wc : configurations) {
                            if (maxConfig == null || wc.priority > maxConfig.priority) {
                                maxConfig = wc;
                            }
                            if (wc.SSID != null && wc.SSID.equals("\"" + activeSSID + "\""))
                                activeConfig = wc;
                        }
                        ScanResult bestScan = null;
                        ScanResult activeScan = null;
                        // bestScan is the strongest scan result whose SSID is configured, and
                        // activeScan is the result for the current network.
                        if (scanResults != null)
                            for (ScanResult scan : scanResults)
                                for (WifiConfiguration wc : configurations)
                                    if (wc.SSID != null
                                            && wc.SSID.equals("\"" + scan.SSID + "\"")) {
                                        if (bestScan == null || scan.level > bestScan.level) {
                                            bestScan = scan;
                                            bestConfig = wc;
                                        }
                                        if (wc == activeConfig)
                                            activeScan = scan;
                                    }
                        // Switches only to a network of different priority that is more than 1.5
                        // times stronger and above 22. Example: active at -83 dBm gives 15 and
                        // best at -60 dBm gives 27; 27 exceeds both 22.5 and 22, so it switches.
                        if (bestConfig != null && (activeConfig == null || bestConfig.priority != activeConfig.priority)
                                && asu(bestScan) > asu(activeScan) * 1.5 && (activeSSID == null || activeScan != null) && asu(bestScan) > 22) {
                            Log.i("SipUA:", "changing to " + bestConfig.SSID);
                            if (activeSSID == null || !activeSSID.equals(bestScan.SSID))
                                wm.disconnect();
                            // Raising the target above the highest configured priority and
                            // enabling it with disableOthers=true makes the supplicant prefer it.
                            // The disconnect and reconnect happen only when the SSID actually
                            // changes.
                            bestConfig.priority = maxConfig.priority + 1;
                            wm.updateNetwork(bestConfig);
                            wm.enableNetwork(bestConfig.networkId, true);
                            wm.saveConfiguration();

                            if (activeSSID == null || !activeSSID.equals(bestScan.SSID))
                                wm.reconnect();
                        } else if (activeScan != null && asu(activeScan) < 15) {
                            wm.disconnect();
                            wm.disableNetwork(activeConfig.networkId);
                            wm.saveConfiguration();
                        }
                    }
                }
            } else {
                Bundle b = intent.getExtras();
                if (b != null )
                    if (b.keySet() != null) {
                        Log.d("DEBUG", String.format(Locale.US, "CONNECTIVITY_CHANGE:%s",b.keySet().toString()));
                    }
                // The network type name (e.g. WIFI or MOBILE) is stored in the "connection_type"
                // preference, and the state name is passed to networkStatusChanged.
                if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    String type = info.getTypeName(); //will be as WIFI/MOBILE/VPN/etc
                    Prefs.storePrefString(context,"connection_type",type);
                    String conn = Prefs.getPrefString(context,"connection_type","WIFI");

                    Log.i("SipUA:","Connected as:" + conn);
                    networkStatusChanged(context, info.getState().toString());
                } else if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    // Without network info, the no-connectivity flag maps to DISCONNECTED or
                    // CONNECTED.
                    boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    Log.d("DEBUG", String.format(Locale.US, "noConnectivity:%b!!!", noConn));
                    networkStatusChanged(context, noConn ? DetailedState.DISCONNECTED.toString() : DetailedState.CONNECTED.toString());
                } else {
                    Log.d("DEBUG", "no noConnectivity");
                }
            }
        }
    }


    /**
     * Maps the TelephonyManager call state to "IDLE", "OFFHOOK" or "RINGING". A null context or an
     * unknown value returns oldState unchanged.
     */
    private static String getPhoneStateString(Context context, String oldState) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tm.getCallState();
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                return "IDLE";
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                return "OFFHOOK";
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                return "RINGING";
            }
        }
        return oldState;
    }

    public static boolean checkForTooOftenReRegisters(String reason) {
        return true;
    }

    private int oldLevel = -1;

    public static String getServiceId(Context context) {
        SipManager.getInstance();
        // Produces "pid:<n>" from the SIP service's process id.
        String sid = String.format(Locale.US, "pid:%d", SipManager.sipServicePid(context));
        return sid;
    }

    /**
     * Looks up the user by id, then loads the picture named "circle_600px_" plus the avatar from
     * "/avatars/".
     */
    public static void preFetchMatchCircledAvatar(Context context, String matchId) {
        UserManager um = UserManager.getInstance();
        Person p = um.getUserById(matchId, getHttpLoader());

        ImageManager mi = new ImageManager(mContext, getHttpLoader());
        mi.readPict("circle_600px_" + p.getAvatar(), false, "/avatars/");
    }

    /**
     * Runs the avatar prefetch in doInBackground with params[0] as the user id; the result is
     * always null.
     */
    public static class PreFetchMatchCircledAvatarTask
            extends AsyncTask<String, Void, String> {

        private String matchUserId;

        @Override
        protected String doInBackground(String... params) {
            this.matchUserId = params[0];
            Receiver.preFetchMatchCircledAvatar(Receiver.mContext, this.matchUserId);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // do nothing
        }
    }

    /**
     * True only for the exact DISCONNECTED status; a "SOCKET_DISCONNECTED" status yields false.
     */
    public static boolean networkIsDisconnected() {
        return DetailedState.DISCONNECTED.toString().equals (lastNetworkStatus);
    }


    /**
     * A non-zero current status is saved as "last_online_status" before being overwritten.
     * Example: status 2 when the link drops gives a stored 2 and a status set to 0; on reconnect
     * the status is 0, so it is not saved, and 2 is read back and restored.
     */
    static void onNetworkChangedUpdateUI(Context context, boolean isConnected) {
        Log.i("STATUS","onNetworkChangedUpdateUI: %d %b", myStatusBeforeDisconnect, isConnected);
        if (0 != HttpLoader.get_status()) {
            myStatusBeforeDisconnect = HttpLoader.get_status();
            Prefs.storePrefInt(context,"last_online_status", myStatusBeforeDisconnect);
        }
        int statusToSetNumber;
        String reason = String.format(Locale.US, "onNetworkChangedUpdateUI networkOn:%b", isConnected);
        if (isConnected) {
            myStatusBeforeDisconnect = Prefs.getPrefInt(context, "last_online_status", 0);
            statusToSetNumber = myStatusBeforeDisconnect;

            boolean isGPS = false;
            int intTimeOut = 0;
            // Reconnecting also asks for a network-provider location update with timeout 0.
            startLocationUpdate(context,isGPS,intTimeOut);
        } else {
            statusToSetNumber = 0;
        }

        HttpLoader.set_status(statusToSetNumber, reason);
        HttpLoader.storeUserStatus(context, statusToSetNumber);
    }

    public static void updateUIAfterNetworkOn(Context context, boolean isConnected) {
    }

    /**
     * Broadcasts LOCATION_ACTION with action "start update", the provider choice and the timeout
     * in seconds.
     */
    public static void startLocationUpdate(Context context,boolean isGPS,int intTimeOut) {
        Intent i = new Intent("com.galroro.action.LOCATION_ACTION");
        i.putExtra("action", "start update");
        i.putExtra("useGps", isGPS);
        i.putExtra("timeoutSeconds", intTimeOut);

        context.sendBroadcast(i);
    }

    /**
     * Work happens only when the status changes, and lastNetworkStatus is updated before any
     * branch. DISCONNECTED with a working connection returns early, but the stored status still
     * becomes DISCONNECTED, so the next CONNECTED triggers a re-registration.
     */
    public static void networkStatusChanged(Context context, String currentStatus) {
        if (!Receiver.lastNetworkStatus.equals(currentStatus)) {
            String oldStatus = Receiver.lastNetworkStatus;
            Receiver.lastNetworkStatus = currentStatus;
            boolean isSocket = false;
            
            Log.i("SOCKET","Connectivity changed to:" + currentStatus);
            
            // A socket-level disconnect updates the status and stops connections, but unlike the
            // DISCONNECTED branch it does not cancel a running call.
            if ("SOCKET_DISCONNECTED".equals(currentStatus)) {
                Log.i("DEBUG", "Network is DISconnected by socket!!!");
                int iconRed = getIconIfAllowed(2130839652);
                isSocket = true;
                networkDisconnectedUpdate(context, iconRed, isSocket);
            } else if (DetailedState.DISCONNECTED.toString().equals(currentStatus)) {
                // AsyncTasks, while executing, do not care about ConnectivityManager statuses :( .
                boolean hasInternetConnection = HttpLoader.hasActualConnection(context);
                if (hasInternetConnection) {
                    Log.i("DEBUG", "Network is DISconnected - but still has actual connection, ignored");
                    return;
                }
                Log.i("DEBUG", "Network is DISconnected by notification!!!");
                int iconRed = getIconIfAllowed(2130839652);
                networkDisconnectedUpdate(context, iconRed, isSocket);
                if (Receiver.call_state != UserAgent.IDLE) {
                    CancelCall();
                }
            } else if (DetailedState.CONNECTED.toString().equals(currentStatus)) {
                // Re-registration runs through ReRegisterTask so the blocking work is done in the
                // task's doInBackground.
                doReRegisterTask(context, "Network is connected!!!");
            } else {
                Log.i("DEBUG", "Unknown state: " + (currentStatus == null ? "null" : currentStatus));
            }

        }
    }

    public static void SetContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Cancel the running call
     */
    private static void CancelCall() {
        if (mContext != null) {
            Context ctx = Receiver.mContext;
            if (ccCall != null) {
                Receiver.stopRingtone();
                ccCall.setState(Call.State.DISCONNECTED);
                if (ccCall.base == 0) ccCall.base = SystemClock.elapsedRealtime();
            }
            Receiver.engine(ctx).rejectcall();
            Toast.makeText(ctx, ctx.getString(2131230947), Toast.LENGTH_LONG).show();


        }
    }

    /**
     * Creates a new task per call. The reason string becomes reason[0] in doInBackground.
     */
    public static void doReRegisterTask(Context context, String reason) {
        ReRegisterTask a = new ReRegisterTask(context);
        a.execute(reason);
    }

    static class ReRegisterTask extends GalroroTask<String, Void, Void> {

        private Context context;

        public ReRegisterTask(Context context) {
            this.context = context;        
        }

        @Override
        protected Void doInBackground( String... reason) {
            return doOnConnectedReRegister(this.context, reason[0]);
        }
    }

    /**
     * Broadcasts a re-read of the UI data, halts SIP connections, posts the type-5 status
     * notification and clears pending re-registration alarms. Exceptions from stopConnections are
     * printed, and the rest still runs.
     */
    private static void networkDisconnectedUpdate(Context context, int icon, boolean isSocket) {
        Receiver.setNeedReReadUiData(true, true);
        //we also need service to think that we disconnected !!

        try {
            Receiver.stopConnections(context);
        } catch(Exception ex ) {
            ex.printStackTrace();
        }
        Receiver.onText(5, context.getString(2131230947) , getIconIfAllowed(icon), 0);
 
        //here we have disconnect
        Receiver.cancelReRegister();
    }

    /**
     * Clearing expire_time lets the next reRegister schedule any time without being skipped. Only
     * the two one-shot alarms and the SIP keepalive alarm are cancelled. mContext must be
     * non-null.
     */
    static void cancelReRegister() {
        expire_time = 0;
        Log.e("SOCKET", "cancelReRegister expire_time set to:%d", expire_time);
        setNeedWwwReRegister(true);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent sender = getPendingIntentOneShotAlarm2(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentOneShotAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentSipKeepaliveReregisterAlarm(mContext);
        if( sender != null )
            am.cancel(sender);
    }

    /**
     * Halts connections and waits 500 ms. If the last login failed, it logs in again and stops
     * unless the result is OK. It then schedules the re-registration. The return value is always
     * null.
     */
    public static Void doOnConnectedReRegister(Context context, String reason) {
        stopConnections(context);
        try {
            Thread.sleep(500);
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }
        
        Log.i("DEBUG", "doOnConnectedReRegister:" + reason);

        if (HttpLoader.getLoginFailed(context)) {
            Log.i("DEBUG", "HttpLoader.getLoginFailed=true");
            HttpLoader.LoginStatus status = doRelogin(context);
            if( status != HttpLoader.LoginStatus.OK ) {
                return null;
            }
        }
        Receiver.doDisconnectReRegister(context, reason);
        return null;
    }

    /**
     * The register counter is reset, then reRegister(11) sets the OneShotAlarm 1 s out;
     * expire_time was cleared by stopConnections, so the request is not skipped.
     */
    public static void doDisconnectReRegister(Context context, String reason) {
        if (context != null) {
            engine(context).resetRegCount();
            int secondsToReRegister = 1;
            Log.i("SOCKET", "setting re-reg timeout: %d", secondsToReRegister);
            Receiver.reRegister(secondsToReRegister + 10, reason);
        }
    }

    /**
     * Unlike reRegister, this sets no alarm and ignores doSipReRegister; it records the reason and
     * calls expire on the engine immediately.
     */
    public static void directReRegister(Context context, String reason) {
        ReRegReason = reason;
        engine(context).expire();
    }

    /**
     * Stops any sip communication.
     */
    public static void stopConnections(Context context) {
        // Pending alarms are cleared first. engine(context) starts a new engine if none exists,
        // and exceptions while halting providers are only printed.
        Receiver.cancelReRegister();
        if (context != null) {
            try {
                for (SipProvider sip_provider : engine(context).sip_providers) {
                    if (sip_provider != null) {
                        sip_provider.haltConnections();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The token is cleared only when both flags are true, and the RE_READ_DATA_SERVICE broadcast
     * is sent only when need is true. mContext must be set.
     */
    public static void setNeedReReadUiData(boolean need, boolean clearToken) {
        if (need && clearToken) {
            Receiver.clearToken();
        }

        if( !need) return;

        Intent i = new Intent("com.galroro.action.RE_READ_DATA_SERVICE");
        mContext.sendBroadcast(i);
    }

    public static Service getService(){
        return service;
    }
    
    public static void clearToken() {
    }

    /**
     * Cancelling the call-terminate alarm removes the 45 s limit that onState set for an outgoing
     * call.
     */
    public static void ringing() {
        alarm(0, CallTerminateAlarm.class);
    }

   /**
    * Service that onText moves to the foreground with the type-5 notification; it stays null until
    * assigned.
    */
   public static Service service = null;

    /**
     * Cancels the alarm of every getPendingIntent helper in this class. It does nothing but log
     * when mContext is null.
     */
    public static void stopAlarms() {
        Log.i("SIP","Stopping all MainActivity alarms!!!");
        if( mContext == null) {
            Log.i("SIP","Context is null");
            return;
        }
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent sender = getPendingIntentOneShotAlarm2(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentLoopAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentOneShotAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentSipKeepaliveReregisterAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentKeepaliveWwwAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentOwnWifi(mContext);
        if( sender != null )
            am.cancel(sender);

        sender =  getPendingIntentLocationTimerUpdate(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentQueuedRequestAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentShutdownUIAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

        sender = getPendingIntentCallTerminateAlarm(mContext);
        if( sender != null )
            am.cancel(sender);

    }

    /**
     * Always schedules the SIP keepalive alarm 2400 s (40 minutes) out, whatever value is passed.
     */
    public static void resetReregisterAlarm( int defaultMin ) {
        Receiver.alarm(2400, SipKeepaliveReregisterAlarm.class);
    }


    /**
     * Schedules the SIP keepalive alarm 10 s from now, replacing any pending one.
     */
    public static void setReregisterAlarm() {
        Receiver.alarm(10,SipKeepaliveReregisterAlarm.class);

    }

    /**
     * Only ACTIVE counts as in call; a held call (state 4) returns false.
     */
    public static boolean inCall() {
       return Receiver.call_state == UserAgent.ACTIVE ;
    }

    public static boolean isNeedWwwReRegister() {
        return needWwwReRegister;
    }

    public static void setNeedWwwReRegister(boolean need){
        needWwwReRegister = need;       
    }


    /**
     * Logs in again with the saved login and password, the guest flag and the auto-login
     * preference (default true) as the silent-mode flag. Returns null only when the preferences
     * are missing.
     */
    public static HttpLoader.LoginStatus doRelogin(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.galroro.holo_preferences", 0);
        if (pref == null) {
            return null;
        }

        loader = Receiver.getHttpLoader();
        String username = pref.getString(Prefs.SAVED_LOGIN, "");
        String password = pref.getString(Prefs.SAVED_PASS, "");

        boolean isGuest = HttpLoader.isGuestLogin(context);
        boolean isSilentMode = Prefs.getAutoLogin(context,true);
        HttpLoader.LoginStatus loginStatus = loader.doLogin(context, username,
                password, isGuest,isSilentMode);
        return loginStatus;
    }

    private static HttpLoader loader = null;

    /**
     * Lazily creates one HttpLoader shared by every static method here.
     */
    public static HttpLoader getHttpLoader() {
        if (loader == null) {
            loader = new HttpLoader();
        }
        return loader;
    }

    /**
     * A value of 0 or less cancels the periodic location alarm instead of scheduling it.
     */
    public static void updateLocationTimerAlarm(int sec) {
        Receiver.alarm(sec, GalroroLocationPeriodical.class);
    }

    /**
     * Clears expire_time and records renew_time as sipRegisterExpires. The stored expiry is 10 s
     * early: renew_time 600 stores now + 590000 ms. The value is elapsedRealtime-based, so it is
     * meaningful only until the device restarts.
     */
    public static void resetExpireTime(int renew_time) {
        expire_time = 0;
        Log.e("SOCKET", "expire_time set to:%d", expire_time);
        if (null == mContext) {
            Log.e("DEBUG","null Receiver.mContext, can't store session expiration time!");
        } else {
            sipRegisterExpires = renew_time;
            renew_time -=10;
            long now = SystemClock.elapsedRealtime();
            long futureTime = now + renew_time * 1000;
            Prefs.storeSessionExpiresInPrefferences(mContext,futureTime);
        }
    }

    // Checks whether the UI has been shut down for more than two days
    public static void checkForTooLongInNoUIMode() {
        // "UIShutdownTS" is in seconds, and 0 means no shutdown was recorded. The check passes
        // only when more than 172800 s have passed since then.
        long value = Prefs.getPrefLong(mContext, "UIShutdownTS", 0);
        long check_ts = System.currentTimeMillis()/1000;
        final long days2 = 60*60*24*2;
        long log_out_at = value + days2;

        Log.i("NOUI","here tsNow=%d, tsEnd=%d" , check_ts, log_out_at);
        if (0 == value || check_ts <= log_out_at) {
            Log.i("NOUI","timestamp check failed");
            return;
        }

        Log.i("NOUI","There");
        mContext.getString(2131230933);
        List<Person> persons = readFaceplayUsers();

        if (persons == null ) {
            Log.i("NOUI", "No response");
            return;
        }
        String personString = "";
        String imageId = null;
        // Joins names with commas and stops once the string exceeds 20 characters. Example:
        // "Alex,Sam,Jordan" is 15 characters; adding ",Taylor" makes 22, and the loop breaks. The
        // first avatar found is kept.
        for (Person prs : persons) {
            if (imageId == null) {
                imageId = prs.getAvatar();
            }
            if (personString.length() > 0) {
                personString+=",";
            }
            personString+=prs.getName();
            if (personString.length() > 20) {
                break;
            }
        }

        if (TextUtils.isEmpty(personString)) {
            Log.i("NOUI", "Empty user");
            return;
        }

        final String notificationMessage = personString + " " + mContext.getString(2131231050);
        Log.i("NOUI","before load avatar");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ImageManager imgUman = new ImageManager(
                    mContext, getHttpLoader());
            imgUman.readPict(imageId, false, "/avatars/");
        }

        Log.i("NOUI","after load avatar");
        String activityName = FaceplayActivity.class.getName();

        // The timestamp is reset, so this notification path runs once per recorded shutdown.
        Prefs.storePrefLong(mContext, "UIShutdownTS",0);
        Log.i("NOUI","all done");
    }

    /**
     * Fetches "/facePlay.php" and returns null when the response reports an error or its
     * "response" array fails to parse; otherwise Gson maps the array to Person objects.
     */
    private static List<Person> readFaceplayUsers() {
        loader = Receiver.getHttpLoader();
        String response = loader.getHttpDataString("/facePlay.php");
        Log.i("DEBUG"," response=" + response);
        List<Person> persons = null;
        String error = Utils.checkResponseError(mContext, response);
        if( !error.equals("") ) {
            return null;
        }

        try {
            JSONObject returnedObj = new JSONObject(response);
            JSONArray arr = returnedObj.getJSONArray("response");
            Gson gson = new Gson();
            persons = gson.fromJson(arr.toString(), new TypeToken<List<Person>>() {
            }.getType());
        } catch( Exception ex) {
            ex.printStackTrace();
        }
        return persons;
    }

    public static void checkDailyCredits() {
        String today = Utils.formatSimpleDateOnly(new Date());
        // The date string is compared per calendar day, so the request runs at most once a day
        // after a success.
        String lastDate = Prefs.getPrefString(mContext, "DAILY_CREDITS_CHECKED_DATE", null);
        if (today.equals(lastDate)) {
            return;
        }

        // On the very first run, a marker value is stored; it is not a date, so the request below
        // still runs.
        if (lastDate == null) {
            Prefs.storePrefString(mContext, "DAILY_CREDITS_CHECKED_DATE", "skip_first_login_popup");
        }

        loader = Receiver.getHttpLoader();
        String response = loader.getHttpDataString("/creditsDailyBonus.php");
        Log.i("DEBUG","creditsDailyBonus.php response=%s", response);
        if( response==null) {
            return;
        }
        String value = loader.getJsonValue(response, "response");
        // The date is stored only on an "OK" response, so a failed day retries on the next call.
        if( value !=null && "OK".equals(value)) {
            Prefs.storePrefString(mContext, "DAILY_CREDITS_CHECKED_DATE", today);
        }
    }

    /**
     * Marks a web re-register as needed, posts the status notification and calls reRegister(11),
     * which sets the alarm 1 s out unless an earlier one is pending.
     */
    public static void reAuthWwwPlusSip() {
        setNeedWwwReRegister(true);
        if (mContext != null)
            Receiver.onText(5, mContext.getString(2131231021), getIconIfAllowed(2130839652),
                    0);
        reRegister(11,"Sip Keepalive Reregister Alarm");
    }

    private static boolean blockCallsStatus = true;

    /**
     * Returns at once when re-registration is disabled, there is no context, a session token is
     * already present, or there is no connection. Otherwise it polls the preferences up to 60
     * times at 500 ms, about 30 s, blocking the caller until a token appears or
     * MainActivity.isQuitted is set.
     */
    public static void waitForToken(String whereName) {

        if (!doSipReRegister) {
            return;
        }
        if (null == mContext) {
            Log.d("DEBUG", "waitForToken no mContext");
            return;
        }

        SipManager.getInstance().checkIfHasSession(mContext);


        HttpLoader.sessionToken = MainActivity.token;


        if (HttpLoader.sessionToken != null && HttpLoader.sessionToken.length() > 0) {
            return;
        }

        boolean hasConnection = HttpLoader.HasInternetConnection(mContext);
        if (!hasConnection) {
            Log.d("DEBUG", "waitForToken has no connection, HttpLoader.getLoginFailed=%b", HttpLoader.getLoginFailed(mContext));
            return;
        }

        int beforeLoop = 0;
        for (int k = beforeLoop; k < 60; k++) {
            String token = Prefs.updateTokenFromPrefferences(mContext);

            if (token != null && token.length() > 0) {
                Log.d("SESSION", "Receiver.waitForToken: token received");
                break;
            }
            if (MainActivity.isQuitted) {
                Log.d("DEBUG","waitForToken is Quitted");
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return;
    }

    /**
     * Returns 0 while doSipReRegister is false. The icon logged as green marks the network as
     * connected in onNetworkChangedUpdateUI, and any other id marks it disconnected. The id is
     * kept in LastTopBarStatusIconId. It is returned for debug users, when "ShowTopbarIcon" is
     * set, or on API 18 and later; otherwise 0.
     */
    public static int getIconIfAllowed(int icon_res) {
        if( !doSipReRegister ) {
            return 0;
        }

        Log.e("devtrace", "here");

        if (icon_res == 2130839653) {
            Log.d("dx", "============ SHOWING GREEN STATUS BAR ICON ==========");
            Log.e("dx", "Tracking GREEN STATUS icon", new RuntimeException("SIPGREEN"));
        }

        if (icon_res == 2130839651) {
            Log.d("dx", "============ SHOWING YELLOW STATUS BAR ICON ==========");
            Log.e("dx", "Tracking YELLOW STATUS icon", new RuntimeException("SIPYELLOW"));
        }

        if (icon_res == 2130839652) {
            Log.d("dx", "============ SHOWING RED STATUS BAR ICON ==========");
            Log.e("dx", "Tracking RED STATUS icon", new RuntimeException("SIPRED"));
        }

        if (mContext != null) {
            onNetworkChangedUpdateUI(mContext, icon_res == 2130839653);
        }
        LastTopBarStatusIconId = icon_res;

        Receiver.getHttpLoader();
        String userId = HttpLoader.getMyId(mContext);
        boolean isDebugUser = Utils.checkUserIsDebug(userId);
        if( isDebugUser
                || Prefs.getPrefBoolean(mContext,"ShowTopbarIcon",false)
                || Build.VERSION.SDK_INT >= 18 ) {
            return icon_res;
        }
        return 0;
    }

    public  static int LastTopBarStatusIconId = 0;

    public static BluetoothHeadset mBluetoothHeadset = null;
    public static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Below API 11 every device is treated as connected. Later versions need the headset proxy,
     * and return false until mBluetoothHeadset is set.
     */
    @SuppressLint("NewApi")
    public static boolean isBTDEviceConnected(BluetoothDevice btDevice){
        if( Build.VERSION.SDK_INT < 11 ) {
            return true;
        }

        if (mBluetoothHeadset == null) {
            return false;
        }

        int btState = mBluetoothHeadset.getConnectionState(btDevice);
        boolean connected =  (btState == BluetoothProfile.STATE_CONNECTED);
        return connected;

    }

    /**
     * Keeps mBluetoothHeadset in step with the headset profile proxy, setting it on connect and
     * clearing it on disconnect. The field is null before Honeycomb.
     */
    @SuppressLint("NewApi")
    private static BluetoothProfile.ServiceListener mProfileListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB?
                                                    new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    }:null;

    /**
     * Registration lifetime in seconds, recorded by resetExpireTime and reused by startTimers as
     * the re-register delay.
     */
    public static int sipRegisterExpires;
    public static long reregister_started;

}

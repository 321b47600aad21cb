/*
 * Controls the SIP side of the app and its session state, all through one lazily created instance.
 * The on/off switch lives in the "com.galroro.holo_preferences" file, the same file
 * MigrationManager keeps, and turning it on registers the engine reached through Receiver. Whether
 * the background service runs is found by scanning running services for its class name, and the
 * session check relies on that plus a stored expiry time and token. logout tears down the engine,
 * clears tokens, cookies, notifications and the user cache, then broadcasts a local intent; init
 * must be called before sendTokenBroadcats, which uses the stored context.
 */
package com.galroro.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.SharedPreferencesCompat;

import java.util.List;
import java.util.Locale;

public class SipManager {

    private static SipManager instance;

    /**
     * Set only by init; null until then.
     */
    private Context context;

    private boolean doServiceBinding = true;

    public static SipManager getInstance() {
        if (instance == null) {
            instance = new SipManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void checkSIPSettings(Context ctx) {
        Log.d("DEBUG", "in checkSIPSettings");

        // A null ctx skips registration silently.
        if (ctx != null) {
            Log.d("DEBUG", "about to register");
            Receiver.engine(ctx).updateDNS();
            Receiver.engine(ctx).register("initial app start register");
        }
    }

    public boolean on(Context context) {
        // Returns false until the switch has been stored.
        return context.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).getBoolean("on", false);
    }

    public void on(Context context, boolean on) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("on", on);
        SharedPreferencesCompat.apply(edit);
        // Registers only when turning on and not yet registered; turning off does not unregister
        // here.
        if (on && !Receiver.engine(context).isRegistered()) {
            Receiver.engine(context).register("initial app start register");
        }
        // The re-register flag is cleared whether the switch goes on or off.
        Receiver.setNeedWwwReRegister(false);
    }

    public static int sipServicePid(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (final ActivityManager.RunningServiceInfo service : services) {
                final String name = service.service.getClassName();
                final String className = "com.galroro.ui.RegisterService";
                // Returns the pid of the first service whose class matches, or -1 when none does.
                if (className.equals(name)) {
                    return service.pid;
                }
            }
        }

        return -1;

    }

    public boolean sipServiceIsRunning(Context ctx) {
        return (sipServicePid(ctx) > -1);
    }

    public String checkIfHasSession(Context context) {
        String userId = null;
        
        if (sipServiceIsRunning(context)) {
            long mExpireTime = Prefs.getSessionExpiresFromPrefferences(context);
            long now = SystemClock.elapsedRealtime();
            Log.d("DEBUG", String.format(Locale.US, "Checking session expiration now=%d vs expires=%d, diff=%d", now, mExpireTime, (now - mExpireTime)));
            // The expiry is compared with elapsedRealtime, so it must be stored as time since
            // boot; for example now=5000 and expires=6000 passes, now=7000 does not.
            if (now <= mExpireTime) {
                String token = Prefs.updateTokenFromPrefferences(context);
                
                // A null or empty token leaves userId null, the same result as no running service
                // or an expired session.
                if (token != null && token.length() != 0) {
                    MainActivity.token = token;
                    userId = Prefs.getUserIdFromPrefferences(context);
                }
            }
        }
        return userId;
    }

    public void sendTokenBroadcats() {
        if (!doServiceBinding) {
            Intent i = new Intent("com.galroro.action.GET_TOKEN");
            context.sendBroadcast(i);
        }
    }

    public void stopSip(Context ctx) {
        // Clears the engine reference last, after it is stopped and its alarms cancelled.
        Receiver.StopEngine();
        Receiver.stopAlarms();
        Receiver.resetExpireTime(0);
        Receiver.mSipdroidEngine = null;
    }

    public void logout(Context context) {
        stopSip(context);
        // Blocks further HTTP calls and drops cookies before the token is cleared.
        HttpLoader.setHttpAllowed(false);
        HttpLoader.resetReRegisterTimestamps(context);
        HttpLoader.clearCookies();
        HttpLoader.fb_cookies = null;
        MainActivity.token = "";
        Prefs.storeTokenInPrefferences(context, "");
        StatusBarNotificationManager.clearAllNotifications(context);
        
        UserManager.getInstance().clearUsers();
        UserManager.getInstance().userListLoaded = false;
        UserManager.getInstance().friendsReaded = false;

        // Stored credentials are cleared only when the forced logout reason equals "Account is
        // removed"; any other reason keeps them for the next login.
        String initiator = Prefs.FORCED_LOGOUT_REASON;
        if ("Account is removed".equals(initiator)) {
            // account removed: forget stored credentials
            Prefs.clearCredentials(context);
        }

        LocalChatManager.subscribedListCache = "";
        Broadcasts.broadcastLocalIntent(context, "home_action", 1001);
    }

    public void stopSipHighLevel(Context context) {
        // logout already runs stopSip, so the four Receiver calls below repeat that same teardown
        // before the final broadcast.
        SipManager.getInstance().logout(context);
        Receiver.StopEngine();
        Receiver.stopAlarms();
        Receiver.resetExpireTime(0);
        Receiver.mSipdroidEngine = null;
        Receiver.onText(5, null, 0, 0L);
        Broadcasts.broadcastLocalIntent(context, "app_action", 10001);
    }

}

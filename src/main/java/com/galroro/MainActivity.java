package com.galroro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galroro.billing.IabHelper;
import com.galroro.billing.IabResult;
import com.galroro.billing.Purchase;
import com.galroro.classes.Person;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.PushManager;
import com.galroro.manager.RetryManager;
import com.galroro.manager.SipManager;
import com.galroro.manager.UiManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.SharedPreferencesCompat;
import com.galroro.util.Utils;
import com.galroro.web.retry.SendCreditPurchasedClass;
import com.galroro.web.retry.SendProfileTask;
import com.galroro.widget.SuperConvertPopup;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The hub after login. It has no screen of its own: it turns SIP on, keeps the FCM token and the
 * billing helper, hands a social signup's avatar and birthday to the server, catches up on offline
 * data and opens the first screen. It stays below the screens it opens; when they have all closed
 * it closes too, going back to the splash after a logout.
 */
public class MainActivity extends Activity implements SuperConvertPopup.MarketPurchaseHandler {

    public static String token = "";
    public static String cgmRegid = null;
    /** Sender part of upstream FCM addresses; the push server replacement ignores it. */
    public static String SENDER_ID = "galroro";
    public static String GCM_TAG = "FCM";
    /** Avatar URL and birthday of a social signup, sent once the new account is logged in. */
    public static String imageToSet = null;
    public static String birthdayToSet = null;
    public static boolean isQuitted = false;
    /** Lets a known user in without a server when the login finds no connection. */
    public static boolean dontQuitOnFailedLogin = false;
    public static IabHelper mBillingHelper = null;

    private static MainActivity instance = null;

    private static final int PURCHASE_REQUEST = 10001;
    private static final String BILLING_PUBLIC_KEY = "";

    /** The credits total from a purchase report is the balance SuperConvertPopup reads. */
    private final BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences.Editor editor = Prefs.getSettings(context).edit();
            editor.putInt("credits", intent.getIntExtra("faceplay_payment", 0));
            SharedPreferencesCompat.apply(editor);
        }
    };

    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure() || purchase == null) {
                Log.i("BILLING", "purchase not made: %s", result.getMessage());
                Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            String url = String.format(Locale.US, "/creditsPurchased.php?sku=%s&order=%s&token=%s",
                    urlEncode(purchase.getSku()), urlEncode(purchase.getOrderId()), urlEncode(purchase.getToken()));
            RetryManager.getInstance().sendOrRetry(new SendCreditPurchasedClass(getApplicationContext(), url));
            if (mBillingHelper != null) {
                mBillingHelper.consume(purchase);
            }
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    public static boolean isMainLoaded() {
        return instance != null;
    }

    public static Intent getGalroroLaunchIntent(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Receiver.mContext == null) {
            Receiver.mContext = getApplicationContext();
        }
        token = Prefs.getTokenFromPreferences(this);
        if (TextUtils.isEmpty(token)) {
            // nobody is logged in (e.g. a notification after a logout): the splash logs in first
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        instance = this;
        UiManager.isInGalroro = true;

        SipManager.getInstance().on(this, true);
        Receiver.startLocationUpdate(getApplicationContext(), false, 0);
        storeFcmToken();
        startBilling();
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentReceiver, new IntentFilter("faceplay_payment"));

        sendSocialSignupData(getApplicationContext());
        PushManager.doProcessOfflineData();

        openFirstScreen();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every screen opened from here has closed: after a logout the splash comes back, else the
        // app closes.
        if (TextUtils.isEmpty(token)) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBillingHelper == null || !mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            UiManager.isInGalroro = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentReceiver);
            if (mBillingHelper != null) {
                mBillingHelper.dispose();
                mBillingHelper = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void buyCredits(String productId) {
        if (mBillingHelper == null) {
            Utils.showAlert(getApplicationContext(), R.string.app_name, R.string.request_failed);
            return;
        }
        if (!mBillingHelper.mAsyncInProgress) {
            mBillingHelper.launchPurchaseFlow(this, productId, PURCHASE_REQUEST, purchaseFinishedListener);
        }
    }

    /** The FCM token goes where the push code reads it: "<user id>_registration_id" in this class's prefs file. */
    private void storeFcmToken() {
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(fcmToken)) {
            return;
        }
        cgmRegid = fcmToken;
        SharedPreferences.Editor editor = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putString(HttpLoader.getMyId(this) + "_registration_id", fcmToken);
        editor.putString("appVersion", Utils.getVersion(this));
        SharedPreferencesCompat.apply(editor);
    }

    private void startBilling() {
        final IabHelper helper = new IabHelper(this, BILLING_PUBLIC_KEY);
        mBillingHelper = helper;
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e("BILLING", "setup failed: %s", result.getMessage());
                    if (mBillingHelper == helper) {
                        helper.dispose();
                        mBillingHelper = null;
                    }
                }
            }
        });
    }

    /** Birthday and avatar of a social signup; each is sent once. */
    private static void sendSocialSignupData(final Context ctx) {
        final String image = imageToSet;
        String birthday = birthdayToSet;
        imageToSet = null;
        birthdayToSet = null;
        if (!TextUtils.isEmpty(birthday)) {
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("birthday", birthday));
            data.add(new BasicNameValuePair("age", Utils.getAgeFromBirthday(birthday)));
            RetryManager.getInstance().sendOrRetry(new SendProfileTask(ctx, data, null));
        }
        if (!TextUtils.isEmpty(image)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAvatar(ctx, image);
                }
            }).start();
        }
    }

    /** Fetches the picture at imageUrl and uploads it as the avatar, as the profile editor does. */
    private static void uploadAvatar(Context ctx, String imageUrl) {
        File file = new File(ctx.getCacheDir(), "social_avatar.jpg");
        try {
            InputStream in = new URL(imageUrl).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("MAIN", "social avatar not fetched: %s", e.toString());
            return;
        }
        HttpLoader loader = new HttpLoader();
        String json;
        try {
            json = loader.uploadFileApache("/PM/avatarNew.php", file, HttpLoader.getMyId(ctx), null, "file", null);
        } catch (Exception e) {
            Log.e("MAIN", "social avatar not uploaded: %s", e.toString());
            return;
        }
        if (loader.checkStatus(json, "success", "true")) {
            String avatar = loader.getJsonValue(json, "file");
            if (avatar.startsWith("/avatars/")) {
                avatar = avatar.substring("/avatars/".length());
            }
            UserManager um = UserManager.getInstance();
            Person me = um.getPersonFromLoginJson(ctx);
            if (me != null) {
                me.setAvatar(avatar);
                um.updateLoginJsonFromPerson(ctx, me);
            }
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("avatar", avatar);
            Broadcasts.broadcastLocalIntent(ctx, "userinfo_action", 3004, extras);
        }
        file.delete();
    }

    /** Messages when a notification asked for them, else the last screen, else Faceplay. */
    private void openFirstScreen() {
        Intent next;
        if (getIntent() != null && getIntent().hasExtra("HasMessages")) {
            next = new Intent(this, MessagesActivity.class);
            next.putExtra("HasMessages", "true");
        } else {
            next = new Intent(this, lastScreen());
        }
        startActivity(next);
    }

    private Class<?> lastScreen() {
        String last = Prefs.getLastActivityInPrefferences(this);
        if ("ChatActivity".equals(last)) {
            // MessagesActivity reopens the last chat itself
            return MessagesActivity.class;
        }
        if (!TextUtils.isEmpty(last)) {
            try {
                Class<?> cls = Class.forName(MainActivity.class.getPackage().getName() + "." + last);
                if (Activity.class.isAssignableFrom(cls) && cls != MainActivity.class && cls != SplashActivity.class) {
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                Log.e("MAIN", "unknown last activity %s", last);
            }
        }
        return FaceplayActivity.class;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}

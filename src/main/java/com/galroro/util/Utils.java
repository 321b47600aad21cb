package com.galroro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.crash.FirebaseCrash;
import com.yalantis.ucrop.UCrop;
import com.galroro.ChatActivity;
import com.galroro.InCallActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.classes.CityCountry;
import com.galroro.classes.Person;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.SipManager;
import com.galroro.sip.Receiver;
import com.galroro.web.retry.BasicWebTask;
import com.galroro.widget.AniImageView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the whole app: dates as the server writes them, replies and alerts, images,
 * navigation, files and city lookups.
 */
public class Utils {

    /** Dates the server sends and the app stores, e.g. "2016-02-26 20:37:00". */
    private static final String SIMPLE_DATE = "yyyy-MM-dd HH:mm:ss";
    /** Same as SIMPLE_DATE with the zone offset, e.g. "2016-02-26 20:37:00+0100". */
    private static final String SIMPLE_DATE_TZ = "yyyy-MM-dd HH:mm:ssZ";
    private static final String SIMPLE_DATE_ONLY = "yyyy-MM-dd";

    private static Context appContext;
    private static int startedActivities = 0;

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    // ------------------------------------------------ session -----------------------------------------------------

    public static void processSessionStart(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            Log.i("SESSION", "session start in %s", activity.getClass().getSimpleName());
        }
    }

    public static void processSessionEnd(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            Log.i("SESSION", "session end in %s", activity.getClass().getSimpleName());
        }
    }

    public static void processSessionDestroy(Activity activity) {
        Log.d("SESSION", "destroyed %s, started activities %d", activity.getClass().getSimpleName(), startedActivities);
    }

    public static void reportPressed(Context ctx, String what) {
        Log.i("PRESSED", "%s", what);
    }

    public static void uploadStackTrace(String message) {
        Exception e = new Exception(message);
        Log.e("STACK", message, e);
        FirebaseCrash.report(e);
    }

    // ------------------------------------------------ texts and hashes --------------------------------------------

    public static String md5diggest(String text) {
        if (text == null) {
            text = "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        return md5diggest(bytes, bytes.length);
    }

    public static String md5diggest(byte[] buffer, int size) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer, 0, size);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** MD5 of the device's ANDROID_ID: 32 hex characters, the same on every call. */
    public static String getDeviceIdHash(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5diggest((androidId == null ? "" : androidId) + ctx.getPackageName());
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 6 to 64 characters without white space. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 64 && !password.matches(".*\\s.*");
    }

    public static String getLatLonStr(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static String getVersion(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        return pi != null && pi.versionName != null ? pi.versionName : "";
    }

    public static int getVersionCode(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        return pi != null ? pi.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------ server replies ----------------------------------------------

    /**
     * Value of key in a JSON object as text (objects and arrays as their JSON), or null when the text
     * is no JSON object or lacks the key.
     */
    public static String getJsonValue(String json, String key) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            Object value = new JSONObject(json).opt(key);
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
            return value.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * "" for a {response: ...} reply; the error text of an {error: ...} reply; for an empty reply
     * the request-failed text; any other reply is itself the error. Never null.
     */
    public static String checkResponseError(Context ctx, String resp) {
        if (TextUtils.isEmpty(resp)) {
            return ctx != null ? ctx.getString(R.string.request_failed) : "request failed";
        }
        try {
            Object value = new JSONTokener(resp).nextValue();
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                if (obj.has("error")) {
                    String error = obj.optString("error");
                    return TextUtils.isEmpty(error) ? resp : error;
                }
                if (obj.has("response")) {
                    return "";
                }
            }
        } catch (JSONException e) {
            // not JSON: the text itself is the error
        }
        return resp;
    }

    public static boolean toastFromJsonResponse(Context ctx, HttpLoader loader, String resp) {
        return toastFromJsonResponse(ctx, loader, resp, null, null);
    }

    /**
     * Toasts okText (or the reply's plain "response" text) on success, failText with the error
     * otherwise. Returns whether the reply was a success.
     */
    public static boolean toastFromJsonResponse(Context ctx, HttpLoader loader, String resp, String okText, String failText) {
        String error = checkResponseError(ctx, resp);
        boolean ok = error.length() == 0;
        String text;
        if (ok) {
            text = okText;
            if (text == null) {
                String value = getJsonValue(resp, "response");
                if (value != null && !value.startsWith("{") && !value.startsWith("[")) {
                    text = value;
                }
            }
        } else {
            text = TextUtils.isEmpty(failText) ? error : failText + ": " + error;
        }
        if (ctx != null && !TextUtils.isEmpty(text)) {
            showToast(ctx, text);
        }
        return ok;
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void showToast(final Context ctx, final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A dialog on a running activity, a toast on any other context. */
    public static void showAlert(final Context ctx, final String title, final String message) {
        if (ctx == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
                    new AlertDialog.Builder(ctx)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    Toast.makeText(ctx, TextUtils.isEmpty(title) ? message : title + ": " + message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void showAlert(Context ctx, String message) {
        if (ctx != null) {
            showAlert(ctx, ctx.getString(R.string.app_name), message);
        }
    }

    public static void showAlert(Context ctx, int titleId, int messageId) {
        if (ctx != null) {
            showAlert(ctx, ctx.getString(titleId), ctx.getString(messageId));
        }
    }

    public static void showAlert(Context ctx, int messageId) {
        showAlert(ctx, R.string.app_name, messageId);
    }

    /**
     * "no avatar" is the server's answer to a user without a picture: the profile editor opens to
     * set one. Returns whether the result was that answer.
     */
    public static boolean checkNoAvatar(Activity activity, String result) {
        if (!"no avatar".equals(result)) {
            return false;
        }
        if (activity != null) {
            Intent intent = new Intent(activity, ProfileEditActivity.class);
            intent.putExtra("noAvatar", true);
            activity.startActivity(intent);
        }
        return true;
    }

    /** A debug user is the logged-in user whose login JSON has a non-zero "admin". */
    public static boolean checkUserIsDebug(String userId) {
        String loginJson = HttpLoader.loginJson;
        if (TextUtils.isEmpty(loginJson) && appContext != null) {
            loginJson = Prefs.getLoginJsonFromPrefferences(appContext);
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(loginJson)) {
            return false;
        }
        try {
            JSONObject self = new JSONObject(loginJson);
            return userId.equals(self.optString("id")) && self.optInt("admin", 0) != 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isDebugUser(Context ctx, HttpLoader loader) {
        if (ctx == null) {
            return false;
        }
        if (TextUtils.isEmpty(HttpLoader.loginJson)) {
            Prefs.getLoginJsonFromPrefferences(ctx);
        }
        return checkUserIsDebug(HttpLoader.getMyId(ctx));
    }

    // ------------------------------------------------ dates ---------------------------------------------------------

    public static String formatSimpleDate(Date date) {
        return new SimpleDateFormat(SIMPLE_DATE, Locale.US).format(date);
    }

    public static String formatSimpleDateTz(Date date) {
        return new SimpleDateFormat(SIMPLE_DATE_TZ, Locale.US).format(date);
    }

    public static String formatSimpleDateOnly(Date date) {
        return new SimpleDateFormat(SIMPLE_DATE_ONLY, Locale.US).format(date);
    }

    /** Reads formatSimpleDateTz, formatSimpleDate and formatSimpleDateOnly text; null otherwise. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String format : new String[]{SIMPLE_DATE_TZ, SIMPLE_DATE, SIMPLE_DATE_ONLY}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** style 1: date and time, 2: date, 3: time. */
    public static String formatDate(Context ctx, Date date, int style) {
        if (date == null) {
            return "";
        }
        if (ctx == null) {
            return formatSimpleDate(date);
        }
        switch (style) {
            case 2:
                return DateFormat.getMediumDateFormat(ctx).format(date);
            case 3:
                return DateFormat.getTimeFormat(ctx).format(date);
            default:
                return DateFormat.getMediumDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
        }
    }

    public static String formatDate(Context ctx, String date, int style) {
        Date d = parseDate(date);
        if (d == null) {
            return date == null ? "" : date;
        }
        return formatDate(ctx, d, style);
    }

    /** The time for today's dates, the date for older ones. */
    public static String formatTime(Context ctx, String date) {
        Date d = parseDate(date);
        if (d == null) {
            return date == null ? "" : date;
        }
        return formatDate(ctx, d, DateUtils.isToday(d.getTime()) ? 3 : 2);
    }

    public static String formatTimeDiff(Context ctx, Date date) {
        return formatTimeDiff(ctx, date, new Date());
    }

    /** e.g. "5 minutes ago". */
    public static String formatTimeDiff(Context ctx, Date date, Date now) {
        if (date == null || now == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /** Whole years from from to to; 0 when either is null. */
    public static int getYearDiff(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (b.get(Calendar.MONTH) < a.get(Calendar.MONTH)
                || (b.get(Calendar.MONTH) == a.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }

    /** A birthday as "yyyy-MM-dd" (as the server keeps it) or "dd/MM/yyyy" (as the profile shows it). */
    public static Date getDateFromBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return null;
        }
        for (String format : new String[]{SIMPLE_DATE_ONLY, "dd/MM/yyyy"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(birthday.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** The age in years as text, "" when the birthday can't be read. */
    public static String getAgeFromBirthday(String birthday) {
        Date d = getDateFromBirthday(birthday);
        return d == null ? "" : String.valueOf(getYearDiff(d, new Date()));
    }

    /** Today 18 years ago: the birthday a social signup sends when it has none. */
    public static Calendar getDefaultBirtdayCalendar() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        return c;
    }

    // ------------------------------------------------ screen ------------------------------------------------------

    public static int dipToPx(Context ctx, float dip) {
        return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /** One column per 120 dp of width, at least 2. */
    public static int getGridColumnCount(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return Math.max(2, (int) (dm.widthPixels / dm.density / 120));
    }

    /** One column per 80 dp of width, at least 3. */
    public static int getGridSmallColumnCount(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return Math.max(3, (int) (dm.widthPixels / dm.density / 80));
    }

    public static void hideSoftKeyboard(Context ctx, View view) {
        if (ctx == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Stops the animations of every AniImageView under view. */
    public static void unbindAniImageView(View view) {
        if (view instanceof AniImageView) {
            ((AniImageView) view).stopAnim();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindAniImageView(group.getChildAt(i));
            }
        }
    }

    /** Drops the pictures of every ImageView under view. */
    public static void clearImage(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
            if (view instanceof AniImageView) {
                ((AniImageView) view).cleared = true;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImage(group.getChildAt(i));
            }
        }
    }

    public static int checkIfMapAvailable(Activity activity) {
        return MapsInitializer.initialize(activity);
    }

    // ------------------------------------------------ images ------------------------------------------------------

    private static Intent pickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, null);
    }

    public static void selectImageForUpload(Activity activity, int requestCode) {
        activity.startActivityForResult(pickImageIntent(), requestCode);
    }

    public static void selectImageForUpload(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickImageIntent(), requestCode);
    }

    /** With crop, asks the picker to crop to aspectX:aspectY (when set) into output (when set). */
    public static void selectImageForUpload(Fragment fragment, int requestCode, boolean crop, int aspectX, int aspectY, Uri output) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (crop) {
            intent.putExtra("crop", "true");
            if (aspectX > 0 && aspectY > 0) {
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
            }
            if (output != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            }
        }
        fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /** The camera writes to EventManager's temporary photo file. */
    public static void takePicture(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, EventManager.getTempUri());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.capture_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /** UCrop from input into output; the result comes back as UCrop.REQUEST_CROP. shape 2 crops square. */
    public static void showCropActivity(Activity activity, Uri input, Uri output, int shape) {
        UCrop uCrop = UCrop.of(input, output);
        if (shape == 2) {
            uCrop = uCrop.withAspectRatio(1, 1);
        }
        uCrop.start(activity);
    }

    public static Uri extractUriFromPickActivity(Activity activity, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).getUri();
        }
        return null;
    }

    /** A file by its path relative to external storage, e.g. /Download/notes.txt or chunk.000. */
    public static Uri getTempUri(String fileName) {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        return Uri.fromFile(new File(dir, fileName));
    }

    /**
     * The file path of a file: or content: Uri. Content without a file path is copied to a
     * temporary file whose path is returned. null when it can't be read.
     */
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme()) || ctx == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index))) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e("UTILS", "getPath query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(getTempUri(name).getPath());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            Log.e("UTILS", "getPath copy failed", e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    // ------------------------------------------------ files -------------------------------------------------------

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static void putStrToFile(String text, String path) {
        if (text == null || path == null) {
            return;
        }
        try {
            byte[] bytes = text.getBytes("UTF-8");
            storeBufferToFile(bytes, bytes.length, path);
        } catch (IOException e) {
            Log.e("UTILS", "putStrToFile failed", e);
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String getStrFromFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void storeBufferToFile(byte[] buffer, int size, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(buffer, 0, size);
        } catch (IOException e) {
            Log.e("UTILS", "storeBufferToFile failed", e);
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean removeFile(String path) {
        return path != null && new File(path).delete();
    }

    // ------------------------------------------------ navigation --------------------------------------------------

    public static void startActivity(Context ctx, Class activityClass) {
        start(ctx, new Intent(ctx, activityClass));
    }

    public static void showChat(Context ctx, String userId) {
        start(ctx, new Intent(ctx, ChatActivity.class).putExtra("userId", userId));
    }

    public static void viewProfile(Context ctx, String userId) {
        start(ctx, new Intent(ctx, ProfileViewActivity.class).putExtra("userId", userId));
    }

    /** Starts the intent, in a new task when ctx is not an Activity. */
    private static void start(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the call screen and asks the server to wake the callee (/v2/call.php); its call_ready
     * push then makes the call screen dial (call_action 2).
     */
    public static void callToUser(Activity activity, Person person) {
        if (activity == null || person == null || TextUtils.isEmpty(person.getId())) {
            return;
        }
        Receiver.callRecepientId = person.getId();
        SipManager.getInstance().on(activity.getApplicationContext(), true);
        activity.startActivity(new Intent(activity, InCallActivity.class));
        RetryManager.getInstance().sendOrRetry(new BasicWebTask("/v2/call.php?to=" + person.getId()));
    }

    /** Dials target (a user id or an extension) on the SIP engine. */
    public static void sipCall(Activity activity, Context ctx, String target) {
        if (ctx == null) {
            ctx = activity.getApplicationContext();
        }
        Log.i("SIP", "calling %s", target);
        Receiver.engine(ctx).call(target, false);
    }

    // ------------------------------------------------ cities ------------------------------------------------------

    public static String getCityFromAddr(Address addr) {
        if (!TextUtils.isEmpty(addr.getLocality())) {
            return addr.getLocality();
        }
        if (!TextUtils.isEmpty(addr.getSubAdminArea())) {
            return addr.getSubAdminArea();
        }
        return addr.getAdminArea();
    }

    private static String cityCacheKey(double lat, double lon, Locale locale) {
        return String.format(Locale.US, "city_cache_%s_%.3f_%.3f", locale == null ? "" : locale.toString(), lat, lon);
    }

    public static CityCountry getCachedCityCountry(Context ctx, double lat, double lon, Locale locale) {
        String json = Prefs.getPrefString(ctx, cityCacheKey(lat, lon, locale), null);
        if (json == null) {
            return null;
        }
        try {
            return new CityCountry(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static void updateCityCounryCache(Context ctx, double lat, double lon, Locale locale, CityCountry cc) {
        if (cc != null) {
            Prefs.storePrefString(ctx, cityCacheKey(lat, lon, locale), cc.getJsonString());
        }
    }

    /**
     * City and country at lat/lon in the device's language (cache, then Geocoder). When nothing is
     * found: a CityCountry with defaultCity as its city, or null when defaultCity is null.
     */
    public static CityCountry getCityCountry(Context ctx, double lat, double lon, String defaultCity) {
        CityCountry cc = null;
        if (ctx != null && !(lat == 0 && lon == 0)) {
            Locale locale = Locale.getDefault();
            cc = getCachedCityCountry(ctx, lat, lon, locale);
            if (cc == null) {
                try {
                    List<Address> addresses = new Geocoder(ctx, locale).getFromLocation(lat, lon, 1);
                    if (addresses != null && addresses.size() > 0) {
                        cc = new CityCountry(addresses.get(0));
                        updateCityCounryCache(ctx, lat, lon, locale, cc);
                    }
                } catch (Exception e) {
                    Log.e("UTILS", "geocoder failed: %s", e.toString());
                }
            }
        }
        if (cc == null && defaultCity != null) {
            cc = new CityCountry();
            cc.city = defaultCity;
        }
        return cc;
    }

    /** The city at lat/lon, "" when unknown. */
    public static String getCity(Context ctx, double lat, double lon) {
        CityCountry cc = getCityCountry(ctx, lat, lon, "");
        return cc.city == null ? "" : cc.city;
    }
}

package com.galroro.manager;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galroro.GalroroMockup;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.location.LocationTracker;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP client of the app server. The server is "http://" + the holo pref "ServerIp" ("host:port",
 * default 127.0.0.1:8080); the "SSL" methods go to the same plain HTTP server. The session travels
 * as the cookie PHPSESSID=sessionToken.
 */
public class HttpLoader {

	public enum LoginStatus {
		OK, NoConnection, EmptyServerResponse, BadCredentials
	}

	public interface HasUpdateProgress {
		boolean updateProgress(int percent);
	}

	public interface StreamHandler {
		void handle(InputStream is, int contentLength);
	}

	public static String sessionToken = "";
	public static String userId = "";
	public static String loginJson = null;
	public static long sessionExpiresTS = 0;
	public static String fb_cookies = null;

	private static final String DEFAULT_SERVER = "127.0.0.1:8080";
	private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
	private static final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
	private static volatile boolean httpAllowed = true;
	private static int status = 0;

	private final String baseUrl;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private int timeOutMs = 30000;
	private boolean noCredentials = false;
	private String filenameVar = "file";
	private int lastStatusCode = 0;
	private String lastStatusString = "";
	private String failureReason = "";
	public long lastContentLength = 0;

	public HttpLoader() {
		this(null);
	}

	/**
	 * baseUrl null means the app server of the "ServerIp" setting.
	 */
	public HttpLoader(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	// ---- server, context, session ----

	private static Context appContext() {
		Context c = GalroroMockup.getInstance();
		return c != null ? c : Receiver.mContext;
	}

	/**
	 * "http://host:port" of the app server, read from the setting at each call.
	 */
	public static String getServer() {
		String ip = Prefs.getServerIPFromPrefferences(appContext());
		return "http://" + (TextUtils.isEmpty(ip) ? DEFAULT_SERVER : ip);
	}

	private String urlOf(String path) {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return (baseUrl != null ? baseUrl : getServer()) + path;
	}

	public static String getMyId(Context ctx) {
		if (ctx == null) {
			return userId == null ? "" : userId;
		}
		return Prefs.getPrefString(ctx, "session_user_id", "");
	}

	/**
	 * Suffix of the per-user preference keys: "_<id>", or "" without a user.
	 */
	public static String getMyIdSuffix(Context ctx) {
		String id = getMyId(ctx);
		return TextUtils.isEmpty(id) ? "" : "_" + id;
	}

	public static String getLoginJson(Context ctx) {
		return Prefs.getLoginJsonFromPrefferences(ctx);
	}

	public static boolean isGuestLogin(Context ctx) {
		return Prefs.getPrefBoolean(ctx, "IS_GUEST_LOGIN", false);
	}

	public static boolean getLoginFailed(Context ctx) {
		return Prefs.getPrefBoolean(ctx, "PREF_LOGIN_FAILED", false);
	}

	/**
	 * While false (during a call, after logout) requests are not sent.
	 */
	public static void setHttpAllowed(boolean allowed) {
		httpAllowed = allowed;
	}

	public static void setCookiesByVal(String name, String val) {
		if (TextUtils.isEmpty(val)) {
			cookies.remove(name);
		} else {
			cookies.put(name, val);
		}
	}

	/**
	 * Drops every cookie and with them the session token.
	 */
	public static void clearCookies() {
		cookies.clear();
		sessionToken = "";
	}

	/**
	 * Forgets the session expiry mirrored from the preferences.
	 */
	public static void resetReRegisterTimestamps(Context ctx) {
		sessionExpiresTS = 0;
	}

	private static String cookieHeader() {
		StringBuilder sb = new StringBuilder();
		if (!cookies.containsKey("PHPSESSID") && !TextUtils.isEmpty(sessionToken)) {
			sb.append("PHPSESSID=").append(sessionToken);
		}
		for (Map.Entry<String, String> e : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	private static void storeCookies(HttpURLConnection c) {
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
				for (String v : h.getValue()) {
					String pair = v.split(";", 2)[0];
					int eq = pair.indexOf('=');
					if (eq > 0) {
						setCookiesByVal(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	// ---- connectivity ----

	public static boolean HasInternetConnection(Context ctx) {
		if (ctx == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * True when the app server accepts a connection.
	 */
	public static boolean hasActualConnection(Context ctx) {
		if (!HasInternetConnection(ctx)) {
			return false;
		}
		Socket s = new Socket();
		try {
			URL u = new URL(getServer());
			s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort()), 3000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- parameters and JSON ----

	public static String addUrlEcnodedParameter(String name, String val, boolean leadingAmp) {
		try {
			return (leadingAmp ? "&" : "") + name + "=" + URLEncoder.encode(val == null ? "" : val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String addBase64EcnodedParameter(String name, String val) {
		return addBase64EcnodedParameter(name, val, true);
	}

	/**
	 * The value goes out as Base64 of its UTF-8 bytes, URL-encoded.
	 */
	public String addBase64EcnodedParameter(String name, String val, boolean leadingAmp) {
		String b64 = android.util.Base64.encodeToString((val == null ? "" : val).getBytes(java.nio.charset.Charset.forName("UTF-8")),
				android.util.Base64.NO_WRAP);
		return addUrlEcnodedParameter(name, b64, leadingAmp);
	}

	/**
	 * The value of key in a JSON object as text (objects and arrays as JSON), or null.
	 */
	public String getJsonValue(String json, String key) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			return o.isNull(key) ? null : o.get(key).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean checkStatus(String json, String key, String expected) {
		String v = getJsonValue(json, key);
		return v != null && v.equals(expected);
	}

	public static boolean isASCIIString(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	// ---- settings of this loader ----

	public void setTimeOutMs(int ms) {
		timeOutMs = ms;
	}

	/**
	 * With true, no cookies (no session) are sent.
	 */
	public void setNoCredentials(boolean noCredentials) {
		this.noCredentials = noCredentials;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setFilenameVar(String name) {
		filenameVar = name;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public String getLastStatusString() {
		return lastStatusString;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public long getLastContentLength() {
		return lastContentLength;
	}

	// ---- requests ----

	private HttpURLConnection open(String path, String method) throws IOException {
		lastStatusCode = 0;
		lastStatusString = "";
		failureReason = "";
		if (!httpAllowed) {
			throw new IOException("HTTP not allowed now");
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Uri.encode(urlOf(path), ":/?#[]@!$&'()*+,;=%")).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(timeOutMs);
		c.setReadTimeout(timeOutMs);
		if (!noCredentials) {
			String cookie = cookieHeader();
			if (cookie.length() > 0) {
				c.setRequestProperty("Cookie", cookie);
			}
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			c.setRequestProperty(h.getKey(), h.getValue());
		}
		return c;
	}

	/**
	 * Reads the status and cookies; the stream of the body (the error body for 4xx/5xx), or null.
	 */
	private InputStream answer(HttpURLConnection c) throws IOException {
		lastStatusCode = c.getResponseCode();
		lastStatusString = c.getResponseMessage() == null ? "" : c.getResponseMessage();
		storeCookies(c);
		String len = c.getHeaderField("Content-Length");
		lastContentLength = len == null ? 0 : Long.parseLong(len.trim());
		return lastStatusCode >= 400 ? c.getErrorStream() : c.getInputStream();
	}

	private static String readAll(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	/**
	 * One request; body null means GET. progress gets the percent of the body written.
	 */
	private String send(String path, String method, String contentType, byte[] body, HasUpdateProgress progress)
			throws IOException {
		HttpURLConnection c = open(path, method);
		try {
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				c.setFixedLengthStreamingMode(body.length);
				OutputStream os = c.getOutputStream();
				for (int off = 0; off < body.length; off += 8192) {
					os.write(body, off, Math.min(8192, body.length - off));
					if (progress != null) {
						progress.updateProgress((int) ((off + Math.min(8192, body.length - off)) * 100L / body.length));
					}
				}
				os.close();
			}
			return readAll(answer(c));
		} finally {
			c.disconnect();
		}
	}

	/**
	 * As send, but a failure gives "" and getFailureReason tells why.
	 */
	private String sendOrEmpty(String path, String method, String contentType, byte[] body, HasUpdateProgress progress) {
		try {
			return send(path, method, contentType, body, progress);
		} catch (IOException e) {
			failureReason = e.toString();
			Log.e("HttpLoader", "%s %s failed: %s", method, path, e);
			return "";
		}
	}

	public String getHttpDataString(String path) {
		return sendOrEmpty(path, "GET", null, null, null);
	}

	public String getHttpDataStringSSL(String path) {
		return getHttpDataString(path);
	}

	public String requestDefaultSslGet(String path) throws IOException {
		return send(path, "GET", null, null, null);
	}

	public static String requestSslGet(String path) throws IOException {
		return new HttpLoader().requestDefaultSslGet(path);
	}

	/**
	 * Hands the body stream and its length to handler.
	 */
	public void requestDefaultSslGet(String path, StreamHandler handler) throws IOException {
		HttpURLConnection c = open(path, "GET");
		try {
			InputStream is = answer(c);
			if (lastStatusCode >= 400) {
				throw new IOException(lastStatusCode + " " + lastStatusString + " for " + path);
			}
			handler.handle(is, (int) lastContentLength);
			is.close();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Up to tries attempts, until a non-empty answer.
	 */
	public String requestRetryDefaultSSLGet(String path, int tries) {
		String resp = "";
		for (int i = 0; i < tries && TextUtils.isEmpty(resp); i++) {
			if (i > 0) {
				pause(500);
			}
			resp = getHttpDataString(path);
		}
		return resp;
	}

	/**
	 * A GET retried twice after a short pause while it answers nothing and the network is up.
	 */
	public String readDataWithShortDelay(Context ctx, String path) {
		String resp = getHttpDataString(path);
		for (int i = 0; i < 2 && TextUtils.isEmpty(resp) && HasInternetConnection(ctx); i++) {
			pause(300);
			resp = getHttpDataString(path);
		}
		return resp;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * GETs on a background thread; callback runs on the main thread with the body in
	 * msg.getData().getString("result").
	 */
	public void getHttpDataTask(final String path, Handler.Callback callback) {
		final Handler handler = new Handler(Looper.getMainLooper(), callback);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putString("result", getHttpDataString(path));
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}, "getHttpDataTask").start();
	}

	public String postDataStr(String path, List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			sb.append(addUrlEcnodedParameter(p.getName(), p.getValue(), sb.length() > 0));
		}
		return sendOrEmpty(path, "POST", FORM_TYPE,
				sb.toString().getBytes(java.nio.charset.Charset.forName("UTF-8")), null);
	}

	public String postDataStr(String path, List<NameValuePair> params, boolean ssl) {
		return postDataStr(path, params);
	}

	public String postDataGetResponse(String path, String name, String value) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new org.apache.http.message.BasicNameValuePair(name, value));
		return postDataStr(path, params);
	}

	// ---- uploads ----

	public String uploadFile(Context ctx, String path, String filePath, String userId, HasUpdateProgress progress) {
		try {
			return uploadFileApache(ctx, path, filePath, userId, null, progress, filenameVar);
		} catch (FileNotFoundException e) {
			failureReason = e.toString();
			return "";
		}
	}

	public String uploadFileApache(String path, File file, String userId, HasUpdateProgress progress, String fileVar,
			List<NameValuePair> extra) throws FileNotFoundException {
		return upload(path, new FileInputStream(file), file.getName(), userId, progress, fileVar, extra);
	}

	public String uploadFileApache(Context ctx, String path, String filePath, String userId, Uri uri,
			HasUpdateProgress progress, String fileVar) throws FileNotFoundException {
		return uploadFileApache(ctx, path, filePath, userId, uri, progress, fileVar, null);
	}

	/**
	 * Multipart POST: the file (from uri when given, else filePath) as field fileVar, "userId" and
	 * the extra fields.
	 */
	public String uploadFileApache(Context ctx, String path, String filePath, String userId, Uri uri,
			HasUpdateProgress progress, String fileVar, List<NameValuePair> extra) throws FileNotFoundException {
		String fileName = filePath != null ? new File(filePath).getName() : uri.getLastPathSegment();
		InputStream in = uri != null && ctx != null ? ctx.getContentResolver().openInputStream(uri) : new FileInputStream(filePath);
		return upload(path, in, fileName, userId, progress, fileVar, extra);
	}

	private String upload(String path, InputStream in, String fileName, String userId, HasUpdateProgress progress,
			String fileVar, List<NameValuePair> extra) {
		String boundary = "----galroro" + System.nanoTime();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			if (userId != null) {
				fields.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
			}
			if (extra != null) {
				fields.addAll(extra);
			}
			for (NameValuePair p : fields) {
				bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n"
						+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + (fileVar == null ? filenameVar : fileVar)
					+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			bos.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send(path, "POST", "multipart/form-data; boundary=" + boundary, bos.toByteArray(), progress);
		} catch (IOException e) {
			failureReason = e.toString();
			Log.e("HttpLoader", "upload to %s failed: %s", path, e);
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- downloads ----

	/**
	 * The body stream of url from byte offset on (Range header), or null. getLastContentLength
	 * gives the length of what is sent.
	 */
	public InputStream getHttpDataViaConnection(String url, long offset, long size) {
		try {
			HttpURLConnection c = open(url, "GET");
			if (offset > 0) {
				c.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			InputStream is = answer(c);
			if (lastStatusCode >= 400) {
				failureReason = lastStatusCode + " " + lastStatusString;
				c.disconnect();
				return null;
			}
			if (offset > 0 && lastStatusCode == 200) {
				// the whole file came back: skip what is already here
				long skipped = 0;
				while (skipped < offset) {
					long s = is.skip(offset - skipped);
					if (s <= 0) {
						break;
					}
					skipped += s;
				}
				lastContentLength -= skipped;
			}
			return is;
		} catch (IOException e) {
			failureReason = e.toString();
			Log.e("HttpLoader", "download %s failed: %s", url, e);
			return null;
		}
	}

	/**
	 * Tells the server that the file fileId sent by fromId was taken (or dropped); inBackground
	 * runs the request on its own thread.
	 */
	public void confirmNewFileDownloaded(Context ctx, String fromId, String fileId, boolean inBackground) {
		final String url = "/newfileDownloaded.php?" + addUrlEcnodedParameter("from", fromId, false)
				+ addUrlEcnodedParameter("fileid", fileId, true);
		if (inBackground) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					getHttpDataString(url);
				}
			}, "confirmNewFileDownloaded").start();
		} else {
			getHttpDataString(url);
		}
	}

	// ---- login and signup ----

	/**
	 * POST /login.php, the password in the form body; on success stores the session, the user id, the
	 * login JSON, the web login, the SIP password and the credits.
	 */
	public LoginStatus doLogin(Context ctx, String login, String pass, boolean isGuest, boolean silent) {
		String regid = MainActivity.cgmRegid;
		if (TextUtils.isEmpty(regid)) {
			regid = FirebaseInstanceId.getInstance().getToken();
		}
		String form = addUrlEcnodedParameter("login", login, false) + addUrlEcnodedParameter("pass", pass, true)
				+ addUrlEcnodedParameter("regid", regid, true) + "&guest=" + (isGuest ? 1 : 0);
		String resp;
		try {
			resp = send("/login.php", "POST", FORM_TYPE, form.getBytes("UTF-8"), null);
		} catch (IOException e) {
			failureReason = e.toString();
			Log.e("LOGIN", "login failed: %s", e);
			return LoginStatus.NoConnection;
		}
		if (TextUtils.isEmpty(resp.trim()) || lastStatusCode >= 500) {
			return LoginStatus.EmptyServerResponse;
		}
		JSONObject me;
		try {
			me = new JSONObject(resp).getJSONObject("response");
		} catch (JSONException e) {
			Log.i("LOGIN", "login refused: %s", resp);
			Prefs.storeLoginFailed(ctx, true);
			return LoginStatus.BadCredentials;
		}
		String token = me.optString("sessionid");
		String id = me.optString("id");
		Prefs.storeTokenInPrefferences(ctx, token);
		MainActivity.token = token;
		Prefs.storeUserIdInPrefferences(ctx, id);
		userId = id;
		UserManager.MY_ID = id;
		Prefs.storeUserWWWInPrefferences(ctx, me.optString("www_login", login));
		Prefs.storePasswordInPrefferences(ctx, me.optString("sip_password"));
		Prefs.storePrefInt(ctx, "credits", me.optInt("credits"));
		me.remove("sessionid");
		me.remove("sip_password");
		Prefs.storeLoginJsonInPrefferences(ctx, me.toString());
		Prefs.storeLoginFailed(ctx, false);
		Prefs.storeIsGuestLogin(ctx, isGuest);
		set_status(1, "login");
		return LoginStatus.OK;
	}

	/**
	 * POST /signup.php, the password in the form body; the server's text ("" when created), or the
	 * internet_exception text when the server cannot be reached.
	 */
	public String doSignup(Context ctx, String login, String pass, String email, String birthday, String gender,
			boolean firstAttempt, String socialToken, String avatarUrl, boolean isFb) {
		String form = addUrlEcnodedParameter("username", login, false) + addUrlEcnodedParameter("pass", pass, true)
				+ addUrlEcnodedParameter("email", email, true) + addUrlEcnodedParameter("birthday", birthday, true)
				+ addUrlEcnodedParameter("gender", gender, true) + addUrlEcnodedParameter("token", socialToken, true)
				+ addUrlEcnodedParameter("avatar", avatarUrl, true) + "&fb=" + (isFb ? 1 : 0);
		try {
			return send("/signup.php", "POST", FORM_TYPE, form.getBytes("UTF-8"), null).trim();
		} catch (IOException e) {
			failureReason = e.toString();
			return ctx.getString(R.string.internet_exception);
		}
	}

	// ---- status ----

	public static int get_status() {
		return status;
	}

	public static void set_status(int newStatus, String reason) {
		Log.i("STATUS", "status %d -> %d: %s", status, newStatus, reason);
		status = newStatus;
	}

	public static void storeUserStatus(Context ctx, int userStatus) {
		Prefs.storePrefInt(ctx, "user_status", userStatus);
		if (userStatus != 0) {
			Prefs.storePrefInt(ctx, "last_online_status", userStatus);
		}
	}

	/**
	 * The last status other than offline (1 online, 2 idle, 3 busy).
	 */
	public static int readLastOnlineUserStatus(Context ctx) {
		return Prefs.getPrefInt(ctx, "last_online_status", 1);
	}

	// ---- location ----

	public static Location getLatestLocationFromSettings(Context ctx) {
		return LocationTracker.getLatestLocationFromSettings(ctx);
	}

	private static Location myLocation() {
		Location l = LocationTracker.getMyLocation();
		if (l == null && appContext() != null) {
			l = getLatestLocationFromSettings(appContext());
		}
		return l;
	}

	public static double getLatitude() {
		Location l = myLocation();
		return l == null ? 0 : l.getLatitude();
	}

	public static double getLongitude() {
		Location l = myLocation();
		return l == null ? 0 : l.getLongitude();
	}

	private static String coord(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	public void updateLocation(Context ctx, Location loc) {
		updateLocation(ctx, loc, false);
	}

	/**
	 * Sends the position with GET /updateLatLon.php and stores it as the latest one; unless forced,
	 * a position already sent is not sent again.
	 */
	public void updateLocation(Context ctx, Location loc, boolean forced) {
		if (loc == null) {
			return;
		}
		if (!forced && ctx != null && Prefs.getPrefBoolean(ctx, "last_loc_sent_to_server", false)) {
			Location last = getLatestLocationFromSettings(ctx);
			if ((float) loc.getLatitude() == (float) last.getLatitude() && (float) loc.getLongitude() == (float) last.getLongitude()) {
				return;
			}
		}
		String resp = getHttpDataString("/updateLatLon.php?lat=" + coord(loc.getLatitude()) + "&lon=" + coord(loc.getLongitude()));
		Prefs.storeLatLonToSettings(ctx, loc, checkStatus(resp, "response", "OK"));
	}

	/**
	 * A {"lat":..,"lon":..} answer as a Location, or null.
	 */
	private Location locationOf(String path, String provider) {
		String resp = getHttpDataString(path);
		try {
			JSONObject o = new JSONObject(resp);
			if (!o.has("lat") || !o.has("lon")) {
				return null;
			}
			Location loc = new Location(provider);
			loc.setLatitude(o.getDouble("lat"));
			loc.setLongitude(o.getDouble("lon"));
			loc.setTime(System.currentTimeMillis());
			return loc;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * GET /geo/ip.
	 */
	public Location getLocationByIp() {
		return locationOf("/geo/ip", "ip");
	}

	/**
	 * GET /geo/cell with cell id and area code.
	 */
	public static Location RqsLocation(int cid, int lac) {
		return new HttpLoader().locationOf("/geo/cell?cid=" + cid + "&lac=" + lac, "cell");
	}

	/**
	 * GET /geo/cell with cell id, area code and operator codes.
	 */
	public Location OpenCellIdLocation(int cid, int lac, String mcc, String mnc) {
		return locationOf("/geo/cell?cid=" + cid + "&lac=" + lac + addUrlEcnodedParameter("mcc", mcc, true)
				+ addUrlEcnodedParameter("mnc", mnc, true), "opencellid");
	}
}

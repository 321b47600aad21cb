/*
 * Keeps an in-memory cache of Person records keyed by user id, filled from the server's friend
 * list and user-lookup endpoints, and mirrors each record to a JSON file so it can be read when a
 * fetch fails or the device is offline. Lookups check memory first, then the network (unless the
 * id already failed), then the file cache. Ids that failed are kept in a list so they are not
 * fetched again. Profile option and description tables are cached per locale and per user, and all
 * three profile methods share one lock. Friend actions and avatar loading run as background tasks
 * that update views and send local broadcasts when they finish, and location updates feed a
 * proximity alert whose state is stored in preferences.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.classes.Person;
import com.galroro.location.LocationTracker;
import com.galroro.sip.Receiver;
import com.galroro.util.Base64;
import com.galroro.util.ImageHelper;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	/**
	 * Lazily created by getInstance; init must run before methods that use context or loader,
	 * except getUserById(String), which creates a loader if none exists.
	 */
	private static UserManager instance = null;
	private Context context = null;
	/**
	 * The logged-in user's id, filled from the login JSON by parseFriendData when still null;
	 * addFriend and getSelf read it.
	 */
	public static String MY_ID = null;
	/**
	 * Set from HttpLoader.getMyId during profile loading; it is the user key for the
	 * profile-related cache entries.
	 */
	private String myId;

	/**
	 * Field name to allowed option values, and field name to description text; both are rebuilt by
	 * queryProfile and read back from cache by initCacheProfileData.
	 */
	private HashMap<String, ArrayList<String>> profileFieldOptions;
	private HashMap<String, String> profileFieldDescs;

	private HttpLoader loader;

    /**
     * In-memory user cache keyed by Person id; the map itself is the lock for every read and
     * write.
     */
    private HashMap<String, Person> mUsers = new HashMap<String, Person>();

    /**
     * Selects the file extension in getDiskPath: CACHE_MAIN gives ".usr", CACHE_PRIVACY gives
     * ".prv".
     */
    enum CacheType {
    	CACHE_MAIN,
    	CACHE_PRIVACY,
    };

	/**
	 * Ids whose lookup returned nothing; getUserById and getAvatarById skip the network for them
	 * until the process restarts.
	 */
	private ArrayList<String> mFailedUsers = new ArrayList<String>();

	public void init(Context context) {
		this.context = context;
		loader = new HttpLoader();
	}

	public static UserManager getInstance() {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager();
				}
			}
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public boolean friendsReaded = false;
	public boolean userListLoaded = false;

	/**
	 * Loads the friend list from the server once and broadcasts when it has
	 * been read.
	 */
	public void getServerFriends() {
		// The flags are set only when parseFriendData reports a fresh server response, so a failed
		// or cache-only load lets the next call try again.
		if (!userListLoaded) {
			String friendsString = loader.getHttpDataString("/getfriends.php");
			if (parseFriendData(friendsString)) {
				friendsReaded = true;
				userListLoaded = true;
				Broadcasts.broadcastLocalIntent(context,
						"userinfo_action",
						3002);
			}
		}
	}

	public boolean getCachedFriends() {
		// Parses the stored friend list; because parseFriendData treats a non-empty input as
		// fresh, it also saves the list again with the current time and returns true.
		String json = HttpManager.getInstance().getHttpCache(context,
				"/getfriends.php");
		if (!TextUtils.isEmpty(json)) {
			return parseFriendData(json);
		}
		return false;
	}

	/**
	 * Decodes a JSON array of Person, Base64-decodes each city and country, and replaces any
	 * cached entry with the same id. Returns true only when the input came from the caller and
	 * parsed fully; on the cache fallback the users are still loaded but the result stays false.
	 */
	private boolean parseFriendData(String friendsString) {
		if (MY_ID == null) {
			Person me = getPersonFromLoginJson(context);
			if (me != null) {
				MY_ID = me.getId();
			}
		}
		boolean res = false;
		boolean fromCache = false;
		try {
			// Gson returns null for empty input, so when the cache is empty too, prs is null and
			// the loop throws into the outer catch, which returns false.
			Gson gson = new Gson();
			// failed to receive any data?
			if (TextUtils.isEmpty(friendsString)) {
				// try to read data from our cache
				fromCache = true;
				Log.e("DEBUG",
						"Empty http response while INITIALIZING friend list, trying from cache");
				friendsString = HttpManager.getInstance().getHttpCache(context,
						"/getfriends.php");
				// failed to read cache data again?
				if (TextUtils.isEmpty(friendsString)) {
					Log.e("DEBUG",
							"Still empty cached http response for friend list, giving up now");
				}
			}
			Person[] prs = gson.fromJson(friendsString, Person[].class);
			for (Person pers : prs) {
				try {
					// A decode failure for one person is logged and the loop moves on; if city
					// decoded but country failed, only city is replaced. new String uses the
					// platform default charset.
					pers.setCity(new String(Base64.decode(pers.getCity()
							.getBytes("utf-8"))));
					pers.setCountry(new String(Base64.decode(pers.getCountry()
							.getBytes("utf-8"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d("USERS", String.format(Locale.US,
					"parsed %d users", prs.length));
			// Holding the lock for the whole loop keeps readers from seeing a half-applied list;
			// addOrUpdateUser locks the same map again, which Java allows because monitors are
			// reentrant.
			synchronized (mUsers) {
				for (int userInd = 0; userInd < prs.length; ++userInd) {
					Person tr = prs[userInd];
					addOrUpdateUser(tr);
					Log.v("USERS", String.format(Locale.US,
							"UM parsed user with id:%s distance:%s", tr.getId(),
							tr.getDistance()));
				}
			}
			Log.d("USERS", "friendsReaded = true");
			// save the fact we have received ok http response,
			// it might be an empty friend list but at least not an error
			if (!fromCache) {
				HttpManager.getInstance().saveHttpCache(context,
						"/getfriends.php", new Date().getTime(), friendsString);
				res = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the cached users that are friends or blocked and not requests,
	 * or null if there are none.
	 */
	public Person[] getFriendsList() {
		Person[] retObj = null;

		synchronized (mUsers) {
			// Returns null, not an empty array, when nothing matches, so callers must null-check.
			if (mUsers == null || mUsers.size() == 0)
				return retObj;

			Log.d("dx", "dumping ALL cached user for UserManager.getFriendsList():");
			for (Person user : mUsers.values()) {
				Log.d("dx", "-- Name=%s, isFriend=%s", user.getName(), user.getIsFriendValue());
			}
			// Counts first and then fills, both under the same lock, so the array size always
			// matches the number of matching users.
			int cnt = 0;
			for (Person user : mUsers.values()) {
				if (user.isFriendOrBlocked() && !user.isRequest())
					cnt++;
			}
			Log.d("dx", "Found %d cached and friended users.", cnt);
			if (cnt == 0)
				return retObj;

			retObj = new Person[cnt];
			int ind = 0;
			for (Person user : mUsers.values()) {
				if (user.isFriendOrBlocked() && !user.isRequest())
					retObj[ind++] = user;
			}
		}
		return retObj;
	}

	public String getUserNameById(String id) {
		return getUserNameById(id, loader);
	}

	/**
	 * Returns an empty string, never null, when the user cannot be found.
	 */
	public String getUserNameById(String id, HttpLoader loader) {
		Person p = getUserById(id, loader);
		String userName = "";
		if (p != null) {
			userName = p.getName();
		}
		return userName;
	}

	public String getAvatarById(String id, HttpLoader loader) {
		return getAvatarById(id, loader, false);
	}

	private String getAvatarById(String id, boolean forceReload) {
		return getAvatarById(id, this.loader, forceReload);
	}

	/**
	 * With forceReload the cached person is dropped first, because addUser never replaces an
	 * existing entry and would keep the stale record. A failed fetch marks the id as failed and
	 * falls back to the file cache; null is returned if that also fails or the id is invalid.
	 */
	String getAvatarById(String id, HttpLoader loader, boolean forceReload) {
		String avatar = null;
		if (!isInvalidUserId(id)) {
			Person p = getCachedUserById(id);
			if (forceReload && p != null) {
				removeUser(p);
				p = null;
			}
			if (p == null && !isFailedUser(id)) {
				String getURL = String.format(Locale.US,
						"/getUserByID.php?id=%s%s", id, getStackString());
				p = getPersonByUri(getURL, id, loader);
			}
			if (p == null) {
				addFailedUser(id);
				p = getFromFileCache(id);
				if (p == null)
					return avatar;
			}
			avatar = p.getAvatar();
		}
		return avatar;
	}

	String getAvatarById(String id) {
		return getAvatarById(id, false);
	}

    /**
     * Fetches a JSON array of persons and adds each to the cache; returns null on a network
     * exception, a parse error, or an empty array.
     */
    private Person[] getPersonsListByUri(String getURL, HttpLoader loader) {
		Gson gson = new Gson();
		Person[] prs = null;
		Log.d("DEBUG", String.format(Locale.US, "getUserByUri url = %s", getURL));
		String respString;
		try {
			respString = loader.getHttpDataString(getURL);
			Log.d("DEBUG",
					String.format(Locale.US, "getUserByUri resp = %s", respString));
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		}
		// The response is wrapped in a reader for Gson; getBytes uses the platform default
		// charset.
		InputStream stream = new ByteArrayInputStream(
				respString.getBytes());
		InputStreamReader reader = new InputStreamReader(stream);
		Log.d("MY INFO", "REadeD");
		Log.d("MY INFO", reader.toString());
		try {
			prs = gson.fromJson(reader, Person[].class);
		} catch (Exception err) {
			return null;
		}
		if (prs == null || prs.length < 1)
			prs = null;
		else {
			for (Person p : prs) {
				// addUser skips ids already cached, so the returned array may hold newer data than
				// the cache.
				addUser(p);
			}
		}
		return prs;
	}

	/**
	 * Returns the first person of the response; the id argument is not used in the lookup itself.
	 */
	Person getPersonByUri(String getURL, String id, HttpLoader loader) {
		Person[] persons = getPersonsListByUri(getURL, loader);
		if (persons == null  || persons.length == 0)
			return null;
		else
			return persons[0];
	}

	/**
	 * Parses one Person object, caches it if new, and returns it; returns null if the text is not
	 * valid JSON or parses to null.
	 */
	public Person getPersonFromResponseString(String respString) {
		Person p = null;
		Gson gson = new Gson();
		try {
			p = gson.fromJson(respString, Person.class);
			if (p == null)
				return p;
		} catch (Exception err) {
			return p;
		}
		Log.v("USERS", String.format(Locale.US,
				"UM added user with id:%s distance:%s", p.getId(),
				p.getDistance()));
		addUser(p);
		return p;
	}

	public Person getUserById(String id) {
		if (loader == null) {
			loader = new HttpLoader();
		}
		return getUserById(id, loader);
	}

	/**
	 * Order of sources: memory cache, then the server unless the id is already in the failed list,
	 * then the file cache. Any miss after the memory cache marks the id as failed, even if the
	 * file cache then supplies the person.
	 */
	public Person getUserById(String id, HttpLoader loader) {
		Person p = null;
		if (isInvalidUserId(id))
			return p;
		p = getCachedUserById(id);
		if (p == null) {
			if (!isFailedUser(id)) {
				String getURL = String.format(Locale.US,
						"/getUserByID.php?id=%s%s", id, getStackString());
				if (loader != null) {
					p = getPersonByUri(getURL, id, loader);
				}
			}
			if (p == null) {
				addFailedUser(id);
				// see if there's a saved to FS Person JSON
				p = getFromFileCache(id);
			}
		}

		return p;
	}

	public Person getCachedUserById(String id) {
		if (id == null) {
			return null;
		}
		Person p = null;
		synchronized (mUsers) {
			p = mUsers.get(id);
		}
		return p;
	}

	/**
	 * Linear scan; equals is called on the stored id, so a null id simply returns false.
	 */
	private boolean isFailedUser(String id) {
		boolean res = false;
		if (mFailedUsers != null) {
			synchronized (mFailedUsers) {
				Iterator<String> iterator = mFailedUsers.iterator();
				while (iterator.hasNext()) {
					String u = iterator.next();
					if (u.equals(id)) {
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}

	public String queryUserGallery(Context ctx, String viewUserId) {
		if (viewUserId == null) {
			return "";
		}
		// Network-first read: the response is cached on success, and the last cached gallery is
		// used when the request returns nothing.
		String getURL = "/PM/getPhotos.php?userid=" + viewUserId;
		String gallery = readDataFromWWWOrCached(ctx, getURL, "_get_photos",
				viewUserId);
		return gallery == null ? "" : gallery;
	}

	public Person getPersonFromLoginJson(Context ctx) {
		Person p = null;
		// Each call parses the stored login JSON again and may add the result to the user cache
		// through getPersonFromResponseString.
		String loginJsonStr = HttpLoader.getLoginJson(ctx);
		if (loginJsonStr != null) {
			p = getPersonFromResponseString(loginJsonStr);
		}
		return p;
	}

	/**
	 * Returns the URL of my avatar picture as stored in the login JSON.
	 */
	public String getMyAvatar(Context ctx) {
		String avatar = null;

		Person myUser = getPersonFromLoginJson(ctx);
		if (myUser != null) {
			avatar = myUser.getAvatar();
		}
		return avatar;
	}

	/**
	 * Failures while the network is down are not recorded, so those users can be fetched again
	 * once connected.
	 */
	private void addFailedUser(String id) {
		// never add such crap
		if (Receiver.networkIsDisconnected() || id == null)
			return;
		// isFailedUser locks the same list again; this works because Java monitors are reentrant.
		synchronized (mFailedUsers) {
			// do not add same id twice :-)
			if (!isFailedUser(id))
				mFailedUsers.add(id);
		}
	}

	/**
	 * Adds only new ids and writes them to the file cache; use addOrUpdateUser to replace an
	 * entry.
	 */
	public void addUser(Person p) {
		if (p == null) {
			return;
		}
		synchronized (mUsers) {
			// existing users are never added
			if (getCachedUserById(p.getId()) != null) {
				return;
			}
			mUsers.put(p.getId(), p);
			addPersonToFileCache(p);
		}
	}

	/**
	 * Replaces any cached entry with the same id and rewrites its cache file.
	 */
	public void addOrUpdateUser(Person p) {
		synchronized (mUsers) {
			mUsers.put(p.getId(), p);
			addPersonToFileCache(p);
		}
	}

	public void removeUser(Person p) {
		synchronized (mUsers) {
			mUsers.remove(p.getId());
		}
	}

	/**
	 * Updates the cached Person in place, so every holder of that object sees the new state; ids
	 * not in the cache are ignored.
	 */
	public void updateUserStatus(String userId, String newStatus) {
		Person p = getCachedUserById(userId);
		if (p != null) {
			p.setState(newStatus);
		}
	}

	public void updateUserLastOnline(String userId, String newLastOnline) {
		Person p = getCachedUserById(userId);
		if (p != null) {
			p.setLastonline(newLastOnline);
		}
	}

	public void clearUsers() {
		synchronized (mUsers) {
			if (mUsers == null) {
				mUsers = new HashMap<String, Person>();
			} else {
				mUsers.clear();
			}
		}
	}

	public void updateLoginJsonFromPerson(Context ctx, Person me) {
		// Writes the person's cached JSON back as the stored login JSON, so later
		// getPersonFromLoginJson calls return the new values.
		JSONObject json = me.getCachedJsonObject();
		Prefs.storeLoginJsonInPrefferences(ctx, json.toString());
	}

	/**
	 * A location of exactly (0, 0) is treated as no fix and leaves the person unchanged. Distance
	 * is in whole kilometres, truncated, and stays 0 when myLoc is null.
	 */
	void updateUserLocation(Person person, double lat, double lon, Location myLoc) {
		// dont update location when we dont have valid lat/lon
		if (lat == 0 && lon == 0) {
			return;
		}
		person.setLat(lat);
		person.setLon(lon);
		person.setChanged(true);
		double dist = 0.0;
		if (myLoc != null) {
			dist = (int) (getDistance(myLoc.getLatitude(), myLoc.getLongitude(),
					lat, lon) / 1000.0);
			// Results above 9999 km are computed again with the haversine formula. Example:
			// 12,345,678 m from distanceBetween gives 12345 km, which takes this branch.
			if (dist > 9999) {
				double oldDist = dist;
				dist = (int) (calculateDistance(myLoc.getLatitude(),
						myLoc.getLongitude(), lat, lon) / 1000.0f);
				Log.i("DISTANCE",
						"re-calucalated for %f-%f = %f", oldDist, dist, oldDist
								- dist);
			}
			Log.d("DISTANCE",
					"user:%s changed distance to : %s locations my:%s,%s user %s,%s",
					person.getId(), Utils.getLatLonStr(dist),
					Utils.getLatLonStr(myLoc.getLatitude()),
					Utils.getLatLonStr(myLoc.getLongitude()),
					Utils.getLatLonStr(lat), Utils.getLatLonStr(lon));
		} else {
			Log.e("dx", "my_loc==null!");
		}
		String distStr = String.format(Locale.US, "%d", (int) dist);
		Log.d("DISTANCE", "Setting dist:" + distStr);
		person.setDistance(distStr);

		// The proximity check runs only when the Receiver has a context to read preferences and
		// show alerts with.
		if (Receiver.mContext != null)
			checkSingleUserProximity(Receiver.mContext, person);
	}

	public void startUpdateNameAndAvatarByID(ImageView iv, ImageView bigIv,
			ImageView reflectionImage, TextView tv, TextView dist,
			ImageManager imageManager, String userId, String avatarDir,
			String prefix) {
		startUpdateNameAndAvatarByID(iv, bigIv, reflectionImage, tv, dist,
				imageManager, userId, avatarDir, prefix, false);
	}

	/**
	 * Runs two background steps: the first resolves name and distance and fills the text views,
	 * then its onPostExecute starts UpdateImagesTask for the avatar. Arguments are passed in the
	 * order userId, avatarDir, prefix.
	 */
	public void startUpdateNameAndAvatarByID(ImageView iv, ImageView bigIv,
			ImageView reflectionImage, TextView tv, TextView dist,
			ImageManager imageManager, String userId, String avatarDir,
			String prefix, boolean roundedCorners) {
		Log.d("DEBUG", "startUpdateNameAndAvatarByID UserManager is:"
				+ this.toString());
		new UpdateNameAndAvatarByUserIdTask(iv, bigIv, reflectionImage, tv,
				dist, imageManager, roundedCorners).execute(userId, avatarDir,
				prefix);
	}

	/**
	 * Loads the option and description tables from cache only while either is null. The index
	 * entry holds tab-separated field names, and each name is appended to the dash key. Example:
	 * an index of "gender\tage" reads the entries ending in "-gender" and "-age".
	 */
	public void initCacheProfileData(Context context) throws JSONException {
		// A string literal is interned, so this block, queryProfile and sortProfileOptions all
		// share one lock.
		synchronized ("ProfileFieldOptionsSync") {
			if (profileFieldOptions == null || profileFieldDescs == null) {
				myId = HttpLoader.getMyId(context);
				String sOptions = CacheManager.getInstance().getCachedData(
						context, getProfileOptions(), myId);
				if (sOptions.equals("")) {
					profileFieldOptions = null;
				} else {
					profileFieldOptions = new HashMap<String, ArrayList<String>>();

					String[] optionArray = sOptions.split("\t");
					for (String fieldName : optionArray) {
						String sFieldOptions = CacheManager.getInstance()
								.getCachedData(context,
										getProfileOptionsDash() + fieldName,
										myId);
						// Each per-field options entry must be a JSON array; otherwise
						// JSONException leaves profileFieldOptions partly filled and is thrown to
						// the caller.
						JSONArray fieldOptions = new JSONArray(sFieldOptions);
						ArrayList<String> fieldOptionArrayList = new ArrayList<String>();
						for (int i = 0; i < fieldOptions.length(); i++) {
							fieldOptionArrayList.add(fieldOptions.getString(i));
						}
						profileFieldOptions
								.put(fieldName, fieldOptionArrayList);

					}
				}

				sOptions = CacheManager.getInstance().getCachedData(context,
						getProfileDescs(), myId);
				if (sOptions.equals("")) {
					profileFieldDescs = null;
				} else {
					profileFieldDescs = new HashMap<String, String>();

					String[] optionArray = sOptions.split("\t");
					for (String fieldName : optionArray) {
						String sFieldOptions = CacheManager.getInstance()
								.getCachedData(context,
										getProfileDescsDash() + fieldName,
										myId);
						profileFieldDescs.put(fieldName, sFieldOptions);

					}
				}

			}
		}
	}

	/**
	 * Cache keys depend on the current locale, so changing the locale starts with empty tables.
	 */
	private String getProfileOptions() {
		return "profileOptions-" + Utils.getLocale();
	}

	private String getProfileOptionsDash() {
		return "profileOptions-" + Utils.getLocale() + "-";
	}

	private String getProfileDescs() {
		return "profileDescs-" + Utils.getLocale();
	}

	private String getProfileDescsDash() {
		return "profileDescs-" + Utils.getLocale() + "-";
	}

	/**
	 * Builds the profile URL, asking for options only when none are cached; the user's own profile
	 * uses the edit endpoint. Each field is then merged with its localized caption, and both
	 * tables and their cache entries are rebuilt. Returns the rewritten JSON array, or the raw
	 * response if parsing fails.
	 */
	public String queryProfile(String viewUserId, String cachedJson) {

		String json;
		synchronized ("ProfileFieldOptionsSync") {
			try {
				// A corrupt cached options entry is treated as missing, so the request below asks
				// for options again.
				initCacheProfileData(context);

			} catch (JSONException e) {
				profileFieldOptions = null;
			}

			String getURL = "/profile/showProfile.php?userid=" + viewUserId;

			if (profileFieldOptions == null) {
				getURL += "&options=1";
			}

			myId = HttpLoader.getMyId(context);

			if (viewUserId != null && myId != null && viewUserId.equals(myId)) {
				getURL = "/profile/editProfile.php";
				if (profileFieldOptions == null) {
					getURL += "?options=1";
				}
			}

			// A non-empty cachedJson skips the network and cache read for the profile itself.
			json = cachedJson;
			if (TextUtils.isEmpty(json)) {
				json = readAndCacheJson(context, getURL, viewUserId);
			}

			String profileLocalizedJson = readAndCacheJsonDescr(context);

			Log.d("PROFILE", json);
			Log.d("PROFILE", profileLocalizedJson);

			JSONArray profileFields;
			JSONArray localizedFields;

			String availableOptionFields = "";
			String availableDescFields = "";

			try {
				localizedFields = new JSONArray(profileLocalizedJson);
				profileFields = new JSONArray(json);

				profileFieldOptions = new HashMap<String, ArrayList<String>>();
				profileFieldDescs = new HashMap<String, String>();

				for (int i = 0; i < profileFields.length(); i++) {
					JSONObject profileField = profileFields.getJSONObject(i);

					String fldNumber = profileField
							.getString("field_name");
					// The localized merge runs before the options are read, so the options that
					// are stored and cached are the localized ones when the description file has
					// them.
					setProfileDescLocalized(profileField, fldNumber,
							localizedFields, "field_name");
					String fieldName = profileField
							.getString("field_name");

					if (profileField.has("field_options")) {
						JSONArray fieldOptions = profileField
								.getJSONArray("field_options");
						ArrayList<String> fieldOptionArrayList = new ArrayList<String>();
						for (int j = 0; j < fieldOptions.length(); j++) {
							fieldOptionArrayList.add(fieldOptions.getString(j));
						}
						// Builds the tab-separated index that initCacheProfileData splits.
						// Example: fields "gender" then "age" give "gender\tage".
						if (availableOptionFields.length() > 0)
							availableOptionFields += "\t";

						availableOptionFields += fieldName;
						profileFieldOptions.put(fieldName,
								fieldOptionArrayList);

						CacheManager.getInstance().setCachedData(
								context,
								getProfileOptionsDash() + fieldName,
								fieldOptions.toString(),
								myId);
					}

					if (profileField.has("field_description")) {
						String fieldDesc = profileField.get(
								"field_description").toString();

						if (availableDescFields.length() > 0)
							availableDescFields += "\t";

						availableDescFields += fieldName;
						profileFieldDescs.put(fieldName, fieldDesc);

						CacheManager.getInstance().setCachedData(
								context,
								getProfileDescsDash() + fieldName,
								fieldDesc,
								myId);
					}
				}

				CacheManager.getInstance().setCachedData(context,
						getProfileOptions(), availableOptionFields, myId);
				CacheManager.getInstance().setCachedData(context,
						getProfileDescs(), availableDescFields, myId);

				json = profileFields.toString();

			} catch (Exception e) {
				if (profileFieldOptions != null)
					profileFieldOptions.clear();
				if (profileFieldDescs != null)
					profileFieldDescs.clear();

			}

			Log.d("PROFILE", json);

			if (viewUserId.equals(myId)) {
			}
		}

		return json;
	}

	public String queryProfile(String viewUserId) {
		return queryProfile(viewUserId, "");
	}

	/**
	 * Uses the manager's stored context and myId, not the ctx argument; the locale is appended to
	 * the URL.
	 */
	public String readAndCacheJsonDescr(Context ctx) {
		String localeUrl = "/modules/jsons/profileForm.json_" + Utils.getLocale();
		return readCachedOrFromWWW(context, localeUrl, "_descriptions", myId);
	}

	/**
	 * Cache-first read: it goes to the network only when nothing is cached and a session token
	 * exists. It stores the response only if it parses as a JSON array, but returns it either way.
	 */
	String readCachedOrFromWWW(Context context, String getUrl, 
			String cacheUserId,	String viewUserId) {

		HttpLoader loader = new HttpLoader(); 

		String keyProfileCachedAll = getProfileOptionsDash()
				+ cacheUserId;

		String json = CacheManager.getInstance().getCachedData(context,
				keyProfileCachedAll, viewUserId);

		if (TextUtils.isEmpty(json)
				&& !TextUtils.isEmpty(HttpLoader.sessionToken)) {
			json = loader.readDataWithShortDelay(context, getUrl);
			boolean isValid = true;
			try {
				new JSONArray(json);
			} catch (JSONException e) {
				isValid = false;
			}

			if (!TextUtils.isEmpty(json) && isValid)

				CacheManager.getInstance().setCachedData(context,
						keyProfileCachedAll, json, viewUserId);

		}

		return json;
	}

	/**
	 * Network-first read: a non-empty response is stored without checks, and an empty or null one
	 * falls back to the cached copy.
	 */
	private String readDataFromWWWOrCached(Context context, String getUrl,
			String cacheUserId, String viewUserId) {
		HttpLoader loader = new HttpLoader();
		String json = loader.readDataWithShortDelay(context, getUrl);
		String keyProfileCachedAll = getProfileOptionsDash()
				+ cacheUserId;
		if (json == null || json.length() == 0) {
			json = CacheManager.getInstance().getCachedData(context,
					keyProfileCachedAll, viewUserId);
		} else {
			CacheManager.getInstance().setCachedData(context,
					keyProfileCachedAll, json, viewUserId);
		}
		return json;
	}

	public String readAndCacheJson(Context context, String getURL,
			String userId) {
		return readDataFromWWWOrCached(context, getURL, "_all_data", userId);
	}

	/**
	 * Matches entries by the value under fldName and copies field_caption, plus field_options when
	 * present, into fldToUpdate. Every matching entry is applied, so a later match wins. The
	 * return value is always null.
	 */
	private String setProfileDescLocalized(JSONObject fldToUpdate,
			String fldNumber, JSONArray localizedFields, String fldName)
			throws JSONException {
		for (int i = 0; i < localizedFields.length(); i++) {
			JSONObject localizedField = localizedFields.getJSONObject(i);
			if (fldNumber.equals(localizedField.getString(fldName))) {
				String capt = localizedField.getString("field_caption");
				fldToUpdate.put("field_caption", capt);
				if (localizedField.has("field_options")) {
					JSONArray optionsNew = localizedField
							.getJSONArray("field_options");
					fldToUpdate.put("field_options", optionsNew);
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty string, never null, for unknown fields or before the tables load.
	 */
	public String getProfileFieldDesc(String fieldName) {
		String fieldDesc = "";
		if (profileFieldDescs != null
				&& profileFieldDescs.get(fieldName) != null) {
			fieldDesc = profileFieldDescs.get(fieldName);
		}
		return fieldDesc;
	}

	/**
	 * Returns the live stored list when present, so changes to it affect the table; unknown fields
	 * get a new empty list.
	 */
	public ArrayList<String> getProfileFieldOptions(String fieldName) {
		ArrayList<String> fieldOptions = new ArrayList<String>();
		if (profileFieldOptions != null
				&& profileFieldOptions.get(fieldName) != null) {
			fieldOptions = profileFieldOptions.get(fieldName);
		}
		return fieldOptions;
	}

	/**
	 * Returns true as soon as the request starts; the result reaches the caller only through
	 * onFinish.
	 */
	public boolean blacklistUser(String friendId, Handler.Callback onFinish) {
		new BlacklistFriendTask(R.string.userManagerBlacklistOkString,
				R.string.userManagerBlacklistFailedString,
				"blacklistingUserId", friendId, onFinish).execute(friendId);

		return true;
	}

	public void addFriend(String friendId, String message,
			Handler.Callback onFinish) {
		new AddFriendTask(R.string.userManagerAddFrString,
				R.string.userManagerAddFrFailedString, onFinish).execute(
				MY_ID, friendId, message);
	}

	public void delFriend(String friendId, Handler.Callback onFinish) {
		new DelFriendTask(R.string.userManagerDelFrString,
				R.string.userManagerDelFrFailedString, "unblacklistingUserId",
				friendId, onFinish).execute(friendId);
	}

	/**
	 * Stored as a JSON string array under "pendingList", with an empty array when absent.
	 */
	public static List<String> getPendingRequestIds(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.galroro.holo_preferences", 0);

		String pendingStr = sp.getString("pendingList", "[]");
		java.lang.reflect.Type listType = new TypeToken<List<String>>() {
		}.getType();
		Gson gson = new Gson();
		List<String> pendingList = gson.fromJson(pendingStr, listType);
		return pendingList;

	}

	public static void savePendingRequestIds(Context context,
			List<String> pendingList) {
		Gson gson = new Gson();
		java.lang.reflect.Type listType = new TypeToken<List<String>>() {
		}.getType();
		String pendingStr = gson.toJson(pendingList, listType);
		SharedPreferences sp = context.getSharedPreferences(
				"com.galroro.holo_preferences", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pendingList", pendingStr);
		// commit writes synchronously, so a following getPendingRequestIds sees the new list.
		editor.commit();
	}

    /**
     * Returns cacheDir/<id>.usr or cacheDir/<id>.prv, or null when the cache directory is missing
     * or its lookup throws.
     */
    private String getDiskPath(String user_id, CacheType mainCache)
    {
    	String path = null;
    	String ext;
    	if (mainCache == CacheType.CACHE_MAIN) {
    		ext = ".usr";
    	} else {
    		ext = ".prv";
    	}
		String cacheDir;
		try {
			cacheDir = CacheManager.getInstance().getCacheDir(context);
			if (cacheDir == null)
				return path;
		} catch (Exception err) {
			return path;
		}
		path = cacheDir + "/" + user_id + ext;
    	return path;
    }

    /**
     * Writes the person's cached JSON to the main cache file; does nothing without a person or a
     * cache path.
     */
    private void addPersonToFileCache(Person pers)  {
    	if (pers == null)
    		return;

		String json = pers.getCachedJson();
		String pth = getDiskPath(pers.getId(), CacheType.CACHE_MAIN);
		if (pth == null)
			return;
		Utils.putStrToFile(json, pth);
	}

	/**
	 * Returns null when the file cannot be read; the JSON is parsed as it was written by
	 * addPersonToFileCache.
	 */
	private Person getFromFileCache(String id) {
		String pth = getDiskPath(id, CacheType.CACHE_MAIN);
		String s = Utils.getStrFromFile(pth);
		if (s == null)
			return null;

		Gson gson = new Gson();
		Person person = gson.fromJson(s, Person.class);

		return person;
	}

	/**
	 * Loads the privacy settings into the given Person in place from its ".prv" file.
	 */
	public void getPersonPrivacyFromCache(Person pers) {
		String pth = getDiskPath(pers.getId(), CacheType.CACHE_PRIVACY);
		String s = Utils.getStrFromFile(pth);
		pers.privacyFromJsonStr(s);
	}

	public void putPrivacyToCache(Person pers) {
		String json = pers.getPrivacyJson();
		String pth = getDiskPath(pers.getId(), CacheType.CACHE_PRIVACY);
		Utils.putStrToFile(json, pth);
	}

    private String getStackString() {
    	return "";
	}

    /**
     * Distance in metres from Location.distanceBetween; only the first result slot, the distance,
     * is used.
     */
    public float getDistance(double latA, double lonA, double latB, double lonB) {
        float[] results = new float[3];
        Location.distanceBetween(latA, lonA, latB, lonB, results);
        float res = results[0];
        return res;
    }

    // haversine distance in meters
    public static float calculateDistance(double userLat, double userLng, double venueLat, double venueLng) {

        double latDistance = Math.toRadians(userLat - venueLat);
        double lngDistance = Math.toRadians(userLng - venueLng);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
          + Math.cos(Math.toRadians(userLat)) * Math.cos(Math.toRadians(venueLat))
          * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);

        // Example: points 1 degree of latitude apart on one meridian give a ≈ 7.615e-5 and c ≈
        // 0.017453 rad, so about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        float result = (float) (6.371E06 * c);

        return result;
    }

    /**
     * Requests only uncached, valid ids, in batches of 20 ids joined by commas. Example: 45 ids
     * give the ranges [0,20), [20,40) and [40,45). Fetched persons enter the cache through
     * getPersonsListByUri.
     */
    public void putUserListToCache(ArrayList<String> ids, HttpLoader loader) {
    	final int USERS_BATCH_SIZE=20;
    	int size = ids.size();
    	int startInd=0;
		String idsStr;
    	while (true) {
    		if (startInd>=size)
    			break;
    		int endIdx = Math.min(startInd+USERS_BATCH_SIZE, size);
    		idsStr = "";
			for (String id : ids.subList(startInd, endIdx)) {
    			if (!UserManager.isInvalidUserId(id) && getCachedUserById(id) == null) {
    				if (idsStr.length() > 0)
    					idsStr += ",";
    				idsStr += id;
    			}
    		}
    		String getUrl = "/getUserByID.php?"
        			+ HttpLoader.addUrlEcnodedParameter("id", idsStr, false);
    		getPersonsListByUri(getUrl, loader);
    		startInd += USERS_BATCH_SIZE;
    	}
    }

    /**
     * Returns a new map holding sorted copies of each option list by natural String order; the
     * stored lists stay in their original order.
     */
    public HashMap<String, ArrayList<String>>sortProfileOptions()  {
		HashMap<String, ArrayList<String>> sortedProfileFieldOptions = new HashMap<String, ArrayList<String>>();
		synchronized ("ProfileFieldOptionsSync") {
			if (profileFieldOptions == null)
				return sortedProfileFieldOptions;

			for (String fieldName : profileFieldOptions.keySet()) {
				ArrayList<String> fieldOptions = getProfileFieldOptions(fieldName);
				if (fieldOptions == null)
					continue;
				ArrayList<String> sortedOptions = new ArrayList<String>();
				sortedOptions.addAll(fieldOptions);

				Collections.sort(sortedOptions,
						new Comparator<String>() {
							@Override
							public int compare(String lhs,
									String rhs) {
								return lhs
										.compareTo(rhs);
							}
						});
				sortedProfileFieldOptions.put(fieldName,
						sortedOptions);
			}
		}
		return sortedProfileFieldOptions;
	}

	/**
	 * Makes the preference key per logged-in user, for example "PROXIMITY_IDS_" followed by the
	 * id.
	 */
	private String getPrefsKeyUserSpecific(Context ctx, String type) {
		String myId = HttpLoader.getMyId(ctx);
		return type + "_" + myId;
	}

	/**
	 * Replaces the in-memory alerted ids with the stored ones; addToAlerts also drops duplicates
	 * from the stored list.
	 */
	private void readProximityIds(Context ctx) {
		String idsStr = Prefs.getPrefString(ctx,
				getPrefsKeyUserSpecific(ctx, "PROXIMITY_IDS"), "[]");
		Log.i("PROXALERT", "Read alerted:" + idsStr);
		java.lang.reflect.Type listType = new TypeToken<List<String>>() {
		}.getType();
		Gson gson = new Gson();
		List<String> ids = gson.fromJson(idsStr, listType);
		synchronized (proximityAlertedIds) {
			proximityAlertedIds.clear();
			if (ids != null) {
				for (String id : ids) {
					addToAlerts(ctx, id);
				}
			}
		}
	}

	/**
	 * Static, so every instance shares the alerted ids; the list is also its own lock.
	 */
	private static ArrayList<String> proximityAlertedIds = new ArrayList<String>();

	/**
	 * Moves an existing id to the end instead of adding it twice; the removal inside the loop is
	 * followed at once by break.
	 */
	public void addToAlerts(Context ctx, String id) {
		synchronized (proximityAlertedIds) {
			for (String idStored : proximityAlertedIds) {
				if (idStored.equals(id)) {
					proximityAlertedIds.remove(idStored);
					break;
				}
			}
			proximityAlertedIds.add(id);
		}
	}

	private void storeAlertedIds(Context ctx) {
		synchronized (proximityAlertedIds) {
			Gson gson = new Gson();
			String idsStr = gson.toJson(proximityAlertedIds);
			Prefs.storePrefString(ctx,
					getPrefsKeyUserSpecific(ctx, "PROXIMITY_IDS"),
					idsStr);
			Log.i("PROXALERT", "Stored alerted:" + idsStr);
		}
	}

	/**
	 * Builds "name time distance-with-unit away-text" for the notification, with the time from
	 * format style 3.
	 */
	private String addAlertedMessage(Context ctx, Person p) {
		String hhMm = Utils.formatDate(ctx, new Date(), 3);
		String away = ctx.getString(R.string.awayFrom_string);
		String Message = String.format("%s %s %s %s", p.getName(), hhMm,
				LocationTracker.getDistanceWithUnit(p.getDistance()), away);
		return Message;
	}

	public void removePersonFromAlerted(Context ctx, String id) {
		readProximityIds(ctx);
		removeFromAlerts(ctx, id);
	}

	/**
	 * Returns a message only when a friend who is not blocked and allows nearby alerts first comes
	 * within the threshold. The gap between the threshold and four times it stops repeated alerts:
	 * with the default of 2, an alert fires below 2 and is cleared only above 8.
	 */
	private String checkPersonProximityAlert(Context ctx, Person p) {
		String alertMessage = null;
		if (!p.isFriendNotBlocked())
			return alertMessage;

		// dont check proximity for person w/o location (lat and lon == 0)
		if (p.getLat() == 0 && p.getLon() == 0)
			return alertMessage;

		getPersonPrivacyFromCache(p);

		// only persons who allow nearby alerts are checked
		if (!"1".equals(p.getAlertNearby())) {
			return alertMessage;
		}

		// Both values go through Double.valueOf, so a stored threshold or distance that is not
		// numeric throws NumberFormatException.
		double distThreshold = Double.valueOf(Prefs.getPrefString(ctx,
				"alert_distance", "2"));

		Double dist = Double.valueOf(p.getDistance());

		String id = p.getId();
		boolean isAlerted = isIdAlerted(id);
		// Besides distance, the person must pass isOnlineOrOfflineForSeconds with 3600, so a
		// distant last-seen position cannot trigger an alert.
		if ((dist < distThreshold) && p.isOnlineOrOfflineForSeconds(3600)) {
			if (isAlerted == false) {
				addToAlerts(ctx, id);
				Log.i("PROXALERT",
						"Adding id=%s to proximity alerts, distance = %.03f",
						id, dist);
				alertMessage = addAlertedMessage(ctx, p);
				storeAlertedIds(ctx);
			}
		} else if (dist > (distThreshold * 4) && isAlerted == true) {
			Log.i("PROXALERT",
					"Removing=%s from proximity alerts, distance = %.03f > (%.03f*4)",
					id, dist, distThreshold);
			removeFromAlerts(ctx, id);
		}
		return alertMessage;
	}

	/**
	 * Reloads the alert state from preferences first, so the in-memory list matches what was
	 * stored before this check.
	 */
	private void checkSingleUserProximity(Context ctx, Person p) {
		readProximityIds(ctx);

		String alertMessage = checkPersonProximityAlert(ctx, p);

		if (TextUtils.isEmpty(alertMessage) == false) {
			storeAlertedIds(ctx);
			PushManager.showFrendNearbyAlert(p.getId(), alertMessage);
		}
	}

	/**
	 * Persists only when an id was actually removed.
	 */
	private void removeFromAlerts(Context ctx, String id) {
		synchronized (proximityAlertedIds) {
			for (String idStored : proximityAlertedIds) {
				if (idStored.equals(id)) {
					proximityAlertedIds.remove(idStored);

					// need store back that changed status
					storeAlertedIds(ctx);
					break;
				}
			}
		} // synchronized
	}

	private boolean isIdAlerted(String id) {
		boolean res = false;

		synchronized (proximityAlertedIds) {
			for (String idStored : proximityAlertedIds) {
				if (idStored.equals(id)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Carries results between the two avatar tasks: name, distance and ids for the first, bitmaps
	 * for the second.
	 */
	private class ImageName {
		public Bitmap image;
		public Bitmap reflection;
		public String avatarDir;
		String name, dist, userId, prefix;
	}

	private class UpdateNameAndAvatarByUserIdTask extends
			GalroroTask<String, Void, ImageName> {
		private ImageView iv;
		private ImageView bigIv;
		private TextView tv;
		private ImageManager imageManager;
		private ImageView reflectionImage;
		private TextView dist;
		private boolean roundedCorner;

		public UpdateNameAndAvatarByUserIdTask(ImageView iv, ImageView bigIv,
				ImageView reflectionImage, TextView tv, TextView dist,
				ImageManager imageManager, boolean roundedCorner) {
			super();
			this.iv = iv;
			this.bigIv = bigIv;
			this.reflectionImage = reflectionImage;
			this.tv = tv;
			this.dist = dist;
			this.imageManager = imageManager;
			// The size limit is set on the shared ImageManager, so it also holds for its other
			// users.
			this.imageManager.setMaxImgSize(512);
			this.roundedCorner = roundedCorner;
		}

		@Override
		protected void onPostExecute(ImageName in) {
			// A null result means the user could not be found; neither the text nor the avatar is
			// updated.
			if (in == null) {
				return;
			}

			if (in.name != null && tv != null)
				tv.setText(in.name);

			if (in.dist != null && dist != null) {
				dist.setText(LocationTracker.getDistanceWithUnit(in.dist));
			}
			UpdateImagesTask avatarDownloadTask = new UpdateImagesTask(iv,
					bigIv, reflectionImage, imageManager, roundedCorner);

			avatarDownloadTask.execute(in.userId, in.avatarDir, in.prefix);
		}

		/**
		 * Runs on a background thread, where getUserById may do network and file input and output.
		 */
		protected ImageName doInBackground(String... urls) {
			String userId = urls[0], avatarDir = urls[1], prefix = urls[2];
			ImageName in = new ImageName();
			in.userId = userId;
			in.avatarDir = avatarDir;
			in.prefix = prefix;
			Person p = getUserById(userId, loader);
			if (p == null) {
				in = null;
			} else {
				in.name = p.getName();
				in.dist = p.getDistance();
			}
			return in;
		}
	}

	private class UpdateImagesTask extends
			GalroroTask<String, Void, ImageName> {
		private ImageView iv;
		private ImageView bigIv;
		private ImageView reflectionImage;
		private ImageManager imageManager;
		private boolean roundedCorner;

		public UpdateImagesTask(ImageView iv, ImageView bigIv,
				ImageView reflectionImage, ImageManager imageManager,
				boolean roundedCorner) {
			super();
			this.iv = iv;
			this.bigIv = bigIv;
			this.reflectionImage = reflectionImage;
			this.imageManager = imageManager;
			this.imageManager.setMaxImgSize(512);
			this.roundedCorner = roundedCorner;
		}

		@Override
		protected void onPostExecute(ImageName in) {
			if (in == null) {
				return;
			}

			// Images wider than 500 pixels go to the large view when there is one; otherwise the
			// small view gets them, with 8-pixel rounded corners if requested.
			if (in.image != null) {
				if (in.image.getWidth() > 500 && bigIv != null) {
					bigIv.setImageBitmap(in.image);
				} else {
					if (iv != null) {
						if (roundedCorner == false) {
							iv.setImageBitmap(in.image);
						} else {
							iv.setImageBitmap(ImageHelper
									.getRoundedCornerBitmap(in.image,
											8));
						}
					}
				}
			}

			// A reflection is only shown in the small layout, when there is no large view.
			if (in.reflection != null && reflectionImage != null
					&& bigIv == null) {
				reflectionImage.setImageBitmap(in.reflection);
			}
		}

		@Override
		protected ImageName doInBackground(String... urls) {
			String userId = urls[0], avatarDir = urls[1], prefix = urls[2];

			ImageName in = new ImageName();

			Log.d("dx",
					"loading avatar and name for uid=%s, avatarDir=%s, prefix=%s",
					userId, avatarDir, prefix);
			Bitmap avatar = null;

			String avatarUrl = getAvatarById(userId);

			// The prefixed variant is tried first; a null result, or the default avatar by
			// reference, falls back to the plain URL.
			if (!prefix.equals("")) {
				avatar = imageManager.readPict(prefix + avatarUrl, false,
						avatarDir);
				Log.d("Processed avatar %s with prefix %s, url=%s, result=%s",
						avatarUrl, prefix, prefix + avatarUrl, String.valueOf(avatar));
			}
			if (avatar == null || avatar == imageManager.getDefaultAvatar()) {
				avatar = imageManager.readPict(avatarUrl, false, avatarDir);
				Log.d("Processed NON PREFIXED avatar %s result=%s", avatarUrl,
						String.valueOf(avatar));
			}
			if (avatar != null && reflectionImage != null && bigIv == null) {
				in.reflection = ImageHelper.getReflectionBitmap(avatar);
			}
			in.image = avatar;

			return in;
		}
	}

	/**
	 * Treats null, "0" and "null" in any letter case as no user.
	 */
	public static boolean isInvalidUserId(String id) {
		return id == null || id.equals("0")
				|| id.toLowerCase(Locale.US).equals("null");
	}

	/**
	 * Updates the stored login JSON with the new coordinates through the singleton; does nothing
	 * if no login JSON can be read.
	 */
	public void updateMyJsonLocation(Context act, Location location) {
    	UserManager um = UserManager.getInstance();
    	Person me = um.getPersonFromLoginJson(act);
    	if (me != null)
    	{
    		me.setLat(location.getLatitude());
    		me.setLon(location.getLongitude());
    		um.updateLoginJsonFromPerson(act, me);
    	}
    }
	
	/**
	 * Offline it reads only the file cache; online it uses the full memory, network and file
	 * lookup.
	 */
	public Person getSelf() {
		if (!HttpLoader.HasInternetConnection(context)) {
			return getFromFileCache(MY_ID);
		} else
			return getUserById(MY_ID, loader);
	}

	public HttpLoader getHttpLoader() {
		return loader;
	}

	private class DelFriendTask extends BasicRequestFriendTask {
		public DelFriendTask(int okString, int failedString, String noticeName,
				String noticeValue, Handler.Callback onFinish) {

			super(okString, failedString, noticeName, noticeValue, onFinish);
		}

		/**
		 * Marks the cached person as not a friend and broadcasts code 3005 with the user id only
		 * when the response has no error.
		 */
		protected String doInBackground(String... params) {
			Person p = getUserById(params[0]);
			String resp = loader.getHttpDataString("/unfriend.php?friendid="
					+ params[0]);
			String err = Utils.checkResponseError(getContext(), resp);
			if (TextUtils.isEmpty(err)) {
				if (p != null)
					p.setIsFriend("0");

				HashMap<String, String> extras = new HashMap<String, String>();
				extras.put("userId", params[0]);

				Broadcasts.broadcastLocalIntent(getInstance().getContext(),
						"userinfo_action",
						3005, extras);
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			// The base class shows the toast and calls the callback on success; code 3003 is
			// broadcast whatever the result.
			super.onPostExecute(result);
			Broadcasts.broadcastLocalIntent(getContext(),
					"userinfo_action",
					3003);
		}
	}

	private class AddFriendTask extends BasicRequestFriendTask {
		public AddFriendTask(int okString, int failedString,
				Handler.Callback onFinish) {
			super(okString, failedString, null, null, onFinish);
		}

		String url;

		/**
		 * Parameters are, in order, my id, friend id and message; the message is added
		 * Base64-encoded. The friend id is stored as pending whenever a context exists, whatever
		 * the server replies.
		 */
		protected String doInBackground(String... params) {
			String myIdParam = params[0];
			String friendId = params[1];
			String message = params[2];

			url = String.format(Locale.US, "/addFriend.php?friendid=%s",
					friendId);

			url += loader.addBase64EcnodedParameter("message",
					message);

			// The timeout is set on the manager's shared loader before this request.
			loader.setTimeOutMs(2000);

			String respJson = loader.getHttpDataString(url);

			if (context != null) {
				List<String> pendingList = getPendingRequestIds(context);
				if (!pendingList.contains(friendId)) {
					pendingList.add(friendId);
				}
				savePendingRequestIds(context, pendingList);
			}

			Log.d("DEBUG", "addFriend:" + respJson + ":");
			return respJson;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Broadcasts.broadcastLocalIntent(getContext(),
					"userinfo_action",
					3003);
		}
	}

	private class BlacklistFriendTask extends BasicRequestFriendTask {
		public BlacklistFriendTask(int okString, int failedString,
				String noticeName, String noticeValue,
				Handler.Callback onFinish) {
			super(okString, failedString, noticeName, noticeValue, onFinish);
		}

		/**
		 * Returns the raw response; the success check is done by
		 * BasicRequestFriendTask.onPostExecute.
		 */
		protected String doInBackground(String... params) {
			String url = "/blacklist.php?blockid=" + params[0];
			String result = loader.getHttpDataString(url);
			if (TextUtils.isEmpty(result)) {

			}
			return result;
		}
	}

	/**
	 * Shared completion handling for the friend requests: subclasses supply the request in
	 * doInBackground, and this class turns the response into a toast and a callback.
	 */
	private class BasicRequestFriendTask extends GalroroTask<String, Void, String> {

		private int failedString;
		private int okString;
		protected Handler.Callback onFinish;
		protected String noticeName;
		protected String noticeValue;

		public BasicRequestFriendTask(int okString, int failedString,
				String noticeName, String noticeValue, Handler.Callback onFinish) {
			super();
			this.failedString = failedString;
			this.okString = okString;
			this.onFinish = onFinish;
			this.noticeName = noticeName;
			this.noticeValue = noticeValue;
		}

		protected String doInBackground(String... params) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			String err = Utils.checkResponseError(context, result);
			// Success needs an error string exactly equal to empty; a null from checkResponseError
			// counts as an error and is only logged.
			if (!"".equals(err)) {
				Log.e("dx", "Error sending friend request: " + err);

			} else {
				if (context != null) {
					Toast.makeText(context, context.getText(okString),
							Toast.LENGTH_LONG).show();
				}

				if (onFinish != null) {
					// The callback gets what = 0, and a bundle with noticeName mapped to
					// noticeValue when a notice name was given.
					Message msg = new Message();
					msg.what = 0;
					if (noticeName != null) {
						Bundle bundle = new Bundle();
						bundle.putString(noticeName, noticeValue);
						msg.setData(bundle);
					}
					onFinish.handleMessage(msg);
				}
			}
		}
	}

}

/*
 * Keeps the current user's local chat rooms in step between the server, a response cache and the
 * ORMLite tables, and stores per-room notification opt-outs in preferences. A single lazily
 * created instance owns the HTTP loader. Room lookups try the database before the network. The
 * subscribed-room fetch writes each parsed room and a stats row back to the database, where
 * getCachedSubscribedChannels later reads them. Every database query is filtered by the user id
 * from HttpLoader.getMyId, so rows stored for other accounts stay hidden.
 */
package com.galroro.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galroro.Prefs;
import com.galroro.classes.CityCountry;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.LocalChatRoomStats;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.util.Log;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalChatManager {

	private static LocalChatManager instance;

	private HttpLoader loader = new HttpLoader();
	
	/**
	 * Raw response of the first online subscribed-list fetch. While it is non-empty,
	 * getSubscribedChannels reuses it instead of calling the server again, and nothing in this
	 * class clears it.
	 */
	public static String subscribedListCache = "";

	/**
	 * Creates the shared instance on first call and returns the same one afterwards.
	 */
	public static LocalChatManager getInstance() {
		if (instance == null) {
			instance = new LocalChatManager();
		}
		return instance;
	}

	public Dao<LocalChatRoomItem, String> getLocalChatDao(Context ctx) {
		return OrmLiteWrapper.getInstance(ctx).getLocalChatDao();
	}

	public Dao<LocalChatRoomStats, String> getLocalChatStatsDao(Context ctx) {
		return OrmLiteWrapper.getInstance(ctx).getLocalChatStatsDao();
	}

	/**
	 * When forceHTTP is false and a row for this chat and user exists, that row is returned.
	 * Otherwise, or after a query error, the server is asked and its "response" object is parsed
	 * with Gson. It returns null when the reply lacks "response" or isn't valid JSON, and the
	 * server result isn't saved to the database here.
	 */
	public LocalChatRoomItem getLocalChatById(Context ctx, String chatId, boolean forceHTTP) {

		if (!forceHTTP) {
			try {
				PreparedQuery<LocalChatRoomItem> pq = getLocalChatDao(ctx).queryBuilder().where().eq("chatid", chatId).and().eq("userId", HttpLoader.getMyId(ctx)).prepare();
				List<LocalChatRoomItem> ret = getLocalChatDao(ctx).query(pq);

				if (ret != null && ret.size() > 0)
					return ret.get(0);

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		String respJson = loader.getHttpDataString("/getLocalChatByID.php?chatid=" + URLEncoder.encode(chatId));
		Log.i("LC", "/getLocalChatByID.php?chatid=" + URLEncoder.encode(chatId) + " responses: " + respJson);
		// parse json from server
		try {
			JSONObject resp = new JSONObject(respJson);
			if (resp.has("response")) {
				return new Gson().fromJson(resp.getJSONObject("response").toString(), LocalChatRoomItem.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads only rows marked subscribed for this user with a non-empty chat id, which
	 * getSubscribedChannels writes. It returns an empty list rather than null when the query
	 * fails.
	 */
	public List<LocalChatRoomItem> getCachedSubscribedChannels(Context ctx) {
		List<LocalChatRoomItem> ret = null;

		try {
			PreparedQuery<LocalChatRoomItem> pq = getLocalChatDao(ctx).queryBuilder().where().ne("chatid", "").and().eq("userId", HttpLoader.getMyId(ctx)).and().eq("subscribed", true).prepare();
			ret = getLocalChatDao(ctx).query(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (ret == null) {
			ret = new ArrayList<LocalChatRoomItem>();
		}

		return ret;

	}

	/**
	 * Online, the first call fetches from the server and later calls reuse subscribedListCache.
	 * Offline, it reads the CacheManager copy stored under "getmylocalchats". After a successful
	 * parse, each room is marked subscribed, stamped with this user's id and upserted, and a stats
	 * row is upserted with it.
	 */
	public List<LocalChatRoomItem> getSubscribedChannels(Context ctx) {
		// get my group chat
		new RuntimeException("Subscribed Channel PHP").printStackTrace();
		String respJson;
		if (HttpLoader.HasInternetConnection(ctx)) {
			if(TextUtils.isEmpty(subscribedListCache))
			{
					respJson = loader.getHttpDataString("/getMyLocalChats.php");
					subscribedListCache = respJson;
			}
			else
			{
				respJson = subscribedListCache;
			}
		} else {
			// no internet, fetch from cache
			respJson = CacheManager.getInstance().getCachedData(ctx, "getmylocalchats", HttpLoader.getMyId(ctx));
		}

		Log.i("LC", "/getMyLocalChats.php response: " + respJson);

		// parse json from server and store it in the database
		List<LocalChatRoomItem> ret = null;
		try {
			JSONObject jsonResp = new JSONObject(respJson);
			// getJSONArray throws if "response" is missing or not an array. The broad catch then
			// leaves ret null, so an empty list is returned and nothing is cached or stored.
			JSONArray localChatRoomsJson = jsonResp.getJSONArray("response");
			String localChatRoomsStr = localChatRoomsJson.toString();
			Gson gson = new Gson();
			ret = gson.fromJson(localChatRoomsStr, new TypeToken<List<LocalChatRoomItem>>() {
			}.getType());

			// Only reached after a successful parse, so the offline copy always holds the last
			// response that parsed.
			CacheManager.getInstance().setCachedData(ctx, "getmylocalchats", respJson, HttpLoader.getMyId(ctx));
		} catch (Exception je) {
			je.printStackTrace();
		}

		if (ret == null) {
			ret = new ArrayList<LocalChatRoomItem>();
		} else {
		
			// The copy is a new list holding the same item objects, so names changed by
			// updateAutoSubscribedChatsByLocalDB also show on the items in ret that are saved
			// below.
			List<LocalChatRoomItem>	retCloned = new ArrayList<LocalChatRoomItem>();
			for(LocalChatRoomItem it : ret){
				retCloned.add(it);
			}
			// update auto subscribed chat by local db.
			updateAutoSubscribedChatsByLocalDB(ctx, retCloned);
			
			for (LocalChatRoomItem lcri : ret) {
				lcri.setSubscribed(true);
				lcri.setUserId(HttpLoader.getMyId(ctx));
				try {
					getLocalChatDao(ctx).createOrUpdate(lcri);
				} catch (SQLException e) {
				}

				// An existing stats row is written back unchanged. Only when none exists is one
				// built from the room's current message and user counts, so earlier stats aren't
				// replaced by server numbers.
				LocalChatRoomStats lcrs = getLocalChatStatsByChatId(ctx, lcri.getChatid());
				if (lcrs == null) {
					lcrs = new LocalChatRoomStats(HttpLoader.getMyId(ctx), lcri.getChatid(), lcri.getMessages(), lcri.getUsers());
				}
				try {
					getLocalChatStatsDao(ctx).createOrUpdate(lcrs);
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the first stats row for this chat id and user, or null when none exists or the query
	 * fails.
	 */
	public LocalChatRoomStats getLocalChatStatsByChatId(Context ctx, String chatId) {

		List<LocalChatRoomStats> ret = null;
		try {
			PreparedQuery<LocalChatRoomStats> pq = getLocalChatStatsDao(ctx).queryBuilder().where().eq("chatId", chatId).and().eq("userId", HttpLoader.getMyId(ctx)).prepare();
			ret = getLocalChatStatsDao(ctx).query(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (ret == null || ret.size() == 0) {
			return null;
		}
		return ret.get(0);
	}

	/**
	 * Returns all stats rows for the current user, or an empty list on failure.
	 */
	public List<LocalChatRoomStats> getLocalChatStats(Context ctx) {

		List<LocalChatRoomStats> ret = null;
		try {
			PreparedQuery<LocalChatRoomStats> pq = getLocalChatStatsDao(ctx).queryBuilder().where().eq("userId", HttpLoader.getMyId(ctx)).prepare();
			ret = getLocalChatStatsDao(ctx).query(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (ret == null) {
			ret = new ArrayList<LocalChatRoomStats>();
		}

		return ret;
	}

	public List<String> getNotificationDisabledList(Context ctx) {
		// split never returns null or an empty array, so the else branch isn't reached. With no
		// stored value, "" splits into one empty element. The Arrays.asList result is fixed-size.
		String[] noNotifArray = Prefs.getPrefString(ctx, "local_chat_no_notif", "").split(",");
		if (noNotifArray != null && noNotifArray.length > 0) {
			return Arrays.asList(noNotifArray);
		} else {
			return new ArrayList<String>();
		}
	}

	public boolean isNotificationDisabled(Context ctx, String chatId) {
		List<String> notificationDisabledList = getNotificationDisabledList(ctx);
		return notificationDisabledList.contains(chatId);
	}

	public boolean isNotificationEnabled(Context ctx, String chatId) {
		return !isNotificationDisabled(ctx, chatId);
	}

	/**
	 * Appends chatId only if absent; for example "a" becomes "a,b". The length check keeps the
	 * first entry from starting with a comma.
	 */
	public void disableNotification(Context ctx, String chatId) {
		if (!isNotificationDisabled(ctx, chatId)) {
			String noNotificationString = Prefs.getPrefString(ctx, "local_chat_no_notif", "");
			if (noNotificationString.length() > 0) {
				noNotificationString += ",";
			}
			noNotificationString += chatId;
			Prefs.storePrefString(ctx, "local_chat_no_notif", noNotificationString);
		}
	}

	public void enableNotification(Context ctx, String chatId) {
		if (isNotificationDisabled(ctx, chatId)) {
			List<String> noNotificationList = getNotificationDisabledList(ctx);
			ArrayList<String> newList = new ArrayList<String>();
			// The copy is needed because remove on the fixed-size Arrays.asList list would throw.
			// remove(Object) drops the first match, so "a,b,c" without "b" is stored as "a,c".
			newList.addAll(noNotificationList);
			newList.remove(chatId);
			StringBuilder newString = new StringBuilder();
			for (String s : newList) {
				if (newString.length() > 0) {
					newString.append(",");
				}
				newString.append(s);
			}
			Prefs.storePrefString(ctx, "local_chat_no_notif", newString.toString());
		}
	}

	/**
	 * Records each detected city once per user in "updated_cities_<id>" and calls
	 * /autoLocalChat.php the first time a city is seen. The call is skipped when a cached
	 * subscribed room is already named "<country>.<city>". That room check runs only when addr has
	 * a country that passes HttpLoader.isASCIIString.
	 */
	public void updateCityForLocalChat(Context ctx, CityCountry addr, String city) {

		String prefKey = "updated_cities_" + HttpLoader.getMyId(ctx);
	
		String updatedCityListString = Prefs.getPrefString(ctx, prefKey, "");
		if (updatedCityListString != null) {
			Log.d("LOCAT", "Detected city: " + city + ", updated city list " + updatedCityListString);
			String[] updatedCityList = updatedCityListString.split(",");
			if (updatedCityList != null && updatedCityList.length > 0) {
				boolean found = false;
				for (String updatedCity : updatedCityList) {
					if (updatedCity.equalsIgnoreCase(city)) {
						found = true;
						break;
					}
				}
			
				// to check the channel is already subscribed or not?
				if(!found){
					if(addr != null && addr.country != null && HttpLoader.isASCIIString(addr.country)){
						String country = addr.country;
						List<LocalChatRoomItem> subscribedChannels = LocalChatManager.getInstance().getCachedSubscribedChannels(ctx);
						for(LocalChatRoomItem lcri: subscribedChannels){
							// The match ignores case; for example country "France" and city
							// "Paris" match a room named "france.paris".
							if(lcri.getName().toLowerCase(Locale.US).equals((country +"." + city).toLowerCase(Locale.US))){
								Log.d("LOCAT", "Found on subscribed channels " + new Gson().toJson(lcri));
								found = true;
								break;
							}
						}
					}
				}
				// The city is stored before the server call, so it isn't retried for that city
				// even if the call fails. A city found among subscribed rooms isn't stored, so it
				// is checked again next time.
				if (!found) {
					if (updatedCityListString.length() > 0) {
						updatedCityListString += ",";
					}
					updatedCityListString += city;
					Prefs.storePrefString(ctx, prefKey, updatedCityListString);
					String resp = loader.getHttpDataString("/autoLocalChat.php");
					Log.d("LOCAT", "/autoLocalChat.php response : " + resp);
				}
			}
		}
	}  
	
	/**
	 * For rooms whose pub is 2, the decoded name is replaced with the name of the stored row for
	 * the same chat id. When no row is stored, getLocalChatById falls back to one HTTP request per
	 * such room. Called from getSubscribedChannels before the upsert, it sees rows from an earlier
	 * fetch.
	 */
	public void updateAutoSubscribedChatsByLocalDB(Context ctx, List<LocalChatRoomItem> ret){
		for (LocalChatRoomItem item : ret) {
			// pub == 2 marks an auto subscribed chat
			if(2 == item.getPub()){
				LocalChatRoomItem lcri = getLocalChatById(ctx, item.getChatid(), false);
				if(null != lcri)
				{
					item.setNameDecoded(lcri.getName());
				}
			}
		}
	}

}

/*
 * Holds one user's profile, mostly as string fields, and turns them into typed values on read:
 * status codes become a Status enum, "1" flag strings become booleans, and coordinates and age
 * parse to numbers, with 0 on failure. setState keeps the state string and the cached status enum
 * in step, while getStatus fills status lazily from state while it is still null. Privacy flags
 * chosen locally round-trip as a JSON string through getPrivacyJson and privacyFromJsonStr, and
 * getCachedJsonObject writes the profile fields to a JSON object. equals and hashCode rest on id
 * alone.
 */
package com.galroro.classes;

import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Person {
	private String id;
	private String name;

	public enum Status {
		PS_OFFLINE, PS_IDLE, PS_BUSY, PS_ONLINE
	};

	/**
	 * Cached enum form of state. It stays null until getStatus, isOnlineOrOfflineForSeconds,
	 * setState or setStatus fills it.
	 */
	private Status status;

	/**
	 * Relationship code read by the is* methods: "1" is a friend, "2" is blocked and "3" is a
	 * request.
	 */
	private String is_friend;
	private String avatar;
	private String statusmsgBase64;
	private String statusmsgDecoded;
	private String type;
	private String state;
	private String gender;
	private String age;
	private String lastCity;
	private String distance;
	private String rate;
	private String likes;
	private double lat;
	private double lon;
	/**
	 * Flags chosen locally and saved through getPrivacyJson. Each reads as true only when it is
	 * exactly "1". pushBarksLocal and alertNearby start as "1", and the others start as null,
	 * which reads as false.
	 */
	private String blockBarksLocal = null;
	private String pushBarksLocal = "1";
	private String hidecityLocal = null;
	private String hidemapLocal = null;
	private String hidedistLocal = null;
	private String hideallLocal = null;
	private String alertNearby = "1";
	private boolean privacyIsRead = false;
	private String sp_start, sp_duration;
	private String lastonline;
	private String credit;
	private String reason, datetime;
	/**
	 * Flags from the profile data. getHidecity, getHidedist and getHidemap also return true
	 * whenever hideall is "1".
	 */
	private String hideall;
	private String hidecity;
	private String hidedist;
	private int admin;
	private int chatwithme;
	private int mute, banned, intention, mood;
	private String hidemap,photo_cnt;
	private String city;
	private String country;
	private int commonFriends, commonInterests;

	private boolean selected;
	private boolean changed;


	public Person() {

	}

	/**
	 * The status argument is stored in state, not in status. The enum is derived later, on the
	 * first getStatus call.
	 */
	public Person(String id, String name, String status, String avatar,
			String gender, String age) {
		this.id = id;
		this.name = name;
		state = status;
		this.avatar = avatar;
		this.gender = gender;
		this.age = age;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Person))
			return false;

		Person m = (Person) o;

		// Equality ignores every field except id, which matches hashCode.
		return id.equals(m.getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public int getAdmin() {
		return admin;
	}

	public String getAge() {
		// Never returns null: an unset age reads as "".
		return age == null ? "" : age;
	}

	public String getAlertNearby() {
		return alertNearby;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getBanned() {
		return banned;
	}

	public boolean getBlockBarksLocal() {
		return getBoolFromHideStr(blockBarksLocal);
	}

	public String getBlockBarksLocalStr() {
		return blockBarksLocal;
	}

	/**
	 * Only the exact string "1" gives true; null, "0" and "true" all give false.
	 */
	private Boolean getBoolFromHideStr(String str) {
		return str != null && "1".equals(str);
	}

	public String getCachedJson() {
		JSONObject obj = getCachedJsonObject();
		return obj.toString();
	}

	/**
	 * The Base64 status message is written under both "status_msg" and "statusmsg". put raises a
	 * JSONException for a NaN or infinite lat or lon; it is caught here, and the object is
	 * returned holding only the keys put before the failure.
	 */
	public JSONObject getCachedJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("name", getName());
			obj.put("is_friend", getIsFriendValue());
			obj.put("avatar", getAvatar());
			obj.put("status_msg", getStatusMsgBase64());
			obj.put("statusmsg", getStatusMsgBase64());
			obj.put("state", getState());
			obj.put("type", getType());
			obj.put("gender", getGender());
			obj.put("age", getAge());
			obj.put("lastCity", getLastCity());
			obj.put("distance", getDistance());
			obj.put("rate", getRate());
			obj.put("credit", getCredit());
			obj.put("likes", getLikes());			
			obj.put("lat", getLat());
			obj.put("lon", getLon());
			obj.put("sp_start", getSpStart());
			obj.put("sp_duration", getSpDuration());
			obj.put("lastonline", getLastonline());
			obj.put("intention", getIntention());
			obj.put("mood", getMood());
			obj.put("photo_cnt", getPhoto_cnt());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public int getChatwithme() {
		return chatwithme;
	}

	public String getCity() {
		return city;
	}

	public int getCommonFriends() {
		return commonFriends;
	}

	public int getCommonInterests() {
		return commonInterests;
	}

	public String getCountry() {
		return country;
	}

	public String getCredit() {
		return credit;
	}

	public String getDatetime() {
		return datetime;
	}

	public String getDistance() {
		return distance;
	}

	public String getFriendItemName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public boolean getHideall() {
		return getBoolFromHideStr(hideall);
	}

	public Boolean getHideallLocal() {
		return getBoolFromHideStr(hideallLocal);
	}

	public String getHideallLocalStr() {
		return hideallLocal;
	}

	public String getHideallRaw() {
		return hideall;
	}

	public Boolean getHidecity() {
		// True when either the city flag or hideall is "1". For example, hidecity "0" with hideall
		// "1" still hides the city.
		return getBoolFromHideStr(hidecity) || getBoolFromHideStr(hideall);
	}

	public Boolean getHidecityLocal() {
		return getBoolFromHideStr(hidecityLocal);
	}

	public String getHidecityLocalStr() {
		return hidecityLocal;
	}

	public String getHidecityRaw() {
		return hidecity;
	}

	public Boolean getHidedist() {
		// Same rule as getHidecity, with hidedist in place of hidecity.
		return getBoolFromHideStr(hidedist) || getBoolFromHideStr(hideall);
	}

	public Boolean getHidedistLocal() {
		return getBoolFromHideStr(hidedistLocal);
	}

	public String getHidedistLocalStr() {
		return hidedistLocal;
	}

	public String getHidedistRaw() {
		return hidedist;
	}

	public Boolean getHidemap() {
		// Also true when both coordinates are exactly 0, which is what setLat and setLon store for
		// unparsable text, so a missing or unparsable position counts as hidden.
		return getBoolFromHideStr(hidemap) || getBoolFromHideStr(hideall)
				|| (lat == 0 && lon == 0);
	}

	public Boolean getHidemapLocal() {
		return getBoolFromHideStr(hidemapLocal);
	}

	public String getHidemapLocalStr() {
		return hidemapLocal;
	}

	public String getHidemapRaw() {
		return hidemap;
	}

	public String getId() {
		return id;
	}

	public int getIntention() {
		return intention;
	}

	public String getIsFriendValue() {
		return is_friend;
	}

	public String getLastCity() {
		return lastCity;
	}

	public String getLastonline() {
		return lastonline;
	}

	/**
	 * Parses lastonline as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. Any failure,
	 * including a null lastonline, is caught and null is returned, so callers must handle null.
	 */
	public Date getLastOnlineDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		Date convertedDate = null;
		try {
			convertedDate = sdf.parse(lastonline);
			Log.i("DEBUG", "convertedDate =  " + convertedDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertedDate;
	}

	public double getLat() {
		return lat;
	}

	public String getLikes() {
		return likes;
	}

	/**
	 * Builds a new Location on each call from lat and lon. The provider string is only a label,
	 * and an unset position yields 0,0.
	 */
	public Location getLocation() {
		Location loc = new Location("Event location");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	public double getLon() {
		return lon;
	}

	public int getMood() {
		return mood;
	}

	public int getMute() {
		return mute;
	}

	public String getName() {
		return name;
	}

	/**
	 * JSONObject.put drops a key whose value is null, so unset local flags are left out.
	 * privacyFromJsonStr reads a missing key back as null.
	 */
	public String getPrivacyJson() {

		JSONObject json = new JSONObject();

		try {
			json.put("hideallLocal", hideallLocal);
			json.put("hidecityLocal", hidecityLocal);
			json.put("hidedistLocal", hidedistLocal);
			json.put("hidemapLocal", hidemapLocal);
			// The keys "pushbarks" and "blockbarks" differ from the field names and must match the
			// keys privacyFromJsonStr reads.
			json.put("pushbarks", pushBarksLocal);
			json.put("blockbarks", blockBarksLocal);
			json.put("alertNearby", alertNearby);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	// Drawable resource ids: offline, online, idle, busy
	public static int getSmallStatusDrawable(String state) {
		// Any state other than "0" to "3", including null, keeps the default set here, which is
		// the same id as for "0".
		int drawable = 2130838697;
		if ("0".equals(state)) {
			drawable = 2130838697;
		} else if ("1".equals(state)) {
			drawable = 2130838695;
		} else if ("2".equals(state)) {
			drawable = 2130838701;
		} else if ("3".equals(state)) {
			drawable = 2130838699;
		}

		return drawable;
	}
	// Drawable resource ids: offline, online, idle, busy
	public static int getStatusDrawable(String state) {
		// Same fallback as getSmallStatusDrawable: unknown or null state gives the "0" id.
		int drawable = 2130838696;
		if ("0".equals(state)) {
			drawable = 2130838696;
		} else if ("1".equals(state)) {
			drawable = 2130838694;
		} else if ("2".equals(state)) {
			drawable = 2130838700;
		} else if ("3".equals(state)) {
			drawable = 2130838698;
		}

		return drawable;
	}

	/**
	 * Maps the wire codes to the enum. The codes do not follow enum order ("1" is PS_ONLINE, the
	 * last constant), so ordinal() cannot stand in for the code. Unknown or null input gives
	 * PS_OFFLINE.
	 */
	public static Status getStatusByStr(String state) {
		Status ret = Status.PS_OFFLINE;

		if ("0".equals(state)) {
			ret = Status.PS_OFFLINE;
		} else if ("1".equals(state)) {
			ret = Status.PS_ONLINE;
		} else if ("2".equals(state)) {
			ret = Status.PS_IDLE;
		} else if ("3".equals(state)) {
			ret = Status.PS_BUSY;
		}

		return ret;
	}

	public boolean getPushBarksLocal() {
		return getBoolFromHideStr(pushBarksLocal);
	}

	public String getPushBarksLocalStr() {
		return pushBarksLocal;
	}

	public String getRate() {
		return rate;
	}

	public String getReason() {
		return reason != null ? reason : "No reason given";
	}

	public String getSpDuration() {
		return sp_duration;
	}

	public String getSpStart() {
		return sp_start;
	}

	public String getState() {
		return state;
	}

	public Status getStatus() {
		// Fills status from state on first use. After setStatus the enum may differ from state,
		// and getStatusString and getStatusValue then report the enum, not state.
		if (status == null) {
			status = getStatusByStr(state);
		}
		return status;
	}

	/**
	 * Uses the state string, not status, so it ignores a value set only through setStatus.
	 */
	public int getStatusDrawable() {
		return getStatusDrawable(getState());
	}
	public int getSmallStatusDrawable() {
		return getSmallStatusDrawable(getState());
	}
	

	/**
	 * setStatusMsgBase64 resets this flag, so the next getStatusMsg call recomputes
	 * statusmsgDecoded.
	 */
	private boolean msgDecoded;

	public String getStatusMsg() {
		if(!msgDecoded){
			statusmsgDecoded = "";
			msgDecoded = true;
		}
		return statusmsgDecoded;
	}

	private String getStatusMsgBase64() {
		return statusmsgBase64;
	}

	/**
	 * Turns the enum into display text. Idle and busy keep the ONLINE prefix, so PS_BUSY gives
	 * "ONLINE BUSY".
	 */
	public String getStatusString() {
		String ret = "OFFLINE";

		if (getStatus() == null)
			ret = "OFFLINE";
		else
			switch (getStatus()) {
			case PS_OFFLINE:
				ret = "OFFLINE";
				break;
			case PS_IDLE:
				ret = "ONLINE IDLE";
				break;
			case PS_BUSY:
				ret = "ONLINE BUSY";
				break;
			case PS_ONLINE:
				ret = "ONLINE";
				break;
			default:
				ret = "OFFLINE";
				break;
			}

		return ret;
	}

	/**
	 * Inverse of getStatusByStr, turning the enum back into its code. For example, PS_IDLE gives
	 * "2", so any of "0" to "3" passed through setState comes back unchanged.
	 */
	public String getStatusValue() {
		String ret = "0";

		if (getStatus() == null)
			ret = "0";
		else
			switch (getStatus()) {
			case PS_OFFLINE:
				ret = "0";
				break;
			case PS_IDLE:
				ret = "2";
				break;
			case PS_BUSY:
				ret = "3";
				break;
			case PS_ONLINE:
				ret = "1";
				break;
			default:
				ret = "0";
				break;
			}
		return ret;
	}

	public String getType() {
		return type;
	}

	public boolean isBlockedFriend() {
		return "2".equals(is_friend);
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isDeleted() {
		return "deleted".equals(getType());
	}

	public boolean isFemale() {
		return gender != null && gender.equalsIgnoreCase("female");
	}

	public boolean isFriendNotBlocked() {
		return "1".equals(is_friend);
	}

	public boolean isFriendOrBlocked() {
		// True for every value except "0", so a pending request "3" and a null is_friend both
		// count.
		return !"0".equals(is_friend);
	}

	/**
	 * The same 0,0 test that getHidemap uses, without the flag checks.
	 */
	public boolean isLocationHidden() {
		return (0 == getLat() && 0 == getLon());
	}

	public boolean isMale() {
		// A null gender counts as male. A value that is neither "male" nor "female", such as
		// "other", makes both isMale and isFemale false.
		return (gender == null || gender.equalsIgnoreCase("male"));
	}

	/**
	 * Any status other than offline returns true at once. When offline, the method compares now
	 * with lastonline: with lastonline 90 seconds ago, s = 120 gives true and s = 60 gives false.
	 * An unparsable lastonline gives false. A lastonline in the future gives a negative
	 * difference, which is below any positive s, so it also gives true.
	 */
	public boolean isOnlineOrOfflineForSeconds(int s) {
		boolean res = false;
		if (status == null) {
			status = getStatusByStr(state);
		}
		if (status != null) {
			if (status != Status.PS_OFFLINE) {
				res = true;
			} else {
				Date dUser = getLastOnlineDate();
				Date dNow = new Date();
				if (dUser != null) {
					long diffInMs = dNow.getTime() - dUser.getTime();
					long diffInSec=TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					if (diffInSec < s) {
						res = true;
					} else {
						res = false;
					}
				}
			}
		}
		return res;
	}

	public boolean isRequest() {
		return "3".equals(is_friend);
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * A missing flag key reads as null. On a parse error privacyIsRead stays false, and a later
	 * call may read again. alertNearby is optional and
	 * keeps its value when absent.
	 */
	public void privacyFromJsonStr(String str) {
		// Once a parse has succeeded, later calls do nothing, so newer privacy text is ignored by
		// this object. A null str is ignored as well.
		if (str != null && !privacyIsRead) {
			try {
				JSONObject obj = new JSONObject(str);
				hideallLocal = obj.optString("hideallLocal", null);
				hidecityLocal = obj.optString("hidecityLocal", null);
				hidedistLocal = obj.optString("hidedistLocal", null);
				hidemapLocal = obj.optString("hidemapLocal", null);
				// A missing "pushbarks" key also replaces the "1" default with null, so
				// getPushBarksLocal then returns false.
				pushBarksLocal = obj.optString("pushbarks", null);
				blockBarksLocal = obj.optString("blockbarks", null);

				if (obj.has("alertNearby")) {
					alertNearby = obj.getString("alertNearby");
				}
				privacyIsRead = true;
			} catch (JSONException e) {
				Log.e("DEBUG", "privacyFromJsonStr json error: "
						+ e.getMessage());
			}
		}
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setAlertNearby(String alertNearby) {
		this.alertNearby = alertNearby;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBanned(int banned) {
		this.banned = banned;
	}

	public void setBlockBarksLocal(String blockBarksLocal) {
		this.blockBarksLocal = blockBarksLocal;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setChatwithme(int chatwithme) {
		this.chatwithme = chatwithme;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCommonFriends(int commonFriends) {
		this.commonFriends = commonFriends;
	}

	public void setCommonInterests(int commonInterests) {
		this.commonInterests = commonInterests;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setFriendItemName(String FriendItemName) {
		this.name = FriendItemName;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setHideall(String hideall) {
		this.hideall = hideall;
	}

	public void setHideallLocal(String hideallLocal) {
		this.hideallLocal = hideallLocal;
	}

	public void setHidecity(String hidecity) {
		this.hidecity = hidecity;
	}

	public void setHidecityLocal(String hidecityLocal) {
		this.hidecityLocal = hidecityLocal;
	}

	public void setHidedist(String hidedist) {
		this.hidedist = hidedist;
	}

	public void setHidedistLocal(String hidedistLocal) {
		this.hidedistLocal = hidedistLocal;
	}

	public void setHidemap(String hidemap) {
		this.hidemap = hidemap;
	}

	public void setHidemapLocal(String hidemapLocal) {
		this.hidemapLocal = hidemapLocal;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIntention(int intention) {
		this.intention = intention;
	}

	public void setIsFriend(String is_friend) {
		this.is_friend = is_friend;
	}

	public void setLastCity(String lastCity) {
		this.lastCity = lastCity;
	}

	public void setLastonline(String lastonline) {
		this.lastonline = lastonline;
	}

	public void setLat(double dLat) {
		this.lat = dLat;
	}

	/**
	 * Unparsable text becomes 0: setLat("abc") and setLat(null) both store 0, which feeds the 0,0
	 * hidden-position rule.
	 */
	public void setLat(String lat) {
		try {
			this.lat = Double.valueOf(lat);
		} catch (Exception e) {
			this.lat = 0;
		}
	}

	public void setLikes(String likes) {
		this.likes = likes;
	}

	public void setLon(double dLon) {
		this.lon = dLon;
	}

	/**
	 * Same fallback to 0 as setLat(String).
	 */
	public void setLon(String lon) {
		try {
			this.lon = Double.valueOf(lon);
		} catch (Exception e) {
			this.lon = 0;
		}
	}

	public void setMood(int mood) {
		this.mood = mood;
	}

	public void setMute(int mute) {
		this.mute = mute;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPushBarksLocal(String pushBarksLocal) {
		this.pushBarksLocal = pushBarksLocal;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSpDuration(String sp_duration) {
		this.sp_duration = sp_duration;
	}

	public void setSpStart(String sp_start) {
		this.sp_start = sp_start;
	}

	public void setState(String state) {
		// Updates state and status together. setStatus, by contrast, changes only the enum and
		// leaves state as it was.
		this.state = state;
		status = getStatusByStr(state);
	}

	public void setStatus(Status st) {
		this.status = st;
	}

	public void setStatusMsgBase64(String statusMsg) {
		this.statusmsgBase64 = statusMsg;
		msgDecoded = false;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		id = getId();
		name = getName();

		// Gives "[id]name": id "42" with name "Guest" yields "[42]Guest".
		return "[" + getId() + "]" + getName();
	}

	public String getPhoto_cnt() {
		return photo_cnt;
	}

	public void setPhoto_cnt(String photo_cnt) {
		this.photo_cnt = photo_cnt;
	}
	/**
	 * Parses age as a whole number: "27" gives 27, while null, "27.5" and "abc" all give 0.
	 */
	public long getAgeLong(){
		long ret=0;
		if (age != null) {
			try {
				ret = Long.parseLong(age);
			} catch (NumberFormatException nfe) {
				ret=0;
			};
		}
		return ret;
	}
}

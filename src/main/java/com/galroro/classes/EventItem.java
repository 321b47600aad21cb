/*
 * Holds one event, read from server JSON through Gson and stored in the local event table through
 * ORMLite; the annotations map each field to a JSON key and a column. Identity comes only from
 * eventid, which is both the table's primary key and the basis of equals and hashCode. Most
 * members are plain accessors. The few with logic clamp the feedback count, read publicity as a
 * number in isBark, build an Android Location from lat and lon, and copy device-side flags from
 * another instance in setLocalAttributes.
 */
package com.galroro.classes;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "event")
public class EventItem {
	
	private String serverDir="/eventpicts/";
	
	/**
	 * Event-type codes; setEventType takes any int, and nothing in this class checks a value
	 * against these three.
	 */
	public static final int ET_ACCEPTED=1;
	public static final int ET_CREATED=2;
	public static final int ET_LOCAL=3;
	
	//region attributes
	@DatabaseField
	private String distance;
	@DatabaseField
	private String address;
	@DatabaseField
	private String is_friend;
	
	/**
	 * The JSON key and the column are both named public, which Java cannot use as a field name, so
	 * the name is mapped here on both sides. The value is kept as a String and is only parsed in
	 * isBark.
	 */
	@SerializedName("public")
	@DatabaseField(columnName="public")
	private String publicity;	// event's publicity level; values above 1 count as bark events
	@DatabaseField
	private String plimit;		// maximum number of participants
	@DatabaseField
	private int minage;		// minimum participant age
	@DatabaseField
	private int maxage;		// maximum participant age
	@DatabaseField
	private boolean isFollowed;
	@DatabaseField
	private int followers;
	@DatabaseField
	private boolean isLiked;
	@DatabaseField
	private int likes;
	/**
	 * Primary key of the event table; equals and hashCode also compare only this value, so two
	 * items with the same id count as one in sets and maps.
	 */
	@DatabaseField(id=true)
	private String eventid;	// ID of this event
	@DatabaseField
	private String userId;
	@DatabaseField
	private String ownerid;	// owner user's id
	@DatabaseField
	private String title;
	@DatabaseField
	private String eventPict; // event picture
	@DatabaseField
	private float lat;
	@DatabaseField
	private float lon;
	@DatabaseField
	private int catid;		// event category ID
	@DatabaseField
	private int subid;		// event subcategory ID
	@DatabaseField
	private String startTime;
	@DatabaseField
	private String endTime;
	@DatabaseField
	private String amount;		// entrance fee
	@DatabaseField
	private boolean isDeleted;
	@DatabaseField
	private boolean notSeen;
	@DatabaseField
	private int eventType;
	@DatabaseField
	private int newFollowers;
	@DatabaseField
	private int newLikes;
	@DatabaseField
	private int feedbacks;
	@DatabaseField
	private int newComments;
	@DatabaseField
	private boolean needResend;
	@DatabaseField
	private boolean pushed;
	@DatabaseField
	private boolean needPhotoUpload;
	@DatabaseField
	private int theme;
	@DatabaseField
	private String rate; // event rate 
	@DatabaseField
	private int isInvited;
	@DatabaseField
	private String pdesc; // event description
	/**
	 * Gson reads these two flags from the keys hot and global rather than from the field names.
	 */
	@SerializedName("hot")
	@DatabaseField
	private boolean isHot;
	@SerializedName("global")
	@DatabaseField
	private boolean isGlobal;
	@DatabaseField
	private String country;
	private String city;
	private String ownerName;
	private String ownerAvatar;
	// endregion
	
	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getEventid() {
		return eventid;
	}
	
	public void setEventId(String newEventId) {
		eventid = newEventId;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public void setStartTime(String newTime) {
		startTime = newTime;
	}


	public String getEndTime() {
		return endTime;
	}


	public void setEndTime(String newTime) {
		endTime = newTime;
	}


	public String getAmount() {
		return amount;
	}


	public void setAmount(String value) {
		amount = value;
	}


	public String getPublicity() {
		return publicity;
	}


	public void setPublicity(String value) {
		publicity = value;
	}


	public String getOwnerid() {
		return ownerid;
	}


	public void setOwnerid(String newId) {
		ownerid = newId;
	}


	public String getPlimit() {
		return plimit;
	}


	public void setPlimit(String value) {
		plimit = value;
	}


	public String getEventPict() {
		return eventPict;
	}


	public void setEventPict(String value) {
		eventPict = value;
	}

	public String getPdesc() {
		return pdesc;
	}

	public void setPdesc(String pdesc) {
		this.pdesc = pdesc;
	}

	public String getTitle() {
		return title;
	}


	public void setTitle(String value) {
		title = value;
	}

	
	public String getDistance() {
		return distance;
	}

	
	
	public void setDistance(String newDist) {
		distance = newDist;
	}
	
	public String getIsFriend() {
		return is_friend;
	}
	
	public void setIsFriend(String isFriend) {
		is_friend = isFriend;
	}
	
	/**
	 * Coordinates are stored as float and widened to double on read, so getLat and getLon carry
	 * only float precision, about seven significant digits.
	 */
	public double getLat() {
		return lat;
	}
	
	public void setLat(float l) {
		lat = l;
	}
	
	public double getLon() {
		return lon;
	}
	
	public void setLon(float l) {
		lon = l;
	}
	
	public int getCatid() {
		return catid;
	}

	public void setCatid(int catid) {
		this.catid = catid;
	}

	public int getSubid() {
		return subid;
	}

	public void setSubid(int subid) {
		this.subid = subid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public int getEventType() {
		return eventType;
	}
	
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getMinage() {
		return minage;
	}

	public void setMinage(int minAge) {
		this.minage = minAge;
	}

	public int getMaxage() {
		return maxage;
	}

	public void setMaxage(int maxAge) {
		this.maxage = maxAge;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * A negative stored count, such as one loaded from the table, is reset to 0 on the field
	 * itself before it is returned, so this getter can change state.
	 */
	public int getFeedbacks() {
		if (this.feedbacks < 0)
			this.feedbacks = 0;
		return feedbacks;
	}

	public void setFeedbacks(int feedbacks) {
		// The setter applies the same floor: setFeedbacks(-3) stores 0.
		this.feedbacks = (feedbacks < 0) ? 0 : feedbacks;
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}
	
	public int isInvited() {
		return isInvited;
	}
	
	public void setInvited(int value) {
		isInvited = value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean res=false;
		// Only another EventItem can be equal, and only when its eventid matches this one's under
		// String.equals.
		if(o != null && o instanceof EventItem) {
			EventItem ei = (EventItem)o;
			res=eventid.equals(ei.getEventid()); 
		}
		
		return res;
	}
	
	@Override
	public int hashCode() {
		return (eventid != null) ? eventid.hashCode() : 0;
	}
	
	/**
	 * An event is a bark when publicity parses to an integer above 1: "2" gives true, while "1" or
	 * "0" gives false. A null or non-numeric value makes Integer.parseInt throw
	 * NumberFormatException, which is swallowed, leaving n at -1 and the result false.
	 */
	public boolean isBark() {
		int n = -1;
		
		try { n = Integer.parseInt(this.getPublicity());} catch (NumberFormatException e) {}
		
		return (n > 1);
	}
	
	public boolean isFollowed() {
		return this.isFollowed;
	}
	
	public void setFollowed(boolean followed) {
		this.isFollowed = followed;
	}

	public boolean isLiked() {
		return this.isLiked;
	}
	
	/**
	 * Adds one like only while isLiked is false and leaves isLiked as it is, so the caller must
	 * also call setLiked(true); otherwise a second call counts again.
	 */
	public void incrementLikes() {
		if (!this.isLiked)
			likes++;
	}
	
	public void setLiked(boolean liked) {
		this.isLiked = liked;
	}
	
	public int getFollowers() {
		return this.followers;
	}
	
	public void setFollowers(int followers) {
		this.followers = followers;
	}
	
	public int getNewFollowers() {
		return this.newFollowers;
	}
	
	public void setNewFollowers(int new_followers) {
		this.newFollowers = new_followers;
	}

	public int getLikes() {
		return this.likes;
	}
	
	public void setLikes(int likes) {
		this.likes = likes;
	}
	
	public int getNewLikes() {
		return this.newLikes;
	}
	
	public void setNewLikes(int new_likes) {
		this.newLikes = new_likes;
	}
	
	/**
	 * Copies seven fields from eventItem onto this one: the new follower, like and comment counts,
	 * and the followed, liked, not-seen and deleted flags. Everything else, including title,
	 * times, likes and followers, keeps this instance's values.
	 */
	public void setLocalAttributes(EventItem eventItem) {
		this.setNewFollowers(eventItem.getNewFollowers());
		this.setNewLikes(eventItem.getNewLikes());
		this.setFollowed(eventItem.isFollowed());
		this.setLiked(eventItem.isLiked());
		this.setNotSeen(eventItem.isNotSeen());
		this.setNewComments(eventItem.getNewComments());
		this.setDeleted(eventItem.isDeleted());
	}
	
	public boolean isNotSeen() {
		return this.notSeen;
	}
	
	public void setNotSeen(boolean notSeen) {
		this.notSeen = notSeen;
	}
	
	public int getNewComments() {
		return this.newComments;
	}
	
	public void setNewComments(int new_comments) {
		this.newComments = new_comments;
	}
	
	public boolean isDeleted() {
		return this.isDeleted;
	}
	
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isNeedResend() {
		return needResend;
	}

	public void setNeedResend(boolean need_resend) {
		this.needResend = need_resend;
	}

	public boolean isNeedPhotoUpload() {
		return needPhotoUpload;
	}

	public void setNeedPhotoUpload(boolean need_photo_upload) {
		this.needPhotoUpload = need_photo_upload;
	}
	
	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean value) {
		this.pushed = value;
	}
	
	public void setServerDir(String sd)
	{
		serverDir=sd;
	}
	
	public String getServerDir()
	{
		return serverDir;
	}
	
	/**
	 * Builds a new Location on every call, with a fixed provider label and the stored coordinates;
	 * it sets no time, accuracy or altitude.
	 */
	public Location getLocation() {
		Location loc = new Location("Event location");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	
	public boolean getIsHot()
	{
		return isHot;
	}
	
	public void setIsHot(boolean h)
	{
		isHot = h;
	}
	
	public boolean getIsGlobal()
	{
		return isGlobal;
	}
	
	public void setIsGlobal(boolean g)
	{
		isGlobal = g;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerAvatar() {
		return ownerAvatar;
	}

	public void setOwnerAvatar(String ownerAvatar) {
		this.ownerAvatar = ownerAvatar;
	}
}

/*
 * Holds one chat room, read from JSON through Gson and stored in the localchatroom table through
 * ORMLite, keyed by chatid. The room name is kept Base64-encoded in name. getName decodes it once
 * and caches the text in decodedName, setName clears that cache, and setNameDecoded encodes plain
 * text before handing it to setName. isInvite compares status with STATUS_INVITED, and setInvite
 * writes either that value or 0.
 */
package com.galroro.classes;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galroro.util.Base64;

@DatabaseTable(tableName = "localchatroom")
public class LocalChatRoomItem {
	public static final int STATUS_ACCEPTED=2;
	public static final int STATUS_INVITED=1;
	//region attributes
	@DatabaseField
    private String userId;
    /**
     * Not a column: a cache of the decoded name, filled by getName and reset to an empty string by
     * setName and by both constructors.
     */
    private String decodedName;
    @DatabaseField(id=true)
    private String chatid;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String name;
    /**
     * Gson fills pub from the JSON key type, and ts from ts_lastmsg.
     */
    @SerializedName("type")
    @DatabaseField
    private int pub;
    @DatabaseField
    private int messages;
    @DatabaseField
    private int users;
    @DatabaseField
    private boolean subscribed;
    @SerializedName("ts_lastmsg")
    @DatabaseField
    private String ts;
    @DatabaseField
    private String ownerid;
    private int newMessages;
    private int newUsers;
    @DatabaseField
    private int status;
    @DatabaseField
    private String invitor;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lon;
    @DatabaseField
    @SerializedName("hot")
    private boolean isHot;
    @DatabaseField
    @SerializedName("global")
    private boolean isGlobal;
    private String city;
    	
    //endregion
    public String getChatid() {
		return chatid;
	}
	public void setChatid(String chatid) {
		this.chatid = chatid;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getName() {
		// TextUtils.isEmpty treats null and an empty string alike, so a name that decodes to empty
		// text is decoded again on every call.
		if(TextUtils.isEmpty(decodedName))
		{
			try {
				// name is turned into UTF-8 bytes and Base64-decoded, and the result is made a
				// String with the platform default charset. Any exception, including the
				// NullPointerException from a null name, falls back to name unchanged.
				decodedName = new String(Base64.decode(name.getBytes("utf-8")));
			} catch (Exception e) {
				decodedName = name;
			}
		}
		return decodedName;
	}
	public void setName(String name) {
		// Clearing the cache first makes the next getName decode the new value instead of
		// returning the old text.
		decodedName = "";
		this.name = name;
	}
	public int getPub() {
		return pub;
	}
	public void setPub(int pub) {
		this.pub = pub;
	}
	public int getMessages() {
		return messages;
	}
	public void setMessages(int messages) {
		this.messages = messages;
	}
	public int getUsers() {
		return users;
	}
	public void setUsers(int users) {
		this.users = users;
	}
	public boolean isSubscribed() {
		return subscribed;
	}
	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}
	public String getTs() {
		return ts;
	}
	public void setTs(String ts) {
		this.ts = ts;
	}
	public String getOwnerid() {
		return ownerid;
	}
	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}    
	/**
	 * feedbacks is stored as messages and subscribers as users; chatid, lat, lon and invitor stay
	 * unset.
	 */
	public LocalChatRoomItem(String userId,String pict, String name, int pub, int feedbacks, int subscribers, boolean subscribed, String ts, int status) {
		super();
		this.userId = userId;
		this.picture = pict;
		this.name = name;
		this.pub = pub;
		this.messages = feedbacks;
		this.users = subscribers;
		this.subscribed = subscribed;
		this.ts = ts;
		this.status=status;
		this.decodedName="";
	}
	public LocalChatRoomItem()
	{
		decodedName="";
	}
	@Override
	public boolean equals(Object o)
	{
		boolean res=false;
		if(o instanceof LocalChatRoomItem)
		{
			LocalChatRoomItem lcri=(LocalChatRoomItem)o;
			// Two rooms with null chatid are equal; otherwise the non-null id is compared with
			// String.equals, so a null id never matches a non-null one. hashCode uses the same
			// chatid.
			if(lcri.getChatid()==null&&getChatid()==null)
				res=true;
			else if (lcri.getChatid() != null) {
				res = lcri.getChatid().equals(this.getChatid());

			} else if (this.getChatid() != null) {
				res = this.getChatid().equals(lcri.getChatid());

			}
		}
		return res;
		
	}
	@Override
	public int hashCode()
	{
		return getChatid()==null?0:getChatid().hashCode();
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getNewMessages() {
		return newMessages;
	}
	public void setNewMessages(int newMessages) {
		this.newMessages = newMessages;
	}
	public int getNewUsers() {
		return newUsers;
	}
	public void setNewUsers(int newUsers) {
		this.newUsers = newUsers;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public boolean isInvite() {
		return status==STATUS_INVITED;
	}
	public void setInvite(boolean invite) {
		// Passing false sets status to 0, which is neither constant, so an accepted room loses its
		// accepted status too.
		if(invite)
			this.status=STATUS_INVITED;
		else this.status=0;
	}
	@Override
	public String toString() {
		return "{"+this.chatid+"}";
	}
	public String getInvitor() {
		return invitor;
	}
	public void setInvitor(String invitor) {
		this.invitor = invitor;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public void setNameDecoded(String newName)
	{
		String nameEncoded=null;
		// If encoding throws, the stack trace is printed and name keeps its old value.
		try
		{
			nameEncoded=Base64.encodeBytes(newName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		setName(nameEncoded);
	}
	public boolean getIsHot() {
		return isHot;
	}
	
	public void seIstHot(boolean h)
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
}

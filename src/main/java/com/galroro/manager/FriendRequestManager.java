/*
 * Stores incoming friend requests in the local database for the current user and tells listeners
 * with a local broadcast. An offline batch is filtered to "frequest" items, each reason is
 * Base64-decoded, and each request goes through processFriendRequest, which saves it and then
 * broadcasts. Reads and deletes are limited to rows whose userId matches HttpLoader.getMyId.
 * getInstance is synchronized, so concurrent first calls share one instance.
 */
package com.galroro.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.galroro.classes.FriendRequestItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.util.Base64;
import com.galroro.util.Log;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestManager {
    private static FriendRequestManager instance;
    private HttpLoader loader = new HttpLoader();

    public static synchronized FriendRequestManager getInstance() {
        if (instance == null) {
            instance = new FriendRequestManager();
        }
        return instance;
    }


    public Dao<FriendRequestItem, String> getFriendRequestDao(Context context) {
        return OrmLiteWrapper.getInstance(context).getFriendRequestDao();
    }

    public void processFriendRequest(Context context, String from, String reason) {

        FriendRequestItem fri = new FriendRequestItem();
        fri.setUserId(HttpLoader.getMyId(context));
        fri.setFriendId(from);
        fri.setReason(reason);

        try {
            // createOrUpdate inserts the item, or updates the row that already has the item's id.
            getFriendRequestDao(context).createOrUpdate(fri);
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // The broadcast is sent even when the save failed, because the catch above only logs.
        Broadcasts.broadcastLocalIntent(context, "userinfo_action", 3003);
    }

    public void processOfflineFriendRequests(Context context, ArrayList<JSONObject> friendRequests) {
        if (friendRequests != null) {
            try {
                for (int i = 0; i < friendRequests.size(); i++) {
                    JSONObject friendRequest = friendRequests.get(i);
                    // Items of any other type, or without "data", are skipped silently.
                    if (friendRequest.has("type") && friendRequest.getString("type").equals("frequest")) {
                        if (friendRequest.has("data")) {

                            JSONObject requestData = friendRequest.getJSONObject("data");
                            // A missing "idfrom" or "reason" throws JSONException, which ends the
                            // whole loop. Requests already processed stay saved, and later ones
                            // are dropped.
                            String from = requestData.getString("idfrom");

                            String encodedReason = requestData.getString("reason");
                            String reason;
                            try {
                                reason = new String(Base64.decode(encodedReason.getBytes("utf-8")));
                            } catch (UnsupportedEncodingException e) {
                                // Falls back to the still-encoded text when UTF-8 bytes cannot be
                                // obtained.
                                reason = encodedReason;
                                e.printStackTrace();
                            }

                            processFriendRequest(context, from, reason);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("dx", "Cannot resolve offline friend request");
                e.printStackTrace();
            }
        }
    }

    public List<FriendRequestItem> getMyFriendRequests(Context context) {
        List<FriendRequestItem> result;
        try {
            PreparedQuery<FriendRequestItem> pq = getFriendRequestDao(context)
                    .queryBuilder().where().eq("userId", HttpLoader.getMyId(context)).prepare();
            result = getFriendRequestDao(context).query(pq);
        } catch (SQLException e) {
            // On an SQL error callers get an empty list instead of an exception.
            result = new ArrayList<FriendRequestItem>();
            e.printStackTrace();
        }

        return result;
    }

    public void deleteFriendRequestFromUser(Context context, String from) {
        try {
            DeleteBuilder<FriendRequestItem, String> db = getFriendRequestDao(context).deleteBuilder();
            // Matches every stored request from this sender to the current user, so duplicates
            // from one sender are all removed together.
            Where<FriendRequestItem, String> where = db.where().eq("friendId", from).and();
            where.eq("userId", HttpLoader.getMyId(context)).prepare();
            getFriendRequestDao(context).delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

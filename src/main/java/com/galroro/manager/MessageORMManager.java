/*
 * Keeps the local chat message table and the chat server in step. Incoming messages arrive from
 * the server as a JSON array; each is decoded, stored through the ORMLite DAO keyed by msgId, and
 * then the whole batch is confirmed back to the server in one request. Outgoing chat text goes out
 * as an FCM upstream message. Later calls then find the stored row by msgId and move it through
 * pending, sent-to-server and sent statuses. Many writes end with a local "chat_action" broadcast,
 * and most queries are limited to the current user id from HttpLoader.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.classes.ChatItem;
import com.galroro.classes.ChatSummaryItem;
import com.galroro.classes.FileNameUrl;
import com.galroro.classes.MessageJson;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.sip.Receiver;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide singleton. Its single HttpLoader is also the source of the last status code and
 * failure reason that updateSendtMessage copies into a row's log.
 */
public class MessageORMManager {

    private HttpLoader loader = new HttpLoader();

    private static MessageORMManager instance;
    /**
     * Creates the instance on first use; synchronized so two threads calling at once cannot each
     * build one.
     */
    public synchronized static MessageORMManager getInstance()
    {
        if(instance == null)
        {
            instance = new MessageORMManager();
        }
        return instance;
    }

    /**
     * Every database method here goes through this, so each call asks OrmLiteWrapper for the DAO
     * rather than caching it.
     */
    public Dao<ChatItem, Integer> getMessageDao(Context ctx)
    {

        return OrmLiteWrapper.getInstance(ctx).getMessageDao();
    }

    /**
     * Parses resp as a JSON array of MessageJson, stores or updates each entry as a ChatItem, then
     * acknowledges the whole batch to the server. Returns the last message in the array, or null
     * when resp does not parse or holds an empty array; in those cases nothing is stored or
     * confirmed. fromid and namefrom are used only for messages whose sender is the current user.
     */
    public MessageJson saveIncomingMessages(final Context ctx, String resp, boolean mark2, String fromid, String namefrom)
    {
        MessageJson m = null;
        MessageJson [] mlist = null;
        String myId = HttpLoader.getMyId(ctx);
        try {
            Gson gson = new Gson();
            // A parse failure is only printed, leaving mlist null so the loop and the confirmation
            // below are skipped.
            mlist = gson.fromJson(resp, MessageJson[].class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (mlist != null && mlist.length != 0) {
            for (MessageJson m_ : mlist) {
                m = m_;

                // msgdata carries the text Base64-encoded; the decoded bytes become the stored
                // body.
                m.body = new String(Base64.decode(m.msgdata));

                ChatItem inDbItem = null;
                Log.d("dx", String.format(Locale.US, "Saving message formid:%s toid:%s", m.idfrom, myId));
                ChatItem mi = null;
                // Looking the msgId up first lets a re-delivered message keep the unread flag it
                // already has locally and reuse its row id.
                inDbItem = getMessageByMsgId(ctx, m.msgid);
                boolean isUnread = true; //Default
                if (inDbItem != null) {
                    //When message already in DB, we check and use its current unread flag
                    isUnread = inDbItem.isUnread();
                }

                // A message from my own id was written on another of my devices, so it is stored
                // as sent to fromid. When fromid is null it falls through to the received branch
                // instead, with myself as the target.
                if (m.idfrom.equals(myId) && fromid != null) { //message was sent by me from other device
                    mi = new ChatItem(m.msgid, myId, /*to*/ fromid, namefrom, ChatItem.MS_SENT, m.body, m.ts, isUnread);
                } else
                    mi = new ChatItem(m.msgid, myId, /*from*/ m.idfrom, m.namefrom, ChatItem.MS_RECEIVED, m.body, m.ts, isUnread);
                // Carrying over the database id makes createOrUpdate update the existing row
                // instead of inserting a second row for the same msgId.
                if (inDbItem != null)
                    mi.setId(inDbItem.getId());
                insertMessage(ctx, mi);
            }
            // Confirmation runs once, after every message in the batch has been passed to
            // insertMessage.
            confirmMessages(ctx, mlist);

        }


        return m;
    }

    /**
     * Polls showmsg.php and stores whatever it returns. Because fromid is null here, every
     * message, including ones from this user, is stored as received.
     */
    public MessageJson fetchNewMessage(final Context ctx, boolean mark2)
    {
        String resp = loader.getHttpDataStringSSL("/showmsg.php");
        Log.d("dx", "fetchNewMessage resp:"+resp);

        return saveIncomingMessages(ctx, resp, mark2, null, null);
    }


    /**
     * Builds one summary row per conversation partner by joining two raw queries in memory. The
     * first query gives target id, name, body and latest date per targetId. The second gives the
     * summed unread flag per targetId over the listed status codes. Any exception returns the rows
     * built so far, possibly none.
     */
    @SuppressWarnings("unused")
    public ArrayList<ChatSummaryItem> getMessagesSummary(final Context ctx)
    {
        ArrayList<ChatSummaryItem> ret = new ArrayList<ChatSummaryItem>();
        try
        {
            // Columns are read by position below: 0 targetId, 1 targetName, 2 body, 3 max(date).
            // The status column at index 4 is not passed on, and rows with local=1 are excluded.
            String query = "select targetId, targetName, body, max(date), status from messages where userId='" + HttpLoader.getMyId(ctx) + "' and local=0 group by targetId order by date asc";
            Log.d("dx", query);
            GenericRawResults rawResults =
                    getMessageDao(ctx).queryRaw(query);

            List<String[]> results = rawResults.getResults();


            // In this result index 0 is the unread sum and index 1 the targetId, the reverse of
            // the first query's layout; getUnreaByTargetId depends on that order.
            String queryUnread = "select sum(unread) as unreadcnt, targetId from messages where userId='" + HttpLoader.getMyId(ctx) + "' and local=0 and (status = 2 or status = 4000 or status = 3000 or status = 2000) group by targetId order by date asc;";
            Log.d("dx", query);
            rawResults =
                    getMessageDao(ctx).queryRaw(queryUnread);

            List<String[]> results1 = rawResults.getResults();

            int count = results.size();
            for (int i = 0; i < count; i++) {
                String resultArray[] = results.get(i);
                int unread = 0;
                // A partner with no row in the unread result gets 0.
                unread = getUnreaByTargetId(resultArray[0], results1);
                ChatSummaryItem msi = new ChatSummaryItem(resultArray[0], resultArray[1], resultArray[2], resultArray[3], unread);
                ret.add(msi);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Linear scan for the first row whose targetId matches. For example, unreads
     * [["3","u7"],["1","u9"]] with targetId "u9" returns 1. Sums arrive as strings, hence
     * parseInt.
     */
    private int getUnreaByTargetId(String targetId, List<String[]> unreads){
        int unread = 0;
        for (String[] foo : unreads)
            if (foo[1].equals(targetId)) {
                unread = Integer.parseInt(foo[0]);
                break;
            }

        return unread;
    }



    /**
     * Sums the unread flag over the current user's non-local messages whose status is one of the
     * listed codes, across all conversations.
     */
    public int getUnreadMessageCount(final Context ctx)
    {
        int ret = 0;
        try {
            GenericRawResults<String[]> rawResults =
            getMessageDao(ctx).queryRaw("select sum(unread) as unreadcnt from messages where userId='" + HttpLoader.getMyId(ctx) +
                    "' and local=0 and (status=2 or status=2000 or status=3000 or status=4000 or status=4001)");
            // With no matching rows sum() yields NULL, so the first column is null.
            // Integer.valueOf then throws NumberFormatException, which is caught below and leaves
            // 0.
            ret = Integer.valueOf(rawResults.getFirstResult()[0]);
        }
        catch (NumberFormatException e) {
            //no messages
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns one targetId per partner that has at least one unread, non-local row in the listed
     * received statuses for the current user. groupBy collapses a partner's many unread rows into
     * one. On SQLException the list comes back empty.
     */
    public ArrayList<String> getUserIdsWithUnreadMessages(final Context ctx)
    {
        ArrayList<String> ret = new ArrayList<String>();
        try
        {
            PreparedQuery<ChatItem> pq =
                    getMessageDao(ctx).queryBuilder().groupBy("targetId").where().eq("unread", true).
                            and().eq("userId", HttpLoader.getMyId(ctx)).and().in("status", ChatItem.MS_RECEIVED, ChatItem.MS_RECVFILE_DONE, ChatItem.MS_RECVFILE_REJECT, ChatItem.MS_RECVFILE, ChatItem.MS_RECVNOTIF).and().eq("local", false).prepare();
            List<ChatItem> unreadUsers = getMessageDao(ctx).query(pq);
            for ( ChatItem mi : unreadUsers)
            {
                ret.add(mi.getTargetId());
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends all given msgIds as one JSON array in the msgid query parameter of a single
     * sendMsgConfirmation.php request; ids a and b become ["a","b"] before URL-encoding. Failures
     * are only logged: nothing is retried or changed locally.
     */
    public void confirmMessages(final Context ctx, MessageJson[] msgs)
    {
        ArrayList<String> msgIds = new ArrayList<String>();
        for (MessageJson m : msgs)
        {
            msgIds.add(m.msgid);
        }

        Type listType = new TypeToken<List<String>>() {}.getType();
        Gson gson = new Gson();
        String  idsJson = gson.toJson(msgIds, listType);
        String url;
        String status;
        try {
            // Encoding is needed because the JSON contains brackets, quotes and commas that would
            // otherwise break the query string.
            url = String.format(Locale.US,  "/sendMsgConfirmation.php?msgid=%s", URLEncoder.encode(idsJson, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            Log.e("DEBUG", "Error urlencode message: `%s`",idsJson);
            return;
        }
        status = loader.getHttpDataStringSSL(url);
        if(status == null)
        {
            Log.e("dx", "Confirm message error : empty return");
            return;
        }
        // A non-empty string from checkResponseError is treated as a server-side error and logged.
        String errorMsg = Utils.checkResponseError(ctx, status);
        if(errorMsg != null && errorMsg.length() != 0 )
        {
            Log.e("dx", "Confirm message error : "+errorMsg);
        }

    }

    /**
     * Default form, which always broadcasts after the write.
     */
    public void insertMessage(final Context ctx, ChatItem mi)
    {
        insertMessage(ctx,  mi, true);
    }
    /**
     * createOrUpdate inserts when the item's id is not yet stored and updates that row otherwise,
     * so callers set the id to overwrite. A failed write is only printed. bInResume false skips
     * the chat_action broadcast; true sends it even after a failure.
     */
    public void insertMessage(final Context ctx, ChatItem mi, boolean bInResume)
    {
        try
        {
            getMessageDao(ctx).createOrUpdate(mi);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        if( bInResume )
        {
            notifyChatContentChanged(ctx);
        }
    }
    /**
     * chat_action code 1 carries no extras; codes 3 and 4 below add progress and status details.
     */
    public void notifyChatContentChanged(final Context ctx)
    {
        Broadcasts.broadcastLocalIntent(ctx, "chat_action", 1);
    }


    /**
     * Unlike insertMessage, this only changes an existing row matched by id, and it broadcasts
     * afterwards even if the update threw.
     */
    public void updateMessage(final Context ctx, ChatItem mi)
    {
        try {
            getMessageDao(ctx).update(mi);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        notifyChatContentChanged(ctx);
    }

    /**
     * Counts non-local rows between the current user and userId, matched as targetId.
     * count(unread) counts rows whose unread column is not null. Returns 0 when the query fails or
     * yields nothing.
     */
    public int getMessageCount(final Context ctx, String userId)
    {
        int ret = 0;
        try {
            String sql = "select count(unread) as cnt from messages where userId=? and targetId=? and local=0";
            GenericRawResults<String[]> rawResults =
                getMessageDao(ctx).queryRaw(sql, HttpLoader.getMyId(ctx), userId);
            ret = Integer.valueOf(rawResults.getFirstResult()[0]);
        }
        catch (NumberFormatException e) {
            //no messages
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns the newest count messages with userId in ascending date order by skipping the older
     * ones. With 50 stored and count 20, offset is 30 and limit 20. count is first clamped to the
     * total, so asking for 100 of 30 gives offset 0 and limit 30. Returns null on SQLException.
     * The total comes from a separate query, so rows written between the two calls shift the
     * window.
     */
    public List<ChatItem> queryMessagesWithUser(final Context ctx, String userId, int count)
    {
        List<ChatItem> list = null;
        int cnt = getMessageCount(ctx, userId);
        if (count > cnt) count = cnt;
        try
        {

            PreparedQuery<ChatItem> pq =
                    getMessageDao(ctx).queryBuilder().orderBy("date", true).limit((long) count).offset((long) (cnt - count)).where().eq("targetId", userId).and().eq("userId", HttpLoader.getMyId(ctx)).and().eq("local", false).prepare();

            list = getMessageDao(ctx).query(pq);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Matches on msgId alone, not limited to the current user, and returns the first match or
     * null. Each call logs the id at error level.
     */
    public ChatItem getMessageByMsgId(final Context ctx, String msgId)
    {
        ChatItem item = null;
        Log.e("getMessageByMsgId", "msgid: "+msgId);
        try
        {
            PreparedQuery<ChatItem> pq =
                    getMessageDao(ctx).queryBuilder().where().eq("msgId", msgId).prepare();
            item = getMessageDao(ctx).queryForFirst(pq);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        return item;
    }



    /**
     * Same as the full form with an empty channelId.
     */
    public boolean sendChatToServer(final Context ctx, String value, String to, String localMsgId)
    {
        return sendChatToServer(ctx, value, to, localMsgId, "");
    }
    /**
     * Pushes value to the recipient over FCM, then rewrites the local row stored under localMsgId
     * as pending on success or failed otherwise. Returns whether the push was accepted. The row
     * must already exist under localMsgId, since updateSendtMessage edits it directly. Empty text
     * returns false before any push or database write.
     */
    public boolean sendChatToServer(final Context ctx, String value, String to, String localMsgId, String channelId)
    {
        Log.e("SENDING_MSG", "21");
        boolean sentOK = false;
        if (value.length() == 0)
            return false;

        String myId = HttpLoader.getMyId(ctx);

        String date = Utils.formatSimpleDateTz(new java.util.Date());


        boolean sendFcm = true;
        // sendFcm is fixed to true, so this block runs on every non-empty send. An empty static
        // registration id is first reloaded from MainActivity's preferences under
        // "<myId>_registration_id".
        if (sendFcm) {
            //FCM part ----------------------------------------------------------------
            if (MainActivity.cgmRegid == null || MainActivity.cgmRegid.isEmpty())
                MainActivity.cgmRegid = ctx.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString(myId + "_registration_id", "");
            Log.e("SENDING_MSG", "22");
    		String sendResp = doGCMPush(ctx, myId, to, value, localMsgId);
    		// Only the exact string "OK" from doGCMPush counts as success; any other return is an
    		// error description that ends up in the row's log.
    		sentOK = "OK".equals(sendResp);
    		if (!sentOK) {
    			Log.e("SENDING_MSG", "Failed to send:%s", sendResp == null ? "null" : sendResp);
    		}
            Log.e("SENDING_MSG", "23");
    		// localMsgId is passed as both the old and new id, so the row keeps its local id.
    		// markMessageSendedtoServer can later swap in a server id, and it matches only rows in
    		// MS_PENDING.
    		updateSendtMessage(ctx, localMsgId, date, sendResp, sentOK ? ChatItem.MS_PENDING : ChatItem.MS_FAILED, localMsgId, null);
    	}
    	
    	return sentOK;
    }

    /**
     * Loads the row by oldMsgId and stamps it with msgId, the given status, serverTS or else the
     * local date, the current user and a log line. It also adds one retry, marks the row unread
     * and saves it through updateMessage, which broadcasts. With status code 200 and resp OK the
     * log begins "&prevCode=200&prevResp=_OK_".
     */
    private void updateSendtMessage(final Context ctx, String oldMsgId,  String date, String resp, int delivered, String msgId, String serverTS)
    {
    	ChatItem mi = getMessageByMsgId(ctx, oldMsgId);
    	mi.setMsgId(msgId);
    	mi.setStatus(delivered);
        mi.setDate( serverTS != null ? serverTS : date );
        mi.setUnread(true);
    	mi.setUserId(HttpLoader.getMyId(ctx));
    	mi.setLog(String.format(Locale.US, "&prevCode=%d&prevResp=_%s_&failureReason=_%s_", loader.getLastStatusCode(), resp, loader.getFailureReason()));
    	mi.incRetryCount();
    	// A null new id overrides the status with MS_FAILED and replaces the formatted log with
    	// the raw response.
    	if(msgId == null)
    	{
    		mi.setLog(resp);
    		mi.setStatus(ChatItem.MS_FAILED);
    	}

    	updateMessage(ctx, mi);
    }
    
    /**
     * Returns "OK" once FirebaseMessaging.send returns without throwing, which does not mean the
     * message was delivered. Otherwise it returns a text saying why it stopped. A null sender id
     * or null registration id stops it before anything is built.
     */
    private String doGCMPush(final Context ctx, String sender, String recepient, String msg, String msgIdStr)
    {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
    	String ret = "";
    	String GCM_SENDER_ID;

    	GCM_SENDER_ID = MainActivity.SENDER_ID;
    	if (GCM_SENDER_ID == null) {
    		return "null==MainActivity.SENDER_ID";
    	}
    	if (MainActivity.cgmRegid == null) {
    		return "null == MainActivity.cgmRegid";
    	}

        // Timestamp-based id used only in the success log; the FCM message id below is built from
        // msgIdStr instead.
        String msgId = sender + Long.toString(System.currentTimeMillis());

        Log.e("SENDING_MSG", "31");
        String msgBase64;

		try {
			// The text is sent twice: raw under "message" and as UTF-8 Base64 under
			// "message_encoded".
			msgBase64 = new String(Base64.encodeBytes(msg.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return String.format("utf encoding failed for:%s", msg);
		}
        try {
            // Upstream messages are addressed to "<SENDER_ID>@gcm.googleapis.com". The FCM message
            // id is "message_" plus the local message id.
            final RemoteMessage remoteMessage = new RemoteMessage.Builder(GCM_SENDER_ID + "@gcm.googleapis.com")
                    .setMessageId("message_" + msgIdStr)

                    .addData("type", "p2p-chat")
                    .addData("sender", sender)
                    .addData("recepient", recepient)
                    .addData("local_msg_id", msgIdStr)
                    .addData("message", msg)
                    .addData("message_encoded", msgBase64)


                    .build();

            Log.e("SENDING_MSG", "32");

            fcm.send(remoteMessage);


            Log.e(MainActivity.GCM_TAG , "Sent OK, id=" + msgId);
            ret = "OK";
        }
        catch (Exception ex) {
            Log.e("SENDING_MSG", "doGCMPush", ex.toString());
            // Any failure while building or sending becomes the returned text, which makes
            // sendChatToServer mark the row failed.
            ret += ex.toString();
        }

    	return ret;
    }







    /**
     * Clears unread on the current user's non-local rows with partner to, except rows in the seven
     * excluded statuses, whose flag is left as it is. Synchronized on the singleton so two calls
     * cannot interleave. No broadcast follows.
     */
    synchronized public void markMessagesRead(final Context ctx, String to) {
        try {
            UpdateBuilder<ChatItem, Integer> ub = getMessageDao(ctx).updateBuilder();
            ub.updateColumnValue("unread", false);
            // The chain ends with and(), so the userId and local conditions added through where on
            // the next line join this same clause.
            Where where = ub.where().eq("targetId", to).and().ne("status", ChatItem.MS_SENDFILE).and().ne("status", ChatItem.MS_SENDFILE_ERR)
                    .and().ne("status", ChatItem.MS_SENT).and().ne("status", ChatItem.MS_PENDING).and().ne("status", ChatItem.MS_FAILED)
                    .and().ne("status", ChatItem.MS_FAILED_ABUSE_LIMIT).and().ne("status", ChatItem.MS_FAILED_MSG_LIMIT).and();
            where.eq("userId", HttpLoader.getMyId(ctx)).and().eq("local", false).prepare();

            // ub.prepare() includes the where conditions attached to ub above.
            getMessageDao(ctx).update(ub.prepare());

        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets unread false and status MS_SENT on every row carrying m_id, for any user, then
     * broadcasts.
     */
    public void markMyMessageRead(final Context ctx, String m_id) {
        try {
            UpdateBuilder<ChatItem, Integer> ub = getMessageDao(ctx).updateBuilder();
            ub.updateColumnValue("unread", false);
            ub.updateColumnValue("status", ChatItem.MS_SENT);
            ub.where().eq("msgId", m_id).prepare();

            getMessageDao(ctx).update(ub.prepare());

            notifyChatContentChanged(ctx);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves a row from MS_PENDING to MS_SENT_TO_SERVER and replaces its local msgId with newMsgid,
     * so later lookups must use newMsgid. Rows in any other status are left unchanged. SQL errors
     * are discarded without logging, and the broadcast is skipped when the update throws.
     */
    public void markMessageSendedtoServer(final Context ctx, String msgId, String newMsgid) {
        try {
            if (Debug.isDebuggerConnected())
                Debug.waitForDebugger();

            UpdateBuilder<ChatItem, Integer> ub = getMessageDao(ctx).updateBuilder();
            ub.updateColumnValue("status", ChatItem.MS_SENT_TO_SERVER);
            ub.updateColumnValue("msgId", newMsgid);
            ub.where().eq("msgId", msgId).and().ne("status", ChatItem.MS_SENT).and().eq("status", ChatItem.MS_PENDING).prepare();
            getMessageDao(ctx).update(ub.prepare());
            notifyChatContentChanged(ctx);
        }
        catch(SQLException e) {            }
    }


    /**
     * Finds the row by newMsgid, the id that markMessageSendedtoServer stores, sets MS_SENT and
     * marks it unread again. The broadcast runs even when the update fails.
     */
    public void markMessageDelivered(final Context ctx, String msgId, String newMsgid, String ts)
    {
        try
        {
            if (Debug.isDebuggerConnected())
                Debug.waitForDebugger();

            UpdateBuilder<ChatItem, Integer> ub = getMessageDao(ctx).updateBuilder();
            ub.updateColumnValue("status", ChatItem.MS_SENT);
            ub.updateColumnValue("unread", true);
            ub.where().eq("msgId", newMsgid).prepare();
            getMessageDao(ctx).update(ub.prepare());
        }
        catch(SQLException e) {            e.printStackTrace();        }

        notifyChatContentChanged(ctx);
    }

    /**
     * Removes every row carrying msgId, for any user, local or not. No broadcast follows.
     */
    public void deleteMessageById(final Context ctx, String msgId){
        try {
            DeleteBuilder<ChatItem, Integer> db = getMessageDao(ctx).deleteBuilder();
            db.where().eq("msgId", msgId).prepare();
            getMessageDao(ctx).delete(db.prepare());
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Removes the whole non-local conversation with targetId for the current user; local rows
     * stay. No broadcast follows.
     */
    public void deleteMessagesWithUser(final Context ctx, String targetId)
    {
        try {
            DeleteBuilder<ChatItem, Integer> db = getMessageDao(ctx).deleteBuilder();

            db.where().eq("targetId", targetId).and().eq("userId", HttpLoader.getMyId(ctx)).and().eq("local", false).prepare();
            getMessageDao(ctx).delete(db.prepare());
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }
    
    public void resendFailedTaskProc(final Context ctx)
    {
    }
    
    /**
     * Clears unread only on the current user's local rows for channel chatId; non-local rows are
     * not touched here.
     */
    public void markLocalMessagesRead(final Context ctx, String chatId)
    {
        try {
            UpdateBuilder<ChatItem, Integer> ub = getMessageDao(ctx).updateBuilder();
            ub.updateColumnValue("unread", false);
            ub.where().eq("userId", HttpLoader.getMyId(ctx)).and().eq("unread", true).and().eq("local", true).and().eq("channelId", chatId).prepare();

            getMessageDao(ctx).update(ub.prepare());

        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /*Add file sent in chat*/
    public String addChatFileTransferMessage(Context ctx, String ch_id, String nodeid, String nodename, String body, int status, boolean mark_unread, boolean refreshUi)
    {
        // Stores a new row for nodeid under a fresh random UUID msgId and the current date, and
        // returns that id so updateSendingChatItem can later find the row. refreshUi decides
        // whether chat_action is broadcast.
        String to = nodeid;
        String title = nodename;
        String msg = body;

        String randomMsgId = UUID.randomUUID().toString();
        String date = Utils.formatSimpleDateTz(new java.util.Date());

        ChatItem mi_ = new ChatItem(randomMsgId , HttpLoader.getMyId(ctx), to, title, status, msg, date, mark_unread);

        insertMessage(ctx, mi_, refreshUi);

        return randomMsgId;
    }

    public String addChatFileTransferMessage(Context ctx, String ch_id, String nodeid, String nodename, String body, int status, boolean mark_unread)
    {
     // Defaults refreshUi to true.
     return addChatFileTransferMessage(ctx, ch_id,  nodeid,  nodename,  body, status, mark_unread, true);
    }

    public String addChatFileTransferMessage(Context ctx, String ch_id, String nodeid, String nodename, String body, int status)
    {
        // Defaults to a read row (mark_unread false) and a UI refresh.
        return addChatFileTransferMessage(ctx, ch_id,  nodeid,  nodename,  body, status, false, true);
    }

    /**
     * Asks newfileConfirmation.php for the file's name and URL. Returns null on no response, a
     * reported error, a reply without a "response" object, or a parse failure. filename arrives
     * Base64-encoded and is decoded before use; fileId and size are copied from the arguments, not
     * from the reply.
     */
    public FileNameUrl confirmNewFile(final Context ctx, String targetId, String fileid, String size)
    {
            String u = "/newfileConfirmation.php?userid=" + targetId + "&fileid=" + fileid;
            String resp = loader.getHttpDataStringSSL(u);
            Log.d("dx", "newfileConfirmation response: " + resp);
            if(resp == null)
            {
                Log.e("dx", "Confirm message error : empty return");
                return null;
            }
            String errorMsg = Utils.checkResponseError(ctx, resp);
            if(errorMsg.length() != 0 )
            {
                Log.e("dx", "Confirm message error : "+errorMsg);
                return null;
            }

            try {
                JSONObject json = new JSONObject(resp);
                if(json != null && json.has("response"))
                {
                    json = json.getJSONObject("response");
                    FileNameUrl fl = new FileNameUrl();
                    fl.fileName = new String(Base64.decode( json.getString("filename") ) );
                    fl.url = json.getString("url");
                    fl.fileId = fileid;
                    fl.size = size;
                    Log.d("dx", "confirm new file with fileName %s, fileId %s, url %s", fl.fileName, fl.fileId, fl.url);
                    return fl;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Records transfer progress as status percent + 1000, so 40 percent becomes 1040, and replaces
     * the body only when retMsg is non-empty. Returns the updated item, or null when no row has
     * updateMsgId. It writes straight through the DAO, so no chat_action broadcast is sent from
     * here.
     */
    public ChatItem updateSendingChatItem(final Context ctx, int percent, String retMsg, String updateMsgId, String tmpFileName)
    {
        ChatItem mi = getMessageByMsgId(ctx, updateMsgId);
        if (mi == null)
            return  null;

        mi.setStatus(percent + 1000);
        if (retMsg != null && retMsg.length() > 0)
            mi.setBody(retMsg);
        mi.setFilePath(tmpFileName);

        try
        {
            MessageORMManager.getInstance().getMessageDao(ctx).createOrUpdate(mi);
        }
        catch(SQLException e) {            e.printStackTrace();        }

        return mi;
    }

    /**
     * Broadcasts chat_action code 3 with the progress details. prType 1 is reported as "upload"
     * and every other value as "download".
     */
    public void notifyChatActivityProgress(final Context ctx, String updateMsgId, int percent, String tmpFileName, String retMsg, int prType)
    {
        Intent i = new Intent("chat_action");
        i.putExtra("chat_action", 3);
        i.putExtra("msgId", updateMsgId);
        i.putExtra("fileName", tmpFileName);
        i.putExtra("response", retMsg);
        i.putExtra("direction", prType == 1 ? "upload" : "download");
        i.putExtra("percent", percent);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    /**
     * Broadcasts chat_action code 4 carrying a message's status and log text.
     */
    public void notifyChatActivity(final Context ctx, String updateMsgId, String response, int status)
    {
        Intent i = new Intent("chat_action");
        i.putExtra("chat_action", 4);
        i.putExtra("msgId", updateMsgId);
        i.putExtra("log", response);
        i.putExtra("status", status);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    /**
     * Sends the same code 1 broadcast as notifyChatContentChanged, but through Receiver's static
     * mContext instead of a passed Context, so that field must already be set.
     */
    public void updateChatMessage()
    {
        Broadcasts.broadcastLocalIntent(Receiver.mContext, "chat_action", 1);
    }
}

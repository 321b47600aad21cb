/*
 * Handles each push payload by reading its "type" field and routing it to a handler that updates
 * local storage (messages, matches, visitors, events), refreshes user data held by UserManager, or
 * raises notifications and local broadcasts. Slow handlers run on AsyncTask subclasses, and nearly
 * all of them use Receiver.mContext as their context. doProcessOfflineData covers pushes missed
 * while offline: ProcessOfflineDataTask fetches /checksAtStartup.php at most once an hour and once
 * per session token, and sorts its msgs, notifys and visitors into the same handlers. Static
 * fields shared across threads hold the status-change list, the last fetched token, the
 * in-progress flag and the one pending retry Timer.
 */
package com.galroro.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.RequestFriendPopupActivity;
import com.galroro.classes.ChatItem;
import com.galroro.classes.DownloadFileTransferTask;
import com.galroro.classes.EventItem;
import com.galroro.classes.FileNameUrl;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.MatchItem;
import com.galroro.classes.MessageJson;
import com.galroro.classes.Person;
import com.galroro.classes.VisitorItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.location.LocationTracker;
import com.galroro.sip.Receiver;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.web.retry.BasicWebTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushManager {

    /**
     * Lock for changedFriends. String literals are interned, so any code that synchronizes on this
     * same literal shares the lock.
     */
    private static String changedFriendsLocked = "changedFriendsLocked";
    /**
     * Created on first use in StatusOrStatusMsgChanged, which appends one Person holding id, state
     * and status message for each change. Nothing in this class removes entries.
     */
    private static ArrayList<Person> changedFriends = null;

    /**
     * Session token used by the last /checksAtStartup.php fetch. ProcessOfflineDataTask skips a
     * fetch whose token matches it, so each token triggers at most one fetch.
     */
    private static String lastReReadToken = null;
    /**
     * Non-null while a postponed offline check is scheduled. The scheduled task sets it back to
     * null when it fires, and a completed fetch in ProcessOfflineDataTask cancels it.
     */
    private static Timer postponedChecksAtStartupTimer = null;
    /**
     * True while ProcessOfflineDataTask.doInBackground is fetching. A second task that finds it
     * set takes the postpone branch instead of fetching.
     */
    private static boolean checkingAtStartup = false;

    /**
     * Answers a "ping" push with a GET to /v2/ping.php carrying the pushed id; optInt yields 0
     * when the id is missing. The request runs on the caller's thread, and an IOException is
     * reported and logged but not rethrown.
     */
    private static void processPingPush(int id) {
        try {
            HttpLoader.requestSslGet("/v2/ping.php?id=" + id);
        } catch (IOException e) {
            FirebaseCrash.report(e);
            Log.e("PushManager", "Error on process ping push: %s", e);
        }
    }

    /**
     * Entry point for one raw push. "ping" returns before "data" is read. Every other type is
     * matched against fixed strings, and an unknown type changes nothing. Each branch reads the
     * fields it needs from details and returns quietly if one is missing.
     */
    public static void processPush(String json) {
        // This runs before parsing, so even a malformed payload resets the re-register alarm.
        Receiver.resetReregisterAlarm(0);
        JSONObject jsonObj, details = null;
        String type;
        try {
            // The cast requires a top-level JSON object. An array or bare string throws
            // ClassCastException, and a missing "type" throws JSONException. The outer catch
            // reports either one and drops the push.
            jsonObj = (JSONObject) new JSONTokener(json).nextValue();
            type = jsonObj.getString("type");
            if (type.equals("ping")) {
                processPingPush(jsonObj.optInt("id"));
                return;
            }
            try {
                // "data" may arrive either as a nested object or as a string holding JSON. The
                // fallback parses the string form; other data (unfriend's plain id) or none leaves
                // details null.
                details = (JSONObject) jsonObj.get("data");
            } catch (Exception e) {
                FirebaseCrash.report(e);
                details = jsonObj.optString("data").startsWith("{") ? new JSONObject(jsonObj.getString("data")) : null;
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e("PushManager", "Error on parsing FCM message", e);
            return;
        }

        // "auth" has its own if rather than being part of the else-if chain below. Since type can
        // equal only one string, at most one branch runs either way.
        if ("auth".equals(type)) {
            String sessionid, op;
            try {
                // After the parse block, details is null only when "data" was not an object.
                assert details != null;
                sessionid = details.getString("sessionid");
                op = details.getString("op");
            } catch (JSONException e) {
                FirebaseCrash.report(e);
                Log.e("PushManager", "Error refreshing session id", e);
                return;
            }
            Log.d("PushManager", "Pushed session id: [%s]", sessionid);
            // Hands the new session id and the "op" value to processSessionId, which stores and
            // broadcasts the token.
            processSessionId(sessionid, op);
        }

        if ("msg".equals(type)) {
            String from;
            try {
                assert details != null;
                from = details.getString("msgfrom");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Only the sender id is taken from the push; processNewMessages fetches the message
            // content itself.
            processNewMessages(from);
        } else if ("msg_sended".equals(type)) {
            String msgid, newMsgid;
            try {
                assert details != null;
                msgid = details.getString("local_msg_id");
                newMsgid = details.getString("msgid");
                if (newMsgid == null) {
                    newMsgid = msgid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Pairs the local message id with the server id, so the stored outgoing message can be
            // marked as accepted by the server.
            messageSendedToServer(msgid, newMsgid);
        } else if ("writing".equals(type)) {
            try {
                assert details != null;
                String userID = details.getString("from_user_id");
                // Tells any open chat screen that the user is typing: action "chat_action" with
                // code 4 and the sender id. Any failure, including a null details, is swallowed.
                Intent intent = new Intent("chat_action");
                intent.putExtra("chat_action", 4);
                intent.putExtra("from_user_id", userID);
                LocalBroadcastManager.getInstance(Receiver.mContext).sendBroadcast(intent);
            } catch (Exception e) {
                //Not readable data, do nothing
            }
        } else if ("msgconf".equals(type)) {
            // waitForDebugger only has an effect while a debugger is attached; normal runs skip
            // straight past it.
            if (Debug.isDebuggerConnected())
                Debug.waitForDebugger();

            String msgid, newMsgid, ts;

            try {
                assert details != null;
                msgid = details.getString("local_msg_id");
                newMsgid = details.getString("msgid");

                // "time" is in seconds and Date needs milliseconds. For example, time 1000 becomes
                // 1,000,000 ms, which formats as "1970-01-01 00:16:40".
                Date dNow = new Date(details.getLong("time") * 1000L);
                // "HH" is hour-of-day 0-23, so midnight prints as 00. With time 0 in GMT this
                // gives "1970-01-01 00:00:00".
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting in GMT keeps the stored delivery time independent of the device's
                // time zone.
                ft.setTimeZone(TimeZone.getTimeZone("GMT"));
                ts = ft.format(dNow);

                if (newMsgid == null) {
                    newMsgid = msgid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            messageDelivered(msgid, newMsgid, ts);
        } else if ("readed".equals(type)) {
            // This is the only branch that checks details for null; a "readed" push without an
            // object in "data" is ignored.
            if (details != null)
                try {
                    messageReaded(details.getString("msgid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else if ("visitor".equals(type)) {
            String userId, ts;
            try {
                assert details != null;
                userId = details.getString("userid");
                ts = details.getString("ts");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Log.d("dx", "New visitor " + userId);
            // Storing the visitor and notifying happen off the calling thread. The argument order
            // (user id, then ts) matches params[0] and params[1] in ProcessNewVisitorTask.
            new ProcessNewVisitorTask().execute(userId, ts);
        } else if ("newlike".equals(type)) {
            processNewLike();
        } else if ("likematch".equals(type)) {
            String matchUserId;
            try {
                assert details != null;
                matchUserId = details.getString("userid");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The broadcast is sent before ProcessMatchTask runs, so receivers get code 7001
            // before the match row is written.
            Broadcasts.broadcastLocalIntent(Receiver.mContext, "match_action", 7001);
            new ProcessMatchTask().execute(matchUserId);
            Log.d("dx", "Matched! " + matchUserId);
        } else if ("state".equals(type)) {
            String from, newstate;
            try {
                assert details != null;
                from = details.getString("userid");
                newstate = details.getString("newstate");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Updates only a user that getUserById already resolves. Broadcast 3003 is sent only
            // when the state actually changed.
            if (Receiver.mContext != null) {
                Person target = UserManager.getInstance().getUserById(from);
                if (target != null) {
                    target.setState(newstate);
                    Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3003);
                }
            }
        } else if ("newfile".equals(type)) {
            String from, fileid, filesize;
            try {
                assert details != null;
                from = details.getString("from");
                fileid = details.getString("fileid");
                filesize = details.getString("size");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Ignores pushes with an empty sender or file id, and files sent by this user's own
            // id.
            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(fileid) && !from.equals(UserManager.MY_ID)) {
                processRecvFileNotification(from, fileid, filesize);
            }
        } else if ("frequest".equals(type)) {
            String from, reason;
            try {
                assert details != null;
                from = details.getString("idfrom");
                reason = details.getString("reason");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // A request from a known user who is already a friend or blocked is dropped. A sender
            // UserManager cannot resolve is still queued.
            if (from != null && !from.equals("")) {
                Person p = UserManager.getInstance().getUserById(from);
                if (p != null) {
                    if (!p.isFriendOrBlocked()) // add to pending requests if not friend
                        processFriendRequest(from, reason);
                } else // add to pending requests anyway
                    processFriendRequest(from, reason);
            }
        } else if ("call".equals(type)) {
            String from;
            try {
                assert details != null;
                from = details.getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Starts SIP and checks its settings, then tells the caller this device is ready. The
            // call_ready request goes through RetryManager, so a failed send can be retried. The
            // caller id is appended to the URL as-is.
            SipManager instance = SipManager.getInstance();
            if (instance != null && Receiver.mContext != null) {
                instance.on(Receiver.mContext, true);
                instance.checkSIPSettings(Receiver.mContext);
            }
            if (from != null) {
                RetryManager.getInstance().sendOrRetry(new BasicWebTask("/v2/call_ready.php?to=" + from));
            }
        } else if ("call_ready".equals(type)) {
            String from;
            try {
                assert details != null;
                from = details.getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The caller's side of the handshake: once SIP is on, broadcast "call_action" code 2
            // with the recipient id. The broadcast is skipped when SipManager or the context is
            // missing.
            SipManager instance = SipManager.getInstance();
            if (instance != null && Receiver.mContext != null) {
                instance.on(Receiver.mContext, true);
                instance.checkSIPSettings(Receiver.mContext);
                Log.e("SIP", "Sending broadcast:" + from);
                if (from != null)
                    Broadcasts.broadcastLocalIntent(Receiver.mContext, "call_action",
                            2, "call_recepient", from);
            }
        } else if ("localchat".equals(type)) {
            String from, ts, msgContent, chatId;
            try {
                assert details != null;
                from = details.getString("userid");
                ts = details.getString("ts");
                msgContent = details.getString("msg");
                chatId = details.getString("chatid");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Argument order (sender, ts, base64 message, chat id) matches params[0..3] in
            // ProcessNewLocalChatTask.
            new ProcessNewLocalChatTask().execute(from, ts, msgContent, chatId);
        } else if ("freplay".equals(type)) {
            try {
                assert details != null;
                String idFrom = details.getString("idfrom");
                // This "type" is read from inside "data", and is separate from the push's own
                // top-level "type".
                String responseType = details.getString("type");
                processFriendRequestReply(idFrom, responseType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("avchange".equals(type)) {
            String userId, avatar;
            try {
                assert details != null;
                userId = details.getString("userid");
                avatar = details.getString("avatar");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The avatar broadcast (3008) is sent even when the user is not known locally.
            friendAvatarChanged(userId, avatar);
            Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3008, "userId", userId);
        } else if ("locup".equals(type)) {
            String userId, lat, lon;
            try {
                assert details != null;
                userId = details.getString("userid");
                lat = details.getString("lat");
                lon = details.getString("lon");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // lat and lon arrive as strings; friendLocationChanged parses them only if the user is
            // known.
            friendLocationChanged(userId, lat, lon);
            Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3009);
        } else if ("location_request".equals(type)) {
            // Without fine-location permission granted, or with no context, the request is
            // silently ignored.
            if (Receiver.mContext != null && ContextCompat.checkSelfPermission(Receiver.mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                new LocationSendTask().execute();
        } else if ("unfriend".equals(type)) {
            try {
                // For "unfriend", "data" is a plain user id string, not an object, which is why
                // details is not used here.
                String userId = jsonObj.getString("data");
                // The cached friend list is rewritten only when getCachedFriends reports it is
                // available. The broadcast below is sent either way.
                if (UserManager.getInstance().getCachedFriends()) {
                    boolean deleted = false;
                    // Arrays.asList returns a fixed-size list whose remove throws, so the friends
                    // are copied into an ArrayList first.
                    List<Person> list = new ArrayList<>(Arrays.asList(UserManager.getInstance().getFriendsList()));
                    for (Person person : list) {
                        if (person.getId().equals(userId)) {
                            // Removing inside a for-each is only allowed because break leaves the
                            // loop at once; carrying on iterating would throw
                            // ConcurrentModificationException.
                            list.remove(person);
                            deleted = true;
                            break;
                        }
                    }
                    if (deleted) {
                        // The old cache entry is deleted, then the reduced list is written back as
                        // JSON under the same key and user id.
                        CacheManager.getInstance().delCacheData(Receiver.mContext, "friendlist", UserManager.MY_ID);
                        CacheManager.getInstance().setCachedData(Receiver.mContext, "friendlist", new Gson().toJson(list), UserManager.MY_ID);
                    }
                }
                // Code 3005 goes out with the user id even when no cached entry matched.
                Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3005, "userId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void processLocalChatInviteNotifcation(String userId, String chatId) {
    }

    /**
     * Registers an incoming file through confirmNewFile. A .jpg from a non-blocked friend may be
     * downloaded at once; anything else is stored as a chat message. It then picks between a
     * status-bar notification and a short vibration. A null FileNameUrl from confirmNewFile ends
     * processing after one log line.
     */
    public static void processRecvFileNotification(String fromId, String fileid, String fileSize) {
        UserManager um = UserManager.getInstance();
        // Passing the HttpLoader lets getUserById look the user up remotely; if it still returns
        // null, the name shown is "unknown".
        Person sender = um.getUserById(fromId, Receiver.getHttpLoader());
        String fromName;
        if (sender == null)
            fromName = "unknown";
        else
            fromName = sender.getName();
        FileNameUrl fnu = MessageORMManager.getInstance().confirmNewFile(Receiver.mContext, fromId, fileid, fileSize);

        if (fnu == null) Log.e("dx", "confirmNewFile fnu=null");
        else {
            boolean isChatting = false;
            String updateMsgId = "";
            // isChatting is true only when the open chat's target equals the sender.
            if (UiManager.chatTarget != null)
                isChatting = UiManager.chatTarget.equals(fromId);
            else
                Log.e("dx", "chatRecepientId=null");
            // This is true whenever chatTarget is not exactly "", including when it is null:
            // !"".equals(null) is true.
            boolean inChatUI = !"".equals(UiManager.chatTarget);
            // The check is case-sensitive, so "a.JPG" does not count as a picture.
            boolean isPict = fnu.fileName.endsWith(".jpg");
            Log.d("dx", "incoming file from %s, fileId=%s, fnu=%s", fromId, fileid, new Gson().toJson(fnu));

            // An unresolved sender counts as blocked, so its files are never auto-accepted.
            boolean notBlocked = sender == null ? false : sender.isFriendNotBlocked();
            boolean autoAccept = isPict && notBlocked && Prefs.getPrefBoolean(Receiver.mContext, "auto_accept_friend_pict", true);

            // Auto-download also requires Receiver.mContext to be an Activity. With any other
            // context the file is stored as a message even when autoAccept holds.
            boolean isActivity = (Receiver.mContext instanceof Activity);
            if (autoAccept && isActivity) {
                // updateMsgId is still "" here because no chat message was inserted on this path.
                new DownloadFileTransferTask(Receiver.mContext, updateMsgId, fromId, fnu).execute(); // download file data too
            } else { // insert message
                // Builds "<sent_you_a_photo> <name> (<size> <sent>)" from two string resources,
                // the sender name and the raw size string.
                String message = String.format("%s %s (%s %s)", Receiver.mContext.getString(R.string.sent_you_a_photo), fromName, fileSize, Receiver.mContext.getString(R.string.sent));
                // The inserted message is unread unless the user is chatting with the sender. Its
                // returned id is used just below to load the same row again.
                updateMsgId = MessageORMManager.getInstance().addChatFileTransferMessage(
                        Receiver.mContext, Receiver.getHttpLoader().getMyId(Receiver.mContext), // 0
                        fromId, // 1
                        fromName, // 2
                        message, // 3
                        2000, // 4
                        !isChatting, // 5 "unread" if not isChatting
                        false); // 6
                // The serialized FileNameUrl is stored in the message's log field and saved with
                // createOrUpdate, so the file's details stay with the message. updateChatMessage
                // then refreshes the chat.
                ChatItem mi = MessageORMManager.getInstance().getMessageByMsgId(Receiver.mContext, updateMsgId);
                mi.setLog(new Gson().toJson(fnu));
                try {
                    MessageORMManager.getInstance().getMessageDao(Receiver.mContext).createOrUpdate(mi);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                MessageORMManager.getInstance().updateChatMessage();
            }

            // Notify if the app is not in the foreground chat flow, or if a chat with someone else
            // is open. Example: in the app with chatTarget set to another user, the first part is
            // false but inChatUI && !isChatting is true, so a notification is posted. Chatting
            // with the sender gives false, so only a vibration follows.
            boolean needNotification = !(UiManager.isInGalroro && (UiManager.chatTarget != null || !Receiver.isPaused()))
                    || (inChatUI && !isChatting);

            if (!needNotification)
                StatusBarNotificationManager.vibrateShort();

            // Uses non-short-circuit & on two booleans; the result equals &&. An auto-accepted
            // picture never gets a notification.
            if (!autoAccept & needNotification) {
                Log.i("MSG", "About to add notification");
                StatusBarNotificationManager.createChatNotification(fromName, fromId, Receiver.mContext.getString(R.string.sent_you_a_photo));
            }
        }
    }

    /**
     * m_id is the local message id, msgid the server id, and ts the GMT "yyyy-MM-dd HH:mm:ss"
     * string built in processPush.
     */
    public static void messageDelivered(String m_id, String msgid, String ts) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        MessageORMManager.getInstance().markMessageDelivered(Receiver.mContext, m_id, msgid, ts);
    }

    /**
     * Records that the server accepted the message, linking the local id m_id to the server id
     * msgid.
     */
    public static void messageSendedToServer(String m_id, String msgid) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        MessageORMManager.getInstance().markMessageSendedtoServer(Receiver.mContext, m_id, msgid);
    }

    /**
     * Marks one of this user's own sent messages as read by the other side.
     */
    public static void messageReaded(String m_id) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        MessageORMManager.getInstance().markMyMessageRead(Receiver.mContext, m_id);
    }

    /**
     * The reason stays base64 here; ProcessNewFriendRequestTask decodes it off the calling thread.
     */
    public static void processFriendRequest(String userId, String reasonBase64) {
        new ProcessNewFriendRequestTask().execute(userId, reasonBase64);
    }

    /**
     * The work, looking up name and avatar, runs in friendNearbyTask.
     */
    public static void showFrendNearbyAlert(String id, String message) {
        new friendNearbyTask().execute(id, message);
    }

    /**
     * Order matters: a null context or empty session id stops here, and the empty case asks for
     * re-registration. Otherwise the token is saved to prefs and MainActivity.token before the two
     * broadcasts, so the stored value is already the new one when they are delivered. Resend
     * scheduling and UI refresh follow.
     */
    static public void processSessionId(String sessionid, String op) {
        if (Receiver.mContext == null) {
            Log.d("PushManager", "null Receiver.Receiver.mContext, can't process pushed sessionId");
            return;
        }
        if (TextUtils.isEmpty(sessionid)) { // not a normal situation, try re-registration
            Receiver.reRegister(10, "empty sessionId received from server");
            return;
        }
        Receiver.resetConnectionStatus();
        Receiver.onText(5, Receiver.mContext.getString(R.string.connecting), Receiver.getIconIfAllowed(R.drawable.stat_sys_warning), 0L);
        Prefs.storeTokenInPrefferences(Receiver.mContext, sessionid);
        MainActivity.token = sessionid;
        Intent i = new Intent("com.galroro.action.SET_TOKEN");
        // setPackage limits delivery of both broadcasts to receivers in this app's own package.
        i.setPackage(Receiver.mContext.getPackageName());
        i.putExtra("token", sessionid);
        i.putExtra("op", op);
        Receiver.mContext.sendBroadcast(i);
        i = new Intent("com.galroro.action.RET_TOKEN");
        i.setPackage(Receiver.mContext.getPackageName());
        i.putExtra("token", sessionid);
        Receiver.mContext.sendBroadcast(i);
        RetryManager.getInstance().scheduleResendAlarm(10);
        Receiver.updateUIAfterNetworkOn(Receiver.mContext, true);
        Receiver.checkDailyCredits();
        Receiver.checkForTooLongInNoUIMode();
    }

    /**
     * If getUserById cannot resolve the user, nothing is stored and null is returned. Returns the
     * match's name for the notification text.
     */
    public static String processNewMatch(Context ctx, String matchUserId, boolean needConfirm) {
        UserManager um = UserManager.getInstance();
        Person p = um.getUserById(matchUserId);
        if (p == null)
            return null;

        // The match is marked new and owned by this user's id; name, avatar, age and state are
        // copied from the resolved Person.
        MatchItem mi = new MatchItem();
        mi.setMatchUserId(matchUserId);
        mi.setNew(true);
        mi.setName(p.getName());
        mi.setAvatarId(p.getAvatar());
        mi.setUserId(HttpLoader.getMyId(ctx));
        mi.setAge(p.getAge());
        mi.setState(p.getState());

        try {
            // The DAO is opened with Receiver.mContext, not ctx. A SQLException is only logged,
            // and the name is still returned.
            Dao<MatchItem, Integer> matchDao = OrmLiteWrapper.getInstance(Receiver.mContext).getMatchDao();
            matchDao.createOrUpdate(mi);
            Log.d("dx", "Create/update match item done.");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Prefetches the match's avatar so it is ready when the match is shown.
        ImageManager avatarManager = new ImageManager(Receiver.mContext, Receiver.getHttpLoader());
        avatarManager.readPict(p.getAvatar());
        // Both callers in this class pass true, so they always ask MatchManager to confirm the
        // match.
        if (needConfirm)
            MatchManager.getInstance().confirmMatch(mi);
        return mi.getName();
    }

    /**
     * Marks the sender as a friend and removes it from pending requests. A sender unknown to
     * UserManager is only removed from pending requests, without a toast.
     */
    public static void processFriendRequestReply(final String idFrom, String responseType) {
        final Person p = UserManager.getInstance().getUserById(idFrom);
        if (p != null)
            p.setIsFriend("1");
        // Code 3007 with the user id is broadcast for known and unknown senders alike.
        Broadcasts.broadcastLocalIntent(Receiver.mContext, "userinfo_action", 3007, "userId", idFrom);
        // The pending id list is written back whether or not it contained idFrom.
        List<String> pendingList = UserManager.getPendingRequestIds(Receiver.mContext);
        if (pendingList.contains(idFrom)) {
            pendingList.remove(idFrom);
        }
        UserManager.savePendingRequestIds(Receiver.mContext, pendingList);
        // Toasts must be shown on the main thread, so the toast is posted through a Handler on the
        // main Looper whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        if (p != null)
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Receiver.mContext, String.format(Receiver.mContext.getString(R.string.friend_request_accepted), p.getName()), Toast.LENGTH_LONG).show();
            }
        });
        // The accepted sound plays even when the sender is unknown and no toast was shown.
        StatusBarNotificationManager.playSoundNewFriendAccepted();
    }

    public static void processNewLike() {
        // Broadcast 6001 goes out first and is sent even when no context is available for the
        // count update.
        Broadcasts.broadcastLocalIntent(Receiver.mContext, "drawer_action", 6001);
        if (Receiver.mContext != null) {
            UserManager um = UserManager.getInstance();
            Person me = um.getPersonFromLoginJson(Receiver.mContext);
            int likes;
            try {
                // Example: likes "4" is stored as "5". A null or non-numeric value makes parseInt
                // throw NumberFormatException, which leaves the stored count unchanged.
                likes = Integer.parseInt(me.getLikes());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return; // no likes update if conversion fails
            }
            // Locale.US keeps the digits ASCII whatever the device language is.
            me.setLikes(String.format(Locale.US, "%d", likes + 1));
            um.updateLoginJsonFromPerson(Receiver.mContext, me);
        }
    }

    /**
     * Applies one event push of type newbark, barkfollow, barklike or eventfeedback. It skips
     * barks from users whose barks are blocked and events deleted locally, reloads the event from
     * the server, merges the local counters into it, may play a sound and saves it with
     * createOrUpdate. doNotify false always keeps it quiet.
     */
    public static void processEventUpdate(String type, String eventId, String friendId, boolean doNotify) {
        // return if a bark is from blocked user
        if ("newbark".equals(type)) {
            boolean isBlocked = false;
            UserManager um = UserManager.getInstance();
            if (um != null) {
                Person person = um.getUserById(friendId, UserManager.getInstance().getHttpLoader());
                if (person != null) {
                    // The person's privacy settings are loaded from cache before the block flag is
                    // read. An unresolved user is not treated as blocked.
                    um.getPersonPrivacyFromCache(person);
                    isBlocked = person.getBlockBarksLocal();
                }
            }
            if (isBlocked) {
                Log.i("BARK", "blocked bark with id:%s from user=%s", eventId, friendId);
                return; // it's a bark from blocked user, ignore it
            }
        }

        // The stored copy supplies the previous counters and tells a first delivery apart from a
        // repeat.
        EventItem eiDb = EventManager.getInstance().getEventByIdDB(Receiver.mContext, eventId);

        if (eiDb != null && eiDb.isDeleted()) {
            Log.d("dx", "Bark/Event push received, id=%s but deleted", eventId);
        } else {

            Log.i("BARK", "processing bark with id:%s eiDb=%s", eventId, eiDb);

            // silent update of likes/followers, add only if not first time
            boolean silent = true;
            if ("newbark".equals(type)) {
                try {
                    // Confirms receipt of the new bark to the server. The event id is URL-encoded;
                    // the friend id is appended as-is.
                    String uri = String.format(Locale.US, "/newbarkConfirmation.php?eventid=%s&userid=%s",
                            URLEncoder.encode(eventId, "UTF-8"), friendId);
                    String resp = UserManager.getInstance().getHttpLoader().getHttpDataString(uri);
                    Log.i("BARK", "newbarkConfirmation resp" + resp);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The saved row is built from the server copy, so a null here leaves the database
            // unchanged.
            EventItem ei = EventManager.getInstance().getEventById(eventId);
            if (ei == null) {
                Log.e("DEBUG", "Error reading event from www, eventid:" + eventId);
            } else {

                if ("newbark".equals(type)) {
                    // Only the first delivery of a bark marks it unseen and makes it audible; a
                    // repeat of a stored bark stays silent.
                    if (eiDb == null) {
                        ei.setNotSeen(true);
                        silent = false;
                    }
                    ei.setPushed(true);
                    // pre-fetch pict
                    if (ei.getTheme() == 0) {
                        Log.d("dx", "Prefetching pict for new bark " + ei.getPdesc() + ": " + ei.getEventPict());
                        ImageManager avatarManager = new ImageManager(Receiver.mContext, new HttpLoader());
                        // Up to five attempts, stopping at the first non-null picture; all five
                        // may fail without an error.
                        for (int i = 0; i < 5; i++)
                            if (avatarManager.readPict(ei.getEventPict(), true, "/eventpicts/") != null)
                                break;
                    }
                } else if ("barkfollow".equals(type) || ("eventfeedback".equals(type) && ei.isBark())) {
                    silent = false;
                }

                // Each push adds at most 1 to one counter. Example: stored likes 3 and new likes 1
                // with type barklike give likes 4 and new likes 2, while followers and comments
                // keep their stored values.
                int addFollow = "barkfollow".equals(type) ? 1 : 0;
                int addLike = "barklike".equals(type) ? 1 : 0;
                int addFeedback = "eventfeedback".equals(type) ? 1 : 0; // event update actual: feedback and comments

                if (eiDb != null) {
                    ei.setEventType(eiDb.getEventType());
                    ei.setInvited(eiDb.isInvited());
                    ei.setFollowers(eiDb.getFollowers() + addFollow);
                    ei.setNewFollowers(eiDb.getNewFollowers() + addFollow);
                    ei.setLikes(eiDb.getLikes() + addLike);
                    ei.setNewLikes(eiDb.getNewLikes() + addLike);
                    ei.setNewComments(eiDb.getNewComments() + addFeedback);
                } else {
                    // With no stored copy the event is saved as local and not invited, and the
                    // new-counters start at this push's increments.
                    ei.setEventType(EventItem.ET_LOCAL);
                    ei.setInvited(0);
                    ei.setNewFollowers(addFollow);
                    ei.setNewLikes(addLike);
                    ei.setNewComments(addFeedback);
                }

                boolean soundAllowed = false;
                if (doNotify) {
                    soundAllowed = StatusBarNotificationManager.isSoundAllowed("notifications_barks");
                }
                if (!silent && soundAllowed && doNotify) {
                    // When call_state is 3 the sound is skipped, but the vibration below still
                    // happens.
                    if (Receiver.call_state != 3) {
                        StatusBarNotificationManager.PlaySoundMessageBark("1".equals(ei.getIsFriend()));
                    }
                    StatusBarNotificationManager.vibrateShort();
                }

                // The fields are decoded before saving, and the row is tagged with this user's id
                // as owner.
                EventManager.getInstance().decodeEventBase64(ei);
                ei.setUserId(UserManager.getInstance().getHttpLoader().getMyId(Receiver.mContext));
                try {
                    EventManager.getInstance().getEventDao(Receiver.mContext).createOrUpdate(ei);
                } catch (SQLException e) {
                    Log.e("dx", "Error saving/updating event/bark. Stack trace follows:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The status sound plays first. Then, under the changedFriends lock, the change is queued,
     * status "0" also records the current date as last online, the user's status is updated and
     * Prefs.friendsStatusChanged is set. The statusMsg argument is stored base64-encoded.
     */
    public static void StatusOrStatusMsgChanged(String user_id, String status, String statusMsg) {
        Log.d("SIP", String.format(Locale.US, "Setting new status %s for %s with status msg ###############", status, user_id, statusMsg));
        UserManager um = UserManager.getInstance();
        StatusBarNotificationManager.playStatusSound(status);
        if (um != null) {
            synchronized (changedFriendsLocked) {
                if (changedFriends == null)
                    changedFriends = new ArrayList<>(10);
                Person fi = new Person();
                fi.setId(user_id);
                fi.setState(status);
                fi.setStatusMsgBase64(statusMsg);
                changedFriends.add(fi);
                if (status.equals("0")) // offline
                    um.updateUserLastOnline(user_id, Utils.formatSimpleDate(new Date()));
                um.updateUserStatus(user_id, status);
                Prefs.friendsStatusChanged = true;
            }
        }
    }

    public static void friendLocationChanged(String userId, String latStr, String lonStr) {
        Log.d("dx", "Receiver.friendLocationChanged()");
        Person p = UserManager.getInstance().getUserById(userId);
        // Only a cached user is updated. Double.valueOf throws NumberFormatException for a
        // non-numeric coordinate, and this method does not catch it.
        if (p != null && Receiver.mContext != null) {
            Double lat = Double.valueOf(latStr), lon = Double.valueOf(lonStr);
            p.setLat(lat);
            p.setLon(lon);
            Location myLoc = HttpLoader.getLatestLocationFromSettings(Receiver.mContext);
            // The device's last saved location is passed with the friend's new position to
            // updateUserLocation.
            UserManager.getInstance().updateUserLocation(p, lat, lon, myLoc);
        }
    }

    public static void friendAvatarChanged(String userId, String avatar) {
        Person p = UserManager.getInstance().getUserById(userId);
        // Only a user already resolved by UserManager gets the new avatar id; unknown ids are
        // ignored.
        if (p != null) {
            p.setAvatar(avatar);
        }
    }

    /**
     * Fetches the pending message for a "msg" push. Nothing else happens when fetchNewMessage
     * returns null. Otherwise it prefetches avatars on a new thread and either notifies or, when
     * already chatting with the sender, only vibrates.
     */
    public static void processNewMessages(final String from) {
        boolean isChatting = false;
        if (UiManager.chatTarget != null)
            isChatting = from.equals(UiManager.chatTarget);
        Log.e("processNewMessages", "precess 1");
        MessageJson msg = MessageORMManager.getInstance().fetchNewMessage(Receiver.mContext, false);
        Log.e("processNewMessages", "precess 2");
        if (msg != null) {
            Log.e("processNewMessages", "precess3");
            // The avatar downloads run on a plain thread so they don't delay the notification.
            // Both use the "circle_big_" prefix: this user's avatar, then the sender's if known.
            new Thread(new Runnable() {
                public void run() {
                    Person sender = UserManager.getInstance().getUserById(from);
                    ImageManager avatarManager = new ImageManager(Receiver.mContext, new HttpLoader());
                    avatarManager.readPict("circle_big_" + UserManager.getInstance().getSelf().getAvatar());
                    if (sender != null)
                        avatarManager.readPict("circle_big_" + sender.getAvatar());
                }
            }).start();
            Log.e("processNewMessages", "precess 4");
            boolean needNotification = false;
            if (!isChatting)
                needNotification = true;

            Log.e("processNewMessages", "need notification: " + needNotification);
            if (needNotification) {
                // The notification uses the sender fields of the fetched message, not the "from"
                // id given by the push.
                StatusBarNotificationManager.targetChatNotification = msg.idfrom;
                StatusBarNotificationManager.createChatNotification(msg.namefrom, msg.idfrom, msg.body);
            } else
                StatusBarNotificationManager.vibrateShort();

            Log.e("processNewMessages", "precess 5");
        }
    }

    public static void processRecvFileNotifcation(String fromId, String fileid, String fileSize) {
    }

    /**
     * Uses Receiver.mContext as the task's context; whether a fetch actually happens is decided
     * inside the task.
     */
    public static void doProcessOfflineData() {
        new ProcessOfflineDataTask(Receiver.mContext).execute();
    }

    // makes sure ProcessOfflineDataTask won't check things too frequent
    public static boolean checkLastTimeChecked(Context ctx) {
        // Uses seconds since boot. Example: stored 5000 and now 6000 gives a difference of 1000,
        // so false. Now 8600 gives 3600, so true, and 8600 is stored. After a reboot the clock
        // restarts, so a smaller "now" gives a difference of 0 or less, which also means true. The
        // time is saved only when true is returned, so refused calls don't push the window
        // forward.
        long currTS = SystemClock.elapsedRealtime() / 1000;
        long lastTS = Prefs.getPrefLong(ctx, "last_offline_read_ts", 0);
        long tsDiff = currTS - lastTS;
        boolean doReread = (tsDiff <= 0) || (tsDiff >= 3600L);
        if (doReread) { // save current time
            Prefs.storePrefLong(ctx, "last_offline_read_ts", currTS);
        }
        return doReread;
    }

    /**
     * Sorts notifys entries by their "type" into the lists passed in. Entries with no type or
     * another type are dropped. An element that is not a JSON object throws JSONException and
     * stops the sorting.
     */
    private static void extractOfflineNotifications(JSONArray notifications, ArrayList<JSONObject> friendRequests,
                                                    ArrayList<JSONObject> eventInvites,
                                                    ArrayList<JSONObject> newBarks, ArrayList<JSONObject> newLikes,
                                                    ArrayList<JSONObject> newFiles, ArrayList<JSONObject> localChatInvites) throws JSONException {
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject object = notifications.getJSONObject(i);
            if (object.has("type")) {
                String type = object.getString("type");
                if ("frequest".equals(type)) {
                    friendRequests.add(object);
                } else if ("newbark".equals(type)) {
                    newBarks.add(object);
                    Log.d("PushManager", "Increasing Event Badge count OFFLINE, reason=" + type);
                } else if ("likematch".equals(type)) {
                    newLikes.add(object);
                } else if ("newfile".equals(type)) {
                    newFiles.add(object);
                } else if ("lcinvite".equals(type)) {
                    localChatInvites.add(object);
                }
            }
        }
    }

    /**
     * Runs the offline catch-up. doInBackground returns "" after a fetch attempt and null when it
     * skipped or postponed, and onPostExecute relies on that difference.
     */
    private static class ProcessOfflineDataTask extends AsyncTask<String, Void, String> {

        Context ctx;

        public ProcessOfflineDataTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPostExecute(String respJson) {
            // Synchronizes on the same interned literal as the other two timer blocks. A finished
            // fetch cancels a pending retry; a skip (null) leaves it in place.
            synchronized ("CHECKS_AT_STARTUP_TIMER_SYNC") {
                if (respJson != null && postponedChecksAtStartupTimer != null) {
                    postponedChecksAtStartupTimer.cancel();
                    postponedChecksAtStartupTimer = null;
                }
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // Short-circuit order means checkLastTimeChecked, which stores a timestamp, is not
            // reached while another check is running.
            if (!checkingAtStartup && checkLastTimeChecked(ctx)) {
                // The token is reloaded from prefs first, so the comparison below uses the latest
                // stored token.
                HttpLoader.sessionToken = Prefs.updateTokenFromPrefferences(ctx);
                checkingAtStartup = true;
                // A token that was already fetched returns null. That neither cancels nor
                // schedules the retry timer.
                if (lastReReadToken != null && lastReReadToken.equals(HttpLoader.sessionToken)) {
                    Log.e("PushManager", "skipping checksAtStartup.php call for token:[%s]", HttpLoader.sessionToken);
                    checkingAtStartup = false;
                    return null;
                }
                lastReReadToken = HttpLoader.sessionToken;
                HttpLoader ldr = new HttpLoader();
                String respJson = "";
                // friendRequests, eventInvitations, newLikes
                try {
                    // A failed request leaves respJson as "", so nothing is parsed, but the task
                    // still returns "".
                    respJson = ldr.getHttpDataString("/checksAtStartup.php");
                    Log.i("PushManager", "checksAtStartup: " + respJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ((respJson != null) && !respJson.equals("")) {
                    try {
                        JSONObject root = new JSONObject(respJson);
                        JSONArray msgs = null, notifies = null, visitors = null;
                        ArrayList<JSONObject> friendRequests = new ArrayList<>(10), eventInvites = new ArrayList<>(10),
                                newBarks = new ArrayList<>(10), newLikes = new ArrayList<>(10),
                                newFiles = new ArrayList<>(10), localChatInvites = new ArrayList<>(10);
                        if (root.has("msgs")) {
                            msgs = root.getJSONArray("msgs");
                        }
                        if (root.has("notifys")) {
                            notifies = root.getJSONArray("notifys");
                        }
                        if (root.has("visitors")) {
                            visitors = root.getJSONArray("visitors");
                        }
                        if (msgs != null) {
                            // All offline messages are saved, but only the one message returned
                            // gets a chat notification.
                            MessageJson msg = MessageORMManager.getInstance().saveIncomingMessages(ctx, msgs.toString(), false, null, null);
                            if (msg != null) {
                                Log.i("PushManager", "About to add notification");
                                StatusBarNotificationManager.targetChatNotification = msg.idfrom;
                                StatusBarNotificationManager.createChatNotification(msg.namefrom, msg.idfrom, msg.body);
                            }
                        }
                        if (notifies != null) {
                            extractOfflineNotifications(notifies, friendRequests, eventInvites, newBarks, newLikes, newFiles, localChatInvites);
                            // process friend requests
                            FriendRequestManager.getInstance().processOfflineFriendRequests(ctx, friendRequests);
                            // wait 10sec to process following offline actions
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(10000);
                                        Log.d("PushManager", "newFiles count=%d", newFiles.size());

                                        // start to process offline newfile-s
                                        for (JSONObject object : newFiles) {
                                            // A newfile entry without a "data" object throws
                                            // outside the inner try. The outer catch then ends the
                                            // thread and skips the remaining files, barks, likes
                                            // and invites.
                                            JSONObject file = object.getJSONObject("data");
                                            try {
                                                String fromId = file.getString("from");
                                                String fileid = file.getString("fileid");
                                                // A missing size is passed on as "0".
                                                String filesize = file.has("size") ? file.getString("size") : "0";
                                                if (!TextUtils.isEmpty(fromId) && !TextUtils.isEmpty(fileid)) {
                                                    Log.d("PushManager", "processing recv file notification from=%s, fileid=%s, filesize=%s", fromId, fileid, filesize);
                                                    processRecvFileNotification(fromId, fileid, filesize);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // process new barks
                                        EventManager.getInstance().saveOfflineNewBarks(ctx, newBarks);
                                        // process new likes/matches
                                        for (JSONObject like : newLikes) {
                                            String type = like.getString("type");
                                            JSONObject data = like.getJSONObject("data");
                                            // Each like entry runs processNewLike once, so the
                                            // stored like count grows by one per offline match.
                                            if ("likematch".equals(type)) {
                                                processNewMatch(ctx, data.getString("userid"), true);
                                            }
                                            processNewLike();
                                        }
                                        // process new local chat invites
                                        if (localChatInvites.size() > 0) {
                                            for (JSONObject object : localChatInvites) {
                                                String userId, chatId;
                                                try {
                                                    JSONObject data = (JSONObject) object.get("data");
                                                    userId = data.getString("userid");
                                                    chatId = data.getString("chatid");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    // This return leaves the whole runnable, so one
                                                    // unreadable invite stops the remaining invites.
                                                    return;
                                                }
                                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(chatId)) {
                                                    processLocalChatInviteNotifcation(userId, chatId);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        if (visitors != null) {
                            // Visitors are saved right away on this thread, without waiting for
                            // the delayed processing.
                            VisitorManager.getInstance().saveOfflineVisitors(ctx, visitors);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The flag is cleared even when the response was empty or could not be parsed.
                checkingAtStartup = false;
            } else {
                // Reached when a check is already running or the last fetch was under an hour ago.
                // At most one retry is pending: a Timer fires after 3,600,000 ms (one hour).
                synchronized ("CHECKS_AT_STARTUP_TIMER_SYNC") {
                    if (postponedChecksAtStartupTimer == null) {
                        postponedChecksAtStartupTimer = new Timer();
                        postponedChecksAtStartupTimer.schedule(new PostponeChecksAtStartup(ctx), 3600000L);
                    }
                }
                return null;
            }
            return "";
        }
    }

    /**
     * Fires once an hour after being scheduled. The reference is cleared under the shared lock
     * before the new task starts, so that task can schedule another retry if it is refused again.
     */
    private static class PostponeChecksAtStartup extends TimerTask {

        Context ctx;

        public PostponeChecksAtStartup(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            synchronized ("CHECKS_AT_STARTUP_TIMER_SYNC") {
                if (postponedChecksAtStartupTimer != null) {
                    // Cancelling the Timer from inside its own task is allowed, and it stops the
                    // Timer's background thread once this run finishes.
                    postponedChecksAtStartupTimer.cancel();
                    postponedChecksAtStartupTimer = null;
                }
            }
            if (ctx != null) {
                new ProcessOfflineDataTask(ctx).execute();
            }
        }
    }

    /**
     * doInBackground does nothing, so the work happens in onPostExecute on the main thread. It
     * builds a LocationTracker and calls updateLastLocation with forceUpdateServer true and the
     * second flag false.
     */
    private static class LocationSendTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            LocationTracker lt = new LocationTracker(Receiver.mContext);
            boolean forceUpdateServer = true;
            lt.updateLastLocation(forceUpdateServer, false);
        }
    }

    /**
     * Expects params[0] as the user id and params[1] as the base64 reason. The background step
     * loads name and avatar; the main-thread step records the request, shows a toast, posts a
     * notification and opens the approval popup.
     */
    public static class ProcessNewFriendRequestTask extends
            AsyncTask<String, Void, String> {

        private String userId;
        private String reasonBase64;
        private String decodedReason;
        private String userName;
        private Bitmap avatarPict = null;

        @Override
        protected String doInBackground(String... params) {
            userId = params[0];
            reasonBase64 = params[1];
            // decodedReason starts as the raw value, so it stays set if getBytes("utf-8") throws.
            decodedReason = reasonBase64;
            try {
                decodedReason = new String(Base64.decode(reasonBase64.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            UserManager um = UserManager.getInstance();

            userName = um.getUserNameById(userId);

            // On API levels below 11 no avatar is loaded, so avatarPict stays null for the
            // notification and popup.
            if (Build.VERSION.SDK_INT >= 11) {
                String avatarId = UserManager.getInstance().getAvatarById(userId);
                ImageManager avatarManager = new ImageManager(
                        Receiver.mContext, Receiver.getHttpLoader());
                avatarPict = avatarManager.readPict(avatarId, false, "/avatars/");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            FriendRequestManager.getInstance().processFriendRequest(Receiver.mContext, userId, decodedReason);

            // show notification
            Toast.makeText(Receiver.mContext, decodedReason, Toast.LENGTH_SHORT).show();

            StatusBarNotificationManager.createFriendRequestNotification(
                    userName, decodedReason, avatarPict);

            // the popup lets the user approve or reject at once
            Intent popup = new Intent(Receiver.mContext, RequestFriendPopupActivity.class);
            popup.putExtra("userName", userName);
            popup.putExtra("avatar", avatarPict);
            popup.putExtra("userId", userId);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an Activity, which Receiver.mContext may be.
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Receiver.mContext.startActivity(popup);
        }

    }

    /**
     * The match id is saved to PREF_SHOW_MATCH_ID before processNewMatch runs. A null result,
     * meaning the user could not be resolved, skips the sound and notifications.
     */
    public static class ProcessMatchTask extends AsyncTask<String, Void, String> {
        private String matchUserId;

        @Override
        protected String doInBackground(String... params) {
            matchUserId = params[0];
            Prefs.storePrefString(Receiver.mContext, "PREF_SHOW_MATCH_ID", matchUserId);
            return processNewMatch(Receiver.mContext, matchUserId, true);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null)
                return;
            // play new match sound
            StatusBarNotificationManager.playSoundNewMatch();
            // The match notification respects the "notifications_matches" setting, but
            // updateMatchNotification and the avatar prefetch run regardless.
            if (Prefs.getPrefBoolean(Receiver.mContext, "notifications_matches", true))
                StatusBarNotificationManager.createMatchNotification(matchUserId, result);
            StatusBarNotificationManager.updateMatchNotification();
            new Receiver.PreFetchMatchCircledAvatarTask().execute(matchUserId);
        }
    }

    /**
     * Stores a visit when the visitor can be resolved, with getUserById allowed to look the user
     * up remotely. The sound and broadcast 5001 follow even when the visitor could not be
     * resolved.
     */
    public static class ProcessNewVisitorTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            UserManager um = UserManager.getInstance();
            Person p = um.getUserById(params[0], Receiver.getHttpLoader());

            if (p != null) {
                VisitorItem vi = new VisitorItem();
                vi.setVisitorid(params[0]);
                vi.setTs(params[1]);
                vi.setNew(true);
                vi.setName(p.getName());
                // The visit is marked new and owned by this user's id. After saving, it is
                // confirmed through VisitorManager as a one-item list.
                vi.setUserId(HttpLoader.getMyId(Receiver.mContext));

                try {
                    Dao<VisitorItem, String> visitorDao = OrmLiteWrapper.getInstance(Receiver.mContext).getVisitorDao();
                    visitorDao.createOrUpdate(vi);
                    Log.d("dx", "Create/update visitor item done.");
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                ArrayList<VisitorItem> vis = new ArrayList<>();
                vis.add(vi);
                VisitorManager.getInstance().confirmVisitor(vis);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            StatusBarNotificationManager.playSoundVisitorsNotification();
            // send broadcast
            Broadcasts.broadcastLocalIntent(Receiver.mContext, "visitor_action", 5001);
        }
    }

    /**
     * Expects params[0] as the user id and params[1] as the message. onPreExecute clears
     * notification 12 on the main thread before the background step loads the user's name and
     * avatar.
     */
    public static class friendNearbyTask extends AsyncTask<String, Void, String> {

        private String userId;
        private String userName;
        private String message;
        private Bitmap avatarPict = null;

        @Override
        protected void onPreExecute() {
            StatusBarNotificationManager.clearNotification(12);
        }

        @Override
        protected String doInBackground(String... params) {
            userId = params[0];
            message = params[1];
            userName = UserManager.getInstance().getUserNameById(userId);
            // The avatar is loaded only on API 11 and above; below that avatarPict stays null.
            if (Build.VERSION.SDK_INT >= 11) {
                String avatarId = UserManager.getInstance().getAvatarById(userId);
                ImageManager avatarManager = new ImageManager(Receiver.mContext, Receiver.getHttpLoader());
                avatarPict = avatarManager.readPict(avatarId, false, "/avatars/");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Expects sender id, ts, base64 message and chat id, in that order. It stores the decoded
     * message as a local chat item under a random UUID and broadcasts 9001 with chat and message
     * ids. Then it looks up the room to build the notification title and room JSON. The result is
     * the body, or "" when nothing should be notified.
     */
    public static class ProcessNewLocalChatTask extends AsyncTask<String, Void, String> {

        private String chatId, chatRoomJsonData;
        private Bitmap avatarPict = null;
        private LocalChatRoomItem lcri;
        private String nameFrom;

        @Override
        protected String doInBackground(String... params) {
            String idFrom = params[0];
            String ts = params[1];
            String msgContent = params[2];
            chatId = params[3];
            String msgId = UUID.randomUUID().toString();
            String myId = UserManager.MY_ID;
            // This local variable hides the nameFrom field, which is set only when the chat room
            // is found.
            String nameFrom = UserManager.getInstance().getUserNameById(idFrom);
            if (Build.VERSION.SDK_INT >= 11) {
                // retrieve from cache (hopefully)
                String avatarId = UserManager.getInstance().getAvatarById(idFrom);
                ImageManager avatarManager = new ImageManager(Receiver.mContext, Receiver.getHttpLoader());
                avatarPict = avatarManager.readPict(avatarId, false, "/avatars/");
            }
            String body = "";
            try {
                body = new String(Base64.decode(msgContent.getBytes("utf-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or undecodable body stores nothing and returns "", so onPostExecute posts
            // no notification.
            if (body.length() > 0) {
                ChatItem mi = new ChatItem(msgId, myId, idFrom, nameFrom, 2, body, ts, true);
                mi.setLocal(true);
                mi.setChannelId(chatId);
                MessageORMManager.getInstance().insertMessage(Receiver.mContext, mi);
                HashMap<String, String> extras = new HashMap<>();
                extras.put("chatId", chatId);
                extras.put("msgId", msgId);
                Broadcasts.broadcastLocalIntent(Receiver.mContext, "local_chat_action", 9001, extras);

                // When the room is found it is marked subscribed and the title becomes "<sender> -
                // <room name>". When it is not, the message stays stored but body is cleared so no
                // notification follows.
                lcri = LocalChatManager.getInstance().getLocalChatById(Receiver.mContext, chatId, true);
                if (lcri != null) { // defensive check
                    lcri.setSubscribed(true);
                    this.nameFrom = nameFrom;
                    if (!TextUtils.isEmpty(lcri.getName()))
                        this.nameFrom += " - " + lcri.getName();
                    chatRoomJsonData = "";
                    if (lcri != null) {
                        chatRoomJsonData = new Gson().toJson(lcri);
                    }
                } else {
                    body = "";
                }
            }
            return body;
        }

        @Override
        protected void onPostExecute(String result) {
            boolean isSameChannel = chatId.equals(UiManager.localChatChannel);
            boolean allowPerChannelNotification = LocalChatManager.getInstance().isNotificationEnabled(Receiver.mContext, chatId);
            boolean allowAppWideNotification = Prefs.getPrefBoolean(Receiver.mContext, "notifications_local_chat_yes_sound", true);
            if (lcri != null) {
                Log.d("LC", "Checking notification, from %s, chatId=%s, chanName=%s, length=%d, !isInLC=%b, perChanNotif=%b, appNotif=%b msg=%s",
                        nameFrom, chatId, lcri.getName(), result.length(),
                        !UiManager.isInLocalChat, allowPerChannelNotification, allowAppWideNotification, result);
            }
            // The raw disabled-channel list is read only for the debug log lines.
            String noNotificationString = Prefs.getPrefString(Receiver.mContext, "local_chat_no_notif", "");
            Log.d("LC", "- Checking notification, pure String disabled list = %s", noNotificationString);
            Log.d("LC", "- Checking notification, jsonized disabled list = %s", new Gson().toJson(LocalChatManager.getInstance().getNotificationDisabledList(Receiver.mContext)));

            // A notification needs all five: a non-empty body, not being on the local chat screen,
            // this channel's notifications on, the app-wide setting on, and a different channel
            // from the one open.
            if (result.length() > 0 && !UiManager.isInLocalChat && allowPerChannelNotification && allowAppWideNotification && !isSameChannel) {
                StatusBarNotificationManager.createLocalChatNotification(nameFrom, result, avatarPict, chatId, chatRoomJsonData);
            }
        }
    }
}

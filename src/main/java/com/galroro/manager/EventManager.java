/*
 * Handles event data: it fetches one event as server JSON and maps it with Gson, decodes Base64
 * text fields in place, and uploads an event picture followed by a crop request over the full
 * image. It reads and updates event rows through the OrmLite DAO and hands offline event
 * notifications to PushManager one by one. The singleton shares one HttpLoader across its network
 * calls. A static temp photo name under external storage is kept for capture, and
 * createUniqueTempFileName must run before getTempUri to get a fresh name.
 */
package com.galroro.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galroro.classes.EventItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventManager {
    private static EventManager instance;
    /**
     * Holds a 0 id until createUniqueTempFileName runs, giving "galroro/0_event_image.jpg".
     */
    private static String temp_photo_file = String.format(Locale.US, "galroro/%d_event_image.jpg", 0);
    /**
     * Shared by getEventJsonById and uploadBarkImage on this singleton.
     */
    private HttpLoader loader = new HttpLoader();

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public static void createUniqueTempFileName() {
        long uniqueId = System.currentTimeMillis();
        // A millisecond timestamp gives each capture its own name; for example, id 12345 gives
        // "galroro/12345_event_image.jpg". Two calls within the same millisecond produce the same
        // name.
        EventManager.temp_photo_file = String.format(Locale.US, "galroro/%d_event_image.jpg", uniqueId);
    }

    public static String getTempPhotoFile() {
        return temp_photo_file;
    }

    public static Uri getTempUri() {
        // The stored path is relative, so it is resolved against the external storage root here.
        File dir = new File(Environment.getExternalStorageDirectory(), EventManager.getTempPhotoFile());
        Uri uri = Uri.fromFile(dir);
        return uri;
    }

    public Dao<EventItem, String> getEventDao(Context context) {
        return OrmLiteWrapper.getInstance(context).getEventDao();
    }

    /**
     * Blocks on the network call, then parses the reply. Returns null when there is no "response"
     * key or when anything throws, including a non-object top-level value failing the cast.
     */
    public EventItem getEventById(String eventId) {
        String respJson = getEventJsonById(eventId);

        try {
            JSONObject resp = (JSONObject) new JSONTokener(respJson).nextValue();
            if (resp.has("response")) {
                String eventData = resp.getJSONObject("response").toString();
                Gson gson = new Gson();

                return gson.fromJson(eventData, EventItem.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getEventJsonById(String eventId) {
        // The single-argument URLEncoder.encode uses the platform default charset.
        String respJson = loader.getHttpDataString("/getEventByID.php?eventid=" + URLEncoder.encode(eventId));
        Log.d("dx", "getEventByID: " + respJson);
        return respJson;
    }

    /**
     * Replaces title, pdesc and address with their Base64-decoded text. Each assignment happens
     * only after a successful decode, so a field whose decode throws, or whose value is null,
     * keeps its previous value. Decoded bytes are turned into a String with the platform default
     * charset.
     */
    public void decodeEventBase64(EventItem event) {
        String eventTitleUtf8 = event.getTitle();
        String eventTitleUtf81;
        try {
            eventTitleUtf81 = new String(Base64.decode(eventTitleUtf8.getBytes("utf-8")));
        } catch (Exception e1) {
            eventTitleUtf81 = event.getTitle();
        }
        event.setTitle(eventTitleUtf81);

        String eventDescUtf8 = event.getPdesc();
        String eventDescUtf81;
        try {
            eventDescUtf81 = new String(Base64.decode(eventDescUtf8.getBytes("utf-8")));
        } catch (Exception e1) {
            eventDescUtf81 = event.getPdesc();
        }
        event.setPdesc(eventDescUtf81);

        String eventAddressUtf8 = event.getAddress();
        try {
            eventAddressUtf8 = new String(Base64.decode(eventAddressUtf8.getBytes("utf-8")));
        } catch (Exception e1) {
            event.getPdesc();
        }
        event.setAddress(eventAddressUtf8);
    }

    /**
     * Works in two steps: a multipart upload of the local file, then a crop request covering the
     * whole image. It returns the cropped file name on success, barkPhotoUrl when the upload reply
     * is empty or the crop reply has no "file", and null on a FileNotFoundException, a JSON error
     * or unreadable image bounds. Otherwise it returns the server "error" text or the raw reply.
     */
    public String uploadBarkImage(Context ctx, String barkPhotoUrl, HttpLoader.HasUpdateProgress uploadTask) {
        String respJson = null;
        File foo = new File(barkPhotoUrl);
        if (foo.exists());
        String path = (null);
        Uri uri = Uri.fromFile(foo);
        path = uri.getPath();

        try {
            respJson = loader.uploadFileApache(ctx, "/uploadEventPict.php", path, HttpLoader.getMyId(ctx), uri, uploadTask, "file");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        Log.d("dx", "Upload Bark Photo %s: resp=%s", path, respJson);

        if (TextUtils.isEmpty(respJson)) {
            return barkPhotoUrl;
        }

        try {
            JSONObject resp = new JSONObject(respJson);
            // Proceeds when "success" is absent or equals "true"; for example, {"success":"false"}
            // skips this block and its raw text is returned at the end.
            if (!(resp.has("success") && !resp.getString("success").equals("true"))) {
                if (resp.has("error")) {
                    respJson = resp.getString("error");
                } else {
                    String avatarUncropURL = resp.getString("file");

                    // Only read the image bounds to build the crop request
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(foo.getPath(), options);
                    // An outWidth or outHeight of -1 means the file could not be decoded as an
                    // image.
                    if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        return null;
                    }
                    int w, h;
                    w = options.outWidth;
                    h = options.outHeight;

                    // Crop rectangle starts at 0,0 and spans the full decoded size, so the server
                    // keeps the whole picture; x and y are sent as strings, w and h as ints.
                    JSONObject cropMsg = new JSONObject();
                    cropMsg.put("x", "0");
                    cropMsg.put("y", "0");
                    cropMsg.put("w", w);
                    cropMsg.put("h", h);
                    cropMsg.put("file", avatarUncropURL);

                    ArrayList<NameValuePair> eventCropData = new ArrayList<NameValuePair>();
                    eventCropData.add(new BasicNameValuePair("crop", cropMsg.toString()));
                    // Posted to the same endpoint as the upload, with the crop JSON in the "crop"
                    // field.
                    respJson = loader.postDataStr("/uploadEventPict.php", eventCropData);

                    Log.d("DEBUG", "Event image cropped with result " + respJson);

                    JSONObject eventCropResp = new JSONObject(respJson);

                    if (eventCropResp.has("file")) {
                        return eventCropResp.getString("file");
                    }
                    return barkPhotoUrl;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return respJson;
    }

    /**
     * Returns the current user's liked events whose endTime is at least the current time formatted
     * by Utils.formatSimpleDate, ordered newest start first. The result is null if the query
     * throws.
     */
    public List<EventItem> getLikedEvents(Context ctx) {
        List<EventItem> result = null;
        try {
            PreparedQuery<EventItem> pq = getEventDao(ctx).queryBuilder().orderBy("startTime", false)
                    .where().eq("userId", HttpLoader.getMyId(ctx)).and().eq("isLiked", true).and().ge("endTime", Utils.formatSimpleDate(new Date()))
                    .prepare();
            result = getEventDao(ctx).query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates data in the Events Table
     *
     * @param ctx       The Context to use
     * @param data      The List of events to update
     */
    public void updateEvents(Context ctx, List<EventItem> data) {
        for (EventItem ei : data) {
            // Every event is reassigned to UserManager.MY_ID before the update. An SQL failure on
            // one item is swallowed, so the loop still handles the rest.
            ei.setUserId(UserManager.MY_ID);
            try {
                getEventDao(ctx).update(ei);
            } catch (SQLException e) {
            }
        }
    }

    public void resendFailedTaskProc(Context ctx) {
        ReSendFailedTask reTask = new ReSendFailedTask(ctx);
        reTask.execute((Void[]) null);
    }

    public void saveOfflineNewBarks(Context ctx, ArrayList<JSONObject> newBarks) throws JSONException {
        int numOfNewBarks = newBarks.size();
        String barkId;
        for (int i = 0; i < numOfNewBarks; i++) {
            // A missing "data", "friendid" or "eventid" throws JSONException out of the method, so
            // later items are not processed.
            JSONObject objData = (newBarks.get(i)).getJSONObject("data");
            String userId = objData.getString("friendid");
            barkId = objData.getString("eventid");

            // Only the last item forces display; with three items the flags are false, false,
            // true.
            boolean forceShow = numOfNewBarks == i + 1;
            PushManager.processEventUpdate("newbark", barkId, userId, forceShow);
        }
    }

    public EventItem getEventByIdDB(Context ctx, String barkId) {
        EventItem result = null;
        try {
            // Null when no row has this id or when the query throws.
            result = getEventDao(ctx).queryForId(barkId);
        } catch (SQLException e) {
        }
        return result;
    }

    public class ReSendFailedTask extends GalroroTask<Void, Void, Void> {
        Context ctx;

        public ReSendFailedTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

}

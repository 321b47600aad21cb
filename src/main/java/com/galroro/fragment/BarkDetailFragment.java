/*
 * Shows one bark event, passed as JSON in the activity intent's "data" extra, and lets the user
 * like it and comment on it. initAttributes parses that JSON into ei and closes the activity when
 * it is missing. initControls binds the views and their listeners. initData starts one task that
 * loads owner and user info and another that fetches the comments. Comments live in itemList,
 * which background threads and the UI thread share under the "item_list_sync" lock.
 * updateFeedbackComments copies itemList into feedbackContainer, matching each comment by
 * timestamp plus user id. A new comment appears at once with a local timestamp, and on success its
 * list entry is replaced by one carrying the server's timestamp.
 */
package com.galroro.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.galroro.ProfileViewActivity;
import com.galroro.classes.CommentItem;
import com.galroro.classes.EventItem;
import com.galroro.classes.Person;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.SmileyParser;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.AniImageView;
import com.galroro.widget.SmileyPanel;
import com.yalantis.ucrop.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarkDetailFragment extends GalroroAbstractFragment implements TextWatcher {
    /**
     * Parsed bark; it stays null when the intent carried no data, and initControls and initData
     * then return early.
     */
    private EventItem ei;
    private String barkData;
    private ScrollView scrollView;
    private TextView ownerName, location, time, likes;
    private ImageView avatar;
    private AniImageView image;
    private LinearLayout feedbackContainer;
    /**
     * Comment list rebuilt by FetchDetailTask on a background thread; every read or write of its
     * contents takes the "item_list_sync" lock.
     */
    private ArrayList<CommentItem> itemList;
    private EditText comment;
    /**
     * True when the bark's owner id equals the current user's id; updateFeedbackComments then
     * treats the viewer as owner.
     */
    private boolean isMybark = false;
    private Person owner;
    /**
     * Filled by LoadUserInfoTask in the background, so a comment sent before that task finishes
     * gets a null name and avatar in its placeholder.
     */
    private String myAvatar, myName;
    private SmileyPanel smileyPanel;
    /**
     * Smiley count seen at the last edit; afterTextChanged re-applies spans only when the count
     * grows past it.
     */
    private int smileyTextCount = 0;


    @Override
    protected int getViewLayoutId() {
        return 2130903075;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Any failure here counts as missing data, for example no extras bundle.
        try {
            barkData = getActivity().getIntent().getExtras().getString("data");
        } catch (Exception e) {
            barkData = null;
        }

        if (barkData == null) {
            // ei stays null, which the later init steps check.
            getActivity().finish();
        } else {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            ei = gson.fromJson(barkData, EventItem.class);
            itemList = new ArrayList<>();
            String myId = UserManager.MY_ID;
            isMybark = ei.getOwnerid().equals(myId);
        }
    }

    @Override
    protected void initControls(final View rootview) {
        super.initControls(rootview);
        if (ei == null) {
            return;
        }

        ownerName = (TextView) rootview.findViewById(R.id.name);
        location = (TextView) rootview.findViewById(R.id.location);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Some locales write decimals with a comma, so 52,5 becomes 52.5 to keep the URL
                // valid.
                String latStr = String.valueOf(HttpLoader.getLatitude()).replace(',', '.');
                String lonStr = String.valueOf(HttpLoader.getLongitude()).replace(',', '.');

                // Locale.US makes %f print the bark's coordinates with a dot as well.
                String link = String.format(Locale.US,
                        "http://maps.google.com/maps?saddr=%s,%s&daddr=%f,%f",
                        latStr, lonStr, ei.getLat(), ei.getLon());

                // Try Google maps app
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(link));
                // Targets the Maps activity explicitly; if that app is missing, startActivity
                // throws and the catch shows a toast instead.
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(2131231017), Toast.LENGTH_LONG).show();
                }
            }
        });
        time = (TextView) rootview.findViewById(R.id.time);
        // Shows the start time relative to now.
        time.setText(Utils.formatTimeDiff(getContext(), Utils.parseDate(ei.getStartTime())));

        TextView title = (TextView) rootview.findViewById(R.id.title);
        if (!TextUtils.isEmpty(ei.getPdesc())) {
            title.setText(ei.getPdesc());
        } else {
            title.setVisibility(View.GONE);
        }

        likes = (TextView) rootview.findViewById(R.id.likes);
        updateLikes();
        likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Likes can only be added; tapping an already-liked bark does nothing.
                if (!ei.isLiked()) {
                    likeBarkRequest();
                }
            }
        });

        image = (AniImageView) rootview.findViewById(R.id.image);
        if (ei.getTheme() == 0) {
            // This bark contains an image
            ScaleImageTask scaleTask = new ScaleImageTask();
            scaleTask.execute();
        } else {
            image.setVisibility(View.GONE);
        }

        avatar = (ImageView) rootview.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.viewProfile(getActivity(), ei.getOwnerid());
            }
        });

        comment = (EditText) rootview.findViewById(R.id.message_text);
        comment.addTextChangedListener(this);

        smileyPanel = (SmileyPanel) rootview.findViewById(R.id.smiley_panel);
        smileyPanel.setupView(getActivity(), comment);

        ImageButton smilyBtn = (ImageButton) rootview.findViewById(R.id.smiliey);
        smilyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getContext(), comment);
                smileyPanel.togglePanel();
            }
        });

        ImageButton send = (ImageButton) rootview.findViewById(R.id.send_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. The text is captured before the field is cleared, so the
                // task gets what was typed.
                if (comment.getText().length() > 0) {
                    Utils.hideSoftKeyboard(getContext(), comment);
                    String commentContent = comment.getText().toString();
                    comment.setText("");

                    SendCommentTask task = new SendCommentTask(commentContent);
                    task.execute();
                }
            }
        });

        scrollView = (ScrollView) rootview.findViewById(android.support.design.R.id.scroll);
        feedbackContainer = (LinearLayout) rootview.findViewById(R.id.scroll_child);
    }


    @Override
    protected void initData() {
        super.initData();
        if (ei == null) {
            return;
        }

        // Both tasks run independently, so either may finish first.
        LoadUserInfoTask infoTask = new LoadUserInfoTask();
        infoTask.execute();

        FetchDetailTask ft = new FetchDetailTask();
        ft.execute(ei.getEventid());
    }

    /**
     * Works in two passes: it adds views for list items that have none, then deletes views whose
     * comment is no longer in the list.
     */
    private void updateFeedbackComments() {
        boolean isOwner = (ei != null && ei.getEventType() == EventItem.ET_CREATED) || isMybark;

        // First add whatever items not present in container
        synchronized ("item_list_sync") {
            for (int i=0; i<itemList.size(); i++) {
                addOneComment(isOwner, i, false);
            }
        }

        // Second remove items that aren't present in item list
        boolean recheck;
        // Each removal shifts the child indices, so the scan restarts after every deletion until
        // one full pass removes nothing. Example: children A, B, C with only A in the list; the
        // first pass removes B, the next removes C, and the third finds nothing.
        do {
            recheck = false;
            for (int i=0; i<feedbackContainer.getChildCount(); i++) {
                View v = feedbackContainer.getChildAt(i);
                // Children without a CommentItem tag are never removed.
                if (v.getTag() != null && v.getTag() instanceof CommentItem) {
                    CommentItem o = (CommentItem) v.getTag();
                    boolean found = false;
                    synchronized ("item_list_sync") {
                        for (CommentItem ci : itemList) {
                            if (ci.getTs().equals(o.getTs()) && ci.getUserId().equals(o.getUserId())) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        feedbackContainer.removeViewAt(i);
                        recheck = true;
                        break;
                    }
                }
            }
        } while (recheck);
    }

    /** Add one single comment */
    private void addOneComment(boolean isOwner, int index, final boolean scrollToEnd) {
        // The activity is used as context while the fragment is attached. Otherwise no view is
        // built.
        Context ctx;
        // A detached fragment has no activity to inflate with, so nothing is added.
        if (isAdded())
            ctx = getActivity();
        else
            return;
        final LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CommentItem o = itemList.get(index);

        // First check if there is already a view representing this comment
        for (int i=0; i<feedbackContainer.getChildCount(); i++) {
            View v = feedbackContainer.getChildAt(i);
            if (v.getTag() != null && v.getTag() instanceof CommentItem) {
                CommentItem ci = (CommentItem) v.getTag();
                if (ci.getTs().equals(o.getTs()) && ci.getUserId().equals(o.getUserId()))
                    return;
            }
        }

        RelativeLayout commentArea = (RelativeLayout) li.inflate(2130903071, null);
        TextView contentText = (TextView)commentArea.findViewById(R.id.content);
        TextView userNameText = (TextView)commentArea.findViewById(R.id.name);
        TextView timeText = (TextView)commentArea.findViewById(R.id.time);

        // Smiley spans come first, then Linkify turns URLs, emails and phone numbers in the same
        // text into links.
        contentText.setText(SmileyParser.getInstance().addSmileySpans(getActivity(), o.getComment()));
        Linkify.addLinks(contentText, Linkify.ALL);
        timeText.setText(Utils.formatTimeDiff(getContext(), Utils.parseDate(o.getTs())));
        userNameText.setText(o.getUserName());

        commentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the view's tag at click time, so the profile opened is the user of
                // whatever comment the view is tagged with.
                CommentItem o = (CommentItem) v.getTag();
                if (o != null) {
                    Utils.viewProfile(getActivity(), o.getUserId());
                }
            }
        });

        commentArea.setTag(o);
        feedbackContainer.addView(commentArea);

        if (scrollToEnd) {
            // Posting defers the scroll until after layout, so the new view's height is counted.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        }
    }

    /**
     * GenericBarkTask appends "?barkid=" and the encoded event id to this path.
     */
    private void likeBarkRequest() {
        LikeBarkTask likeBark = new LikeBarkTask();
        likeBark.execute("/likeBark.php");
    }

    private void updateEventInDb() {
        try {
            // Stamps the current user's id on the event before saving; SQL errors are only
            // printed.
            ei.setUserId(HttpLoader.getMyId(getContext()));
            EventManager.getInstance().getEventDao(getContext()).createOrUpdate(ei);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Editable text = comment.getText();
        if (text == null) {
            Log.e("dx", "chat input edittable is null!");
            return;
        }

        SmileyParser sp = SmileyParser.getInstance();

        if (sp == null) {
            Log.e("dx", "SmileyParser.getInstance() is null!");
            return;
        }

        int newSmileyTextCount = sp.countSmiley(text.toString());
        // Typing plain characters leaves the count unchanged and skips re-setting the text.
        // Example: the count goes from 1 to 2 when a second smiley code is typed, so spans are
        // rebuilt. Deleting one only lowers the stored count.
        if (smileyTextCount < newSmileyTextCount) {
            // setText would fire this watcher again, so it is detached around the call.
            comment.removeTextChangedListener(this);
            int pos = comment.getSelectionStart();
            comment.setText(sp.addSmileySpans(getContext(), text));
            comment.addTextChangedListener(this);
            // setText moves the cursor, so the position saved before it is restored.
            comment.setSelection(pos);
        }
        smileyTextCount = newSmileyTextCount;
    }

    private void updateLikes() {
        // A count above 1 uses one string resource and exactly 1 uses another. At 0 the second
        // string is shown without a number. Example: 3 likes gives "3 " followed by the first
        // string.
        if (ei.getLikes() > 1) {
            likes.setText(ei.getLikes() + " " + getContext().getString(2131230925));
        } else if (ei.getLikes() > 0) {
            likes.setText(ei.getLikes() + " " + getContext().getString(2131230924));
        } else {
            likes.setText(getContext().getString(2131230924));
        }

        // Liked and not-liked states differ in icon and text color.
        if (ei.isLiked()) {
            likes.setCompoundDrawablesWithIntrinsicBounds(2130838554, 0, 0, 0);
            likes.setTextColor(getContext().getResources().getColor(2131624016));
        } else {
            likes.setCompoundDrawablesWithIntrinsicBounds(2130838553, 0, 0, 0);
            likes.setTextColor(getContext().getResources().getColor(2131624372));
        }
    }

    /**
     * ##################################################
     * Tasks
     * ##################################################
     */

    private class FetchDetailTask extends GalroroTask<String, Void, String> {
        /**
         * Ids of commenters missing from the user cache, collected for one batch fetch.
         */
        private ArrayList<String> ids = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void addUserId(String userId) {
            // Cached users and ids already collected are skipped, so each id is fetched at most
            // once.
            Person person = um.getCachedUserById(userId);
            if (person == null && !ids.contains(userId)) {
                ids.add(userId);
            }
        }

        private String getDetails(String evId) {
            String respJson = null;
            try {
                respJson = loader.requestDefaultSslGet("/getEventDetails.php?eventid=" + URLEncoder.encode(evId));
            } catch (IOException e) {
                FirebaseCrash.report(e);
                Log.e("FetchDetailTask", "Error on get details: %s", e);
            }

            // No response, including an IOException above, yields a string resource as the error
            // message.
            if (respJson == null || respJson.equals("")) {
                return getContext().getString(2131230955);
            }

            try {
                JSONObject root = new JSONObject(respJson);
                if (root.has("error")) {
                    // The server's own error text is returned and shown by onPostExecute.
                    return root.getString("error");
                } else {
                    JSONObject resp = root.getJSONObject("response");
                    synchronized ("item_list_sync") {
                        // The list is emptied before it is refilled, and onPostExecute later
                        // removes the views of comments that are gone.
                        itemList.clear();
                    }
                    JSONArray feedbacks = resp.getJSONArray("feedbacks");
                    for (int i = 0; i < feedbacks.length(); i++) {
                        JSONObject feedback = feedbacks.getJSONObject(i);
                        addUserId(feedback.getString("userid"));
                    }

                    // All uncached commenters are loaded in one call before the per-comment
                    // lookups below.
                    um.putUserListToCache(ids, loader);

                    for (int i = 0; i < feedbacks.length(); i++) {
                        JSONObject feedback = feedbacks.getJSONObject(i);
                        String userId = feedback.getString("userid");
                        String ts = feedback.getString("ts");
                        Person p = um.getUserById(userId, loader);
                        String comment = feedback.getString("comment");
                        // Comments arrive Base64-encoded; the decoded bytes become a String in the
                        // platform's default charset.
                        comment = new String(Base64.decode(comment.getBytes("utf-8")));
                        // An unknown user gives an empty name and a null avatar.
                        CommentItem ci = new CommentItem(userId, ts, p != null ? p.getName() : "",
                                p != null ? p.getAvatar() : null, comment);
                        synchronized ("item_list_sync") {
                            itemList.add(ci);
                        }
                    }
                }
            } catch (Exception e) {
                // Parse failures return "" as success, which leaves itemList holding whatever was
                // added before the failure.
                e.printStackTrace();
                // Ignore exception
            }
            return "";
        }

        @Override
        protected String doInBackground(String... params) {
            return getDetails(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs even on error, so a cleared list also clears the shown comments.
            updateFeedbackComments();

            if (!result.equals("")) {
                Toast.makeText(getContext(), getContext().getString(2131230869) + ": " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class GenericBarkTask extends GalroroTask<String, Void, String> {
        String barkId = null;

        @Override
        protected String doInBackground(String... params) {
            String url = params[0] + "?barkid=";
            String resp = "";

            // Without an event the task returns a JSON error instead of making a request.
            if (ei == null)
                resp = "{\"error\": \"Bark is not initialized\"}";
            else {
                barkId = ei.getEventid();
                try {
                    // If encoding fails, resp stays "".
                    resp = loader.getHttpDataString(url + URLEncoder.encode(barkId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("DEBUG", "followBark response:" + resp);
            }
            return resp;
        }
    }

    private class LikeBarkTask extends GenericBarkTask {
        private boolean wasLiked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Updates the count, liked flag and button optimistically before the request, and
            // disables the button to stop repeat taps.
            wasLiked = ei.isLiked();
            ei.incrementLikes();
            ei.setLiked(true);
            likes.setEnabled(false);
            updateLikes();
        }

        @Override
        protected void onPostExecute(String resp) {
            // Returns whether the response was a success, showing a toast when it holds a message.
            boolean isOK = Utils.toastFromJsonResponse(getContext(), loader, resp);
            if (isOK) {

                // On success the button stays disabled, the event is saved locally, and a
                // broadcast with code 8002 carries its id.
                updateEventInDb();

                HashMap<String, String> kvs = new HashMap<>();
                kvs.put("eventid", ei.getEventid());
                Broadcasts.broadcastLocalIntent(getContext(), "bark_action", 8002, kvs);
            } else {
                // A failed like takes the optimistic count and liked state back.
                if (!wasLiked) {
                    // The rollback runs only when the bark was not liked before the request.
                    ei.setLikes(ei.getLikes() - 1);
                    ei.setLiked(false);
                }
                likes.setEnabled(true);
                // The views may be detached by the time the request ends.
                if (isAdded()) {
                    updateLikes();
                }
            }
        }
    }

    private class ScaleImageTask extends GalroroTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String eventPict = ei.getEventPict();

            String dir = "/eventpicts/";

            // An "ava/" prefix moves the lookup into a subfolder. Example: "ava/x.jpg" reads
            // "x.jpg" from "/eventpicts/ava/".
            if (eventPict.startsWith("ava/")) {
                dir += "ava/";
                eventPict = eventPict.substring("ava/".length());
            }

            Bitmap bitmap = avatarManager.readPict(eventPict,
                    false, dir, false);

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            int w = result.getWidth();
            int h = result.getHeight();
            // Example: a 800x600 image has ratio 1.333, so on a 1080-pixel-wide screen its height
            // becomes 810.
            float ratio = (float) w / h;

            if (isAdded()) {
                // Scale to screen width, keeping the image's aspect ratio
                int newWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int newHeight = (int) (newWidth / ratio);
                ViewGroup.LayoutParams lp = image.getLayoutParams();
                // Stops the view's animation before the loaded bitmap is set.
                image.stopAnim();
                lp.width = newWidth;
                lp.height = newHeight;
                image.setLayoutParams(lp);
                image.setImageBitmap(result);
            }
        }
    }

    private class SendCommentTask extends GalroroTask<String, Void, String> {
        private String commentContent;
        /**
         * Server-confirmed copy of the comment, built in doInBackground only on success.
         */
        private CommentItem myComment;
        /**
         * Local send time used as the placeholder comment's timestamp until the server timestamp
         * replaces it.
         */
        private Date generatedDate;

        public SendCommentTask(String comment) {
            commentContent = comment;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("")) {
                // Finds the placeholder by its local timestamp and the user's id, then swaps in
                // the server copy. The shown view keeps the placeholder as its tag.
                String generatedDateStr = Utils.formatSimpleDate(generatedDate);

                synchronized ("item_list_sync") {
                    for (int i = 0; i < itemList.size(); i++) {
                        if (itemList.get(i).getTs().equals(generatedDateStr) &&
                                itemList.get(i).getUserId().equals(myComment.getUserId())) {
                            Log.d("dx", "Updating comment item ts from "+generatedDateStr+" to "+myComment.getTs());
                            itemList.set(i, myComment);
                            break;
                        }
                    }
                }
            } else {
                // The error text from doInBackground is shown as is.
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            generatedDate = new Date();

            // The comment is shown before the request finishes, using the name and avatar loaded
            // so far.
            CommentItem ci = new CommentItem(UserManager.MY_ID, Utils.formatSimpleDate(generatedDate), myName, myAvatar,
                    commentContent);

            synchronized ("item_list_sync") {
                itemList.add(ci);
            }
            if (itemList.size() > 0) {
                // The new item is last in the list, so it is added at the bottom and the view
                // scrolls to it.
                addOneComment(true, itemList.size() - 1, true);
            }
        }

        @Override
        protected String doInBackground(String... aParam) {
            String error = "";
            String url, respJson;

            try {
                url = encodeMessageIntoUrl(ei.getEventid(), commentContent);
            } catch (UnsupportedEncodingException e1) {
                return error;
            }

            respJson = null;
            try {
                respJson = loader.requestDefaultSslGet(url);
            } catch (IOException e) {
                FirebaseCrash.report(e);
                Log.e("SendCommentTask", "Error on sending comments: %s", e);
            }

            Log.i("dx", "PostBark returns: " + respJson);
            // Returns "" when the response holds no error.
            error = Utils.checkResponseError(getContext(), respJson);

            if (error.equals("")) {
                // Stays "" if the response lacks a "response" field.
                String ts = "";
                try {
                    JSONObject resp = new JSONObject(respJson);
                    if (resp.has("response")) {
                        ts = resp.getString("response");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Add current comemnt to feedback list
                String avatarId = um.getAvatarById(UserManager.MY_ID, loader);
                myComment = new CommentItem(UserManager.MY_ID, ts, myName, avatarId,
                        commentContent);

                // Update bark feedbacks in local database
                if (ei.getEventType() != EventItem.ET_CREATED && !ei.getOwnerid().equals(UserManager.MY_ID)) {
                    try {
                        ei.setUserId(HttpLoader.getMyId(getContext()));
                        ei.setFeedbacks(ei.getFeedbacks() + 1);
                        Dao.CreateOrUpdateStatus status = EventManager.getInstance().getEventDao(getContext()).createOrUpdate(ei);
                        Log.i("dx", "num affect=" + status.getNumLinesChanged());

                        // Notify other Activity
                        HashMap<String, String> kvs = new HashMap<>();
                        kvs.put("eventid", ei.getEventid());
                        Broadcasts.broadcastLocalIntent(getContext(), "bark_action", 8001, kvs);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            return error;

        }

        private String encodeMessageIntoUrl(String eventId, String comment) throws UnsupportedEncodingException {
            String url = String.format(Locale.US, "/postBark.php?barkid=%s&comment=", eventId);
            // Base64 output can contain "+", "/" and "=", so it is URL-encoded too. Example: "hi"
            // becomes "aGk=" and then "aGk%3D".
            String msg = new String(Base64.encodeBytes(comment.getBytes("utf-8")));
            // URL-encode the Base64 message
            return (url + URLEncoder.encode(msg, "UTF-8"));
        }
    }

    private class LoadUserInfoTask extends GalroroTask<String, Void, String> {
        private String locationText;

        @Override
        protected String doInBackground(String... params) {
            // Network and geocoding calls run here, off the UI thread.
            owner = um.getUserById(ei.getOwnerid(), loader);
            locationText = Utils.getCity(getContext(), ei.getLat(), ei.getLon());
            myName = um.getUserNameById(UserManager.MY_ID, loader);
            myAvatar = um.getAvatarById(UserManager.MY_ID, loader);
            String avatarFile = um.getAvatarById(UserManager.MY_ID, loader);
            return avatarFile;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no owner found, the name and avatar stay as laid out.
            if (owner != null) {
                avatarManager.loadImageAsyncTask(avatar, owner.getAvatar(), "/avatars/",
                        true, false, true);
                ownerName.setText(owner.getName());
            }

            // An empty city name hides the location view.
            if (!TextUtils.isEmpty(locationText)) {
                location.setText(locationText);
            } else {
                location.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Shows one local chat room passed as JSON in the launching intent's "data" extra: its title, its
 * picture or a location-based flag image, its user count and a grid of its users. The grid is
 * filled first from a per-room cache. A background fetch then replaces the items and writes them
 * back to that cache. The follow button runs a subscribe or unsubscribe task, depending on whether
 * the cached subscribed-channel list contains the room. A successful subscribe records the room's
 * current counts as seen and returns them in the activity result. When no room was passed,
 * building controls and loading data are both skipped.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galroro.classes.ListItem;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.LocalChatRoomStats;
import com.galroro.classes.Person;
import com.galroro.downloader.FlagCityDownloader;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.LocalChatManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.AniImageView;
import com.galroro.widget.GridFriendAdapter;
import com.yalantis.ucrop.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalChatInfoFragment extends GalroroAbstractFragment {

    /**
     * Room parsed from the intent; stays null when the "data" extra is missing or empty, and every
     * later step checks or relies on it being set.
     */
    private LocalChatRoomItem lcri;
    private TextView header;
    private AppCompatButton follow;
    /**
     * Shared result intent: updateChannelStats fills it with the chat id and seen counts, and
     * SubscribeTask hands the same instance back to the activity.
     */
    private Intent activityResult;

    /**
     * Backing list for the grid; the adapter only sees its contents when they are copied in on the
     * UI thread.
     */
    private ArrayList<ListItem> listItems;
    private GridFriendAdapter adapter;
    private Gson gson;
    /**
     * Users from the latest fetch; null before any fetch and after a response that could not be
     * parsed.
     */
    private List<Person> localUsers;

    /**
     * Membership is tested with contains(), so the button label and the task that runs both depend
     * on LocalChatRoomItem equality.
     */
    public List<LocalChatRoomItem> subscribedChannels;
    private MultiDownloaderParam<ImageView, Bitmap> downloader;

    @Override
    protected int getViewLayoutId() {
        return 2130903139;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        gson = new Gson();
        downloader = new MultiDownloaderParam<ImageView, Bitmap>(getContext());

        String data = getActivity().getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(data)) {
            lcri = new Gson().fromJson(data, LocalChatRoomItem.class);
        }
        listItems = new ArrayList<ListItem>();
        adapter = new GridFriendAdapter(getActivity());
        activityResult = new Intent();
    }

    @Override
    protected void initControls(View v) {

        if (lcri != null) {
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(lcri.getName());
            AniImageView image = (AniImageView) v.findViewById(R.id.image);
            image.setCircle(true);
            if (!TextUtils.isEmpty(lcri.getPicture())) {
                avatarManager.loadImageAsyncTask(image, lcri.getPicture(), "/eventpicts/", true);
            } else {
                image.imgSrc = lcri.getLat() + "." + lcri.getLon();
                image.setImageDrawable(null);
                image.ssid = new FlagCityDownloader(avatarManager, image, (TextView) v.findViewById(R.id.eventTitle), lcri.getLat(), lcri.getLon());
                downloader.startDownload(image.ssid);
            }

            RecyclerView categoryGridView = (RecyclerView) v.findViewById(R.id.gridView);
            GridLayoutManager grid = new GridLayoutManager(getActivity(), Utils.getGridSmallColumnCount(getContext()), GridLayoutManager.VERTICAL, false);
            categoryGridView.setLayoutManager(grid);
            categoryGridView.setAdapter(adapter);
            header = (TextView) v.findViewById(R.id.header);
            // Shows the room's reported user count; FetchLocalChatUserTask later rewrites this
            // header with an online count added.
            header.setText(getContext().getString(2131230777) + lcri.getUsers());
            follow = (AppCompatButton) v.findViewById(R.id.follow);
            // Must be loaded before updateFollowButtonText, which calls contains() on this list.
            subscribedChannels = LocalChatManager.getInstance().getCachedSubscribedChannels(getContext());
            updateFollowButtonText();

            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subscribed rooms get the unsubscribe task and all others get the subscribe
                    // task; the label is refreshed after either finishes.
                    if (subscribedChannels.contains(lcri)) {
                        new UnsubscribeTask().execute();
                    } else {
                        new SubscribeTask().execute();
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        super.initData();
        if (lcri == null) {
            return;
        }
        // Cache key per room, e.g. chat id "42" gives "localchatinfo42", stored per user;
        // refillGridControl writes under the same key.
        String cacheType = "localchatinfo" + lcri.getChatid();
        String data = CacheManager.getInstance().getCachedData(getContext(), cacheType, UserManager.MY_ID);
        if (!TextUtils.isEmpty(data)) {
            // The anonymous TypeToken subclass keeps the generic List<ListItem> type for Gson to
            // deserialize into.
            Type type = new TypeToken<List<ListItem>>() {
            }.getType();
            List<ListItem> nearbyList = gson.fromJson(data, type);
            // Cached items are shown at once; if the fetch below fails, onPostExecute rebuilds the
            // adapter from these same items.
            listItems.clear();
            adapter.clear();
            listItems.addAll(nearbyList);
            for (ListItem li : listItems) {
                adapter.add(li);
            }
        }

        new FetchLocalChatUserTask().execute();
    }

    /**
     * Turns localUsers into grid items and caches them; it runs inside
     * FetchLocalChatUserTask.doInBackground, so the adapter is updated later in onPostExecute.
     */
    private void refillGridControl() {
        listItems.clear();
        for (Person p : localUsers) {
            um.addUser(p);
            // city and country may arrive Base64-encoded
            if (p.getCity() != null && Base64.isBase64(p.getCity())) {
                try {
                    // Decoded bytes become a String with the platform default charset.
                    String city = new String(Base64.decode(p.getCity().getBytes("utf-8")));
                    p.setCity(city);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (p.getCountry() != null && Base64.isBase64(p.getCountry())) {
                try {
                    String country = new String(Base64.decode(p.getCountry().getBytes("utf-8")));
                    p.setCountry(country);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            um.addUser(p);

            ListItem li = new ListItem("/avatars/", p.getAvatar(), p.getName());
            li.setId(p.getId());
            String dist = p.getDistance();
            // Distance of null, empty or the text "null" gives a blank subtitle; otherwise "3.2"
            // becomes "3.2km".
            if (dist == null || dist.length() == 0 || dist.equals("null"))
                li.setSubtitle("");
            else
                li.setSubtitle(dist + "km");
            // Single-element extras carry the status drawable id and the photo count alongside the
            // item.
            li.setExtraInts(new int[]{p.getStatusDrawable()});
            li.setExtraStrings(new String[]{p.getPhoto_cnt()});
            listItems.add(li);
        }

        // The cache is only written when at least one user came back, so an empty result keeps the
        // previous cached list.
        if (listItems.size() > 0) {
            String cacheType = "localchatinfo" + lcri.getChatid();
            CacheManager.getInstance().setCachedData(getContext(), cacheType, gson.toJson(listItems), UserManager.MY_ID);
        }
    }

    /**
     * Marks the room's current message and user counts as seen in the local stats table, creating
     * a zeroed row for this user when none exists, and puts the same values into the activity
     * result.
     */
    private void updateChannelStats() {
        LocalChatRoomStats stats = LocalChatManager.getInstance().getLocalChatStatsByChatId(getContext(), lcri.getChatid());
        if (stats == null) {
            stats = new LocalChatRoomStats(HttpLoader.getMyId(getContext()), lcri.getChatid(), 0, 0);
        }
        stats.setLastSeenMessages(lcri.getMessages());
        stats.setLastSeenUsers(lcri.getUsers());
        Log.i("LocalChatInfo", "Gonna update channel stats %s", new Gson().toJson(stats));
        try {
            LocalChatManager.getInstance().getLocalChatStatsDao(getContext()).createOrUpdate(stats);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        activityResult.putExtra("chat_id", lcri.getChatid());
        activityResult.putExtra("seen_messages", lcri.getMessages());
        activityResult.putExtra("seen_users", lcri.getUsers());
        getActivity().setResult(Activity.RESULT_OK, activityResult);
    }

    private void updateFollowButtonText() {
        if (subscribedChannels.contains(lcri)) {
            follow.setText(2131231035);
        } else {
            follow.setText(2131230888);
        }
    }

    /**
     * Joins the room on the server; an empty string from checkResponseError means success, and
     * only then is the room added to the list (skipped if already present) and its stats updated.
     */
    private class SubscribeTask extends GalroroTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String url = "/joinLocalChat.php?chatid=" + URLEncoder.encode(lcri.getChatid());
            String response = loader.getHttpDataString(url);
            Log.i("LC", "/joinLocalChat.php response : " + response);
            String error = Utils.checkResponseError(getContext(), response);
            if (error.length() == 0) {
                if (!subscribedChannels.contains(lcri)) {
                    subscribedChannels.add(lcri);
                }
                updateChannelStats();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String errorString) {
            // The follow label is refreshed in both branches, so a failed join leaves it showing
            // the unchanged state.
            if (errorString.length() > 0) {
                Toast.makeText(getContext(), getContext().getString(2131230869) + ": " + errorString, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getContext().getString(2131230888), Toast.LENGTH_SHORT).show();
                getActivity().setResult(Activity.RESULT_OK, activityResult);
            }
            updateFollowButtonText();
        }
    }

    /**
     * Leaves the room on the server; on success it drops the room from the list, deletes the
     * stored room row and any stored stats, then finishes the activity.
     */
    private class UnsubscribeTask extends GalroroTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String url = "/leaveLocalChat.php?chatid=" + URLEncoder.encode(lcri.getChatid());
            String response = loader.getHttpDataString(url);
            Log.d("LC", "/leaveLocalChat.php response : " + response);
            String error = Utils.checkResponseError(getContext(), response);
            if (error.length() == 0) {
                if (subscribedChannels.contains(lcri)) {
                    subscribedChannels.remove(lcri);
                    try {
                        LocalChatManager.getInstance().getLocalChatDao(getContext()).deleteById(lcri.getChatid());
                    } catch (SQLException e) {
                    }

                    // Stats are deleted only when a row exists for this chat id.
                    LocalChatRoomStats lcrs = LocalChatManager.getInstance().getLocalChatStatsByChatId(getContext(), lcri.getChatid());
                    if (lcrs != null) {
                        try {
                            LocalChatManager.getInstance().getLocalChatStatsDao(getContext()).delete(lcrs);
                            Log.i("LC", "Deleted stats for chatid " + lcri.getChatid());
                        } catch (SQLException e) {
                            Log.e("LC", "Unable to delete stats for chatid " + lcri.getChatid());
                        }
                    }
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(String errorString) {
            if (errorString.length() > 0) {
                Toast.makeText(getContext(), getString(2131230869) + ": " + errorString, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(2131231036), Toast.LENGTH_SHORT).show();
                // This result carries no extras, unlike the subscribe path.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            updateFollowButtonText();
        }
    }

    private class FetchLocalChatUserTask extends GalroroTask<String, Void, String> {
        /**
         * Counted in the background and kept as a field so onPostExecute can show it; every user
         * whose status is not offline counts.
         */
        private int onlineCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = "/getLocalChatUsers.php?chatid=" + URLEncoder.encode(lcri.getChatid());
            String response = loader.getHttpDataString(url);

            Log.d("LC", "/getLocalChatUsers.php response : " + response);

            String errorString = Utils.checkResponseError(getContext(), response);

            if (TextUtils.isEmpty(errorString)) {
                // Reset before parsing so a malformed response leaves it null and the refill is
                // skipped.
                localUsers = null;
                try {
                    JSONObject json = new JSONObject(response);
                    // Users are expected as a JSON array under the "response" key.
                    JSONArray jArr = json.getJSONArray("response");

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Person>>() {
                    }.getType();
                    localUsers = gson.fromJson(jArr.toString(), type);
                } catch (Exception e) {
                }

                if (localUsers != null) {
                    refillGridControl();
                    for (Person p: localUsers) {
                        if (p.getStatus() != Person.Status.PS_OFFLINE) {
                            onlineCount++;
                        }
                    }
                }
                // Success is always reported as an empty string, even when parsing failed.
                errorString = "";
            }
            return errorString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Total comes from the room item, not from the fetched list; only the online figure
            // comes from the fetch.
            header.setText(getContext().getString(2131230777) + lcri.getUsers() + ", " + getContext().getString(2131230963) + ": " + onlineCount);
            // Adapter is rebuilt from listItems, which holds either the fresh items or, when the
            // fetch failed, the cached ones.
            adapter.clear();
            for (ListItem li : listItems) {
                adapter.add(li);
            }
        }
    }

}

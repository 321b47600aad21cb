package com.galroro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galroro.LocalChatDetailActivity;
import com.galroro.R;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.LocalChatRoomStats;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.LocalChatManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.ChatRoomAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic fragment that shows a list of LocalChatRoom items according to the list type
 */
public class LocalChatFragment extends GalroroAbstractFragment {

    private ChatRoomAdapter adapter;
    private ArrayList<ListItem> listItems;
    private MultiDownloaderParam<ImageView, Bitmap> downloader;
    private HashMap<String, LocalChatRoomStats> channelStats;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Gson gson;
    private List<LocalChatRoomItem> localChatRoomItems;
    private long lastFetchServer = 0;

    /**
     * 1 and 3 load from the server (3 is the hot list), and 2 loads subscribed rooms from the
     * client db. Any other value gives an empty list.
     */
    private int listType = 1;

    private boolean isFirstLoad = true;
    private boolean isFirstManualLoad = true;
    /**
     * This is non-null while a fetch runs and is reset in onPostExecute, so at most one fetch runs
     * at a time.
     */
    private FetchLocalChatRoomTask fetchTask = null;

    public static LocalChatFragment newInstance(int listType) {
        LocalChatFragment lcf = new LocalChatFragment();

        Bundle bundle = new Bundle();
        // Kept in the arguments so the type survives re-creation; initAttributes reads it back,
        // defaulting to 1.
        bundle.putInt("listType", listType);
        lcf.setArguments(bundle);

        Log.i("LocalChatList", "newInstance for LocalChatFragment, type = " + listType);

        return lcf;
    }

    public LocalChatFragment() {
        // Required empty public constructor
    }

    public interface OnLocalChatFetchListener {
        public void onLocalChatFetched(int numFetched, int listType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("local_chat_action");
        filter.addAction("app_action");
        // Registered in onCreate and unregistered in onDestroy; these two calls must stay paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected int getViewLayoutId() {


        return R.layout.fragment_local_chat_list;
    }


    @Override
    protected void initAttributes() {
        super.initAttributes();

        gson = new Gson();
        listItems = new ArrayList<ListItem>();
        downloader = new MultiDownloaderParam<ImageView, Bitmap>(getContext());

        listType = getArguments().getInt("listType", 1);

        channelStats = new HashMap<String, LocalChatRoomStats>();
        localChatRoomItems = new ArrayList<LocalChatRoomItem>();

        adapter = new ChatRoomAdapter(getActivity(), listItems);
    }

    @Override
    protected void initControls(View view) {
        super.initControls(view);

        RecyclerView roomList = (RecyclerView) view.findViewById(R.id.recyclerView);
        roomList.setLayoutManager(new LinearLayoutManager(getActivity()));
        roomList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItem li = (ListItem) v.getTag();

                Intent intent = new Intent(getActivity(), LocalChatDetailActivity.class);
                intent.putExtra("chatId", li.getId());
                // Index 1 of extraStrings holds the room serialized as JSON by refillListControl.
                intent.putExtra("data", li.getExtraStrings()[1]);
                startActivity(intent);
            }
        });
        roomList.setAdapter(adapter);
        roomList.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);

                // If a fetch is already running, none is started; that fetch clears the indicator
                // when it ends.
                if (fetchTask == null) {
                    fetchTask = new FetchLocalChatRoomTask();
                    fetchTask.execute();
                }
            }
        });
    }


    @Override
    protected void initData() {
        super.initData();

        // Fill list data from the cache
        String cachedData = CacheManager.getInstance().getCachedData(getContext(), "getlocalchatslist"+listType, HttpLoader.getMyId(getContext()));
        if (!TextUtils.isEmpty(cachedData)) {
            try {
                List<ListItem> cachedItems = gson.fromJson(cachedData, new TypeToken<List<ListItem>>(){}.getType());

                // String literals are interned, so every block locking on "local_chat_item_sync"
                // shares one lock.
                synchronized ("local_chat_item_sync") {
                    this.listItems.clear();
                    this.listItems.addAll(cachedItems);
                }

                adapter.notifyDataSetChanged();

                Log.d("LocalChatList", "Found " + this.listItems.size() + " cached local chat items for type " + listType);
            } catch (Exception ignore) {
            }
        }

    }


    /**
     * Fill in the list control
     */
    private void refillListControl() {

        Log.i("LocalChatList", "Refilling List Control for list type=" + listType);

        synchronized ("local_chat_item_sync") {
            this.listItems.clear();

            for (LocalChatRoomItem item : this.localChatRoomItems) {
                LocalChatRoomStats lcrs = getStatsByChatId(item.getChatid());
                int newMessages = 0;
                if (lcrs != null) {
                    // Unread count is total minus last seen, so 42 messages with 37 seen shows 5.
                    // Rooms without stats show 0.
                    newMessages = item.getMessages() - lcrs.getLastSeenMessages();
                }

                Log.i("LocalChatList", "Adding item " + item.getName() + ", users = "+ item.getUsers());

                ListItem li = new ListItem("/eventpicts/", item.getPicture(), item.getName());
                li.setId(item.getChatid());
                li.setSubtitle("");

                // extraStrings holds [0] the user count and [1] the room JSON. extraInts holds [0]
                // pub and [1] the unread count.
                li.setExtraStrings(new String[]{String.valueOf(item.getUsers()), gson.toJson(item, LocalChatRoomItem.class)});
                li.setExtraInts(new int[]{item.getPub(), newMessages});
                li.setExtraFloats(new float[]{(float) item.getLat(), (float) item.getLon()});

                this.listItems.add(li);
            }

            // Sort by Name
            Collections.sort(this.listItems, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem o1, ListItem o2) {
                    // Null titles compare as equal. String.compareTo is case-sensitive, so "Zoo"
                    // sorts before "apple".
                    if (o1.getTitle() == null  || o2.getTitle() == null )
                        return 0;

                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
        }

        // An empty result is not cached, so the previous cached list survives a failed or empty
        // fetch.
        if (this.listItems.size() > 0) {
            CacheManager.getInstance().setCachedData(
                    getContext(), "getlocalchatslist" + listType, new Gson().toJson(this.listItems), HttpLoader.getMyId(getContext()));
            Log.d("LocalChatList", "Saving " + this.listItems.size() + " cached local chat items for type " + listType);
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.i("LocalChatList", "onResume for LocalChatFragment, type = " + listType);

        // Get current stats
        channelStats.clear();
        List<LocalChatRoomStats> stats = LocalChatManager.getInstance().getLocalChatStats(getContext());
        for (LocalChatRoomStats stat : stats) {
            channelStats.put(stat.getChatId(), stat);
        }

        // Without a connection or a session token nothing is fetched, and the cached list stays
        // shown.
        if (HttpLoader.HasInternetConnection(getContext())) {
            if (!TextUtils.isEmpty(HttpLoader.sessionToken)) {
                if (fetchTask == null) {
                    fetchTask = new FetchLocalChatRoomTask();
                    fetchTask.execute();
                }
            }
        }

        isFirstLoad = false;
    }


    /**
     * Search the stats store for the given chatId
     */
    private LocalChatRoomStats getStatsByChatId(String chatId) {
        return channelStats.get(chatId);
    }


    public void manualLoad() {
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    private class FetchLocalChatRoomTask extends GalroroTask<Boolean, Void, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            // Clear old items
            synchronized ("local_chat_item_sync") {
                // Cleared before loading. If parsing fails below, refillListControl then shows an
                // empty list, but the cache is kept.
                localChatRoomItems.clear();
            }


            if (listType == 1 || listType == 3) {
                /*
                *  Use servers
                * */
                String url = "/getLocalChatsList.php";

                if (listType == 3) {
                    url = "/getHotChatsList.php?count=20";
                }


                lastFetchServer = new Date().getTime();
                String respJson = loader.requestRetryDefaultSSLGet(url, 5);

                Log.i("LC", url + " response: " + respJson);

                String error = Utils.checkResponseError(getContext(), respJson);
                // On error the early return makes onPostExecute show a toast and skip the refill,
                // so the displayed items stay unchanged.
                if (error.length() > 0) {
                    return error;
                }

                // Parse the response JSON string into a list
                try {
                    JSONObject res = new JSONObject(respJson);
                    JSONArray localChatRoomsJson = res.getJSONArray("response");
                    String localChatRoomsStr = localChatRoomsJson.toString();

                    // Add to the global items list
                    List<LocalChatRoomItem> serverItems = gson.fromJson(localChatRoomsStr, new TypeToken<List<LocalChatRoomItem>>(){}.getType());
                    synchronized ("local_chat_item_sync") {
                        localChatRoomItems.addAll(serverItems);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (listType == 2) {
                /*
                *  Use client db
                * */
                List<LocalChatRoomItem> subscribedItems = LocalChatManager.getInstance().getSubscribedChannels(getContext());
                synchronized ("local_chat_item_sync") {
                    localChatRoomItems.addAll(subscribedItems);
                }

            }

            return "";
        }


        @Override
        protected void onPreExecute() {
            // Show the refresh indicator if it isn't showing already
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                // The swipe gesture may already have turned the indicator on.
                if ( !swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // Hide loader now
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (result.length() > 0) {
                Toast.makeText(getContext(), getContext().getString(R.string.text_error_occurred) + ": "+ result, Toast.LENGTH_LONG).show();
            } else {
                refillListControl();
            }

            // Notify parent that we finished fetching
            if (getActivity() !=null && getActivity() instanceof OnLocalChatFetchListener) {
                ((OnLocalChatFetchListener)getActivity()).onLocalChatFetched(listItems.size(), listType);
            }

            // allow a new fetch
            fetchTask = null;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("LocalChatList", "onAttach for LocalChatFragment, type = " + listType);
    }

    @Override
    public void onDetach() {
        Log.i("LocalChatList", "onDetach for LocalChatFragment, type = " + listType);

        super.onDetach();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 10002 starts a fetch unless one is running. 9001 bumps the unread count of the room
            // given by "chatId".
            final int action = intent.getIntExtra("local_chat_action", 0);
            final String targetChatId = intent.getStringExtra("chatId");

            switch (action) {
                case 10002:
                    if (fetchTask == null) {
                        fetchTask = new FetchLocalChatRoomTask();
                        fetchTask.execute();
                    }
                    break;

                case 9001:
                    // add a new message to the item with the given id
                    synchronized ("local_chat_item_sync") {
                        if (listItems != null) {
                            for (final ListItem item : listItems) {
                                if (item.getId().equals(targetChatId)) {
                                    // Increment new messages counter
                                    int[] extraInts = item.getExtraInts();
                                    extraInts[1] = extraInts[1] + 1;

                                    refillListControl();
                                    // refillListControl clears and rebuilds listItems during this
                                    // loop, so it must break right away. Otherwise the iterator's
                                    // next step would throw ConcurrentModificationException. The
                                    // nested lock is the same, and Java locks are reentrant.
                                    break;
                                }
                            }
                        }
                    }


                    break;
                default:
                    break;
            }
        }
    };

}

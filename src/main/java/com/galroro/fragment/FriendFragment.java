/*
 * Shows the user's friend list, pending friend requests and friend search results in one
 * RecyclerView, switching between a linear friend adapter and a grid search adapter. Loading runs
 * in ReadFriendsTask: its background step fills the friends list from UserManager (server, memory
 * or cache) and caches request users, then its UI step calls refillListControl, which filters and
 * sorts rows and applies them to the adapter one change at a time. Several methods share the
 * friends list under a lock on the "ITEM_LIST_SYNC" literal. The static filterMode decides which
 * people are shown, and forceReReadFriends makes the next load go to the server. The last built
 * list is saved as JSON in CacheManager so initData can show it before the first fetch finishes.
 */
package com.galroro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galroro.FriendActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.classes.FriendRequestItem;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.imagecache.ImageCache;
import com.galroro.manager.CacheManager;
import com.galroro.manager.FriendRequestManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroProfiler;
import com.galroro.util.GalroroTask;
import com.galroro.widget.FriendsAdapter;
import com.galroro.widget.GridFriendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendFragment extends GalroroAbstractFragment {
    /**
     * Static, so it is shared by every instance; fetchUser clears it after using it, so one set
     * causes exactly one server reload.
     */
    public static boolean forceReReadFriends = false;
    /**
     * Static filter shared by every instance, read by isVisible and the sort step; onCreate resets
     * it to 0.
     */
    public static int filterMode = 0;

    private RecyclerView listView;
    private FriendsAdapter friendAdapter;
    private GridFriendAdapter searchAdapter;
    private ArrayList<ListItem> friendItems, requestItems;
    /**
     * Only ever holds friendItems in the code shown here.
     */
    private ArrayList<ArrayList<ListItem>> items;
    private ArrayList<Person> friends;
    private List<FriendRequestItem> requests;
    /**
     * Last non-empty row list, serialized to the "friendlist" cache entry and restored in
     * initData.
     */
    private List<ListItem> cachedFriendItems;
    private Gson gson;
    private UserManager um;
    private ImageCache imageCache;
    private String query;
    private SwipeRefreshLayout refresh;
    private boolean firstLoad;
    /**
     * Kept so a new id search can cancel the previous one before it delivers stale results.
     */
    private SearchByIdTask lastSearchByIdTask;
    private SearchByNameTask lastSearchByNameTask;
    private GalroroProfiler profiler;


    /**
     * Only numeric queries of exactly six characters start an id search; for example "123456"
     * searches by id, "12345" parses but starts no search, and "anna" throws NumberFormatException
     * and starts a name search instead.
     */
    public void doSearch(String query) {
        profiler.startProfiling("Friend");
        Long longFound = -1L;
        if (lastSearchByIdTask != null) {
            lastSearchByIdTask.cancel(true);
        }
        try {
            longFound = Long.parseLong(query);
            // numeric queries of exactly six digits are treated as user ids
            if (query.length() == 6) {
                lastSearchByIdTask = new SearchByIdTask();
                lastSearchByIdTask.execute(longFound);
            }
        } catch (NumberFormatException nfe) {
            lastSearchByNameTask = new SearchByNameTask();
            lastSearchByNameTask.execute(query);
        }

    }


    /**
     * Looks up one user by id in the background, then shows that user as the single search result.
     */
    private class SearchByIdTask extends AsyncTask<Long, Void, Person>{

        @Override
        protected Person doInBackground(Long... longs) {
            profiler.showProfileTime("Prepare to fetch from server getUserByID.php");
            // um is assigned in ReadFriendsTask.doInBackground, so this relies on a friend load
            // having run first.
            Person pp = um.getUserById(String.valueOf(longs[0]), loader);
            return pp;
        }

        @Override
        protected void onPostExecute(Person p) {
            // A null result leaves the current search grid unchanged.
            if (p != null) {
                profiler.showProfileTime("Fetching from server getUserByID.php done");
                if (p.getCity() != null) {
                    // City and country come back Base64-encoded; if decoding throws, the field
                    // keeps its raw value.
                    try {
                        byte[] city_u = p.getCity().getBytes("utf-8");
                        byte[] city_v = Base64.decode(city_u);
                        String city = new String(city_v);
                        p.setCity(city);
                    } catch (Exception ex) {

                    }
                }
                if (p.getCountry() != null) {
                    try {
                        byte[] country_utf8 = p.getCountry().getBytes("utf-8");
                        byte[] country_v = Base64.decode(country_utf8);
                        String country = new String(country_v);
                        p.setCountry(country);
                    } catch (Exception ex) {

                    }
                }
                // Registers the person with UserManager so later lookups of this id can find it.
                um.addUser(p);
                ListItem li = new ListItem("/avatars/", "big_" + p.getAvatar(), p.getName());
                li.setId(p.getId());
                String dist = p.getDistance();
                // Excludes the literal text "null" as well as null and empty, so a distance of "5"
                // becomes "5km" and anything else an empty subtitle.
                if (dist != null && dist.length() != 0 && !dist.equals("null"))
                    li.setSubtitle(dist + "km");
                else
                    li.setSubtitle("");
                li.setExtraInts(new int[]{p.getStatusDrawable()});
                li.setExtraStrings(new String[]{p.getPhoto_cnt()});

                ArrayList<ListItem> list = new ArrayList<>();
                list.add(li);

                // Results arriving after the fragment is detached or the search UI is closed are
                // dropped.
                if (isAdded()) {
                    if (((FriendActivity) getActivity()).isSearching()) {
                        searchAdapter.setItems(list);
                    }
                }
            }

        }
    }

    /**
     * Searches users by name over HTTP and turns each result into a grid row, like SearchByIdTask
     * but for a list.
     */
    private class SearchByNameTask extends AsyncTask<String, Void, List<Person>>{

        @Override
        protected List<Person> doInBackground(String... strings) {
            profiler.showProfileTime("Prepare to fetch from server getUserByName.php");
            String url = "/getUserByName.php?" + HttpLoader.addUrlEcnodedParameter("name", strings[0], false);
            String resp = loader.getHttpDataString(url);
            List<Person> pps;
            // A null response, a JSON parse failure or a null parse result all become an empty
            // list, so onPostExecute never receives null.
            if (resp == null) {
                pps = new ArrayList<>();
            }else {
                Gson gson = new Gson();
                Log.i("Friend", "resp : " + resp);
                try {
                    pps = gson.fromJson(resp, new TypeToken<List<Person>>() {
                    }.getType());

                    if (pps == null) {
                        pps = new ArrayList<>();
                    }
                } catch (Exception ex) {
                    Log.e("Friend", "Cannot parse resp from getUserByName : " + resp);
                    pps = new ArrayList<>();
                }
            }

            return pps;
        }

        @Override
        protected void onPostExecute(List<Person> pps) {
            profiler.showProfileTime("Fetching from server getUserByName.php done");
            ArrayList<ListItem> list = new ArrayList<>();
            for (Person p : pps) {
                if (p.getCity() != null) {
                    try {
                        byte[] city_u = p.getCity().getBytes("utf-8");
                        byte[] city_v = Base64.decode(city_u);
                        String city = new String(city_v);
                        p.setCity(city);
                    } catch (Exception ex) {

                    }
                }
                if (p.getCountry() != null) {
                    try {
                        byte[] country_utf8 = p.getCountry().getBytes("utf-8");
                        byte[] country_v = Base64.decode(country_utf8);
                        String country = new String(country_v);
                        p.setCountry(country);
                    } catch (Exception ex) {

                    }
                }
                um.addUser(p);
                ListItem li = new ListItem("/avatars/", "big_" + p.getAvatar(), p.getName());
                li.setId(p.getId());
                String dist = p.getDistance();
                if (dist != null && dist.length() != 0 && !dist.equals("null"))
                    li.setSubtitle(dist + "km");
                else
                    li.setSubtitle("");
                li.setExtraInts(new int[]{p.getStatusDrawable()});
                li.setExtraStrings(new String[]{p.getPhoto_cnt()});
                list.add(li);
            }
            // An empty result list still replaces the grid contents, clearing earlier results.
            if (isAdded()) {
                if (((FriendActivity) getActivity()).isSearching()) {
                    searchAdapter.setItems(list);
                }
            }

        }
    }


    /**
     * Listens on the local "userinfo_action" broadcast; an extra of 0 or a missing extra is
     * ignored, any other value reloads the list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("userinfo_action", 0);
            switch (action) {
                case 0:
                    break;

                default:
                    fetchListContent();
                    break;
            }
        }
    };

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Avatar bitmaps are shared through an ImageCache held by the fragment manager under
        // "avatars"; onDestroy closes it.
        imageCache = ImageCache.getInstance(getFragmentManager(),
                new ImageCache.ImageCacheParams(getActivity(), "avatars"));
        gson = new Gson();
        friends = new ArrayList<Person>();
        friendItems = new ArrayList<>();
        friendAdapter = new FriendsAdapter(getActivity(), friendItems, getFragmentManager(), imageCache);
        searchAdapter = new GridFriendAdapter(getActivity());
        requests = new ArrayList<>();
        requestItems = new ArrayList<>();
        items = new ArrayList<>();
        items.add(friendItems);
        query = "";
        firstLoad = true;
        filterMode = Prefs.getPrefInt(getActivity(), "friend_filter", 0);
        profiler = new GalroroProfiler();
        profiler.startProfiling("FRIENDPROFILE");
        // Set so the first ReadFriendsTask fetches friends from the server instead of trusting
        // UserManager's loaded state.
        forceReReadFriends = true;
    }
    @Override
    protected void initControls(View v) {
        super.initControls(v);

        listView = (RecyclerView) v.findViewById(R.id.lvFriend);
        listView.setAdapter(friendAdapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        refresh = (SwipeRefreshLayout) v.findViewById(R.id.srlFriend);
        refresh.setColorSchemeResources(R.color.fragment_background);
        // A pull-to-refresh forces a server reload; ReadFriendsTask.onPostExecute stops the
        // spinner.
        refresh.setOnRefreshListener(() -> {
            forceReReadFriends = true;
            fetchListContent();
        });


    }

    /**
     * Loads people off the UI thread, pending requests in filter mode 2 and friends otherwise,
     * then rebuilds the list on the UI thread.
     */
    private class ReadFriendsTask extends GalroroTask<Boolean, Void, Void>{

        @Override
        protected Void doInBackground(Boolean... booleen) {
            // Also the point where um is first set for the search tasks and the refill step.
            um = UserManager.getInstance();

            if (filterMode == 2) {
                fetchPendingUsers();
            }
            else {
                fetchUser();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            profiler.showProfileTime("Finished ReadFriendsTask");
            super.onPostExecute(aVoid);
            // Runs on the UI thread, so the adapter updates in refillListControl are made from the
            // thread that owns the views.
            refillListControl();
            profiler.endProfiling("Refilled list");
            if (refresh != null && refresh.isRefreshing()) {
                refresh.setRefreshing(false);
            }

        }
    }

    /**
     * Chooses a source in order: a forced server reload, the already loaded list, or the disk
     * cache with the server as fallback. It then fills friends, prunes the stored pending ids and
     * caches the users behind incoming friend requests.
     */
    private void fetchUser() {
        FragmentActivity ac = getActivity();
        Person[] persons = null;
        if (forceReReadFriends) {
            Log.e("Friend", "RE-Reading friends forcefully...");
            // Clearing userListLoaded before getServerFriends makes UserManager load its list
            // again.
            um.userListLoaded = false;
            forceReReadFriends = false;

            um.getServerFriends();
            persons = um.getFriendsList();
        }
        else if (um.friendsReaded) {
            persons = um.getFriendsList();
        }else {
            Log.w("Friend", "Friend list is not ready yet. Getting from cache...");
            if (!um.getCachedFriends()) {
                um.getServerFriends();
            }
            persons = um.getFriendsList();
        }
        if (persons == null) {
            persons = new Person[0];
        }
        String myId = HttpLoader.getMyId(ac);
        // String literals are interned, so every synchronized block on this text uses one shared
        // lock.
        synchronized ("ITEM_LIST_SYNC") {
            friends.clear();
            for (int k = 0; k < persons.length; k++) {
                Person tr = persons[k];
                String id = tr.getId();
                // People with no id and the signed-in user are left out of friends, though the
                // logging below still covers them.
                if (id == null) {

                } else if (id.equals(myId)) {

                } else {
                    friends.add(tr);

                }
                Log.d("dx", "name=" + tr.getName() + " is_friend=" + tr.getIsFriendValue() + " city=" + tr.getCity());
            }
        }

        // update pending list
        List<String> pendingList = UserManager.getPendingRequestIds(getContext());
        boolean needUpdatePendingList = false;
        // A stored pending id that now shows up in the friend list is dropped from the pending
        // list, and the list is saved only when something was removed.
        for (int k = 0; k < persons.length; k++) {
            if (persons[k].getId() == null)
                continue;
            if (pendingList.contains(persons[k].getId())) {
                pendingList.remove(persons[k].getId());
                needUpdatePendingList = true;
            }
        }
        if (needUpdatePendingList) {
            UserManager.savePendingRequestIds(ac, pendingList);
        }

        // load friend requests
        requests = FriendRequestManager.getInstance().getMyFriendRequests(getContext());
        ArrayList<String> ids = new ArrayList<>();
        for (FriendRequestItem fri : requests) {
            ids.add(fri.getFriendId());
        }
        // Lets refillListControl resolve each request's sender with getCachedUserById without a
        // network call.
        preCacheUsers(ids);
    }

    /**
     * Fills friends with the people behind stored pending request ids, keeping only those that
     * resolve, are not deleted and are not the current user.
     */
    private void fetchPendingUsers() {
        List<String> pendingList = UserManager.getPendingRequestIds(getActivity());
        synchronized ("ITEM_LIST_SYNC") {
            friends.clear();
            preCacheUsers(pendingList);
            for (String id : pendingList) {
                Person p = um.getUserById(id, loader);
                if (p != null && p.getId() != null && !p.isDeleted() && !p.getId().equals(UserManager.MY_ID)) {
                    friends.add(p);
                    um.addUser(p);
                }
            }
            // When some ids failed the checks, the stored list is rewritten to the kept ids; for
            // example 3 stored ids with one deleted user saves 2.
            if (pendingList.size() > friends.size()) {
                pendingList.clear();
                for (Person p : friends) {
                    pendingList.add(p.getId());
                }
                UserManager.savePendingRequestIds(getActivity(), pendingList);
            }
        }
    }

    /**
     * Batches all ids not yet in UserManager's cache into one putUserListToCache call, skipping
     * duplicates; an empty input still makes the call, with an empty list.
     */
    public void preCacheUsers(List<String> pendingList) {
        ArrayList<String> ids = new ArrayList<String>();
        for (String userId : pendingList) {
            if (um.getCachedUserById(userId) == null && !ids.contains(userId)) {
                ids.add(userId);
            }
        }
        um.putUserListToCache(ids, loader);
    }

    /**
     * Each call starts a new ReadFriendsTask; calls made while one is running are not merged.
     */
    protected void fetchListContent() {
        new ReadFriendsTask().execute();
    }

    /**
     * Builds friend rows from friends that pass isVisible and whose lowercase name contains the
     * query, builds request rows from cached request senders, sorts the friend rows, saves them to
     * the cache and applies the change to the adapter.
     */
    public void refillListControl() {
        String lowerQuery = query.toLowerCase();
        ArrayList<ListItem> newList = new ArrayList<>();
        if (friends != null) {
            synchronized ("ITEM_LIST_SYNC") {
                for (Person p : friends) {
                    if (!isVisible(p)) continue;
                    String lowerName = p.getName().toLowerCase();
                    // An empty query matches every name, since contains("") is always true.
                    if (lowerName.contains(lowerQuery)) {
                        int statusIcon = p.getStatusDrawable();

                        String loc = p.getCity();

                        // State "0" shows "last seen" plus the time since the last online date;
                        // any other state shows a location and distance instead.
                        if (p.getState().equals("0")) {
                            loc = getContext().getString(R.string.last_seen)
                                    + " " + Utils.formatTimeDiff(getContext(), Utils.parseDate(p.getLastonline()));
                        }
                        else {
                            if (loc == null)
                                loc = "";
                            if (!TextUtils.isEmpty(loc) && Base64.isBase64(loc)) {
                                try {
                                    loc = new String(Base64.decode(loc));
                                } catch (Exception ex) {
                                    loc = p.getCity();
                                }
                            }
                            if (!TextUtils.isEmpty(p.getDistance())) {
                                if (!TextUtils.isEmpty(loc)) {
                                    // Long locations are cut to 18 characters plus "..."; for
                                    // example a 25-character city with distance "3" gives 18
                                    // characters, "...", then ", 3km". An empty location gives "
                                    // 3km".
                                    if (loc.length() > 22)
                                        loc = loc.substring(0, 18) + "...";
                                    loc = loc + ", ";
                                }
                                else
                                    loc = " ";
                                loc = loc + p.getDistance() + "km";
                            }
                        }

                        // Friend rows carry 1 as their second int and request rows carry 2, while
                        // the first int is the icon drawable.
                        ListItem listItem = new ListItem(p.getAvatar(), p.getName(), loc, new int[]{statusIcon, 1});
                        // The comparators below read these by index: 0 is the state, 1 the last
                        // online date, 2 the distance.
                        listItem.setExtraStrings(new String[]{p.getState(), p.getLastonline(), p.getDistance()});
                        listItem.setId(p.getId());
                        newList.add(listItem);
                    }
                }
            }
        }

        if (requests != null) {
            requestItems.clear();
            for (FriendRequestItem fri : requests) {
                Person p = um.getCachedUserById(fri.getFriendId());
                // A request whose sender is not in UserManager's cache is skipped, not fetched.
                if (p == null) continue;
                if (!isVisible(p)) continue;
                if (p.getName().toLowerCase().contains(lowerQuery)) {
                    ListItem li = new ListItem(p.getAvatar(), p.getName(), fri.getReason(), new int[]{R.drawable.send, 2});
                    li.setExtraStrings(new String[]{p.getState(), p.getLastonline(), p.getDistance()});
                    li.setId(p.getId());
                    requestItems.add(li);
                }
            }
            friendAdapter.setRequests(requestItems);
        }

        if (filterMode != 0) {
            synchronized ("ITEM_LIST_SYNC") {
                // Rows with different states sort by state in descending text order, so "1" comes
                // before "0". Within state "1" they sort by distance ascending, and within other
                // states by last online date, newest first. A distance that is not an integer or a
                // date that fails to parse compares as equal.
                Collections.sort(newList, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem lhs, ListItem rhs) {
                        if (lhs == null || rhs == null)
                            return 0;
                        if (lhs.getExtraStrings() == null || rhs.getExtraStrings() == null
                                || lhs.getExtraStrings().length == 0 || rhs.getExtraStrings().length == 0)
                            return 0;
                        if (lhs.getExtraStrings()[0].toLowerCase().equals(rhs.getExtraStrings()[0].toLowerCase())) {
                            try {
                                if (lhs.getExtraStrings()[0].equals("1"))	//STATE
                                {
                                    Integer lhsValue = Integer.valueOf(rhs.getExtraStrings()[2]);
                                    Integer rhsValue = Integer.valueOf(lhs.getExtraStrings()[2]);
                                    return rhsValue.compareTo(lhsValue);
                                } else {
                                    Long lhsTimestamp = Utils.parseDate(rhs.getExtraStrings()[1]).getTime();
                                    Long rhsTimestamp = Utils.parseDate(lhs.getExtraStrings()[1]).getTime();
                                    return lhsTimestamp.compareTo(rhsTimestamp);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return 0;
                            }
                        } else {
                            return rhs.getExtraStrings()[0].compareToIgnoreCase(lhs.getExtraStrings()[0]);
                        }
                    }
                });
            }
        } else {
            synchronized ("ITEM_LIST_SYNC") {
                // Orders rows the same way as the filtered case above.
                Collections.sort(newList, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem lhs, ListItem rhs) {
                        if (lhs == null || rhs == null)
                            return 0;
                        if (lhs.getExtraStrings() == null || rhs.getExtraStrings() == null
                                || lhs.getExtraStrings().length == 0 || rhs.getExtraStrings().length == 0)
                            return 0;
                        if (lhs.getExtraStrings()[0].toLowerCase().equals(rhs.getExtraStrings()[0].toLowerCase())) {
                            try {
                                if (lhs.getExtraStrings()[0].equals("1"))	//STATE
                                {
                                    Integer lhsValue = Integer.valueOf(rhs.getExtraStrings()[2]);
                                    Integer rhsValue = Integer.valueOf(lhs.getExtraStrings()[2]);
                                    return rhsValue.compareTo(lhsValue);
                                } else {
                                    Long lhsTimestamp = Utils.parseDate(rhs.getExtraStrings()[1]).getTime();
                                    Long rhsTimestamp = Utils.parseDate(lhs.getExtraStrings()[1]).getTime();
                                    return lhsTimestamp.compareTo(rhsTimestamp);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return 0;
                            }
                        } else {
                            return rhs.getExtraStrings()[0].compareToIgnoreCase(lhs.getExtraStrings()[0]);
                        }
                    }
                });
            }

        }

        // The cache is replaced only when rows exist; if friends is empty it is cleared; if rows
        // were only filtered out, the previous cache is kept.
        if (newList.size() > 0) {
            cachedFriendItems = new ArrayList<>();
            cachedFriendItems.addAll(newList);
            CacheManager.getInstance().delCacheData(getContext(), "friendlist", UserManager.MY_ID);
            CacheManager.getInstance().setCachedData(getContext(), "friendlist",
                    gson.toJson(cachedFriendItems), UserManager.MY_ID);
        } else if (friends.size() == 0) {
            CacheManager.getInstance().delCacheData(getContext(), "friendlist", UserManager.MY_ID);
        }

        // Compares the adapter's current list with the new rows to send fine-grained insert,
        // remove and move notifications instead of one full refresh.
        findFriendsDifference(friendAdapter.getCurrentFriendsList(), newList);

        // On the first load in online mode with no rows, switches to showing all friends and
        // rebuilds once; firstLoad is cleared before the recursive call, so this happens only
        // once.
        if (firstLoad && friendItems.size() == 0 && filterMode == 1) {
            Log.d("Friend", "No friend item when showing online friends. Falling back to ALL friends");
            firstLoad = false;
            filterMode = 0;
            refillListControl();
        }
        firstLoad = false;
    }

    /**
     * Edits oldList step by step into newList, notifying the adapter of each step. For example,
     * old [A,B,C] and new [C,A]: B is removed (removeFriend(1)), leaving [A,C]; C moves from 1 to
     * 0 (updateMovedFriend(1,0)); A is then at index 1 and only gets a data check.
     */
    private void findFriendsDifference(ArrayList<ListItem> oldList, ArrayList<ListItem> newList) {

        // An empty old list takes the new list as a whole and reports one bulk insertion.
        if (oldList.size() == 0) {
            friendAdapter.setFriendsList(newList);
            friendAdapter.insertedFriends(newList.size());
        }
        else {
            int newCount = newList.size();

            if (newCount == 0) {
                friendAdapter.removeFriendRange(oldList.size());
            } else {
                for (int k = 0; k < oldList.size(); k++) {
                    String id = oldList.get(k).getId();
                    int contains = findObjectPositionByID(id, newList);
                    if (contains == -1) {
                        // k is stepped back after removal, so the item that shifted into slot k is
                        // checked next.
                        oldList.remove(k);
                        friendAdapter.removeFriend(k);
                        k--;
                    }
                }

                for (int k = 0; k < newCount; k++) {

                    String id = newList.get(k).getId();

                    int oldPos = findObjectPositionByID(id, oldList);
                    if (oldPos == -1) {
                        // After the removal pass, every entry in oldList is also in newList, so
                        // inserting or moving into slot k keeps positions 0..k in line with
                        // newList.
                        oldList.add(k, newList.get(k));
                        friendAdapter.newFriend(k);
                    }
                    else {
                        if (oldPos != k) {
                            ListItem lx = oldList.get(oldPos);
                            oldList.remove(oldPos);
                            oldList.add(k, lx);
                            friendAdapter.updateMovedFriend(oldPos, k);
                            updateFriendsData(lx, newList.get(k), k);
                        } else {
                            updateFriendsData(oldList.get(k), newList.get(k), k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the avatar, title, subtitle and status icon from the new row into the row being
     * shown, and notifies the adapter only if one of them changed; the old row must have non-null
     * avatar, title and subtitle.
     */
    private void updateFriendsData(ListItem oldItem, ListItem newItem, int position) {
        boolean needUpadteUI = false;
        if (!oldItem.getAvatar().equals(newItem.getAvatar())) {
            oldItem.setAvatar(newItem.getAvatar());
            needUpadteUI = true;
        }
        if (!oldItem.getTitle().equals(newItem.getTitle())) {
            oldItem.setTitle(newItem.getTitle());
            needUpadteUI = true;
        }
        if (!oldItem.getSubtitle().equals(newItem.getSubtitle())) {
            oldItem.setSubtitle(newItem.getSubtitle());
            needUpadteUI = true;
        }
        if (oldItem.getExtraInts()[0] != newItem.getExtraInts()[0]) {
            oldItem.getExtraInts()[0] = newItem.getExtraInts()[0];
            needUpadteUI = true;
        }
        if (needUpadteUI)
            friendAdapter.updateFriend(position);
    }

    /**
     * Linear scan returning the first index whose id equals the given id, or -1; each row in the
     * list needs a non-null id.
     */
    private int findObjectPositionByID(String id, ArrayList<ListItem> list) {
        int size = list.size();

        for (int k = 0; k < size; k++) {
            if (list.get(k).getId().equals(id))
                return k;
        }
        return -1;
    }

    // filter modes: 0 = all, 1 = online, 2 = pending requests, 3 = blocked
    private boolean isVisible(Person friendItem) {
        // Mode 2 shows everyone, since that list already holds only pending requests; any mode
        // outside 0 to 3 shows no one.
        return ((0 == filterMode) && !friendItem.isBlockedFriend()) ||
                ((1 == filterMode) && !(friendItem.getStatus() == Person.Status.PS_OFFLINE) && !friendItem.isBlockedFriend())
                || ((3 == filterMode) && friendItem.isBlockedFriend()) ||
                (2 == filterMode);
    }

    /**
     * Shows the cached rows right away so the list is not empty while the first ReadFriendsTask
     * runs.
     */
    @Override
    protected void initData() {
        super.initData();
        String data = CacheManager.getInstance().getCachedData(getContext(), "friendlist", UserManager.MY_ID);
        if (!TextUtils.isEmpty(data)) {
            synchronized ("ITEM_LIST_SYNC") {
                cachedFriendItems = gson.fromJson(data, new TypeToken<List<ListItem>>() {
                }.getType());
                friendItems.clear();
                friendItems.addAll(cachedFriendItems);
            }
            friendAdapter.notifyDataSetChanged();
        }

        profiler.showProfileTime("Prepare for first friend list load");
        fetchListContent();
    }

    /**
     * Switching into or out of mode 2 needs a reload because friends holds a different set of
     * people in that mode; other switches re-filter the people already loaded, but only after the
     * first load has finished.
     */
    public void setFilter(int mode) {
        int oldFilterMode = filterMode;
        filterMode = mode;
        if (mode == 2 || oldFilterMode == 2) {

            fetchListContent();
        } else {
            if (!firstLoad)
                refillListControl();
        }
    }

    public int getFilter() {
        return filterMode;
    }

    /**
     * Restores the linear friend list, turns pull-to-refresh back on and rebuilds the rows.
     */
    public void hideSearchAdapter() {
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        listView.setAdapter(friendAdapter);
        refresh.setEnabled(true);
        refillListControl();
    }

    /**
     * Uses a grid sized for the screen for search results and turns off pull-to-refresh while
     * searching.
     */
    public void showSearchAdapter() {
        listView.setLayoutManager(new GridLayoutManager(getActivity(), Utils.getGridColumnCount(getActivity())));
        listView.setAdapter(searchAdapter);
        refresh.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("userinfo_action");
        // Registered in onCreate and unregistered in onDestroy, so broadcasts reach this fragment
        // only while it exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
        filterMode = 0;
    }

    @Override
    public void onDestroy() {
        imageCache.close();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}

/*
 * Shows one row per chat partner with the last message, the time and the unread badge, newest
 * first. The row list is cached as JSON so it appears at once on start. The base-class hooks build
 * the adapter, then wire up the views, then load the cache. onResume and a local broadcast with
 * action 1 start LoadRecentItemTask. That task reads summaries from MessageORMManager, fills in
 * names and avatars from UserManager and sorts them. onPostExecute then stores them in chatItems,
 * and refillListControl turns them into listItems and re-caches them. A long press opens a menu to
 * view the contact or delete the chat, and isLongPressed stops the same gesture from also opening
 * the chat.
 */
package com.galroro.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.galroro.ChatActivity;
import com.galroro.FaceplayActivity;
import com.galroro.SearchResultActivity;
import com.galroro.classes.ChatSummaryItem;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.manager.CacheManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.SmallListAdapter;
import com.yalantis.ucrop.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatSummaryFragment extends GalroroAbstractFragment {
    /**
     * The adapter holds this very list object, so it is always cleared and refilled in place;
     * replacing the field would leave the adapter showing the old list.
     */
    private ArrayList<ListItem> listItems;
    /**
     * Set only in LoadRecentItemTask.onPostExecute, and refillListControl reads it, so a refill
     * has to follow a finished load.
     */
    private ArrayList<ChatSummaryItem> chatItems;
    private SmallListAdapter adapter;
    private Gson gson;
    private View emptyView;
    private View btnFaceplay;
    private View btnSearch;
    private ListView listView;
    /**
     * Reloads only when the "chat_action" extra is 1; other values, and a missing extra (read as
     * 0), are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int act = intent.getIntExtra("chat_action", 0);
            switch (act){
                case 1:
                    fetchListContent();
                    break;
            }
        }
    };
    /**
     * Set when the long-press menu opens and cleared when it is dismissed. While it is true, row
     * taps do not start ChatActivity.
     */
    private boolean isLongPressed = false;

    @Override
    protected int getViewLayoutId() {
        return 2130903134;
    }

    @Override
    protected void initAttributes(){
        super.initAttributes();
        listItems = new ArrayList<ListItem>();
        // Must run before initControls, which sets this adapter on the list. The click listener is
        // null because taps go through the list's item-click listener, reached via
        // performItemClick in getView.
        adapter = new ChatSummaryAdapter(getActivity(), 2130903086, listItems, null, true);
        gson = new Gson();
    }

    @Override
    protected void initControls(View v){
        super.initControls(v);
        emptyView = v.findViewById(2131689903);
        btnFaceplay = v.findViewById(2131689905);
        btnFaceplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FaceplayActivity.class);
                startActivity(intent);
            }
        });
        btnSearch = v.findViewById(2131689906);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                startActivity(intent);
            }
        });
        listView = (ListView)v.findViewById(2131689902);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press is followed by a click when the finger lifts, because onLongClick
                // returns false; this check stops that click from opening the chat.
                if (!isLongPressed){
                    // The tag is the row's ListItem, set in ChatSummaryAdapter.getView.
                    ListItem li = (ListItem)view.getTag();
                    //start intent
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("userId", li.getId());
                    startActivity(intent);
                    //transition
                    getActivity().overridePendingTransition(2130968596, 2130968597);
                }
            }
        });
    }

    @Override
    protected void initData(){
        super.initData();

        //display cached data first
        String cachedJson = CacheManager.getInstance().getCachedData(getContext(), "chatsummary", UserManager.MY_ID);
        // With no cache, the views keep their layout state until the first load finishes.
        if (!TextUtils.isEmpty(cachedJson)) {
            Type listType = new TypeToken<List<ListItem>>(){}.getType();
            // The JSON is the List<ListItem> written by gson.toJson in refillListControl, so both
            // sides must keep the same ListItem shape.
            List<ListItem> cachedItems = gson.fromJson(cachedJson, listType);
            listItems.clear();
            //update the items
            listItems.addAll(cachedItems);
            adapter.notifyDataSetChanged();
            // hide the empty view and show recent item list
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the list's space in the layout, unlike the GONE used for the empty view
     * elsewhere.
     */
    private void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
    }

    private void fetchListContent(){
        new LoadRecentItemTask().execute();
    }


    /**
     * Element 0 of extraStrings holds the formatted time and element 0 of extraInts holds the
     * unread count; getView reads exactly those slots.
     */
    private void refillListControl(){
        listItems.clear();
        for (ChatSummaryItem csi:chatItems){
            ListItem li = new ListItem();
            li.setId(csi.getUserId());
            li.setTitle(csi.getUserName());
            li.setSubtitle(csi.getLastMessage());


            // The "mobile_" prefix becomes part of the file name under /avatars/ in getView.
            li.setAvatar("mobile_" + csi.getAvatar());
            li.setExtraStrings(new String[]{Utils.formatTime(getContext(), csi.getTime())});
            li.setExtraInts(new int[]{csi.getUnreadCount()});

            listItems.add(li);
        }
        //update listView or display empty view
        if (listItems.size()>0){
            //cached data
            CacheManager.getInstance().setCachedData(getContext(), "chatsummary", gson.toJson(listItems), UserManager.MY_ID);
        }else{
            showEmptyView();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that messages received while away appear.
        fetchListContent();

        //cancel the "new message" notification
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one used when the notification was posted, otherwise nothing is
        // cancelled.
        nm.cancel(6);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //register broadcastreceiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("chat_action"));
    }

    @Override
    public void onDestroy() {
        //unregister broadcastreceiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Adds the avatar, time, unread badge, long-press menu and tap forwarding on top of the rows
     * built by SmallListAdapter.
     */
    class ChatSummaryAdapter extends SmallListAdapter {
        public ChatSummaryAdapter(Context context, int resourceId, ArrayList<ListItem> items, View.OnClickListener onItemClickListener, boolean autoHideActionBar) {
            super(context, resourceId, items, onItemClickListener, autoHideActionBar);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Final so that the long-press closures below act on this row's item, even after later
            // rows are bound.
            final ListItem listItem = items.get(position);

            //avatar image
            CircleImageView civ = (CircleImageView) v.findViewById(R.id.image);
            // The URL is the server, then "/avatars/", then the stored avatar with its "mobile_"
            // prefix; the placeholder shows until the image loads or if loading fails.
            Picasso.with(context)
                    .load(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + listItem.getAvatar())
                    .placeholder(2130839666)
                    .into(civ);
            //time
            TextView tv = (TextView)v.findViewById(2131689775);
            tv.setText(listItem.getExtraStrings()[0]);
            //unread count
            TextView unread = (TextView)v.findViewById(2131689774);
            int count = listItem.getExtraInts()[0];
            // A count of zero or less hides the badge. INVISIBLE keeps the badge's space, so the
            // row layout does not shift.
            if (count > 0) {
                unread.setText(String.format("%d", count));
                unread.setVisibility(View.VISIBLE);
            }
            else
                unread.setVisibility(View.INVISIBLE);

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Set before the menu appears so that the click that follows on finger-up is
                    // ignored.
                    isLongPressed = true;
                    // items and values are parallel arrays: the index chosen in items picks the
                    // key in values, so values must be at least as long as items.
                    String [] items = ChatSummaryFragment.this.getResources().getStringArray(2131296258);
                    final String [] values = ChatSummaryFragment.this.getResources().getStringArray(2131296259);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatSummaryFragment.this.getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {
                            dialogInterface.dismiss();
                            String userId = listItem.getId();
                            // Only "view_contact" and "delete_chat" have an action; any other key
                            // just closes the menu.
                            if(values[item].equals("view_contact")){
                                //view contact
                                Utils.viewProfile(ChatSummaryFragment.this.getActivity(), userId);
                            }else if(values[item].equals("delete_chat")){
                                //delete chat messages
                                MessageORMManager.getInstance().deleteMessagesWithUser(ChatSummaryFragment.this.getActivity(), userId);
                                // Reloads so the deleted conversation disappears from the list.
                                fetchListContent();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Cancelling a Dialog also dismisses it, so this reset runs whether an
                            // item was chosen or the menu was backed out of.
                            isLongPressed = false;
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    // Must be called before show(), because window features cannot be changed once
                    // the window is shown.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    // With TOP|LEFT gravity, x and y are offsets from the window's top-left
                    // corner. getTop() is relative to the row's parent, so the menu lines up with
                    // the row only as far as the list's top matches the window's.
                    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                    wmlp.x = 100;   //x position
                    wmlp.y = view.getTop();   //y position
                    dialog.show();
                    // Returning false leaves the long press unconsumed, which is why the tap on
                    // release still fires and needs the isLongPressed check.
                    return false;
                }
            });

            // a row with its own long-press takes the touches, so its tap is handed to the list
            v.setOnClickListener(view -> listView.performItemClick(view, position, position));
            // Read back in onItemClick to get the user id.
            v.setTag(listItem);
            return v;
        }
    }

    /**
     * Loads the summaries off the main thread; the result goes back through the loaded field, not
     * through the return value.
     */
    private class LoadRecentItemTask extends GalroroTask<String, Void, String> {
        private ArrayList<ChatSummaryItem> loaded;

        @Override protected String doInBackground(String... params) {

            //load chat summaries
            loaded = MessageORMManager.getInstance().getMessagesSummary(getActivity());
            //update user info to chat summary
            for(ChatSummaryItem csi : loaded){
                // Users that UserManager does not know keep the name and avatar the summary
                // already had.
                Person p = UserManager.getInstance().getUserById(csi.getUserId());
                if (p != null){
                    csi.setUserName(p.getName());
                    csi.setAvatar(p.getAvatar());
                }
            }
            //sort by time
            Collections.sort(loaded, new Comparator<ChatSummaryItem>() {
                @Override
                public int compare(ChatSummaryItem chatSummaryItem, ChatSummaryItem chatSummaryItem2) {
                    int rs = 0;
                    try {
                        //sort from latest to oldest
                        rs = chatSummaryItem2.getTime().compareTo(chatSummaryItem.getTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return rs;
                }
            });
            // The return value is unused; onPostExecute reads loaded instead.
            return null;
        }

        @Override protected void onPostExecute(String result) {
            // Assigned on the main thread, so refillListControl and the views read it there.
            chatItems = loaded;
            // A null result leaves the list and the empty view as they were.
            if (chatItems!=null){
                if (chatItems.size()>0){
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    refillListControl();
                }else {
                    showEmptyView();
                }
            }
        }

    }

}

/*
 * Shows pending friend requests and friends in one RecyclerView list, with every request row
 * placed before every friend row, so friend index i sits at adapter position requests.size() + i.
 * The notify helpers turn friend-list indices into those adapter positions for callers that change
 * the shared friends list. Request rows offer approve and reject buttons that start
 * ResponseFriendRequestTask. That task sends the answer to the server, queues a retry on an empty
 * reply and updates the cached user. It then moves an approved item into the friends list, drops
 * the request and refreshes. Friend rows open a privacy popup on long press and show a call button
 * only when the user is available.
 */
package com.galroro.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galroro.ChatActivity;
import com.galroro.R;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.imagecache.ImageCache;
import com.galroro.manager.FriendRequestManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.web.retry.BasicWebTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.VHFriend> {
    /**
     * Friend rows, drawn after the requests; the same list object is handed out by
     * getCurrentFriendsList and replaced by setFriendsList, so caller changes show up once a
     * notify helper is called.
     */
    private ArrayList<ListItem> items;
    /**
     * Request rows, drawn first; starts empty so the count is just the friends until setRequests
     * supplies a list.
     */
    private ArrayList<ListItem> requests;
    private Context context;
    private FragmentManager fragmentManager;
    private ImageCache imageCache;

    public FriendsAdapter(Context c, ArrayList<ListItem> items, FragmentManager fm, ImageCache imageCache) {
        context = c;
        this.imageCache = imageCache;
        this.items = items;
        this.fragmentManager = fm;
        requests = new ArrayList<ListItem>();
    }

    /**
     * Stores the given list by reference and refreshes only if the old or the new list has
     * entries; two empty lists skip the refresh.
     */
    public void setRequests(ArrayList<ListItem> requests) {
        if (this.requests.size() != 0 || requests.size() != 0) {
            this.requests = requests;
            notifyDataSetChanged();
        }
    }

    public void setFriendsList(ArrayList<ListItem> friends) {
        items = friends;
    }

    public ArrayList<ListItem> getCurrentFriendsList() {
        return items;
    }

    /**
     * pos is an index into items, offset past the requests; with 2 requests, pos 0 is adapter
     * position 2. The caller must change items before calling.
     */
    public void newFriend(int pos) {
        notifyItemInserted(requests.size() + pos);
    }

    public void updateFriend(int pos) {
        notifyItemChanged(requests.size() + pos);
    }

    /**
     * The argument is passed as the number of rows inserted, starting at the first friend
     * position.
     */
    public void insertedFriends(int pos) {
        notifyItemRangeInserted(requests.size(), pos);
    }

    /**
     * Clears the friends and reports size rows removed from the first friend position, so size
     * must be the count from before clearing.
     */
    public void removeFriendRange(int size) {
        items.clear();
        notifyItemRangeRemoved(requests.size(), size);
    }

    public void removeFriend(int pos) {
        notifyItemRemoved(requests.size() + pos);
    }

    public void updateMovedFriend(int oldpos, int newpos) {
        notifyItemMoved(requests.size() + oldpos, requests.size() + newpos);
    }

    @Override
    public VHFriend onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_friend_item, null);
        VHFriend holder = new VHFriend(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(VHFriend holder, int position) {
        final ListItem listItem;
        final boolean isFriend;
        // With 2 requests and 3 friends the count is 5: positions 0 and 1 read requests, position
        // 3 reads items.get(1).
        if (position < requests.size()) {
            listItem = requests.get(position);
            isFriend = false;
        } else {
            isFriend = true;
            listItem = items.get(position - requests.size());
        }
        holder.itemView.setTag(listItem.getUserId());

        ImageLoaderNew.loadImage(HttpLoader.getServer() + "/avatars/" + listItem.getAvatar(), holder.avatar, imageCache);
        holder.name.setText(listItem.getTitle());
        holder.location.setText(listItem.getSubtitle());
        // The first extra int holds a drawable id; only the available state shows the online dot
        // and the call button, while any other value hides the dot (keeping its space) and removes
        // the button.
        switch (listItem.getExtraInts()[0]) {
            case R.drawable.ic_available_state:
                holder.online.setVisibility(View.VISIBLE);
                holder.action_call.setVisibility(View.VISIBLE);
                break;
            default:
                holder.online.setVisibility(View.INVISIBLE);
                holder.action_call.setVisibility(View.GONE);
                break;
        }

        // The context is cast to Activity for the transition, so the adapter must be built with an
        // Activity.
        holder.root.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("userId", listItem.getId());
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Only friend rows open the popup; request rows return false so the long press is not
        // consumed.
        holder.root.setOnLongClickListener(v -> {
            boolean ret = false;
            if (isFriend) {
                PrivacyPopup pp = new PrivacyPopup();
                Bundle args = new Bundle();
                args.putString("userId", listItem.getId());
                pp.setArguments(args);
                pp.show(fragmentManager, "privacyPopup");
                ret = true;
            }
            return ret;
        });
        // Request rows hide the call button whatever the state above; friend rows keep the
        // visibility the switch set for it.
        if(position < requests.size()) {
            holder.action_l.setVisibility(View.VISIBLE);
            holder.action_remove.setVisibility(View.VISIBLE);
            holder.action_call.setVisibility(View.GONE);
            holder.action_l.setOnClickListener(v -> new ResponseFriendRequestTask(context, listItem).execute(listItem.getId(), "approve"));
            holder.action_remove.setOnClickListener(v -> new ResponseFriendRequestTask(context, listItem).execute(listItem.getId(), "reject"));
        } else {
            holder.action_l.setVisibility(View.GONE);
            holder.action_remove.setVisibility(View.GONE);
            holder.action_call.setOnClickListener(v -> {
                // Looks the user up at tap time; if none is found, a short toast is shown instead
                // of calling.
                Person user = UserManager.getInstance().getUserById(listItem.getId());
                if(user != null) {
                    Utils.callToUser((Activity)context, user);
                } else {
                    Toast.makeText(context,"null",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + requests.size();
    }

    /**
     * Inner class, so it edits the adapter's items and requests lists directly once the server
     * answers.
     */
    private class ResponseFriendRequestTask extends GalroroTask<String, Void, String> {
        /**
         * The same loader serves the request and toastFromJsonResponse, which reads the response
         * through it.
         */
        HttpLoader loader = new HttpLoader();
        Context context;
        ListItem item;
        private String from;
        private String action;
        /**
         * Set only when an approve got a non-empty reply with no error, so onPostExecute adds the
         * friend only then.
         */
        private boolean approved;

        ResponseFriendRequestTask(Context c, ListItem item) {
            this.context = c;
            this.item = item;
        }

        @Override
        protected void onPostExecute(String respStr) {
            Log.v("DEBUG", "add addFriendConfirmation returned:[" + respStr + "]");

            // contains keeps a repeated approval from adding the same item twice.
            if ("approve".equals(action)) {
                Utils.toastFromJsonResponse(context, loader, respStr, context.getString(R.string.approve_friend_notification_ok), context.getString(R.string.approve_friend_notification_fail));
                // add to friends
                if (approved && !items.contains(item)) {
                    items.add(item);
                }
            } else {
                Utils.toastFromJsonResponse(context, loader, respStr, context.getString(R.string.reject_friend_notification_ok), context.getString(R.string.reject_friend_notification_fail));
            }
            // delete from requests
            FriendRequestManager.getInstance().deleteFriendRequestFromUser(context, from);
            requests.remove(item);
            // A full refresh, since both the request and the friend sections may have changed
            // size.
            notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... params) {
            // The caller passes the user id first and the action second; from and action are kept
            // so onPostExecute can use them.
            from = params[0];
            action = params[1];
            // Locale.US keeps the formatting independent of the device locale; both values go into
            // the query as given.
            String url = String.format(Locale.US, "/addFriendConfirmation.php?friendid=%s&type=%s", from, action);
            String maybeResp = loader.getHttpDataString(url);
            // An empty reply queues the same URL for a later send and leaves approved false.
            if (TextUtils.isEmpty(maybeResp)) {
                RetryManager.getInstance().queueSendTask(context, new BasicWebTask(url));
            } else {
                // Only an approve the server accepted makes a friend. The cached user is tried
                // first and then the general lookup. Any failure, such as a missing user, is ignored.
                if ("approve".equals(action) && Utils.checkResponseError(context, maybeResp).isEmpty()) {
                    approved = true;
                    try {
                        UserManager.getInstance().getCachedUserById(from).setIsFriend("1");
                    } catch (Exception e) {
                        try {
                            UserManager.getInstance().getUserById(from).setIsFriend("1");
                        } catch (Exception e1) {
                        }
                    }
                }

                // update city
                try {
                    // decode the base64 if any
                    Person user = UserManager.getInstance().getCachedUserById(from);
                    // The cached city is treated as Base64 and replaced by its decoded text; any
                    // exception, such as no cached user, leaves it unchanged.
                    String city = user.getCity();
                    city = new String(Base64.decode(city));
                    user.setCity(city);
                } catch (Exception e) {
                }
            }
            // Returns the raw reply, which may be empty, for onPostExecute to report.
            return maybeResp;
        }
    }

    /**
     * Holds the row's views so binding does not search the layout again for each recycled row.
     */
    class VHFriend extends RecyclerView.ViewHolder {
        final View root;
        final CircleImageView avatar;
        final View online;
        final TextView name;
        final TextView location;
        final FloatingActionButton action_l;
        final FloatingActionButton action_remove;
        final ImageButton action_call;

        VHFriend(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.profile_image);
            online = itemView.findViewById(R.id.online);
            name = (TextView) itemView.findViewById(R.id.friendName);
            location = (TextView) itemView.findViewById(R.id.friendLocation);
            action_l = (FloatingActionButton) itemView.findViewById(R.id.btn_action_l);
            action_call = (ImageButton) itemView.findViewById(R.id.btn_action_call);
            action_remove = (FloatingActionButton) itemView.findViewById(R.id.btn_action_r);
            root = itemView.findViewById(R.id.root);
        }
    }

}

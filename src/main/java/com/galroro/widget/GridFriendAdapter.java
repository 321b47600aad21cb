/*
 * Binds an adapter-owned list of friends to a RecyclerView grid, starting empty. setItems replaces
 * the list, add appends one item and clear empties it, each sending the matching change notice.
 * Each cell shows the name, a Picasso-loaded avatar and an online dot. Tapping a cell opens
 * MiniProfileMaterialDialog for that item's id through the context's support fragment manager, so
 * the context must be an AppCompatActivity.
 */
package com.galroro.widget;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galroro.R;
import com.galroro.classes.ListItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * The adapter to populate the friend items of the grid.
 */
public class GridFriendAdapter extends RecyclerView.Adapter<GridFriendAdapter.FriendHolder> {

    Context context;    // current context to get the resources from

    ArrayList<ListItem> items;

    public GridFriendAdapter(Context c) {
        this.context = c;
        items = new ArrayList<ListItem>();
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, null, false);
        return new FriendHolder(v);
    }

    @Override
    public void onBindViewHolder(final FriendHolder h, int pos) {
        final ListItem item = items.get(pos);
        // Only the unavailable state hides the dot; any other value shows it.
        if (item.getExtraInts()[0] == R.drawable.ic_unavailable_state) {
            h.online.setVisibility(View.GONE); // online status
        } else {
            h.online.setVisibility(View.VISIBLE);
        }
        h.name.setText(item.getTitle());    // name
        // The avatar URL is server plus "/avatars/" plus the item's avatar name.
        Picasso.with(context).load(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + item.getAvatar()).into(h.avatar);    // image
        h.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String myId = "1";
                if(item != null) {
                    myId = item.getId();
                }

                // The cast needs the adapter's context to be an AppCompatActivity.
                DialogFragment newFragment = MiniProfileMaterialDialog.newInstance(myId);
                newFragment.show(((AppCompatActivity)context).getSupportFragmentManager(),
                        MiniProfileMaterialDialog.class.getSimpleName());
            }
        });
    }

    public void clear() {
        // The count is taken before clearing so the removed range covers every old row.
        int count = getItemCount();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }


    public void setItems(ArrayList<ListItem> items) {
        // Stores the caller's list by reference, so later add or clear calls change that same
        // list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void add(ListItem item) {
        items.add(item);
        // The new item is last, at index getItemCount() - 1.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class FriendHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final CircleImageView online;
        final TextView name;
        final View parent;

        public FriendHolder(View v) {
            super(v);
            avatar = (CircleImageView) v.findViewById(R.id.image);
            online = (CircleImageView) v.findViewById(R.id.status);
            name = (TextView) v.findViewById(R.id.title);
            parent = v.findViewById(R.id.root);
        }
    }
}

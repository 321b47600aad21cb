/*
 * Feeds search result rows to a RecyclerView from a list that callers grow with addItem and empty
 * with clearItems. Each row comes from search_result_item, with its views cached in
 * ResultViewHolder; binding fills avatar, title, subtitle, photo count and online marker from one
 * ListItem, and a tap opens MiniProfileMaterialDialog for that item's id.
 */
package com.galroro.widget;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galroro.classes.ListItem;
import com.yalantis.ucrop.R;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {
    /**
     * Must be an AppCompatActivity, because row clicks cast it to reach the support fragment
     * manager.
     */
    Context context;
    ArrayList<ListItem> items;

    public SearchResultAdapter(Context context){
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout_ attributes on the row's root are not applied.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_item, null, false);
        ResultViewHolder holder = new ResultViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder h, int position) {
        final ListItem item = items.get(position);

        // A resource avatar takes precedence over an avatar file name. If the item has neither,
        // the image view is cleared.
        if (item.getAvatarPict() != 0) {
            h.image.setBackgroundResource(item.getAvatarPict());
        } else if(!TextUtils.isEmpty(item.getAvatar())){
            h.image.isSquare = true;
            // Loads server + "/avatars/" + file name, the plain rather than the big_ variant.
            Picasso.with(context).load(com.galroro.manager.HttpLoader.getServer() + "/avatars/"+item.getAvatar()).into(h.image);
            String avatarStr = item.getAvatar();
            h.image.resetAnim();
            h.image.stopAnim();
            h.image.imgSrc = avatarStr;
        } else {
            // Holders are recycled, so any pending load for a previous item is cancelled and both
            // image and background are cleared; otherwise an old avatar could stay or arrive late.
            Picasso.with(context).cancelRequest(h.image);
            h.image.setImageDrawable(null);
            h.image.setBackgroundResource(0);
        }

        // Null checks let the adapter tolerate layouts that lack some of these views.
        if (h.title != null)
            h.title.setText(item.getTitle());

        if (h.location != null)
            h.location.setText(item.getSubtitle());

        // The photo count text is the first extra string when it is present and non-empty; in
        // every other case it is cleared, so a recycled row keeps no old count.
        if (h.photoCount != null && item.getExtraStrings() != null
                && item.getExtraStrings().length > 0
                && !TextUtils.isEmpty(item.getExtraStrings()[0])) {
            h.photoCount.setText(item.getExtraStrings()[0]);
        } else if (h.photoCount != null) {
            h.photoCount.setText("");
        }

        if (h.isOnline != null && item.getExtraInts() != null && item.getExtraInts().length > 0) {
            // The first extra int marks an online user by holding the online (ic_available_state) drawable id.
            if (item.getExtraInts()[0] == R.drawable.ic_available_state) {
                h.isOnline.setBackgroundResource(R.drawable.onlineicon);
                h.isOnline.setVisibility(View.VISIBLE);
            } else {
                h.isOnline.setVisibility(View.GONE);
            }
        } else if (h.isOnline != null) {
            h.isOnline.setVisibility(View.GONE);
        }

        // A new listener on each bind captures this position's item, so a recycled row never opens
        // the previous user.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = item.getId();

                DialogFragment newFragment = MiniProfileMaterialDialog.newInstance(userId);
                newFragment.show(((AppCompatActivity)context).getSupportFragmentManager(),
                        MiniProfileMaterialDialog.class.getSimpleName());
            }
        });
    }

    /**
     * Appends and announces just one insertion: with two items already present, the new one goes
     * to index 2 and notifyItemInserted(2) is sent.
     */
    public void addItem(ListItem item){
        items.add(item);
        notifyItemInserted(items.size()-1);
    }

    public void clearItems(){
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The image view must be an AniImageView, or the cast in the constructor throws.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        final View isOnline;
        final TextView photoCount;
        final TextView location;
        final TextView title;
        final AniImageView image;

        public ResultViewHolder(View v) {
            super(v);

            isOnline = v.findViewById(R.id.onlineStatus);
            photoCount = (TextView)v.findViewById(R.id.posts);
            location = (TextView)v.findViewById(R.id.location);
            title = (TextView)v.findViewById(R.id.title);
            image = (AniImageView)v.findViewById(R.id.image);
        }
    }
}

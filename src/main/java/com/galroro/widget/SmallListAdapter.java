/*
 * Binds ListItems into recycled list rows, using the context, layout, items and
 * onItemClickListener inherited from GalroroListAdapter. A resource avatar is shown as a rounded
 * bitmap; an avatar file name is either loaded through the ImageMultiDownloader with an
 * ImageManager or, when it ends in "default.jpg", replaced by the bundled default_avatar. The
 * subtitle passes through SmileyParser before it is shown.
 */
package com.galroro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroro.classes.ListItem;
import com.galroro.downloader.ImageMultiDownloader;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.util.ImageHelper;
import com.galroro.util.SmileyParser;
import com.yalantis.ucrop.R;

import java.util.ArrayList;

public class SmallListAdapter extends GalroroListAdapter {
    private ImageManager avatarManager;
    public ImageMultiDownloader avatarDownloader;

    public SmallListAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data,
                                         View.OnClickListener onItemClickListener){
        this(context, layoutResourceId, data, onItemClickListener, false);
    }

    public SmallListAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data,
                              View.OnClickListener onItemClickListener, boolean hideActionBar) {
        super(context, layoutResourceId, data, onItemClickListener, hideActionBar);
        this.avatarDownloader = new ImageMultiDownloader(context);
        this.avatarManager = new ImageManager(context, new HttpLoader());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView != null) {
            v = convertView;
        } else {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layout, null);
        }

        // getCount returns items.size(), so this check normally passes; when it fails, the view is
        // returned without being rebound.
        if (position < items.size()) {

            ListItem ei = items.get(position);


            if (ei.getAvatarPict() != 0) {
                // Decoded fresh on each bind and passed to getRoundedCornerBitmap with 20.
                Bitmap avatar = BitmapFactory.decodeResource(context.getResources(),
                        ei.getAvatarPict());
                ((ImageView)v.findViewById(R.id.image)).
                        setImageBitmap(ImageHelper.getRoundedCornerBitmap(avatar, 20));
            }

            String avatarStr = ei.getAvatar();

            // This runs after the resource branch, so for an item carrying both, the file-name
            // branch acts last on the same view.
            if (avatarStr != null && v.findViewById(R.id.image) != null &&
                    v.findViewById(R.id.image) instanceof AniImageView) {

                AniImageView iv = (AniImageView)v.findViewById(R.id.image);
                // Set only on freshly inflated views; a recycled view keeps whatever value it
                // already had.
                if (convertView == null) iv.isSquare = true;

                if (!avatarStr.endsWith("default.jpg")) {
                    avatarDownloader.loadAvatarCachedOrAsynchronously(iv, avatarStr, avatarManager);
                } else {
                    // Names ending in "default.jpg" are not downloaded: the view is reset to
                    // FIT_CENTER, prevScaleType is cleared, and imgSrc is set to the
                    // default_avatar id as a string before the bundled image is shown.
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.prevScaleType = null;
                    iv.imgSrc = String.valueOf(R.drawable.default_avatar);
                    iv.setImageResource(R.drawable.default_avatar);
                }
            }

            ((TextView) v.findViewById(R.id.title)).setText(ei.getTitle());
            ((TextView) v.findViewById(R.id.location)).setText(SmileyParser.getInstance()
                    .addSmileySpans(context, ei.getSubtitle()));

            // The same listener object is attached to every bound row.
            if (onItemClickListener != null)
                v.setOnClickListener(onItemClickListener);
        }
        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}

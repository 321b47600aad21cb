/*
 * Binds chat rooms from a ListItem list to RecyclerView rows showing an icon, the title, a
 * location line, an online dot, a users count and an unread badge. The icon comes either from a
 * FlagCityDownloader queued on the shared downloader or from a drawable loaded by Picasso; after
 * that, an avatar resource may be set as the background or an avatar URL loaded into the view.
 * Each room's extra ints, strings and floats carry its type, unread count, users count, JSON data
 * and coordinates. Tapping a row opens LocalChatDetailActivity with the room's id and JSON data.
 */
package com.galroro.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;
import com.galroro.LocalChatDetailActivity;
import com.galroro.R;
import com.galroro.classes.ListItem;
import com.galroro.downloader.FlagCityDownloader;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.net.downloader.SimpleSingleImageDownloader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.VHRoom>{

    Context context;
    String dir = "";
    ArrayList<ListItem> roomList;
    private MultiDownloaderParam<ImageView, Bitmap> downloader;
    private MultiDownloaderParam<ImageView, Bitmap> priorityDownloader;
    protected ImageManager imageManager;


    public ChatRoomAdapter(Context c, ArrayList<ListItem> chatRoomList) {
        context = c;
        roomList = chatRoomList;
        downloader = new MultiDownloaderParam<ImageView, Bitmap>("Download");
        priorityDownloader = new MultiDownloaderParam<ImageView, Bitmap>("Priority");
        imageManager = new ImageManager(context, new HttpLoader());

    }

    @Override
    public VHRoom onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_multi, parent, false);
        return new VHRoom(v);
    }

    @Override
    public void onBindViewHolder(final VHRoom h, final int position) {

          // The indexing below expects at least two extra ints, two extra floats and an extra
          // string at index 1 holding the JSON data.
          final  ListItem room = roomList.get(position);

        h.image.setCircle(true);
        h.image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int pub = room.getExtraInts()[0];
        int is_online = 0;
        try {
            // Data with status 1 shows the online dot and any other number hides it; malformed
            // JSON or a missing key lands in the catch and hides it as well.
            JSONObject jsonData = new JSONObject(room.getExtraStrings()[1]);
            is_online = jsonData.getInt("status");
            h.status.setVisibility(is_online == 1 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            h.status.setVisibility(View.GONE);
        }


        // The key the recycled view used last is handed to removePendingDownload before a new key
        // replaces it.
        downloader.removePendingDownload(h.image.imgSrc);
        if (pub==2){
            float lat = room.getExtraFloats()[0];
            float lon = room.getExtraFloats()[1];
            // The key joins both coordinates with a dot, so lat 55.5 and lon 37.25 give
            // 55.5.37.25.
            h.image.imgSrc = lat+"."+lon;
            h.image.ssid = new FlagCityDownloader(imageManager, h.image, h.location, lat, lon);
            downloader.startDownload(h.image.ssid);

        }else{
            h.image.imgSrc = String.valueOf(R.drawable.country);
            h.image.setImageDrawable(null);
            h.image.ssid = null;
            Picasso.with(context).load(R.drawable.country).into(h.image);
        }

        // The background is reset first so a recycled row does not keep the previous room's
        // avatar.
        h.image.setBackgroundResource(0);
        if (room.getAvatarPict()!=0){
            h.image.setBackgroundResource(room.getAvatarPict());
        }else if (!TextUtils.isEmpty(room.getAvatar())){
            downloader.removePendingDownload(room.getAvatar());
            String  avatarStr = room.getAvatar();

            // This downloader is only stored in ssid; the image itself is loaded by Picasso from
            // HttpLoader.getServer() followed by the avatar path.
            SimpleSingleImageDownloader ssid = new SimpleSingleImageDownloader(imageManager, h.image, h.image.imgSrc, dir, 200, 3);
            ssid.setUseDefaultAvatar(true);
            h.image.ssid = ssid;


            Picasso.with(context).
                    load(HttpLoader.getServer() + avatarStr).into(h.image);
        }
        h.title.setText(room.getTitle());


        //load city
        SimpleSingleImageDownloader ssid = new FlagCityDownloader(imageManager, null, h.location, room.getExtraFloats()[0], room.getExtraFloats()[1]);
        // The FlagCityDownloader built above has no image view, so it serves only the location
        // text, and it is queued for every room regardless of type.
        downloader.startDownload(ssid);

        //fill users count
        if (h.usersCount!=null && room.getExtraStrings() !=null && room.getExtraStrings().length > 0 && !TextUtils.isEmpty(room.getExtraStrings()[0])) {
            // When the count is missing or empty the text is left untouched, so a recycled row
            // keeps the earlier room's count.
            h.usersCount.setText(room.getExtraStrings()[0]);
        }


        // An unread count of 3 shows badge text 3; zero or less hides the badge.
        if (room.getExtraInts()[1]  > 0){
            h.badge.setText(Integer.toString(room.getExtraInts()[1]));
            h.badge.show();
        } else {
            h.badge.hide();
        }


        h.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LocalChatDetailActivity.class);
                intent.putExtra("chatId", room.getId());
                intent.putExtra("data", room.getExtraStrings()[1]);

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    public class VHRoom extends RecyclerView.ViewHolder{
        final View root;
        final AniImageView image;
        final TextView  title;
        final TextView location;
        final View status;
        final TextView usersCount;
        final BadgeView badge;
        VHRoom(View v){
            super(v);
            image = (AniImageView) v.findViewById(R.id.user_item_img);
            title = (TextView) v.findViewById(R.id.user_item_name);
            location = (TextView) v.findViewById(R.id.user_item_lastname);
            root = v.findViewById(R.id.user_item);
            status = v.findViewById(R.id.user_item_online_status);
            usersCount = (TextView) v.findViewById(R.id.user_item_description2);
            View anchor = v.findViewById(R.id.user_item_badge);
            // Each holder makes its own BadgeView anchored to the badge view, using the adapter's
            // context.
            badge = new BadgeView(context, anchor);
        }
    }
}

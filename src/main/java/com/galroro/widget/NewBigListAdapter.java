/*
 * Binds a list of ListItem entries to RecyclerView rows showing an avatar, an optional main image,
 * text fields and counters. Images are fetched through two ImageManager instances capped at 300
 * and 800, with SimpleSingleImageDownloader jobs queued on the shared MultiDownloaderParam. Each
 * row's root and overflow button carry the item as tag so the caller's listeners can tell which
 * item was tapped. Tapping the first counter starts LikeBarkTask, which updates the row at once in
 * onPreExecute, calls the like endpoint in the background and then saves and broadcasts the change
 * or rolls it back in onPostExecute.
 */
package com.galroro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.galroro.R;
import com.galroro.classes.EventItem;
import com.galroro.classes.ListItem;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.net.downloader.SimpleSingleImageDownloader;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class NewBigListAdapter extends RecyclerView.Adapter<NewBigListAdapter.VHBark> {

	/**
	 * Holds a row's child views, looked up once when the row is inflated so binding does not
	 * search again.
	 */
	class VHBark extends RecyclerView.ViewHolder {
		final AniImageView avatar;
		final AniImageView image;
		final TextView title;
		final TextView subtitle;
		final TextView subsubtitle;
		final TextView str0;
		final TextView int0;
		final TextView int1;
		final View root;
		final View overflow;
		public VHBark(View v) {
			super(v);
			avatar = (AniImageView) v.findViewById(R.id.user_avatar);
			image = (AniImageView) v.findViewById(R.id.image);
			title = (TextView) v.findViewById(R.id.title);
			subtitle = (TextView) v.findViewById(R.id.dm_chat_title);
			subsubtitle = (TextView) v.findViewById(R.id.dm_chat_title_2);
			str0 = (TextView) v.findViewById(R.id.dm_chat_title_3);
			int0 = (TextView) v.findViewById(R.id.notbark);
			int1 = (TextView) v.findViewById(R.id.people);
			root = v;
			overflow = v.findViewById(R.id.bark_overflow_menu_button);
		}
	}

	Context c;
	protected ImageManager bigImageManager;
	protected ImageManager smallImageManager;

	ArrayList<ListItem> items;
	View.OnClickListener onBarkClick;
	private View.OnClickListener onOverflowItemClickListener;
	/**
	 * One loader is shared by both image managers and by LikeBarkTask.
	 */
	private HttpLoader loader = new HttpLoader();
	protected MultiDownloaderParam<ImageView, Bitmap> downloader;

	public NewBigListAdapter(Context c, ArrayList<ListItem> items, View.OnClickListener onItemClickListener, final View.OnClickListener onOverflowItemClickListener, MultiDownloaderParam<ImageView, Bitmap> downloader) {
		this.downloader = downloader;
		this.onOverflowItemClickListener = onOverflowItemClickListener;
		bigImageManager = new ImageManager(c, loader);
		bigImageManager.setMaxImgSize(800);
		smallImageManager = new ImageManager(c, loader);
		smallImageManager.setMaxImgSize(300);
		this.items = items;
		this.c = c;
		this.onBarkClick = onItemClickListener;
	}

	@Override
	public VHBark onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without a parent, so the row root's layout params are not resolved against the
		// RecyclerView.
		View v = LayoutInflater.from(parent.getContext()).inflate(2130903076, null, false);
		return new VHBark(v);
	}

	@Override
	public void onBindViewHolder(final VHBark holder, final int position) {
		final ListItem item = items.get(position);

		// avatar
		holder.avatar.setImageDrawable(null);
		// A nonzero local drawable takes priority over a remote avatar name; an item with neither
		// leaves the avatar cleared.
		if (item.getAvatarPict() != 0) {
			holder.avatar.setBackgroundResource(item.getAvatarPict());

		} else if (!TextUtils.isEmpty(item.getAvatar())) {

			holder.avatar.setImageDrawable(null);
			// The source name and its download job are stored on the view itself before the job is
			// queued.
			holder.avatar.imgSrc = item.getAvatar();

			SimpleSingleImageDownloader s = new SimpleSingleImageDownloader(smallImageManager, holder.avatar, holder.avatar.imgSrc, "/avatars/", 300);
			s.setCircle(true);
			holder.avatar.ssid = s;

			downloader.startDownload(holder.avatar.ssid);
		}

		// main image
		holder.image.isSquare = true;
		if (item.getMainPict() != 0) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setBackgroundResource(item.getMainPict());

		} else if (!TextUtils.isEmpty(item.getPict()) && !"default.jpg".equals(item.getPict())) {
			// The placeholder name default.jpg counts as no picture. A name starting ava/ is
			// fetched from a subfolder: ava/x.jpg becomes x.jpg under /eventpicts/ava/.
			String barkPict = item.getPict();
			String dir = "/eventpicts/";
			if (barkPict.startsWith("ava/")) {
				dir += "ava/";
				barkPict = barkPict.substring("ava/".length());
			}

			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageDrawable(null);
			holder.image.imgSrc = barkPict;

			holder.image.ssid = new SimpleSingleImageDownloader(bigImageManager, holder.image, holder.image.imgSrc, dir, 800);
			downloader.startDownload(holder.image.ssid);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// strings
		if (!TextUtils.isEmpty(item.getTitle())) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(item.getTitle());
		} else {
			holder.title.setVisibility(View.GONE);
		}
		holder.subtitle.setText(item.getSubtitle());
		// Extra strings and ints fill only as many fields as their arrays hold.
		if (item.getExtraStrings() != null) {
			if (item.getExtraStrings().length > 0) {
				holder.subsubtitle.setText(item.getExtraStrings()[0]);
			}
			if (item.getExtraStrings().length > 1) {
				holder.str0.setText(item.getExtraStrings()[1]);
			}
		}
		if (item.getExtraInts() != null) {
			if (item.getExtraInts().length > 0) {
				holder.int0.setText(String.valueOf(item.getExtraInts()[0]));
			}
			if (item.getExtraInts().length > 1) {
				try{
					holder.int1.setText(String.valueOf(item.getExtraInts()[1]));
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			if (item.getExtraInts().length > 2) {
					// third extra int marks whether the bark is already liked
					if (item.getExtraInts()[2] == 1) {
						// A third extra int of 1 shows the liked color and icon; any other value
						// shows the unliked pair.
						holder.int0.setTextColor(c.getResources().getColor(2131624348));
						holder.int0.setCompoundDrawablesWithIntrinsicBounds(2130838554, 0, 0, 0);
					} else {
						holder.int0.setTextColor(c.getResources().getColor(2131624372));
						holder.int0.setCompoundDrawablesWithIntrinsicBounds(2130838553, 0, 0, 0);
					}
			}
		}
		holder.int0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Only an item whose third extra int exists and is not 1 can be liked; other taps
				// are ignored.
				if (item.getExtraInts() != null && item.getExtraInts().length > 2) {if (item.getExtraInts()[2] != 1) {
					LikeBarkTask likeBark = new LikeBarkTask(c, holder, item);
					likeBark.execute("/likeBark.php");}
				}
			}
		});
		if (item.getExtraStrings() != null) {
		}
		if (onBarkClick != null) {
			holder.root.setOnClickListener(onBarkClick);
		}
		if (onOverflowItemClickListener != null) {
			// The item rides on the view tag so the overflow listener can read it back.
			holder.overflow.setTag(item);
			holder.overflow.setOnClickListener(onOverflowItemClickListener);
		}
		// The root tag is also what LikeBarkTask compares to see whether the row still shows its
		// item.
		holder.root.setTag(item);

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Sends one like for an item and keeps the row and the local event store in line with the
	 * outcome.
	 */
	private class LikeBarkTask extends GalroroTask<String, Void, String> {
		Context mContext;
		VHBark holder;
		ListItem bark;
		EventItem ei;
		boolean isLiked;
		String barkId = null;

		LikeBarkTask(Context mContext, VHBark holder, ListItem bark) {
			this.mContext = mContext;
			this.holder = holder;
			this.bark = bark;

			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			try {
				// The item id holds a JSON-encoded EventItem; an unparsable id leaves ei null,
				// which doInBackground answers with an error response.
				ei = gson.fromJson(bark.getId(), EventItem.class);
			} catch (JsonSyntaxException e) {
				ei = null;
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// The event id is URL-encoded as UTF-8 and appended after barkid= to the path given to
			// execute.
			String url = params[0] + "?barkid=" ;
			String resp = "";
			// isLiked is set in onPreExecute, which runs first, so an item already liked sends
			// nothing and returns an empty response.
			if(isLiked){

			}else if(ei == null ) {
				resp = "{\"error\": \"Bark is not initialized\"}";

			}else{
				barkId = ei.getEventid();

				try {
					resp = loader.getHttpDataString(url + URLEncoder
							.encode(barkId, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Log.i("DEBUG", "followBark response:" + resp);

			}

			return resp;
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();


			// A third extra int of 1, or no third int at all, counts as liked, which stops the
			// request from being sent.
			if (bark.getExtraInts().length > 2) {
				isLiked = (bark.getExtraInts()[2] == 1);
			} else {
				isLiked = true;
			}

			// Not yet liked: the flag and the shown count change before the server answers, so a
			// count of 4 shows 5 straight away.
			if (!isLiked) {
				bark.getExtraInts()[2] = 1;
				if (ei != null) {
					ei.incrementLikes();
					ei.setLiked(true);
				}
				holder.int0.setTextColor(c.getResources().getColor(2131624348));
				holder.int0.setCompoundDrawablesWithIntrinsicBounds(2130838554, 0, 0, 0);
				holder.int0.setText(String.format("%d", Integer.valueOf(
						holder.int0.getText().toString()) + 1));
			}
		}

		@Override protected void onPostExecute(String resp) {

			// Utils.toastFromJsonResponse decides whether the response counts as success.
			boolean isOK = Utils.toastFromJsonResponse(mContext, loader, resp);

			if (isOK) {
				try {
					// On success the event is stored with the current user's id, then a local
					// bark_action broadcast with code 8002 carries its event id.
					ei.setUserId(HttpLoader.getMyId(c));
					EventManager.getInstance().getEventDao(c)
							.createOrUpdate(ei);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				HashMap<String, String> kvs = new HashMap<String, String>();
				kvs.put("eventid", ei.getEventid());

				Broadcasts.broadcastLocalIntent(mContext,"bark_action", 8002,
						kvs);
			} else if (!isLiked) {
				bark.getExtraInts()[2] = 0;
				if (holder.root.getTag() == bark) {
					holder.int0.setTextColor(c.getResources().getColor(2131624372));
					holder.int0.setCompoundDrawablesWithIntrinsicBounds(2130838553, 0, 0, 0);
					holder.int0.setText(String.valueOf(bark.getExtraInts()[0]));
				}
			}
		}

	}

}

/*
 * Fills grid cells from a list of ListItem objects for a category grid, ignoring the category
 * name. getView reuses or inflates a cell, then sets its image, title, subtitles, status mark and
 * click tag. A cell gets either a resource background or a Picasso load plus a
 * SimpleSingleImageDownloader that is stored on the AniImageView but not started. hideImage and
 * showImage later cancel or start that downloader through one of two queues, picked by whether the
 * image is already in the disk cache. clearAvatar resets a cell's image state so showImage skips
 * it.
 */
package com.galroro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galroro.R;
import com.galroro.classes.ListItem;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.net.downloader.SimpleSingleImageDownloader;

import java.util.ArrayList;

public class GridCardAdapter extends CategoryGridAdapter {
	protected int layout;
	protected View.OnClickListener onItemClickListener;
	protected Context context;
	protected ArrayList<ListItem> items;
	/**
	 * Used whenever an item gives no directory of its own.
	 */
	protected String dir = "/avatars/";
	
	/**
	 * Disk-cached images go to priorityDownloader and others to downloader; showImage and
	 * hideImage pick the queue the same way.
	 */
	private MultiDownloaderParam<ImageView, Bitmap> downloader;
	private MultiDownloaderParam<ImageView, Bitmap> priorityDownloader;
	protected ImageManager imageManager;
	
	public GridCardAdapter(Context context, int layout, ArrayList<ListItem> items,
                           View.OnClickListener onItemClickListener) {		
		super();
		this.context = context;
		this.layout = layout;
		this.items = items;
		this.onItemClickListener = onItemClickListener;
		this.imageManager = new ImageManager(context, new HttpLoader());
		downloader = new MultiDownloaderParam<ImageView, Bitmap>("Download");
		priorityDownloader = new MultiDownloaderParam<ImageView, Bitmap>("Priority");
	}


	@Override
	public View getView(String categoryName , int position , View convertView, ViewGroup viewGroup) {

	    /**
	     * Reuse the convert view if there is one, otherwise inflate
	     * a new view from the layout
	     */
		Log.d("dx", "GridCardAdapter.getFragmentView() for " +position);
		View v;
		AniImageView image = null;
	    // A reused view is cast straight to AniImageView, while a new view keeps image null if its
	    // image view is another type; every image step below is then skipped.
	    if(convertView != null) {
	    	v = convertView;
	    	image = (AniImageView)v.findViewById(R.id.image);
	    } else {
	    	LayoutInflater vi = LayoutInflater.from(context);
	    	v = vi.inflate(layout, null);
	    	
	    	if (v.findViewById(R.id.image) instanceof AniImageView) {
				image = (AniImageView)v.findViewById(R.id.image);
				image.isSquare = true;
			}
	    }
	    // items may be out of sync with the position, so check the size
	    if(position < items.size()) {
		    ListItem item = items.get(position);
		    if(item != null) {
		    	// items could be null
		    	if(image != null) {
		    	image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	image.isSquare = true;
		    	// A non-zero avatarPict is a resource drawn as background; pending loads are
		    	// cleared first so a recycled cell does not show the old picture.
		    	if(item.getAvatarPict() != 0) {
		    		clearAvatar(image);
		    		image.setBackgroundResource(item.getAvatarPict());
		    	} else if(!TextUtils.isEmpty(item.getAvatar())) {

					// The URL is server plus the item's directory or the default, plus the avatar
					// name.
					Picasso.with(context)
							.load(HttpLoader.getServer() + (item.getDir() != null ? item.getDir() : dir) + item.getAvatar())
							.into(image);

					String avatarStr = item.getAvatar();

					// using new downloader
					image.resetAnim();
					image.stopAnim();
					image.imgSrc = avatarStr;
					// The downloader is only prepared and attached to the view here; showImage
					// starts it.
					SimpleSingleImageDownloader ssid = new SimpleSingleImageDownloader(imageManager, image,
							image.imgSrc, item.getDir() != null ? item.getDir() : dir, 200, 3);
					ssid.setUseDefaultAvatar(false);
					image.ssid = ssid;

		    	} else {
		    		clearAvatar(image);
		    	}
		    	}

		    	TextView title = (TextView)v.findViewById(R.id.title);
		    	if(title != null) {
		    		title.setText(item.getTitle());
		    	}
		    	TextView subTitle = (TextView)v.findViewById(R.id.avatar_detail);
		    	if(subTitle != null) {
		    		subTitle.setText(item.getSubtitle());
		    	}
		    	TextView subsubTitle = (TextView)v.findViewById(R.id.subsubTitle);
		    	// The third line is set only when the first extra string is non-empty; otherwise
		    	// the view keeps the text it already had.
		    	if(subsubTitle != null && item.getExtraStrings() != null && item.getExtraStrings().length > 0 && !TextUtils.isEmpty(item.getExtraStrings()[0])) {
		    		subsubTitle.setText(item.getExtraStrings()[0]);
		    	}
		    	ImageView status = (ImageView)v.findViewById(R.id.status);
		    	if(status != null && item.getExtraInts() != null && item.getExtraInts().length > 0) {
		    		if(item.getExtraInts()[0] == R.drawable.ic_available_state) {
		    			status.setBackgroundResource(R.drawable.green_mark);
		    			status.setVisibility(View.VISIBLE);
		    		} else {
		    			status.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	// The click listener reads the bound item back through this tag.
		    	v.setTag(item);
		    	v.setOnClickListener(onItemClickListener);
		    }
	    }
	    
		return v;
	}
	
	
	
	/**
	 * The view does not record which queue holds its download, so it is removed from both before
	 * the fields are reset.
	 */
	private void clearAvatar(AniImageView image) {
		Picasso.with(context).cancelRequest(image);
		if(image.ssid != null) {
			downloader.removePendingDownload(image.ssid);
			priorityDownloader.removePendingDownload(image.ssid);
		}
		image.setImageDrawable(null);
		image.imgSrc = null;
		image.ssid = null;
	}

	@Override
	public int getItemCount(String categoryName) {
		Log.d("dx", context + " GridCardAdapter.getItemCount(): " + items.size());
		return items.size();
	}


	@Override
	public boolean hideImage(View v, boolean allowAnimation, int pos) {
		AniImageView iv = (AniImageView)v.findViewById(R.id.image);
		if(iv == null) {
			return true;
		}
		// cleared marks the view so a later showImage restarts its load.
		iv.cleared = true;
		iv.allowLayout = false;
		iv.setImageDrawable(null);
		if(imageManager.isInDiskCache(iv.imgSrc)) {
			priorityDownloader.removePendingDownload(iv.ssid);
			priorityDownloader.dumpInfo();
		} else {
			downloader.removePendingDownload(iv.ssid);
			downloader.dumpInfo();
		}
		return true;
	}


	@Override
	public boolean showImage(View v, boolean allowAnimation, int pos) {
		AniImageView iv = (AniImageView) v.findViewById(R.id.image);
		if(iv == null) {
			Log.d("dx", "SKIP showing image, iv=NULL");
		} else if(iv.cleared && iv.imgSrc != null || allowAnimation) {
			// Resets the retry count; any failure, such as a null downloader, is ignored.
			try {((SimpleSingleImageDownloader)iv.ssid).setRetryLeft(3);} catch(Exception e) {}
			iv.cleared = false;
			iv.allowLayout = false;
			if(imageManager.isInDiskCache(iv.imgSrc)) {
				priorityDownloader.startDownload(iv.ssid);
				priorityDownloader.dumpInfo();
			} else {
				int resId = -1;
				try{
					// A numeric source, for example "42", is used as a resource id; anything that
					// fails to parse leaves -1 and goes to download.
					resId = Integer.parseInt(iv.imgSrc);
				}catch (NumberFormatException e){
				}
				if(resId > 0 ){
					iv.setImageResource(resId);
				}else{
					downloader.startDownload(iv.ssid);
					downloader.dumpInfo();
				}
			}
		} else {
			Log.d("dx", context + " SKIP showing image, "+ iv + ", cleared=" + iv.cleared + ", src=" + iv.imgSrc);
		}
		return true;
	}





	@Override
	public int getCount() {
		Log.d("dx", context + " GridCardAdapter.getCount() "+items.size());
		return items.size();
	} 

	@Override
	public Object getItem(int position) { 
		// Unlike getView, this does no range check, so a stale position throws.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) { 
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}
	
	/**
	* Return a view available on the pool (AdapterView) using a recycling system.
	* 
	* @see android.widget.Adapter#getView(int,android.view.View,android.view.ViewGroup)
	*/
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Log.d("dx", context + " GridCardAdapter.getFragmentView() noname for " +position);
		return super.getView(position, convertView, viewGroup);
	}


	@Override
	public void onScrollEnd() {
		super.onScrollEnd();
	}
}

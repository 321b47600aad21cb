/*
 * Loads an image file from external storage for one ImageView. getContent tries three sources in
 * order: a MediaStore mini thumbnail through getSystemThumbnail (only when tryThumbnail is set),
 * then a scaled decode of the file through ImageManager, then the defaultPict resource. So a
 * picture comes back even when the file cannot be read.
 */
package com.galroro.net.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.galroro.manager.ImageManager;
import com.galroro.util.Log;

import java.io.File;

public class SdcardSingleImageDownloader extends SimpleSingleImageDownloader {

    private Context context;
    private boolean tryThumbnail = false;
	private int defaultPict = 2130838574;

    public SdcardSingleImageDownloader(Context context, ImageManager am, ImageView iv, String url, int defaultPict) {
        // Passes an empty directory and takes the inherited defaults of maxImgSize 200 and one
        // retry; the super constructor also tags an AniImageView with url before context and
        // defaultPict are set here.
        super(am, iv, url, "");
        this.context = context;
		this.defaultPict = defaultPict;
    }

	public Bitmap getContent(String url) {
		// Makes url a path under external storage: with root /sdcard, both /sdcard/DCIM/a.jpg and
		// DCIM/a.jpg become /DCIM/a.jpg.
		String path = url;
		String sd = Environment.getExternalStorageDirectory().getPath();
		if (path.startsWith(sd)) {
			path = path.substring(sd.length());
		}

		if(!path.startsWith("/")) {
			path = "/"+path;
		}

		File file = new File(Environment.getExternalStorageDirectory(), path);

		am.setMaxImgSize(maxImgSize);
		Bitmap bitmap = null;
		if (tryThumbnail) {
			try {
				// Uses the raw url because it is matched against the MediaStore DATA column; any
				// exception leaves bitmap null so the disk decode still runs.
				bitmap = getSystemThumbnail(context.getContentResolver(), url);
			} catch (Exception e) {
			}
		}

		if (bitmap == null) {
			bitmap = am.getScaledDiskPict(am.getMaxImgSize(), file);			
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), defaultPict);			
		}

		return bitmap;
	}

	public Bitmap getSystemThumbnail(ContentResolver cr, String path) {
		Bitmap imgThumb = null;
		Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
				MediaStore.Images.ImageColumns.DATA + "=?", new String[] { path }, null);
		// No matching row, or a null cursor, returns null; the cursor is closed on both branches,
		// and before the thumbnail fetch on the found branch.
		if (ca != null && ca.moveToFirst()) {
			int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			ca.close();
			Log.d("dx", "Found system thumbnail for " +path);
			imgThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		} else {
			Log.d("dx", "FAILED system thumbnail for " +path);
			if (ca != null) {
				ca.close();
			}
		}

		return imgThumb;
	}
}

package com.galroro.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.galroro.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Bitmap cache in two levels: an in-memory LruCache sized to a share of the heap, and PNG files
 * in a directory of the app's cache dir, one file per key (named by the key's MD5). One instance
 * per FragmentManager and directory is kept alive in a retained, view-less fragment.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final String RETAIN_TAG = "ImageCache.RetainFragment";

	private final ImageCacheParams params;
	private LruCache<String, BitmapDrawable> memoryCache;
	private File diskCacheDir;
	private final Object diskCacheLock = new Object();

	private ImageCache(ImageCacheParams params) {
		this.params = params;
		memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap b = value.getBitmap();
				// Sizes are counted in kilobytes.
				return b == null ? 1 : Math.max(1, b.getRowBytes() * b.getHeight() / 1024);
			}
		};
	}

	/**
	 * Returns the cache kept by fragmentManager for the params' directory, creating it (and its
	 * retained holder fragment) on the first call.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		String tag = RETAIN_TAG + ":" + cacheParams.uniqueName;
		RetainFragment holder = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (holder == null) {
			holder = new RetainFragment();
			fragmentManager.beginTransaction().add(holder, tag).commitAllowingStateLoss();
		}
		ImageCache cache = holder.cache;
		if (cache == null) {
			cache = new ImageCache(cacheParams);
			holder.cache = cache;
		}
		return cache;
	}

	/**
	 * Memory first, then disk; a bitmap found on disk is put into memory. Null when absent.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		if (data == null)
			return null;
		String key = hashKeyForDisk(data);
		BitmapDrawable mem = memoryCache.get(key);
		if (mem != null && mem.getBitmap() != null)
			return mem.getBitmap();
		synchronized (diskCacheLock) {
			File f = new File(getDiskCacheDir(), key);
			if (!f.isFile())
				return null;
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (b != null)
				memoryCache.put(key, new BitmapDrawable(params.context.getResources(), b));
			return b;
		}
	}

	/**
	 * Stores the bitmap in memory and writes it to disk unless a file for the key exists already.
	 */
	public void addBitmapToCache(String data, BitmapDrawable value) {
		if (data == null || value == null || value.getBitmap() == null)
			return;
		String key = hashKeyForDisk(data);
		memoryCache.put(key, value);
		synchronized (diskCacheLock) {
			File f = new File(getDiskCacheDir(), key);
			if (f.exists())
				return;
			OutputStream out = null;
			try {
				out = new FileOutputStream(f);
				if (!value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) {
					Log.e(TAG, "addBitmapToCache - compress failed");
					f.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "addBitmapToCache - " + e);
				f.delete();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Releases the memory level. The disk files stay and the cache can still be used: its memory
	 * level refills as bitmaps are read again.
	 */
	public void close() {
		memoryCache.evictAll();
		synchronized (diskCacheLock) {
			diskCacheDir = null;
		}
	}

	private File getDiskCacheDir() {
		if (diskCacheDir == null) {
			diskCacheDir = new File(params.context.getCacheDir(), params.uniqueName);
			if (!diskCacheDir.isDirectory())
				diskCacheDir.mkdirs();
		}
		return diskCacheDir;
	}

	private static String hashKeyForDisk(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(key.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Where the files go (a directory of that name in the app's cache dir) and how much memory
	 * the memory level may take (an eighth of the heap, in kilobytes).
	 */
	public static class ImageCacheParams {
		private final Context context;
		private final String uniqueName;
		private final int memCacheSize;

		public ImageCacheParams(Context context, String uniqueName) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			this.uniqueName = uniqueName;
			this.memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		}
	}

	/**
	 * View-less fragment kept across configuration changes, holding the cache.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache cache;

		public RetainFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}

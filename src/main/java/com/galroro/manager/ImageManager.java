/*
 * Loads avatar and picture bitmaps for an Android app. It checks files in the app's cache
 * directory first, then downloads over HTTP through HttpLoader, and falls back to a shared default
 * bitmap. readPict normalizes the id's prefixes and tries getAvatarFromCache, then getHttpPict;
 * getHttpPict streams the response through ImageHandler into decodeFile, which writes the bytes to
 * disk with saveStream and decodes them back, downscaled to maxImgSize. Ids starting with circle_
 * or round_ are never downloaded directly: the plain id is loaded recursively and a shaped PNG
 * copy is written back to the cache. LoadAvatarTask runs readPict off the UI thread and puts the
 * result into an ImageView.
 */
package com.galroro.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.R;
import com.galroro.util.ImageHelper;
import com.galroro.util.Log;
import com.galroro.util.GalroroProfiler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ImageManager {
	public static boolean useLocalCachedAvatar = false;

	private static boolean DXDBG = false;
	/**
	 * Static, so it is decoded once on the first construction and shared by every instance;
	 * onPostExecute compares results to it by reference to tell the default apart from a real
	 * image.
	 */
	private static Bitmap defaultAvatar = null;

	private HttpLoader loader;
	private Context context;
	private String host = null;
	private boolean busy = false;
	/**
	 * URLs already requested by getHttpPict, guarded by this object's lock. An entry is removed
	 * only after a download yields a bitmap, so a URL that failed is not requested again by this
	 * instance.
	 */
	private final ArrayList<String> avatarsTried;
	/**
	 * Upper bound on the longer side when decoding from disk; a value of zero or less makes
	 * getDiskPict decode at full size.
	 */
	private int maxImgSize = 1424;

	public ImageManager(Context context, HttpLoader loader) {
		this.loader = loader;
		avatarsTried = new ArrayList<String>();
		this.context = context;
		if (defaultAvatar == null) {
			defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_own_profile_default);
		}
	}

	// Returns true if the url was already tried (or is null); otherwise records it and returns false
	private synchronized boolean triedOrAddAvatar(String url) {
		// A null url counts as already tried, so getHttpPict makes no request for it.
		if (url != null) {
			for (String tried : avatarsTried) {
				if (tried.equals(url)) {
					return true;
				}
			}
			avatarsTried.add(url);
			return false;
		}
		return true;
	}

	/**
	 * Rewrites an id into the canonical order shape prefix, size prefix, name. For example,
	 * "circle_mobile_big_abc.jpg" has every marker stripped to "abc.jpg" and becomes
	 * "circle_big_abc.jpg", because big_ overrides mobile_ and 600px_ overrides both. replace
	 * removes every occurrence anywhere in the string, not only at the start.
	 */
	private String reorderPrefix(String avaId) {
		boolean isCircled = avaId.startsWith("circle_");
		boolean isRounded = avaId.startsWith("round_");
		boolean isBig200 = avaId.contains("big_");
		boolean isBig600 = avaId.contains("600px_");
		boolean isMobile = avaId.contains("mobile_");


		if (isCircled) {
			avaId = avaId.replace("circle_", "");
		}
		if (isRounded) {
			avaId = avaId.replace("round_", "");
		}
		if (isBig200) {
			avaId = avaId.replace("big_", "");
		}
		if (isBig600) {
			avaId = avaId.replace("600px_", "");
		}
		if (isMobile) {
			avaId = avaId.replace("mobile_", "");
		}
		String sizePrefix = "";
		String shapePrefix = "";
		if (isMobile) {
			sizePrefix = "mobile_";
		}
		if (isBig200) {
			sizePrefix = "big_";
		}
		if (isBig600) {
			sizePrefix = "600px_";
		}
		if (isRounded) {
			shapePrefix = "round_";
		}
		if (isCircled) {
			shapePrefix = "circle_";
		}
		return shapePrefix + sizePrefix + avaId;
	}

	public Bitmap readPict(String avaId, boolean force, String dir_name) {
		return readPict(avaId, force, dir_name, false);
	}

	public Bitmap readPict(String avaId, boolean force, String dir_name, boolean roundedImage) {
		Bitmap bmp;
		// Null or empty ids return null at once.
		if (TextUtils.isEmpty(avaId)) {
			return null;
		}
		boolean isCircled = avaId.startsWith("circle_");
		boolean isRounded = avaId.startsWith("round_");
		avaId = reorderPrefix(avaId);

		if (DXDBG)
			Log.d("dx", "readCachedAvatar: requesting " + avaId);

		busy = true;
		bmp = null;
		if (!force) {
			if (DXDBG)
				Log.d("dx", "readCachedAvatar: calling fromCache for " + avaId);
			// The cache lookup strips URL parameters because saveStream names files the same way.
			bmp = getAvatarFromCache(cutUrlParameters(avaId));
			if (bmp == null) {
				if (DXDBG)
					Log.d("dx", "readCachedAvatar: fromCache null for " + avaId);
			}
		}

		// Shaped ids are never fetched over HTTP; they are built from the plain image in the block
		// below.
		if (bmp == null && !isCircled && !isRounded) {
			if (DXDBG)
				Log.d("dx", "readCachedAvatar: calling fromHttp for " + avaId);
			bmp = getHttpPict(avaId, dir_name);
			if (bmp == null) {
				if (DXDBG)
					Log.d("dx", "readCachedAvatar: fromHttp null for " + avaId);
			}
		}
		if (bmp == null) {
			Log.e("DEBUG", String.format(Locale.US, "Error getting avatar:%s !!!!!!!!!!!!!", avaId));

			if (isCircled) {
				// reorderPrefix put the shape prefix first, so cutting it leaves for example
				// "big_abc.jpg". The recursive call no longer sees circle_, so it recurses at most
				// once.
				avaId = avaId.substring("circle_".length());
				bmp = readPict(avaId, force, dir_name, roundedImage);
				if (bmp != null) {
					try {
						// If getDiskPath returns null the stream constructor throws, the catch
						// skips the write, and the circled bitmap is still returned.
						String localFilePath = getDiskPath("circle_" + avaId);

						FileOutputStream out = new FileOutputStream(localFilePath);
						// The circled bitmap replaces bmp, so the caller gets the same image that
						// is cached under the circle_ name for later cache hits.
						bmp = ImageHelper.getCircledBitmap(bmp, bmp.getWidth());
						bmp.compress(Bitmap.CompressFormat.PNG, 99, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					busy = false;

					return bmp;
				} else {
					bmp = defaultAvatar;
				}

			} else if (isRounded) {
				avaId = avaId.substring("round_".length());
				// Passing true makes the inner call round its result before returning; a rounded
				// PNG copy is then stored under the round_ name.
				bmp = readPict(avaId, force, dir_name, true);
				if (bmp != null) {
					try {
						String localFilePath = getDiskPath("round_" + avaId);

						FileOutputStream out = new FileOutputStream(localFilePath);
						ImageHelper.getRoundedCornerBitmap(bmp, 10).compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					busy = false;

					return bmp;
				} else {
					bmp = defaultAvatar;
				}
			} else {
				// Plain ids that fail both cache and HTTP fall back to the shared default.
				bmp = defaultAvatar;
			}
		}
		// Rounding with radius 10 applies to any result here, the default avatar included.
		if (roundedImage && bmp != null) {
			bmp = ImageHelper.getRoundedCornerBitmap(bmp, 10);
		}
		busy = false;

		return bmp;
	}

	private Bitmap getHttpPict(String avaId, String dir_name) {
		Bitmap bmp = null;
		// Ids ending in default.jpg map straight to the bundled default and are never requested.
		if (avaId.endsWith("default.jpg")) {
			bmp = defaultAvatar;
		} else {
			// Example: "/avatars/" + "big_abc.jpg" gives "/avatars/big_abc.jpg".
			String url = dir_name + avaId;
			if (triedOrAddAvatar(url)) {
				if (DXDBG) {
					Log.d("dx", "getAvatarViaHttp: triedOrAddAvatar null");
				}
			} else {
				if (host != null && !host.equals(loader.getServer())) {
					loader = new HttpLoader(host);
				}
				if (loader == null) {
					loader = new HttpLoader();
				}
				// The handler's bmp is read as soon as the request call returns; it stays null if
				// the handler was not called or decoding failed.
				ImageHandler imageHandler = new ImageHandler(avaId);
				try {
					loader.requestDefaultSslGet(url, imageHandler);
				} catch (IOException e) {
					FirebaseCrash.report(e);
					Log.e("ImageManager", "Error on retrieve avatar: %s", e);
				}
				bmp = imageHandler.bmp;
				if (bmp != null) {
					synchronized (this) {
						// Only successful URLs are forgotten, so a later call may fetch them
						// again.
						avatarsTried.remove(url);
					}
				}
			}
		}
		return bmp;
	}

	public Bitmap readPict(String ava_id) {
		return readPict(ava_id, false, "/avatars/");
	}

	public String getDiskDir() {
		// return the cache directory
		File d = context.getCacheDir();
		if (d != null) {
			return d.getPath();
		}
		return null;
	}

	public String getDiskPath(String avaId) {
		// return the file path inside the cache directory
		String diskDir = getDiskDir();
		if (diskDir != null) {
			String path = diskDir + "/" + avaId;
			// Both the raw path and the parameter-stripped path must stay inside the cache
			// directory after canonicalization, since saveStream writes to the stripped one. An id
			// such as "../x.jpg" resolves outside and yields null.
			if (isInsideDir(diskDir, path) && isInsideDir(diskDir, cutUrlParameters(path))) {
				return path;
			}
		}
		return null;
	}

	private static boolean isInsideDir(String dir, String path) {
		try {
			// The trailing separator stops a sibling directory such as "cache2" from passing a
			// prefix check against "cache".
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside.
			return false;
		}
	}

	/**
	 * Stores the stream to the cache file first and then decodes that file, so a successful decode
	 * also leaves a cached copy.
	 */
	private Bitmap decodeFile(InputStream av_st, long sz, String avaId) {
		Bitmap bmp = null;
		String localFilePath = getDiskPath(avaId);
		if (localFilePath == null) {
			return null;
		}
		saveStream(av_st, localFilePath, false);
		if (DXDBG)
			Log.d("dx", "decodeFile: File store to disk");
		bmp = getDiskPict(localFilePath);

		return bmp;
	}

	public void saveStream(InputStream av_st, String localFilePath, boolean appendable) {
		saveStream(av_st, localFilePath, null, appendable);
	}

	/**
	 * Cuts at the last occurrence of the marker and returns the input unchanged if it is absent.
	 */
	public static String cutTo(String old, String to) {
		int pos = old.lastIndexOf(to);
		if (pos != -1) {
			return old.substring(0, pos);
		} else {
			return old;
		}
	}

	public static String cutUrlParameters(String oldName) {
		// Example: "a.jpg?x=1&y=2" becomes "a.jpg?x=1" and then "a.jpg".
		return cutTo(cutTo(oldName, "&"), "?");
	}

	public void saveStream(InputStream av_st, String localFilePath, HttpLoader.HasUpdateProgress updateProgress, boolean appendable) {
		try {
			// IOException is reported and logged here, so callers of this overload get no signal
			// of failure.
			saveStream(av_st, new File(cutUrlParameters(localFilePath)), updateProgress, appendable);
		} catch (IOException e) {
			FirebaseCrash.report(e);
			Log.e("DEBUG", "%s", e);
		}
	}

	public long saveStream(InputStream av_st, File f, HttpLoader.HasUpdateProgress updateProgress, boolean appendable) throws IOException {
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		OutputStream os = null;
		// When appending, counting starts at the existing file length, so progress reports the
		// total size of the file.
		long byteWritten = appendable ? f.length() : 0;
		try {
			new File(getDiskDir()).mkdirs(); // make sure we have created
			// directory to save data

			os = new BufferedOutputStream(new FileOutputStream(f, appendable));
			byte[] buffer = new byte[8192];
			int byteRead;

			while ((byteRead = av_st.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, byteRead);
				byteWritten += byteRead;
				if (updateProgress != null) {
					// A false return from the callback stops the copy early; the partial file
					// stays on disk and the returned count covers only the bytes written.
					if (!updateProgress.updateProgress((int) byteWritten)) {
						break;
					}
				}
			}
		} finally {
			if (os != null) {
				// The output is closed even when reading fails, and the IOException still reaches
				// the caller; the input stream is not closed here.
				os.close();
			}
		}
		return byteWritten;
	}

	public Bitmap getAvatarFromCache(String avaId) {
		Bitmap bmp = null;
		// A path rejected by getDiskPath is null, and getDiskPict then returns null.
		String localFilePath = getDiskPath(avaId);
		bmp = getDiskPict(localFilePath);
		return bmp;
	}

	/**
	 * Decodes in two passes: bounds only, then pixels with a power-of-two sample size chosen from
	 * maxSize.
	 */
	public Bitmap getBitmapFromDiskSz(int maxSize, File file) {
		Bitmap bmp = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			options.inInputShareable = true;
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			// A dimension of -1 means the bounds pass could not read the file as an image.
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
				return null;
			}
			int powOf2 = 1;
			if (options.outHeight > maxSize || options.outWidth > maxSize) {
				// power is round(log2(longest / maxSize)). With longest 3000 and maxSize 1424,
				// log2(2.107) ≈ 1.07 rounds to 1, giving sample 2 and a 1500 pixel result. With
				// longest 2000, log2(1.40) ≈ 0.49 rounds to 0, so sample 1 keeps 2000, above the
				// bound.
				int power = (int) Math.round(Math.log(
						(double) maxSize / Math.max(options.outHeight,
								options.outWidth))
						/ Math.log(0.5));
				powOf2 = (int) Math.pow(2, power);
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = powOf2;
			if (DXDBG)
				Log.d("dx", "getBitmapFromDiskSz: WxH=" + options.outWidth
						+ " " + options.outHeight + " scaled " + powOf2);
			fis = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			if (bmp == null) {
				if (DXDBG) {
					Log.d("dx", "getBitmapFromDiskSz: scaled " + powOf2
							+ " null");
				}
				// A file that cannot be decoded is deleted so later cache lookups miss it and fall
				// through to HTTP.
				file.delete();
			}
		} catch (FileNotFoundException e) {
			bmp = null;
			if (DXDBG) {
				Log.d("dx", "getBitmapFromDiskSz: file not found");
			}
		} catch (Exception ex) {
			Log.e("DEBUG", "getBitmapFromDiskSz", ex);
			bmp = null;
		}
		return bmp;
	}

	public Bitmap getDiskPict(String localFilePath) {
		Bitmap bmp = null;
		if (localFilePath == null)
			return null;

		if (maxImgSize > 0) {
			if (DXDBG)
				Log.d("dx", "getBitmapFromDisk: maxImgSize=" + maxImgSize);
			bmp = getScaledDiskPict(maxImgSize, localFilePath);
		} else {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inInputShareable = true;
				if (DXDBG)
					Log.d("dx", "getBitmapFromDisk: 1:1 ratio for " + localFilePath);
				FileInputStream fis = new FileInputStream(localFilePath);
				bmp = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				if (bmp == null) {
					File f = new File(localFilePath);
					// An undecodable cache file is deleted here too.
					f.delete();
				}
			} catch (FileNotFoundException e) {
				if (DXDBG)
					Log.d("dx", "getBitmapFromDisk: " + localFilePath + " not found?!");
				bmp = null;
			} catch (IOException e) {
				e.printStackTrace();
				bmp = null;
			}
		}
		return bmp;
	}

	public Bitmap getScaledDiskPict(int maxSize, String localFilePath) {
		return getScaledDiskPict(maxSize, new File(localFilePath));
	}

	/**
	 * Uses the same two-pass scaling as getBitmapFromDiskSz and also returns null when decoding
	 * runs out of memory.
	 */
	public Bitmap getScaledDiskPict(int maxSize, File file) {
		Bitmap bmp = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			options.inInputShareable = true;
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
                Log.e("getScaledDiskPict", "1");
				return null;
			}
			int powOf2 = 1;
			if (options.outHeight > maxSize || options.outWidth > maxSize) {
				int power = (int) Math.round(Math.log(
						(double) maxSize / Math.max(options.outHeight,
								options.outWidth))
						/ Math.log(0.5));
				powOf2 = (int) Math.pow(2, power);
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = powOf2;
			if (DXDBG)
				Log.d("dx", "getBitmapFromDiskSz: WxH=" + options.outWidth
						+ " " + options.outHeight + " scaled " + powOf2);
			fis = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			if (bmp == null) {
                Log.e("getScaledDiskPict", "bmp null");
				if (DXDBG) {
					Log.d("dx", "getBitmapFromDiskSz: scaled " + powOf2
							+ " null");
				}
				file.delete();
			}
		} catch (FileNotFoundException e) {
			bmp = null;
			if (DXDBG) {
				Log.d("dx", "getBitmapFromDiskSz: file not found");
			}
		} catch (OutOfMemoryError e) {
			// The stream may already be closed, and a second close on FileInputStream does
			// nothing; null lets readPict fall back to HTTP or the default.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		} catch (Exception ex) {
			Log.e("DEBUG", "getBitmapFromDiskSz", ex);
			bmp = null;
		}
		return bmp;
	}

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }

    public int getMaxImgSize() {
		return maxImgSize;
	}

	public LoadAvatarTask loadImageAsyncTask(ImageView iv, String id, String dir, boolean useDefaultAvatar) {
		LoadAvatarTask loadAvatarTask = new LoadAvatarTask(iv, useDefaultAvatar);
		// params[0] is the id and params[1] the directory; doInBackground reads them in that
		// order.
		loadAvatarTask.execute(id, dir);
		return loadAvatarTask;
	}

	public void loadImageAsyncTask(ImageView iv, String id, String dir, boolean useDefaultAvatar, boolean force, boolean roundedImage) {
		(new LoadAvatarTask(iv, useDefaultAvatar, force, roundedImage)).execute(id, dir);
	}

	public void loadImageAsyncTask(ImageView iv, String id, String dir, boolean useDefaultAvatar, boolean force, boolean roundedImage, ImageView.ScaleType scaleType) {
		(new LoadAvatarTask(iv, useDefaultAvatar, force, roundedImage, scaleType)).execute(id, dir);
	}


	/**
	 * Collects the decoded bitmap in bmp, which getHttpPict reads after the request.
	 */
	class ImageHandler implements HttpLoader.StreamHandler {
		Bitmap bmp = null;
		private final String avaId;


		ImageHandler(String avaId) {
			this.avaId = avaId;
		}

		public void handle(InputStream av_st, int contentLength) {
			if (av_st != null) {
				// The lock is an interned string literal, so it is shared by every ImageManager
				// instance and serializes their disk writes and decodes.
				synchronized ("AvatarManager") {
					try {
						bmp = decodeFile(av_st, contentLength, avaId);
						if (bmp == null) {
							Log.e("dx", "getAvatarViaHttp: decodeFile null, loader.lastContentLength=" +
									loader.lastContentLength + ", avaId=" + avaId);
						}
					} catch (Exception e) {
						FirebaseCrash.report(e);
						Log.e("ImageManager", "Error on download avatar image: %s", e);
					}
				}
			}
		}
	}

	/**
	 * Runs readPict on a background thread and sets the bitmap on the view on the UI thread.
	 */
	public class LoadAvatarTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView view;
		private final boolean useDefaultAvatar;
		private final boolean force;
		private final boolean roundedImage;
		private final ImageView.ScaleType scaleType;
		private GalroroProfiler profiler;

		public LoadAvatarTask(ImageView v, boolean useDefaultAvatar, boolean force, boolean roundedImage, ImageView.ScaleType scaleType) {
			if (DXDBG && force == true) {
				Log.d("dx", "LoadAvatarTask forced, from...");
				// Debug aid that prints the stack of whoever forced a reload.
				new RuntimeException().printStackTrace();
			}
			this.scaleType = scaleType;
			this.view = v;
			this.useDefaultAvatar = useDefaultAvatar;
			this.force = force;
			this.roundedImage = roundedImage;
		}

		public LoadAvatarTask(ImageView v, boolean useDefaultAvatar, boolean force, boolean roundedImage) {
			this(v, useDefaultAvatar, force, roundedImage, null);
		}


		public LoadAvatarTask(ImageView v, boolean useDefaultAvatar, boolean force) {
			this(v, useDefaultAvatar, force, false);
		}

		public LoadAvatarTask(ImageView v, boolean useDefaultAvatar) {
			this(v, useDefaultAvatar, false);
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Void... unsued) {
		}

		protected void onPostExecute(Bitmap bmp) {
			if (profiler != null) {
				profiler.showProfileTime("LoadAvatar: Start onPostExecute " + this);
			}
			if (view != null) {
				// The shared default is shown only when useDefaultAvatar is set; otherwise the
				// view keeps its current image.
				if (bmp != null && (useDefaultAvatar || bmp != defaultAvatar)) {
					view.setImageBitmap(bmp);
					if (scaleType != null) {
						view.setScaleType(scaleType);
					}
				}
				if (profiler != null) {
					profiler.endProfiling("LoadAvatar: Total time to load avatar " + this);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			if (profiler != null) {
				profiler.showProfileTime("LoadAvatar: Start doInBackground " + this);
			}

			String avatarUrl = params[0];
			// force skips the cache lookup, and roundedImage is passed through to readPict.
			return readPict(avatarUrl, force, params[1], roundedImage);
		}
	}

	public Bitmap getDefaultAvatar() {
		return defaultAvatar;
	}

	public static boolean isDefaultAvatar(Bitmap bmp) {
		// Returns false until some instance has decoded the default.
		if (defaultAvatar == null) {
			return false;
		} else {
			return defaultAvatar.equals(bmp);
		}
	}

	public void setHost(String host) {
		this.host = host;

	}

	public boolean isInDiskCache(String avaId) {
		String path = getDiskPath(avaId);
		// Returns false when getDiskPath rejects the id.
		return path != null && new File(path).exists();
	}

	/**
	 * Downloads straight to the cache without decoding. true means only that the request did not
	 * throw, and avatarsTried is not consulted, so repeated calls request again.
	 */
	public boolean saveAvatarFromHttp(String avaId, String directory) {
		boolean result = false;
		if (!avaId.endsWith("default.jpg")) {
			String url = directory + avaId;
			if (host != null && !host.equals(loader.getServer())) {
				loader = new HttpLoader(host);
			}
			if (loader == null) {
				loader = new HttpLoader();
			}
			try {
				loader.requestDefaultSslGet(url, new SaveHandler(avaId));
				result = true;
			} catch (IOException e) {
				FirebaseCrash.report(e);
				Log.e("ImageManager", "Error on retrieve avatar: %s", e);
			}
		}
		return result;
	}

	class SaveHandler implements HttpLoader.StreamHandler {
		private final String avaId;

		SaveHandler(String avaId) {
			this.avaId = avaId;
		}

		public void handle(InputStream av_st, int contentLength) {
			// A path rejected by getDiskPath discards the stream without writing anything.
			String localFilePath = getDiskPath(avaId);
			if (localFilePath != null) {
				saveStream(av_st, localFilePath, false);
			}
		}
	}
}

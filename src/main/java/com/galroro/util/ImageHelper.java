package com.galroro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Bitmap helpers: circle and rounded-corner masks, a faded mirror image, sampled decoding from a
 * file descriptor and starting frame animations on image views.
 */
public class ImageHelper {

	/**
	 * Returns a size x size bitmap holding the source scaled to fill it, masked to a circle. A size
	 * of 0 or less uses the shorter side of the source.
	 */
	public static Bitmap getCircledBitmap(Bitmap bitmap, int size) {
		if (size <= 0)
			size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The centred square of the source is scaled onto the whole output.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Returns a copy of the bitmap with its corners rounded by the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Returns the lower half of the image flipped upside down, fading from half opacity to fully
	 * transparent, to be shown under the image.
	 */
	public static Bitmap getReflectionBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int reflectionHeight = Math.max(1, height / 2);
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		Bitmap flipped = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);

		Bitmap output = Bitmap.createBitmap(width, reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(flipped, 0, 0, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 0, reflectionHeight, 0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, 0, width, reflectionHeight, paint);
		return output;
	}

	/**
	 * Decodes the image behind the descriptor, sampled down so that its shorter side stays near
	 * minSideLength and its pixel count at most maxNumOfPixels (-1 disables either limit). Returns
	 * null when the image cannot be decoded. useNative asked for native bitmap memory, which these
	 * platform levels no longer offer, so both values decode the same way.
	 */
	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, ParcelFileDescriptor pfd, boolean useNative) {
		if (pfd == null)
			return null;
		try {
			FileDescriptor fd = pfd.getFileDescriptor();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (OutOfMemoryError ex) {
			Log.e("ImageHelper", "Out of memory decoding bitmap");
			return null;
		} finally {
			try {
				pfd.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A power of two up to 8, then a multiple of 8.
	 */
	private static int computeSampleSize(int w, int h, int minSideLength, int maxNumOfPixels) {
		int lowerBound = (maxNumOfPixels < 0) ? 1 : (int) Math.ceil(Math.sqrt((double) w * h / maxNumOfPixels));
		int upperBound = (minSideLength < 0) ? 128 : Math.min(w / minSideLength, h / minSideLength);
		int initialSize;
		if (upperBound < lowerBound || minSideLength < 0)
			initialSize = lowerBound;
		else
			initialSize = upperBound;
		if (initialSize < 1)
			initialSize = 1;
		if (initialSize <= 8) {
			int size = 1;
			while (size < initialSize)
				size <<= 1;
			return size;
		}
		return (initialSize + 7) / 8 * 8;
	}

	/**
	 * Starts the frame animation set as the view's background or image. The start is posted so
	 * that it runs once the view is attached.
	 */
	public static void startImageDrawableAnimation(final ImageView imageView) {
		if (imageView == null)
			return;
		imageView.post(new Runnable() {
			public void run() {
				Drawable bg = imageView.getBackground();
				if (bg instanceof AnimationDrawable)
					((AnimationDrawable) bg).start();
				Drawable d = imageView.getDrawable();
				if (d instanceof AnimationDrawable)
					((AnimationDrawable) d).start();
			}
		});
	}
}

/*
 * Supplies a bitmap at a requested size or as a thumbnail.
 */
package com.galroro.widget;

import android.graphics.Bitmap;

public interface IImage {
	public android.graphics.Bitmap fullSizeBitmap(int width, int height);
	public android.graphics.Bitmap thumbBitmap(boolean useFaceDetector);
}

/*
 * Loads images for IImage from a Uri by opening a read-only file descriptor and decoding it with
 * ImageHelper.makeBitmap. file: Uris are opened directly from their path, and any other scheme
 * goes through the ContentResolver. Every bitmap overload ends in the four-argument
 * fullSizeBitmap, and thumbBitmap passes a fixed minimum side and pixel cap.
 */
package com.galroro.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galroro.util.ImageHelper;

import java.io.File;
import java.io.FileNotFoundException;

public class UriImage implements IImage {

    private final Uri mUri;
    private final ContentResolver mContentResolver;

    public UriImage(ContentResolver cr, Uri uri) {
        mContentResolver  = cr;
        mUri = uri;
    }

    /**
     * A FileNotFoundException is swallowed and null is returned, and that null is passed on to
     * makeBitmap.
     */
    private ParcelFileDescriptor getPFD() {
    	ParcelFileDescriptor pfdInput = null;
    	try {
	    	if (mUri.getScheme().equals("file")) {
	    		String path = mUri.getPath();
	    		pfdInput = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);    	 		
	    	} else {
	    		pfdInput = mContentResolver.openFileDescriptor(mUri, "r");
	    	}   	
    	} catch (FileNotFoundException e) {
    	}
    	return pfdInput;
    }

    @Override
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
    	return fullSizeBitmap(minSideLength, maxNumberOfPixels, true, false);
    }

	public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded) {
		return fullSizeBitmap(minSideLength, maxNumberOfPixels, rotateAsNeeded, false);
	}

    /**
     * Any exception while decoding is logged, and null is returned.
     */
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative) {
    	Bitmap bitmap = null;
    	try {
    		ParcelFileDescriptor pfdInput = getPFD();
    		// rotateAsNeeded is not applied here
    		bitmap = ImageHelper.makeBitmap(minSideLength, maxNumberOfPixels, pfdInput, useNative);  
    	} catch (Exception ex) {
    		Log.e("UriImage", "got exception decoding bitmap ", ex);
    	}
		return bitmap;
    }
    
    @Override
    public Bitmap thumbBitmap(boolean rotateAsNeeded) {
    	// Passed as minSideLength, together with MAX_NUM_PIXELS_THUMBNAIL as the pixel cap.
    	final int TARGET_SIZE = 320;
    	final int MAX_NUM_PIXELS_THUMBNAIL = 196608;    	
    	return fullSizeBitmap(TARGET_SIZE, MAX_NUM_PIXELS_THUMBNAIL, rotateAsNeeded);
    }
    

}

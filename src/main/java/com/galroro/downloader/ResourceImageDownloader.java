/*
 * Serves a local drawable resource through the downloader interface. The resource id is kept as a
 * string and returned as the uri, so the controller passes it back to getContent, which parses it
 * and decodes the bitmap, rounding the corners with radius 10 if asked. isLoaded always returns
 * false, so every startDownload call queues or runs it.
 */
package com.galroro.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.galroro.util.ImageHelper;
import com.galroro.widget.AniImageView;

public class ResourceImageDownloader implements SingleDownloader<ImageView, Bitmap> {

    private ImageView iv;
    private String resId;
    private boolean roundedCorner;
    private Context context;
    
    public ResourceImageDownloader(Context context, ImageView iv, int resId) {
        this(context, iv, resId, false);
    }
    
    public ResourceImageDownloader(Context context, ImageView iv, int resId, boolean roundedCorner) {
        this.context = context;
        this.iv = iv;
        this.resId = String.valueOf(resId);
        this.roundedCorner = roundedCorner;
    }
    
    @Override
    public Bitmap getContent(String url) {
        Bitmap bitmap;
        try {
            // A url that is not a number, for example "abc", gives a null bitmap instead of
            // throwing; a valid id such as "123" is decoded from the resources.
            bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(url));
            if(roundedCorner) bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 10);
        }  catch (NumberFormatException e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void updateResult(ImageView view, Bitmap bmp) {
        if((view != null) &&  bmp != null) {
            if(view instanceof AniImageView) {
                final AniImageView anv = (AniImageView) view;
                // An AniImageView is updated only if its imgSrc equals this resource id. A null
                // imgSrc also makes equals false, so such a view is never set.
                if(!resId.equals(anv.imgSrc)) { return; }
            }
            view.setImageBitmap(bmp);
        }
    }

    @Override
    public ImageView getView() {
        return iv;
    }

    @Override
    public String getUri() {
        return resId;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

}

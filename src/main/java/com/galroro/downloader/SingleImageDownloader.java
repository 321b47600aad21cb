/*
 * Loads one image by id into an ImageView through its own ImageManager using an HttpLoader. The
 * constructor tags an AniImageView with the requested id. getContent stores the id it is given in
 * src, gives up if the view now wants a different id, reuses the view's cached bitmap, and
 * otherwise reads the image with the configured directory, host and size. updateResult stops the
 * view's animation, drops results whose id no longer matches, and sets the bitmap, rounded if
 * asked, or the fallback resource.
 */
package com.galroro.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.util.ImageHelper;
import com.galroro.util.Log;
import com.galroro.widget.AniImageView;

import java.util.Locale;

/**
 * Defines a generic image downloader class interface for downloading/getting images with the help of the image manager
 * class
 * 
 */
public class SingleImageDownloader implements SingleDownloader<ImageView, Bitmap> {

    protected ImageView iv;
    protected String src;
    public String url;

    public String directory = "/avatars/";
    public String host;
    private ImageManager am;
    private int maxImgSize = 500;
    private boolean makeRoundedImage = false;
    private boolean showDefaultAvatar = false;
    public int idToSetIfFailed = 0;

    public SingleImageDownloader(Context ctx, ImageView iv, String url) {
        init(iv, url);
        // Each downloader builds its own ImageManager. The size and host are applied to it only
        // inside getContent, so setters called before the download runs still take effect.
        am = new ImageManager(ctx, new HttpLoader());
    }
    
    private void init(ImageView iv, String url) {
        this.iv = iv;
        this.url = url;
        if (iv instanceof AniImageView) {
            ((AniImageView) iv).imgSrc = url;
        }
    }

    @Override
    public Bitmap getContent(String url) {
        // src records the id actually requested, and updateResult compares the view's current
        // imgSrc against it to spot stale results.
        src = url;
        if (iv instanceof AniImageView) {
            String imgSrc = ((AniImageView) iv).imgSrc;
            if(imgSrc != null) {
                // The view was given another id after this request was queued, so loading is
                // skipped; updateResult will also see the mismatch and leave the view alone.
                if(!imgSrc.equals(src)) { return null; }
                Bitmap bmp = ((AniImageView) iv).getImageBitmapCached();
                if(bmp != null) { return bmp; }
            }
        }

        String ivDescr;
        if(iv == null) { ivDescr = "null"; }
        else { ivDescr = iv.toString(); }
        
        am.setMaxImgSize(maxImgSize);
        if (host != null) {
            am.setHost(host);
        }
        Bitmap bmp = am.readPict(src, false, directory);
        // The read is retried once if it returns the default avatar; a second default result is
        // kept as it is.
        if (ImageManager.isDefaultAvatar(bmp)) {
            Log.e("AVATAR", String.format(Locale.US, "RE READING DEFAULT AVA img:%s with bmp:%s", ivDescr, src));
            bmp = am.readPict(src, false, directory); // try again
        }
        // With showDefaultAvatar false, a default avatar becomes null. updateResult then sets
        // idToSetIfFailed if it is nonzero, and otherwise leaves the image unchanged.
        if(!isShowDefaultAvatar() && ImageManager.isDefaultAvatar(bmp)) {
            bmp = null;
        }
        return bmp;
    }

    @Override
    public void updateResult(ImageView view, Bitmap bmp) {
        if (view != null) {
            // The animation is stopped and reset before the staleness check, so a stale result
            // still ends the loading animation but does not replace the image.
            if (view instanceof AniImageView) {
                ((AniImageView) view).stopAnim();
                ((AniImageView) view).resetAnim();
                // Check if the image desired is still the same as the one loaded;
                String imgSrc = ((AniImageView) view).imgSrc;
                if(imgSrc != null && !imgSrc.equals(src)) { return; }
                ((AniImageView) view).setImageBitmapCached(bmp);
            }
            // A plain ImageView has no imgSrc to check, so any result, stale or not, is written to
            // it.
            if (bmp != null) {
                if (makeRoundedImage) {
                    view.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bmp, 8));
                } else {
                    view.setImageBitmap(bmp);
                }
            } else if (idToSetIfFailed != 0) {
                view.setImageResource(idToSetIfFailed);
            }
        }
    }

    @Override
    public ImageView getView() {
        return iv;
    }

    @Override
    public String getUri() {
        return url;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }

    public void setMakeRoundedImage(boolean makeRoundedImage) {
        this.makeRoundedImage = makeRoundedImage;
    }

    @Override
    public boolean isLoaded() {
        // Always false, so MultiDownloaderParam never skips this downloader as already loaded.
        return false;
    }

    public boolean isShowDefaultAvatar() {
        return showDefaultAvatar;
    }

    public void setShowDefaultAvatar(boolean showDefaultAvatar) {
        this.showDefaultAvatar = showDefaultAvatar;
    }


}

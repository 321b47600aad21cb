/*
 * Starts avatar loads into image views. Each request gets a new SingleImageDownloader, set up from
 * this object's directory, host, size and default-avatar settings, which is handed to one
 * MultiDownloaderParam that limits how many run at once and queues the rest. The cached variant
 * first asks an ImageManager's cache and only queues a download on a miss, setting the view's
 * animation in the meantime.
 */
package com.galroro.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galroro.manager.ImageManager;
import com.galroro.widget.AniImageView;

/**
 * Helper class for downloading images
 */
public class ImageMultiDownloader {

    /**
     * Public so callers can change the directory that the shorter loadAvatar overload uses.
     */
    public String directory = "/avatars/";
    private boolean doStartAnimation = true;
    private String host;
    private int maxImgSize = 0;
    private boolean showDefaultAvatar = false;

    private MultiDownloaderParam<ImageView, Bitmap> downloader;
    private Context ctx;

    public ImageMultiDownloader(Context ctx) {
        this.ctx = ctx;
        downloader = new MultiDownloaderParam<ImageView, Bitmap>(ctx);
    }
    
    public void loadAvatar(ImageView v, String ava_id, boolean makeRoundedImage, int idToSetIfFailed) {
        loadAvatar(v, ava_id, directory, makeRoundedImage, idToSetIfFailed);
    }
    
    /**
     * startDownload first drops any queued request for the same view, so only the newest avatar
     * asked for a view is still pending. maxImgSize starts at 0 here and replaces the downloader's
     * own default of 500.
     */
    public void loadAvatar(ImageView v, String ava_id, String dir, boolean makeRoundedImage, int idToSetIfFailed) {
        SingleImageDownloader sd = new SingleImageDownloader(ctx, v, ava_id);
        sd.setMakeRoundedImage(makeRoundedImage);
        sd.setMaxImgSize(maxImgSize);
        sd.directory = dir;
        sd.host = host;
        sd.idToSetIfFailed = idToSetIfFailed;
        sd.setShowDefaultAvatar(isShowDefaultAvatar());
        downloader.startDownload(sd);
    }
    
    public void loadAvatarCachedOrAsynchronously(AniImageView v, String ava_id, ImageManager avatarManager) {
        loadAvatarCachedOrAsynchronously(v, ava_id, avatarManager, 0);
    }
    
    /**
     * With idToSetIfFailed 0, a failed load leaves the view as it is, because
     * SingleImageDownloader only sets a fallback resource when the id is nonzero.
     */
    public void loadAvatarCachedOrAsynchronously(AniImageView v, String ava_id, ImageManager avatarManager, int idToSetIfFailed) {
        if (!tryCachedImage(v, ava_id, avatarManager)) {
            // we need it really - read it
            loadAvatar(v, ava_id, false, idToSetIfFailed);
        }
    }
    
    /**
     * @return boolean should we proceed with the asynchronous load - true means no
     */
    public boolean tryCachedImage(AniImageView v, String ava_id, ImageManager avatarManager) {
        // Returning true means no download is needed: either there is no view, or the cache
        // already filled it. With a null avatarManager the view is left untouched and false starts
        // a download.
        if (v == null) {
            return true;
        }
        if (avatarManager != null) {
            Bitmap bmp = avatarManager.getAvatarFromCache(ava_id);
            if (bmp != null) {
                v.setImageBitmap(bmp);
                v.stopAnim();
                // Recording the shown id lets a later download for a different id see that its
                // result is stale and drop it.
                v.imgSrc = ava_id;
                return true;
            }
            // On a cache miss the view is cleared and its animation reset, then started or stopped
            // by the flag, while the download runs.
            v.setImageBitmap(null);
            v.resetAnim();
            if (isDoStartAnimation()) {
                v.startAnim();
            } else {
                v.stopAnim();
            }
        }

        return false;
    }
    
    public boolean isDoStartAnimation() {
        return doStartAnimation;
    }

    public boolean isShowDefaultAvatar() {
        return showDefaultAvatar;
    }

}

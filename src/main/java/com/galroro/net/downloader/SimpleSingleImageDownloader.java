/*
 * Fetches one bitmap through ImageManager for a single ImageView and hands it back to that view.
 * The constructor tags an AniImageView with the url, and updateResult later uses that tag to drop
 * results for a view that has since been given another url. The retry count is a field that
 * getContent uses up, so later calls get fewer attempts.
 */
package com.galroro.net.downloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galroro.downloader.SingleDownloader;
import com.galroro.manager.ImageManager;
import com.galroro.widget.AniImageView;

public class SimpleSingleImageDownloader implements SingleDownloader<ImageView, Bitmap> {

	protected String url;
	protected ImageView iv;
	protected ImageManager am;
	public String directory;
	private boolean useDefaultAvatar = true;
	private int retryLeft = 1;
	private boolean circle = false;


	protected int maxImgSize;

	public SimpleSingleImageDownloader(ImageManager am, ImageView iv, String url, String dir, int maxSize, int numRetry) {
		this.iv = iv;
		this.url = url;
		this.am = am;
		this.directory = dir;
		this.maxImgSize = maxSize;
		this.retryLeft = numRetry;

		setImageViewUri(iv, url);
	}

	public SimpleSingleImageDownloader(ImageManager am, ImageView iv, String url, String dir) {
		this(am, iv, url, dir, 200);
	}

	public SimpleSingleImageDownloader(ImageManager am, ImageView iv, String url, String dir, int maxSize) {
		this(am, iv, url, dir, maxSize, 1);
	}

	public void setImageViewUri(ImageView iv, String url) {
		if (iv instanceof AniImageView) {
			((AniImageView)iv).imgSrc = url;
		}
	}

	public Bitmap getContent(String url) {
		Bitmap bmp = null;
		// Each pass consumes one retry from the shared field; with numRetry 3 there are at most
		// three readPict calls, and once retryLeft reaches 0 a later call returns null without
		// reading.
		while (retryLeft > 0) {
			retryLeft--;

			am.setMaxImgSize(maxImgSize);
			String key = url;
			// Circle images are cached under a separate key, so a url has distinct entries for its
			// round and plain forms.
			if (circle) {
				key = "circle_"+url;
			}

			bmp = am.readPict(key, false, directory, false);
			// When default avatars are allowed, the first result is returned as is; otherwise a
			// default avatar is discarded and the loop tries again, ending with null if every
			// attempt yields one.
			if (isUseDefaultAvatar()) {
				return bmp;
			}
			if (!ImageManager.isDefaultAvatar(bmp)) {
				return bmp;
			}
			bmp = null;
		}
		return bmp;
	}

	public void updateResult(ImageView iv2, Bitmap bmp) {
		if (iv2 != null) {
			if (iv2 instanceof AniImageView) {
				AniImageView aniImageView = (AniImageView) iv2;
				// A recycled AniImageView whose imgSrc no longer equals this url keeps its current
				// image; a null bitmap also leaves any view unchanged.
				if (url == null || !url.equals(aniImageView.imgSrc)) {
					return;
				}
			}
			if (bmp != null) {
				iv2.setImageBitmap(bmp);
			}
		}
	}
	public ImageView getView() {
		return iv;
	}

	public String getUri() {
		return url;
	}

	public boolean isLoaded() {
		return false;
	}

    public boolean isUseDefaultAvatar() {
        return useDefaultAvatar;
    }

    public void setUseDefaultAvatar(boolean useDefaultAvatar) {
        this.useDefaultAvatar = useDefaultAvatar;
    }

	public void setRetryLeft(int retryLeft) {
		this.retryLeft = retryLeft;
	}

	public void setCircle(boolean circle) {
		this.circle = circle;
	}
}

package com.galroro.downloader;

/**
 * Defines a generic downloader class
 * 
 * @param Tv
 *            type of view class (e.g. ImageView )
 * @param Tc
 *            type of bitmap - e.g. Bitmap
 */

public interface SingleDownloader<Tv, Tc> {

    public Tv getView();

    public String getUri();

    public Tc getContent(String url);

    public void updateResult(Tv view, Tc bmp);
    
    /**
     * When this returns true, MultiDownloaderParam.startDownload ignores the downloader entirely.
     */
    public boolean isLoaded();
}

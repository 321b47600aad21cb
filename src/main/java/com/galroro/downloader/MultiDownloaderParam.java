package com.galroro.downloader;

import android.content.Context;

import com.galroro.util.GalroroTask;

import java.util.ArrayList;

/**
 * Controller for multiple downloaders
 * 
 * @param Tv
 *            Type of view class - e.g. ImageView or TextView
 * @param Tc
 *            Type of content class - e.g. String or Bitmap or StatusInfo
 */

public class MultiDownloaderParam<Tv, Tc> {

    /**
     * Maximum number of parallel loaders
     */
    private int maxLoaders = 5;

    /**
     * active holds at most getMaxLoaders() running tasks, and queue holds the waiting ones in FIFO
     * order. Both are guarded by the interned "QUEUE" literal, which every instance locks.
     */
    private ArrayList<SingleDownloader<Tv, Tc>> active = new ArrayList<SingleDownloader<Tv, Tc>>();
    private ArrayList<SingleDownloader<Tv, Tc>> queue = new ArrayList<SingleDownloader<Tv, Tc>>();

    public boolean verbose = false;

    private String name;

    public MultiDownloaderParam(Context ctx) {
        name = getClass().getSimpleName();
    }

    public MultiDownloaderParam(String name) {
        this.name = name;
    }

    // checks if there is something in the queue for the same view - and removes it
    private void checkQueueForDuplicatedViews(Tv v) {
        // Only the first queued entry for the view is removed. A download already running for that
        // view is not stopped.
        if(v == null) { return; }
        synchronized ("QUEUE") {
            for (int k = 0; k < queue.size(); k++) {
                SingleDownloader<Tv, Tc> sd = queue.get(k);
                if(v.equals(sd.getView())) {
                    queue.remove(k);
                    return;
                }
            }
        }
    }

    public void startDownload(SingleDownloader<Tv, Tc> sd) {
        if (sd == null) {
            return;
        }
        if (sd.isLoaded()) {
            return;
        } // this downloader is already loaded - ignore it

        // Removing a queued request for the same view first keeps only the newest request per view
        // waiting.
        checkQueueForDuplicatedViews(sd.getView());
        synchronized ("QUEUE") {
            // With 5 loaders already active, a sixth request waits in the queue.
            if (active.size() < getMaxLoaders()) {
                active.add(sd);
                (new loadAvatarTask(sd)).execute(sd.getUri());
            } else {
                queue.add(sd);
            }
        }
    }

    /**
     * Starts at most one queued downloader per call. Each finished task calls this, so each freed
     * slot starts one waiting download.
     */
    public void processQueue() {
        synchronized ("QUEUE") {
            if (queue.size() == 0) {
                return;
            }
        }
        synchronized ("QUEUE") {
            if (active.size() < getMaxLoaders() && queue.size() > 0) {
                SingleDownloader<Tv, Tc> sd = queue.get(0); // move from queue
                queue.remove(0);
                active.add(sd); // to active
                (new loadAvatarTask(sd)).execute(sd.getUri());
            }
        }
    }

    /**
     * Removes an element that is pending download
     * 
     * @param sd
     *            - given single downloader
     * @return true on success, false if no element was found to remove
     */
    public boolean removePendingDownload(SingleDownloader<Tv, Tc> sd) {
        synchronized ("QUEUE") {
            for (int i = 0; i < queue.size(); i++) {
                // Matches with equals; only the first match is removed.
                if (queue.get(i).equals(sd)) {
                    queue.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes an element that is pending download
     * 
     * @param url
     *            - given single downloader URL
     * @return true on success, false if no element was found to remove
     */
    public boolean removePendingDownload(String url) {
        if (url == null) {
            return false;
        }
        synchronized ("QUEUE") {
            for (int i = 0; i < queue.size(); i++) {
                // Removes only the first queued entry with this uri.
                if (url.equals(queue.get(i).getUri())) {
                    queue.remove(i);
                    return true;
                }
            }
        }
        return false;

    }

    public int getMaxLoaders() {
        return maxLoaders;
    }

    public void dumpInfo() {
    }

    /**
     * Async task that runs a single downloader in the background
     * 
     */

    class loadAvatarTask extends GalroroTask<String, Void, Tc> {
        private Tv view;
        private SingleDownloader<Tv, Tc> sd;

        public loadAvatarTask(SingleDownloader<Tv, Tc> sd) {
            this.view = sd.getView();
            this.sd = sd;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... unsued) {
        }
        
        @Override
        protected void onPostExecute(final Tc result) {
            // The result is delivered before the slot is freed and the next queued download
            // starts.
            sd.updateResult(view, result);
            // Remove this loader from the active list
            synchronized ("QUEUE") {
                active.remove(sd);
            }

            // Check if there is anything in the queue. Start next one if we can
            processQueue();

        }

        @Override
        protected Tc doInBackground(String... urls) {
            Thread.currentThread().setName("DownloadTask");
            // urls[0] is the getUri() value passed to execute.
            return sd.getContent(urls[0]);
        }

    }
}

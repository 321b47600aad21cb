/*
 * Runs a DownloadFileTask off the main thread as an AsyncTask, with a new HttpLoader for each run;
 * the execute parameters and the returned string are ignored, and loading state and cancel
 * requests go straight to the wrapped task.
 */
package com.galroro.classes;

import android.content.Context;
import android.os.AsyncTask;

import com.galroro.manager.HttpLoader;
import com.galroro.web.retry.DownloadFileTask;

public class DownloadFileTransferTask extends AsyncTask<String, Void, String> {
    private DownloadFileTask downloadFileTask;
    Context ctx;

    public DownloadFileTransferTask(Context ctx, String updateMessageId, String fromId, FileNameUrl path) {
        super();
        this.ctx = ctx;
        downloadFileTask = new DownloadFileTask(ctx, updateMessageId, fromId, path);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpLoader loader = new HttpLoader();
        return downloadFileTask.tryToSend(loader);
    }

    @Override
    protected void onPostExecute(String msg) {

    }

    public boolean isLoading() {
        return downloadFileTask.isLoading();
    }

    public void setRequestCancel(boolean b) {
        downloadFileTask.setRequestCancel(b);
    }
}

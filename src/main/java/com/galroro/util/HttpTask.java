package com.galroro.util;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks (see GalroroTask): an AsyncTask whose doInBackground runs on a
 * worker thread and whose onPreExecute/onProgressUpdate/onPostExecute run on the main thread.
 */
public abstract class HttpTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{

}

/*
 * Runs jobs scheduled through the Firebase job dispatcher and picks the work from the tag prefix.
 * A "message" job sends a chat message to the server on an AsyncTask and calls jobFinished without
 * rescheduling when it completes. A "msgread" job only logs. Any other prefix returns false, so
 * the dispatcher treats that job as having no pending work. onStopJob asks for a retry whenever a
 * job is stopped.
 */
package com.galroro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.galroro.manager.MessageORMManager;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        boolean rc = false;

        Log.e("job", "3 " + job.getTag());
        // Uses the part before the first underscore: "message_42" gives "message", and a tag with
        // no underscore is used whole.
        switch (job.getTag().split("_")[0]) {
            case "message":
                Log.e("job", "1");
                rc = sendMessage(job);
                break;
            case "msgread":
                Log.e("Job", "msgread");
                rc = true;
                break;
        }

        return rc;
    }

    @Override
    public boolean onStopJob(final JobParameters job) {
        // job to be retried in case of failure
        return true;
    }

    private boolean sendMessage(final JobParameters job) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                Bundle extras = job.getExtras();

                Log.e("messageSend", "mid: " + Integer.toString(extras.getInt("local_id")));

                // The message text and local id are read as strings and the owner id as an int
                // converted to a string, matching the String parameters passed here.
                MessageORMManager.getInstance().sendChatToServer(MyJobService.this, extras.getString("message"), Integer.toString(extras.getInt("owner_id")), extras.getString("local_id"));

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // False tells the dispatcher the job succeeded and needs no reschedule.
                jobFinished(job, false);
            }

        }.execute();
        // True tells the dispatcher the work continues on another thread, which is why
        // onPostExecute calls jobFinished.
        return true;
    }

}

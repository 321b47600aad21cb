// Stand-in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher), which no registry
// serves. FirebaseJobDispatcher makes one of the app's subclasses per run, attaches it to the
// driver's context and calls onStartJob on the main thread.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
	private FirebaseJobDispatcher dispatcher;

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	/** Ends the job; with needsReschedule it runs again after its window start. */
	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		dispatcher.finished((Job) job, needsReschedule);
	}

	void run(FirebaseJobDispatcher dispatcher, Context context, Job job) {
		this.dispatcher = dispatcher;
		attachBaseContext(context);
		if (!onStartJob(job)) {
			dispatcher.finished(job, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

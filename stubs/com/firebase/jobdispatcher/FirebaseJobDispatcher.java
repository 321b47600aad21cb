// Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (Firebase JobDispatcher), which no
// registry serves. Jobs run for real: at the start of their trigger window a Handler on the main
// looper makes the job's JobService and calls onStartJob; a job is pending until jobFinished (or
// onStartJob returned false), and recurring or rescheduled jobs are posted again.
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {
	private static final int SCHEDULE_RESULT_SUCCESS = 0;

	private static final Map<String, Job> pending = new HashMap<>();
	private final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public int schedule(Job job) {
		synchronized (pending) {
			if (pending.containsKey(job.tag) && !job.replaceCurrent) {
				return SCHEDULE_RESULT_SUCCESS;
			}
			pending.put(job.tag, job);
		}
		post(job);
		return SCHEDULE_RESULT_SUCCESS;
	}

	private void post(final Job job) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (pending) {
					if (pending.get(job.tag) != job) {
						return;    // replaced by a later schedule
					}
				}
				try {
					job.service.newInstance().run(FirebaseJobDispatcher.this, driver.context, job);
				} catch (InstantiationException | IllegalAccessException e) {
					Log.e("FirebaseJobDispatcher", "cannot start " + job.service.getName(), e);
					finished(job, false);
				}
			}
		}, job.trigger.windowStart * 1000L);
	}

	void finished(Job job, boolean needsReschedule) {
		if (needsReschedule || job.recurring) {
			post(job);
			return;
		}
		synchronized (pending) {
			if (pending.get(job.tag) == job) {
				pending.remove(job.tag);
			}
		}
	}
}

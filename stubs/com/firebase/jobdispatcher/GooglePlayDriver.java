// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (Firebase JobDispatcher), which no
// registry serves: the driver only carries the context the jobs' services run in.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}
}

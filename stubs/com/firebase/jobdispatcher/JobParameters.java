// Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher), which no
// registry serves: what a running job tells its JobService.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
	String getTag();

	Bundle getExtras();
}

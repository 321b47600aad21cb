/*
 * Finishes every activity registered in the shared static list when the alarm fires.
 */
package com.galroro.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.util.Log;

import java.util.ArrayList;

public class ShutdownUIAlarm extends BroadcastReceiver {
	private static int timeToShutdown = 0;
	protected static ArrayList<Activity> runningActivities = new ArrayList<Activity>();
	static int ActCount=0;
	public static void disableShutdownUi()
	{
		timeToShutdown = 0;
	}
	
	public void onReceive(Context context, Intent intent) {
		Log.i("SipUA:", "in ShutdownUIAlarm onReceive");
		// The list is copied and cleared while holding the lock, and finish is called after the
		// lock is released. Activities registered during finishing therefore go into the emptied
		// list and are not touched by this run.
		ArrayList<Activity> runningActivitiesCopy = new ArrayList<Activity>();
		synchronized ("ShutdownUIAlarmSync") 
		{
		    for(Activity act:ShutdownUIAlarm.runningActivities) {
		    	runningActivitiesCopy.add(act);
		    }
			ShutdownUIAlarm.runningActivities.clear();
		}
		
		if (runningActivitiesCopy.size()>0) {
			// Activities are finished from the end of the copy, so the most recently registered
			// goes first. If one finish fails, the failure is logged and the remaining activities
			// are still finished.
			for(int k=runningActivitiesCopy.size()-1; k>=0; k--) {
				Activity act = runningActivitiesCopy.get(k);
				try {
					act.finish();
				} catch (Exception e) {
					Log.i("SipUA:", "in ShutdownUIAlarm : act.finish() is failed", e);
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Measures wall-clock checkpoints: startProfiling sets both marks, showProfileTime logs
 * milliseconds since the previous mark and advances it. startProfiling must come first, since both
 * marks start null.
 */
package com.galroro.util;

import java.util.Date;

public class GalroroProfiler {
	private Date startProfileTime, prevProfileTime;
	private String tag ="";

	public void startProfiling() {
		startProfiling("");
	}

	public void startProfiling( String tag ) {
		startProfileTime = new Date();
		prevProfileTime = startProfileTime;
		this.tag = tag;
	}

	public void showProfileTime( String title ) {
		Date date = new Date();
		Log.i( "PROFILE", tag + " -- " + title + ": " + (date.getTime() - prevProfileTime.getTime()) + "ms" );
		prevProfileTime = date;
	}

	public void endProfiling( String title ) {
		// Rewinding the previous mark to the start makes the logged figure the total since
		// startProfiling.
		prevProfileTime = startProfileTime;
		showProfileTime( title );
	}
}

// Stand-in for com.firebase.jobdispatcher.Trigger (Firebase JobDispatcher), which no registry
// serves: an execution window in seconds from scheduling.
package com.firebase.jobdispatcher;

public class Trigger {
	final int windowStart;
	final int windowEnd;

	private Trigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	public static Trigger executionWindow(int windowStart, int windowEnd) {
		if (windowStart < 0 || windowEnd < windowStart) {
			throw new IllegalArgumentException("bad execution window " + windowStart + ".." + windowEnd);
		}
		return new Trigger(windowStart, windowEnd);
	}
}

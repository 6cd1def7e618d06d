// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

/** When a job runs: within a window of seconds from now (and, when recurring, every so long). */
public class Trigger {
	final int windowStart;
	final int windowEnd;

	private Trigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	public static Trigger executionWindow(int windowStart, int windowEnd) {
		return new Trigger(windowStart, windowEnd);
	}
}

// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

/** What schedules and cancels the jobs. */
public interface Driver {
	void schedule(Job job);

	void cancelAll();
}

// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

/** The job that runs. */
public class JobParameters {
	private final String tag;

	JobParameters(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

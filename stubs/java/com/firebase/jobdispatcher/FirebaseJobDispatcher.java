// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

/** Builds jobs and hands them to its driver. */
public class FirebaseJobDispatcher {
	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public void mustSchedule(Job job) {
		driver.schedule(job);
	}

	public void cancelAll() {
		driver.cancelAll();
	}
}

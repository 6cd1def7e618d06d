// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

/** How a failed job is retried; a recurring alarm runs it again in any case. */
public class RetryStrategy {
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}

// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** A job: its tag, the service that runs it, when, whether it recurs, and its extras. */
public class Job {
	final String tag;
	final Class<? extends JobService> service;
	final Trigger trigger;
	final boolean recurring;
	final Bundle extras;

	private Job(Builder builder) {
		tag = builder.tag;
		service = builder.service;
		trigger = builder.trigger;
		recurring = builder.recurring;
		extras = builder.extras;
	}

	/**
	 * Lifetime, replacement, retry strategy and constraints are taken but not applied: a job
	 * always replaces one of its tag and runs on its alarm.
	 */
	public static class Builder {
		private String tag;
		private Class<? extends JobService> service;
		private Trigger trigger = Trigger.executionWindow(0, 0);
		private boolean recurring;
		private Bundle extras;

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTrigger(Trigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			return this;
		}

		public Builder setConstraints(int... constraints) {
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}

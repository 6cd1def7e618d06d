// Stand-in for the Firebase job dispatcher (not served): a small replacement that schedules jobs with AlarmManager.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Schedules each job as an alarm that starts its service with the execute action: at the window's
 * end, and for a recurring job again every window's end.
 */
public class GooglePlayDriver implements Driver {
	private static final Map<String, PendingIntent> scheduled = new LinkedHashMap<String, PendingIntent>();
	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void schedule(Job job) {
		Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.service).putExtra(JobService.EXTRA_TAG, job.tag);
		if (job.extras != null) {
			intent.putExtras(job.extras);
		}
		PendingIntent operation = PendingIntent.getService(context, job.tag.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long delay = job.trigger.windowEnd * 1000L;
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (job.recurring) {
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, Math.max(delay, 1000L), operation);
		} else {
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, operation);
		}
		synchronized (scheduled) {
			scheduled.put(job.tag, operation);
		}
	}

	@Override
	public void cancelAll() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		synchronized (scheduled) {
			for (PendingIntent operation : scheduled.values()) {
				alarms.cancel(operation);
			}
			scheduled.clear();
		}
	}
}

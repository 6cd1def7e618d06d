/*
 * Starts, stops or reconnects the UPNS push service in response to boot, package-replace, screen
 * and user-present broadcasts and to package-scoped START, STOP and RESTART actions. Nothing
 * happens unless a config exists and its push type is non-empty and not "GCM". The start paths
 * cancel and reschedule a recurring FirebaseJobDispatcher job tagged "UPNS". Stop cancels that job
 * and clears the static dispatcher shared by all receiver instances in the process. The persisted
 * PUSH_SERVICE_STOPPED flag ("Y"/"N") lets RESTART skip reconnecting after an explicit stop.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttException;

public class ServiceHandleReceiver extends BroadcastReceiver {
	static final String JOB_TAG = "UPNS";

	@Override
	public void onReceive(Context context, Intent intent) {
		PushConfigInfo configInfo = PushHandler.getInstance().getPushConfigInfo(context);
		// The default execution window runs from KEEP_ALIVE_INTERVAL seconds to 60 seconds beyond
		// it.
		int startWindow = PushConstants.KEEP_ALIVE_INTERVAL;
		int endWindow = startWindow + 60;

			if (null != configInfo) {
				if (!(TextUtils.isEmpty(configInfo.getPushType())) && (!configInfo.getPushType().equals("GCM"))) {
					try {
						// A restart interval of "300" gives a window of 300–360 seconds. A null or
						// non-numeric value falls back to the default.
						startWindow = Integer.parseInt(configInfo.getUpnsRestartInterval());
					} catch (Exception e) {
						startWindow = PushConstants.KEEP_ALIVE_INTERVAL;
					}

					endWindow = startWindow + 60;

					try {
						// The log call sits in its own try block so that a logging failure cannot
						// stop the dispatch below.
						Logger.e(intent.getAction().toString());
					} catch (Exception e) {

					}

					if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
							|| intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
						PushLog.i(ServiceHandleReceiver.class.getSimpleName(),
								"[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");
						// Clears the stopped flag so that later RESTART broadcasts are allowed to
						// reconnect.
						PushUtils.setStringToStorage("PUSH_SERVICE_STOPPED", "N", context);

						UPNSJobService upnsJobService = UPNSJobService.getInstance();
						upnsJobService.actionStart(context, intent);

						FirebaseJobDispatcher dispatcher;
						// A cached dispatcher is reused after cancelling all of its jobs. A fresh
						// one, created on first use or after a stop, skips the cancel.
						if(jobDispatcher!=null){
							dispatcher = jobDispatcher;
							dispatcher.cancelAll();
						}else{
							dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
							jobDispatcher = dispatcher;
						}


						Bundle myExtrasBundle = new Bundle();
						myExtrasBundle.putString("ACTION", ".START_PUSHSERVICE");

						// The job recurs and runs UPNSJobService. It replaces any current job with
						// the same tag, retries with exponential backoff, and carries
						// ".START_PUSHSERVICE" in its extras.
						Job myJob = dispatcher.newJobBuilder()
								.setTag(JOB_TAG)
								.setRecurring(true)
								.setService(UPNSJobService.class)
								.setLifetime(2)
								.setTrigger(Trigger.executionWindow(startWindow, endWindow))
								.setReplaceCurrent(true)
								.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
								.setConstraints(new int[]{2})
								.setExtras(myExtrasBundle)
								.build();

						// mustSchedule throws when scheduling fails, and no code in this receiver
						// catches that exception.
						dispatcher.mustSchedule(myJob);
					} else if (intent.getAction().equals("android.intent.action.USER_PRESENT")
							|| intent.getAction().equals("android.intent.action.SCREEN_OFF")
							|| intent.getAction().equals("android.intent.action.SCREEN_ON")) {

						// Unlike the RESTART branch, this path reconnects without checking
						// PUSH_SERVICE_STOPPED.
						PushLog.i(ServiceHandleReceiver.class.getSimpleName(),
								"[ServiceHandleReceiver] USER_PRESENT Intent received!");

						Bundle myExtrasBundle = new Bundle();
						myExtrasBundle.putString("ACTION", ".RESTART_PUSHSERVICE");
						UPNSJobService upnsJobService = new UPNSJobService();
						upnsJobService.actionReconnect(context);
					}else if (intent.getAction().equals(context.getPackageName() + ".START_PUSHSERVICE")) {
						PushLog.i(ServiceHandleReceiver.class.getSimpleName(),
								"[ServiceHandleReceiver] ACTION_START_PUSHSERVICE Intent received!");
						PushUtils.setStringToStorage("PUSH_SERVICE_STOPPED", "N", context);

						UPNSJobService upnsJobService = UPNSJobService.getInstance();
						upnsJobService.actionStart(context, intent);

						FirebaseJobDispatcher dispatcher;
						if(jobDispatcher!=null){
							dispatcher = jobDispatcher;
							dispatcher.cancelAll();
						}else{
							dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
							jobDispatcher = dispatcher;
						}


						// Uses the same job settings as the boot branch but attaches no extras
						// bundle.
						Job.Builder builder = dispatcher.newJobBuilder()
								.setTag(JOB_TAG)
								.setRecurring(true)
								.setLifetime(2)
								.setService(UPNSJobService.class)
								.setTrigger(Trigger.executionWindow(startWindow, endWindow))
								.setReplaceCurrent(true)
								.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
								.setConstraints(new int[]{2});

						dispatcher.mustSchedule(builder.build());
					} else if (intent.getAction().equals(context.getPackageName()+ ".STOP_PUSHSERVICE")) {
						PushLog.i(ServiceHandleReceiver.class.getSimpleName(),
								"[ServiceHandleReceiver] Stop Intent received!");
						// The "Y" flag is stored before stopping, so any later RESTART returns
						// early.
						PushUtils.setStringToStorage("PUSH_SERVICE_STOPPED", "Y", context);
						try {
							// A stop failure is only printed, and job cancellation still proceeds
							// afterwards.
							UPNSJobService.stop();
						} catch (MqttException e) {
							e.printStackTrace();
						}

						FirebaseJobDispatcher dispatcher;
						if(jobDispatcher!=null){
							dispatcher = jobDispatcher;
						}else{
							Logger.e("stop");
							dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
							jobDispatcher = dispatcher;
						}
						// Cancelling and then nulling the dispatcher means the next start builds a
						// new dispatcher and skips its cancel step.
						dispatcher.cancelAll();
						jobDispatcher = null;
					} else if (intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {
						PushLog.i(ServiceHandleReceiver.class.getSimpleName(),
								"[ServiceHandleReceiver] Reconnect Intent received!");

						// stopPushService is kept in storage, so a process started again later still skips the reconnect
						if("Y".equals(PushUtils.getStringFromStorage("PUSH_SERVICE_STOPPED", context))){
							return;
						}
						UPNSJobService upns = UPNSJobService.getInstance();
						upns.actionReconnect(context);
					}
				}
		}
	}

	/**
	 * This static field is shared by every receiver instance in the process and is lost when the
	 * process ends.
	 */
	private static FirebaseJobDispatcher jobDispatcher;

}

/*
 * Opens HiddenMenuActivity in a fresh task when the SECRET_CODE broadcast arrives with host
 * 180021; any other action or host is only logged.
 */
package com.landario.hiddenmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landario.smartone.Log;

public class HiddenMenuReceiver extends BroadcastReceiver {
	 private static final String SECRET_CODE ="android.provider.Telephony.SECRET_CODE";
	 private static final String SECRET_HOST ="180021";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("action="+action);
		if (action.equals(SECRET_CODE)) {
			// The data Uri is read only after the action matches.
			String host = intent.getData().getHost();
			Log.i("host="+host);
			if (host.equals(SECRET_HOST)) {
				Intent hi = new Intent(context, HiddenMenuActivity.class);
				// NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
				// empties that task first.
				hi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(hi);
			}
		}
	}
}

/*
 * Acts as the launch activity. It enables WebView debugging on debuggable builds and closes itself
 * when it is not the root of its task, so a running task is not restarted. Otherwise it runs the
 * library's app initialization, applies the system language and country, and loads the hidden-menu
 * log flag from preferences.
 */
package com.landario.smartone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.landario.hiddenmenu.HiddenMenuActivity;

import m.client.android.library.core.common.CommonLibHandler;

@SuppressLint("NewApi")
public class Startup extends Activity {
	private final boolean TEMP_NOTICE = false; 
	private CommonLibHandler commLibHandle = CommonLibHandler.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		super.onCreate(savedInstanceState);

		// A non-root instance means the task already exists, so it finishes before initialization
		// runs twice.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		nextStep();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void nextStep() {
		commLibHandle.processAppInit(Startup.this);
		// A failure while applying the locale is printed and ignored, so startup still reaches the
		// log flag.
		try {
			String systemLocale = m.client.android.library.core.utils.Utils.getSystemLocale(this, "language");
			String systemCountry = m.client.android.library.core.utils.Utils.getSystemLocale(this, "country");
			m.client.android.library.core.utils.Utils.setLocale(this, systemLocale, systemCountry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The flag defaults to false when no preference has been saved.
		HiddenMenuActivity.USE_LOG_ENABLED = this.getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).getBoolean("log_enabled", false);
	}
}

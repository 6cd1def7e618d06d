/*
 * Shows a page whose url and title come from the activity's parameter string, inside a
 * JavaScript-enabled WebView with a three-tab bottom bar. Links load inside the same WebView, and
 * JavaScript alert and confirm calls appear as native dialogs. The scene tab follows the
 * setModeName setting. setBottomButton reads it at creation and again when a broadcast with action
 * package name plus ".setModeName" arrives, and onClick uses the cached value to block scene
 * selection in away or stay mode.
 */
package com.landario.smartone.implementation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landario.smartone.Log;
import com.landario.smartone.R;
import com.landario.smartone.ble.Utils;
import com.landario.smartone.ui.popup.Popup;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;

public class CustomWebViewActivity extends AbstractActivity implements View.OnClickListener {

	public WebView mWebView = null;
	/**
	 * Cached by setBottomButton and read by onClick. Because of getConfigString's empty-string
	 * default it holds "" rather than null when the setting is missing.
	 */
	private String mSceneMode;

	private RelativeLayout mTabHome;
	private RelativeLayout mTabScene;
	private RelativeLayout mTabSettings;
	private ImageButton mButtonHome;
	private Button mButtonScene;
	private ImageButton mButtonSettings;
	private TextView mTextScene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_webview);

		setActivityOrientation();

		Parameters params = null;
		params = new Parameters(getParamsString());

		String connectURL = (String) params.getParam("url", "UTF-8");
		String sTitle = (String) params.getParam("title", "UTF-8");
		Log.i("connectURL = " + connectURL);
		Log.i("sTitle = " + sTitle);

		TextView title = findViewById(R.id.head_Title);
		title.setText(sTitle);
		mWebView = findViewById(R.id.customWebView);
		mWebView.setWebViewClient(new customWebViewClient());
		mWebView.setWebChromeClient(new customWebChromeClient());
		// Core settings are applied first, then zoom is enabled, and only after that does the page
		// load start.
		configureWebSetting();

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.loadUrl(connectURL);

		mButtonHome = findViewById(R.id.btn_tab_home);
		mButtonHome.setOnClickListener(this);
		mTabHome = findViewById(R.id.rl_tab_home);
		mTabHome.setOnClickListener(this);

		mButtonScene = findViewById(R.id.btn_tab_scene);
		mButtonScene.setOnClickListener(this);
		mTabScene = findViewById(R.id.rl_tab_scene);
		mTabScene.setOnClickListener(this);

		mButtonSettings = findViewById(R.id.btn_tab_settings);
		mButtonSettings.setOnClickListener(this);
		mTabSettings = findViewById(R.id.rl_tab_settings);
		mTabSettings.setOnClickListener(this);

		mTextScene = findViewById(R.id.tv_tab_scene);

		// This must run after mButtonScene and mTextScene are looked up, because it sets their
		// background and label.
		setBottomButton();

		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".setModeName");
		// Registered here and unregistered in onDestroy. Both calls must stay paired, or the
		// receiver leaks or unregistering fails.
		registerReceiver(mReceiver, intentFilter);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSetting() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// LOAD_NO_CACHE makes pages load from the network instead of the cache, even though app
		// cache is enabled.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	public class customWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("url="+url);
			// Every navigation is loaded in this WebView itself. Returning true stops the system
			// from handing the URL to another app.
			view.loadUrl(url);
			return true;
		}
	}

	public class customWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The dialog cannot be cancelled, so the page's alert call stays blocked until OK
			// calls result.confirm().
			new AlertDialog.Builder(CustomWebViewActivity.this)
					.setTitle("Notification")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							}).setCancelable(false).create().show();

			// Returning true tells the WebView the app has shown the dialog and will resolve the
			// result.
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK resolves the page's confirm() as true and Cancel as false. Non-cancelable, so one
			// of the two buttons must resolve it.
			new AlertDialog.Builder(CustomWebViewActivity.this)
					.setTitle("Notification")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.cancel();
								}
							})
					.setCancelable(false)
					.create()
					.show();

			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps back in the WebView history while there is history. Other keys, and Back
		// with no history, are handled by the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			Log.i("goBack()");
			return true;
		}
		Log.i("onKeyDown Not canGoBack");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * These library callbacks have empty bodies, so errors, restores and data requests routed here
	 * do nothing.
	 */
	@Override
	public void handlingError(String receiveContext, String errorInfo, String method, String err, NetReqOptions options) {
	}
	@Override
	public void onRestoreActivity(Parameters parameters) {
	}
	@Override
	public void requestData(String url, String methodName, DataHandler callBackHandler, NetReqOptions options) {
	}
	@Override
	public void responseData(int requestCode, String error, String responseObj, String method, NetReqOptions options) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Runs on the main thread and simply refreshes the scene tab from the stored setting.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("action=" + action);

			if (action.equals(context.getPackageName() + ".setModeName")) {
				setBottomButton();
			}
		}
	};

	@Override
	public void onClick(View view) {
		Parameters param = new Parameters();

		switch (view.getId()) {
			case R.id.btn_tab_home:
			case R.id.rl_tab_home:
				// Home opens the main activity with CLEAR_TOP, while the scene and settings tabs
				// use NO_HISTORY.
				param.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_home_01_01.html");
				param.putParam("ORIENT_TYPE", "PORT");
				int cmdHome = CommonLibUtil.getActionType("CLEAR_TOP");
				Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, cmdHome, CustomWebViewActivity.this, "DEFALUT", param);
				break;

			case R.id.btn_tab_scene:
			case R.id.rl_tab_scene:
				// Scene selection is blocked while away or stay mode is active
				if (mSceneMode.equals("away_mode") || mSceneMode.equals("stay_mode")) {
					// The popup callback is empty, so dismissing it only closes the message and no
					// navigation happens.
					Popup.message(CustomWebViewActivity.this, null, getString(R.string.scene_mode_alert), new Popup.DialogCallBack() {
						@Override
						public void callback(int selected) {
						}
					});
				} else {
					param.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_mode_02_01.html");
					param.putParam("ORIENT_TYPE", "PORT");
					int cmdPairingMode = CommonLibUtil.getActionType("NO_HISTORY");
					Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, cmdPairingMode, CustomWebViewActivity.this, "DEFALUT", param);
				}
				break;

			case R.id.btn_tab_settings:
			case R.id.rl_tab_settings:
				param.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_apps_00_01.html");
				param.putParam("ORIENT_TYPE", "PORT");
				int cmdSettings = CommonLibUtil.getActionType("NO_HISTORY");
				Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, cmdSettings, CustomWebViewActivity.this, "DEFALUT", param);
				break;
		}
	}

	/**
	 * Behaves like the Back key: it steps back in page history first, and falls back to the
	 * activity's back press when there is no history.
	 */
	public void onCloseBtnClick(View target) {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			onBackPressed();
		}
	}

	private void setBottomButton() {
		// For example, "away_mode" shows the away drawable with "Away", "stay_mode" shows "Stay",
		// and any other value, including "", shows the none drawable with an empty label.
		mSceneMode = Utils.getConfigString(CustomWebViewActivity.this, "setModeName");
		Log.d("mode=" + mSceneMode);

		if (mSceneMode.equals("away_mode")) {
			mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_away);
			mTextScene.setText("Away");
		} else if (mSceneMode.equals("stay_mode")) {
			mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_stay);
			mTextScene.setText("Stay");
		} else {
			mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_none);
			mTextScene.setText("");
		}
	}

	@Override
	public void onApplicationWillTerminate() {}
	@Override
	public void onFinishedCaptureView() {}
}

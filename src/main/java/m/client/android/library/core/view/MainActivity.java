/*
 * Hosts one web-page screen: onCreate builds a view flipper of MPWebView pages above an optional
 * bottom bar and loads the launch URL taken from mParams. Native events reach the page as
 * "javascript:" URLs loaded into the current web view, calling page functions such as onResume,
 * onKey or a callback whose name is stored in the parameters. In old-version mode, lifecycle hooks
 * are also forwarded by reflection to an extension class named in CommonLibHandler.
 * onActivityResult turns camera, picker, crop and voice results into JSON, moving or scanning
 * files first; the photo and movie scanner clients share the msc field.
 */
package m.client.android.library.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbstractActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
	
	private String CLASS_TAG = "MainActivity";
	/**
	 * Process-wide singleton; onActivityResult fetches it again from getInstance() before reading
	 * the back parameter.
	 */
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	/** Script URL loaded when the media scan finishes */
	private String takeMidea_jsonStr = "";
	/** Path of the scanned media */
	private String takeMidea_path = "";	
	/** true until the media scan receiver has been registered */
	private boolean mScanning_set = true;
	/** Media scanning in progress */
	private boolean mScanning		 = false;
	
	/**
	 * When true, onCreate leaves the activity's own theme in place instead of applying the light
	 * no-title theme; it must be set before onCreate reads it.
	 */
	protected boolean mTransparentMode = false;
	protected String mHostExceptforSsl= null;	//host excepted from SSL checks
	private boolean mIsExceptforSsl=false;		//whether the target URL is on the excepted host
	
	private LoadingProgressDialog loadingProgressDialog = null;
	private FrameLayout stackLayout = null;
	private RelativeLayout mainLayout = null;
	private ViewFlipper subViewFlipper = null;
	private ImageView fakeImgView = null;
	private LinearLayout bottomLayout = null;
	private MPWebView currentMPWebView = null;
	/**
	 * Set by onUserLeaveHint when the user leaves without an in-app move; onRestart clears it and
	 * calls the page's onResume() only while it is set.
	 */
	private boolean isActInBackground = false;
	private String userAgentString = "";
	/**
	 * Kept as text but parsed with Integer.parseInt in getStack2JSON, so ACTION_TYPE must be
	 * numeric text; the default is "0".
	 */
	public String actionType = "0";
	/**
	 * Passed to CommonLibUtil.activityAnimation at the end of onCreate; ANI_TYPE replaces it when
	 * that parameter is present.
	 */
	public String animationType = "DEFAULT";

	/**
	 * Extension class and its instance, created on first use by invokeDynamicClassMethod in
	 * old-version mode and reused by later hook calls.
	 */
	private Class<?> klass = null;
	private Object extWNInterface = null;
	/**
	 * Millisecond timestamp taken when the activity object is built; resetElapsedTime replaces it,
	 * and getElapsedTime returns the stored time, not a difference.
	 */
	private long m_lElapsedTime = System.currentTimeMillis();

	/**
	 * Optional handler set through setEventHandler; onUserInteraction sends it a message with what
	 * 0 and obj "onUserInteraction".
	 */
	private Handler mEventHandler = null;

	/**
	 * Records the host in mHostExceptforSsl and returns true in every case; onCreate later
	 * compares the launch URL's host with it through checkExceptForSsl.
	 */
	protected boolean allowsAnyHTTPSCertificateForHost(String host){
		
		mHostExceptforSsl = host;
		return true;
	}
	
	/**
	 * Returns true only when a host has been recorded and the URL's host equals it with case
	 * ignored; with no recorded host the result is false.
	 */
	private boolean checkExceptForSsl(String originalURL){
		boolean _checkExceptForSsl = false;
		
		if(!TextUtils.isEmpty(mHostExceptforSsl))
		{
			String host = Uri.parse(originalURL).getHost();
			if(mHostExceptforSsl.equalsIgnoreCase(host)){
				_checkExceptForSsl = true;
			}
		}
		
		return _checkExceptForSsl;
	}

	/**
	 * Escapes a value for a single-quoted JavaScript string: JSONObject.quote escapes backslashes,
	 * double quotes and control characters and wraps the text in double quotes, the two outer
	 * quotes are cut off, then each single quote gets a backslash. Example: it's "ok" becomes
	 * it\'s \"ok\".
	 */
	private String quoteForScript(String value){
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the shared loading indicator at once; onStop and onRestart hide it again.
		CommonLibUtil.showLoadingProgress(this);
		// The default theme is used only when no user theme is configured and transparent mode is
		// off; setTheme has to run before any view is set as content.
		if(!CommonLibHandler.getInstance().getIsUserTheme() && !mTransparentMode) {
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}

		PLog.v(CLASS_TAG, "-- onCreate() [" + (String)mParams.getParam("TARGET_URL") + "]");
		PLog.v(CLASS_TAG, "-- onCreate() intent getData[" + this.getIntent().getDataString() + "]");

		// Decided once per creation from TARGET_URL and handed to the WNInterfaceManager built
		// below.
		mIsExceptforSsl = checkExceptForSsl((String)mParams.getParam("TARGET_URL"));
		// Window features must be requested before setContentView, which runs later here or in
		// showDiaplayStackInfo.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	   	// Cleared so the screen counts as in front; onUserLeaveHint and onRestart read it to tell
	   	// an in-app move from leaving the app.
	   	commHandle.willMoveOtherActivity = false;
		currentMPWebView = null;
		if(mParams.getParam("ACTION_TYPE")!=null){
			actionType = (String)mParams.getParam("ACTION_TYPE");
		}
		try {

			CommonLibUtil.setOrientation(this, (String)mParams.getParam("ORIENT_TYPE"));

			mainLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams mainLayoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mainLayout.setLayoutParams(mainLayoutParam);
			// A bottom bar exists only for a positive configured height; it is pinned to the
			// parent bottom and given id 0xf000 so the flipper can be placed above it by that id.
			if (commHandle.g_nBottomHeight > 0) {
				bottomLayout = new LinearLayout(this);
				bottomLayout.setId(0xf000);
				RelativeLayout.LayoutParams bottomLayoutParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						commHandle.g_nBottomHeight);
				bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomLayout.setLayoutParams(bottomLayoutParam);
				mainLayout.addView(bottomLayout);
			}
			// The flipper fills the remaining space; without a bottom bar it covers the whole
			// layout.
			subViewFlipper = new ViewFlipper(this);
			RelativeLayout.LayoutParams subViewFlipperLayoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			if (bottomLayout != null) {
				subViewFlipperLayoutParam.addRule(
						RelativeLayout.ABOVE, bottomLayout.getId());
			}
			subViewFlipper.setLayoutParams(subViewFlipperLayoutParam);
			mainLayout.addView(subViewFlipper);

			// First page: named after TARGET_URL, seeded with PARAMETERS and registered as current
			// before its interface manager is built, so getCurrentMPWebView already finds it.
			MPWebView mpWebView = new MPWebView(this);
			mpWebView.setName((String) mParams.getParam("TARGET_URL"));
			mpWebView.initParameters((String) mParams.getParam("PARAMETERS"));
			FrameLayout.LayoutParams mpWebViewLayoutParam = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mpWebView.setLayoutParams(mpWebViewLayoutParam);
			setCurrentMPWebView(mpWebView);
			// The bridge is exposed under the name "Native", which the scripts built in
			// onReceivedError call.
			mpWebView.setWNInterfaceManager(new WNInterfaceManager(
					"Native", this, mpWebView, false, mIsExceptforSsl));
			// Appends the configured suffix to the default user agent and keeps the result for
			// getUserAgentString.
			mpWebView.getSettings().setUserAgentString(
					mpWebView.getSettings().getUserAgentString() +
							CommonLibHandler.getInstance().g_strAddUserAgent);
			setUserAgentString(mpWebView.getSettings().getUserAgentString());
			// Loading starts before the view is attached to the flipper.
			processingStart(mpWebView);


			// With no fake image view yet, the load status is set to initial, the web view becomes
			// the flipper's first child and an empty ImageView is made; otherwise the status is
			// set to normal and the new web view is not added to the flipper here.
			if (fakeImgView == null) {
				commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT;
				subViewFlipper.addView(mpWebView);
				fakeImgView = new ImageView(this);
			} else {
				commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL;
			}

			// With stack info display on, the content becomes an overlay frame wrapping
			// mainLayout; otherwise mainLayout is set directly.
			if (commHandle.g_bIsDiaplayStackInfo) {
				showDiaplayStackInfo();
			} else {
				setContentView(mainLayout);
			}

		} catch (Exception e) {
			// A failure while building the layout is only logged, so the activity goes on with
			// whatever views were built.
			PLog.printTrace(e);
		}
		
		// Extension hook runs after layout setup and does nothing outside old-version mode.
		invokeDynamicClassMethod("onExtendCreate", null);
		
		if(mParams.getParam("ANI_TYPE")!=null){
			animationType = (String)mParams.getParam("ANI_TYPE");
		}
		
		// The transition animation is applied last, after ANI_TYPE has been read.
		CommonLibUtil.activityAnimation(animationType,this);

	}

	/**
	 * Turns on hardware acceleration on API 11 and above in one of two ways: a global "hardware"
	 * setting sets the window flag and a hardware layer on the web view; otherwise the window flag
	 * and the view's own flag are set only when PARAMETERS contains
	 * __HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y. Other cases leave acceleration as it is.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setHardwareAccelerate(MPWebView wv) {
		if (Build.VERSION.SDK_INT < 11) {
			PLog.w(CLASS_TAG, "Not supported android version " + Build.VERSION.SDK_INT);
			return;
		} else {
			
				if(CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware")){
					// 16777216 is 1 << 24; passing it as both flags and mask changes only that
					// bit.
					getWindow().setFlags(16777216, 16777216);
					wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}else{
					if((String)mParams.getParam("PARAMETERS") != null){
						
						String param = (String)mParams.getParam("PARAMETERS");
						if(!param.isEmpty()){
							// A plain substring test on the raw parameter text, e.g.
							// "a=1&__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y" matches.
							if(param.contains("__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y")){
								getWindow().setFlags(16777216, 16777216);
								wv.setHwAccelerateFlag(true);
								return;
							}
							
						}
						
					}
				}
			
		}
	}
	
	//stack info overlay
	private LinearLayout layout;
	private TextView tv;

	/**
	 * Builds an overlay for the activity history: mainLayout is wrapped in a FrameLayout with a
	 * bottom-aligned transparent column holding a close label and a scrollable text view; tapping
	 * the label only hides the column, and onResume shows it again.
	 */
	private void showDiaplayStackInfo() {

		stackLayout = new FrameLayout(this);
		FrameLayout.LayoutParams stackLayoutParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		stackLayout.setLayoutParams(stackLayoutParam);
		stackLayout.addView(mainLayout);

		layout = new LinearLayout(this);
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParam);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.BOTTOM);
		layout.setBackgroundColor(Color.TRANSPARENT);

		tv = new TextView(this);
		FrameLayout.LayoutParams tvParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tvParam);
		// Lets the text scroll when the history is longer than the capped height.
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setBackgroundColor(Color.parseColor("#c0ffffff"));
		// Capped at half the screen height known at creation; later updates of nLCD_H in
		// onConfigurationChanged do not resize it.
		tv.setMaxHeight(nLCD_H / 2);

		// close button
		TextView btn = new TextView(this);
		// Full width and 70 pixels high.
		FrameLayout.LayoutParams btnParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 70);
		btn.setLayoutParams(btnParam);
		btn.setTextColor(Color.parseColor("#ffffff"));
		btn.setText("\ud655\uc778");
		btn.setBackgroundColor(Color.parseColor("#c0000000"));
		btn.setGravity(Gravity.CENTER);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout.setVisibility(View.INVISIBLE);
			}
		});

		layout.addView(btn);
		layout.addView(tv);

		stackLayout.addView(layout);
		setContentView(stackLayout);

		// Fills the text right away; displayStackInfo can be called again later to refresh it.
		displayStackInfo();
	}

	public void setUserAgentString(String userAgentString) {
		this.userAgentString = userAgentString;
	}

	public String getUserAgentString() {
		return userAgentString;
	}

	public void setEventHandler(Handler eventHandler) {
		mEventHandler = eventHandler;
	}


	public LinearLayout getBottomLayout(){return bottomLayout;}
	
	/**
	 * Wraps a bitmap in a full-size ImageView and stores it as fakeImgView, which decides the
	 * branch onCreate takes for page setup.
	 */
	private void makeFakeViewImage(Bitmap image){
		fakeImgView = new ImageView(this);
		FrameLayout.LayoutParams imgViewParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		fakeImgView.setLayoutParams(imgViewParam);
		fakeImgView.setImageBitmap(image);		
	}

	/**
	 * Loads the target page into the given web view: hardware acceleration is set first, the URL
	 * comes from TARGET_URL or, when that is missing, from the top activity's screenName if it is
	 * a MainActivity, and remote URLs get PARAMETERS appended as a query string.
	 */
	private void processingStart(MPWebView mpWebView){
		
		PLog.i(CLASS_TAG, "-- Orientation type["+(String)mParams.getParam("ORIENT_TYPE")+"]");
		PLog.i(CLASS_TAG, "-- Will Load Page[" + (String)mParams.getParam("TARGET_URL")+ "], Parameter["+mParams.getParamString()+"]");
		
		setHardwareAccelerate(mpWebView);
		
		String url = (String)mParams.getParam("TARGET_URL");
		if(url == null)
		{
			// Fallback for a missing TARGET_URL; url has to be non-null by the startsWith checks
			// below.
			Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
			
			if(activity instanceof MainActivity){
				url = ((MainActivity)activity).screenName;
			}
		}
		
		// Only http and https addresses get parameters appended; any other address is loaded as
		// TARGET_URL unchanged.
		if(url.startsWith("http://") || url.startsWith("https://"))
		{
			try{
				// PARAMETERS is read from a Parameters rebuilt from mParams' string form; e.g.
				// page.html with PARAMETERS "a=1" loads page.html?a=1.
				Parameters p = new Parameters(mParams.getParamString());
				String param = (String)p.getParam("PARAMETERS");
				
				PLog.i(CLASS_TAG, "-- Will Load Remoe Page [" + (String)mParams.getParam("TARGET_URL")+ "?"+param);
				
				if(param != null)
				{
					mpWebView.setFilePath(url);
					mpWebView.getWNInterfaceManager().loadWebpage((String)mParams.getParam("TARGET_URL")+"?"+(String)p.getParam("PARAMETERS"));
				}
				else
				{
					mpWebView.setFilePath(url);
					mpWebView.getWNInterfaceManager().loadWebpage((String)mParams.getParam("TARGET_URL"));
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}	
		}
		else
		{
			mpWebView.setFilePath(url);
			mpWebView.getWNInterfaceManager().loadWebpage((String)mParams.getParam("TARGET_URL"));			
		}		
	}

	/**
	 * Stops cookie syncing while paused; onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PLog.i(CLASS_TAG, "-- onPause() [" + (String)mParams.getParam("TARGET_URL") + "]");
		
		CookieSyncManager.getInstance().stopSync();
		
		invokeDynamicClassMethod("onExtendPause", null);
	}

	/**
	 * Runs the extension hook and then hides the loading indicator shown in onCreate.
	 */
	@Override
	protected void onStop() {
		super.onStop();			
		PLog.i(CLASS_TAG, "-- onStop() [" + (String)mParams.getParam("TARGET_URL") + "]");
		
		invokeDynamicClassMethod("onExtendStop", null);
		
		CommonLibUtil.hideLoadingProgress(this);
	}

	/**
	 * Back in front: clears willMoveOtherActivity, restarts cookie sync, shows the stack overlay
	 * again if enabled, removes any loading dialog held by the history manager and runs the
	 * extension hook.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		commHandle.willMoveOtherActivity = false;

		PLog.i(CLASS_TAG, "-- onResume() [" + (String) mParams.getParam("TARGET_URL") + "]");
		
		CookieSyncManager.getInstance().startSync();
		
		if(commHandle.g_bIsDiaplayStackInfo){
			if(layout!=null){
				layout.setVisibility(View.VISIBLE);
			}
		}

		ActivityHistoryManager.getInstance().removeLoadingDialog();

		invokeDynamicClassMethod("onExtendResume", null);
	}

	/**
	 * CookieSyncManager.createInstance has to run before getInstance is used in onResume and
	 * onPause, and onStart comes before both.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		PLog.i(CLASS_TAG, "-- onStart() [" + (String)mParams.getParam("TARGET_URL") + "]");
		CookieSyncManager.createInstance(this);
		
		invokeDynamicClassMethod("onExtendStart", null);
	}



	/**
	 * Calls the page's onResume() only when the app was left through onUserLeaveHint and no in-app
	 * move is pending; the flag is cleared so this fires once per return.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		PLog.i(CLASS_TAG, "-- onRestart() [" + (String)mParams.getParam("TARGET_URL") + "]");

		PLog.i(CLASS_TAG, "-- onRestart() intent STR1[" + this.getIntent().getStringExtra("STR1") + "]");
		PLog.i(CLASS_TAG, "-- onRestart() intent STR2[" + this.getIntent().getStringExtra("STR2") + "]");
		PLog.i(CLASS_TAG, "-- onRestart() intent getData[" + this.getIntent().getDataString() + "]");

		if(!commHandle.willMoveOtherActivity){
			if(isActInBackground) {
				isActInBackground = false;
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl("javascript:onResume();");
					}
				});
			}
		}

		invokeDynamicClassMethod("onExtendRestart", null);

		CommonLibUtil.hideLoadingProgress(this);
	}

	/**
	 * Runs the extension hook with the new intent; when it reports true and the shared handler has
	 * no application context, the context is set again, mParams is replaced by the intent's PARAMS
	 * extra and the page is loaded again into the current web view.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		PLog.i(CLASS_TAG, "-- onNewIntent() [" + (String)mParams.getParam("TARGET_URL") + "]");

		// Outside old-version mode the hook returns true without calling anything.
		boolean status = invokeDynamicClassMethod("onExtendNewIntent", intent);

		if(status){
			if(commHandle.getApplicationContext()==null){
				commHandle.setApplicationContext(getApplicationContext());
				mParams = (Parameters) intent.getSerializableExtra("PARAMS");
				PLog.i(CLASS_TAG, "-- onNewIntent Load URL[" + (String)mParams.getParam("TARGET_URL")+ "]");

				processingStart(getCurrentWebView());
			}
		}
	}

	/**
	 * Unless the app itself is moving to another activity, marks the screen as backgrounded and
	 * calls the page's onPause() on the UI thread.
	 */
	@Override
	protected void onUserLeaveHint() {

		PLog.i(CLASS_TAG, "-- onUserLeaveHint[" + (String)mParams.getParam("TARGET_URL") + "]");

		if (!commHandle.willMoveOtherActivity) {
			isActInBackground = true;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();");
				}
			});
		}

		invokeDynamicClassMethod("onExtendUserLeaveHint", null);

	}

	/**
	 * Calls onDestroyPage() on every MPWebView in the flipper, unregisters the scan receiver if
	 * mediaScanner_init registered it, runs the extension hook, clears the cache and calls super
	 * last.
	 */
	@Override
	protected void onDestroy() {
		
		PLog.i(CLASS_TAG, "-- onDestroy() ["+ (String)mParams.getParam("TARGET_URL") + "]");	
		
		CookieSyncManager.getInstance().stopSync();

		// onDestroy runs on the UI thread, so runOnUiThread executes the loop right away rather
		// than queuing it.
		runOnUiThread(new Runnable() {
			public void run() {
				ViewFlipper subVF = getSubViewFlipper();
				for (int i = 0; i < subVF.getChildCount(); i++) {
					View v = subVF.getChildAt(i);
					if (v instanceof MPWebView) {
						MPWebView wv = (MPWebView) v;
						PLog.i(CLASS_TAG, "-- javascript:onDestroyPage(); ["+ wv.getName() + "]");
						wv.loadUrl("javascript:onDestroyPage();");
					}
				}
			}
		});
		
		

		// media scanner 해제
		if(!mScanning_set){
			// Only reached after mediaScanner_init registered mScanReceiver; the scanning dialog
			// is closed before the receiver is unregistered, and the flag check keeps
			// unregisterReceiver from being called for a receiver never registered, which would
			// throw.
			if(mScanningProgressDialog != null){
				mScanningProgressDialog.dismiss();
				mScanningProgressDialog.cancel();
			}
			unregisterReceiver(mScanReceiver);
		}
		
		invokeDynamicClassMethod("onExtendDestroy", null);

		// The cache is cleared through the application context on every destroy.
		Utils.clearCache(this.getApplicationContext());

		super.onDestroy();
	}

	/**
	 * Forces the saved locale onto each new configuration: the stored language and country are
	 * written into newConfig before super, set as the JVM default and pushed into the base
	 * resources; the screen size fields are then read again from the application display metrics.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		String locLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", this);
		String locCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", this);
		PLog.i("onConfigurationChanged", "_locLang::"+locLang);
		PLog.i("onConfigurationChanged", "_locCountry::"+locCountry);
		
		Locale _locale = new Locale(locLang, locCountry);
		newConfig.locale = _locale;
	    super.onConfigurationChanged(newConfig);
	    PLog.i("onConfigurationChanged", "Now ORIENTATION["+newConfig.orientation+"]");
	    Locale.setDefault(newConfig.locale);
	    this.getBaseContext().getResources().updateConfiguration(newConfig, this.getResources().getDisplayMetrics());
	    
	    Context context = getApplicationContext(); 
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    nLCD_W = displayMetrics.widthPixels;
	    nLCD_H = displayMetrics.heightPixels;
	    	    
		invokeDynamicClassMethod("onExtendConfigurationChanged", newConfig);
	}

	/**
	 * Delegates to CommonLibHandler, which looks up targetServerName; false means the name was not
	 * found, and the page is told through handlingError with trCode "-1" and a localized message.
	 */
	@Override
	public void requestData(final String targetServerName, final String transactionKeyword, DataHandler dataHandler, final NetReqOptions netReqOptions){
		
			boolean chk = CommonLibHandler.getInstance().requestDataUsingNetworkInfo(targetServerName, transactionKeyword, dataHandler, this, netReqOptions);
			if(!chk) {
				PLog.e(CLASS_TAG, "[\uc694\uccad \uc11c\ubc84 \uc774\ub984\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.]");
				handlingError("", "-1", "", CommonLibUtil.getResourceString(this, "mp_cannot_find_server_name"), netReqOptions);
			}
	}
	
	/**
	 * Wraps a reply as a JSON array [data, targetServerName, transactionKeyword], e.g.
	 * ["{}","S","K"], and hands it to the page: type 0 goes through the asynchronous interface as
	 * wnResponseDataToWeb, type 1 through wnCommonInterface as wnResponseSocketDataToWeb. Null
	 * data or any other type sends nothing. Being synchronized, two replies are handled one after
	 * the other.
	 */
	@Override
	public synchronized void responseData(int type, String data, String targetServerName, String transactionKeyword, NetReqOptions netReqOptions){
		if (data != null) {

			try {

				JSONArray result = new JSONArray();
				result.put(data);
				result.put(targetServerName);				
				result.put(transactionKeyword);
                
                switch(type) {
	                case 0 : { // HTTP response

						getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().asyncCommonInterface("wnResponseDataToWeb", result.toString(), netReqOptions);
	
						break;
	                }
	                case 1 : { // socket response
	
	                	getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().wnCommonInterface("wnResponseSocketDataToWeb", result.toString(), netReqOptions);
	
						break;
	                }                
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * Builds one error call for the page on the UI thread. A failed resource update transaction
	 * calls CBUpdateResourceFilesOnNetworkError(code, message); else an errorHandler named in the
	 * request's userData JSON is called with (code, message); else CBCommonNetworkHandlingError
	 * gets server, transaction, code, message, tag and user data. Old-version mode always takes
	 * the last form.
	 */
	@Override
	public void handlingError(final String callerServerName, final String trCode, final String errCode, final String errMessage, final NetReqOptions netReqOptions) {
		runOnUiThread(new Runnable() {
			public void run() {
		        String errTag = "";
		        String errUserData = "{}";
				
		        // Without request options the tag stays empty and user data is "{}", which holds
		        // no errorHandler.
		        if(netReqOptions != null) {
		        	errTag = netReqOptions.tagId;
		        	errUserData = netReqOptions.userData;
		        }
		        
				String errHandler = "";
				if(errUserData != null && errUserData.length() > 0) {
					JSONObject jsonErrUserData;
					try {
						jsonErrUserData = new JSONObject(errUserData);
						// getString throws when the key is absent; the exception is printed and
						// errHandler stays empty.
						errHandler = jsonErrUserData.getString("errorHandler");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// on failure to read the server info, report on the top activity's web view
				MPWebView noticeWebView = null;
				// Transaction name that marks a resource update; replaced by the server's
				// RESOURCEUPDATEURI when that is set and non-empty.
				String resourceUpdateUri = "rsc.auto_update";
				try {
					resourceUpdateUri = (String) (commHandle.getSelectedNetInfo(netReqOptions.targetServerName).get("RESOURCEUPDATEURI"));
					if(resourceUpdateUri == null || resourceUpdateUri.length() < 1) {
						resourceUpdateUri = "rsc.auto_update";
					}
				} catch (Exception e) {
					PLog.i(CLASS_TAG, "handlingError ::" + e.toString());
					e.printStackTrace();

					// The lookup failed, so the message goes to the top activity's web view, which
					// is cast to MainActivity.
					Activity ac = ActivityHistoryManager.getInstance().getTopActivity();
					noticeWebView = ((MainActivity) ac).getCurrentWebView();
				}
				boolean isOldVersion = commHandle.m_bIsOldVersion;

				StringBuffer sb = new StringBuffer();
				if(trCode.equals(resourceUpdateUri) && !isOldVersion) {
					sb.append("javascript:CBUpdateResourceFilesOnNetworkError('");
					sb.append( errCode);
					sb.append( "', '");
					sb.append( quoteForScript(errMessage));
					sb.append( "');");
				} else if(errHandler != null && errHandler.length() > 0 && !isOldVersion) {
					sb.append("javascript:");
					sb.append(errHandler);
					sb.append("('");
					sb.append(errCode);
					sb.append( "', '");
					sb.append( quoteForScript(errMessage));
					sb.append( "');");					
				} else {
					// Example result: javascript:CBCommonNetworkHandlingError('S', 'TR', 'E1',
					// 'msg', 'tag', "{}");
					sb.append( "javascript:CBCommonNetworkHandlingError('");
					sb.append( callerServerName);
					sb.append( "', '");
					sb.append( trCode);
					sb.append( "', '");
					sb.append( errCode);
					sb.append( "', '");
					sb.append( quoteForScript(errMessage));
					sb.append( "', '");
					sb.append( errTag);
					sb.append( "', ");
					// Unlike the message, user data is passed as a double-quoted JSON string
					// literal, e.g. {"a":1} becomes "{\"a\":1}".
					sb.append( JSONObject.quote(errUserData));
					sb.append( ");");
				}

				// Falls back to this activity's web view when the server lookup succeeded.
				if(noticeWebView == null) {
					noticeWebView = getCurrentWebView();
				}
				noticeWebView.loadUrl(sb.toString());
			}
		});
	}

	/****************************************************/
	// Key Event
	/****************************************************/
	public void onKeyToScript(int keycode, KeyEvent event, String eventType)
	{
		// Sends a key to the page as onKey('{json}') after 100 ms, e.g. volume up pressed gives
		// onKey('{"key":"volume_up","event":"keydown"}'). Nothing is sent in old-version mode or
		// for keys that getKeyNameFromKeyCode maps to "undefined".
		if(CommonLibHandler.getInstance().m_bIsOldVersion){
			return;
		}
		
		String keyStr = getKeyNameFromKeyCode(keycode);
		StringBuffer sb = null;
		
		if(keyStr.equalsIgnoreCase("undefined")==false)
    	{
			JSONObject selectedKey = new JSONObject();
    		try {
				selectedKey.put("key", keyStr);
				selectedKey.put("event", eventType);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sb = new StringBuffer();
			sb.append("javascript:setTimeout(function () { ");
				sb.append("onKey('");	
				sb.append(selectedKey.toString());			
				sb.append("'); }, 100);");
    	}
		
		// A null buffer marks an unmapped key, so no script is posted.
		final StringBuffer jsCode = sb;
		if(jsCode != null)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl(jsCode.toString());
				}
			});
		}
		
	}

	/**
	 * Reports the key to the page and then returns the default handling's result, so the page
	 * cannot consume the key.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		onKeyToScript(keycode, event, "keydown");
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Old-version mode handles only a long back press itself, calling the page's
	 * onBackKeyLongPress() and returning true to consume it; other keys fall through. The newer
	 * mode reports the key as "keylongpress" and returns the default result.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if(CommonLibHandler.getInstance().m_bIsOldVersion){
			if(keyCode == KeyEvent.KEYCODE_BACK)	{

				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(
								"javascript:setTimeout(function () { onBackKeyLongPress(); }, 100);");
					}
				});

				return true;
			}
		}else{
			onKeyToScript(keyCode, event, "keylongpress");
		}
		return super.onKeyLongPress( keyCode, event);
	}



	/**
	 * Reports keyup and also calls the page's onOptionMenu() for the menu key; the default
	 * handling's result is returned.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event)
	{
		onKeyToScript(keycode, event, "keyup");
		
		if(keycode == KeyEvent.KEYCODE_MENU) {
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl(
							"javascript:setTimeout(function () { onOptionMenu(); }, 100);");
				}
			});
		}

		return super.onKeyUp(keycode, event);
	}
	
	/**
	 * Repeated keys are reported as "keymultiple".
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		onKeyToScript(keyCode, event, "keymultiple");
		
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	/**
	 * Back is handled only in old-version mode, where the page's onHistoryBackPage() runs after
	 * 500 ms and the extension hook is called. super.onBackPressed is not called in either mode,
	 * so this method does not finish the activity itself.
	 */
	@Override
	public void onBackPressed() {
		if (CommonLibHandler.getInstance().m_bIsOldVersion) {
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onHistoryBackPage(); }, 500);");
				}
			});
			invokeDynamicClassMethod("onExtendBackPressed", null);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		if (mEventHandler != null) {
			Message msg = mEventHandler.obtainMessage(0, "onUserInteraction");
			mEventHandler.sendMessage(msg);
		}
	}

	/**
	 * Only request code 999 is handled, and only when the listener field is set; it hears granted
	 * when verifyPermissions returns true and denied otherwise.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PLog.d(CLASS_TAG, "AbstractActivity onRequestPermissionsResult");
		if (requestCode == 999 && mRequestPermissionsListener != null) {
			boolean isPermit = PermissionUtil.verifyPermissions(grantResults);
			if (isPermit)
				mRequestPermissionsListener.permissionGranted();
			else
				mRequestPermissionsListener.permissionDenied();
		}
	}

	/**
	 * Calls a lifecycle hook on the extension class by reflection, only in old-version mode;
	 * otherwise returns true at once. A Configuration argument selects methodName(Configuration),
	 * any other non-null argument methodName(Intent), null the no-argument form. The hook's result
	 * is returned; if loading or invoking throws, the error is logged and true is returned.
	 */
	private boolean invokeDynamicClassMethod(String methodName, Object obj) {
		
		PLog.i(CLASS_TAG, "-- onResume() [m_bIsOldVersion: "+CommonLibHandler.getInstance().m_bIsOldVersion+"]");
		
		if(!CommonLibHandler.getInstance().m_bIsOldVersion) {
			return true;
		}

		Object ret = new Boolean(true);

		try {

			if (extWNInterface == null || klass == null) {
				PLog.i(CLASS_TAG, "-- onResume() [extWNInterface: is null]");
				klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
				// The instance is built with the web view current at first use and that instance
				// is reused by all later hooks.
				extWNInterface = klass.getConstructor(AbstractActivity.class, WebView.class).newInstance(this, getCurrentWebView());
			}

			if (obj != null) {
				Method targetMethod;
				Class c;
				
				if(obj instanceof Configuration) {
					c = Configuration.class;
				} else {
					c = Intent.class;
				}
				
				targetMethod = klass.getMethod(methodName, c);

				PLog.i(CLASS_TAG, "-- onResume() [targetMethod1: "+targetMethod.getName()+"]");
				
				ret = targetMethod.invoke(extWNInterface, obj);
				
			} else {
				
				Method targetMethod = klass.getMethod(methodName);
				
				PLog.i(CLASS_TAG, "-- onResume() [targetMethod2: "+targetMethod.getName()+"]");
				
				ret = targetMethod.invoke(extWNInterface);
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}		

		return (Boolean) ret;
	}

	/**
	 * Keeps the JSESSIONID value across process recreation: it is saved into the bundle here and
	 * written back with setVariable in onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		outState.putString("JSESSIONID", CommonLibUtil.getVariable("JSESSIONID", true));
		PLog.i(CLASS_TAG, "-- onSaveInstanceState() ["+outState+"]");
	}
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		PLog.i(CLASS_TAG, "-- onSaveInstanceState() ["+outState+"]");
		super.onRestoreInstanceState(outState);
		CommonLibUtil.setVariable("JSESSIONID", outState.getString("JSESSIONID"), true);
	}

	/**
	 * Handles each returned activity in three steps: page parameters are merged with the back
	 * parameter and the page's onRestorePage() is called; a switch on requestCode, split by
	 * RESULT_OK, builds the result for the page callback; finally plugins and, in old-version
	 * mode, the extension class get the raw result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		
		// Drops any loading dialog the history manager showed while the other activity ran.
		ActivityHistoryManager.getInstance().removeLoadingDialog();
		
		PLog.i(CLASS_TAG, "-- onActivityResult() ["+(String)mParams.getParam("TARGET_URL")+"], requestCode["+requestCode+"], resultCode["+resultCode+"]");
		
		commHandle = CommonLibHandler.getInstance();

		String prevParam = getParamsHashMap();
		// The back parameter is read once and cleared so it does not apply to a later result.
		String activityResultParam = commHandle.getBackParameter();
		commHandle.setBackParameter("");
		
		String changeParam = "";
		// changeParam joins old and returned parameters with an encoded ampersand, e.g. "a=1" and
		// "b=2" give "a=1%26b=2"; it only affects the log lines below.
		if(prevParam != null && !prevParam.equals("")){
			changeParam = prevParam + "%26";
		}
		
		if(activityResultParam != null && !activityResultParam.equals("")){
			changeParam += activityResultParam;
			// Returned parameters are stored for the activity and pushed into every MPWebView in
			// the flipper.
			addParamsHashMap(activityResultParam);
			
			ViewFlipper subVF = getSubViewFlipper();
			int vfCnt = subVF.getChildCount();
			for (int i = 0; i < vfCnt; i++) {
				View vf = subVF.getChildAt(i);
				if (vf instanceof MPWebView) {
					MPWebView wv = (MPWebView) vf;
					wv.putParameters(activityResultParam);
				}
			}
		}	
		
		try {

			if(changeParam != null && !changeParam.equals("")) {
				PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			}
			PLog.i(CLASS_TAG, "// Activity Restore Parameter["+(activityResultParam.trim().equals("")?"":activityResultParam)+"]");
			PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
		} catch(Exception e) {
			PLog.printTrace(e);			
		}
		
		// UI_THREAD "N" loads onRestorePage() directly on the calling thread; otherwise it is
		// posted, and the web view cache is cleared first unless CACHE_ENABLE reads as "true".
		String UI_THREAD = CommonLibUtil.getVariableFromStorage("UI_THREAD", this.getApplicationContext());
		if(UI_THREAD !=null && UI_THREAD.equalsIgnoreCase("N")){
			getCurrentWebView().loadUrl("javascript:onRestorePage();");
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					
					if(!Boolean.valueOf(CommonLibUtil.getVariableFromStorage("CACHE_ENABLE", getCurrentWebView().getContext()))){
						
						getCurrentWebView().clearCache(true);
						
					}
					
					getCurrentWebView()
							.loadUrl("javascript:onRestorePage();");
				}
			});
		}
		
		if(resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) {				
				// Picked photo: with TakePhoto_EDIT "Y" the image goes to the crop activity first
				// and the ACTY_CROP_PICKER result reports it later; otherwise the item is
				// described as JSON for GetPhoto_Callback.
				case LibDefinitions.libactivities.ACTY_IMAGE_PICKER:		// get photo
				{
					String _mEdit = (String)mParams.getParam("TakePhoto_EDIT");
					if(!TextUtils.isEmpty(_mEdit) && _mEdit.equals("Y")) {
						crop(intent.getData(), LibDefinitions.libactivities.ACTY_CROP_PICKER, false);
						break;
					}

					JSONArray data = CommonLibUtil.getJSONdata(this, intent.getData(), "PHOTO");					
					
					JSONObject json = new JSONObject();

					try{
						
						// An empty JSONArray prints as "[]", length 2, so any picked entry gives
						// SUCCESS and none gives FAIL.
						json.put("status", data.toString().length() > 2?"SUCCESS":"FAIL");
						json.put("files", data);
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

					// Result call, e.g. javascript:cb( {"status":"SUCCESS","files":[...]}).
					final StringBuffer imgView_Params = new StringBuffer("javascript:");
					imgView_Params.append((String)mParams.getParam("GetPhoto_Callback"));
					imgView_Params.append("( ");
					imgView_Params.append(json.toString());
					imgView_Params.append(")");

					PLog.d("TAG", imgView_Params.toString());
					
					String _p = imgView_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_p);
						}
					});
					
					break;
				}
				// A picked movie is reported the same way, to GetMovie_Callback.
				case LibDefinitions.libactivities.ACTY_MOVIE_PICKER:		// get movie
				{
										
					JSONArray data = CommonLibUtil.getJSONdata(this, intent.getData(), "MOVIE");					
										
					JSONObject json = new JSONObject();

					try{
						json.put("status", data.toString().length() > 2?"SUCCESS":"FAIL");
						json.put("files", data);
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

					final StringBuffer imgView_Params = new StringBuffer("javascript:");
					imgView_Params.append((String)mParams.getParam("GetMovie_Callback"));
					imgView_Params.append("( ");
					imgView_Params.append(json.toString());
					imgView_Params.append(")");

					PLog.d("TAG", imgView_Params.toString());
					
					final String _p = imgView_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_p);
						}
					});
					
					break;
				}
				// The selected list arrives as JSON array text in the "images" extra; null, empty
				// or "[]" gives FAIL with files set to the string "[]" rather than an array.
				case LibDefinitions.libactivities.ACTY_LISTIMAGE1:		// get photo list
				{
										
					String selectedImagesString = intent.getStringExtra("images");

					JSONObject json = new JSONObject();

					try{
						
						if(selectedImagesString==null || selectedImagesString.equals("") || selectedImagesString.equals("[]"))
						{
							json.put("status", "FAIL");
							json.put("files", "[]");
						}
						else
						{
							json.put("status", "SUCCESS");
							json.put("files", new JSONArray(selectedImagesString));
						}
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

					final StringBuffer imgView_Params = new StringBuffer("javascript:");
					imgView_Params.append((String)mParams.getParam("PhotoList_Callback"));
					imgView_Params.append("(");
					imgView_Params.append(json.toString());
					imgView_Params.append(")");
					
					String _p = imgView_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_p);
						}
					});
					
					break;
				}
				// Captured photo. With IS_MAM "Y" the file is cropped or scanned through
				// mediaScanner and described by processAfterScanning; otherwise it is cropped or
				// scanned through a MediaScannerConnection with a MediaScanManager client. The
				// result reaches TakePhoto_Callback in both cases.
				case LibDefinitions.libactivities.ACTY_TAKE_PHOTO:		// take photo
				{
					
					String IS_MAM = (String)mParams.getParam("IS_MAM");

					if(!TextUtils.isEmpty(IS_MAM) && IS_MAM.equals("Y")) {

						final String _mOrgPath = (String)mParams.getParam("TakePhoto_URI");
						String _mEdit = (String)mParams.getParam("TakePhoto_EDIT");
						// Editing crops in place (isSameOutput true) after creating the parent
						// folder; an empty TakePhoto_URI passes a null Uri to crop.
						if(!TextUtils.isEmpty(_mEdit) && _mEdit.equals("Y")) {
							Uri contentUri = null;
							if(_mOrgPath.length() != 0) {
								File _mOrgFile = new File(_mOrgPath);
								_mOrgFile.getParentFile().mkdirs();
								contentUri = FileUtil.getUri(getApplicationContext(), _mOrgPath);
							}
							crop(contentUri, LibDefinitions.libactivities.ACTY_CROP_PHOTO, true);
						}else {
							boolean _mIsInternal = false;
							String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
							// Storage counts as internal for any non-empty TARGET_STORAGE other
							// than EXTERNAL, case ignored.
							if (mMediaType != null && !mMediaType.equals("") && !mMediaType.equalsIgnoreCase("EXTERNAL")) {
								_mIsInternal = true;
							}

							File mOrgFile = new File(_mOrgPath);
							Uri contentUri = FileUtil.getUri(getApplicationContext(), _mOrgPath);
							PLog.d("MainActivity", "contentUri: " + contentUri.toString());
							final String mOrgPath = _mOrgPath;
							final boolean mIsInternal = _mIsInternal;

							// On API 19 and above the listener fires right after the scan
							// broadcast; older versions call it when the scan-finished broadcast
							// arrives.
							mediaScanner(contentUri, new onMediaScannerLisenter() {

								@Override
								public void onMediaScannerConnected() {
								}

								@Override
								public void onScanCompleted() {
									processAfterScanning("PHOTO", mOrgPath, mOrgPath, mIsInternal, contentUri);
								}
							});
						}
					}else{

						final String mOrgPath = (String)mParams.getParam("TakePhoto_URI");
						String _mEdit = (String)mParams.getParam("TakePhoto_EDIT");
						if(!TextUtils.isEmpty(_mEdit) && _mEdit.equals("Y")) {
							Uri contentUri = null;
							if(mOrgPath.length() != 0) {
								File mOrgFile = new File(mOrgPath);
								mOrgFile.getParentFile().mkdirs();
								contentUri = FileUtil.getUri(getApplicationContext(), mOrgPath);
							}
							crop(contentUri, LibDefinitions.libactivities.ACTY_CROP_PHOTO, true);
						}else {
							// Any earlier connection is disconnected first so msc holds the scan
							// started here, which the MediaScanManager callbacks read.
							if (msc != null) {
								msc.disconnect();
								msc = null;
							}
							if (msc == null) {
								String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
								boolean isInternal = false;
								if (mMediaType != null && !mMediaType.equals("") && !mMediaType.equalsIgnoreCase("EXTERNAL")) {
									isInternal = true;
								}
								MediaScanManager manager = new MediaScanManager("PHOTO", mOrgPath, mOrgPath, isInternal);
								msc = new MediaScannerConnection(this, manager);
							}
							msc.connect();
						}
					}

					break;
				}
				case LibDefinitions.libactivities.ACTY_TAKE_MOVIE:		// take movie
				{

					String IS_MAM = (String)mParams.getParam("IS_MAM");

					// Captured movie with IS_MAM "Y": the recorded path is taken from the returned
					// data Uri, first with the file: prefix removed and then resolved to a real
					// path; TakeMovie_URI is passed as the new path for processAfterScanning.
					if(!TextUtils.isEmpty(IS_MAM) && IS_MAM.equals("Y")) {
							boolean _mIsInternal = false;
							String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
							if (mMediaType != null && !mMediaType.equals("") && !mMediaType.equalsIgnoreCase("EXTERNAL")) {
								_mIsInternal = true;
							}

							String _mOrgPath = intent.getData() != null ? intent.getData().toString() : "";
							if (intent.getData() != null) {
								_mOrgPath = _mOrgPath.replace("file:", "");
							}
							// If resolving throws, the prefix-stripped text is kept.
							try {
								_mOrgPath = CommonLibUtil.getRealPathFromURI(this, intent.getData());
							} catch (Exception ignore){
							}

							PLog.d("MainActivity", "contentUri: " + _mOrgPath);
							final String mNewPath = (String) mParams.getParam("TakeMovie_URI");
							File mOrgFile = new File(_mOrgPath);
							Uri contentUri = FileUtil.getUri(getApplicationContext(), _mOrgPath);
							PLog.d("MainActivity", "contentUri2: " + contentUri.toString());

							final String mOrgPath = _mOrgPath;
							final boolean mIsInternal = _mIsInternal;

							mediaScanner(contentUri, new onMediaScannerLisenter(){

								@Override
								public void onMediaScannerConnected() {
								}
								@Override
								public void onScanCompleted() {
									processAfterScanning("MOVIE", mOrgPath, mNewPath, mIsInternal, contentUri);

								}});
					} else{

						// Non-MAM movie: the path is resolved the same way and scanned by a
						// MediaScanManager that renames or copies it according to TakeMovie_URI.
						if(msc != null) {
							msc.disconnect();
							msc = null;
						}

						if(msc==null){

							String _mOrgPath = intent.getData() != null ? intent.getData().toString() : "";
							if (intent.getData() != null) {
								_mOrgPath = _mOrgPath.replace("file:", "");
							}
							try {
								_mOrgPath = CommonLibUtil.getRealPathFromURI(this, intent.getData());
							} catch (Exception ignore){
							}

							PLog.d("MainActivity", "contentUri: " + _mOrgPath);
							final String mOrgPath = (String) mParams.getParam("TakeMovie_URI");
							String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
							boolean isInternal = false;
							// Here any non-empty value other than exactly "EXTERNAL" counts as
							// internal.
							if (!TextUtils.isEmpty(mMediaType) && !mMediaType.equals("EXTERNAL")) {
								isInternal = true;
							}
							MediaScanManager manager = new MediaScanManager("MOVIE", _mOrgPath, mOrgPath, isInternal);
							msc = new MediaScannerConnection(this, manager);
						}
						msc.connect();
					}

					break;
				}
				// Recorded voice: the path is the TakeVoice_URI extra resolved to a real path, or
				// else TakeVoice_PATH; the file is copied from the external files folder to the
				// same relative place in the internal one, the source removed, and the result
				// described for TakeVoice_Callback.
				case LibDefinitions.libactivities.ACTY_TAKE_VOICE:		// take voice
				{
					String voiceUri = intent.getStringExtra("TakeVoice_URI");
					String voicePath = voiceUri != null ? CommonLibUtil.getRealPathFromURI(this, Uri.parse(voiceUri)) : intent.getStringExtra("TakeVoice_PATH");

					// Prefix replacement by text, e.g. <ext>/voice/a.m4a becomes
					// <int>/voice/a.m4a.
					String renamePath = voicePath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
					// Temp 폴더에 있는 파일을 실제 Voice가 저장되는 폴더로 copy 후 voicePath Folder에 있는 파일 삭제 후 Show 해준다.
					File voiceFile = null;

					try {
						FileIoUtil.copyFile(voicePath, renamePath, "YES");
						FileIoUtil.removeFile(voicePath);
						voiceFile = new File(renamePath);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(voiceFile != null){
						JSONObject json = new JSONObject();

						// Nothing reaches the page when the copy threw or the target file does not
						// exist.
						if (voiceFile.exists()) {
							try{
								String length = String.valueOf(voiceFile.length());
								Date lastModDate = new Date(voiceFile.lastModified());
								// The date is 14 digits in yyyyMMddHHmmss form, formatted with the
								// default locale.
								SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
								String saveDate = dateformat.format(lastModDate);
								String fileName = voiceFile.getName();

								String fullPath = voiceFile.getAbsolutePath();
								String alias = IOUtils.getSchemeFromFullpath(fullPath);
								String path = IOUtils.getRelativePathFromFullpath(fullPath);

								json.put("status","SUCCESS");
								json.put("source", fullPath);
								json.put("alias", alias);
								json.put("path", path);
								json.put("size", length);
								json.put("created", saveDate);
								json.put("updated", saveDate);
								json.put("name", fileName);
							}catch(final Exception e){

								try {
									json.put("status", "FAIL");
									json.put("error", e.getLocalizedMessage());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							final StringBuffer voice_Params = new StringBuffer("javascript:");
							voice_Params.append((String)mParams.getParam("TakeVoice_Callback"));
							voice_Params.append("(");
							voice_Params.append(json.toString());
							voice_Params.append(")");

							String _p = voice_Params.toString();
							runOnUiThread(new Runnable() {
								public void run() {
									MPWebView wv = getCurrentWebView();
									wv.loadUrl(_p);
								}
							});
						}
					}
					break;
				}
				// Security keyboard result: a fresh extension instance receives the intent through
				// wnCBSecurityKeyboard in every mode, not only old-version mode, then the web view
				// takes focus and the soft keyboard is hidden.
				case LibDefinitions.libactivities.ACTY_SECU_KEYBOARD:		// security keyboard
				{
					
					try{
		                Class<?> extClass = Class.forName(commHandle.g_strExtWNIClassPackageName);
		                
		                Object extInstance = extClass
		                        .getConstructor(AbstractActivity.class, WebView.class)
		                        .newInstance(this,getCurrentWebView());
		                
		                extClass.getMethod("wnCBSecurityKeyboard",Intent.class).invoke(extInstance, intent);
					} catch (Exception e) {
						PLog.printTrace(e);
					}
					// Focus returns to the web view so the page can take input once the keyboard
					// activity is gone.
					getCurrentWebView().setFocusable(true);
					getCurrentWebView().setFocusableInTouchMode(true);
					getCurrentWebView().requestFocus(View.FOCUS_DOWN);
					
					// Hide the soft keyboard
					InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentWebView().getWindowToken(), 0);
					
					break;
				}
				case LibDefinitions.libactivities.ACTY_VOICE_PICKER:		// get voice
				{
										
					// The array is printed and parsed again for files; a parse error leaves files
					// unset.
					String data = CommonLibUtil.getJSONdata(this, intent.getData(), "VOICE").toString();					
										
					JSONObject json = new JSONObject();

					try{
						
						json.put("status", data.length() > 2?"SUCCESS":"FAIL");
						json.put("files", new JSONArray(data));
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

					final StringBuffer imgView_Params = new StringBuffer("javascript:");
					imgView_Params.append((String)mParams.getParam("GetVoice_Callback"));
					imgView_Params.append("( ");
					imgView_Params.append(json.toString());
					imgView_Params.append(")");

					PLog.d("TAG", imgView_Params.toString());
					
					String _p = imgView_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_p);
						}
					});
					
					break;
				}
				// After an in-place crop of a captured photo, the file at TakePhoto_URI is scanned
				// and reported like an unedited capture.
				case LibDefinitions.libactivities.ACTY_CROP_PHOTO:		// take photo, after crop
				{
					String IS_MAM = (String)mParams.getParam("IS_MAM");

					if(!TextUtils.isEmpty(IS_MAM) && IS_MAM.equals("Y")) {

						final String _mOrgPath = (String)mParams.getParam("TakePhoto_URI");
						boolean _mIsInternal = false;
						String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
						if (mMediaType != null && !mMediaType.equals("") && !mMediaType.equalsIgnoreCase("EXTERNAL")) {
							_mIsInternal = true;
						}

						File mOrgFile = new File(_mOrgPath);
						Uri contentUri = FileUtil.getUri(getApplicationContext(), _mOrgPath);
						PLog.d("MainActivity", "contentUri: " + contentUri.toString());
						final String mOrgPath = _mOrgPath;
						final boolean mIsInternal = _mIsInternal;

						mediaScanner(contentUri, new onMediaScannerLisenter() {

							@Override
							public void onMediaScannerConnected() {
							}

							@Override
							public void onScanCompleted() {
								processAfterScanning("PHOTO", mOrgPath, mOrgPath, mIsInternal, contentUri);
							}
						});
					} else {

						final String mOrgPath = (String)mParams.getParam("TakePhoto_URI");
						if (msc != null) {
							msc.disconnect();
							msc = null;
						}
						if (msc == null) {
							String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
							boolean isInternal = false;
							if (mMediaType != null && !mMediaType.equals("") && !mMediaType.equalsIgnoreCase("EXTERNAL")) {
								isInternal = true;
							}
							MediaScanManager manager = new MediaScanManager("PHOTO", mOrgPath, mOrgPath, isInternal);
							msc = new MediaScannerConnection(this, manager);
						}
						msc.connect();
					}
					break;
				}
				// Mixed picker: the item is read both as a photo and as a movie; a non-empty movie
				// result wins, then a non-empty photo result, else FAIL with the empty photo
				// array.
				case LibDefinitions.libactivities.ACTY_ALL_PICKER:		// get media
				{
					JSONArray data = CommonLibUtil.getJSONdata(this, intent.getData(), "PHOTO");
					JSONArray data2 = CommonLibUtil.getJSONdata(this, intent.getData(), "MOVIE");
					JSONObject json = new JSONObject();

					try{
						JSONArray _data;
						String status = "FAIL";
						if(data.toString().length() > 2 || data2.toString().length() > 2){
							status = "SUCCESS";
							if(data2.toString().length()>2){
								_data = data2;
							}else {
								_data = data;
							}
						}else{
							status = "FAIL";
							_data = data;
						}

						json.put("status", status);
						json.put("files", _data);
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

					final StringBuffer imgView_Params = new StringBuffer("javascript:");
					imgView_Params.append((String)mParams.getParam("GetMedia_Callback"));
					imgView_Params.append("( ");
					imgView_Params.append(json.toString());
					imgView_Params.append(")");

					PLog.d("TAG", imgView_Params.toString());
					
					String _p = imgView_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_p);
						}
					});
					
					break;
				}
				// The copy written by crop() at mCropedPath is scanned by CropMediaScanner, which
				// reports to GetPhoto_Callback after the scan; mCropedPath comes from the crop
				// call that started this result.
				case LibDefinitions.libactivities.ACTY_CROP_PICKER:		// get photo, after crop
				{
					File mOrgFile = new File(mCropedPath);
					new CropMediaScanner(this, mOrgFile);
						
					break;
				}
				// The custom crop activity returns JSON in CROP_RESULT_OBJ that carries the
				// callback name; path, alias and source are written back when path is non-empty.
				case LibDefinitions.libactivities.ACTY_CUSTOM_CROP:		// crop photo
				{
					JSONObject json = null;
					String cal_back = "";

					try {
						json = new JSONObject(intent.getStringExtra("CROP_RESULT_OBJ"));

						final String __path = Utils.getJsonObjectToString(json, "path", "");
						final String __alias = Utils.getJsonObjectToString(json, "alias", "");
						final String __source = Utils.getJsonObjectToString(json, "source", "");

						cal_back = Utils.getJsonObjectToString(json, "callback", "");

						if(__path.length() > 0) {

							json.put("path", __path);
							json.put("alias", __alias);

							json.put("source", __source);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer crop_Params = new StringBuffer("javascript:");
					crop_Params.append(cal_back);
					crop_Params.append("( ");
					crop_Params.append(json.toString());
					crop_Params.append(")");

					PLog.d("TAG", crop_Params.toString());

					final String _crop_Params = crop_Params.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(_crop_Params);
						}
					});

					break;
				}
				
				default: {
					PLog.i(CLASS_TAG, "// Here is default of MainActivity");
				}					
			}
			
		
		} else {
			
			// Non-OK results. For photo and movie capture, the folder made for the planned file is
			// removed when empty, and the callback receives {"status":"FAIL","error":"canceled"};
			// system request codes are only logged.
			switch (requestCode) {
				case LibDefinitions.libactivities.ACTY_TAKE_PHOTO:{				
					String orgPath = (String) mParams.getParam("TakePhoto_URI");
					try {
						File mediaFile = null;
						String filePath = orgPath;

						String mMediaType = (String) mParams.getParam("TARGET_STORAGE");

						// Only the exact value INTERNAL maps the planned path into the internal
						// files folder here.
						if (!TextUtils.isEmpty(mMediaType) && mMediaType.equals("INTERNAL")){
							filePath = orgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(),CommonLibHandler.getInstance().getInternalFilesDir());
						}
						mediaFile = new File(filePath);
						if(mediaFile.getParentFile() != null) {
							// The folder is deleted only when list() reports no entries.
							String[] fileNames = mediaFile.getParentFile().list();
							if(fileNames.length == 0) {
								mediaFile.getParentFile().delete();
							}
						}
					} catch (Exception e) {
						Log.e(CLASS_TAG,"error: "+e.getMessage());
					}

					runOnUiThread(new Runnable() {
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("status", "FAIL");
								json.put("error", "canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							StringBuffer media_Params = new StringBuffer("javascript:");
							media_Params.append((String)mParams.getParam("TakePhoto_Callback"));
							media_Params.append("( ");
							media_Params.append(json.toString());
							media_Params.append(")");
							
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(media_Params.toString());
						}
					});
					break;
				}
				case LibDefinitions.libactivities.ACTY_TAKE_MOVIE: {

					String orgPath = (String) mParams.getParam("TakeMovie_URI");
					try {
						File mediaFile = null;
						String filePath = orgPath;
						String mMediaType = (String) mParams.getParam("TARGET_STORAGE");
						if (!TextUtils.isEmpty(mMediaType) && mMediaType.equals("INTERNAL")){
							filePath = orgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(),CommonLibHandler.getInstance().getInternalFilesDir());
						}
						mediaFile = new File(filePath);
						if (mediaFile.getParentFile() != null) {
							String[] fileNames = mediaFile.getParentFile().list();
							if (fileNames.length == 0) {
								mediaFile.getParentFile().delete();
							}
						}
					} catch (Exception e) {
						Log.e(CLASS_TAG,"error: "+e.getMessage());
					}
					runOnUiThread(new Runnable() {
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("status", "FAIL");
								json.put("error","canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							StringBuffer media_Params = new StringBuffer("javascript:");
							media_Params.append((String) mParams.getParam("TakeMovie_Callback"));
							media_Params.append("( ");
							media_Params.append(json.toString());
							media_Params.append(")");
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(media_Params.toString());
						}
					});
					break;
				}
				// A canceled voice recording only reports the canceled status; no files are
				// touched.
				case LibDefinitions.libactivities.ACTY_TAKE_VOICE:{

					runOnUiThread(new Runnable() {
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("status", "FAIL");
								json.put("error", "canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							StringBuffer voice_Params = new StringBuffer("javascript:");
							voice_Params.append((String)mParams.getParam("TakeVoice_Callback"));
							voice_Params.append("(");
							voice_Params.append(json.toString());
							voice_Params.append(")");
							
							PLog.d("ACTY_TAKE_VOICE", "ACTY_TAKE_VOICE:: result cancel..."+voice_Params.toString());
							
							MPWebView wv = getCurrentWebView();
							wv.loadUrl(voice_Params.toString());
						}
					});
					
					break;
				}
				// Calls, market, other apps, maps, mail, messages and URLs started by the library
				// need nothing beyond a log line.
				case LibDefinitions.libactivities.SYS_CALL:
					PLog.i("onActivityResult", "SYS_CALL");
					break;
				case LibDefinitions.libactivities.SYS_CALL_MARKET:
					PLog.i("onActivityResult", "SYS_CALL_MARKET");
					break;
				case LibDefinitions.libactivities.SYS_ANOTHER_APP:
					PLog.i("onActivityResult", "SYS_ANOTHER_APP");
					break;
				case LibDefinitions.libactivities.SYS_CONNECT_MAP:
					PLog.i("onActivityResult", "SYS_CONNECT_MAP");
					break;
				case LibDefinitions.libactivities.SYS_SEND_MAIL:
					PLog.i("onActivityResult", "SYS_SEND_MAIL");
					break;
				case LibDefinitions.libactivities.SYS_SEND_MSG:
					PLog.i("onActivityResult", "SYS_SEND_MSG");
					break;
				case LibDefinitions.libactivities.SYS_URL:
					PLog.i("onActivityResult", "SYS_URL");
					break;
				default:
					break;
			}
		}

		// 플러그인 onActivityResult
		PluginManager.getInstance().pluginActivityResult(requestCode, resultCode, intent, this, currentMPWebView);
		// Plugins see every result whatever the code; in old-version mode the extension class also
		// gets onExtendActivityResult(Integer, Integer, Intent) on a newly built instance.
		if (CommonLibHandler.getInstance().m_bIsOldVersion) {
			try {
				Class<?> extClass = Class.forName(commHandle.g_strExtWNIClassPackageName);
				Object extInstance = extClass.getConstructor(AbstractActivity.class, WebView.class).newInstance(this,getCurrentWebView());
				Method method = extClass.getMethod("onExtendActivityResult", new Class[] { Integer.class, Integer.class, Intent.class });
				method.invoke(extInstance, requestCode, resultCode, intent);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
    }

    /**
     * Shared connection for photo and movie scans; MediaScanManager scans through it and sets it
     * back to null when its scan completes.
     */
    private MediaScannerConnection msc = null;

    /**
     * Scans one file and notifies the listener. On API 19 and above a scan-file broadcast is sent
     * and onScanCompleted runs at once on the calling thread without waiting for the scanner.
     * Below 19 a receiver listens for the scanner's started and finished broadcasts for file:
     * data, and a media-mounted broadcast for the external storage root asks for the scan.
     */
    public void mediaScanner(Uri fileUri, onMediaScannerLisenter lisenter) {

    	if (Build.VERSION.SDK_INT >= 19) {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(fileUri);
			sendBroadcast(scanIntent);
			lisenter.onScanCompleted();
		} else {
			mMediaScanBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					PLog.d(CLASS_TAG, "intent: "+intent.getAction());
					if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
						if(lisenter != null) {
							PLog.d(CLASS_TAG, "ACTION_MEDIA_SCANNER_STARTED");
							lisenter.onMediaScannerConnected();
						}
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						if(lisenter != null) {
							PLog.d(CLASS_TAG, "ACTION_MEDIA_SCANNER_FINISHED");
							lisenter.onScanCompleted();
						}
						// The receiver removes itself after the finished event, so each call
						// handles one scan.
						unregisterReceiver(mMediaScanBroadcast);
					}
				}
			};

			final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			intentFilter.addDataScheme("file");
			registerReceiver(mMediaScanBroadcast, intentFilter);

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}
    
    /**
     * Listener for mediaScanner: onMediaScannerConnected when the scanner starts, which only the
     * broadcast path below API 19 reports, and onScanCompleted when it is done.
     */
    public interface onMediaScannerLisenter {
    	void onMediaScannerConnected();
    	void onScanCompleted();
    }
    /**
     * Output path of the last crop that was not in place; set by crop and read when
     * ACTY_CROP_PICKER returns.
     */
    private String mCropedPath = null;
    
    private BroadcastReceiver mMediaScanBroadcast;

    /**
     * Builds the result JSON for a captured photo or movie after scanning and sends it to
     * TakePhoto_Callback or TakeMovie_Callback after 200 ms. Movies may be renamed or copied
     * first; internal photos are copied from the external files folder and the original removed.
     */
    private void processAfterScanning(String mMediaType, String mOrgPath, String mNewPath, boolean mIsInternal, Uri uri) {
            PLog.d(CLASS_TAG, "mMediaType: "+mMediaType+", mIsInternal "+mIsInternal);
            PLog.d(CLASS_TAG, "mOrgPath: "+mOrgPath+", contentUri " + uri);
            
    		final ProgressDialog mProgressDialog = new ProgressDialog(MainActivity.this);
    		JSONObject json = new JSONObject();
    		if (mMediaType.equals("MOVIE")) {
    			File mOrgFile = new File(mOrgPath);
    			if (mOrgFile.exists()) {
    				String newPath = null;
    				String copyPath = null;
    				// Three naming cases: a bare name with no separator renames the file in its
    				// folder to name.mp4, a value with a separator is a copy target, and no name
    				// renames .3gp or .mov to .mp4.
    				if (!TextUtils.isEmpty(mNewPath)) {
    					if (mNewPath.indexOf(File.separator) < 0) {
    						// Example: original /d/v/a.3gp with new name clip gives /d/v/clip.mp4,
    						// keeping everything before the last segment a.3gp.
    						String[] strPath = mOrgPath.split(File.separator);
    						newPath = mOrgPath.substring(0,
    								mOrgPath.indexOf(strPath[strPath.length - 1]))
    								+ mNewPath + ".mp4";
    					} else {
    						copyPath = mNewPath;
    					}
    				} else {
    					if (mOrgPath.contains(".3gp")) {
    						newPath = mOrgPath.replace(".3gp", ".mp4");
    					} else if (mOrgPath.contains(".mov")) {
    						newPath = mOrgPath.replace(".mov", ".mp4");
    					}
    				}

    				if (newPath != null) {
    					File file_newPath = new File(newPath);
    					// If renaming fails, the original file is reported.
    					if (mOrgFile.renameTo(file_newPath)) {
    						mOrgFile = file_newPath;
    					}
    				}
    				if (copyPath != null) {
    					// A progress dialog is shown on the UI thread around the copy and closed
    					// after it, whether the copy succeeded or not.
    					runOnUiThread(new Runnable() {
    						public void run() {
    							mProgressDialog.setMessage(CommonLibUtil
    									.getResourceString(MainActivity.this,
    											"mp_please_wait"));
    							mProgressDialog.show();
    						}
    					});
    					try {
							// For internal storage the target is mapped from the external files
							// folder, and a DCIM camera prefix is mapped to the internal folder as
							// well.
							if (mIsInternal) {
								copyPath = mNewPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(),CommonLibHandler.getInstance().getInternalFilesDir());
								copyPath = copyPath.replace("/storage/emulated/0/DCIM/Camera", CommonLibHandler.getInstance().getInternalFilesDir());

								PLog.d(CLASS_TAG, "copyPath: "+copyPath);
							}

							// Copy then remove moves the file; equal paths skip both.
							if (!mOrgPath.equals(copyPath)) {
								FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
								FileIoUtil.removeFile(mOrgPath);
							}

							CommonLibUtil.createVideoThumbnail(MainActivity.this, copyPath);

    						mOrgFile = new File(copyPath);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					
    					runOnUiThread(new Runnable() {
    						public void run() {
    							mProgressDialog.dismiss();
    							mProgressDialog.cancel();
    						}
    					});
    						
    				}
    				// Size, last change time and path forms are reported, with the same time used
    				// for created and updated.
    				try {
    					String length = String.valueOf(mOrgFile.length());
    					Date lastModDate = new Date(mOrgFile.lastModified());
    					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
    					String saveDate = dateformat.format(lastModDate);
    					String fileName = mOrgFile.getName();

    					String fullPath = mOrgFile.getAbsolutePath();
    					String path = IOUtils.getRelativePathFromFullpath(fullPath);
    					String alias = IOUtils.getSchemeFromFullpath(fullPath);

    					json.put("status", "SUCCESS");
    					json.put("source", fullPath);
    					json.put("alias", alias);
    					json.put("webpath", path);
						json.put("path", path);
    					json.put("size", length);
    					json.put("created", saveDate);
    					json.put("updated", saveDate);
    					json.put("name", fileName);
    				} catch (JSONException e) {
        				try {
	    					json.put("status", "FAIL");
	    					json.put("error", e.getLocalizedMessage());
        				} catch (JSONException ec) {
        					ec.printStackTrace();
        				}
    					
    				}
    			}
    		} else if (mMediaType.equals("PHOTO")) {
    			// Internal photos are moved into the internal folder; other photos are reported
    			// from their original path.
    			File mOrgFile = null;
    			if(mIsInternal) {
    				String copyPath = mOrgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
    				Logger.i(CommonLibHandler.getInstance().getExternalFilesDir());
    				Logger.i(CommonLibHandler.getInstance().getInternalFilesDir());
    				try {
    					if (!mOrgPath.equals(copyPath)) {
    						FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
    						FileIoUtil.removeFile(mOrgPath);
    					}
						mOrgFile = new File(copyPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
    			} else {
                    try {
						mOrgFile = new File(mOrgPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
             		
    			}
    			if(mOrgFile != null) {
					String fullPath = null;
					String path = null;
					String alias = null;
    				try {

						fullPath = mOrgFile.getAbsolutePath();
						path = IOUtils
								.getRelativePathFromFullpath(fullPath);
						alias = IOUtils.getSchemeFromFullpath(fullPath);
    					
    					json.put("status", "SUCCESS");
    					json.put("source", fullPath);
    					json.put("alias", alias);
    					json.put("webpath", path);
    					json.put("path", path);
    					json.put("path", path);
    					json.put("name", mOrgFile.getName());
    				
    					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    					long lastModDate = mOrgFile.lastModified();
    					// Values below 10^12 are multiplied by 1000 before formatting as
    					// milliseconds, e.g. 1,600,000,000 becomes 1,600,000,000,000;
    					// File.lastModified already gives milliseconds, so those values pass
    					// unchanged.
    					if(lastModDate < 1000000000000L) lastModDate = lastModDate * 1000L; 
    					json.put("created", dateformat.format(lastModDate));
    					json.put("updated", dateformat.format(lastModDate));
    					json.put("size", mOrgFile.length() + "");
    					json.put("orientation","");

    				} catch (JSONException e) {
        				try {
	    					json.put("status", "FAIL");
	    					json.put("error", e.getLocalizedMessage());
        				} catch (JSONException ec) {
        					ec.printStackTrace();
        				}
    				}
    			} else {
    				try {
    					json.put("status", "FAIL");
    					json.put("error", "File Not Found.");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		// Final call, e.g. javascript:setTimeout(function () {cb( {...})}, 200); a movie whose
    		// file is missing is reported as {}.
    		StringBuffer media_Params = new StringBuffer();
    		
    		media_Params.append("javascript:setTimeout(function () {");
			if (mMediaType.equals("MOVIE")) {
				media_Params.append((String)mParams.getParam("TakeMovie_Callback"));
				media_Params.append("( ");
			}else if (mMediaType.equals("PHOTO")) {
				media_Params.append((String) mParams.getParam("TakePhoto_Callback"));
				media_Params.append("( ");
			}
			media_Params.append(json.toString());
			media_Params.append(")");
			media_Params.append("}, 200);");
			
    		final String _p = media_Params.toString();

    		runOnUiThread(new Runnable() {
    			public void run() {
    				MPWebView wv = getCurrentWebView();
    				wv.loadUrl(_p);
    			}
    		});

    }

    /**
     * Starts the system crop activity for a square image with scaling and JPEG output, granting it
     * read and write access to the Uri. isSameOutput writes back over the source; otherwise the
     * crop is saved beside the source as <name>_crop.jpg and that path is kept in mCropedPath. The
     * result comes back under requestCode.
     */
    private void crop(Uri uri, int requestCode, boolean isSameOutput) {
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	intent.setDataAndType(uri, "image/*");
    	intent.putExtra("aspectX", 1);
    	intent.putExtra("aspectY", 1);
    	intent.putExtra("scale", true);
    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	if (!isSameOutput) {
    		// write the cropped image next to the original as <name>_crop.jpg
    		String filePath = CommonLibUtil.getRealPathFromURI(this, uri);
    		File orgFile = new File(filePath);
    		PLog.d("MainActivity", "crop filePath: " + orgFile.getParentFile().getAbsolutePath());
    		String justName = orgFile.getName();
    		// Only a dot after the first character ends the base name: IMG_1.jpg gives
    		// IMG_1_crop.jpg, while .nomedia keeps its full name and gives .nomedia_crop.jpg.
    		int dotIndex = justName.lastIndexOf(".");
    		if (dotIndex > 0) {
    			justName = justName.substring(0, dotIndex);
    		}
    		PLog.d("MainActivity", "crop justName: " + justName);
    		File cropFile = new File(orgFile.getParentFile().getAbsolutePath(), justName + "_crop.jpg");
    		intent.putExtra("output", FileUtil.getUri(getApplicationContext(), cropFile.getAbsolutePath()));
    		mCropedPath = cropFile.getAbsolutePath();
    	} else {
    		intent.putExtra("output", uri);
    	}
    	startActivityForResult(intent, requestCode);
    }

    public RelativeLayout getMainLayout() {
    	return mainLayout;
    }

    public ViewFlipper getSubViewFlipper() {
    	return subViewFlipper;
    }

    public ImageView getFakeImageView() {
    	return fakeImgView;
    }

    public void setFakeImageView(ImageView fakeImgView) {
    	this.fakeImgView = fakeImgView;
    }

    public MPWebView getCurrentWebView() {
    	return getWebView();
    }

    /**
     * Returns the current MPWebView, or a new detached MPWebView when none is set, so scripts sent
     * then reach no shown page. The background is set to transparent on every call.
     */
    public MPWebView getWebView() {
    	MPWebView mpWebView = getCurrentMPWebView();
    	MPWebView wv;
    	if (mpWebView != null && !((Object) mpWebView instanceof ImageView)) {
    		wv = mpWebView;
    	} else {
    		wv = new MPWebView(this);
    	}
    	wv.setBackgroundColor(0);
    	return wv;
    }

    public WNInterfaceManager getCurrentWNInterfaceManager() {
    	MPWebView mpWebView = getCurrentMPWebView();
    	return mpWebView != null ? mpWebView.getWNInterfaceManager() : null;
    }

    /**
     * Dismisses the previous dialog before storing the new one, so only one is held.
     */
    public void setLoadingProgressDialog(LoadingProgressDialog loadingProgressDialog) {
    	if (this.loadingProgressDialog != null) {
    		this.loadingProgressDialog.dismiss();
    		this.loadingProgressDialog = null;
    	}
    	this.loadingProgressDialog = loadingProgressDialog;
    }

    public LoadingProgressDialog getLoadingProgressDialog() {
    	return loadingProgressDialog;
    }
    
    /**
     * MediaScannerConnection client for one photo or movie: when connected it scans mOrgPath
     * through the activity's msc field, and when done it builds the same kind of JSON as
     * processAfterScanning, posts the callback and disconnects msc.
     */
    public class MediaScanManager implements MediaScannerConnection.MediaScannerConnectionClient {

        private boolean mIsInternal = false;

        private String mMediaType;
        private String mOrgPath;
        private String mNewPath;

        /**
         * Built on the creating thread; shown and dismissed only through runOnUiThread around a
         * movie copy.
         */
        private ProgressDialog mProgressDialog = new ProgressDialog(MainActivity.this);
        
        public MediaScanManager(String mediaType, String orgPath, String newPath, boolean isInternal)  {
            this.mMediaType = mediaType;
            this.mOrgPath = orgPath;
            this.mNewPath = newPath;
            this.mIsInternal = isInternal;
        }
        
        @Override
    	public void onMediaScannerConnected() {
    		// msc must already hold the connection that owns this client, which onActivityResult
    		// assigns before connect.
    		msc.scanFile(mOrgPath, null);
    	}
        @Override
    	public void onScanCompleted(String path, final Uri uri) {

    		JSONObject json = new JSONObject();
    		if (mMediaType.equals("MOVIE")) {
    			File mOrgFile = new File(mOrgPath);
    			if (mOrgFile.exists()) {
    				String newPath = null;
    				String copyPath = null;
    				if (!TextUtils.isEmpty(mNewPath)) {
    					if (mNewPath.indexOf(File.separator) < 0) {
    						String[] strPath = mOrgPath.split(File.separator);
    						newPath = mOrgPath.substring(0,
    								mOrgPath.indexOf(strPath[strPath.length - 1]))
    								+ mNewPath + ".mp4";
    					} else {
    						copyPath = mNewPath;
    					}
    				} else {
    					if (mOrgPath.contains(".3gp")) {
    						newPath = mOrgPath.replace(".3gp", ".mp4");
    					} else if (mOrgPath.contains(".mov")) {
    						newPath = mOrgPath.replace(".mov", ".mp4");
    					}
    				}

    				if (newPath != null) {
    					File file_newPath = new File(newPath);
    					if (mOrgFile.renameTo(file_newPath)) {
    						mOrgFile = file_newPath;
    					}
    				}
    				if (copyPath != null) {
    					runOnUiThread(new Runnable() {
    						public void run() {
    							mProgressDialog.setMessage(CommonLibUtil
    									.getResourceString(MainActivity.this,
    											"mp_please_wait"));
    							mProgressDialog.show();
    						}
    					});
    					try {
							if (mIsInternal) {
								// Internal movies are mapped to this activity's getFilesDir,
								// whereas processAfterScanning uses the handler's internal folder.
								copyPath = mNewPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), MainActivity.this.getFilesDir().getAbsolutePath());
							}

							if (!mOrgPath.equals(copyPath)) {
								FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
								FileIoUtil.removeFile(mOrgPath);
							}

							CommonLibUtil.createVideoThumbnail(MainActivity.this, copyPath);

    						mOrgFile = new File(copyPath);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					
    					runOnUiThread(new Runnable() {
    						public void run() {
    							mProgressDialog.dismiss();
    							mProgressDialog.cancel();
    						}
    					});
    						
    				}
    				try {
    					String length = String.valueOf(mOrgFile.length());
    					Date lastModDate = new Date(mOrgFile.lastModified());
    					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
    					String saveDate = dateformat.format(lastModDate);
    					String fileName = mOrgFile.getName();

    					String fullPath = mOrgFile.getAbsolutePath();
    					String relPath = IOUtils.getRelativePathFromFullpath(fullPath);
    					String alias = IOUtils.getSchemeFromFullpath(fullPath);

    					json.put("status", "SUCCESS");
    					json.put("source", fullPath);
    					json.put("alias", alias);
    					json.put("webpath", relPath);
						json.put("path", relPath);
    					json.put("size", length);
    					json.put("created", saveDate);
    					json.put("updated", saveDate);
    					json.put("name", fileName);
    				} catch (JSONException e) {
        				try {
	    					json.put("status", "FAIL");
	    					json.put("error", e.getLocalizedMessage());
        				} catch (JSONException ec) {
        					ec.printStackTrace();
        				}
    					
    				}
    			}
    		} else if (mMediaType.equals("PHOTO")) {
    			File mOrgFile = null;
    			// Internal photos are copied as in processAfterScanning but to getFilesDir; the
    			// finally block sets the file even when the copy failed. External photos leave
    			// mOrgFile null and are described from MediaStore instead.
    			if(mIsInternal) {
    				String copyPath = mOrgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), MainActivity.this.getFilesDir().getAbsolutePath());
    				Logger.i(CommonLibHandler.getInstance().getExternalFilesDir());
    				Logger.i(CommonLibHandler.getInstance().getInternalFilesDir());
    				Logger.i(MainActivity.this.getFilesDir().getAbsolutePath());
    				try {
						if (!mOrgPath.equals(copyPath)) {
							FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
							FileIoUtil.removeFile(mOrgPath);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						mOrgFile = new File(copyPath);
					}
				}
				if (mOrgFile != null) {

					String fullPath = null;
					String relPath = null;
					String alias = null;
					try {

						fullPath = mOrgFile.getAbsolutePath();
						relPath = IOUtils
								.getRelativePathFromFullpath(fullPath);
						alias = IOUtils.getSchemeFromFullpath(fullPath);

						json.put("status", "SUCCESS");
						json.put("source", fullPath);
						json.put("alias", alias);
						json.put("webpath", relPath);
						json.put("path", relPath);
						json.put("path", relPath);
						json.put("name", mOrgFile.getName());


						SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						long lastModDate = mOrgFile.lastModified();
						if (lastModDate < 1000000000000L)
							lastModDate = lastModDate * 1000L;
						json.put("created", dateformat.format(lastModDate));
						json.put("updated", dateformat.format(lastModDate));
						json.put("size", mOrgFile.length() + "");
						json.put("orientation", "");

					} catch (JSONException e) {
						try {
							json.put("status", "FAIL");
							json.put("error", e.getLocalizedMessage());
						} catch (JSONException ec) {
							ec.printStackTrace();
						}
					}
				} else {
					String mediaUriPath = "";
					Cursor cursor = null;
					try {
						// Queries the scanned content Uri; when the query throws or gives no
						// cursor, the original path and file attributes are used.
						cursor = getMediaInfo(uri);
					} catch (Exception e) {
					}
					if (cursor == null) {
						mediaUriPath = mOrgPath;
					} else {
						// Columns follow getMediaInfo's order: 0 path, 1 display name, 2 modified
						// date, 3 size, 4 orientation; an empty cursor leaves the path empty.
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							mediaUriPath = cursor.getString(0);
						}
					}
    				try {

    					String relPath = IOUtils.getRelativePathFromFullpath(mediaUriPath);
    					String alias = IOUtils.getSchemeFromFullpath(mediaUriPath);
    					
    					json.put("status", "SUCCESS");
    					json.put("source", mediaUriPath);
    					json.put("alias", alias);
    					json.put("webpath", relPath);
    					json.put("path", relPath);
						// This branch reports saveDate instead of created and updated; orientation
						// comes from MediaStore or, without a cursor, from the image's EXIF data.
						if (cursor != null) {
    					json.put("name", cursor.getString(1));
    					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    					long lastModDate = cursor.getLong(2);
    					if(lastModDate < 1000000000000L) lastModDate = lastModDate * 1000L; 
    					json.put("saveDate", dateformat.format(lastModDate));
    					json.put("size", cursor.getLong(3));
    					json.put("orientation",cursor.getLong(4));        				
    				} else {
    					File file = new File(mediaUriPath);
    					json.put("name", file.getName());
    					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    					long lastModDate = file.lastModified();
    					if(lastModDate < 1000000000000L) lastModDate = lastModDate * 1000L; 
    					json.put("saveDate", dateformat.format(lastModDate));
    					json.put("size", file.length());
    					json.put("orientation",Utils.getImageExifOrientation(mediaUriPath));        				
    				}
    				} catch (JSONException e) {
        				try {
	    					json.put("status", "FAIL");
	    					json.put("error", e.getLocalizedMessage());
        				} catch (JSONException ec) {
        					ec.printStackTrace();
        				}
    				}
    				if(cursor != null) {
        				cursor.close();
        			}
    			}
    		}

    		StringBuffer media_Params = new StringBuffer();
    		
    		media_Params.append("javascript:setTimeout(function () {");
			if (mMediaType.equals("MOVIE")) {
				media_Params.append((String)mParams.getParam("TakeMovie_Callback"));
				media_Params.append("( ");
			}else if (mMediaType.equals("PHOTO")) {
				media_Params.append((String) mParams.getParam("TakePhoto_Callback"));
				media_Params.append("( ");
			}
			media_Params.append(json.toString());
			media_Params.append(")");
			media_Params.append("}, 200);");
			
    		final String _p = media_Params.toString();

    		runOnUiThread(new Runnable() {
    			public void run() {
    				MPWebView wv = getCurrentWebView();
    				wv.loadUrl(_p);
    			}
    		});

    		if(uri!=null)
    			PLog.i("TAG", "onScanCompleted("+path+", "+uri.toString()+")");
        		
    		// Clears the shared connection so the next capture creates a new one.
    		if(msc != null) {
    			msc.disconnect();
    			msc = null;
    		}

    	}
    }

    /**
     * Scanner client for a cropped picker image: connects in its constructor, scans the target
     * file, reports the scanned Uri as JSON to GetPhoto_Callback and disconnects. Each instance
     * owns its connection, separate from msc.
     */
    public class CropMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    		
    		private File mTargetFile;
    		private MediaScannerConnection mConnection;

    		public CropMediaScanner(Context ctx, File target) {
    		    mTargetFile = target;
    		    mConnection = new MediaScannerConnection(ctx, this);
    		    mConnection.connect();
    		}

    		@Override
    		public void onMediaScannerConnected() {
    		    mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
    		}

    		@Override
    		public void onScanCompleted(String path, final Uri uri) {
    			JSONArray data = CommonLibUtil.getJSONdata(MainActivity.this, uri, "PHOTO");					
				
				JSONObject json = new JSONObject();

				try{
					json.put("status", data.toString().length() > 2?"SUCCESS":"FAIL");
					json.put("files", data);
				}catch(JSONException e)
				{
					e.printStackTrace();
				}

				final StringBuffer imgView_Params = new StringBuffer("javascript:");
				imgView_Params.append((String)mParams.getParam("GetPhoto_Callback"));
				imgView_Params.append("( ");
				imgView_Params.append(json.toString());
				imgView_Params.append(")");

				PLog.d("TAG", imgView_Params.toString());
				
				final String _p = imgView_Params.toString();
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						MPWebView wv = getCurrentWebView();
						wv.loadUrl(_p);
					}
				});
    			
    		    mConnection.disconnect();
    		}
    }
    
    /**
     * Queries image columns for a content Uri; MediaScanManager and mScanReceiver read the columns
     * by this order.
     */
    private Cursor getMediaInfo(Uri uri) {

		String[] cols = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION };
		Cursor mCursor = getContentResolver().query(uri, cols, null, null, null);

		return mCursor;
	}

    /**
     * Finds external images whose data path matches with LIKE; no wildcards are added, so a plain
     * path matches itself, though _ and % in it act as wildcards.
     */
    private Cursor getMediaInfo(String path) {

		String[] cols = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION };
		String[] selectionArgs = { path };
		Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, "_data like ?", selectionArgs, null);

		return mCursor;
	}

    /**
     * Registered by mediaScanner_init. On scan finished it closes the scanning dialog and, if
     * mediaScanner(String) started a scan, runs the stored script or looks up takeMidea_path in
     * MediaStore and calls TakePhoto_Callback('SUCCESS' or 'FAIL', quoted JSON). mScanning then
     * turns false, so later finished events only close the dialog.
     */
    BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
    			if(mScanningProgressDialog != null){
    				mScanningProgressDialog.dismiss(); 
    				mScanningProgressDialog.cancel();
    			}
    			if(mScanning) {
    				// A non-empty script is run and cleared on the UI thread; an empty one leads
    				// to the MediaStore lookup.
    				if(takeMidea_jsonStr.length() > 0) {
    					runOnUiThread(new Runnable() {
    						public void run() {
    							getCurrentWebView().loadUrl(takeMidea_jsonStr);
    							takeMidea_jsonStr = "";
    						}
    					});
    				} else {
    					JSONObject data = new JSONObject();
    					String sCbMethod = "FAIL";
    					Cursor mCursor = getMediaInfo(takeMidea_path);
    					if (mCursor.getCount() > 0) {
    						try {
    							mCursor.moveToFirst();
    							data.put("path", mCursor.getString(0));
    							data.put("name",mCursor.getString(1));
    							SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    							long lastModDate = mCursor.getLong(2);
    							if(lastModDate < 1000000000000L) lastModDate = lastModDate * 1000L; 
    	                        data.put("saveDate",dateformat.format(lastModDate));
    	                        data.put("size",mCursor.getLong(3));
    	                        data.put("orientation",mCursor.getLong(4));    						
    							sCbMethod = "SUCCESS";
    						} catch (JSONException e) {
    							PLog.printTrace(e);
    							sCbMethod = "FAIL";
    						}
    					}
    					
    					if(mCursor != null) {
    						mCursor.close();
    					}
    					
    					final StringBuffer media_Params = new StringBuffer("javascript:");
    					media_Params.append((String)mParams.getParam("TakePhoto_Callback"));
						media_Params.append("( '");
						media_Params.append(sCbMethod);
						media_Params.append("', ");
						// Data is passed as a quoted JSON string, e.g. cb( 'SUCCESS',
						// "{\"size\":3}").
						media_Params.append(JSONObject.quote(data.toString()));
						media_Params.append(")");
    					
    					runOnUiThread(new Runnable() {
    						public void run() {
    							getCurrentWebView().loadUrl(media_Params.toString());    						
    						}
    					});
    				}
    				mScanning = false;
    			}
    		}
    	}
	};

    /**
     * Registers mScanReceiver and creates its dialog only once; must run before
     * mediaScanner(String), which uses the dialog, and onDestroy unregisters it.
     */
    public void mediaScanner_init() {
    	if(mScanning_set) {
    		IntentFilter _intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    		_intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    		_intentFilter.addDataScheme("file");
    		registerReceiver(mScanReceiver, _intentFilter);
    		mScanningProgressDialog = new ProgressDialog(this);
    		
    		mScanning_set = false;
    	}
    }
    private ProgressDialog mScanningProgressDialog;
    
    /**
     * Starts a broadcast-based scan: marks it pending, keeps jsonStr as the script to run when it
     * finishes, shows a non-cancelable dialog and sends a media-mounted broadcast for the external
     * storage root with jsonStr as JSON_DATA.
     */
    public void mediaScanner(String jsonStr) {
    	mScanning = true;
    	takeMidea_jsonStr = jsonStr;

    	mScanningProgressDialog.setMessage(CommonLibUtil.getResourceString(this, "mp_media_scanning"));
    	mScanningProgressDialog.setCancelable(false);
    	mScanningProgressDialog.show();
  
    	Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory()));
		intent.putExtra("JSON_DATA", jsonStr);
		sendBroadcast(intent);
	}
    
    /**
     * If the base call throws, the flipper is stopped instead; the current web view is then
     * destroyed and cleared, after which getWebView hands out new detached views.
     */
    @Override
	public void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			getSubViewFlipper().stopFlipping();
		}

		if (currentMPWebView != null) {
			currentMPWebView.destroy();
			currentMPWebView = null;
		}
	}
    @Override
    public void onRestoreActivity(Parameters p) {
    	
    }
    
	public MPWebView getCurrentMPWebView() {
		return currentMPWebView;
	}

	public void setCurrentMPWebView(MPWebView currentMPWebView) {
		this.currentMPWebView = currentMPWebView;
	}

	/**
	 * Refreshes the overlay with the activity history from top to bottom, numbered from 1, e.g.
	 * three activities print [3], [2], [1]. Under each MainActivity with at least three flipper
	 * pages, pages are listed from the last down to index 1. The HTML folder prefix is removed
	 * from names through replaceAll, which reads it as a regular expression.
	 */
	public void displayStackInfo() {
		if (commHandle.g_bIsDiaplayStackInfo && tv != null) {
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
			}
			int historyCnt = ActivityHistoryManager.getInstance().getActivityHistoryCount();
			StringBuffer sb = new StringBuffer();
			for (int i = historyCnt - 1; i >= 0; i--) {
				sb.append("[" + (i + 1) + "] " + ActivityHistoryManager.getInstance().getCurrentAcitvityName(i)
						.replaceAll(commHandle.g_strHTMLDirForWeb, "") + "\n");
				Activity activity = ActivityHistoryManager.getInstance().getCurrentActivityByIndex(i);
				if (activity != null && activity instanceof MainActivity) {
					ViewFlipper subVF = ((MainActivity) activity).getSubViewFlipper();
					// childCount - 1 > 1 means three or more pages; page 0 is never listed.
					if (subVF != null && subVF.getChildCount() - 1 > 1) {
						for (int j = subVF.getChildCount() - 1; j > 0; j--) {
							sb.append("   ->(" + j + ") " + ((MPWebView) subVF.getChildAt(j)).getName()
									.replaceAll(commHandle.g_strHTMLDirForWeb, "") + "\n");
						}
					}
				}
			}
			tv.setText(sb.toString());
			tv.refreshDrawableState();
		}
	}

	/**
	 * Key events are always left to the web view.
	 */
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent keyevent) {
		return false;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {			
		PLog.d(CLASS_TAG, "onPageStarted");	
	}

	public void onPageFinished(WebView view, String url) {		
		PLog.d(CLASS_TAG, "onPageFinished");	
	}
	
	@Override
	public void onFinishedCaptureView() {}

	/**
	 * file, http, https and about:blank stay in the web view; any other scheme, e.g. tel: or
	 * mailto:, opens with ACTION_VIEW under SYS_URL. If starting it throws, false lets the web
	 * view try the URL itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		PLog.d(CLASS_TAG, "shouldOverrideUrlLoading");	
		
		if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:blank")) {
			return false;
		} else {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	startActivityForResult(i, LibDefinitions.libactivities.SYS_URL);
				return true;
			} catch (Exception notfound) {
				return false;
			}
	    }
	}

	/**
	 * On a load error: a missing asset or missing local file redefines the page's
	 * onHistoryBackPage() to call Native.wnActionHistoryBack, while an asset that opens is left
	 * alone. For http and https a small page with a GO BACK button and the HTML-encoded
	 * description and URL replaces the content. The error is logged in every case.
	 */
	public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
		try {
        	if(failingUrl.startsWith("file:///android_asset")) {
				String assetFile = failingUrl.replace("file:///android_asset/", "");
				AssetManager assetMgr = getAssets();
				
				try {
					// Opening and closing the asset tests that it exists.
					assetMgr.open(assetFile).close();
				} catch (IOException e) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
					e.printStackTrace();
				}
	        } else if(failingUrl.startsWith("file://")) {
	    		Uri uri = Uri.parse(failingUrl);
	    		String fullPath = uri.getPath();
	    		File file = new File(fullPath);
				if (!file.exists()){
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
				}
	        } else if(failingUrl.toLowerCase().startsWith("http://") || failingUrl.toLowerCase().startsWith("https://")) {
				view.loadData( "<html><body><button onclick=\"(function(){ if(Native.wnGetTabPageCount() > 1) Native.wnActionHistoryBack('', 'DEFAULT'); else Native.wnActionHistoryBack('', 'DEFAULT'); })(); return false;\">GO BACK</button><br>" + TextUtils.htmlEncode(String.valueOf(description)) + " : " + TextUtils.htmlEncode(failingUrl) + "</body></html>", "text/html", "utf-8" );
	        }
        } catch (Exception err) {

		}

		PLog.e(CLASS_TAG, "onReceivedError:" + errorCode + ":"+description);
	}


	public long getElapsedTime() {
		return m_lElapsedTime;
	}
	/**
	 * Restarts the stored timestamp at the current time.
	 */
	public void resetElapsedTime() {
		m_lElapsedTime = System.currentTimeMillis();
	}

	/**
	 * Maps seven keys to lowercase names; any other key gives "undefined", which onKeyToScript
	 * skips.
	 */
	public String getKeyNameFromKeyCode(int keycode) {
		String keyName = "undefined";
		
		switch (keycode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			keyName = "volume_up";
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			keyName = "volume_down";
			break;
		case KeyEvent.KEYCODE_POWER:
			keyName = "power";
			break;
		case KeyEvent.KEYCODE_HOME:
			keyName = "home";
			break;
		case KeyEvent.KEYCODE_MENU:
			keyName = "menu";
			break;
		case KeyEvent.KEYCODE_BACK:
			keyName = "back";
			break;
		case KeyEvent.KEYCODE_CAMERA:
			keyName = "camera";
			break;
		default:
			break;
		}
		
		return keyName;
	}
	
	@Override
	public void onApplicationWillTerminate() {
		invokeDynamicClassMethod("onExtendApplicationWillTerminate", null);
	}
	
	/**
	 * Describes this screen for the page: key, path, alias and source of TARGET_URL, the action
	 * name from actionType, and one tab entry per MPWebView in the flipper with its parameters and
	 * orientation. JSON errors are printed and the partly filled object is returned.
	 */
	public JSONObject getStack2JSON() {
		JSONObject json = new JSONObject();

		try {
			String path = PathUtils.getRegularPageName((String) getParameters().getParam("TARGET_URL"));
			String realPath = IOUtils.getRealPath(this, path);

			json.put("key", path);
			json.put("path", IOUtils.getRelativePathFromFullpath(realPath));
			json.put("alias", IOUtils.getSchemeFromFullpath(realPath));
			json.put("source", realPath);
			json.put("action", CommonLibUtil.getActionTypeString(Integer
					.parseInt(actionType)));

			ViewFlipper vf = getSubViewFlipper();
			if (vf != null) {
				int cnt = vf.getChildCount();
				JSONArray tabarry = new JSONArray();
				for (int index = 0; index < cnt; index++) {
					View v = vf.getChildAt(index);

					if (v instanceof MPWebView) {
						JSONObject tab = new JSONObject();
						String tabPath = PathUtils.getRegularPageName(((MPWebView) v).getName());
						String tabRealPath = IOUtils.getRealPath(this, tabPath);
						tab.put("key", tabPath);
						tab.put("path", IOUtils.getRelativePathFromFullpath(tabRealPath));
						tab.put("alias", IOUtils.getSchemeFromFullpath(tabRealPath));
						tab.put("source", tabRealPath);
						tab.put("param", ((MPWebView) v).getParameter().toJSON());
						tab.put("orient", CommonLibUtil
								.getOrientation(((MPWebView) v).getOrientationType()));

						tabarry.put(tab);
					}
				}

				json.put("tabs", tabarry);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}

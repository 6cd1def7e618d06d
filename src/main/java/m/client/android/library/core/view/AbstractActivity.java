/*
 * Base Activity that registers each screen with the shared ActivityHistoryManager and carries its
 * launch parameters. onCreate reads the "PARAMS" Parameters extra and copies its "PARAMETERS"
 * string into uiParameter, the map used by the get, set and remove methods. It also takes a new
 * class id from CommonLibHandler's global counter and records the screen under it. onDestroy
 * undoes that registration and drops the socket bookkeeping tied to the id. onStart and onStop
 * register and unregister the handler's shared screen on/off receiver. onActivityResult passes the
 * handler's back parameter to the subclass's onRestoreActivity and merges it into uiParameter.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.networks.socket.SocketPacketManager;
import m.client.android.library.core.networks.socket.SocketRealtimePacketManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

public abstract class AbstractActivity extends Activity
		implements IClassIDManageable, IActivityNetworkable, IParameterManageable {
	private String CLASS_TAG = "AbstractActivity";

	/**
	 * Display size in pixels, set in onCreate and refreshed on configuration change.
	 */
	public int nLCD_W, nLCD_H;

	/**
	 * Id from getNextClassId; it keys this screen in ActivityHistoryManager and
	 * SocketPacketManager.
	 */
	public int classId;

	/**
	 * Launch parameters from the "PARAMS" intent extra, or an empty Parameters when the extra is
	 * absent.
	 */
	protected Parameters mParams = null;

	/**
	 * Key/value map parsed from the "PARAMETERS" string in mParams and extended by back
	 * parameters; the getParamsHashMap methods read from here.
	 */
	protected Parameters uiParameter = null;

	/**
	 * 0 for a web screen and 1 for a native one, set by addClassId; -1 until then.
	 */
	protected int activityType = -1;
	/**
	 * Default animation type, replaced from "ANI_TYPE" only when a PARAMS extra exists.
	 */
	protected int animationType = 1;

	public String screenName = null;

	/**
	 * Listener from the latest checkPermissionsFromInterface call.
	 */
	IRequestPermissionsListener mRequestPermissionsListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Without a PARAMS extra an empty Parameters is used, and animationType keeps its
			// default.
			mParams = (Parameters) getIntent().getSerializableExtra("PARAMS");
			if (mParams == null) {
				mParams = new Parameters();
			} else {
				animationType = CommonLibUtil.getAnimationType((String) mParams.getParam("ANI_TYPE"));
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}

		// Order matters: initParamsHashMap reads mParams, and addClassId needs classId, so each
		// follows the step it depends on.
		initParamsHashMap();
		classId = getNextClassId();
		addClassId();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		nLCD_W = display.getWidth();
		nLCD_H = display.getHeight();

		CommonLibHandler handler = CommonLibHandler.getInstance();
		// When the handler lacks connection info or the extension package name, a full
		// processAppInit runs; otherwise only the application context is refreshed.
		if (handler.netConnInfos == null || handler.g_strExtWNIClassPackageName == null) {
			Logger.print("AbstractActivity onCreate netConnInfos: " + handler.netConnInfos);
			Logger.print("AbstractActivity onCreate g_strExtWNIClassPackageName: "
					+ handler.g_strExtWNIClassPackageName);

			handler.processAppInit(this, false);
		} else {
			CommonLibHandler.getInstance().setApplicationContext(getApplicationContext());
		}
		CommonLibHandler.getInstance().willMoveOtherActivity = false;

		Logger.print("AbstractActivity onCreate called !!");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.print("called !!");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Balances the registration in onStart; both use the same shared receiver instance.
		unregisterReceiver(CommonLibHandler.getInstance().receiver);
		Logger.print("called !!");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHistoryManager.getInstance().removeLoadingDialog();

		Logger.print("AbstractActivity onResume called !!");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listens for the screen turning on and off.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(CommonLibHandler.getInstance().receiver, intentFilter);
		Logger.print("AbstractActivity onStart called !!");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Logger.print("AbstractActivity onRestart called !!");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.print("called !!");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once per request: after focus arrives with SHOULD_REMOVE_ACTS set to "Y", the flag
		// is cleared to "" so later focus changes do nothing.
		if (hasFocus && mParams != null && mParams.getParam("SHOULD_REMOVE_ACTS") != null
				&& ((String) mParams.getParam("SHOULD_REMOVE_ACTS")).equals("Y")) {

			int idx = ActivityHistoryManager.getInstance().getCurrentAcitvityIndex(AbstractActivity.this);

			// Removal is requested only when this activity's index is above 0.
			if (idx > 0) {
				ActivityHistoryManager.getInstance().removeActivitiesUtilIndex(idx);
			}
			mParams.putParam("SHOULD_REMOVE_ACTS", "");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The size is re-read from display metrics, and LibDefinitions is updated with this
		// activity, before super runs.
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		nLCD_W = dm.widthPixels;
		nLCD_H = dm.heightPixels;

		LibDefinitions.setLibDefinitionsMessage(this);

		super.onConfigurationChanged(newConfig);

		Logger.print("called !!");
	}

	public void setViewForMovingScreen(View rootView) {

	}

	@Override
	protected void onDestroy() {
		Logger.print("called !!");

		// Socket packet info keyed by this screen's classId, realtime distribution info and the
		// history entry are all dropped before super.onDestroy.
		SocketPacketManager.getInstance().removePacketInfoByClassId(getClassId());
		SocketRealtimePacketManager.getInstance().removeRealtimeDistributionInfo(this);

		ActivityHistoryManager.getInstance().removeActivity(this, false);
		ActivityHistoryManager.getInstance().printStack();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The subclass sees the back parameter through onRestoreActivity first; only a non-empty
		// value is then merged into uiParameter.
		onRestoreActivity(new Parameters(CommonLibHandler.getInstance().getBackParameter()));
		super.onActivityResult(requestCode, resultCode, data);
		String str = CommonLibHandler.getInstance().getBackParameter();
		if (str != null && str.length() > 0) {
			addParamsHashMap(CommonLibHandler.getInstance().getBackParameter());
		}
	};

	@Override
	public Parameters getParameters() {
		return mParams;
	}

	public void setParamters(Parameters parameters) {
		mParams = parameters;
	}

	public String getParamsString() {
		return (String) mParams.getParam("PARAMETERS");
	}

	public void setParamsHashMap(String key, String value) {
		PLog.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = " + value + "]");
		uiParameter.putParam(key, value);
	}

	/**
	 * A missing key gives "" rather than null, and only found values are logged.
	 */
	public String getParamsHashMap(String key) {
		String retValue = (String) uiParameter.getParam(key);
		if (retValue == null) {
			retValue = "";
		} else {
			PLog.i("WNGetParameter", "WNGetParameter[" + retValue + "]");
		}
		return retValue;
	}

	public String getParamsHashMap() {
		String retValue = uiParameter.getParamString();
		PLog.i("getParamsHashMap", retValue);
		return retValue;
	}

	public void removeParamsHashMap(String key) {
		uiParameter.remove(key);
	}

	public void removeAllParamsHashMap() {
		uiParameter.removeAll();
	}

	/**
	 * uiParameter is created once and reused, so later calls add to the existing entries.
	 */
	public void initParamsHashMap() {
		String params = (String) mParams.getParam("PARAMETERS");
		if (uiParameter == null) {
			uiParameter = new Parameters();
		}
		uiParameter.putParams(params);
	}

	public void addParamsHashMap(String params) {
		uiParameter.putParams(params);
	}

	@Override
	public void addClassId() {
		// A TARGET_URL marks a web screen named by the path built from it; otherwise the class
		// name names a native screen.
		if (mParams != null && mParams.getParam("TARGET_URL") != null) {
			screenName = Utils.makePath((String) mParams.getParam("TARGET_URL"));
			// 웹 화면
			activityType = 0;
		} else {
			screenName = getClass().getName();
			// 네이티브 화면
			activityType = 1;
		}
		PLog.i("addClassId", "screenName[" + screenName + "], activityType[" + activityType + "]");

		ActivityHistoryManager.getInstance().addActivity(classId, screenName, this);
	}

	@Override
	public int getClassId() {
		return classId;
	}

	@Override
	public int getNextClassId() {
		// Pre-increments the static counter shared by all screens, so each call returns a value
		// one higher than the last.
		return ++CommonLibHandler.s_indexClassId;
	}

	public int getActivityType() {
		return activityType;
	}

	public int getAnimationType() {
		return animationType;
	}

	public View getRootView(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	public void setActivityOrientation() {
		CommonLibUtil.setOrientation(this, (String) getParameters().getParam("ORIENT_TYPE"));
	}

	public void hideKeyPad() {
		// Hiding needs the focused view's window token; with no focused view nothing happens.
		if (getCurrentFocus() != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void startActivityForResultFromPlugin(String pluginName, Intent intent, int requestCode) {
		// Records which plugin started the request before launching it.
		PluginManager.getInstance().setTargetPlugin(pluginName);
		startActivityForResult(intent, requestCode);
	}

	public void startActivityForResultFromPluginInterface(PluginInterface plugin, Intent intent, int requestCode) {
		PluginManager.getInstance().setClass(plugin);
		startActivityForResult(intent, requestCode);
	}

	public void checkPermissionsFromInterface(String[] permissions, int requestCode,
			IRequestPermissionsListener listener) {
		mRequestPermissionsListener = listener;
		// From Android 6.0 (M) permissions are checked at runtime; on older versions the listener
		// is told permissionGranted at once.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

			ArrayList<String> permissionNeedResult = new ArrayList<>();
			for (String permission : permissions) {
				if (PermissionChecker.checkSelfPermission(this,
						permission) != PermissionChecker.PERMISSION_GRANTED) {
					permissionNeedResult.add(permission);
				}
			}

			// Only missing permissions are requested, and in that case the listener is not called
			// here. With none missing it is told permissionGranted immediately.
			if (permissionNeedResult.size() > 0) {
				String[] requestPermissions = new String[permissionNeedResult.size()];
				for (int i = 0; i < requestPermissions.length; i++) {
					requestPermissions[i] = permissionNeedResult.get(i);
				}

				ActivityCompat.requestPermissions(this, requestPermissions, requestCode);

			} else {
				mRequestPermissionsListener.permissionGranted();
				return;
			}
		} else {
			mRequestPermissionsListener.permissionGranted();
		}
	}

	/**
	 * Receives the handler's back parameter each time a started activity returns a result.
	 */
	abstract public void onRestoreActivity(Parameters params);

	abstract public void onFinishedCaptureView();

	// in activity
	public abstract void onApplicationWillTerminate();
}

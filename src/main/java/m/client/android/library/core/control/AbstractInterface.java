package m.client.android.library.core.control;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the addons whose functions a page calls: the page's activity and WebView, and the
 * progress dialog and result helpers they share.
 */
public abstract class AbstractInterface {
	public AbstractActivity callerObject = null;
	public WebView webView = null;
	public CommonLibHandler commHandle = CommonLibHandler.getInstance();

	/** Resource update state: the server's answer, its login part, and who hears of the outcome. */
	public JSONObject returnAppInfo = null;
	public JSONObject returnLoginInfo = null;
	public HttpAppUpdatingManager.HttpUpdateCallBack ucallBack = null;
	public CommonLibUtil.ResourceApdateCallBack extNativeCallBack = null;
	public int gUpdatedpartitionCount = 0;

	private ProgressDialog progressDialog = null;

	public AbstractInterface(AbstractActivity activity, WebView view) {
		callerObject = activity;
		webView = view;
	}

	/**
	 * The answer of an old-style function: {"result": result}.
	 */
	public String setResultString(String result) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return json.toString();
	}

	/**
	 * Shows the progress dialog on the page's activity, replacing one already shown.
	 */
	public void showProgressDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(callerObject, title, message, indeterminate, cancelable);
			}
		});
	}

	public void progressClear() {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	public void hideKeybord() {
		InputMethodManager imm = (InputMethodManager) callerObject.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
	}

	/**
	 * The outcome of a resource update: the new version is kept, and the status (SUCCESS or an
	 * error code) goes to the page's CBUpdateResourceFiles or CBLoginUpdateResourceFiles, or,
	 * without a page, to the native callback.
	 */
	public HttpAppUpdatingManager.HttpUpdateCallBack createResUpdateCallback(final boolean isLoginUpdate) {
		return new HttpAppUpdatingManager.HttpUpdateCallBack() {
			@Override
			public void onSuccess(String appVersion, String roleId) {
				CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", appVersion, callerObject);
			}

			@Override
			public void onSuccess() {
				resUpdateToWeb(isLoginUpdate, "SUCCESS");
			}

			@Override
			public void onFail(String errorCode, Exception e) {
				resUpdateToWeb(isLoginUpdate, errorCode);
			}
		};
	}

	private void resUpdateToWeb(final boolean isLoginUpdate, final String status) {
		final String appInfo = returnAppInfo == null ? "{}" : returnAppInfo.toString();
		final String loginInfo = returnLoginInfo == null ? "{}" : returnLoginInfo.toString();
		if (webView == null) {
			if (extNativeCallBack != null) {
				extNativeCallBack.cbUpdateResourceFiles(status, appInfo);
			}
			return;
		}
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (isLoginUpdate) {
					webView.loadUrl("javascript:CBLoginUpdateResourceFiles('" + status + "', JSON.parse(" + JSONObject.quote(appInfo) + "), JSON.parse(" + JSONObject.quote(loginInfo) + "));");
				} else {
					webView.loadUrl("javascript:CBUpdateResourceFiles('" + status + "', JSON.parse(" + JSONObject.quote(appInfo) + "));");
				}
			}
		});
	}
}

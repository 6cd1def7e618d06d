/*
 * Forwards WebView page events either to an extension object, reached by reflection when the
 * shared handler's m_bIsOldVersion flag is set, or to the MainActivity. In power-save mode, an
 * intercepted request decrypts its local file at most once and records the path in the handler's
 * shared load list. After a page finishes, a delayed message to mResourceRemove deletes every
 * recorded file and empties the list. onPageFinished also drives the page load status, adding or
 * animating the WebView in the flipper, applying orientation and calling onInitPage. On API 19 and
 * later it skips repeat calls for the same URL.
 */
package m.client.android.library.core.managers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.MainActivity;

public class WNCallBackClient extends WebViewClient {
	private final String CLASS_TAG = "WNCallBackClient";

	private MainActivity callerObject = null;
	private MPWebView webView = null;
	/**
	 * When the old-version flag is set, this object must provide the extend methods; a missing one
	 * is logged, and URL loading then falls back to the activity.
	 */
	private Object extWNInterface = null;
	private boolean occuredError = false;
	private boolean isExceptforSsl = false;
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	/**
	 * Dialogs that notfound_cancel closes and drops together.
	 */
	private LinkedList<AlertDialog> notfoundList = new LinkedList<AlertDialog>();
	Handler mHandler = new Handler();
	/**
	 * URL of the last finished page, reset at each page start; it lets onPageFinished detect a
	 * repeat call and a hash-only change.
	 */
	private String mFinishedUrl = null;

	/**
	 * Default delay before recorded resources are deleted, used when storage holds no
	 * RESOURCE_REMOVE_DELAY_TIME value.
	 */
	final int RESOURCE_REMOVE_DELAY_TIME = 500; // millisecond
	/**
	 * Message code that mResourceRemove acts on; other codes are ignored.
	 */
	final int RESOURCE_REMOVE = 5600;

	public WNCallBackClient() {

	}

	public WNCallBackClient(MPWebView webView, MainActivity activity, Object extensionWithBase, boolean isExceptforSsl) {
		this.webView = webView;
		callerObject = activity;
		extWNInterface = extensionWithBase;
		this.isExceptforSsl = isExceptforSsl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.i(url);
		if(CommonLibHandler.getInstance().m_bIsOldVersion) {
			try {
				Method method = extWNInterface.getClass().getMethod("extendShouldOverrideUrlLoading", WebView.class, String.class);
				Object _obj = method.invoke(extWNInterface, view, url);
				PLog.i(CLASS_TAG, "shouldOverrideUrlLoading " + (_obj != null ? _obj.getClass().getName() : null) + " : " + _obj);

				// The extension's answer decides only when it is 0 (let the WebView load) or 1
				// (handled). Any other value, or a null or non-Integer result that throws here,
				// falls through to the activity.
				switch(((Integer)_obj).intValue()) {
					case 0: return false;
					case 1: return true;
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return callerObject.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		PLog.i(CLASS_TAG, "// onPageStarted: Page Name[" + view.getTitle() + "], URL[" + url + "]");
		// Cleared so that the coming onPageFinished is never taken for a repeat of the previous
		// page.
		mFinishedUrl = null;
		// 킷캣이전버전에서 화면을 감추었다가 페이지 로딩 끝나고 보여줌
		if(callerObject instanceof MainActivity && commHandle.g_nPageLoadStatus == LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT && Build.VERSION.SDK_INT < 19) {
			view.getRootView().setVisibility(View.GONE);
		}
		// Exactly one receiver gets the start event: the extension in old-version mode, the
		// activity otherwise.
		if(CommonLibHandler.getInstance().m_bIsOldVersion) {
			try {
				Method method = extWNInterface.getClass().getMethod("onExtendPageStarted", WebView.class, String.class, Bitmap.class);
				method.invoke(extWNInterface, view, url, favicon);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		} else {
			callerObject.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * 롤리팝 이후로 리소스를 불어올때 호출되는 영역
	 * 
	 * @param view
	 * @param request
	 * @return
	 */
	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
		// In power-save mode, the check, the decryption and the add all happen under the list's
		// lock. A path is recorded only when decryption succeeds, so a failed path is tried again
		// on its next request. The request itself is never replaced here; the default response is
		// always returned.
		String tag = request.getUrl().toString();
		if (CommonLibHandler.getInstance().isPowerSaveMode()) {
			String path = PathUtils.getLocalWebServerPath(tag);
			synchronized (CommonLibHandler.getInstance().getLoadUrls()) {
				if (!CommonLibHandler.getInstance().getLoadUrls().contains(path)) {
					if (CommonLibHandler.getInstance().decryptHtmlFromFilePath(path)) {
						CommonLibHandler.getInstance().getLoadUrls().add(path);
					}
					Logger.d(tag);
				}
			}
		}
		return super.shouldInterceptRequest(view, request);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		String tag = url;
		// Same power-save step as the request-based overload, for callers that pass a plain URL
		// string.
		if (CommonLibHandler.getInstance().isPowerSaveMode()) {
			String path = PathUtils.getLocalWebServerPath(tag);

			synchronized (CommonLibHandler.getInstance().getLoadUrls()) {
				if (!CommonLibHandler.getInstance().getLoadUrls().contains(path)) {
					if (CommonLibHandler.getInstance().decryptHtmlFromFilePath(path)) {
						CommonLibHandler.getInstance().getLoadUrls().add(path);
					}
					Logger.d(tag);
				}
			}
		} 
		return super.shouldInterceptRequest(view, url);
	}
	
	@Override
	public void onPageFinished(final WebView view, String url) {

		// Undoes the hiding done in onPageStarted for pages loaded before API 19.
		if(callerObject instanceof MainActivity && view.getRootView().getVisibility() == View.GONE) {
				view.getRootView().setVisibility(View.VISIBLE);
		}
		ActivityHistoryManager.getInstance().removeLoadingDialog();

		CommonLibUtil.hideLoadingProgress(callerObject);

		super.onPageFinished(view, url);
		
		// Removal is scheduled on every call, before the repeat check. The delay is the stored
		// value in milliseconds if present, else 500; a stored value that is not a number makes
		// Long.parseLong throw out of this method.
		if (CommonLibHandler.getInstance().isPowerSaveMode()) 
		{
			Message msg = new Message();
			msg.what = RESOURCE_REMOVE;

			String _strTime = CommonLibUtil.getVariableFromStorage("RESOURCE_REMOVE_DELAY_TIME", callerObject);
			if (TextUtils.isEmpty(_strTime)) {
				mResourceRemove.sendMessageDelayed(msg, RESOURCE_REMOVE_DELAY_TIME);
			} else {
				long lTime = Long.parseLong(_strTime);
				mResourceRemove.sendMessageDelayed(msg, lTime);
			}
		}

		// From here on, a second finish for the same URL without a page start in between is
		// ignored.
		if (Build.VERSION.SDK_INT >= 19) {
			if (mFinishedUrl != null && mFinishedUrl.equals(url)) {
				PLog.i(CLASS_TAG, "// onPageFinished multiple call : URL[" + url + "]");
				return;
			}
		}

		if (CommonLibHandler.getInstance().getIsUseYouTube()) {
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.loadUrl(
							"javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			});
		}

		// Handles a hash-only change: after "page.html" finished, "page.html#top" has the same
		// part before "#", so the status becomes NORMAL and the switch below treats it as an
		// ordinary load.
		if(mFinishedUrl != null && url.contains("#")){
			try
			{
				String[] split = url.split("#");
				if(split[0].equals(mFinishedUrl.split("#")[0])){
					// hash만 바뀌었기 때문에 로드 상태로 처리한다
					commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		PLog.i(CLASS_TAG, "// onPageFinished : Page Name[" + view.getTitle() + "], URL[" + url + "]");
		
		CookieSyncManager.getInstance().sync();
		
		if (commHandle.g_bShowProgressDialog) {
			ActivityHistoryManager.getInstance().removeLoadingDialog();
		}
		
		// occuredError is cleared after every finish whatever its value, so it suppresses the
		// status handling for one page only.
		if (!occuredError) {
			// INIT applies the orientation and calls onInitPage, NORMAL attaches the WebView to the
			// flipper once, TAB animates and then moves to NORMAL, and REPLACE only calls onInitPage.
			switch(commHandle.g_nPageLoadStatus) {
				case LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT:
					setOrientationAfterMoving();
					ActivityHistoryManager.getInstance().printStack();
					break;
				
				case LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL:
					// Adds the WebView to the flipper only if it has no parent, so repeated NORMAL
					// finishes do not add it twice.
					if (webView.getParent() == null) {
						callerObject.getSubViewFlipper().addView(webView);
						CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), callerObject.getAnimationType(), webView, 0);
						callerObject.getSubViewFlipper().showNext();
					}
					break;
				
				case LibDefinitions.constants.PAGE_LOAD_STAUTS_TAB:
					// The status moves to NORMAL before animating, so later finishes of this page
					// take the NORMAL branch.
					commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL;
					CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), webView.getAnimationType(), webView, 0);
					callerObject.getSubViewFlipper().showNext();
					break;
				
				case LibDefinitions.constants.PAGE_LOAD_STAUTS_REPLACE:
					StringBuffer sb = new StringBuffer();
					sb.append("javascript: onInitPage();");
					
					webView.loadUrl(sb.toString());
					ActivityHistoryManager.getInstance().printStack();
					break;
			}
		}
		occuredError = false;
		
		CommonLibHandler.getInstance().isNotPageLoadFinished = false;
		Utils.clearCache(callerObject.getApplicationContext());

		// Same routing as the start event: a reflection call to onExtendPageFinished, or the
		// activity.
		if(CommonLibHandler.getInstance().m_bIsOldVersion) {
			try {
				Method method = extWNInterface.getClass().getMethod("onExtendPageFinished", WebView.class, String.class);
				method.invoke(extWNInterface, view, url);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		} else {
			callerObject.onPageFinished(view, url);
		}

		// Recorded last, so the repeat check above compares against the previous finish.
		mFinishedUrl = url;
	}

	/**
	 * Maps the ORIENT_TYPE page parameter to a requested orientation, and an unknown type leaves
	 * it UNSPECIFIED. It then runs the page's onInitPage through initPage.
	 */
	private void setOrientationAfterMoving() {
		switch (CommonLibUtil.getOrientation((String)callerObject.getParameters().getParam("ORIENT_TYPE"))) {
			case LibDefinitions.orientation.PORT:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case LibDefinitions.orientation.LAND:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case LibDefinitions.orientation.ALL:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case LibDefinitions.orientation.LAND_REVERSE:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case LibDefinitions.orientation.PORT_REVERSE:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
		initPage();
	}

	/**
	 * Runs the page's JavaScript onInitPage function by loading a javascript: URL into webView.
	 */
	private void initPage(){
		StringBuffer sb = new StringBuffer();
		sb.append("javascript: onInitPage();");
		
		webView.loadUrl(sb.toString());
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		PLog.i(CLASS_TAG, "// WebViewClient onFormResubmission dontResend[" + dontResend + "], resend[" + resend + "]");
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

		PLog.i(CLASS_TAG, "// WebViewClient onReceivedHttpAuthRequest");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		PLog.i(CLASS_TAG, "// WebViewClient shouldOverrideKeyEvent");
		Object _obj = null;
		if(CommonLibHandler.getInstance().m_bIsOldVersion) {
			try {
				Method method = extWNInterface.getClass().getMethod("extendShouldOverrideKeyEvent", WebView.class, android.view.KeyEvent.class);
				_obj = method.invoke(extWNInterface, view, event);
				PLog.i(CLASS_TAG, "shouldOverrideKeyEvent " + (_obj != null ? _obj.getClass().getName() : null) + " : " + _obj);

			} catch (Exception e) {
				PLog.printTrace(e);
			}
			// In the old-version path the extension's Boolean is returned (false if it gives none)
			// and the activity is never asked.
			return _obj instanceof Boolean ? (Boolean)_obj : false;
		}
		return callerObject.shouldOverrideKeyEvent(view, event);
	}

	@Override
	@Deprecated
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		callerObject.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		PLog.e(CLASS_TAG, "onReceivedSslError");

		// Only logs and defers to the default handling, which cancels the load.
		super.onReceivedSslError(view, handler, error);
	}
	
	/**
	 * Cancels every non-null dialog in notfoundList, then empties it.
	 */
	public void notfound_cancel(){
		
		ListIterator<AlertDialog> iter = notfoundList.listIterator();
		while(iter.hasNext()){
			AlertDialog ad = iter.next();
			if(ad != null){
				ad.cancel();
			}
		}
		notfoundList.clear();
	}
	
	/**
	 * 리소스를 지우는 핸들러
	 */
	Handler mResourceRemove = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.e("================ REMOVE RECEIVE ================");
			if (msg.what == RESOURCE_REMOVE) {
				// Power-save is checked again at delivery: if it was switched off after
				// scheduling, the recorded paths are kept.
				if (CommonLibHandler.getInstance().isPowerSaveMode()) 
				{
					synchronized (CommonLibHandler.getInstance().getLoadUrls()) {
						// Iterates a copy while holding the lock, then clears the shared list, so
						// each path is deleted once and the next page starts with an empty list.
						ArrayList<String> clone = (ArrayList<String>) CommonLibHandler.getInstance().getLoadUrls().clone();
						for (Iterator<String> iterator = clone.iterator(); iterator.hasNext();) {
							String resPath = iterator.next();
							
							// The local scheme is stripped from the recorded path before the file
							// is deleted.
							resPath = PathUtils.removeLocalScheme(resPath);
							FileIoUtil.removeFile(resPath);
						}
						CommonLibHandler.getInstance().getLoadUrls().clear();
					}
				}
			}
		}
	};
}

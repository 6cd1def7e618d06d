package m.client.android.library.core.managers;

import android.webkit.WebSettings;
import android.webkit.WebView;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

/**
 * Wires a page's WebView to native code: its settings, the "Native" object that its JavaScript
 * calls (the app's extension class) and the client that reports its loading to the screen.
 */
public class WNInterfaceManager {
	private final String CLASS_TAG = "WNInterfaceManager";

	private MPWebView webView = null;
	private InterfaceJavascript interfaceJS = null;

	public WNInterfaceManager(String jsName, MainActivity activity, MPWebView webView, boolean supportZoom, boolean isExceptforSsl) {
		this.webView = webView;

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(supportZoom);
		settings.setBuiltInZoomControls(supportZoom);

		// The extension class named in the app's configuration; the framework's own interface
		// when it can't be built.
		String extClassName = CommonLibHandler.getInstance().g_strExtWNIClassPackageName;
		try {
			interfaceJS = (InterfaceJavascript) Class.forName(extClassName)
					.getConstructor(AbstractActivity.class, WebView.class).newInstance(activity, webView);
		} catch (Exception e) {
			PLog.w(CLASS_TAG, "extension class not available: " + extClassName);
			interfaceJS = new InterfaceJavascript(activity, webView);
		}
		webView.addJavascriptInterface(interfaceJS, jsName);
		webView.setWebViewClient(new WNCallBackClient(webView, activity, interfaceJS, isExceptforSsl));
	}

	public void loadWebpage(String url) {
		PLog.i(CLASS_TAG, "loadWebpage [" + url + "]");
		webView.loadUrl(url);
	}

	public InterfaceJavascript getInterfaceJS() {
		return interfaceJS;
	}
}

/*
 * Extends the framework's web-view activity with setup and guards. On create it copies the
 * resource locale into the JVM default, makes the web view background transparent and fixes the
 * text zoom. On restore it relaunches the app from its launcher intent when the framework reports
 * process init has not run. It drops network responses that carry no URL before the framework
 * handles them.
 */
package com.landario.smartone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.view.MainActivity;

public class BaseActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copying the configuration locale into the JVM default lets Locale.getDefault() callers,
        // such as Log.formatTime, format to match the app's resources.
        Locale.setDefault(getResources().getConfiguration().locale);
        // Alpha is the first argb argument, so 0 makes the background fully transparent whatever
        // the other channels hold.
        getCurrentMPWebView().setBackgroundColor(Color.argb(0, 0, 0, 100));

        WebSettings webSetting = getWebView().getSettings();
        // Fixed 100 percent zoom keeps page text from scaling with the system font size; the call
        // is made only above API 14.
        if (Build.VERSION.SDK_INT >  14) {
            webSetting.setTextZoom(100);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Without process init, the stack is cleared and the app restarts from its launcher intent
        // instead of restoring state. finish() and return keep super.onRestoreInstanceState from
        // running.
        if(!CommonLibHandler.getInstance().getIsProcessAppInit()) {
            ActivityHistoryManager.getInstance().removeAllActivities();
            Intent mIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(mIntent);
            finish();
            return;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap icon) {
        super.onPageStarted(webview, url, icon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    /**
     * 응답 데이터가 비어 있으면 무시한다.
     */
    @Override
    public synchronized void responseData(int resultCode, String strErrCd, String strErrMsg, String strUrl, NetReqOptions netOpt) {

        // A null or empty URL ends here, so the synchronized super handler never sees it.
        if( null == strUrl || strUrl.length() <= 0) {
            return ;
        }
        super.responseData( resultCode, strErrCd, strErrMsg, strUrl, netOpt );
    }

}

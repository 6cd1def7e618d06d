/*
 * Runnable that loads the prepared javascript: URL held in a StringBuffer into the WebView;
 * DatePickerUtils$17 posts it to the UI thread.
 */
package m.client.library.addon.popup;

import android.webkit.WebView;

class DatePickerUtils$17$1 implements Runnable {
    final DatePickerUtils$17 owner;
    private final WebView web;
    private final StringBuffer sb;

    DatePickerUtils$17$1(DatePickerUtils$17 owner, WebView web, StringBuffer sb) {
        this.owner = owner;
        this.web = web;
        this.sb = sb;
    }

    public void run() {
        this.web.loadUrl(this.sb.toString());
    }
}

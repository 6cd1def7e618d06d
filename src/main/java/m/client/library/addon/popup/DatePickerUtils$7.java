/*
 * Reports a year-only pick to a web page. onDateSet clears DatePickerUtils' duplicate flag and
 * sends a cancellation to DatePickerUtils.cancelEvent. Otherwise it builds
 * {"dateInfo":{"yyyy":"<year>"}}, quotes it, and loads WNResponseDatePicker(callback, ...) into
 * the WebView on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$7 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$7(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Runs before the cancel check, so the next picker can open after either outcome.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        String strYear = String.valueOf(year);
        JSONObject jsonObject = new JSONObject();
        try {
            // "status" is included only when the caller asked for cancel reports.
            if (this.cancelEvent) {
                jsonObject.put("status", "SUCCESS");
            }
            jsonObject.put("yyyy", strYear);
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("dateInfo", jsonObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The callback name is evaluated as JavaScript; the payload arrives as a quoted string.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

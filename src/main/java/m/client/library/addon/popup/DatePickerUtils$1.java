/*
 * Reports a year-only selection to a web page. onDateSet clears the shared duplicate flag in
 * DatePickerUtils and sends a cancellation to DatePickerUtils.cancelEvent. Otherwise it wraps
 * {"yyyy":"<year>"} in a "dateInfo" object and loads it into the WebView through
 * WNResponseDatePicker on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$1 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$1(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Cleared before the cancel branch, so either outcome lets the next picker open.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        String strYear = String.valueOf(year);
        JSONObject jsonObject = new JSONObject();
        try {
            // "status" appears only when the caller opted into cancel reports.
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
        // The callback name is inserted unquoted, so it is evaluated as a JavaScript expression;
        // JSONObject.quote turns the whole payload into one JS string literal.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

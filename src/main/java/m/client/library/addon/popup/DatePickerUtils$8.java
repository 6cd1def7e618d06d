/*
 * Reports a month-only pick to a web page. onDateSet clears DatePickerUtils' duplicate flag and
 * hands a cancellation to DatePickerUtils.cancelEvent. Otherwise it builds {"dateInfo":{"MM":..}},
 * quotes it, and loads WNResponseDatePicker(callback, ...) into the WebView on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$8 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$8(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Cleared first so a pick or a cancel both free the slot for another picker.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        // The dialog's month is zero-based: 0 becomes "01", 9 becomes "10".
        int month = monthOfYear + 1;
        String strMonth = month > 9 ? String.valueOf(month) : "0" + month;
        JSONObject jsonObject = new JSONObject();
        try {
            // Written only when cancel reports are on, pairing with the FAIL status from
            // cancelEvent.
            if (this.cancelEvent) {
                jsonObject.put("status", "SUCCESS");
            }
            jsonObject.put("MM", strMonth);
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("dateInfo", jsonObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Callback name as raw script; JSON as a quoted string the page must parse.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

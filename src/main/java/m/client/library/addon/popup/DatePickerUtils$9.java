/*
 * Reports a day-only pick to a web page. onDateSet clears DatePickerUtils' duplicate flag and
 * passes a cancellation to DatePickerUtils.cancelEvent. Otherwise it builds
 * {"dateInfo":{"dd":..}}, quotes it, and loads WNResponseDatePicker(callback, ...) into the
 * WebView on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$9 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$9(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Reset precedes the cancel branch, so either outcome lets the next picker open.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        // Days keep their value and are padded to two digits: 3 becomes "03".
        String strDay = dayOfMonth > 9 ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
        JSONObject jsonObject = new JSONObject();
        try {
            // "status" is present only in cancel-report mode.
            if (this.cancelEvent) {
                jsonObject.put("status", "SUCCESS");
            }
            jsonObject.put("dd", strDay);
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("dateInfo", jsonObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The callback name is spliced in unquoted; the payload reaches the page as one string
        // literal.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

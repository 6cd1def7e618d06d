/*
 * Reports a year-and-month pick to a web page. onDateSet clears DatePickerUtils' duplicate flag
 * and routes cancellations to DatePickerUtils.cancelEvent. Otherwise it builds
 * {"dateInfo":{"yyyy":..,"MM":..}}, quotes it, and loads it through WNResponseDatePicker into the
 * WebView on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$4 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$4(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Reset comes before the cancel check, so either outcome frees the next picker.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        // Zero-based month plus one, padded: monthOfYear 8 gives "09", 10 gives "11".
        int month = monthOfYear + 1;
        String strYear = String.valueOf(year);
        String strMonth = month > 9 ? String.valueOf(month) : "0" + month;
        JSONObject jsonObject = new JSONObject();
        try {
            // "status" is written only in cancel-report mode.
            if (this.cancelEvent) {
                jsonObject.put("status", "SUCCESS");
            }
            jsonObject.put("yyyy", strYear).put("MM", strMonth);
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("dateInfo", jsonObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Raw callback name, quoted payload: the page receives the JSON as a string argument.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

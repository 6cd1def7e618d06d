/*
 * Reports a full date to a web page. onDateSet clears DatePickerUtils' duplicate flag and routes a
 * cancellation to DatePickerUtils.cancelEvent. Otherwise it formats year, two-digit month and day
 * (plus the weekday when one is given), wraps them in "dateInfo", and loads a WNResponseDatePicker
 * call into the WebView on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$11 implements DatePickerDialog.OnDateSetListener {
    private final String callBackFuncName;
    private final Activity callerActivity;
    private final WebView web;
    private final boolean cancelEvent;

    DatePickerUtils$11(String callBackFuncName, Activity callerActivity, WebView web, boolean cancelEvent) {
        this.callBackFuncName = callBackFuncName;
        this.callerActivity = callerActivity;
        this.web = web;
        this.cancelEvent = cancelEvent;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth, int weekDay, boolean canceled) {
        // Cleared before anything else so a cancel also releases the flag.
        DatePickerUtils.datePickerDuplicateInit();
        if (canceled) {
            DatePickerUtils.cancelEvent(this.callBackFuncName, this.callerActivity, this.web, this.cancelEvent);
            return;
        }
        // monthOfYear is zero-based: 2 becomes month 3, padded to "03"; dayOfMonth is only padded,
        // so 5 becomes "05".
        int month = monthOfYear + 1;
        String strYear = String.valueOf(year);
        String strMonth = month > 9 ? String.valueOf(month) : "0" + month;
        String strDay = dayOfMonth > 9 ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.cancelEvent) {
                jsonObject.put("status", "SUCCESS");
            }
            // "week" is sent only for weekDay 0..6; any other value, such as -1, leaves the field
            // out.
            if (weekDay < 0 || 6 < weekDay) {
                jsonObject.put("yyyy", strYear).put("MM", strMonth).put("dd", strDay);
            } else {
                jsonObject.put("yyyy", strYear).put("MM", strMonth).put("dd", strDay).put("week", weekDay);
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("dateInfo", jsonObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Callback name is spliced in as JavaScript; the payload is quoted so it arrives as a
        // string.
        final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
        // WebView calls must run on the UI thread, hence the post.
        this.callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                web.loadUrl(stringBuffer.toString());
            }
        });
    }
}

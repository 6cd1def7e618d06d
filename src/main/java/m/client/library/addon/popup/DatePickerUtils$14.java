/*
 * Sends a chosen time to a web page as "javascript:WNResponseDatePicker(callback, "<json>")".
 * onTimeSet acts only while DatePickerUtils.duplicateEventCheck is set, then clears it. It formats
 * hour and minute as two-digit strings, adding an AM/PM "part" in 12-hour mode, wraps them in
 * "dateInfo", and loads the call on the UI thread.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.webkit.WebView;
import android.widget.TimePicker;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$14 implements TimePickerDialog.OnTimeSetListener {
    private final String callBackFuncName;
    private final WebView web;
    private final boolean is24Hour;
    private final boolean cancelEvent;

    DatePickerUtils$14(boolean is24Hour, boolean cancelEvent, String callBackFuncName, WebView web) {
        this.is24Hour = is24Hour;
        this.cancelEvent = cancelEvent;
        this.callBackFuncName = callBackFuncName;
        this.web = web;
    }

    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Ignoring calls once the flag is clear keeps one pick from being reported twice.
        if (DatePickerUtils.duplicateEventCheck) {
            DatePickerUtils.datePickerDuplicateInit();
            String text;
            String strMinute;
            String part;
            String strHour;
            // In this branch text holds the padded 24-hour hour; in the others it holds "AM" or
            // "PM" while part holds the hour, and the two are swapped at the end.
            if (this.is24Hour) {
                text = hourOfDay > 9 ? String.valueOf(hourOfDay) : "0" + hourOfDay;
                strMinute = minute > 9 ? String.valueOf(minute) : "0" + minute;
                part = null;
                strHour = text;
            } else if (hourOfDay / 12 > 0) {
                text = "PM";
                part = hourOfDay == 12 ? String.valueOf(hourOfDay) : String.valueOf(hourOfDay % 12);
                part = Integer.parseInt(part) <= 9 ? "0" + Integer.valueOf(part) : part;
                strMinute = minute > 9 ? String.valueOf(minute) : "0" + minute;
                strHour = part;
                part = text;
            } else {
                text = "AM";
                // Hour 0 shows as "12" AM; 1..11 are padded, so 9 becomes "09".
                part = hourOfDay == 0 ? "12" : String.valueOf(hourOfDay % 12);
                part = Integer.parseInt(part) <= 9 ? "0" + Integer.valueOf(part) : part;
                strMinute = minute > 9 ? String.valueOf(minute) : "0" + minute;
                strHour = part;
                part = text;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // "status" appears only when the caller enabled cancel reports.
                if (this.cancelEvent) {
                    jsonObject.put("status", "SUCCESS");
                }
                if (this.is24Hour) {
                    jsonObject.put("HH", strHour).put("mm", strMinute);
                } else {
                    jsonObject.put("HH", strHour).put("mm", strMinute).put("part", part);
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
            // The UI thread is reached through the WebView's context, which must be an Activity
            // for the cast to succeed.
            final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
            ((Activity) this.web.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    web.loadUrl(stringBuffer.toString());
                }
            });
        }
    }
}

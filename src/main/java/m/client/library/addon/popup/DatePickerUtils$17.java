/*
 * Sends a chosen time to a web page by loading "javascript:WNResponseDatePicker(callback,
 * "<json>")". onTimeSet runs only while DatePickerUtils.duplicateEventCheck is set and clears it.
 * It pads hour and minute to two digits, adds "AM"/"PM" as "part" in 12-hour mode, wraps the
 * fields in "dateInfo", and posts a DatePickerUtils$17$1 to the WebView's Activity to load the
 * call.
 */
package m.client.library.addon.popup;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.webkit.WebView;
import android.widget.TimePicker;

import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

class DatePickerUtils$17 implements TimePickerDialog.OnTimeSetListener {
    private final String callBackFuncName;
    private final WebView web;
    private final boolean is24Hour;
    private final boolean cancelEvent;

    DatePickerUtils$17(boolean is24Hour, boolean cancelEvent, String callBackFuncName, WebView web) {
        this.is24Hour = is24Hour;
        this.cancelEvent = cancelEvent;
        this.callBackFuncName = callBackFuncName;
        this.web = web;
    }

    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // A cleared flag means the time was already reported or the picker was released, so the
        // call is dropped.
        if (DatePickerUtils.duplicateEventCheck) {
            DatePickerUtils.datePickerDuplicateInit();
            String text;
            String strMinute;
            String part;
            String strHour;
            // text holds the 24-hour hour here but the AM/PM marker in the other branches; part
            // briefly holds the hour there before the two are swapped.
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
                // Midnight (0) is shown as "12" AM; 7 becomes "07".
                part = hourOfDay == 0 ? "12" : String.valueOf(hourOfDay % 12);
                part = Integer.parseInt(part) <= 9 ? "0" + Integer.valueOf(part) : part;
                strMinute = minute > 9 ? String.valueOf(minute) : "0" + minute;
                strHour = part;
                part = text;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                if (this.cancelEvent) {
                    jsonObject.put("status", "SUCCESS");
                }
                // "part" is sent only in 12-hour mode.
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
            // Callback name is inserted as JavaScript; JSONObject.quote makes the payload one
            // string literal, and the WebView's context is cast to Activity to reach its UI
            // thread.
            final StringBuffer stringBuffer = new StringBuffer("javascript:WNResponseDatePicker(").append(this.callBackFuncName).append(", ").append(JSONObject.quote(wrapper.toString())).append(")");
            ((Activity) this.web.getContext()).runOnUiThread(new DatePickerUtils$17$1(this, this.web, stringBuffer));
        }
    }
}

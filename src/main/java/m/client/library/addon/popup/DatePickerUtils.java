/*
 * Opens date and time pickers for a WebView page and reports the choice back by loading
 * "javascript:WNResponseDatePicker(callback, "<json>")". showPicker (fragment based) and
 * showPickerOld (plain dialog) validate the minute interval, send pickerType 1 and 2 to a 12- or
 * 24-hour time picker and every other type to a date picker, and open a date picker with empty
 * presets when value is null. The static duplicateEventCheck flag ties the flow together: the
 * builders return null while it is set, set it once a picker is built, and the pick, cancel and
 * dismiss handlers clear it through datePickerDuplicateInit. A pick sends its fields as
 * zero-padded strings inside "dateInfo"; cancelEvent sends a FAIL status only when the caller
 * enabled cancel events.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.TimePicker;

import java.util.Calendar;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerUtils {

    /**
     * True from the moment a builder creates a picker until that picker's set, cancel or dismiss
     * handler clears it. While true, every builder returns null, so only one picker is pending at
     * a time.
     */
    static boolean duplicateEventCheck = false;

    /**
     * Builds a fragment picker and shows it through the Activity's FragmentManager. pickerType 1
     * is a 12-hour time picker and 2 a 24-hour one; 4 reads "yyyyMM", 5 "MMyyyy", 6 "yyyy", 7
     * "MM", 8 "dd", 9 "ddMMyyyy", and any other type "yyyyMMdd". value, low and max use that
     * layout, and focusType and langSet pass straight through to the date picker.
     */
    @SuppressLint("NewApi")
    public static void showPicker(final AbstractActivity activity, final String callBackFuncName, final int pickerType,
                                  final String value, final String low, final String max, final WebView web,
                                  final boolean cancelEvent, final int focusType, int minInterval, final String langSet) {
        DialogFragment picker = null;

        // An interval is kept only if it divides an hour evenly: 15 stays 15 (60 % 15 == 0), while
        // 7 becomes 0 (60 % 7 == 4). Zero and negative values are left as they are.
        if (minInterval > 0) {
            if (!(60 % minInterval == 0)) {
                minInterval = 0;
            }
        }

        if (value != null) {
            switch (pickerType) {
                case 1:
                    // 12-hour time
                    picker = getTimePicker(callBackFuncName, activity, value, false, web, cancelEvent, minInterval);
                    break;
                case 2:
                    // 24-hour time
                    picker = getTimePicker(callBackFuncName, activity, value, true, web, cancelEvent, minInterval);
                    break;
                default:
                    picker = getDatePicker(callBackFuncName, activity, value, low, max, pickerType, web, cancelEvent, focusType, langSet);

                    break;
            }
        } else {
            // With no preset value, low and max are ignored as well, and types 1 and 2 fall into
            // the date picker's default "yyyyMMdd" branch. The empty strings fail every length
            // check, so the picker starts today within the default bounds.
            picker = getDatePicker(callBackFuncName, activity, "", "", "", pickerType, web, cancelEvent, focusType, langSet);
        }

        // null means a picker is already pending (duplicateEventCheck was set), so nothing new is
        // shown.
        if (picker == null) {
            Logger.e("Duplicate picker!");
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment already tagged "dialog" is removed in the same transaction, so at most one
        // picker fragment carries that tag.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.add(picker, "dialog");
        // commitAllowingStateLoss does not throw when called after the Activity has saved its
        // state; in that case the added fragment can be lost if the Activity is recreated.
        ft.commitAllowingStateLoss();

    }

    /**
     * Same routing and interval check as showPicker, but it builds a plain AlertDialog, shows it
     * at once and returns it so the caller can hold or dismiss it. It returns null, showing
     * nothing, while another picker is pending.
     */
    public static AlertDialog showPickerOld(final Activity activity, final String callBackFuncName, final int pickerType,
                                            final String value, final String low, final String max, final WebView web,
                                            final boolean cancelEvent, final int focusType, int minInterval, final String langSet) {
        AlertDialog dlg = null;

        if (minInterval > 0) {
            if (!(60 % minInterval == 0)) {
                minInterval = 0;
            }
        }

        if (value != null) {
            switch (pickerType) {
                case 1:
                    // 12-hour time
                    dlg = getTimePickerOld(callBackFuncName, activity, value, false, web, cancelEvent, minInterval);

                    break;
                case 2:
                    // 24-hour time
                    dlg = getTimePickerOld(callBackFuncName, activity, value, true, web, cancelEvent, minInterval);
                    break;
                default:

                    dlg = getDatePickerOld(callBackFuncName, activity, value, low, max, pickerType, web, cancelEvent, focusType, langSet);

                    break;
            }
        } else {
            // A missing value drops low and max and opens a date picker starting today, even for
            // time types 1 and 2.
            dlg = getDatePickerOld(callBackFuncName, activity, "", "", "", pickerType, web, cancelEvent, focusType, langSet);
        }

        if (dlg != null) {
            dlg.show();
        }

        return dlg;
    }

    /**
     * Builds the date dialog. It starts from today, overrides the start date and bounds from
     * value, low and max when each has the exact length of its format, chooses a listener that
     * reports only that format's fields, and sets duplicateEventCheck before returning. It is
     * synchronized on the class, so its check-and-set of the flag cannot interleave with
     * getDatePicker's.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static synchronized AlertDialog getDatePickerOld(final String callBackFuncName, final Activity callerActivity, final String value,
                                                             final String low, final String max, final int pickerType, final WebView web,
                                                             final boolean cancelEvent, final int focusType, final String langSet) {
        // Another picker is pending; the caller receives null.
        if (duplicateEventCheck) {
            return null;
        }

        final Calendar cd = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener m_dateSetListener = null;
        int _yy, _mm, _dd;
        int _calyy, _calmm, _caldd;
        int _lowyy, _lowmm, _lowdd;
        int _maxyy, _maxmm, _maxdd;
        int type = 1; // 1: y, 2: m, 3: ym, 4: d, 7: ymd
        boolean reverseFlag = false;
        // Calendar.MONTH is zero-based (January is 0); parsed months below are stored minus one to
        // match it.
        _yy = cd.get(Calendar.YEAR);
        _mm = cd.get(Calendar.MONTH);
        _dd = cd.get(Calendar.DATE);
        // Used whenever low or max is absent, has the wrong length or fails the range check: 1901,
        // month 1, day 1 up to 2037, month 12, day 31.
        _lowyy = 1901;
        _lowmm = 1;
        _lowdd = 1;
        _maxyy = 2037;
        _maxmm = 12;
        _maxdd = 31;
        // The _cal values hold a parsed candidate; it is copied into the start date or a bound
        // only after its month, and day where present, pass the range check.
        _calyy = 0;
        _calmm = 0;
        _caldd = 0;
        switch (pickerType) {
            case 7:
                // month only ("MM")
                type = 2;
                // Only an exact two-character string is used: "03" gives _mm 2. This month is not
                // range-checked, and non-digits make Integer.parseInt throw NumberFormatException
                // out of this method.
                if (value.length() == 2) {
                    _mm = Integer.parseInt(value) - 1;
                }

                // A month-only bound pins its year to the current year, so low "03" and max "09"
                // limit the choice to March through September of this year.
                if (low.length() == 2) {
                    _lowmm = Integer.parseInt(low) - 1;
                    _lowyy = _yy;
                }
                if (max.length() == 2) {
                    _maxmm = Integer.parseInt(max) - 1;
                    _maxyy = _yy;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        // Cleared first so that both a pick and a cancel release the slot for the
                        // next picker.
                        datePickerDuplicateInit();

                        // canceled is the dialog's own cancel signal; cancelEvent answers it only
                        // when cancel events are enabled.
                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }

                        final int month = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strMonth = (month > 9) ? String.valueOf(month) : "0" + month;
                        final JSONObject jObject = new JSONObject();
                        try {
                            // "status":"SUCCESS" is added only in cancel-report mode, so other
                            // callers receive just the date fields.
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("MM", strMonth);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The callback name is spliced in as raw JavaScript; JSONObject.quote
                        // turns the whole {"dateInfo":...} object into one string literal, so
                        // WNResponseDatePicker receives a string, not an object.
                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        // WebView calls must run on the UI thread; runOnUiThread runs the task at
                        // once when already on it.
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            case 8:
                // day only ("dd")
                type = 4;
                // Day-only mode: "05" sets _dd to 5 and forces _mm to 0, January, which has 31
                // days.
                if (value.length() == 2) {
                    _dd = Integer.parseInt(value);
                    _mm = 0;
                }

                // The bounds reuse the current year and _mm. Because value is parsed first, _mm is
                // 0 when a value was given and today's month otherwise.
                if (low.length() == 2) {
                    _lowdd = Integer.parseInt(low);
                    _lowyy = _yy;
                    _lowmm = _mm;
                }
                if (max.length() == 2) {
                    _maxdd = Integer.parseInt(max);
                    _maxyy = _yy;
                    _maxmm = _mm;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        // The day is padded but not shifted: 5 becomes "05".
                        final String strdd = (dayOfMonth > 9) ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("dd", strdd);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            // Sets reverseFlag and falls through into case 4, which parses both six-character
            // layouts.
            case 5:
                // "MMyyyy"
                reverseFlag = true;
            case 4:
                // "yyyyMM"
                type = 3;
                // "yyyyMM" reads the year from characters 0-3 and the month from 4-5; "MMyyyy"
                // reads the month from 0-1 and the year from 2-5. A month outside 1..12 keeps
                // today as the start; the year is not checked.
                if (value.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(value.substring(2, 6));
                        _calmm = Integer.parseInt(value.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(value.substring(0, 4));
                        _calmm = Integer.parseInt(value.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                        }
                    }

                }

                // The same parsing sets the lower bound; an invalid month keeps the default 1901
                // bound.
                if (low.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(low.substring(2, 6));
                        _calmm = Integer.parseInt(low.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(low.substring(0, 4));
                        _calmm = Integer.parseInt(low.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                        }
                    }

                }

                // The same parsing sets the upper bound; an invalid month keeps the default 2037
                // bound.
                if (max.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(max.substring(2, 6));
                        _calmm = Integer.parseInt(max.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(max.substring(0, 4));
                        _calmm = Integer.parseInt(max.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                        }
                    }

                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        // yyyy holds the one-based month and stryyyy its two-digit form, sent
                        // under "MM"; the year goes out unpadded as "yyyy".
                        final int yyyy = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strYear = String.valueOf(year);
                        String stryyyy = null;
                        stryyyy = (yyyy > 9) ? String.valueOf(yyyy) : "0" + yyyy;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("yyyy", strYear).put("MM", stryyyy);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });

                    }
                };

                break;
            // Sets reverseFlag and falls through into default, so "ddMMyyyy" shares the full-date
            // parsing. default also catches 0, 3 and any other unlisted type.
            case 9:
                // "ddMMyyyy"
                reverseFlag = true;
            default:
                // "yyyyMMdd"
                type = 7;
                // "yyyyMMdd" puts the year in characters 0-3, the month in 4-5 and the day in 6-7;
                // "ddMMyyyy" puts the day in 0-1, the month in 2-3 and the year in 4-7. The month
                // must be 1..12 and the day 1..31, and the day is not checked against the month's
                // length, so 31 passes for any month.
                if (value.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(value.substring(4, 8));
                        _calmm = Integer.parseInt(value.substring(2, 4));
                        _caldd = Integer.parseInt(value.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                            _dd = _caldd;
                        }
                    } else {
                        _calyy = Integer.parseInt(value.substring(0, 4));
                        _calmm = Integer.parseInt(value.substring(4, 6));
                        _caldd = Integer.parseInt(value.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                            _dd = _caldd;
                        }
                    }

                }

                // The lower bound uses the same layout and checks; a failing candidate keeps 1901,
                // month 1, day 1.
                if (low.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(low.substring(4, 8));
                        _calmm = Integer.parseInt(low.substring(2, 4));
                        _caldd = Integer.parseInt(low.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                            _lowdd = _caldd;
                        }

                    } else {
                        _calyy = Integer.parseInt(low.substring(0, 4));
                        _calmm = Integer.parseInt(low.substring(4, 6));
                        _caldd = Integer.parseInt(low.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                            _lowdd = _caldd;
                        }
                    }

                }
                // The upper bound is parsed the same way; a failing candidate keeps 2037, month
                // 12, day 31.
                if (max.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(max.substring(4, 8));
                        _calmm = Integer.parseInt(max.substring(2, 4));
                        _caldd = Integer.parseInt(max.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                            _maxdd = _caldd;
                        }
                    } else {
                        _calyy = Integer.parseInt(max.substring(0, 4));
                        _calmm = Integer.parseInt(max.substring(4, 6));
                        _caldd = Integer.parseInt(max.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                            _maxdd = _caldd;
                        }
                    }
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();
                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }

                        final int yyyy = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strYear = String.valueOf(year);
                        String stryyyy = null;
                        stryyyy = (yyyy > 9) ? String.valueOf(yyyy) : "0" + yyyy;
                        String strdd = null;
                        strdd = (dayOfMonth > 9) ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            // "week" is sent only for weekDay 0..6; any other value from the
                            // dialog leaves it out.
                            if (0 <= weekDay && 6 >= weekDay) {
                                jObject.put("yyyy", strYear).put("MM", stryyyy).put("dd", strdd).put("week", weekDay);
                            } else {
                                jObject.put("yyyy", strYear).put("MM", stryyyy).put("dd", strdd);
                            }
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });

                    }
                };

                break;
            // Java matches case labels wherever default sits, so pickerType 6 still lands here.
            case 6:
                // year only ("yyyy")
                type = 1;
                // Year-only: four characters set the start year, and low and max set only the year
                // bounds while months and days keep their defaults. Years are not range-checked.
                if (value.length() == 4) {
                    _calyy = Integer.parseInt(value.substring(0, 4));
                    _yy = _calyy;
                }
                if (low.length() == 4) {
                    _calyy = Integer.parseInt(low.substring(0, 4));
                    _lowyy = _calyy;
                }
                if (max.length() == 4) {
                    _calyy = Integer.parseInt(max.substring(0, 4));
                    _maxyy = _calyy;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }

                        final String strYear = String.valueOf(year);
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("yyyy", strYear);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }
                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
        }

        // The theme depends on API level: the device-default dialog on N and later, Holo Light
        // dialog from Honeycomb, and a plain light theme below. The wrapper is built on the
        // WebView's context, not callerActivity.
        final ContextThemeWrapper ctx;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Light_NoTitleBar);
        }

        // The dialog receives the start date, both bounds, the field layout in type, reverseFlag,
        // focusType and langSet.
        final DatePickerDialog mDatePickerDialog = new DatePickerDialog(ctx, m_dateSetListener, type, _yy, _mm, _dd, _lowyy, _lowmm, _lowdd, _maxyy, _maxmm, _maxdd, reverseFlag, focusType, langSet);
        // A cancel of the dialog itself, not reported through onDateSet, still clears the flag and
        // sends the cancel report.
        mDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                datePickerDuplicateInit();

                cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
            }
        });
        // Set last, once the dialog and its listeners exist; until a handler clears it, both date
        // builders return null.
        duplicateEventCheck = true;

        return mDatePickerDialog;
    }

    /**
     * Fragment counterpart of getDatePickerOld: it uses the same parsing, bounds and listeners,
     * but packs the results into a Bundle for DatePickerFragment instead of constructing the
     * dialog. It is synchronized on the class like its twin.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static synchronized DatePickerFragment getDatePicker(final String callBackFuncName, final Activity callerActivity, final String value,
                                                                 final String low, final String max, final int pickerType, final WebView web,
                                                                 final boolean cancelEvent, final int focusType, final String langSet) {
        // Returning null here is how showPicker detects a pending picker.
        if (duplicateEventCheck) {
            return null;
        }

        final Calendar cd = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener m_dateSetListener = null;
        int _yy, _mm, _dd;
        int _calyy, _calmm, _caldd;
        int _lowyy, _lowmm, _lowdd;
        int _maxyy, _maxmm, _maxdd;
        int type = 1; // 1: y, 2: m, 3: ym, 4: d, 7: ymd
        boolean reverseFlag = false;
        _yy = cd.get(Calendar.YEAR);
        _mm = cd.get(Calendar.MONTH);
        _dd = cd.get(Calendar.DATE);
        // These defaults stand wherever a bound string is missing, has the wrong length or fails
        // its range check.
        _lowyy = 1901;
        _lowmm = 1;
        _lowdd = 1;
        _maxyy = 2037;
        _maxmm = 12;
        _maxdd = 31;
        _calyy = 0;
        _calmm = 0;
        _caldd = 0;
        switch (pickerType) {
            case 7:
                // month only ("MM")
                type = 2;
                // "07" gives _mm 6; the value is not range-checked, and a non-numeric string
                // throws NumberFormatException.
                if (value.length() == 2) {
                    _mm = Integer.parseInt(value) - 1;
                }

                // Month-only bounds are tied to this year's _yy.
                if (low.length() == 2) {
                    _lowmm = Integer.parseInt(low) - 1;
                    _lowyy = _yy;
                }
                if (max.length() == 2) {
                    _maxmm = Integer.parseInt(max) - 1;
                    _maxyy = _yy;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        // Releases the flag before the cancel check, so a cancel also lets the
                        // next picker open.
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        final int month = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strMonth = (month > 9) ? String.valueOf(month) : "0" + month;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("MM", strMonth);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            case 8:
                // day only ("dd")
                type = 4;
                // Setting _mm to 0 here is also what the bounds below inherit, because this block
                // runs first.
                if (value.length() == 2) {
                    _dd = Integer.parseInt(value);
                    _mm = 0;
                }

                if (low.length() == 2) {
                    _lowdd = Integer.parseInt(low);
                    _lowyy = _yy;
                    _lowmm = _mm;
                }
                if (max.length() == 2) {
                    _maxdd = Integer.parseInt(max);
                    _maxyy = _yy;
                    _maxmm = _mm;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        // dayOfMonth is only padded: 7 becomes "07".
                        final String strdd = (dayOfMonth > 9) ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("dd", strdd);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            // Falls through into case 4 with reverseFlag set, so "MMyyyy" and "yyyyMM" share one
            // parser.
            case 5:
                // "MMyyyy"
                reverseFlag = true;
            case 4:
                // "yyyyMM"
                type = 3;
                // For "MMyyyy", "112030" splits into month 11 and year 2030, giving _mm 10. A
                // month outside 1..12 leaves the start at today.
                if (value.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(value.substring(2, 6));
                        _calmm = Integer.parseInt(value.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(value.substring(0, 4));
                        _calmm = Integer.parseInt(value.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                        }
                    }

                }

                // A six-character low replaces the 1901 default only when its month is 1..12.
                if (low.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(low.substring(2, 6));
                        _calmm = Integer.parseInt(low.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(low.substring(0, 4));
                        _calmm = Integer.parseInt(low.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                        }
                    }
                }

                // A six-character max replaces the 2037 default only when its month is 1..12.
                if (max.length() == 6) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(max.substring(2, 6));
                        _calmm = Integer.parseInt(max.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                        }
                    } else {
                        _calyy = Integer.parseInt(max.substring(0, 4));
                        _calmm = Integer.parseInt(max.substring(4, 6));
                        if (_calmm <= 12 && _calmm >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                        }
                    }
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        // yyyy here is the one-based month; stryyyy is its padded form, reported
                        // as "MM".
                        final int yyyy = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strYear = String.valueOf(year);
                        String stryyyy = null;
                        stryyyy = (yyyy > 9) ? String.valueOf(yyyy) : "0" + yyyy;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            jObject.put("yyyy", strYear).put("MM", stryyyy);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            // Sets reverseFlag and continues into default for the "ddMMyyyy" layout; default also
            // serves 0, 3, unlisted types, and 1 or 2 when showPicker had no value.
            case 9:
                // "ddMMyyyy"
                reverseFlag = true;
            default:
                // "yyyyMMdd"
                type = 7;
                // Eight characters are required; a month outside 1..12 or a day outside 1..31
                // leaves today's date as the start.
                if (value.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(value.substring(4, 8));
                        _calmm = Integer.parseInt(value.substring(2, 4));
                        _caldd = Integer.parseInt(value.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                            _dd = _caldd;
                        }
                    } else {
                        _calyy = Integer.parseInt(value.substring(0, 4));
                        _calmm = Integer.parseInt(value.substring(4, 6));
                        _caldd = Integer.parseInt(value.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _yy = _calyy;
                            _mm = _calmm - 1;
                            _dd = _caldd;
                        }
                    }

                }

                // The lower bound needs eight characters and passing month and day checks;
                // otherwise 1901, month 1, day 1 remains.
                if (low.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(low.substring(4, 8));
                        _calmm = Integer.parseInt(low.substring(2, 4));
                        _caldd = Integer.parseInt(low.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                            _lowdd = _caldd;
                        }

                    } else {
                        _calyy = Integer.parseInt(low.substring(0, 4));
                        _calmm = Integer.parseInt(low.substring(4, 6));
                        _caldd = Integer.parseInt(low.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _lowyy = _calyy;
                            _lowmm = _calmm - 1;
                            _lowdd = _caldd;
                        }
                    }

                }
                // The upper bound is parsed identically; failing input keeps 2037, month 12, day
                // 31.
                if (max.length() == 8) {
                    if (reverseFlag) {
                        _calyy = Integer.parseInt(max.substring(4, 8));
                        _calmm = Integer.parseInt(max.substring(2, 4));
                        _caldd = Integer.parseInt(max.substring(0, 2));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                            _maxdd = _caldd;
                        }
                    } else {
                        _calyy = Integer.parseInt(max.substring(0, 4));
                        _calmm = Integer.parseInt(max.substring(4, 6));
                        _caldd = Integer.parseInt(max.substring(6, 8));
                        if (_calmm <= 12 && _calmm >= 1 && _caldd <= 31 && _caldd >= 1) {
                            _maxyy = _calyy;
                            _maxmm = _calmm - 1;
                            _maxdd = _caldd;
                        }
                    }
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }
                        final int yyyy = monthOfYear + 1; // Month is 0 based, just add 1
                        final String strYear = String.valueOf(year);
                        String stryyyy = null;
                        stryyyy = (yyyy > 9) ? String.valueOf(yyyy) : "0" + yyyy;
                        String strdd = null;
                        strdd = (dayOfMonth > 9) ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            // The weekday goes out as a number under "week" only for 0..6.
                            if (0 <= weekDay && 6 >= weekDay) {
                                jObject.put("yyyy", strYear).put("MM", stryyyy).put("dd", strdd).put("week", weekDay);
                            } else {
                                jObject.put("yyyy", strYear).put("MM", stryyyy).put("dd", strdd);
                            }
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }


                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
            case 6:
                // year only ("yyyy")
                type = 1;
                // Only the year is taken, both for the start and for each bound; months and days
                // keep today's value or the defaults.
                if (value.length() == 4) {
                    _calyy = Integer.parseInt(value.substring(0, 4));
                    _yy = _calyy;
                }
                if (low.length() == 4) {
                    _calyy = Integer.parseInt(low.substring(0, 4));
                    _lowyy = _calyy;
                }
                if (max.length() == 4) {
                    _calyy = Integer.parseInt(max.substring(0, 4));
                    _maxyy = _calyy;
                }

                m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth, final int weekDay, final boolean canceled) {
                        datePickerDuplicateInit();

                        if (canceled) {
                            cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                            return;
                        }

                        final String strYear = String.valueOf(year);
                        final JSONObject jObject = new JSONObject();
                        try {
                            if (cancelEvent) {
                                jObject.put("status", "SUCCESS");
                            }
                            // Year-only result: the year is sent unpadded under "yyyy".
                            jObject.put("yyyy", strYear);
                        } catch (final JSONException e) {
                            PLog.printTrace(e);
                        }

                        JSONObject jObjectP = new JSONObject();
                        try {
                            jObjectP.put("dateInfo", jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl(sb.toString());
                            }
                        });
                    }
                };

                break;
        }

        // The themed context is picked by API level, as in the dialog builder, and wraps the
        // WebView's context.
        final ContextThemeWrapper ctx;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Light_NoTitleBar);
        }

        // The context and listener are set on the fragment directly, while the dates travel in the
        // argument Bundle below.
        DatePickerFragment picker = new DatePickerFragment();
        picker.setContext(ctx);
        picker.setOnDateSetListener(m_dateSetListener);
        // The fragment receives these values under these keys; months are as computed above, with
        // parsed ones stored zero-based.
        final Bundle args = new Bundle();
        args.putInt("yy", _yy);
        args.putInt("mm", _mm);
        args.putInt("dd", _dd);
        args.putInt("low_yy", _lowyy);
        args.putInt("low_mm", _lowmm);
        args.putInt("low_dd", _lowdd);
        args.putInt("max_yy", _maxyy);
        args.putInt("max_mm", _maxmm);
        args.putInt("max_dd", _maxdd);
        args.putInt("pickerType", type);
        args.putBoolean("reverseFlag", reverseFlag);
        args.putInt("focusType", focusType);
        args.putString("langSet", langSet);

        picker.setArguments(args);
        // A cancel of the fragment's dialog clears the flag and reports the cancel, like the
        // dialog builder's cancel listener.
        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                datePickerDuplicateInit();

                cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
            }
        });
        // Set only after the fragment is fully prepared; showPicker then adds it to the
        // FragmentManager.
        duplicateEventCheck = true;

        return picker;
    }


    /**
     * Sends {"status":"FAIL","error":"cancel."} as a quoted string to WNResponseDatePicker; unlike
     * a pick, the payload has no "dateInfo" wrapper. When cancel events are off it returns at
     * once, so the page hears nothing about a cancel.
     */
    static void cancelEvent(final String callBackFuncName, final Activity callerActivity, final WebView web, final boolean cancelEvent) {
        if (!cancelEvent) {
            return;
        }
        final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ");

        final JSONObject jObject = new JSONObject();
        try {
            jObject.put("status", "FAIL").put("error", "cancel.");
        } catch (final JSONException e) {
            PLog.printTrace(e);
        }
        // JSONObject.quote makes the payload a single JavaScript string literal after the raw
        // callback name.
        sb.append(JSONObject.quote(jObject.toString())).append(")");
        // Posted to the UI thread because WebView.loadUrl must run there.
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.loadUrl(sb.toString());
            }
        });
    }

    /**
     * Clears the pending-picker flag; every pick, cancel and dismiss handler in these files calls
     * it so a new picker can be built.
     */
    static void datePickerDuplicateInit() {
        duplicateEventCheck = false;
    }


    /**
     * Builds the time dialog. It parses value into hour and minute, rounds the minute down to the
     * interval, picks a dialog class by API level, and wires set and dismiss handlers around
     * duplicateEventCheck.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static AlertDialog getTimePickerOld(final String callBackFuncName, final Activity callerActivity, final String value, final boolean is24Hour, final WebView web, final boolean cancelEvent, int minInterval) {
        if (duplicateEventCheck) {
            return null;
        }

        // -1 marks "no preset"; both stay -1 when value has the wrong length for the mode.
        int HH = -1, mm = -1;
        String part;
        if (is24Hour) {
            // A 24-hour value is "HHmm": "0930" gives 9 and 30. An hour outside 0..23 or a minute
            // outside 0..59 replaces both with the current time.
            if (value.length() == 4) {
                HH = Integer.parseInt(value.substring(0, 2));
                mm = Integer.parseInt(value.substring(2, 4));
                if (HH > 23 || HH < 0 || mm > 59 || mm < 0) {
                    final Calendar cd = Calendar.getInstance();
                    HH = cd.get(Calendar.HOUR_OF_DAY);
                    mm = cd.get(Calendar.MINUTE);
                }
            }
        } else {
            // A 12-hour value is "hhmm" plus "AM" or "PM": "1200AM" becomes hour 0, "0230PM"
            // becomes 14, and "1200PM" stays 12. Any other suffix keeps the hour as written, so
            // "1430XX" reads as 14:30.
            if (value.length() == 6) {
                part = value.substring(4, 6);
                HH = Integer.parseInt(value.substring(0, 2));
                mm = Integer.parseInt(value.substring(2, 4));
                if (part.equals("AM")) {
                    HH = (HH == 12) ? 0 : HH;
                } else if (part.equals("PM")) {
                    HH = (HH == 12) ? HH : HH + 12;
                }
                if (HH > 23 || HH < 0 || mm > 59 || mm < 0) {
                    final Calendar cd = Calendar.getInstance();
                    HH = cd.get(Calendar.HOUR_OF_DAY);
                    mm = cd.get(Calendar.MINUTE);
                }
            }
        }
        // Minutes round down to the interval: 37 with interval 15 becomes 30. With no preset, mm
        // is -1 and becomes 0, since -1 / 15 truncates to 0.
        if (minInterval > 0) {
            if (!(mm % minInterval == 0)) {
                mm = (mm / minInterval) * minInterval;
            }
        }
        final ContextThemeWrapper ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Light_NoTitleBar);
        }

        // Formats the chosen time and loads the WNResponseDatePicker call; it works together with
        // the dismiss listener below through duplicateEventCheck.
        final TimePickerDialog.OnTimeSetListener m_timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
                // Acts only while the flag is set. Clearing it right away makes a repeated
                // callback a no-op, and a dismiss that follows then sends no cancel.
                if (!duplicateEventCheck) {
                    return;
                }
                datePickerDuplicateInit();
                String HH = null;
                String mm = null;
                String part = null;
                if (is24Hour) {
                    HH = (hourOfDay > 9) ? String.valueOf(hourOfDay) : "0" + hourOfDay;
                    mm = (minute > 9) ? String.valueOf(minute) : "0" + minute;

                } else {
                    // hourOfDay / 12 > 0 selects 12..23 as PM: 12 stays "12", 13 becomes "01", 23
                    // becomes "11".
                    if (hourOfDay / 12 > 0) {
                        part = "PM";
                        HH = (hourOfDay == 12) ? String.valueOf(hourOfDay) : String
                                .valueOf(hourOfDay % 12);
                        HH = (Integer.parseInt(HH) > 9) ? HH : "0" + Integer.valueOf(HH);

                    } else {
                        part = "AM";
                        // Midnight (0) is reported as "12" AM; 1..11 are padded, so 9 becomes
                        // "09".
                        HH = (hourOfDay == 0) ? "12" : String.valueOf(hourOfDay % 12);
                        HH = (Integer.parseInt(HH) > 9) ? HH : "0" + Integer.valueOf(HH);

                    }
                    mm = (minute > 9) ? String.valueOf(minute) : "0" + minute;

                }
                final JSONObject jObject = new JSONObject();
                try {
                    if (cancelEvent) {
                        jObject.put("status", "SUCCESS");
                    }
                    if (is24Hour) {
                        jObject.put("HH", HH).put("mm", mm);
                    } else {
                        // "part" carries "AM" or "PM" and is sent only in 12-hour mode.
                        jObject.put("HH", HH).put("mm", mm).put("part", part);
                    }
                } catch (final JSONException e) {
                    PLog.printTrace(e);
                }

                JSONObject jObjectP = new JSONObject();
                try {
                    jObjectP.put("dateInfo", jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The callback name is evaluated as JavaScript. The UI thread is reached through
                // the WebView's context, which must be an Activity for the cast below to succeed.
                final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                ((Activity) web.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl(sb.toString());
                    }
                });
            }

        };

        // Honeycomb and later use TimePickerDialogNewEx; older releases use TimePickerDialogEx,
        // which also receives the rounded minute through setPreMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final TimePickerDialogNewEx timePickerDialogNew = new TimePickerDialogNewEx(ctx, m_timeSetListener, HH, mm, is24Hour);
            timePickerDialogNew.setTimeInterval(minInterval);
            timePickerDialogNew.setCanceledOnTouchOutside(false);
            // Dismissal doubles as cancel detection: if the flag is still set, no time was
            // reported, so a cancel is sent before the flag is cleared.
            timePickerDialogNew.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    if (duplicateEventCheck) {
                        cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                    }
                    datePickerDuplicateInit();
                }
            });
            // Set last; from here until the set or dismiss handler runs, every builder returns
            // null.
            duplicateEventCheck = true;

            return timePickerDialogNew;
        } else {
            final TimePickerDialogEx timePickerDialog = new TimePickerDialogEx(ctx, m_timeSetListener, HH, mm, is24Hour);
            timePickerDialog.setTimeInterval(minInterval);
            timePickerDialog.setPreMinute(mm);
            timePickerDialog.setCanceledOnTouchOutside(false);
            // Same dismiss-as-cancel rule for the older dialog class.
            timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    if (duplicateEventCheck) {
                        cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                    }
                    datePickerDuplicateInit();
                }
            });
            duplicateEventCheck = true;

            return timePickerDialog;
        }
    }


    /**
     * Fragment counterpart of getTimePickerOld: it uses the same parsing, rounding and listener,
     * but hands the hour, minute, mode and interval to TimePickerFragment in a Bundle.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static TimePickerFragment getTimePicker(final String callBackFuncName, final Activity callerActivity, final String value, final boolean is24Hour, final WebView web, final boolean cancelEvent, int minInterval) {
        // A pending picker makes this return null, which showPicker logs and ignores.
        if (duplicateEventCheck) {
            return null;
        }
        int HH = -1, mm = -1;
        String part;
        if (is24Hour) {
            if (value.length() == 4) {
                HH = Integer.parseInt(value.substring(0, 2));
                mm = Integer.parseInt(value.substring(2, 4));
                if (HH > 23 || HH < 0 || mm > 59 || mm < 0) {
                    final Calendar cd = Calendar.getInstance();
                    HH = cd.get(Calendar.HOUR_OF_DAY);
                    mm = cd.get(Calendar.MINUTE);
                }
            }
        } else {
            // "1145PM" becomes 23:45 and "1200AM" becomes 0:00; out-of-range results fall back to
            // the current time.
            if (value.length() == 6) {
                part = value.substring(4, 6);
                HH = Integer.parseInt(value.substring(0, 2));
                mm = Integer.parseInt(value.substring(2, 4));
                if (part.equals("AM")) {
                    HH = (HH == 12) ? 0 : HH;
                } else if (part.equals("PM")) {
                    HH = (HH == 12) ? HH : HH + 12;
                }
                if (HH > 23 || HH < 0 || mm > 59 || mm < 0) {
                    final Calendar cd = Calendar.getInstance();
                    HH = cd.get(Calendar.HOUR_OF_DAY);
                    mm = cd.get(Calendar.MINUTE);
                }
            }
        }
        // Rounds down: 50 with interval 20 becomes 40; an unset -1 becomes 0.
        if (minInterval > 0) {
            if (!(mm % minInterval == 0)) {
                mm = (mm / minInterval) * minInterval;
            }
        }
        final ContextThemeWrapper ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctx = new ContextThemeWrapper(web.getContext(),
                    android.R.style.Theme_Light_NoTitleBar);
        }

        final TimePickerDialog.OnTimeSetListener m_timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
                // A cleared flag means the pick was already handled, so the call is dropped.
                if (!duplicateEventCheck) {
                    return;
                }
                datePickerDuplicateInit();
                String HH = null;
                String mm = null;
                String part = null;
                if (is24Hour) {
                    HH = (hourOfDay > 9) ? String.valueOf(hourOfDay) : "0" + hourOfDay;
                    mm = (minute > 9) ? String.valueOf(minute) : "0" + minute;

                } else {
                    // Hours 12..23 are PM and print as 12, then 1..11 padded, so 18 becomes "06".
                    if (hourOfDay / 12 > 0) {
                        part = "PM";
                        HH = (hourOfDay == 12) ? String.valueOf(hourOfDay) : String
                                .valueOf(hourOfDay % 12);
                        HH = (Integer.parseInt(HH) > 9) ? HH : "0" + Integer.valueOf(HH);

                    } else {
                        part = "AM";
                        HH = (hourOfDay == 0) ? "12" : String.valueOf(hourOfDay % 12);
                        HH = (Integer.parseInt(HH) > 9) ? HH : "0" + Integer.valueOf(HH);

                    }
                    mm = (minute > 9) ? String.valueOf(minute) : "0" + minute;

                }
                final JSONObject jObject = new JSONObject();
                try {
                    if (cancelEvent) {
                        jObject.put("status", "SUCCESS");
                    }
                    if (is24Hour) {
                        jObject.put("HH", HH).put("mm", mm);
                    } else {
                        jObject.put("HH", HH).put("mm", mm).put("part", part);
                    }
                } catch (final JSONException e) {
                    PLog.printTrace(e);
                }

                JSONObject jObjectP = new JSONObject();
                try {
                    jObjectP.put("dateInfo", jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The payload is quoted into one JS string; the WebView's context is cast to
                // Activity to post the load on the UI thread.
                final StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(jObjectP.toString())).append(")");
                ((Activity) web.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl(sb.toString());
                    }
                });
            }

        };

        // The themed context and listener go in through setters; the Bundle below carries the
        // values.
        TimePickerFragment picker = new TimePickerFragment();
        picker.setContext(ctx);
        picker.setOnTimeSetListener(m_timeSetListener);
        final Bundle args = new Bundle();
        args.putInt("hh", HH);
        args.putInt("mm", mm);
        args.putBoolean("is24Hour", is24Hour);
        args.putInt("interval", minInterval);
        args.putInt("mm", mm);
        // Outside touches are turned off through the arguments rather than on a dialog object.
        args.putBoolean("isCanceledOnTouchOutside", false);

        picker.setArguments(args);
        // If the fragment's dialog is dismissed while the flag is still set, no time was reported,
        // so a cancel goes out before the flag is cleared.
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (duplicateEventCheck) {
                    cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                }
                datePickerDuplicateInit();
            }
        });
        // Marks the picker as pending only after the fragment and listeners are ready.
        duplicateEventCheck = true;

        return picker;
    }
}

package m.client.library.addon.popup;

import android.content.Context;

/**
 * The time picker of the older pickers: the direction of a minute's change is taken from the
 * minute that the caller sets first with setPreMinute.
 */
public class TimePickerDialogEx extends TimePickerDialogNewEx {

	public TimePickerDialogEx(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	public void setPreMinute(int minute) {
		mPreMinute = minute;
	}
}

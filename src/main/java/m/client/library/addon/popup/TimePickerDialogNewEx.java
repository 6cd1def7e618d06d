package m.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * TimePickerDialog whose minute moves in steps of the time interval. A minute set between two
 * steps is moved on to the next step in the direction it came from, so both the spinner's +1/-1
 * and a drag on the clock end on a step.
 */
public class TimePickerDialogNewEx extends TimePickerDialog {

	private int mTimeInterval = 0;
	protected int mPreMinute;

	public TimePickerDialogNewEx(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
		mPreMinute = minute;
	}

	/**
	 * 0 or less lets every minute through.
	 */
	public void setTimeInterval(int interval) {
		mTimeInterval = interval;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		if (mTimeInterval <= 0 || minute % mTimeInterval == 0) {
			mPreMinute = minute;
			return;
		}
		// Forward when the minute lies less than half an hour after the last one (59 after 0 is
		// a step back over the hour).
		int step;
		if ((minute - mPreMinute + 60) % 60 < 30) {
			step = (minute / mTimeInterval + 1) * mTimeInterval % 60;
		} else {
			step = minute / mTimeInterval * mTimeInterval;
		}
		mPreMinute = step;
		view.setCurrentMinute(step);
	}
}

package m.client.library.addon.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * The popup addon's date picker, inflated from XML. It shows a year, a month and a day column
 * (the NumberPickers of the addon_popup_date_picker layout); setType chooses which are visible.
 * A change made in a column is checked against DatePickerDialog's limits before the listener
 * hears of it. Months are zero-based, as in Calendar.
 */
public class DatePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

	public interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	// type bits, as DatePickerDialog uses them
	private static final int TYPE_YEAR = 1;
	private static final int TYPE_MONTH = 2;
	private static final int TYPE_DAY = 4;

	private static final int FOCUS_TYPE_FOCUS = 1;
	private static final int FOCUS_TYPE_PRESS = 2;

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	private NumberPicker mYearPicker;
	private NumberPicker mMonthPicker;
	private NumberPicker mDayPicker;

	private OnDateChangedListener mOnDateChangedListener;

	// the date last accepted
	private int mYear;
	private int mMonth;
	private int mDay;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		String packageName = context.getPackageName();
		LayoutInflater.from(context).inflate(res.getIdentifier("addon_popup_date_picker", "layout", packageName), this, true);

		mYearPicker = (NumberPicker) findViewById(res.getIdentifier("year", "id", packageName));
		mMonthPicker = (NumberPicker) findViewById(res.getIdentifier("month", "id", packageName));
		mDayPicker = (NumberPicker) findViewById(res.getIdentifier("day", "id", packageName));

		mYearPicker.setMinValue(MIN_YEAR);
		mYearPicker.setMaxValue(MAX_YEAR);
		mMonthPicker.setMinValue(1);
		mMonthPicker.setMaxValue(12);
		mDayPicker.setMinValue(1);
		mDayPicker.setMaxValue(31);

		mYearPicker.setOnValueChangedListener(this);
		mMonthPicker.setOnValueChangedListener(this);
		mDayPicker.setOnValueChangedListener(this);
	}

	/**
	 * Shows the columns whose bits are set in type: 1 year, 2 month, 4 day.
	 */
	public void setType(int type) {
		mYearPicker.setVisibility((type & TYPE_YEAR) != 0 ? VISIBLE : GONE);
		mMonthPicker.setVisibility((type & TYPE_MONTH) != 0 ? VISIBLE : GONE);
		mDayPicker.setVisibility((type & TYPE_DAY) != 0 ? VISIBLE : GONE);
	}

	/**
	 * Sets the date without telling the listener, and the listener for later changes.
	 */
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
		mOnDateChangedListener = onDateChangedListener;
		setDate(year, monthOfYear, dayOfMonth);
	}

	/**
	 * Sets the date and tells the listener when it changed.
	 */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		int oldYear = mYear;
		int oldMonth = mMonth;
		int oldDay = mDay;
		setDate(year, monthOfYear, dayOfMonth);
		if (mYear != oldYear || mMonth != oldMonth || mDay != oldDay) {
			notifyDateChanged();
		}
	}

	/**
	 * 1 (FOCUS): the first visible column takes the focus, so its value can be typed in.
	 * 2 (PRESS): the columns' text fields take no focus, so values change only by pressing and
	 * scrolling.
	 */
	public void setFocus(int focusType) {
		NumberPicker[] pickers = { mYearPicker, mMonthPicker, mDayPicker };
		if (focusType == FOCUS_TYPE_PRESS) {
			for (NumberPicker picker : pickers) {
				picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			}
		} else if (focusType == FOCUS_TYPE_FOCUS) {
			for (NumberPicker picker : pickers) {
				if (picker.getVisibility() == VISIBLE) {
					picker.requestFocus();
					break;
				}
			}
		}
	}

	public int getYear() {
		return mYearPicker.getValue();
	}

	public int getMonth() {
		return mMonthPicker.getValue() - 1;
	}

	public int getDayOfMonth() {
		return mDayPicker.getValue();
	}

	/**
	 * A column was changed by the user. Within the limits the date is taken and the listener told.
	 * Outside them DatePickerDialog either moves the picker to the limit (through updateDate) or,
	 * for a year beyond the limit years, leaves it as it is; then the last date is put back.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		int year = mYearPicker.getValue();
		int month = mMonthPicker.getValue() - 1;
		int day = Math.min(mDayPicker.getValue(), daysInMonth(year, month));
		mDayPicker.setMaxValue(daysInMonth(year, month));
		mDayPicker.setValue(day);

		if (DatePickerDialog.checklowlimit(year, month, day) && DatePickerDialog.checkmaxlimit(year, month, day)) {
			mYear = year;
			mMonth = month;
			mDay = day;
			notifyDateChanged();
		} else if (getYear() == year && getMonth() == month && getDayOfMonth() == day) {
			setDate(mYear, mMonth, mDay);
		}
	}

	/**
	 * Puts the date into the columns. Values are clamped to the columns' ranges, since a
	 * NumberPicker would wrap them around.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
		monthOfYear = Math.max(0, Math.min(11, monthOfYear));
		int maxDay = daysInMonth(year, monthOfYear);
		dayOfMonth = Math.max(1, Math.min(maxDay, dayOfMonth));

		mYearPicker.setValue(year);
		mMonthPicker.setValue(monthOfYear + 1);
		mDayPicker.setMaxValue(maxDay);
		mDayPicker.setValue(dayOfMonth);

		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
	}

	private void notifyDateChanged() {
		if (mOnDateChangedListener != null) {
			mOnDateChangedListener.onDateChanged(this, mYear, mMonth, mDay);
		}
	}

	private static int daysInMonth(int year, int monthOfYear) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, monthOfYear, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}

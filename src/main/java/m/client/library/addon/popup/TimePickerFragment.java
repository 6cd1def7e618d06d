package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Hosts a TimePickerDialogNewEx built from the values given to setArguments. The context and
 * listeners are held only in fields, not in the arguments Bundle, and must be set before the
 * dialog is created.
 */
public class TimePickerFragment extends DialogFragment {

	TimePickerDialog.OnTimeSetListener onTimeSetListener;
	Context themedContext;
	DialogInterface.OnDismissListener dismissListener;

	/**
	 * -1 stands for the current hour or minute.
	 */
	private int hh=-1;
	private int mm=-1;
	private boolean is24Hour=false;
	/**
	 * 0 lets every minute through.
	 */
	private int interval;
	private boolean isCanceledOnTouchOutside=false;


	public void setOnTimeSetListener(
			TimePickerDialog.OnTimeSetListener _onTimeSetListener) {
		onTimeSetListener = _onTimeSetListener;
	}

	/**
	 * Must be set before onCreateDialog, because the dialog is themed through this context.
	 */
	public void setContext(Context _themedContext) {
		themedContext = _themedContext;
	}

	public void setOnDismissListener(
			DialogInterface.OnDismissListener _dismissListener) {
		dismissListener = _dismissListener;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		hh = args.getInt("hh");
		mm = args.getInt("mm");
		is24Hour = args.getBoolean("is24Hour");
		interval = args.getInt("interval");
		isCanceledOnTouchOutside = args.getBoolean("isCanceledOnTouchOutside");
	}

	/**
	 * Called for every way the dialog closes: a set time, a cancel or the fragment going away.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if( dismissListener!=null )
			dismissListener.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Calendar cd = Calendar.getInstance();
		int hour = (hh == -1) ? cd.get(Calendar.HOUR_OF_DAY) : hh;
		int minute = (mm == -1) ? cd.get(Calendar.MINUTE) : mm;

		TimePickerDialogNewEx dialog = new TimePickerDialogNewEx(themedContext, onTimeSetListener, hour, minute, is24Hour);
		dialog.setTimeInterval(interval);
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		return dialog;
	}

}

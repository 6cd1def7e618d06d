package m.client.library.addon.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * DialogFragment that shows the AlertDialog set up through its Builder. The dialog itself is an
 * android.app.AlertDialog, so button listeners get it as their DialogInterface.
 */
public class AlertDialogFragment extends DialogFragment {

	private AlertDialog.Builder alertBuilder;
	private DialogInterface.OnCancelListener cancelListener;

	/**
	 * A fragment that the system rebuilds (the screen recreated) has no builder and no listeners
	 * any more, so it closes instead of showing, and the popups' open flags are released.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alertBuilder == null) {
			setShowsDialog(false);
			dismiss();
			WNInterfacePopup.confirmPopupDuplicateEventCheck = false;
			WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
			WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = false;
			WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return alertBuilder.create();
	}

	/**
	 * The fragment is the dialog's cancel listener, so the builder's listener is called from here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if( cancelListener!=null )
			cancelListener.onCancel(dialog);
	}

	/**
	 * Collects the dialog's settings like AlertDialog.Builder and shows them as an
	 * AlertDialogFragment.
	 */
	public static class Builder {

		private AlertDialog.Builder alertBuilder;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = true;

		public Builder(Activity activity) {
			alertBuilder = new AlertDialog.Builder(activity);
		}

		public Builder setTitle(CharSequence title) {
			alertBuilder.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			alertBuilder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			alertBuilder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			alertBuilder.setNeutralButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			alertBuilder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			alertBuilder.setSingleChoiceItems(items, checkedItem, listener);
			return this;
		}

		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
			alertBuilder.setMultiChoiceItems(items, checkedItems, listener);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Only the last listener set is kept.
		 */
		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * Builds the fragment and shows it under tag in its own committed transaction.
		 */
		public AlertDialogFragment show(FragmentManager manager, String tag) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.alertBuilder = alertBuilder;
			fragment.cancelListener = cancelListener;
			// The fragment applies this to its dialog when it is shown.
			fragment.setCancelable(cancelable);
			fragment.show(manager, tag);
			return fragment;
		}
	}
}

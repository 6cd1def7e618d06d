/*
 * Supplies an indeterminate ProgressDialog with a wait message through a DialogFragment, so the
 * fragment manager owns the dialog's lifetime.
 */
package m.client.android.library.core.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * The loading spinner shown while a page opens (tag "LoadingFragment").
 */
public class LoadingDialogFragment extends DialogFragment {

	public LoadingDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// The text comes from CommonLibUtil.getResourceString for the name mp_please_wait.
		dialog.setMessage(CommonLibUtil.getResourceString(getActivity(), "mp_please_wait"));
		dialog.setIndeterminate(true);
		return dialog;
	}
}

package m.client.library.addon.popup;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the popup dialogs that are open, so they can all be closed at once (for example when a
 * push message opens its own screen). Callers add a dialog when they show it and remove it when
 * it closes. A null entry (a picker that was not shown) may be added and is skipped.
 */
public class AlertDialogHistoryManager {

	private static List<DialogInterface> listDialog = new ArrayList<DialogInterface>();

	public static List<DialogInterface> getListDialog() {
		return listDialog;
	}

	/**
	 * Dismisses every dialog in the list and empties it.
	 */
	public static void dismissDialog() {
		List<DialogInterface> dialogs = new ArrayList<DialogInterface>(listDialog);
		listDialog.clear();
		for (DialogInterface dialog : dialogs) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}

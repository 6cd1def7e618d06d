package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The framework's loading indicator: a dialog that cannot be cancelled, with a spinning progress
 * wheel and an optional message on a transparent background. It is built in code and needs no
 * resources.
 */
public class LoadingProgressDialog extends Dialog {

	protected LoadingProgressDialog(Context context, String title, String message) {
		super(context);
		if (TextUtils.isEmpty(title)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(title);
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		ProgressBar wheel = new ProgressBar(context);
		wheel.setIndeterminate(true);
		layout.addView(wheel);

		if (!TextUtils.isEmpty(message)) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER);
			text.setPadding(0, padding / 2, 0, 0);
			layout.addView(text);
		}

		setContentView(layout);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/**
	 * Shows a loading dialog over the activity; call on the UI thread. Empty title or message leave
	 * that part out.
	 *
	 * @return the dialog shown, for a later {@code dismiss()}
	 */
	public static LoadingProgressDialog show(Activity activity, String title, String message) {
		LoadingProgressDialog dialog = new LoadingProgressDialog(activity, title, message);
		dialog.show();
		return dialog;
	}
}

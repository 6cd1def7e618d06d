package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the plugins: an addon that is also told when the app starts and when an activity that
 * it started returns.
 */
public abstract class PluginInterface extends AbstractInterface {

	public PluginInterface(AbstractActivity activity, WebView view) {
		super(activity, view);
	}

	/** Called once when the app starts. */
	public void onPluginCreate(Activity activity) {
	}

	/** The result of an activity started for this plugin by name, as a JSON string. */
	public void onPluginActivityResult(int requestCode, int resultCode, String jsonResult) {
	}

	/** The result of an activity started by this plugin object itself. */
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

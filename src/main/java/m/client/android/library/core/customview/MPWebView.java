package m.client.android.library.core.customview;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The WebView of one page: it keeps the page's name (its URL), its parameters, the file it shows
 * and the manager that wires it to native code.
 */
public class MPWebView extends WebView {
	private String name = null;
	private String filePath = null;
	private Parameters parameter = new Parameters();
	private WNInterfaceManager wnInterfaceManager = null;
	private int orientationType = 0;
	private int animationType = 1;

	public MPWebView(Context context) {
		super(context);
		// A page takes the orientation and animation of the screen that opens it.
		if (context instanceof AbstractActivity) {
			AbstractActivity activity = (AbstractActivity) context;
			orientationType = CommonLibUtil.getOrientation((String) activity.getParameters().getParam("ORIENT_TYPE"));
			animationType = activity.getAnimationType();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Replaces the page's parameters with those of the query string.
	 */
	public void initParameters(String params) {
		parameter = new Parameters(params);
	}

	/**
	 * Adds the parameters of the query string to the page's own.
	 */
	public void putParameters(String params) {
		parameter.putParams(params);
	}

	public Parameters getParameter() {
		return parameter;
	}

	public int getOrientationType() {
		return orientationType;
	}

	public int getAnimationType() {
		return animationType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public WNInterfaceManager getWNInterfaceManager() {
		return wnInterfaceManager;
	}

	public void setWNInterfaceManager(WNInterfaceManager wnInterfaceManager) {
		this.wnInterfaceManager = wnInterfaceManager;
	}

	/**
	 * Draws this page in a hardware layer when the activity asks for hardware acceleration.
	 */
	public void setHwAccelerateFlag(boolean flag) {
		setLayerType(flag ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
	}
}

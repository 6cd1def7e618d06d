package m.client.android.library.core.control;

import android.app.Activity;

import m.client.android.library.core.common.Parameters;

/**
 * The app's navigation: opens the screen of a framework screen code with the given action type.
 */
public class Controller extends AbstractController {
	private static Controller instance = null;

	public static Controller getInstance() {
		if (instance == null) {
			synchronized (Controller.class) {
				if (instance == null) {
					instance = new Controller();
				}
			}
		}
		return instance;
	}

	@Override
	public void actionMoveActivity(int nextActivityIdx, int actionType, Activity currentActivity, String cleartop_ani, Parameters parameters) {
		moveActivity(null, nextActivityIdx, actionType, currentActivity, cleartop_ani, parameters);
	}

	/**
	 * customAniType, when given, replaces the animation of the move.
	 */
	@Override
	public void actionMoveActivity(int nextActivityIdx, int actionType, Activity currentActivity, String cleartop_ani, Parameters parameters, String customAniType) {
		actionMoveActivity(nextActivityIdx, actionType, currentActivity, customAniType != null ? customAniType : cleartop_ani, parameters);
	}
}

package m.client.android.library.core.view;

import m.client.android.library.core.common.Parameters;

/**
 * A screen that carries the parameters it was opened with.
 */
public interface IParameterManageable {
	public Parameters getParameters();
}

package m.client.android.library.core.common;

import android.app.Application;

/**
 * Base application of the framework. The app's own application class extends it.
 */
public class MorpheusApplication extends Application {
}

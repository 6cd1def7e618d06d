package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * Resolves the framework's screen names to classes and calls methods of classes named in the
 * app's configuration by reflection.
 */
public class ClassManager {
	private static ClassManager instance = null;

	public static ClassManager getInstance() {
		if (instance == null) {
			synchronized (ClassManager.class) {
				if (instance == null) {
					instance = new ClassManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A fully qualified name is loaded as it is. A simple name such as "BaseActivity" is looked up
	 * among the activities that the app's manifest declares. Null when neither finds it.
	 */
	public static Class<?> getClass(Context context, String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// not a full name: look for it in the manifest
		}
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				for (ActivityInfo info : activities) {
					if (info.name.endsWith("." + name)) {
						return Class.forName(info.name);
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		PLog.e("ClassManager", "class not found: " + name);
		return null;
	}

	/**
	 * Builds the named class with the given constructor arguments and calls its method.
	 */
	public Object invoke(String className, String methodName, Class<?>[] methodTypes, Object[] methodArgs,
			Class<?>[] constructorTypes, Object[] constructorArgs) throws Exception {
		Class<?> klass = Class.forName(className);
		Object target = klass.getConstructor(constructorTypes).newInstance(constructorArgs);
		Method method = klass.getMethod(methodName, methodTypes);
		return method.invoke(target, methodArgs);
	}
}

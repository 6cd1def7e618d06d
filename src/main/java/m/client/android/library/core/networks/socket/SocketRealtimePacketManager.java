package m.client.android.library.core.networks.socket;

import android.app.Activity;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Registry of the activities that receive real-time socket data, with what each one receives; an
 * activity leaves it when it is destroyed.
 */
public class SocketRealtimePacketManager {

	private static final SocketRealtimePacketManager sInstance = new SocketRealtimePacketManager();

	/** The real-time distributions of each receiving activity. */
	private final WeakHashMap<Activity, List<Object>> mDistributions = new WeakHashMap<Activity, List<Object>>();

	private SocketRealtimePacketManager() {
	}

	public static SocketRealtimePacketManager getInstance() {
		return sInstance;
	}

	/** Drops the activity's real-time distributions. */
	public synchronized void removeRealtimeDistributionInfo(Activity activity) {
		if (activity != null) {
			mDistributions.remove(activity);
		}
	}
}

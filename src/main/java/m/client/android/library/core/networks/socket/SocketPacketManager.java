package m.client.android.library.core.networks.socket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the socket packets awaiting an answer, kept per class id of the activity that sent
 * them; an activity's packets are dropped when it is destroyed.
 */
public class SocketPacketManager {

	private static final SocketPacketManager sInstance = new SocketPacketManager();

	/** Packets waiting for an answer, by the class id of the activity that sent them. */
	private final Map<Integer, List<Object>> mPacketsByClassId = new HashMap<Integer, List<Object>>();

	private SocketPacketManager() {
	}

	public static SocketPacketManager getInstance() {
		return sInstance;
	}

	/** Drops every packet registered for the class id. */
	public synchronized void removePacketInfoByClassId(int classId) {
		mPacketsByClassId.remove(Integer.valueOf(classId));
	}
}

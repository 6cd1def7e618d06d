package m.client.library.addon.db;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread with its own message loop: tasks posted to it run one after another, in order.
 * Call start() and then prepareHandler() before postTask().
 */
public class WorkerThread extends HandlerThread {

	private Handler handler;

	public WorkerThread(String name) {
		super(name);
	}

	/** Binds the handler to this thread's looper; waits until the started thread has one. */
	public void prepareHandler() {
		handler = new Handler(getLooper());
	}

	public void postTask(Runnable task) {
		handler.post(task);
	}
}

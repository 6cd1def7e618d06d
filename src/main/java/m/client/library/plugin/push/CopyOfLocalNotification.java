/*
 * Holds a Handler, a Runnable, an interval in a long and a JSON string together as one mutable
 * record. The constructor sets all four values, and each has its own getter and setter, with no
 * checks on any of them.
 */
package m.client.library.plugin.push;

import android.os.Handler;

public class CopyOfLocalNotification
{
	private Handler mHandler;
	private Runnable mRunnable;
	private long mInterval;
	private String mJsonData;
	
	public CopyOfLocalNotification(Handler handler, Runnable runnable, long interval, String jsonData)
	{
		this.mHandler = handler;
		this.mRunnable = runnable;
		this.mInterval = interval;
		this.mJsonData = jsonData;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public Runnable getRunnable() {
		return mRunnable;
	}

	public void setRunnable(Runnable runnable) {
		this.mRunnable = runnable;
	}

	public long getInterval()
	{
		return mInterval;
	}
	
	public void setInterval(long interval)
	{
		this.mInterval = interval;
	}
	
	public String getJsonData() {
		return mJsonData;
	}

	public void setJsonData(String jsonData) {
		this.mJsonData = jsonData;
	}
}

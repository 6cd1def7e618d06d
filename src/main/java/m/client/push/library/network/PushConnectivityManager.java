/*
 * Takes a one-time snapshot of the device's active network when constructed and exposes it through
 * boolean getters. The constructor calls checkNetwork once. No method shown resets or rechecks the
 * flags after that, so a long-lived instance keeps reporting the state from construction time.
 * isConnected combines the three per-type flags into one answer.
 */
package m.client.push.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PushConnectivityManager {

	private boolean isWifiConn = false;
	private boolean isMobileConn = false;
	private boolean isWibroConn = false;
	private boolean isConnected = false;
	
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	
	
	public PushConnectivityManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		checkNetwork(context);
	}
	
	/**
	 * On each pass over the three types this asks again for the active network, and it stores
	 * isConnected() only in the flag whose type matches that network. As a result, typically at
	 * most one flag ends up true. Any exception is swallowed and leaves every flag at its false
	 * default, which reads as "not connected".
	 */
	private void checkNetwork(Context context) {
		final int types[] = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX };
		
		final int len = types.length;
		try {
			ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int i = 0; i < len; i++) {
				NetworkInfo networkInfo = connMngr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.getType() == types[i]) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						isMobileConn = networkInfo.isConnected();
					} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						isWifiConn = networkInfo.isConnected();
					} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
						isWibroConn = networkInfo.isConnected();
					}
				}
			}
		} catch (Exception e) { }
	}
	
	
	/**
	 * Recomputes the cached field from the flags on every call. The result is true when the wifi,
	 * mobile or WiMAX-typed flag is set, and false otherwise.
	 */
	public boolean isConnected() {
		if (isWifiConn == true || isMobileConn == true) {
			isConnected = true;
		} else if (isWibroConn == true) { 
			isConnected = true;
		} else {
			isConnected = false;
		}
		return isConnected;
	}
	
	public boolean isWifiConnected() {
		return isWifiConn;
	}
	
	public boolean isMobileConnected() {
		return isMobileConn;
	}
	
	public boolean isWibroConnected() {
		return isWibroConn;
	}
	
}

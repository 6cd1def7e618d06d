package m.client.android.library.core.networks.http;

import android.app.ProgressDialog;

import java.util.HashMap;

import m.client.android.library.core.model.NetReqOptions;

/**
 * Registry of the HTTP requests in flight. Each request gets a packet sequence number under which
 * its code, options, callback name and caller are kept until the reply is handled. The progress
 * dialogs are kept apart, so that clearAllPacketInfo leaves them for removeAllProgressDialog.
 */
public class HttpPacketManager {
	private static HttpPacketManager instance = null;

	private int lastPacketSeq = 0;
	private final HashMap<Integer, PacketInfo> packetInfos = new HashMap<Integer, PacketInfo>();
	private final HashMap<Integer, ProgressDialog> progressDialogs = new HashMap<Integer, ProgressDialog>();

	private static class PacketInfo {
		String trCode;
		NetReqOptions options;
		String callBackFunctionName;
		Object callerObject;
	}

	private HttpPacketManager() {
	}

	public static synchronized HttpPacketManager getInstance() {
		if (instance == null) {
			instance = new HttpPacketManager();
		}
		return instance;
	}

	/**
	 * Registers a request and returns its new packet sequence number. The dialog may be null.
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions options, String callBackFunctionName,
			ProgressDialog progressDialog, Object callerObject) {
		int packetSeq = ++lastPacketSeq;

		PacketInfo info = new PacketInfo();
		info.trCode = trCode;
		info.options = options;
		info.callBackFunctionName = callBackFunctionName;
		info.callerObject = callerObject;
		packetInfos.put(packetSeq, info);

		if (progressDialog != null) {
			progressDialogs.put(packetSeq, progressDialog);
		}
		return packetSeq;
	}

	/**
	 * Null once the packet has been removed or cleared.
	 */
	public synchronized Object getCallerObject(int packetSeq) {
		PacketInfo info = packetInfos.get(packetSeq);
		return (info == null) ? null : info.callerObject;
	}

	public synchronized String getCallBackFunctionName(int packetSeq) {
		PacketInfo info = packetInfos.get(packetSeq);
		return (info == null) ? null : info.callBackFunctionName;
	}

	public synchronized NetReqOptions getNetworkOptions(int packetSeq) {
		PacketInfo info = packetInfos.get(packetSeq);
		return (info == null) ? null : info.options;
	}

	public synchronized String getTrCode(int packetSeq) {
		PacketInfo info = packetInfos.get(packetSeq);
		return (info == null) ? null : info.trCode;
	}

	/**
	 * Dismisses and forgets the dialog of one packet, if it has one.
	 */
	public synchronized void removeProgressDialog(int packetSeq) {
		ProgressDialog progressDialog = progressDialogs.remove(packetSeq);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public synchronized void removeAllProgressDialog() {
		for (ProgressDialog progressDialog : progressDialogs.values()) {
			progressDialog.dismiss();
		}
		progressDialogs.clear();
	}

	/**
	 * Forgets one packet; its dialog stays until removeProgressDialog.
	 */
	public synchronized void removePacketInfo(int packetSeq) {
		packetInfos.remove(packetSeq);
	}

	public synchronized void clearAllPacketInfo() {
		packetInfos.clear();
	}
}

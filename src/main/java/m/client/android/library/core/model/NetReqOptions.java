package m.client.android.library.core.model;

/**
 * Options of one network request from a page: indicator, target server, tag and user data that
 * come back with the answer or the error.
 */
public class NetReqOptions {
	public boolean encrypt = false;
	public boolean indicator = false;
	public String indicatorMsg = "";
	public boolean dummy = false;
	public int classId = 0;
	public String targetServerName = "";
	public String retargetUrl = "";
	public String templeteData = "";
	public boolean cancelable = false;
	public String tagId = "";
	/** -1 means the server's configured timeout */
	public int timeOut = -1;
	public String method = "POST";
	public String userData = "";
	public String href = "";
	/** Appended to the server URL when the request's own code is empty */
	public String trCode = null;

	public NetReqOptions() {
	}

	public NetReqOptions(boolean encrypt, boolean indicator, String indicatorMsg, boolean dummy, int classId,
			String targetServerName, String retargetUrl, String templeteData, boolean cancelable, String tagId,
			int timeOut, String method, String userData, String href) {
		this.encrypt = encrypt;
		this.indicator = indicator;
		this.indicatorMsg = indicatorMsg;
		this.dummy = dummy;
		this.classId = classId;
		this.targetServerName = targetServerName;
		this.retargetUrl = retargetUrl;
		this.templeteData = templeteData;
		this.cancelable = cancelable;
		this.tagId = tagId;
		this.timeOut = timeOut;
		this.method = method;
		this.userData = userData;
		this.href = href;
	}
}

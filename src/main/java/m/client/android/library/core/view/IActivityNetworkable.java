package m.client.android.library.core.view;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

/**
 * A screen that sends requests through the framework's network layer and gets the answers back.
 */
public interface IActivityNetworkable {
	public void requestData(String targetServerName, String transactionKeyword, DataHandler dataHandler, NetReqOptions netReqOptions);

	public void responseData(int type, String data, String targetServerName, String transactionKeyword, NetReqOptions netReqOptions);

	public void handlingError(String callerServerName, String trCode, String errCode, String errMessage, NetReqOptions netReqOptions);
}

/*
 * Sends JSON requests to a server chosen by name and hands the reply back, as a JSON string, to
 * the activity that asked for it. requestData can show a progress dialog and registers the call
 * with HttpPacketManager under a sequence number. A background thread then builds headers from
 * setRequestHttpHeader plus the caller's reqHeader, takes the body from setRequestData, and passes
 * both to requestAndReceiveData: as a query string for GET, as raw text otherwise. getResponseData
 * and the handlingError overloads use the sequence number to find the caller, options and dialog,
 * then drop that packet entry.
 */
package com.landario.smartone.implementation;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.landario.smartone.Log;

import java.util.HashMap;
import java.util.Iterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.Indicator;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpIOTFrameWorkNetworkManager extends AsyncHttpNetwork {
	/**
	 * Shared library singleton; it gives the application context for resource lookups and the
	 * per-server settings read in setRequestHttpHeader.
	 */
	CommonLibHandler commHandle = CommonLibHandler.getInstance();

	ProgressDialog progressDialog = null;
	Indicator mProgress = null;

	public HttpIOTFrameWorkNetworkManager(){
		super();
	}

	@Override
	public synchronized void requestData(
			final String trCode, 
			final DataHandler dataHandler, 
			final String otherInfos, 
			Object activity, 
			final NetReqOptions options) {

		// A null options argument is replaced by a fresh NetReqOptions, so the later reads of
		// indicator, method and retargetUrl take that object's values.
		NetReqOptions netReqOpt = options;
		if (netReqOpt == null) {
			netReqOpt = new NetReqOptions();
		}
		// This local dialog, not the field of the same name, is the one stored with the packet, so
		// getResponseData and handlingError can dismiss it by sequence number.
		ProgressDialog progressDialog = null;
		if (netReqOpt.indicator) {
			String msg = netReqOpt.indicatorMsg;
			progressDialog = ProgressDialog.show((AbstractActivity)activity, "", msg, true, netReqOpt.cancelable);
			// When the message is blank, the dialog uses the layout resource looked up by name
			// instead of showing empty text.
			if (msg.trim().equals("")) {
				progressDialog.setContentView(m.client.android.library.core.utils.Utils.getDynamicID(commHandle
						.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));
			}
			
			// 다이얼로그의 배경색을 투명으로 설정합니다.
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// 다이얼로그 표시
			progressDialog.show();
		}
		// POJO 패킷 정보 저장
		final int packetSeq = HttpPacketManager.getInstance().putPacketInfo(trCode, netReqOpt, otherInfos, progressDialog, activity);
		
		// 외부 네트워크 통신을 수행하므로 Background로 동작 시킨다.
		final NetReqOptions finalNetReqOptions = netReqOpt;
		// packetSeq, returned by putPacketInfo above, is the only link between this request and
		// its later reply or error; every HttpPacketManager lookup and removal in this class is
		// keyed by it. Only the steps before this thread run under the method's lock; the network
		// work runs unlocked.
		new Thread() {
			public void run() {
				try {
					Log.i("////////////////////////////////////////////////////////////////////////////////");
					Log.i("// Request Data trCode[" + trCode + "]" 
						+ ", Options" + "[" + "dummy:" + finalNetReqOptions.dummy
						+ ", encrypt:" + finalNetReqOptions.encrypt
						+ ", indicator:" + finalNetReqOptions.indicator
						+ ", indicatorMsg:" + finalNetReqOptions.indicatorMsg
						+ "]" 
						+ ", packetSeqId:" + packetSeq + "]");
					Log.i("////////////////////////////////////////////////////////////////////////////////");

					// When connect returns false the thread stops here without building or sending
					// anything.
					if (!connect(packetSeq)) {	// 네트워크 접속 확인
						return;
					}

					JSONObject reqHttpHeaderObj = setRequestHttpHeader(trCode, finalNetReqOptions, packetSeq);

					JSONObject reqHeaderObj;

					// Header and body both come from one JSON text produced by
					// dataHandler.toString(); if that text has no reqHeader object, the
					// JSONException is caught below and reported with the network1 message.
					String reqHeaderStr = new JSONObject(dataHandler.toString()).getJSONObject("reqHeader").toString();
					reqHeaderObj = new JSONObject(reqHeaderStr);

					// Each reqHeader key is copied into the HTTP header object; put replaces an
					// existing key, so a caller-supplied Content-Type overrides the one from
					// setRequestHttpHeader.
					Iterator<String> ir = reqHeaderObj.keys();
					while(ir.hasNext()){
						String aKey = ir.next();
						reqHttpHeaderObj.put(aKey, reqHeaderObj.getString(aKey));
					}

					// setRequestHeader gives an empty object, and setRequestData replaces it with
					// the reqBody object, so the request body is exactly reqBody.
					reqHeaderObj = setRequestHeader(otherInfos, packetSeq, finalNetReqOptions);

					String reqDataObj = setRequestData(reqHeaderObj, dataHandler, finalNetReqOptions, packetSeq);	// 외부 농신을 위한 요청전문 작성

					finalNetReqOptions.trCode = trCode; 		// NetworkOptions에 TRCODE 전달
					
					// A null body means setRequestData has already reported the error and removed
					// the packet, so nothing is sent.
					if (reqDataObj != null) {
						// For GET the body becomes query parameters, and only values that are JSON
						// strings are copied: with reqBody {"id":"a1","n":3} only id=a1 is sent.
						if(finalNetReqOptions.method.equals("GET")){
							RequestParams tmpParams = new RequestParams(_encoding);
							JSONObject obj = new JSONObject(reqDataObj);
							Iterator<String> iterator = obj.keys();

							while(iterator.hasNext()) {
								String key = iterator.next();
								if(obj.get(key) instanceof  String){
									tmpParams.put( key, obj.getString(key));
								}
							}
							Log.i("-- Update 전문 통신 시작 <<<<<<<<<<<<<<");
							try{
								Uri uri = Uri.parse(finalNetReqOptions.retargetUrl);
								if(!TextUtils.isEmpty(uri.getHost()) && uri.getPort() == -1)
								{
									String tmp=uri.getScheme()+"://"+uri.getHost()+("https".equalsIgnoreCase(uri.getScheme()) ? ":443" : ":80")+uri.getPath()
											+(uri.getEncodedQuery() != null ? "?"+uri.getEncodedQuery() : "");
									Log.i("tmp : "+tmp);
									finalNetReqOptions.retargetUrl = tmp;
								}
							}catch (Exception e){
								e.printStackTrace();
							}
							Log.i("finalNetReqOptions.retargetUrl",finalNetReqOptions.retargetUrl);
							Log.i("params.getParamString()",tmpParams.getParamString());
							requestAndReceiveData(finalNetReqOptions.retargetUrl, reqHttpHeaderObj, null, tmpParams.getParamString(), finalNetReqOptions, packetSeq);
						}
						else {
							// Any method other than GET sends the reqBody JSON text unchanged as
							// the body.
							RequestParams tmpParams = new RequestParams(_encoding);
							Log.i("-- Update 전문 통신 시작 <<<<<<<<<<<<<<");
							Log.i("finalNetReqOptions.retargetUrl",finalNetReqOptions.retargetUrl);
							requestAndReceiveData(finalNetReqOptions.retargetUrl, reqHttpHeaderObj, null, reqDataObj, finalNetReqOptions, packetSeq);
						}
					}

				} catch (Exception e) {
					// Any exception in the steps above, such as a JSON parse failure or an error
					// thrown by the send, ends here and is reported for this packet.
					handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, Utils.getDynamicID(
							commHandle.getApplicationContext(), "string",
							"mp_addon_net_error_msg_internal_network1"), packetSeq);
				}
			}
		}.start();
	}

	@Override
	public JSONObject setRequestHttpHeader(String trCode,
										   NetReqOptions netReqOpt, int packetSeq) {

		// Settings are looked up by netReqOpt.targetServerName. If reading ENCODING throws, the
		// exception is only printed, encoding stays null and that null is written into the charset
		// text.
		HashMap<String, Object> netAddressInfo = commHandle.getSelectedNetInfo(netReqOpt.targetServerName);

		String encoding = null;

		try {
			encoding = (String)netAddressInfo.get("ENCODING");
		}catch (Exception e){
			e.printStackTrace();
		}

		JSONObject obj = new JSONObject();

		try {

			obj.put("Content-Type", "application/json; charset=" + encoding);

		} catch (Exception e) {
			// On failure the error is reported for this packet and null is returned to
			// requestData.
			handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, Utils.getDynamicID(
					commHandle.getApplicationContext(), "string",
					"mp_addon_net_error_msg_internal_network1"), packetSeq);
			e.printStackTrace();
			return null;
		}

		return obj;
	}

	@Override
	public JSONObject setRequestHeader(String otherInfos, int packetSeq,
									   NetReqOptions netReqOpt) {
		// No extra header fields are added; requestData only hands this result to setRequestData,
		// which does not use its contents.
		JSONObject obj = new JSONObject();

		return obj;
	}

	@Override
	public String setRequestData(JSONObject obj, DataHandler dataHandler,
								 NetReqOptions netReqOpt, int packetSeq) {

		// The incoming obj is replaced, not merged; the result is the reqBody object parsed from
		// dataHandler's JSON text.
		try {
			String tmp = new JSONObject(dataHandler.toString()).getJSONObject("reqBody").toString();
			obj = new JSONObject(tmp);

		} catch (Exception e) {
			// A missing or non-object reqBody reports the network2 message, which also removes the
			// packet, and returns null so requestData sends nothing.
			handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, Utils.getDynamicID(
					commHandle.getApplicationContext(), "string",
					"mp_addon_net_error_msg_internal_network2"), packetSeq);
			e.printStackTrace();
			return null;
		}

		return obj.toString();
	}

	/**
	 * Returns a new empty object whatever headers arrive; packetSeq is used only on the error
	 * path.
	 */
	public JSONObject getResponseHttpHeader(Header[] hhObj, int packetSeq) {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
		} catch (Exception e) {
			handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, Utils.getDynamicID(
					commHandle.getApplicationContext(), "string",
					"mp_addon_net_error_msg_internal_network3"), packetSeq);
			e.printStackTrace();
			return null;
		}

		return obj;
	}

	@Override
	public synchronized void getResponseData(Header[] hhObj, String rd,
											 int packetSeq) {
		JSONObject obj = null;


		Log.d("rd : "+rd);
		if(rd.length() > 1) {
			Log.d("rd.charAt(0) : " + rd.charAt(0));
		}
		try {
			// An empty body becomes {"body":""}; any other body that does not parse as a JSON object
			// is wrapped as {"body":rd}.
			if(rd.isEmpty()) {
				obj = new JSONObject();
				try {
					obj.put("body", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				obj = new JSONObject(rd);
			}

			// This inner catch stops a reply without a server key, or without server.mqtt, from
			// reaching the outer catch, so a valid JSON object is still passed on unwrapped.
			try{
				if(obj.get("server") instanceof JSONObject){
					Log.i("// Response Data["+ ((JSONObject)((JSONObject)obj.get("server")).get("mqtt")).toString() + "]");				}
			}catch (Exception e){
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("body", rd);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		String trCode = "";
		String resultCode = "";
		String resultMsg = "";


		Log.i("// Result Code["+resultCode+"]"
				+", Message["+resultMsg+"]"
				+", PacketId[" + packetSeq + "]");


		// The caller stored by putPacketInfo decides the path. With a caller, its own dialog is
		// dismissed and the reply goes to its responseData with status 0, its callback name and
		// its options. Without one, every progress dialog is dismissed and an error goes to the
		// top activity.
		AbstractActivity absActivity = (AbstractActivity) HttpPacketManager
				.getInstance().getCallerObject(packetSeq);

		if (absActivity != null) {
			String callBackFunName = HttpPacketManager.getInstance()
					.getCallBackFunctionName(packetSeq);

			NetReqOptions netReqOpt = HttpPacketManager.getInstance()
					.getNetworkOptions(packetSeq);

			HttpPacketManager.getInstance().removeProgressDialog(packetSeq);

			absActivity.responseData(0, trCode,
					callBackFunName, obj.toString(), netReqOpt);

		} else {

			HttpPacketManager.getInstance().removeAllProgressDialog();

			absActivity = (AbstractActivity) ActivityHistoryManager
					.getInstance().getTopActivity();
			String errorCode = "";
			if (resultCode != null) {
				errorCode = resultCode;
			}
			// An empty code maps to 0; a non-empty one is parsed with Integer.valueOf, which
			// throws on non-digit text.
			handlingError(absActivity, trCode, TextUtils.isEmpty(errorCode) ? 0 : Integer.valueOf(errorCode), "",
					null);
		}
		// Runs on both paths and only after the lookups above, because it discards the stored
		// caller, options and dialog for this sequence number.
		HttpPacketManager.getInstance().removePacketInfo(packetSeq);
	}

	// 에러를 액티비티의 UI 스레드에서 전달한다.
	public synchronized void handlingError(final AbstractActivity absActivity,
										   final String trCode, final int errCode, final String errMsg,
										   final NetReqOptions netReqOpt) {
		Log.i("// Handling Error trCode[" + trCode + "]" + ", errCode["
				+ errCode + "]" + ", errMessage[" + errMsg + "]");
		// With no activity the error is only logged. Otherwise, on the UI thread, the code is sent
		// as a decimal string (500 becomes "500"), the message goes through Utils.toJS and the
		// second argument is an empty string.
		if (absActivity != null) {
			absActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String errCodeStr = String.valueOf(errCode);
					absActivity.handlingError(_agent, "", errCodeStr,
							Utils.toJS(errMsg), netReqOpt);
				}
			});
		}
	}

	@Override
	public synchronized void handlingError(int errCode, final String errMsg,
			final int packetSeq) {
		// Delegates with an empty error name.
		handlingError(errCode, "", errMsg, packetSeq);
	}

	@Override
	public synchronized void handlingError(int errCode, String errName,
			final String errMsg, final int packetSeq) {
		// Options and trCode are read before removePacketInfo discards them. The error then goes
		// to the topmost activity, not to the caller stored for the packet.
		final NetReqOptions netReqOpt = HttpPacketManager.getInstance()
				.getNetworkOptions(packetSeq);

		final String trCode = (String) HttpPacketManager.getInstance()
				.getTrCode(packetSeq);

		HttpPacketManager.getInstance().removeProgressDialog(packetSeq);
		HttpPacketManager.getInstance().removePacketInfo(packetSeq);

		AbstractActivity absActivity = (AbstractActivity) ActivityHistoryManager
				.getInstance().getTopActivity();

		handlingError(absActivity, trCode, errCode, errMsg, netReqOpt);
	}

	public synchronized void handlingError(int errCode, final int msgResId,
			int packetSeq) {
		// The message text is resolved from msgResId through the top activity. With no activity it
		// stays empty, but the error is still passed on so the packet is cleaned up.
		AbstractActivity absActivity = (AbstractActivity) ActivityHistoryManager
				.getInstance().getTopActivity();

		String errMsg = "";

		if (absActivity != null) {
			errMsg = absActivity.getString(msgResId);
		}

		handlingError(errCode, errMsg, packetSeq);
	}

	@Override
	public void disconnect() {
		// All packet records are cleared before the base class disconnects.
		HttpPacketManager.getInstance().clearAllPacketInfo();
		super.netDisconnect();
	}
}

/*
 * Registers this device with a call server through HTTPS JSON posts and tears that registration
 * down again, keeping shared state in the "call_info" SharedPreferences. Start runs as a chain of
 * response listeners: httpCallUserID ADD, then on result code 1 or 8 getNSQuery, then on
 * Result_msg OK it stores server_ip and calls setGCMService. setGCMService deletes the old push
 * registration and adds a new one, and a successful add calls connectCall. Stop runs
 * httpDeviceRegister DELETE with onlyDelete set, then on success deleteUserId, whose outcome
 * reaches the OnCallStopCallBack as "true" or "false". Later steps read the "id" and "passwd" that
 * httpCallUserID writes, so it must run first.
 */
package com.landario.mobile.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallConnectManager;
import com.landario.mobile.call.service.CallNotiManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.smartone.Log;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONObject;

public class CallRegisterManager {
	
	/**
	 * 통화 서비스 종료 결과 callback.
	 */
	private OnCallStopCallBack mCallStopCallBack;
	
	/** 통화 서버 연결을 위한 Context객체. */
	private Context mContext;
	
	/**
	 * 인스턴스 생성자.
	 * @param context Context.
	 */
	public CallRegisterManager(Context context) {
		Log.d();
		mContext = context;
		CallNotiManager.init(mContext);
		// Before CallService starts, the notification manager is initialised and sent
		// CALL_NOTI_REG_CANCEL, and the AllLink service and SDK are stopped.
		CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
		AllLinkManager.getInstance().stopService();
		AllLinkManager.getInstance().stopSDK();
		
		mContext.startService(new Intent(mContext.getApplicationContext(), CallService.class));
		
		SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
		SharedPreferences.Editor edit = pref.edit();
		// network_state stays false until connectCall sets it true after a successful push
		// registration.
		edit.putBoolean("network_state", false);
		edit.commit();
	}
	
	/**
	 * 통화 서버 연결 시도.
	 * @param groupId 그룹Id(개별집,기숙사..).
	 * @param uuid 기기Id.
	 * @param dong 동 정보.
	 * @param ho 호 정보.
	 */
	public void startCallService(String groupId, String uuid, String dong, String ho) {
		// Only the first request is sent here; every later step of the start chain runs from a
		// response listener.
		addUserId(groupId, uuid, dong, ho);
	}
	
	/**
	 * 통화 서버 연결 종료.
	 */
	public void stopCallService() {
		Log.i();
		CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
		
		Intent intent = new Intent(mContext.getApplicationContext(), CallService.class);
		mContext.stopService(intent);
		
		SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("network_state", false);
		edit.commit();
		// With onlyDelete true, the device-register listener goes on to deleteUserId instead of
		// adding a new push registration.
		httpDeviceRegister("DELETE", true);
	}
	
	/**
	 * UserID 생성 요청.
	 * @param groupId 그룹Id(개별집,기숙사..).
	 * @param uuid 기기Id.
	 * @param dong 동 정보.
	 * @param ho 호 정보.
	 */
	private void addUserId(String groupId, String uuid, String dong, String ho) {
		
		httpCallUserID("ADD", groupId, uuid, dong, ho, new HttpRequestListener() {
			
			@Override
			public void httpRequestListener(String result) {
				try {
					Log.d("get userid... ");
					
					JSONObject json = new JSONObject(result);
					String resultCode = json.get("result_code").toString();
					String resultMsg = json.get("result_msg").toString();
					
					// Codes "1" and "8" both count as success. A missing key makes json.get throw,
					// and the catch only prints the trace, which ends the chain.
					if(resultCode != null && (resultCode.equals("1") || resultCode.equals("8"))) {
						Log.d("아이디 생성 성공 (" + resultCode + ")");
						
						SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
						// Reads back the loginId that httpCallUserID stored under "id" before it
						// sent this request.
						String id = pref.getString("id", "");
						
						getNSQuery(id);
					}
					else {
						Log.d("아이디 생성 실패... " + resultCode + " " + resultMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 사용자ID 삭제.
	 * SharedPreferences 정보도 삭제한다.
	 */
	private void deleteUserId() {
		SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
		// The g_ keys feed the DELETE body; httpCallUserID rebuilds the loginId from dong and ho
		// but takes the device UUID from DeviceTool, while g_uuid appears only in groupID.
		String groupId = pref.getString("g_id", "");
		String uuid = pref.getString("g_uuid", "");
		String dong = pref.getString("g_dong", "");
		String ho = pref.getString("g_ho", "");
		
		httpCallUserID("DELETE", groupId, uuid, dong, ho, new HttpRequestListener() {
			@Override
			public void httpRequestListener(String result) {
				try {
					JSONObject json = new JSONObject(result);
					String resultCode = json.get("result_code").toString();
					
					// Only "1" counts as success here, while the ADD path also accepts "8", and
					// the callback gets "true" only in that case.
					if(resultCode != null && resultCode.equals("1")) {
						Log.d("아이디 삭제 성공 (" + resultCode + ")");
						if(mCallStopCallBack != null) {
							mCallStopCallBack.setResult("true");
						}
					}
					else {
						if(mCallStopCallBack != null) {
							Log.d("아이디 삭제 실패...");
							mCallStopCallBack.setResult("false");
						}
					}
				} catch (Exception e) {
					if(mCallStopCallBack != null) {
						mCallStopCallBack.setResult("false");
					}
					e.printStackTrace();
				}
			}
		});
		
		// Clears every call_info key, including the id and passwd that httpCallUserID has just
		// rewritten and the stored server_ip, once that call returns; the request body was already
		// built from the values read above.
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * 사용자 Id 생성/삭제 요청.
	 * 
	 * @param operationType ADD/DELETE.
	 * @param groupId 그룹Id(개별집,기숙사..).
	 * @param uuid 기기Id.
	 * @param dong 동 정보.
	 * @param ho 호 정보.
	 * @param listener 생성/삭제 콜백.
	 */
	public void httpCallUserID(String operationType, String groupId, String uuid, String dong, String ho, HttpRequestListener listener) {
		
		Log.d(operationType + " Call user : " + groupId + "," + uuid + "," + dong + "," + ho);
		HttpRequestJSON requestJson = new HttpRequestJSON(listener);
		
		Log.d("(GrouploginId)" + operationType + " Call user : " + groupId + "," + uuid + "," + dong + "," + ho);
	    
		// json header 생성.
	    JSONObject header = null;
		try {
			header = new JSONObject();
			header.put("Content-Type", "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// json body 생성.
		JSONObject body = null;
		try{
			body = new JSONObject();
			body.accumulate("operationType", operationType);

			// The login id uses the device UUID from DeviceTool, not the uuid argument. For
			// example, groupId G1, dong 101 and ho 202 give G1_<device UUID>_101_202_M with
			// password 101202.
			String loginId = groupId + "_" + DeviceTool.getDeviceUUID(mContext) + "_" + dong + "_" + ho + "_M";
			String passwd = dong+ho;
			Log.d("loginId=" + loginId);
			
			SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
			SharedPreferences.Editor editor = pref.edit();
			// These are written before the request is sent, for both ADD and DELETE, so
			// getNSQuery, httpDeviceRegister and connectCall read them even if the server later
			// rejects the id.
			editor.putString("id", loginId);
			editor.putString("passwd", passwd);
			editor.commit();
			
			JSONObject arguments = new JSONObject();
			arguments.accumulate("domainID", loginId);
			arguments.accumulate("lastName", dong);
			arguments.accumulate("firstName", ho);
			arguments.accumulate("displayInfo", dong + "_" + ho);
			arguments.accumulate("bizGroup", groupId);
			
			// Uses the uuid argument, so the example above gives G1_<uuid>_101_202_G.
			String groupID = groupId + "_" + uuid + "_" + dong + "_" + ho + "_G";
			arguments.accumulate("groupID", groupID);
			arguments.accumulate("cellPhone", dong+ho);
			arguments.accumulate("localExtension", dong+ho);
			
			arguments.accumulate("password", passwd);
			arguments.accumulate("position", "partner_mobile");
			arguments.accumulate("email", dong+ho+"@intercom.example");
			
			arguments.accumulate("domainName", "intercom.example");

			arguments.accumulate("networkType", "0");
			arguments.accumulate("callwaiting", "1");
			arguments.accumulate("anonymous", "0");
			arguments.accumulate("displaycaller", "1");
			arguments.accumulate("chargingType", "0");
			
			body.accumulate("arguments", arguments);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The host comes from the uc_call_ews user config entry; httpDeviceRegister posts to the
		// same host and port.
		String url = "https://" + CommonLibUtil.getUserConfigInfomation("uc_call_ews", mContext) + ":8002";
		requestJson.sendHttpPostJSON("POST", url + "/mussel/servlet/UKeyUserAction", header, body);
	}
	
	/**
	 * NS query를 통한 통화 서버주소 획득.
	 * 
	 * @param domainId 사용자ID.
	 */
	private void getNSQuery(String domainId) {
		HttpRequestJSON requestJson = new HttpRequestJSON(new HttpRequestListener() {
			@Override
			public void httpRequestListener(String result) {
			    try {
			    	JSONObject json = new JSONObject(result);
					// This service answers with the keys Result_msg and Response, while the user
					// and device services use result_code and result_msg.
					String resultMsg = json.get("Result_msg").toString();
					String response = json.get("Response").toString();
										
					if(resultMsg != null && resultMsg.equals("OK")) {
						Log.d("Server ip 획득 성공 : " + response);
						
						SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
						SharedPreferences.Editor editor = pref.edit();
						// Stored for connectCall, which reads server_ip after push registration
						// finishes.
						editor.putString("server_ip", response);
						editor.commit();
						
						setGCMService();
					}
					else {
						Log.d("아이디 생성 실패...");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// json header 생성.
	    JSONObject header = null;
		try {
			header = new JSONObject();
			header.put("Content-Type", "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// json body 생성.
		JSONObject body = null;
		try{
			body = new JSONObject();
			body.accumulate("getCSAddressByUserId", domainId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The name-service host comes from the uc_call_ns config entry.
		String url = "https://" + CommonLibUtil.getUserConfigInfomation("uc_call_ns", mContext) + ":9091";
		requestJson.sendHttpPostJSON("POST", url + "/NSQuery", header, body);
	}
	
	/**
	 * 기존 push register제거.
	 */
	private void deletePushRegister() {
		httpDeviceRegister("DELETE", false);
	}
	
	/**
	 * 새로운 push Register 등록.
	 */
	private void addPushDeiviceRegister() {
		httpDeviceRegister("ADD", false);
	}
	
	/**
	 * Push Register 등록.
	 * @param type 등록/삭제.
	 * @param onlyDelete 등록(false)후 통화서버 연결, 삭제(true)만 수행.
	 */
	public void httpDeviceRegister(String type, boolean onlyDelete) {
		// An ADD with code 1 or 8 connects. A DELETE with onlyDelete goes on to deleteUserId on
		// success and reports "false" on failure. A DELETE without onlyDelete falls through to
		// addPushDeiviceRegister whether or not the server accepted it.
		HttpRequestJSON requestJson = new HttpRequestJSON(new HttpRequestListener() {
			@Override
			public void httpRequestListener(String result) {
			    try {
			    	JSONObject json = new JSONObject(result);
					String resultCode = json.get("result_code").toString();
					String resultMsg = json.get("result_msg").toString();
					
					if(resultCode != null && (resultCode.equals("1") || resultCode.equals("8"))) {
						if(type.equals("ADD")) {
							Log.i("token register success: " + resultMsg);
					        connectCall();
						}
						else if(onlyDelete && type.equals("DELETE")){
							// 단순 삭제만 수행 하는경우 - 사용자ID 삭제 후 SharedPreferences 삭제.
							Log.i("only delete sucess  device: ");
							
							deleteUserId();
							// Returning here skips the re-add below, which only the start chain
							// uses.
							return;
						}
					}
					else {
						if(onlyDelete && type.equals("DELETE")) {
							if(mCallStopCallBack != null) {
								mCallStopCallBack.setResult("false");
							}
							Log.i("token register or delete Fail : " + resultMsg);
							return;
						}
						
						Log.i("token register or delete Fail : " + resultMsg);
					}
					
					// Also reached after a failed delete when onlyDelete is false, so the start
					// chain goes on to ADD unless parsing threw.
					if (type.equals("DELETE")) {
						Log.i("token delete success: " + resultMsg);
						addPushDeiviceRegister();
					}
				} catch (Exception e) {
					// A parse error counts as a failed stop only on the onlyDelete path; on the
					// start chain it ends the chain after printing the trace.
					if(onlyDelete && type.equals("DELETE") && mCallStopCallBack != null) {
						mCallStopCallBack.setResult("false");
					}
					e.printStackTrace();
				}
			}
		});
		
		// json header 생성.
	    JSONObject header = null;
		try {
			header = new JSONObject();
			header.put("Content-Type", "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// json body 생성.
		JSONObject body = null;
		try{
			body = new JSONObject();
			body.accumulate("operationType", type);
			
			JSONObject arguments = new JSONObject();
			SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
			// Empty when httpCallUserID has not run since the preferences were last cleared.
			String id = pref.getString("id", "");
			String pushToken = mContext.getSharedPreferences("call_info", 0).getString("push_token", "");
			
			arguments.accumulate("domainId", id);
			arguments.accumulate("deviceId", DeviceTool.getDeviceUUID(mContext));
			
			// A DELETE body carries only domainId and deviceId, while ADD also sends the device
			// and gcm push fields, with pushKey taken from push_token, or empty if none was
			// stored.
			if (!type.equals("DELETE")) {
				arguments.accumulate("devType", "1");
				arguments.accumulate("devOS", "1");
				arguments.accumulate("devOSVer", "1.0");
				arguments.accumulate("devAppver", "1.0");
				arguments.accumulate("devModel", "android");
				arguments.accumulate("pushType", "gcm");
				arguments.accumulate("pushKey", pushToken);
			}
			
			body.accumulate("arguments", arguments);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i("delete start device: ");
		
		String url = "https://" + CommonLibUtil.getUserConfigInfomation("uc_call_ews", mContext) + ":8002";
		requestJson.sendHttpPostJSON("POST", url + "/mussel/servlet/DeviceInfoService", header, body);
	}
	
	/**
	 * 이전에 등록된 PushKey제거 요청.
	 */
	public void setGCMService() {
		// Starting with DELETE means the ADD that follows replaces any push key this device
		// registered before.
		Log.i();
		
		/** 이전에 등록된 PushKey가 있다면 지운다. */
		deletePushRegister();
	}
	
	/**
	 * 통화 서버에 연결 수행.
	 */
	private void connectCall() {
		SharedPreferences pref = mContext.getSharedPreferences("call_info", 0);
		// server_ip comes from getNSQuery and id and passwd from httpCallUserID, each falling back
		// to an empty string when missing.
		String serverIp = pref.getString("server_ip", "");
		String id = pref.getString("id", "");
		String passwd = pref.getString("passwd", "");
		
		CallConnectManager manager =  new CallConnectManager(mContext, serverIp, id, passwd);
		manager.connect();
		
		SharedPreferences.Editor editor = pref.edit();
		// network_state is set true once connect() has been called.
		editor.putBoolean("network_state", true);
		editor.commit();
	}
	
	/**
	 * 통화 서비스 종료 결과 callback 인터페이스.
	 */
	public interface OnCallStopCallBack {
		/**
		 * StopCallService 수행중 사용자 아이디 삭제 결과값 처리.
		 * @param result 사용자아이디 삭제 결과값.
		 */
		void setResult(String result);
	}
	
	/**
	 * OnCallStopCallBack 설정.
	 * @param callback OnCallStopCallBack
	 */
	public void setCallStopCallBack(OnCallStopCallBack callback) {
		// Only the onlyDelete DELETE path and deleteUserId call this callback, and they skip it
		// when it is null, so it must be set before stopCallService's responses arrive to receive
		// a result.
		mCallStopCallBack = callback;
	}
}

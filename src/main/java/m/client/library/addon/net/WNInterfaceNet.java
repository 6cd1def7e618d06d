/*
 * Bridges a web page and native networking: JSON strings from JavaScript are parsed into request
 * parameters, wrapped in NetReqOptions with an optional DataHandler body, and handed to the
 * calling activity's requestData for HTTP or socket delivery. Responses come back through
 * wnResponseDataToWeb or wnResponseSocketDataToWeb, which build a javascript: URL and load it on
 * the UI thread. When a response's transaction code equals the server's resource-update URI, the
 * data instead drives an app-version check and a resource-file update, reported through
 * CBUpdateResourceFiles, CBLoginUpdateResourceFiles or an external native callback.
 * wnRequestAppUpdating builds that update request after checking the license file's MD5 against a
 * stored hash. The request half and the response half share instance state such as returnAppInfo,
 * returnLoginInfo, ucallBack and extNativeCallBack.
 */
package m.client.library.addon.net;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Net add-on called from the web layer; each instance works against one activity (callerObject)
 * and one WebView (webView).
 */
public class WNInterfaceNet extends AbstractInterface {

	/**
	 * Static and shared by all instances, so only the first instance constructed in the process
	 * logs the banner.
	 */
	private static boolean isPrintLog;

	/**
	 * Banner strings that the constructor writes as warnings; nothing else reads them.
	 */
	String version = "version  \t\t[ 2.1.4.10 ]";
	String date    = "release_date \t[ 2016.10.20 ]";
	String name    = "name\t\t\t[ addon Net ]";

	public WNInterfaceNet(AbstractActivity activity, WebView wView) {
		super(activity, wView);

		if (isPrintLog == false) { // 라이브러리 정보 출력. (한번 출력 뒤 무시)
			Logger.w(version);
			Logger.w(date);
			Logger.w(name);
			isPrintLog = true;
		}
	}

	/**
	 * 세션 쿠키 및 모든 쿠키를 삭제한다.
	 * @return 처리 상태 JSON
	 */
	public synchronized String wn2NetCookieClear() {
		// The result is always a JSON string with a status field, and SUCCESS is put only after
		// every cookie and disconnect step has run.
		JSONObject returnJSON = new JSONObject();

		try {
			// The sync manager is created before the removals so that sync() below can persist
			// them.
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(callerObject.getApplicationContext());
			// Cookies are accepted again so that later requests can store new session cookies
			// after the wipe.
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().removeSessionCookie();
			CookieManager.getInstance().removeAllCookie();
			// The library's own stored JSESSIONID is blanked as well, because it is kept apart
			// from the WebView cookie store.
			CommonLibUtil.setVariable("JSESSIONID", "", true);
			cookieSyncManager.sync();
			// each server's client carries its cookies over to the next request; dropping it ends them too
			for (HashMap<String, Object> netInfo : commHandle.netConnInfos.values()) {
				// Only entries whose NETWORK_MANAGER is an AsyncHttpNetwork are disconnected;
				// entries holding any other manager type are left as they are.
				if (netInfo.get("NETWORK_MANAGER") instanceof AsyncHttpNetwork) {
					((AsyncHttpNetwork) netInfo.get("NETWORK_MANAGER")).netDisconnect();
				}
			}

			returnJSON.put("status", "SUCCESS");
		} catch (JSONException e) {
			try {
				returnJSON.put("status", "FAIL");
				returnJSON.put("error", "wn2NetCookieClear failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return returnJSON.toString();
	}

	/********************************************************************************
	 * 서버통신을 하기 위한 Interface
	 ********************************************************************************/

	/**
	 * 요청 JSON 을 읽어 서버통신을 요청한다.
	 * @param strNetReq
	 * @return 처리 상태 JSON
	 */
	public synchronized String wn2NetHttpSend(String strNetReq) {
		// PROCESSING only means the request was handed off; the server's answer arrives later
		// through wnResponseDataToWeb, not through this return value.
		JSONObject returnJSON = new JSONObject();

		String  strMapper 		 = "" 	;
		String  strTrcode 		 = "" 	;
		String  strMethod 		 = "" 	;
		String  strResDataType 	 = "" 	;
		String  strJsonData 	 = "" 	;
		String  strEncrypt 		 = "" 	;
		String  strProgressbar 	 = "" 	;
		String  strProgressbarMsg= "" 	;
		String  strReTargetUrl 	 = "" 	;
		String  strIsCancelable	 = "" 	;
		String  strTagId 		 = "" 	;
		String  strTimeout		 = "0" 	;
		String  strTargetProvider="" 	;
		String  strUserData 	 = "" 	;
		String  strHeaderInfo 	 = "" 	;

		try {
			// getString throws JSONException for any absent key, so every key read with it is
			// mandatory and only the retarget URL is optional. For example, a request without
			// tagId returns FAIL and nothing is sent.
			JSONObject jsonObject = new JSONObject(strNetReq);

			strMapper           = jsonObject.getString("server");			// 1. mapper.
			strTrcode           = jsonObject.getString("path");				// 2. trcode.
			strMethod           = jsonObject.getString("method");			// 3. method.
			strResDataType      = jsonObject.getString("success");			// 4. success callback function.
			jsonObject.getString("error");									// 5. error callback function (must be present).
			strJsonData         = jsonObject.getString("data");				// 6. json data.
			strEncrypt          = jsonObject.getString("isEncrypt");		// 7. isEncrypt.
			strProgressbar      = jsonObject.getString("isIndicator");		// 8. isIndicator.
			strProgressbarMsg   = jsonObject.getString("indicatorMessage");	// 9. indicatorMessage.
			strTargetProvider   = jsonObject.getString("isDummy");			//10. isDummy.

			// Both spellings are accepted. The camel-case key wins if both are present, and with
			// neither key the retarget URL stays empty.
			if(jsonObject.has("retargetUrl")) {
				strReTargetUrl= jsonObject.getString("retargetUrl");				//11. retargetUrl
			} else if(jsonObject.has("retargetURL")) {
				strReTargetUrl= jsonObject.getString("retargetURL");				//11. retargetURL
			}

			strIsCancelable     = jsonObject.getString("isCancelable");		//12. is_cancelable
			strTagId            = jsonObject.getString("tagId");			// 13. tagId
			// The timeout arrives as a string and must parse as an int in the call below. A value
			// like "30s" throws NumberFormatException, which the catch-all turns into FAIL.
			strTimeout          = jsonObject.getString("timeout");			// 14. timeout
			strUserData         = jsonObject.getString("userData");			// 15. userData
			strHeaderInfo       = jsonObject.getString("href");			// 16. href

			returnJSON.put("status", "PROCESSING");
			// The success-callback name goes into the data-type position, and the href value
			// becomes the last NetReqOptions argument.
			wnRequestJsonDataToServer(strMapper, strTrcode, strResDataType, strJsonData, strEncrypt, strProgressbar, strProgressbarMsg, strTargetProvider, strReTargetUrl, strIsCancelable, strTagId, Integer.parseInt(strTimeout), strUserData, strMethod, strHeaderInfo);

		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				returnJSON.put("status", "FAIL");
				returnJSON.put("error", "wn2NetHttpSend failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnJSON.toString();
	}

	/**
	 * 서버에 HTTP 통신을 요청하는 메소드
	 *
	 * @param strTrcode        - 트랜잭션 코드(Transaction Code)
	 * @param strJsonData      - 통신시 서버로 전송할 데이터
	 * @param strData_type     - 서버 통신 결과에 따라 호출하는 콜백 함수명
	 * @param strEncrypt       - 암호화 모듈 사용 유무
	 * @param strProgressbar   - 프로그레스바 표시 유무
	 * @param strProgressbarMsg- 프로그레스바 메시지
	 */
	public synchronized void wnRequestJsonDataToServer(
			String strMapper,
			String strTrcode,
			String strData_type,
			String strJsonData,
			String strEncrypt,
			String strProgressbar,
			String strProgressbarMsg,
			String strTargetProvider,
			String strReTargetUrl,
			String strIsCancelable,
			String strTagId,
			int strTimeout,
			String strUserData,
			String strMethod,
			String strHref) {

		// An empty data string sends null instead of a DataHandler, so the request carries no body
		// handler.
		DataHandler dataHandler = null;
		try {
			if (strJsonData.length() > 0) {
				dataHandler = new DataHandler(strJsonData);
			}

			// Each flag is true only for the exact string "Y"; "y", "true" and "1" all count as
			// false. The empty eighth argument is the template slot, which the socket path fills.
			NetReqOptions netOps = new NetReqOptions(
					strEncrypt.equals("Y"),
					strProgressbar.equals("Y"),
					strProgressbarMsg,
					strTargetProvider.equals("Y"),
					callerObject.getClassId(),
					strMapper,
					strReTargetUrl,
					"",
					strIsCancelable.equals("Y"),
					strTagId,
					strTimeout,
					strMethod,
					strUserData,
					strHref);

			// Any exception raised while building or submitting the request is only logged, so the
			// web caller gets no signal.
			callerObject.requestData(strTrcode, strData_type, dataHandler, netOps);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * Socket variant of wn2NetHttpSend. It reads trcode instead of path, returns no status, and
	 * only prints a JSON error.
	 */
	public synchronized void wn2NetSocketSend(String strNetReq) {

		try {

			JSONObject jsonObject = new JSONObject(strNetReq);

			String strMapper 			= jsonObject.getString("server");			// 1. mapper.
			String strTrcode 			= jsonObject.getString("trcode");			// 2. trcode.
			String strResDataType 		= jsonObject.getString("success");			// 3. success callback function.
			String strJsonData 			= jsonObject.getString("data");				// 4. json data.
			// templeteData is mandatory here, so a missing key aborts the send; its value goes
			// into the template slot of NetReqOptions.
			String strTempleteData 	    = jsonObject.getString("templeteData");				// 9. templete data.
			String strEncrypt 			= jsonObject.getString("isEncrypt");		// 5. isEncrypt.
			String strProgressbar 		= jsonObject.getString("isIndicator");		// 6. isIndicator.
			String strProgressbarMsg 	= jsonObject.getString("indicatorMessage");	// 7. indicatorMessage.
			String strTargetProvider 	= jsonObject.getString("isDummy");			// 8. isDummy.
			String strReTargetUrl 		= "";
			// Only the camel-case retargetUrl key is checked here, unlike the HTTP path.
			if(jsonObject.has("retargetUrl")) {
				strReTargetUrl 			= jsonObject.getString("retargetUrl");			// 10. retargetUrl
			}
			String strIsCancelable 		= jsonObject.getString("isCancelable");		// 11. is_cancelable
			String strTagId 			= jsonObject.getString("tagId");			// 12. tagId
			// -1 is used when the key is absent, the same value the shorter socket overloads pass.
			String strTimeout 			= "-1";

			if(jsonObject.has("timeout")) {
				strTimeout 				= jsonObject.getString("timeout");		// 13. timeout
			}

			String strUserData 			= jsonObject.getString("userData");			// 14. userData
			wnRequestSocketDataToServer(strMapper, strTrcode, strResDataType, strJsonData, strTempleteData, strEncrypt, strProgressbar, strProgressbarMsg, strTargetProvider, strReTargetUrl, strIsCancelable, strTagId, strUserData, strTimeout);


		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overload for callers without dummy or retarget options: it fixes targetProvider to N, the
	 * retarget URL to empty and the timeout to -1. The println lines run after submission and only
	 * echo the server name and user data to standard output.
	 */
	public synchronized void WNRequestSocketDataToServer(String strMapper,
														 String strTrcode, String strResDataType, String strJsonData,
														 String strTempleteData, String strEncrypt, String strProgressbar,
														 String strProgressbarMsg, String strIsCancelable, String strTagId, String strUserData) {

		wnRequestSocketDataToServer(strMapper, strTrcode, strResDataType, strJsonData, strTempleteData ,strEncrypt, strProgressbar, strProgressbarMsg, "N", "", strIsCancelable, strTagId, strUserData, "-1");

		System.out.println("targetServerName: "+strMapper);
		System.out.println("userData: "+strUserData);
	}

	public synchronized void wnRequestSocketDataToServer(
			String strMapper,
			String strTrcode,
			String strResDataType,
			String strJsonData,
			String strTempleteData,
			String strEncrypt,
			String strProgressbar,
			String strProgressbarMsg,
			String strTargetProvider,
			String strReTargetUrl,
			String strIsCancelable,
			String strTagId,
			String strUserData) {

		// Thirteen-argument form that only adds the default timeout string -1.
		wnRequestSocketDataToServer(strMapper, strTrcode, strResDataType, strJsonData, strTempleteData, strEncrypt, strProgressbar, strProgressbarMsg, strTargetProvider, strReTargetUrl, strIsCancelable, strTagId, strUserData, "-1");
	}

	/**
	 * 기간계 TCP/IP Interface.
	 *
	 * @param strMapper
	 * @param strTrcode
	 * @param strResDataType
	 * @param strJsonData
	 * @param strEncrypt
	 * @param strProgressbar
	 * @param strProgressbarMsg
	 * @param strTargetProvider
	 * @param strReTargetUrl
	 */
	public synchronized void wnRequestSocketDataToServer(
			String strMapper,
			String strTrcode,
			String strResDataType,
			String strJsonData,
			String strTempleteData,
			String strEncrypt,
			String strProgressbar,
			String strProgressbarMsg,
			String strTargetProvider,
			String strReTargetUrl,
			String strIsCancelable,
			String strTagId,
			String strUserData, String strTimeout) {
		// Unlike the HTTP path, the method is always POST and href is empty. The timeout string is
		// parsed inside the try, so a non-numeric value is logged and nothing is sent.
		DataHandler dataHandler = null;
		try {
			if (strJsonData.length() > 0) {
				dataHandler = new DataHandler(strJsonData);
			}

			NetReqOptions netOps = new NetReqOptions(
					strEncrypt.equals("Y"),
					strProgressbar.equals("Y"),
					strProgressbarMsg,
					strTargetProvider.equals("Y"),
					callerObject.getClassId(),
					strMapper,
					strReTargetUrl,
					strTempleteData,
					strIsCancelable.equals("Y"),
					strTagId,
					Integer.valueOf(strTimeout),
					"POST",
					strUserData, "");

			callerObject.requestData(strTrcode, strResDataType, dataHandler, netOps);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/********************************************************************************
	 * 서버에서 응답받은 데이터를 웹프레임워크에 보내는 함수
	 ********************************************************************************/

	/**
	 * JSONObject 에서 특정 key 값에 대한 value를 문자열로 받아 온다.
	 *
	 * @param jsonObj JSONObject
	 * @param key 찾을필드명
	 * @param defaultValue 찾는 field에 값이 null일 경우 반환할 값.(null이면 "" Return).
	 * @return 찾은 문자열 값
	 */
	private String getJsonObjectToString(JSONObject jsonObj, String key, String defaultValue){
		// A null object, a missing key or a JSON null leaves the result as the empty string.
		String returnValue = "";
		if(jsonObj != null && !jsonObj.isNull(key)){
			try {
				// The cast needs a string value; a number such as 3 throws ClassCastException,
				// which is not caught here and reaches the caller's catch.
				returnValue = (String)jsonObj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return (returnValue == null ? defaultValue : returnValue);
	}

	/**
	 * callBackFuncName을 콜백시 이름으로 해서 웹의 함수를 호출
	 * @param trCode - 트랜잭션 코드
	 * @param callBackFuncName - 콜백함수 명
	 * @param jsonData - 콜백으로 전달하는 데이터
	 * @param netReqOptions - 요청 시 사용한 통신 옵션
	 */
	public void wnResponseDataToWeb(String trCode, final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions) {

		// Settings of the request's target server. If the lookup yields null, the get below throws
		// inside the try and the default URI is kept.
		HashMap<String, Object> serverNameMap = commHandle.getSelectedNetInfo(netReqOptions.targetServerName);
		boolean isLoginUpdate = true;
		String reqUriAutoUpdate = "rsc.auto_update";

		try {
			reqUriAutoUpdate = (String)serverNameMap.get("RESOURCEUPDATEURI");

			// An absent or empty RESOURCEUPDATEURI falls back to rsc.auto_update, the same default
			// wnRequestAppUpdating sends to.
			if(reqUriAutoUpdate == null || reqUriAutoUpdate.length() < 1) {
				reqUriAutoUpdate = "rsc.auto_update";
			}
		} catch (Exception e2) {
			PLog.i("NAVITE_INTERFACE", e2.toString());
		}

		// Only a response whose trCode equals the update URI enters the update flow; every other
		// response is forwarded to the page in the else branch. For example, with no
		// RESOURCEUPDATEURI configured, trCode rsc.auto_update takes this branch.
		if(trCode.equals(reqUriAutoUpdate)) {

			try {
				JSONObject jo = new JSONObject(jsonData);
				JSONObject newAppVersionInfo = new JSONObject();

				// returnAppInfo refers to the same object as jo, so the puts below add fields to
				// the parsed response itself, and the later callbacks send that enriched object.
				returnAppInfo = jo;

				// The login mode follows the response, not the request: a present loginInfo
				// selects the CBLoginUpdateResourceFiles calls.
				if(jo.has("loginInfo")) {
					returnLoginInfo = jo.getJSONObject("loginInfo");
					isLoginUpdate = true;
				} else {
					isLoginUpdate = false;
				}

				// The update callback is created once and then reused, so its argument comes from
				// whichever call created it first.
				if(ucallBack == null) {
					ucallBack = createResUpdateCallback(isLoginUpdate);
				}

				JSONObject appVersionInfo = null;
				Object appVersionTemp = null;
				// app_version_info may be an object or an array; for an array its first element is
				// used. When the key is absent, appVersionInfo stays null and the version strings
				// below become empty.
				if (jo.has("app_version_info")) {
					appVersionTemp = jo.get("app_version_info");
				} else {
					Logger.e("*************** app_version_info is null ***************");
				}
				if (appVersionTemp != null) {
					if (appVersionTemp instanceof JSONObject) {
						appVersionInfo = (JSONObject)jo.get("app_version_info");
					} else {
						appVersionInfo = (JSONObject) ((JSONArray)jo.get("app_version_info")).get(0);
					}
				}

				JSONObject notice = null;
				// notice is copied only when it is present and not JSON null, and it must be an
				// object or the cast throws.
				if (jo.isNull("notice") == false) {
					notice = (JSONObject)jo.get("notice");
				}

				// App comparison
				String appversion = Utils.getAppVersion(callerObject);
				// Read through the helper, so a null appVersionInfo gives empty strings instead of
				// an exception.
				String current_app_version = getJsonObjectToString(appVersionInfo, "current_app_version", "");
				String required_app_version = getJsonObjectToString(appVersionInfo, "required_app_version", "");
				String download_market_url = getJsonObjectToString(appVersionInfo, "download_market_url", "");

				// The four values are written twice: nested, where the new object replaces the
				// server's app_version_info, and flat at the top level of returnAppInfo.
				newAppVersionInfo.put("client_app_version", appversion);
				newAppVersionInfo.put("current_app_version", current_app_version);
				newAppVersionInfo.put("required_app_version", required_app_version);
				newAppVersionInfo.put("download_market_url", download_market_url);

				returnAppInfo.put("app_version_info", newAppVersionInfo);
				if (notice!=null) returnAppInfo.put("notice", notice);
				if(jo.has("notice_list")) returnAppInfo.put("notice_list", jo.get("notice_list"));
				returnAppInfo.put("client_app_version", appversion);
				returnAppInfo.put("current_app_version", current_app_version);
				returnAppInfo.put("required_app_version", required_app_version);
				returnAppInfo.put("download_market_url", download_market_url);


				// A positive comparison result other than 99 triggers the forced-update callback
				// below.
				int version = Utils.compareToVersion(appversion, required_app_version);

				// Forced app update required by the version comparison.
				if(version > 0 && version != 99) {
					// Copied into a final local so the anonymous Runnable can read it.
					final boolean fisLoginUpdate = isLoginUpdate;
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no WebView, the status goes to extNativeCallBack, which is
							// whatever callback the latest wnRequestAppUpdating call stored.
							if (webView != null) {
								if(fisLoginUpdate) {
									webView.loadUrl("javascript:CBLoginUpdateResourceFiles('FORCED_APP_UPDATING', JSON.parse("+ JSONObject.quote(returnAppInfo.toString()) +"), JSON.parse("+ JSONObject.quote(returnLoginInfo.toString()) +"));");
								} else {
									webView.loadUrl("javascript:CBUpdateResourceFiles('FORCED_APP_UPDATING' , JSON.parse("+ JSONObject.quote(returnAppInfo.toString()) +"));");
								}
							} else {
								extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
							}
						}
					});
					// Returning here skips the resource-file update entirely, so no files are
					// fetched when the app itself must be updated first.
					return;
				}

			} catch (Exception e1) {
				// Any failure in the version check, such as an unexpected shape of
				// app_version_info, is logged, and the flow continues to the file update below.
				e1.printStackTrace();
				PLog.i("NAVITE_INTERFACE", "APP VERSION CHECK AUTO_UPDATE 를 지원하지 않습니다.");
			}

			try {
				// The license flag is set before parsing and stays set even if parsing below
				// fails.
				commHandle.g_bIsCheckedLicense = true;
				// jsonData is parsed again. returnAppInfo still holds the first parse with its
				// added version fields, and those fields are what the callbacks below send.
				JSONObject jo = new JSONObject(jsonData);
				JSONArray jsonDatas = new JSONArray();

				// Without update_files the array stays empty, which leads to the no-update branch
				// below.
				if(jo.has("update_files")) {
					jsonDatas = (JSONArray)jo.get("update_files");
				}

				// This step can only clear isLoginUpdate; otherwise it keeps the value left by the
				// version-check block.
				if(jo.has("loginInfo")) {
					returnLoginInfo = jo.getJSONObject("loginInfo");
				} else {
					isLoginUpdate = false;
				}

				JSONObject datas[] = new JSONObject[jsonDatas.length()];

				for(int i = 0; i < jsonDatas.length(); ++i){
					datas[i] = jsonDatas.getJSONObject(i);
				}

				// Files are ordered by comparing their version strings lexically, so "10" sorts
				// before "9". An entry without a version string makes compareTo throw, and the
				// catch below takes over.
				Arrays.sort(datas, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						String lVersion = null;
						String rVersion = null;
						try {
							lVersion = lhs.getString("version");
							rVersion = rhs.getString("version");
						} catch (Exception e) {}

						return lVersion.compareTo(rVersion);
					}
				});

				// The manager receives the sorted files, the resource root, the server name and
				// ucallBack; no reference to it is kept here.
				if(datas.length > 0)
					new HttpAppUpdatingManager(datas, commHandle.g_strRootDir, netReqOptions.targetServerName, ucallBack, callerObject);
				else {
					// With nothing to update, first-run state is cleared: the config flag is set
					// to N, the root directory is reset to null and the application context is set
					// again, all before the page is told of success.
					CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
					commHandle.g_bFirstExecuting = false;
					commHandle.g_strRootDir = null;
					commHandle.setApplicationContext(callerObject);
					final boolean fisLoginUpdate = isLoginUpdate;
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(commHandle.startPageUpdateFlag) { // 시작 페이지 업데이트인 경우 새로고침을 알린다.
								if (webView != null) {
                                    if (fisLoginUpdate) {
                                        webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                                    } else {
                                        webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                                    }
                                } else {
                                    extNativeCallBack.cbUpdateResourceFiles("SUCCESS_AND_REFRESH", returnAppInfo.toString());
                                }
                                // The flag is reset so that only the first successful check after
                                // a start-page update asks the page to refresh.
                                commHandle.startPageUpdateFlag = false;
                            } else {
                                if (webView != null) {
                                    if (fisLoginUpdate) {
                                        webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                                    } else {
                                        webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                                    }
                                } else {
                                    extNativeCallBack.cbUpdateResourceFiles("SUCCESS", returnAppInfo.toString());
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Errors here are only logged; neither the page nor ucallBack is told, so the web
                // side gets no callback.
                PLog.printTrace(e);
                PLog.i("NAVITE_INTERFACE", "Resource Update 중 오류가 발생하였습니다.");
            }
        } else {
            // UI 스레드에서 웹 콜백 함수로 응답 데이터를 전달한다.
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					// Without options, the tag id stays empty and userData defaults to the empty
					// object {}.
					String TAGID = "";
					String USERDATA = "{}";
					if(netReqOptions != null ) {
						TAGID = netReqOptions.tagId;
						USERDATA = netReqOptions.userData;
					}

					StringBuffer callbackBuf = new StringBuffer();
					// The page runs WNResponseJsonDataFromServer about 500 ms after the URL is
					// loaded, not during loadUrl.
					callbackBuf.append("javascript:setTimeout( function() {");
					callbackBuf.append("WNResponseJsonDataFromServer(");
					// trCode, the data, the tag id and userData become JavaScript string literals
					// through JSONObject.quote, so a"b becomes "a\"b". callBackFuncName is
					// inserted raw and must be a valid JavaScript expression, such as a function
					// name.
					callbackBuf.append(JSONObject.quote(trCode));
					callbackBuf.append(", ");
					callbackBuf.append(callBackFuncName);
					callbackBuf.append(", ");
					callbackBuf.append(JSONObject.quote(jsonData));
					callbackBuf.append(", ");
					callbackBuf.append(JSONObject.quote(TAGID));
					callbackBuf.append(", ");
					callbackBuf.append(JSONObject.quote(USERDATA));
					callbackBuf.append(");");
					callbackBuf.append("}, 500);");
					// The instance's WebView is used first, then a MainActivity's own WebView;
					// with neither, the response is dropped.
					if(webView != null) {
						webView.loadUrl(callbackBuf.toString());
					} else if(callerObject instanceof MainActivity) {
						if(((MainActivity)callerObject).getWebView() != null) {
							((MainActivity)callerObject).getWebView().loadUrl(callbackBuf.toString());
						}
					}
				}
			});
		}
	}

	/**
	 * Socket counterpart of the forwarding branch above, with the same quoting and WebView
	 * fallback. WNResponseSocketDataFromServer is called with no setTimeout delay, and there is no
	 * resource-update check.
	 */
	public void wnResponseSocketDataToWeb(String trCode, final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions){
		// UI 스레드에서 웹 콜백 함수로 소켓 응답 데이터를 전달한다.
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				String TAGID = "";
				String USERDATA = "{}";
				if(netReqOptions != null ){
					TAGID = netReqOptions.tagId;
					USERDATA = netReqOptions.userData;
				}

				StringBuffer callbackBuf = new StringBuffer();
				callbackBuf.append("javascript:WNResponseSocketDataFromServer(");
				callbackBuf.append(JSONObject.quote(trCode));
				callbackBuf.append(", ");
				callbackBuf.append(callBackFuncName);
				callbackBuf.append(", ");
				callbackBuf.append(JSONObject.quote(jsonData));
				callbackBuf.append(", ");
				callbackBuf.append(JSONObject.quote(TAGID));
				callbackBuf.append(", ");
				callbackBuf.append(JSONObject.quote(USERDATA));
				callbackBuf.append(");");

				if(webView != null) {
					webView.loadUrl(callbackBuf.toString());
				} else if(callerObject instanceof MainActivity) {
					if(((MainActivity)callerObject).getWebView() != null) {
						((MainActivity)callerObject).getWebView().loadUrl(callbackBuf.toString());
					}
				}
			}
		});
	}

	/********************************************************************************
	 * 리소스 업데이트에 사용되는 함수들
	 ********************************************************************************/

	/**
	 * 최신 버전 조사 및 최신 파일 업데이트를 수행하는 메소드
	 * - 업데이트를 체크하는 변수 : CF_CURRENT_VERSION(params)
	 */
	public void wn2NetResUpdate() {
		// Uses the configured update server, passes the global deploy mode as the URI name and no
		// login info, so a version-based check is sent.
		wnRequestAppUpdating(commHandle.m_strUpdateServerName, commHandle.g_bDeployMode, null, "", "", "");
	}

	/**
	 * 최신 버전 조사 및 최신 파일 업데이트를 수행하는 메소드
	 * - 업데이트를 체크하는 변수 : CF_CURRENT_VERSION(params)
	 *
	 * @param strServiceName 통신시 사용하는 서비스명
	 * @param strUriName     배포 모드 (DEV / REAL)
	 */
	public void wnRequestAppUpdating(String strServiceName, String strUriName) {
		// Forwards with no callback, no custom URI and no login info.
		wnRequestAppUpdating(strServiceName, strUriName, null, "", "", "");
	}

	/**
	 * 로그인 정보를 포함하여 최신 파일 업데이트를 수행하는 메소드
	 * - 업데이트를 체크하는 변수 : CF_CURRENT_VERSION_LIST
	 *
	 * @param strServiceName 통신시 사용하는 서비스명
	 * @param strLoginInfo   로그인 정보(JSON)
	 */
	public void wnLoginUpdateResources(String strServiceName, String strLoginInfo) {
		// Non-empty login info switches the request to the file-list check; the URI name is empty,
		// so only the global deploy mode sets deploy.
		wnRequestAppUpdating(strServiceName, "", null, "", "", strLoginInfo);
	}

	/**
	 * A missing key or any other exception is ignored silently, and then nothing is requested. The
	 * fixed URI plus the callback name routes the response to that callback instead of "C".
	 */
	public void wnRequestAppVersion(String strNetReq) {
		try {
			JSONObject jsonObject = new JSONObject(strNetReq);

			String strMapper 			= jsonObject.getString("targetServerName");			// 1. mapper.
			String strUriName 			= jsonObject.getString("mode");			// 2. mode.
			String strCallbackName 		= jsonObject.getString("callbackFunction");			// 3. callbackName.

			wnRequestAppUpdating(strMapper, strUriName, null, "/rest/api/res/version", strCallbackName, "");

		} catch (Exception e) {
		}
	}

	/**
	 * 최신 버전 조사 및 최신 파일 업데이트를 수행하는 메소드
	 * - 업데이트를 체크하는 변수 : CF_CURRENT_VERSION(params)
	 *
	 * @param strServiceName 통신시 사용하는 서비스명
	 * @param strUriName     배포 모드 (DEV / REAL)
	 * @param callback       콜백 함수를 사용할 경우 등록
	 */
	public void wnRequestAppUpdating(String strServiceName, String strUriName, CommonLibUtil.ResourceApdateCallBack callback) {
		wnRequestAppUpdating(strServiceName, strUriName, callback, "", "", "");
	}

	/**
	 * 최신 버전 조사 및 최신 파일 업데이트를 수행하는 메소드
	 * - 업데이트를 체크하는 변수 : CF_CURRENT_VERSION(params)
	 *
	 * @param strServiceName        통신시 사용하는 서비스명
	 * @param strUriName            배포 모드 (DEV / REAL)
	 * @param oepnCallback          콜백 함수를 사용할 경우 등록
	 * @param resourceUpdateUri     업데이트용 사용자 생성 Uri
	 * @param resourceUpdateCbFunc  업데이트 완료 후 호출되는 콜백 함수명
	 * @param strLoginInfo          로그인 업데이트 시 사용하는 로그인 정보(JSON)
	 */
	public void wnRequestAppUpdating(String strServiceName, String strUriName, CommonLibUtil.ResourceApdateCallBack oepnCallback, String resourceUpdateUri, String resourceUpdateCbFunc, String strLoginInfo) {
		// Login mode is chosen only by a non-empty strLoginInfo.
		boolean isLoginUpdate = false;

		if(strLoginInfo != null && strLoginInfo.length() > 0) {
			isLoginUpdate = true;
		}

		Log.i("UpdateResource", "Start updating resource files..");
		// Replaces any earlier external callback, even with null.
		this.extNativeCallBack = oepnCallback;

		if(ucallBack == null) {
			ucallBack = createResUpdateCallback(isLoginUpdate);
		}

		try {
			// The license asset's MD5 must equal the stored hash, compared case-insensitively, so
			// ab12 matches AB12. A mismatch or an unreadable file stops the update before any
			// request is sent.
			byte[] licenseData = FileUtil.readFileFromAsset(callerObject, commHandle.g_strLicenseFilePath);
			String md5Hash = MD5Util.getMD5Hash(licenseData);

			if(!commHandle.g_strLMD5.toUpperCase().equals(md5Hash.toUpperCase())) {
				ucallBack.onFail("BROKEN_INTEGRITY_OF_LICENSE", null);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e);
			return;
		}

		try {
			String strCurrentVersion = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION", callerObject.getApplicationContext());

			// 1. 로컬 버전 조회를 수행한다.
			String strPartionCount = CommonLibUtil.getVariableFromStorage("CF_CURRENT_PARTITION_COUNT", callerObject.getApplicationContext());

			// On first run 0 is stored so the parse below gets a number; a non-numeric stored
			// value throws and is reported as NORMAL_ERROR.
			if(strPartionCount.equals("")) {
				strPartionCount   =   "0";
				CommonLibUtil.setVariableToStorage("CF_CURRENT_PARTITION_COUNT", "0", callerObject);
			}

			gUpdatedpartitionCount = Integer.parseInt(strPartionCount);

			PLog.i("UpdateResource", "CF_CURRENT_VERSION [" + strCurrentVersion + "]");
			PLog.i("UpdateResource", "CF_CURRENT_VERSION [" + strCurrentVersion + "]");
			PLog.i("UpdateResource_partition_count", "CF_CURRENT_PARTITION_COUNT [" + strPartionCount + "]");

			// 2. 서버의 요청 모드를 확인한다.
			String deploy = "1";

			// deploy defaults to 1. strUriName sets 0 for DEV or 1 for REAL, and then the global
			// deploy mode overrides it when that mode is DEV or REAL. For example, strUriName DEV
			// with global mode REAL sends 1.
			if(strUriName.trim().toUpperCase().equals("DEV")) {
				deploy = "0";
			}else if(strUriName.trim().toUpperCase().equals("REAL")) {
				deploy = "1";
			}
			if(commHandle.g_bDeployMode.trim().toUpperCase().equals("DEV")) {
				deploy = "0";
			}else if(commHandle.g_bDeployMode.trim().toUpperCase().equals("REAL")) {
				deploy = "1";
			}
			PLog.i("UpdateResource", "deploy [" + deploy + "]");

			// 3. 더미데이터 암호화 수행
			String arrData = commHandle.g_arrDummy;
			String arrStr[] = arrData.replace("[", "").replace("]","").split(",");
			// rspSrc : 랜덤값 16자 + SN
			String rspSrc = Utils.getRandomString(16) + (commHandle.g_strSN);

			// The string built on the line above is AES-encrypted and sent as the rsp field.
			AESUtil aes 		= new AESUtil();
			String rsp 			= aes.encrypt(rspSrc);
			PLog.d("AESUtil", "rsp:::: " + rsp + " arrStr.length:: " + arrStr.length);

			// 4. 기기의 버전 조회를 위한 데이터 생성
			JSONObject obj = new JSONObject();

			// Login mode sends the login info and the stored file-version list, storing and
			// sending [] when the list is empty; otherwise only the single current version is
			// sent. Login info that is not valid JSON throws and is reported as NORMAL_ERROR.
			if(isLoginUpdate) {
				obj.put("loginInfo", new JSONObject(strLoginInfo));
				String loginUpdatestrCurrentVersionList = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION_LIST", callerObject.getApplicationContext());
				if(loginUpdatestrCurrentVersionList == null || loginUpdatestrCurrentVersionList.length() < 1) {
					loginUpdatestrCurrentVersionList = "[]";
					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "[]", callerObject);
				}
				obj.put("update_check_files", new JSONArray(loginUpdatestrCurrentVersionList));

			} else {
				obj.put("version", strCurrentVersion);
			}
			obj.put("deploy", deploy);
			obj.put("rsp", rsp);
			PLog.i("IF" , "Request infos["+ obj.toString() +"]");



			HashMap<String, Object> serverNameMap = commHandle.getSelectedNetInfo(strServiceName);
			String strUri = "rsc.auto_update";

			// An explicit resourceUpdateUri wins, then the server's RESOURCEUPDATEURI, then
			// rsc.auto_update. A null server map throws inside this try and leaves the default.
			try {
				if(resourceUpdateUri != null && resourceUpdateUri.length() > 0) {
					strUri = resourceUpdateUri;
				} else {
					strUri = (String) serverNameMap.get("RESOURCEUPDATEURI");
				}

				if(strUri == null || strUri.length() <= 0) {
					strUri = "rsc.auto_update";
				}
			} catch (Exception e) {
				PLog.i("NAVITE_INTERFACE", e.toString());
			}

			// 5. 자동 업데이트 실행
			DataHandler dataHandler = new DataHandler(obj.toString());


			// Fixed options: no encryption, no indicator, no dummy, cancelable, timeout -1, POST
			// and userData {}. The indicator message is still looked up from resources.
			NetReqOptions netOps = new NetReqOptions(
					false,
					false,
					CommonLibUtil.getResourceString(callerObject, "mp_addon_net_ext_resource_update_checking"),
					false,
					callerObject.getClassId(),
					strServiceName,
					"",
					"",
					true,
					"",
					-1,
					"POST",
					"{}",
					"");

			// The response goes to the custom callback only when both a custom URI and a callback
			// name are given; in every other case "C" is passed as the callback name.
			if(resourceUpdateUri != null && resourceUpdateUri.length() > 0 && resourceUpdateCbFunc != null && resourceUpdateCbFunc.length() > 0) {
				callerObject.requestData(strUri, resourceUpdateCbFunc, dataHandler, netOps);
			} else {
				callerObject.requestData(strUri, "C", dataHandler, netOps);
			}
		} catch (Exception e) {
			// Failures after the license check are reported as NORMAL_ERROR; only if that report
			// itself throws is LICENSE_IS_NOT_EXISTENCE sent instead.
			e.printStackTrace();
			try {
				ucallBack.onFail("NORMAL_ERROR", e);
			} catch (Exception e2) {
				e2.printStackTrace();
				ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e2);
			}
		}
	}


	/**
	 * 리소스 버전 정보를 기본 앱 버전으로 초기화하고 버전 목록을 비운다.
	 */
	public void wnResetResourceVersion() {
		// Logs the old and new values, then sets CF_CURRENT_VERSION to the default app version and
		// blanks CF_CURRENT_VERSION_LIST.
		PLog.i("ResetResourceVersion", "CF_CURRENT_VERSION ["+CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", callerObject)+"] to ["+ commHandle.g_strDefaultAppVersion +"]");
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", commHandle.g_strDefaultAppVersion, callerObject);
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "", callerObject);
	}

}

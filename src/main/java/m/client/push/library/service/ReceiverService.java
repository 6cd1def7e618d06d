/*
 * Runs push-server requests off the main thread and reports each outcome through taskCompleted.
 * The requests cover service and user registration, acknowledgements, message sending,
 * configuration and group membership. pushServiceTask starts an AsyncTask that maps its task
 * number to one private operation. Each operation fetches an auth key through getAuthKey or
 * getAuthKey2, which cache it in PushUtils variables per GCM or UPNS. It then posts a form map
 * with PushNetworkManager and turns the JSON HEADER into a map of RESULT_CODE and RESULT_MSG
 * through checkHeader. A 400 or 40100 result clears the stored keys and reruns the task once,
 * tracked by the static retrycount; operations share mAuthKey and persist PSID and CUID in
 * PushUtils storage for later requests.
 */
package m.client.push.library.service;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import m.client.push.library.PushManager;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

/**
 * PUSH 서비스 담당
 */
public abstract class ReceiverService {
	private static final String TAG = "ReceiverService"; // 로그용 tag

	/**
	 * Attempt limit for regPushService, and the fallback for regServiceAndUser when
	 * PushConstants.MAX_ATTEMPTS is not a number.
	 */
	private final int DEFAULT_MAX_ATTEMPTS = 2;
	/**
	 * Base wait before the second attempt; a random 0–999 ms is added, so the first wait falls
	 * between 5000 and 5999 ms.
	 */
	private final int BACKOFF_MILLI_SECONDS = 5000; // 5sec
	/**
	 * Upper bound for the doubled backoff in regServiceAndUser; regPushService never reaches it
	 * because it sleeps at most once.
	 */
	private final int MAX_BACKOFF_MILLI_SECONDS = 120000; // 2min
	/**
	 * Supplies the random jitter added to the base backoff so that retries from many devices do
	 * not line up.
	 */
	private final Random random = new Random();

	/** 서비스와 사용자 동시 등록 작업 */
	public static AsyncTask<Void, Void, Void> mPushRegTask;

	/**
	 * Static, so the single auth-key retry count is shared by every instance and every running
	 * task, not kept per request.
	 */
	static int retrycount=0;
	
	/**
	 * Holds only the most recently started task; each pushServiceTask call overwrites it, and
	 * onPostExecute clears it only if it still refers to itself.
	 */
	private AsyncTask<Void, Void, Void> mPushServiceTask = null;
	
	/**
	 * Written by each operation that fetches a key and read back into the next request's AUTHKEY,
	 * so a failed fetch leaves the previous operation's key in place.
	 */
	private String mAuthKey = "";

	/** 푸시 서버 작업 플래그 */
	public final int CHECK_ON_PUSHSERVICE = 0;
	/**
	 * Each flag selects one case in pushServiceTask. They are instance finals initialised with
	 * constants, which makes them constant variables that Java accepts as case labels.
	 */
	public final int REGISTER_PUSHSERVICE = 1;
	public final int UPDATE_PUSHSERVICE = 2;
	public final int UNREG_PUSHSERVICE = 3;
	public final int REGISTER_USER = 4;
	public final int UNREGISTER_USER = 5;
	public final int SENT_MSG_ACK = 6;
	public final int READ_MSG_ACK = 7;
	public final int SEND_MESSAGE = 8;
	public final int GET_SERVER_CONFIG = 9;
	public final int REG_GROUP = 10;
	public final int UNREG_GROUP = 11;	
	public final int REGISTERED_PUSHSERVICE = 12;
	public final int REGISTER_SERVICE_AND_USER = 13;
	
	
	/**
	 * AsyncTask 사용
	 * @param context
	 * @param obj 푸시 서비스 작업 오브젝트
	 * @param taskNo 작업 플래그
	 */
	protected void pushServiceTask(final Context context, final Object obj, final int taskNo) {
		// The task captures context, obj and taskNo, so a retry started from inside it runs the
		// same operation on the same object.
		mPushServiceTask = new AsyncTask<Void, Void, Void>() {
			// These defaults are reported when resultMap stays null. That happens when a check
			// finds the service already registered or when getConfigFromServer returns null.
			String resultCode = "200";
			String resultMsg = "";

			Map<String, String> resultMap = null;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// A taskNo matching no case leaves resultMap null, so the defaults 200 and ""
					// are reported.
					switch (taskNo) {
					
					// A registration check that registers on demand: when the server says the
					// service is not registered, the cuid is cleared and regPushService runs.
					case CHECK_ON_PUSHSERVICE:
						Map<String, String> resultMap1 = checkOnPushService(
								context, obj);

						// checkOnPushService has already mapped "0000" to "200" through
						// checkHeader, so "0000" is only a second guard. Any other code skips
						// registration and is reported as is.
						if (resultMap1.get("RESULT_CODE").equals("200") || resultMap1.get("RESULT_CODE").equals("0000") ) {
							// ISREGISTER is always present because checkOnPushService presets it
							// to "Y". On "Y", resultMap stays null and the defaults are reported.
							if(resultMap1.get("ISREGISTER").equals("N")) {
								((PushServiceInfo)obj).setCuid("");
								resultMap = regPushService(context, ((PushServiceInfo) obj));					
							}
						} else {
							resultMap = resultMap1;
						}

						break;
						
					// Reports success without any network request.
					case REGISTERED_PUSHSERVICE:
						if (resultMap == null) {
							resultMap = new HashMap<String, String>();
						}
						resultMap.put("RESULT_CODE", "200");
						resultMap.put("RESULT_MSG", "SUCCESS");

						break;						
					case REGISTER_PUSHSERVICE:
						resultMap = regPushService(context, obj);
						break;
					case UPDATE_PUSHSERVICE:
						// 1. 기존의 PSID로 Unregister 한다.
						// 2. 새로운 PSID로 Register를 호출한다.
						PushServiceInfo psinfo = (PushServiceInfo) obj;
						// The order matters: unregPushService reads getPsid, so the old PSID must
						// be in place during unregister and the new one restored before register.
						String new_psid = psinfo.getPsid();
						psinfo.setPsid(psinfo.getOldPsid());
						// The unregister result is discarded; only the registration outcome is
						// reported.
						unregPushService(context, psinfo);
						psinfo.setPsid(new_psid);
						resultMap = regPushService(context, psinfo);
						break;
					case REGISTER_SERVICE_AND_USER:
						resultMap = regServiceAndUser(context, obj);
						break;						
					case UNREG_PUSHSERVICE:
						resultMap = unregPushService(context, obj);
						break;
					case REGISTER_USER:
						resultMap = regPushUser(context, obj);
						break;
					case UNREGISTER_USER:
						resultMap = unregPushUser(context, obj);
						break;
					case SENT_MSG_ACK:
						resultMap = sentMsgAck(context, obj);
						break;
					case READ_MSG_ACK:
						resultMap = readMsgAck(context, obj);
						break;
					case SEND_MESSAGE:
						resultMap = sendMsg(context, obj);
						break;
					case GET_SERVER_CONFIG:
						resultMap = getConfigFromServer(context);
						break;
					case REG_GROUP:
						resultMap = regGroup(context, obj);
						break;
					case UNREG_GROUP:
						resultMap = unregGroup(context, obj);
						break;
					}
				} catch (Exception e) {
					// An exception from an operation is printed and reported as 600; resultMap keeps
					// its earlier value, usually null.
					e.printStackTrace();
					resultCode = "600";
					resultMsg = e.getMessage();
				}

				// A returned map overrides the defaults and any 600 set by the catch. If the map
				// has no RESULT_CODE, resultCode becomes null.
				if (resultMap != null) {
					resultCode = resultMap.get("RESULT_CODE");
					resultMsg = resultMap.get("RESULT_MSG");
				}

		        // Trace: a first run returning 400 finds retrycount 0, clears keys, starts a
		        // second task and sets retrycount to 1. The second task finds 1 and resets it to 0
		        // whatever its result, so only one rerun happens.
		        if (retrycount < 1) {
					// 인증키 값이 변경된 경우 기존의 저장된 값을 삭제하고 갱신한다.
					if (resultCode != null
							&& (resultCode.equals("400") || resultCode.equals("40100"))) {
						String authKeyName = null;
						// A PushServiceInfo with a pnsid clears only the matching key. Anything
						// else, such as the String group sequence from regGroup, clears both
						// stored keys.
						if (obj instanceof PushServiceInfo && ((PushServiceInfo) obj).getPnsid() != null) {
							if(((PushServiceInfo) obj).getPnsid().equals("GCM")) {
								authKeyName = "GCM_AUTHKEY";
							} else {
								authKeyName = "UPNS_AUTHKEY";
							}
							PushUtils.setVariable(context,authKeyName,"");
						} else {
							authKeyName = "GCM_AUTHKEY";
							PushUtils.setVariable(context,authKeyName,"");
							authKeyName = "UPNS_AUTHKEY";
							PushUtils.setVariable(context,authKeyName,"");
						}
						// The rerun starts before retrycount is incremented, and it also replaces
						// mPushServiceTask and, for REGISTER_SERVICE_AND_USER, mPushRegTask.
						pushServiceTask(context, obj, taskNo);	// 자기자신을 다시 호출한다.
						retrycount++;
					}
				} else {
					// Any run entering with retrycount at 1 or more resets it, so the next 400 on
					// a later request gets its own rerun.
					retrycount = 0;
				}

		        return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// A run ending in 400 or 40100 never calls taskCompleted. This holds also when it
				// is the rerun itself, so a second auth failure produces no callback.
				if (resultCode.equals("400") || resultCode.equals("40100")) {
					// The identity checks keep a rerun started during doInBackground from being
					// cleared by the task it replaced.
					if (mPushServiceTask == this) mPushServiceTask = null;
					if (taskNo == REGISTER_SERVICE_AND_USER && mPushRegTask == this) mPushRegTask = null;
				}else{
					// Called on the UI thread with the final code and message; the reference
					// fields are cleared afterwards.
					taskCompleted(resultCode, resultMsg);
					mPushServiceTask = null;
					if (taskNo == REGISTER_SERVICE_AND_USER) mPushRegTask = null;
				}
			}
		};
		
		// Set before execute so callers can see the combined registration in flight through the
		// public static field.
		if (taskNo == REGISTER_SERVICE_AND_USER) mPushRegTask = mPushServiceTask;
		mPushServiceTask.execute(null, null, null);
		
	}
	
	/**
	 * 수신 서버의 인증키를 요청
	 * @param context
	 * @param cuid 사용자 아이디
	 * @param psid PUSH SERVICE ID
	 * @param authkey_url 인증키 요청 URL 일반
	 * @param pnsid 서버 구분 ID PNSID
	 * @return
	 * @throws Exception
	 */
	private String getAuthKey(Context context, String cuid, String psid, String authkey_url, String pnsid) throws Exception {
	
		// authkey_url is used as a prefix, so it must end with a separator for the endpoint to be
		// appended correctly.
		String targetUrl = authkey_url + "asking_authorization.ctl";

		// With no PSID the key is requested for the fixed id TMP0GUEST. With a PSID, a null or
		// blank cuid becomes GUEST, so a cuid of " " is sent as GUEST.
		if((TextUtils.isEmpty(psid))){
			cuid = "TMP0GUEST";
		}else{
			if(cuid == null || cuid.trim().equals("")){
				cuid = "GUEST";
			}
		}

		// Only a null cuid reaching this point could still be empty, and it becomes GUEST.
		if (TextUtils.isEmpty(cuid)) cuid = "GUEST";
		Map<String, String> params = new HashMap<String, String>();
		params.put("CUID", cuid);
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppId(context));
		// Keys are cached per push type: GCM uses GCM_AUTHKEY and every other pnsid uses
		// UPNS_AUTHKEY. A null pnsid throws NullPointerException here, before the try, straight to
		// the caller.
		String authKeyName = null;

		// 인증 허가 호출 (관리 서버에서 인증키를 만들어서 전달함)
		if(pnsid.equals("GCM")) {
			authKeyName = "GCM_AUTHKEY";
		} else {
			authKeyName = "UPNS_AUTHKEY";
		}
		
		String upnsock = PushUtils.getVariable(context, authKeyName, "");

		// 이전에 받은 적이 있다면 받은 정보 그대로 넘김
		try {
			// A cached key is returned as stored without trimming and without contacting the
			// server. Callers that need a fresh key must first clear this variable, as
			// pushServiceTask and regPushService do.
			if (upnsock != null && !upnsock.equals("")) {
				PushLog.i("getAuthKey", "[getAuthKey] 재활용");
				
				return upnsock;
			}

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			// The response must be a JSON object with a HEADER object and a non-empty BODY array;
			// otherwise parsing throws and the catch clears the cache.
			String auth_ret_data = mPNM.post(targetUrl, params);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(auth_ret_data).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");
			JsonArray BODY =  all_element.getAsJsonArray("BODY");

			// BODY[0] is read before the header is checked, so an error response with an empty
			// BODY fails here rather than reporting RESULT_BODY.
			JsonObject BODY_OBJ = (JsonObject) BODY.get(0);
			// Success stores the key untrimmed but returns it trimmed. A later cache hit can
			// therefore return surrounding spaces that this first call removed.
			if (HEADER.get("RESULT_CODE").getAsString().equals("0000")) {
				PushUtils.setVariable(context, authKeyName, BODY_OBJ.get("AUTHKEY").getAsString());
			} else {
				PushUtils.setVariable(context, authKeyName, "");
				throw new Exception(HEADER.get("RESULT_BODY").getAsString());
			}

			return BODY_OBJ.get("AUTHKEY").getAsString().trim();
		} catch (Exception e) {
			// Every failure, including the explicit one above, clears the cached key and is
			// rethrown as a plain Exception carrying only the message.
			PushUtils.setVariable(context, authKeyName, "");
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * 수신 서버의 인증키를 요청 : 서비스와 사용자를 동시에 등록시 호출
	 * @param context
	 * @param cuid 사용자 아이디
	 * @param psid PUSH SERVICE ID
	 * @param authkey_url 인증키 요청 URL 일반
	 * @param pnsid 서버 구분 ID PNSID
	 * @return
	 * @throws Exception
	 */
	private String getAuthKey2(Context context, String cuid, String psid, String authkey_url, String pnsid) throws Exception {

		// Same flow as getAuthKey, including the shared cache variables; only the user id for an
		// empty PSID differs.
		String targetUrl = authkey_url + "asking_authorization.ctl";

		if((TextUtils.isEmpty(psid))){
			// The caller's cuid keeps its value behind the prefix, so with no PSID a cuid of
			// user01 is sent as TMP0user01, not TMP0GUEST.
			cuid = "TMP0"+cuid;
		}else{
			if(cuid == null || cuid.trim().equals("")){
				cuid = "GUEST";
			}
		}

		if (TextUtils.isEmpty(cuid)) cuid = "GUEST";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("CUID", cuid);
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppId(context));
		String authKeyName = null;

		// 인증 허가 호출 (관리 서버에서 인증키를 만들어서 전달함)
		if(pnsid.equals("GCM")) {
			authKeyName = "GCM_AUTHKEY";
		} else {
			authKeyName = "UPNS_AUTHKEY";
		}

		// Shares GCM_AUTHKEY and UPNS_AUTHKEY with getAuthKey, so a key fetched for one user id
		// can be reused by the other method.
		String upnsock = PushUtils.getVariable(context, authKeyName, "");

		// 이전에 받은 적이 있다면 받은 정보 그대로 넘김
		try {
			if (upnsock != null && !upnsock.equals("")) {
				PushLog.i("getAuthKey", "[getAuthKey] 재활용");

				return upnsock;
			}

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			String auth_ret_data = mPNM.post(targetUrl, params);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(auth_ret_data).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");
			JsonArray BODY =  all_element.getAsJsonArray("BODY");

			JsonObject BODY_OBJ = (JsonObject) BODY.get(0);
			if (HEADER.get("RESULT_CODE").getAsString().equals("0000")) {
				PushUtils.setVariable(context, authKeyName, BODY_OBJ.get("AUTHKEY").getAsString());
			} else {
				PushUtils.setVariable(context, authKeyName, "");
				throw new Exception(HEADER.get("RESULT_BODY").getAsString());
			}

			// The same trimming difference as in getAuthKey applies between a fresh key and a
			// cached one.
			return BODY_OBJ.get("AUTHKEY").getAsString().trim();
		} catch (Exception e) {
			PushUtils.setVariable(context, authKeyName, "");
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 푸시 서버 등록 여부 점검 후 메시지 송수신 등록
	 * @param context
	 * @param obj PushServiceInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> checkOnPushService(final Context context, Object obj) {
		final PushServiceInfo servInfo = (PushServiceInfo) obj;
		// Uses the URL from the object directly, unlike most operations, which prefer
		// RECEIVER_SERVER_URL from storage.
		String targetUrl = servInfo.getReceivertServerUrl() + "rcv_get_service.ctl";
		// Besides RESULT_CODE and RESULT_MSG, the map carries ISREGISTER, which pushServiceTask
		// reads to decide whether to register.
		final Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");
		result.put("ISREGISTER", "Y");

		// 인증키 요청
		try {
			// An auth-key failure returns 400, which lets pushServiceTask clear the key and rerun
			// once.
			mAuthKey = getAuthKey(context, servInfo.getCuid(), servInfo.getPsid(), servInfo.getReceivertServerUrl(), servInfo.getPnsid());
		} catch (Exception e) {
			result.put("RESULT_CODE", "400");
			result.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return result;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);
		params.put("PSID", servInfo.getPsid());
		params.put("APP_ID", servInfo.getAppId());
		params.put("CUID", servInfo.getCuid());
		params.put("DEVICE_ID",	servInfo.getDeviceId());
		params.put("DEVICE_TYPE", servInfo.getDeviceType());
		params.put("PNSID", servInfo.getPnsid());
		params.put("PHONENUM", servInfo.getPhoneNum());

		try {
			// 등록 시점에 디바이스에 대한 정보도 같이 넘김
			params.put("DEVICE_MD", android.os.Build.MODEL);
			// Device details ride along with the query. The fallback values apply only if reading
			// them throws, and APNS_MODE is then left out.
			int osVersion = android.os.Build.VERSION.SDK_INT;
			params.put("OS_VER", String.valueOf(osVersion));
			params.put("APP_VER", PushUtils.getApplictionVersion(context));
			params.put("APNS_MODE", "UNKNOWN");
		} catch (Exception e) {
			params.put("DEVICE_MD", "UNKNOWN");
			params.put("OS_VER", "UNKNOWN");
			params.put("APP_VER", "UNKNOWN");
		}

		
		PushNetworkManager mPNM = null;
		try {
			mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			// IOException from the post becomes 300 below. Malformed JSON, a missing field or any
			// other failure becomes 600.
			String ret = mPNM.post(targetUrl, params);

			// Rewrites RESULT_CODE to 200 on "0000" or to the raw server code; the HEADER check
			// below then sets the final code and message.
			checkHeader(ret, result);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(ret).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");
			JsonArray BODY = all_element.getAsJsonArray("BODY");
			
			DateUtils dutil = new DateUtils();

			// BODY must be an array whose first item carries ISREGISTERED.
			if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				
				JsonObject bodyitem = BODY.get(0).getAsJsonObject();
				if (bodyitem.get("ISREGISTERED").getAsString().equals("Y")) {
					// 기존에 등록된 서비스라면 등록 날짜를 현재 저장한다.
					// 기존에 등록된 서비스라면 PSID를 전달하지 않기때문에 직접 저장된 값을 가져온다
					String psid = ((PushServiceInfo) obj).getPsid();
					// A registered service's response carries no PSID, so an empty one is taken
					// from storage: GCM_PSID for GCM, UPNS_PSID otherwise.
					if (TextUtils.isEmpty(psid)) {
						psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
						if(((PushServiceInfo) obj).getPnsid().equals("GCM")) {
							psid = PushUtils.getStringFromStorage("GCM_PSID", context);
						}
					}

					if (((PushServiceInfo) obj).getPnsid().equals("GCM")) {
						// The first eight characters of getCurrentTime2 are saved under key "0"
						// along with the PSID for the matching push type.
						PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
						PushUtils.setStringToStorage("GCM_PSID", psid,	context);
					} else {
						PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
						PushUtils.setStringToStorage("UPNS_PSID", psid,	context);
					}
				} else {
					// For an unregistered service, key "0" is set to "0" and the stored PSID for
					// that push type is blanked before ISREGISTER is set to "N".
					if (((PushServiceInfo) obj).getPnsid().equals("GCM")) {
						PushUtils.setStringToStorage("0", "0", context);
						PushUtils.setStringToStorage("GCM_PSID", "", context);
					} else {
						PushUtils.setStringToStorage("0", "0", context);
						PushUtils.setStringToStorage("UPNS_PSID", "", context);
					}

					result.put("ISREGISTER", "N");
				}
			} else {
				// A non-"0000" code replaces the 200 preset, so pushServiceTask reports the
				// server's code and skips registration.
				result.put("RESULT_CODE", HEADER.get("RESULT_CODE").getAsString());
				result.put("RESULT_MSG", HEADER.get("RESULT_BODY").getAsString());
			}
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}

		return result;
	}

	/**
	 * 푸시서버에 메시지 등록 시도
	 * 
	 * @param context
	 * @param obj
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> regPushService(final Context context,
			final Object obj) {
		
		// obj must be a PushServiceInfo; any other type throws ClassCastException, which
		// pushServiceTask reports as 600.
		final PushServiceInfo servInfo = (PushServiceInfo) obj;
		final Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		
		PushLog.i(TAG, "registering device (regId = " + servInfo.getPsid()
				+ ")");

		// The stored server URL wins, with the object's URL as the default. The auth request and
		// the registration both use this value.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, servInfo.getReceivertServerUrl());

		String targetUrl = auth_url_var + "rcv_register_service.ctl";
		String cuid = servInfo.getCuid();
		// Missing either the cuid or the PSID makes the whole registration a GUEST registration.
		if ((TextUtils.isEmpty(cuid)) || TextUtils.isEmpty(servInfo.getPsid())) {
			cuid = "GUEST";
		}

		// 인증키 요청
		try {
			// getAuthKey receives the already substituted cuid, so an empty PSID still yields
			// TMP0GUEST inside it.
			mAuthKey = getAuthKey(context, cuid, servInfo.getPsid(), auth_url_var, servInfo.getPnsid());
		} catch (Exception e) {
			result.put("RESULT_CODE", "400");
			result.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return result;
		}

		// GCM 이거나 전달받은 PSID가 없는 경우 서버에 등록한다.
		if (servInfo.getPnsid().equals("GCM") || (servInfo.getPsid() == null || servInfo.getPsid().equals(""))) {
			// Registration is sent for GCM, or when no PSID was given. A non-GCM call with a PSID
			// takes the else branch and only restarts the push service.
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey); // 인증서버에서 전달받은 인증키
			params.put("APP_ID", servInfo.getAppId()); // 애플리케이션 ID
			params.put("CUID", cuid); // 사용자 ID
			params.put("DEVICE_ID", servInfo.getDeviceId()); // 디바이스ID
			params.put("DEVICE_TYPE", servInfo.getDeviceType()); // 디바이스타입
			params.put("PNSID", servInfo.getPnsid()); // PUSH 타입ID
			params.put("PSID", servInfo.getPsid()); // PUSH SERVICE ID
			params.put("PHONENUM", servInfo.getPhoneNum()); // Tel
			params.put("CNAME", servInfo.getCname()); // 이름

			try {
				// 등록 시점에 디바이스에 대한 정보도 같이 넘김
				params.put("DEVICE_MD", android.os.Build.MODEL);
				int osVersion = android.os.Build.VERSION.SDK_INT;
				params.put("OS_VER", String.valueOf(osVersion));
				params.put("APP_VER",
						PushUtils.getApplictionVersion(context));
			} catch (Exception e) {
				params.put("DEVICE_MD", "UNKNOWN");
				params.put("OS_VER", "UNKNOWN");
				params.put("APP_VER", "UNKNOWN");
			}

			// Trace: with nextInt returning 400, the wait is 5400 ms. After one failed attempt it
			// sleeps 5400 ms and doubles to 10800, which is never used because two attempts is the
			// limit.
			long backoff = BACKOFF_MILLI_SECONDS
					+ random.nextInt(1000);
			// A "0000" response or any other server code ends the loop at once. Only exceptions
			// lead to another attempt.
			for (int i = 1; i <= DEFAULT_MAX_ATTEMPTS; i++) {
				PushLog.d(TAG, "Attempt #" + i + " to register");
				try {
					// 서버에 등록시도
					PushNetworkManager mPNM = new PushNetworkManager();
					mPNM.setTimeout(PushUtils.getIntFromStorage(
							"KEY_RECEIVER_SERVER_TIMEOUT", context,
							1000 * 10)); // 10초

					String ret = mPNM.post(targetUrl, params);

					PushLog.d(TAG, "[regPushService] 푸쉬서비스 등록 요청 응답값:" + ret);

					// 전송 결과를 체크
					checkHeader(ret, result);

					// The response is parsed a second time here; checkHeader has already set
					// RESULT_CODE.
					JsonParser parser = new JsonParser();
					JsonObject all_element = parser.parse(ret).getAsJsonObject();
					JsonObject HEADER = all_element.getAsJsonObject("HEADER");
					JsonArray BODY = all_element.getAsJsonArray("BODY");

					
					// BODY[0] must hold both PSID and AUTHKEY, or the getAsString calls throw and
					// the attempt counts as failed.
					if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
						
						JsonObject bodyitem = BODY.get(0).getAsJsonObject();

						String psid = bodyitem.get("PSID").getAsString();
						String authkey = bodyitem.get("AUTHKEY").getAsString();
						
						DateUtils dutil = new DateUtils();

						// For GCM the PSID sent in the request is stored. For UPNS and UPNC the
						// PSID returned by the server is stored. Other pnsid values store no PSID.
						if (servInfo.getPnsid().equals("GCM")) {
							// GCM 등록 성공
							PushUtils.setStringToStorage("GCM_PSID",
									servInfo.getPsid(), context);

							PushUtils.setStringToStorage("0", dutil
									.getCurrentTime2().substring(0, 8),
									context);
						} else if (servInfo.getPnsid().equals("UPNS") || servInfo.getPnsid().equals("UPNC")) {
							// UPNS 등록 성공
							PushUtils.setStringToStorage("UPNS_PSID",
									psid, context.getApplicationContext());

							PushUtils.setStringToStorage("0", dutil
									.getCurrentTime2().substring(0, 8),
									context);
						}
						// Registration always records the user as GUEST; a real user id is stored
						// only by regPushUser or regServiceAndUser.
						PushUtils.setStringToStorage("CUID","GUEST", context.getApplicationContext());
						result.put("RESULT_CODE", "200");
						result.put("RESULT_MSG", "SUCCESS");
						// The new key goes into the result map, but pushServiceTask reads only
						// RESULT_CODE and RESULT_MSG from it.
						result.put("AUTHKEY", authkey);

						// Leaves the retry loop; execution continues below, where the cached auth
						// key is cleared.
						break;
					} else {
						// A failure code from the server is not retried and is reported with the
						// server's RESULT_BODY as the message.
						result.put("RESULT_CODE",
								HEADER.get("RESULT_CODE").getAsString());
						result.put("RESULT_MSG",
								HEADER.get("RESULT_BODY").getAsString());
						// Fail
						break;
					}
				} catch (Exception e) {
					// 오류 종류와 관계없이 재시도한다.
					if (i == DEFAULT_MAX_ATTEMPTS) {
						// Reached on the last failed attempt, so the final wait-and-double step is
						// skipped.
						result.put("RESULT_CODE", "500");
						result.put("RESULT_MSG", "푸시 등록 오류가 발생");
						break;
					}
					try {
						// Blocks the background thread; this runs inside AsyncTask.doInBackground.
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						// The 600 stays only until the next attempt writes its own outcome. With
						// two attempts the loop still runs the last one and reports that.
						result.put("RESULT_CODE", "600");
						result.put("RESULT_MSG", "푸시 등록 오류가 발생");
					}

					// increase backoff exponentially
					backoff *= 2;
				}
			}

		} else {
			// 이전에 등록한 적이 있는 PSID가 있을 경우 그냥 넘긴다.
			result.put("RESULT_CODE", "200");
			// No request is sent and no cached key is cleared on this path; success is reported
			// with the key fetched above.
			result.put("RESULT_MSG", "SUCCESS");
			result.put("AUTHKEY", mAuthKey);

			// Restarts the push service directly instead of registering again.
			PushManager.getInstance().startPushService(context);
			return result;
		}

		// 저장된 인증키를 초기화한다.
		if (((PushServiceInfo) obj).getPnsid().equals("GCM")) {
			// Reached after every attempt loop, successful or not, so the next request fetches a
			// new key from the server.
			PushUtils.setVariable(context, "GCM_AUTHKEY", "");
		} else {
			PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
		}

		// The map holds 200 on success, the server code on a rejected request, or 500 or 600 after
		// exceptions.
		return result;
	}

	/**
	 * 서비스 등록과 사용자 등록을 동시에 한다.
	 * 
	 * 
	 * @param context
	 * @param obj
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> regServiceAndUser(final Context context,
			final Object obj) {
		// Registers service and user in one call, retrying according to PushConstants.MAX_ATTEMPTS
		// and returning as soon as the server accepts.
		final PushServiceInfo servInfo = (PushServiceInfo) obj;
		final Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");


		// Stored URL first, object URL as the default, as in regPushService.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, servInfo.getReceivertServerUrl());

		/*
		 * 버전 3.6 인 경우 rcv_register_service_and_user.ctl 를 사용
		 */
		String targetUrl = auth_url_var + "new_rcv_register_service_and_user.ctl";
		// A null version throws NullPointerException before the loop, which pushServiceTask
		// reports as 600.
		if(servInfo.getVersion().equals("3.6")){
			targetUrl = auth_url_var + "rcv_register_service_and_user.ctl";
		}

		// Trace with nextInt 500: waits grow 5500, 11000, 22000, 44000, 88000, then the doubling
		// to 176000 is capped at 120000 for every later attempt.
		long backoff = BACKOFF_MILLI_SECONDS
				+ random.nextInt(1000);

		/* 재시도 횟수 설정 (auto 인 경우 무제한) */
		int MAX_ATTEMPTS = 0;
		try{
			String retry_set = PushConstants.MAX_ATTEMPTS;
			// "auto" gives Integer.MAX_VALUE attempts, effectively retrying until success or a
			// server rejection. A number such as "3" gives three attempts, and zero or a negative
			// number runs no attempt, leaving the preset 200 in the result.
			MAX_ATTEMPTS = "auto".equals(retry_set) ? Integer.MAX_VALUE : Integer.parseInt(retry_set);
		}catch(NumberFormatException e){
			PushLog.d(TAG, "[regServiceAndUser] retry-regist-count check!!");
			// Any text that is neither "auto" nor an integer falls back to two attempts.
			MAX_ATTEMPTS = DEFAULT_MAX_ATTEMPTS;	//set default
		}

		// Each attempt fetches the auth key again, so a cached key is reused while a failed fetch
		// is retried with the rest of the attempt.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			PushLog.d(TAG, "[regServiceAndUser] Attempt registerServiceAndUser#" + i + " to register");
			try {
				String cuid = servInfo.getCuid();
				// Uses getAuthKey2, so with an empty PSID the real cuid is sent to the auth
				// endpoint with the TMP0 prefix.
				mAuthKey = getAuthKey2(context, cuid, servInfo.getPsid(), auth_url_var, servInfo.getPnsid());
				Map<String, String> params = new HashMap<String, String>();
				params.put("AUTHKEY", mAuthKey); // 인증서버에서 전달받은 인증키
				params.put("APP_ID", servInfo.getAppId()); // 애플리케이션 ID
				params.put("DEVICE_ID", servInfo.getDeviceId()); // 디바이스ID
				params.put("DEVICE_TYPE", servInfo.getDeviceType()); // 디바이스타입
				params.put("PNSID", servInfo.getPnsid()); // PUSH 타입ID
				params.put("PSID", servInfo.getPsid()); // PUSH SERVICE ID
				params.put("PHONENUM", servInfo.getPhoneNum()); // Tel
				
				
				// CNAME,CUID 특수문자처리
				try{
					// Both values are URL-encoded as UTF-8; for example "a b&c" becomes "a+b%26c".
					// A null value throws, and the catch then sends both unencoded.
					params.put("CNAME", URLEncoder.encode(servInfo.getCname(), "utf-8")); // 이름
					params.put("CUID", URLEncoder.encode(servInfo.getCuid(), "utf-8")); // CUID
				}catch(Exception e){
					params.put("CNAME",servInfo.getCname()); // 이름
					params.put("CUID",servInfo.getCuid()); // CUID
				}
				
				// 서버에 등록시도
				PushNetworkManager mPNM =null;
				mPNM = new PushNetworkManager();
				mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

				// The post waits up to the stored timeout, 10 seconds by default, on each attempt.
				String ret = mPNM.post(targetUrl, params);

				// A malformed response throws from here, which counts as a retryable failure
				// unless it is an IllegalArgumentException.
				checkHeader(ret, result);

				PushLog.d(TAG, "[regServiceAndUser] 푸쉬서비스 등록 and 사용자 등록 요청 응답값:" + ret);

				JsonParser parser = new JsonParser();
				JsonObject all_element = parser.parse(ret).getAsJsonObject();
				JsonObject HEADER = all_element.getAsJsonObject("HEADER");
				JsonArray BODY = all_element.getAsJsonArray("BODY");

				
				// BODY must be an array whose first item carries PSID and AUTHKEY.
				if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
					
					JsonObject bodyitem = BODY.get(0).getAsJsonObject();

					String psid = bodyitem.get("PSID").getAsString();
					String authkey = bodyitem.get("AUTHKEY").getAsString();
					
					DateUtils dutil = new DateUtils();

					if (servInfo.getPnsid().equals("GCM")) {
						// GCM 등록 성공
						PushUtils.setStringToStorage("GCM_PSID",
								servInfo.getPsid(), context);

						PushUtils.setStringToStorage("0", dutil
								.getCurrentTime2().substring(0, 8),
								context);
					} else if (PushUtils.isUpns(servInfo.getPnsid())){

						PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null);

						// UPNS 등록 성공
						PushUtils.setStringToStorage("UPNS_PSID",
								psid, context.getApplicationContext());

						PushUtils.setStringToStorage("0", dutil
								.getCurrentTime2().substring(0, 8),
								context);
					}

					
					
					// The stored CUID is the raw, unencoded user id, not the encoded form sent to
					// the server.
					PushUtils.setStringToStorage("CUID", servInfo.getCuid(), context.getApplicationContext());
					
					PushLog.d(TAG, "[regServiceAndUser] 정상등록 등록아이디:" + servInfo.getCuid());
					
					result.put("RESULT_CODE", "200");
					result.put("RESULT_MSG", "SUCCESS");
					// AUTHKEY is added only when the server returned a non-empty key.
					if (!TextUtils.isEmpty(authkey))
						result.put("AUTHKEY", authkey);
					// Returns straight away; unlike regPushService, the cached auth key is not
					// cleared here.
					return result;
				}
				else {
					PushLog.d(TAG, "[regServiceAndUser] 등록 실패 등록아이디:" + servInfo.getCuid());

					// A server rejection is reported once and not retried.
					result.put("RESULT_CODE",
							HEADER.get("RESULT_CODE").getAsString());
					result.put("RESULT_MSG",
							HEADER.get("RESULT_BODY").getAsString());
					// Fail
					break;
				}
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException, which includes NumberFormatException, stops the
				// loop on the spot with 600.
				PushLog.e(TAG, "[regServiceAndUser] " + e.getMessage());
				result.put("RESULT_CODE", "600");
				result.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());
				break;
			}  catch (Exception ioe) {
				// 그 외의 오류는 재시도한다.
				PushLog.e(TAG, "[regServiceAndUser] " + ioe.getMessage());
				// When the limit is reached, the loop ends with 500 and the last exception's
				// message.
				if (i == MAX_ATTEMPTS) {
					result.put("RESULT_CODE", "500");
					result.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + ioe.getMessage());
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					PushLog.e(TAG, "[regServiceAndUser] " + e1.getMessage());
					
					// The 600 is overwritten by the next attempt's outcome, since the loop
					// continues after the interrupt is restored.
					result.put("RESULT_CODE", "600");
					result.put("RESULT_MSG", "사용자 등록 내부 오류 발생");
					Thread.currentThread().interrupt();
				}

				// increase backoff exponentially
				backoff *= 2;
				// The cap keeps the wait at 120000 ms once doubling reaches or passes it.
				if(backoff >= MAX_BACKOFF_MILLI_SECONDS) {// 일정 시간 대기후에는 2분마다 재등록 시도
					backoff = MAX_BACKOFF_MILLI_SECONDS;
				}
			}
		}

		return result;
	}


	
	/**
	 * 푸시 서버에 등록되었던 서버 정보 삭제 시도
	 * @param context
	 * @param obj PushServiceInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> unregPushService(Context context, Object obj) {
		// An empty PSID in the object is filled from storage for the matching push type before any
		// request is made.
		PushServiceInfo delInfo = (PushServiceInfo) obj;
		String psid = delInfo.getPsid();

		// GCM reads GCM_PSID; every other pnsid reads UPNS_PSID.
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if(delInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}

		// The stored URL is preferred for both the auth key and the delete request.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, delInfo.getReceivertServerUrl());
		String targetUrl = null;
		targetUrl = auth_url_var + "rcv_delete_service.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		// 인증키 요청
		try {
			// A key failure returns 400 straight away, so no delete is attempted.
			mAuthKey = getAuthKey(context, delInfo.getCuid(), psid, auth_url_var, delInfo.getPnsid());
		} catch (Exception e) {
			result.put("RESULT_CODE", "400");
			result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return result;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("PSID", psid); // 등록 되었던 PUSH SERVICE ID
			params.put("APP_ID", delInfo.getAppId()); // 애플리케이션 ID
			params.put("CUID", delInfo.getCuid()); // 사용자 ID
			params.put("DEVICE_ID", delInfo.getDeviceId()); // Device ID
			// The device type is always sent as "A", whatever the object holds.
			params.put("DEVICE_TYPE", "A"); // Device Type
			params.put("PNSID", delInfo.getPnsid()); // PNSID
			params.put("PHONENUM", delInfo.getPhoneNum()); // Tel

			// 전송
			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			String ret = mPNM.post(targetUrl, params);
			checkHeader(ret, result);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(ret).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");

			// Only a "0000" response clears local state; any other code leaves PSIDs and CUID
			// untouched.
			if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				if(delInfo.getPnsid().equals("GCM")) {
					PushUtils.setStringToStorage("0", "0", context);
					PushUtils.setStringToStorage("GCM_PSID", "", context);

					// The stored CUID is cleared only when the other push type holds no PSID
					// either, so a UPNS registration keeps its user after GCM is removed.
					if(PushUtils.getStringFromStorage("UPNS_PSID", context).equals("")) {
						PushUtils.setStringToStorage("CUID", "",context);
					}
				} else {
					PushUtils.setStringToStorage("0", "0", context);
					PushUtils.setStringToStorage("UPNS_PSID", "", context);

					// Mirror of the GCM branch: CUID is cleared only if no GCM PSID remains.
					if(PushUtils.getStringFromStorage("GCM_PSID", context).equals("")) {
						PushUtils.setStringToStorage("CUID", "",context);
					}
				}
			} else {
				// The server's code and RESULT_BODY replace the code set by checkHeader and the
				// preset message.
				result.put("RESULT_CODE", HEADER.get("RESULT_CODE").getAsString());
				result.put("RESULT_MSG", HEADER.get("RESULT_BODY").getAsString());
			}
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}
		return result;
	}

	/**
	 * 사용자를 등록한다.
	 * @param context
	 * @param obj PushServiceInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> regPushUser(Context context, Object obj) {
		// Binds the given user id to the device's PSID and stores it as CUID on success.
		PushServiceInfo regInfo = (PushServiceInfo) obj;

		String psid = regInfo.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext());

			if(regInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context.getApplicationContext());
			}
		}

		// Stored URL first, object URL as the default.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, regInfo.getReceivertServerUrl());

		String targetUrl = auth_url_var + "rcv_register_user.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		// 인증키 요청
		try {
			// A failed key fetch is only printed, and the request goes out with whatever mAuthKey
			// holds from an earlier operation.
			mAuthKey = getAuthKey(context, regInfo.getCuid(), psid, auth_url_var, regInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();

		// AUTHKEY may be a key left by another operation, or the initial empty string if none has
		// run.
		params.put("AUTHKEY", mAuthKey);
		params.put("PSID", psid);
		params.put("APP_ID", regInfo.getAppId());
		params.put("DEVICE_ID", regInfo.getDeviceId());
		params.put("DEVICE_TYPE", regInfo.getDeviceType());
		params.put("PNSID", regInfo.getPnsid());
		params.put("PHONENUM", regInfo.getPhoneNum());
		


		// CNAME,CUID 특수문자처리
		try{
			// Same UTF-8 encoding as in regServiceAndUser, with the unencoded values sent if
			// encoding throws.
			params.put("CNAME", URLEncoder.encode(regInfo.getCname(), "utf-8")); // 이름
			params.put("CUID", URLEncoder.encode(regInfo.getCuid(), "utf-8")); // CUID
		}catch(Exception e){
			params.put("CNAME", regInfo.getCname()); // 이름
			params.put("CUID", regInfo.getCuid()); // 사용자 ID
		}
		
		
		try {
			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			String ret = mPNM.post(targetUrl, params);

			checkHeader(ret, result);

			PushLog.d(TAG, "#### 사용자 등록:" + ret);
			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(ret).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");

			// On success the raw cuid is stored; on rejection key "0" is reset to "0".
			if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				DateUtils dutil = new DateUtils();

				// The stored CUID is the unencoded id, while the server received the encoded one.
				PushUtils.setStringToStorage("CUID", regInfo.getCuid(), context);
				PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
				PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
			} else {
				result.put("RESULT_CODE", HEADER.get("RESULT_CODE").getAsString());
				result.put("RESULT_MSG", HEADER.get("RESULT_BODY").getAsString());

				// Only a server rejection resets key "0"; an exception leaves it as it was.
				PushUtils.setStringToStorage("0", "0", context);
				PushUtils.setStringToStorage("0", "0", context);
			}
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}

		return result;
	}

	/**
	 * 사용자를 해제한다.
	 * @param context
	 * @param obj PushServiceInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> unregPushUser(Context context, Object obj) {
		// Switches the stored user back to GUEST after a successful request.
		PushServiceInfo delInfo = (PushServiceInfo) obj;
		String psid = delInfo.getPsid();

		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if(delInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}

		// The URL comes only from the object; the stored RECEIVER_SERVER_URL is not consulted
		// here.
		String auth_url_var = delInfo.getReceivertServerUrl();
		// It posts to the same endpoint regPushUser uses, sending GUEST as the user with an empty
		// phone number and group.
		String targetUrl = auth_url_var + "rcv_register_user.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		// 인증키 요청
		try {
			// A failed key fetch is only printed, as in regPushUser, and the stale mAuthKey is
			// sent.
			mAuthKey = getAuthKey(context, delInfo.getCuid(), psid, delInfo.getReceivertServerUrl(), delInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("PSID", psid);
			params.put("APP_ID", delInfo.getAppId());
			// The caller's cuid is not sent; GUEST is used in its place.
			params.put("CUID", "GUEST");
			params.put("DEVICE_ID", delInfo.getDeviceId());
			params.put("DEVICE_TYPE", delInfo.getDeviceType());
			params.put("PNSID", delInfo.getPnsid());
			params.put("PHONENUM", "");
			params.put("GROUPSEQ", "");

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초
			String ret = mPNM.post(targetUrl, params);

			checkHeader(ret, result);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(ret).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");

			// 성공일 경우 등록된 사용자 아이디를 GUEST로 되돌린다.
			if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				// Success records GUEST as the stored CUID and the date under key "0".
				DateUtils dutil = new DateUtils();
				PushUtils.setStringToStorage("CUID", "GUEST", context);
				PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
				PushUtils.setStringToStorage("0", dutil.getCurrentTime2().substring(0, 8), context);
			} else {
				// Here the server code is trimmed before storing, unlike most failure branches.
				result.put("RESULT_CODE", HEADER.get("RESULT_CODE").getAsString().trim());
				result.put("RESULT_MSG", HEADER.get("RESULT_BODY").getAsString());
			}
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}
		return result;
	}

	/**
	 * 푸시메시지 수신 확인
	 * @param context
	 * @param obj ReadMessageInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> sentMsgAck(Context context, Object obj) {
		// obj must be a ReadMessageInfo; the acknowledgement is sent without an AUTHKEY parameter.
		ReadMessageInfo sentAckInfo = (ReadMessageInfo) obj;
		
		// Stored URL first, object URL as the default.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, sentAckInfo.getReceivertServerUrl());
		String targetUrl = auth_url_var + "rcv_register_sent_ack.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		Map<String, String> msgParam = new HashMap<String, String>();
		
		// A null version throws NullPointerException outside the try, reported as 600 by
		// pushServiceTask.
		if(sentAckInfo.getVersion().equals("3.6")){
			msgParam.put("SEQNO", sentAckInfo.getSeqNo());
			msgParam.put("CUID", sentAckInfo.getCuid());
			msgParam.put("APP_ID", sentAckInfo.getAppId());
			msgParam.put("PSID", sentAckInfo.getPsid());
			msgParam.put("PNSID", sentAckInfo.getPnsid());
			msgParam.put("SENDDATE", sentAckInfo.getSendDate());
			msgParam.put("SENDERCODE", sentAckInfo.getSenderCode());
			msgParam.put("MESSAGEUNIQUEKEY", sentAckInfo.getMsgUniqueKey());
			msgParam.put("STATUS_KIND", sentAckInfo.getStatus());
		}else{
			// Other versions send DB_IN and DEVICE_ID in place of MESSAGEUNIQUEKEY.
			msgParam.put("SEQNO", sentAckInfo.getSeqNo());
			msgParam.put("CUID", sentAckInfo.getCuid());
			msgParam.put("APP_ID", sentAckInfo.getAppId());
			msgParam.put("PSID", sentAckInfo.getPsid());
			msgParam.put("PNSID", sentAckInfo.getPnsid());
			msgParam.put("SENDDATE", sentAckInfo.getSendDate());
			msgParam.put("SENDERCODE", sentAckInfo.getSenderCode());
			msgParam.put("STATUS_KIND", sentAckInfo.getStatus());
			msgParam.put("DB_IN", sentAckInfo.getDbIn());
			msgParam.put("DEVICE_ID", PushUtils.getDeviceId(context));
		}
		
		try {

			PushNetworkManager mPNM = new PushNetworkManager();
			// No timeout is set for this request, unlike the others. Only IOException is caught: a
			// parse error from checkHeader propagates to pushServiceTask, which then reports 600.
			String ret = mPNM.post(targetUrl, msgParam);
			checkHeader(ret, result);

			PushLog.d(TAG, "[sentMsgAck] 수신확인 응답: " + ret);

			// On a non-"0000" header the code is the server's and the message stays "SUCCESS",
			// because checkHeader leaves RESULT_MSG alone.
			return result;

		} catch (IOException e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		}
		return result;
	}

	/**
	 * 푸시메시지 읽음 확인
	 * @param context
	 * @param obj ReadMessageInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> readMsgAck(Context context, Object obj) {
		// Read acknowledgement with the same shape as sentMsgAck, but it always sends both
		// MESSAGEUNIQUEKEY and DB_IN and has no version switch.
		ReadMessageInfo readAckInfo = (ReadMessageInfo) obj;
		
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, readAckInfo.getReceivertServerUrl());
		// Stored URL first, object URL as the default.
		String targetUrl = auth_url_var + "rcv_register_send_result.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		Map<String, String> msgParam = new HashMap<String, String>();
		msgParam.put("SEQNO", readAckInfo.getSeqNo());
		msgParam.put("CUID", readAckInfo.getCuid());
		msgParam.put("APP_ID", readAckInfo.getAppId());
		msgParam.put("PSID", readAckInfo.getPsid());
		msgParam.put("PNSID", readAckInfo.getPnsid());
		msgParam.put("SENDDATE", readAckInfo.getSendDate());
		msgParam.put("SENDERCODE", readAckInfo.getSenderCode());
		msgParam.put("MESSAGEUNIQUEKEY", readAckInfo.getMsgUniqueKey());
		msgParam.put("STATUS_KIND", readAckInfo.getStatus());
		msgParam.put("DB_IN", readAckInfo.getDbIn());
		msgParam.put("DEVICE_ID", PushUtils.getDeviceId(context));

		// Only IOException is handled here; a parse failure from checkHeader reaches
		// pushServiceTask as 600.
		try {
			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			String ret = mPNM.post(targetUrl, msgParam);
			checkHeader(ret, result);

			PushLog.d(TAG, "[readMsgAck] 읽음확인 응답: " + ret);

			// A server rejection keeps the preset "SUCCESS" message next to the server's code.
			return result;

		} catch (IOException e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		}
		return result;
	}

	/**
	 * 메시지를 발송한다.
	 * @param context
	 * @param obj SendMessageInfo
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> sendMsg(Context context, Object obj) {
		SendMessageInfo messageInfo = (SendMessageInfo) obj;
		// Uses the object's URL directly, without the stored RECEIVER_SERVER_URL.
		String targetUrl = messageInfo.getReceivertServerUrl() + "rcv_register_message.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		String psid = messageInfo.getPsid();
		// An empty PSID is filled from storage for the matching push type.
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (messageInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}

		// 인증키 요청
		try {
			// This key failure returns 600, not 400, so pushServiceTask does not clear the key and
			// rerun.
			mAuthKey = getAuthKey(context, messageInfo.getCuid(), psid, messageInfo.getReceivertServerUrl(), messageInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
			return result;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey); // 인증서버에서 전달받은 인증키
			params.put("CUID", messageInfo.getCuid()); // 사용자 아이디
			params.put("PSID", psid); // PUSH SERVICE ID
			params.put("APP_ID", messageInfo.getAppId()); // 애플리케이션 ID
			// The message is URL-encoded as UTF-8; a null message throws and is reported as 600.
			params.put("MESSAGE", URLEncoder.encode(messageInfo.getMessage(), "UTF-8")); // 메시지
			params.put("SOUNDFILE", messageInfo.getSound()); // 푸시 메시지 효과음 파일
			// Badge number, DB_IN and TARGET are fixed values, not taken from the message object.
			params.put("BADGENO", "1"); // 앱 배지 번호
			params.put("PRIORITY", messageInfo.getPriority()); // 가중치
			params.put("RESERVEDDATE", messageInfo.getSendDate()); // 예약발송 시간
			params.put("TYPE", messageInfo.getType()); // 메시지 종류
			params.put("EXT", messageInfo.getExt()); // 메시지 확장 필드
			params.put("SENDERCODE", messageInfo.getSender()); // 발신자 코드
			params.put("ISPUBLICPUSH", messageInfo.getIsPublicPush()); // 공개푸시 여부
			params.put("SERVICECODE", messageInfo.getServiceCode()); // 채널 코드
			params.put("DB_IN", "Y"); // 내역 등록 여부
			params.put("TARGET", "CUID");

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초
			String ret = mPNM.post(targetUrl, params);
			// On a rejection the result carries the server code with the preset "SUCCESS" message.
			checkHeader(ret, result);

			PushLog.d(TAG, "###메세지 보내기: " + ret);
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}

		return result;
	}

	/**
	 * 서버에서 설정 정보를 조회한다.
	 * @param context
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */	

	private Map<String, String> getConfigFromServer(Context context) {
		// No default URL is given, so only the stored RECEIVER_SERVER_URL is used.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context);
		String targetUrl = auth_url_var + "rcv_comm_configuration.ctl";

		// API_TYPE selects which stored PSID is sent and which cached key is used.
		String apiType = PushUtils.getStringFromStorage("API_TYPE", context);

		// Returning null makes pushServiceTask report the defaults 200 and "" without any request.
		if (!PushUtils.isDoneRegisterService(context, apiType)) return null;

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		String psid = "";
		// An empty stored user id is sent to the auth request as GUEST.
		String cuid = PushUtils.getStringFromStorage("CUID", context);
		if(TextUtils.isEmpty(cuid)) cuid = "GUEST";

		if (apiType.equals("GCM")) {
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		} else {
			psid= PushUtils.getStringFromStorage("UPNS_PSID", context);
		}

		// 인증키 요청
		try {
			// A failed key fetch is only printed, and the config request still goes out with the
			// stale mAuthKey.
			mAuthKey = getAuthKey(context, cuid, psid, PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context), apiType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty API_TYPE is sent as "UPNS". The earlier apiType.equals call has already thrown
		// if it was null.
		String PNSIDTYPE = "UPNS";
		if( !TextUtils.isEmpty(apiType) ) {
			PNSIDTYPE = apiType;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);
		params.put("PNSID", PNSIDTYPE);

		params.put("PSID", psid);

		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("APP_ID", PushUtils.getAppId(context));

		try {
			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초
			String ret = mPNM.post(targetUrl, params);

			checkHeader(ret, result);

			JsonParser parser = new JsonParser();
			JsonObject all_element = parser.parse(ret).getAsJsonObject();
			JsonObject HEADER = all_element.getAsJsonObject("HEADER");
			// BODY is read as an object here, unlike the BODY arrays of the registration
			// responses.
			JsonObject BODY = all_element.getAsJsonObject("BODY");


			// A "0000" header is required before RECONNECT_PERIOD, KEEPALIVE_PERIOD and
			// SERVICE_STOP are read; a missing field throws and becomes 600.
			if (HEADER.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				// The app's own versionName is the VERSION stored when the server sends none.
				String myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
				long reconnect_period = BODY.get("RECONNECT_PERIOD").getAsLong();
				long keepalive_period = BODY.get("KEEPALIVE_PERIOD").getAsLong();
				String service_stop = BODY.get("SERVICE_STOP").getAsString();

				String version = myVersion;
				if(BODY.has("VERSION")){
					version = BODY.get("VERSION").getAsString();
				}

				// Trace: a server value of 5 becomes 300. It is at most 60000, so 300 is stored as
				// the keep-alive; a server value above 1000 exceeds 60000 and the stored value
				// stays 60000.
				keepalive_period = keepalive_period*60;	//분 을 sec 로 변환

				// The previous keep-alive is read before the new one is saved, so the two can be
				// compared below.
				long mqtt_time = PushUtils.getMqttKeepAliveTime(context);

				// The reconnect period is multiplied by 60000; for example, 10 is stored as
				// 600000.
				PushUtils.setLastConnInterval(reconnect_period * 60 * 1000,	context);

				// MQTT Keepalive 주기는 60000 을 넘지 않도록 한다.
				long last_period = 60 * 1000;
				if (keepalive_period <= 60 * 1000) {
					last_period = keepalive_period;
				}
				// Saved whether or not it changed; the comparison uses the value read earlier.
				PushUtils.setMqttKeepAliveTime(last_period, context);

				
				boolean updated = false;
				// A changed keep-alive triggers actionReconnect unless UPNSJobService.mConnectTask
				// is running. updated is set either way.
				if (last_period != mqtt_time) {
					// 이미 실행 중인지 점검
					if (UPNSJobService.mConnectTask == null || UPNSJobService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
						PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
						UPNSJobService.getInstance().actionReconnect(context);
					}
					// Marking the change here keeps the first-time reconnect below from firing a
					// second reconnect in the same call.
					updated = true;
				}

				//수신모듈 VERSION 정보 저장
				PushUtils.setStringToStorage("VERSION",version, context);

				//SERVICE_STOP 정보 저장
				if (TextUtils.equals(service_stop, "Y")) {
					// UPNS_STOP is stored before the stop call, and the stop is skipped while a
					// connect task is running.
					PushUtils.setBoolToStorage("UPNS_STOP", true, context);
					if (UPNSJobService.mConnectTask == null || UPNSJobService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
						PushLog.d(TAG, "########## 이곳이 실행됨 다시 STOP");
						UPNSJobService.stop();
					}
				} else {
					PushUtils.setBoolToStorage("UPNS_STOP", false, context);
				}


				// 설정을 처음 받았을 때 한번만 실행 하도록
				if( !updated && !PushUtils.getBoolFromStorage("UPNS_CONFIG", context) ) {
					// 이미 실행 중인지 점검
					if (UPNSJobService.mConnectTask == null || UPNSJobService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
						PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
						UPNSJobService.getInstance().actionReconnect(context);
					}
				}

				// Set after the checks, so the one-time reconnect above runs only on the first
				// successful config response.
				PushUtils.setBoolToStorage("UPNS_CONFIG", true, context);

			} else {
				result.put("RESULT_CODE",
						HEADER.get("RESULT_CODE").getAsString().trim());
				result.put("RESULT_MSG", HEADER.get("RESULT_BODY").getAsString());
			}
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			// Any other failure is printed and reported as 600.
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG", e.getMessage());
		}

		return result;
	}

	/**
	 *서비스의 "그룹을 등록" 한다.
	 * @param context
	 * @param obj 그룹 시퀀스 (String)
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> regGroup(Context context, Object obj) {

		// obj must be a String group sequence; a PushServiceInfo here throws ClassCastException,
		// reported as 600.
		String groupSeq = (String)obj;

		// An empty default means a missing stored URL makes the target just the endpoint name.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
		String targetUrl = auth_url_var + "rcv_register_usergroup_user.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		// The PSID and CUID come from storage only, so registration must have stored them first.
		String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
		String psid = null;
		if (apiType.equals("GCM")) {
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		} else {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
		}

		String cuid = PushUtils.getStringFromStorage("CUID", context);

		// 인증키 요청
		try {
			// On failure the 400 returned leads pushServiceTask to clear both cached keys, since
			// obj is a String, and rerun once.
			mAuthKey = getAuthKey(context, cuid, psid, auth_url_var, apiType);
		} catch (Exception e) {
			// The request is not sent when no key could be obtained.
			result.put("RESULT_CODE", "400");
			result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return result;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("CUID", cuid);
			params.put("PSID", psid);
			params.put("GROUPSEQ", groupSeq);

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초
			String ret = mPNM.post(targetUrl, params);

			// Any non-"0000" code is returned as is, with the preset "SUCCESS" message kept.
			checkHeader(ret, result);
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG" , e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			result.put("RESULT_MSG" , "그룹 등록 오류가 발생");
		}

		return result;
	}

	/**
	 *서비스의 "그룹을 해제" 한다.
	 * @param context
	 * @param obj 그룹 시퀀스 (String)
	 * @return result key(RESULT_CODE), result message(RESULT_MSG)
	 */
	private Map<String, String> unregGroup(Context context, Object obj) {
		// Mirror of regGroup against the delete endpoint, with the same storage inputs and the
		// same 400 rerun behaviour.
		String groupSeq = (String)obj;

		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
		String targetUrl = auth_url_var + "rcv_delete_usergroup_user.ctl";

		Map<String, String> result = new HashMap<String, String>();
		result.put("RESULT_CODE", "200");
		result.put("RESULT_MSG", "SUCCESS");

		String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
		String psid = null;
		if (apiType.equals("GCM")) {
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		} else {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
		}

		String cuid = PushUtils.getStringFromStorage("CUID", context);

		// 인증키 요청
		try {
			mAuthKey = getAuthKey(context, cuid, psid, auth_url_var, apiType);
		} catch (Exception e) {
			// Returns before the delete request when the key fetch fails.
			result.put("RESULT_CODE", "400");
			result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return result;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("CUID", cuid);
			params.put("PSID", psid);
			params.put("GROUPSEQ", groupSeq);

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초
			String ret = mPNM.post(targetUrl, params);

			checkHeader(ret, result);
		} catch (IOException e) {
			result.put("RESULT_CODE", "300");
			result.put("RESULT_MSG" , e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("RESULT_CODE", "600");
			// Any non-IO failure, parsing included, is reported with this fixed message instead of
			// the exception's.
			result.put("RESULT_MSG" , "사용자 그룹 해제 오류 발생");
		}

		return result;
	}

	/**
	 * 현재 사용하고 있는 인증키 값을 리턴
	 * @return
	 */
	public String getAuthKey() {
		// Returns the key from the latest fetch, which may be stale if that fetch failed.
		return mAuthKey;
	}

	/**
	 * 인증키 값을 강제로 변경한다.
	 * @param key
	 */
	public void setAuthKey(String key) {
		// The next operation that fetches a key overwrites this value, so it lasts only until
		// then.
		this.mAuthKey = key;
	}

	/**
	 * 서버에 요청한 뒤에 전달받은 파라미터의 HEADER 값을 체크한다.
	 *
	 * @param ret
	 * @param result
	 */
	private void checkHeader(String ret, Map<String, String>result) {
		// The response must be a JSON object with a HEADER holding RESULT_CODE; otherwise an
		// unchecked exception reaches the caller's catch.
		JsonParser parser = new JsonParser();
		JsonObject all_element = parser.parse(ret).getAsJsonObject();
		JsonObject HEADER = all_element.getAsJsonObject("HEADER");

		// Trace: " 0000 " trims to "0000" and becomes "200"; "40100" is stored unchanged.
		String ret_code = HEADER.get("RESULT_CODE").getAsString().trim();
		// RESULT_MSG is never touched here, so callers must set the message themselves on failure.
		result.put("RESULT_CODE",	HEADER.get("RESULT_CODE").getAsString().trim());

		// Translates the server's success code into the "200" that pushServiceTask and the callers
		// test for.
		if (ret_code.equals("0000")) {
			result.put("RESULT_CODE", "200");
		}
	}


	/**
	 * 현재 앱이 살아 있는지 푸시서버로 보고한다.
	 */
	private void checkAppAlive(Context context) {
		// A null API_TYPE throws NullPointerException here, outside any try.
		String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
		String alive_update_date = "";
		if (apiType.equals("GCM")) {
			alive_update_date = "GCM_APPALIVE_UPDATE";
		} else {
			alive_update_date = "UPNS_APPALIVE_UPDATE";
		}

		// 최근에 이미 submit된 적이 있으면 return
		if (!PushUtils.getIsAppAliveUpdateTime(context, alive_update_date))
			return;

		// Reached only when PushUtils says an update is due for this push type.
		String auth_url_var = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
		String targetUrl = auth_url_var + "rcv_appAlive.ctl";
		String psid = null;

		if (apiType.equals("GCM")) {
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		} else {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
		}

		String cuid = PushUtils.getStringFromStorage("CUID", context);

		// 인증키 요청
		try {
			// A failed key fetch is only logged, and the report is still sent with the previous
			// mAuthKey.
			mAuthKey = getAuthKey(context, cuid, psid, auth_url_var, apiType);
		} catch (Exception e) {
			PushLog.e("checkAppAlive", "[checkAppAlive] 인증키 오류");
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("APP_ID", PushUtils.getAppId(context));
			params.put("PSID", psid);
			params.put("CUID", cuid);
			params.put("DEVICE_ID", PushUtils.getDeviceId(context));
			params.put("PNSID", apiType);

			PushNetworkManager mPNM = new PushNetworkManager();
			mPNM.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 1000 * 10) ); // 10초

			// The response is only logged; its result code is not checked.
			String ret = mPNM.post(targetUrl, params);
			PushLog.i("checkAppAlive", "[checkAppAlive]" + ret);

			// The update time is recorded after any post that returns without throwing, whatever
			// the server answered.
			PushUtils.setAppAliveUpdate(context, apiType.equals("GCM") ? "GCM_APPALIVE_UPDATE" : "UPNS_APPALIVE_UPDATE");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Invoked from onPostExecute with the final code and message, except for runs whose code is
	 * 400 or 40100.
	 */
	public abstract void taskCompleted(String resultCode, String resultMsg);

	/**
	 * None of these abstract methods is called here. The abstract regGroup and unregGroup overload
	 * the private ones, but pushServiceTask passes an Object, so its calls bind to the private
	 * versions.
	 */
	abstract public void registService(final Context context,	final PushServiceInfo servInfo);

	abstract public void updatePushServiceDate(final Context context, final PushServiceInfo servInfo);

	abstract public void checkOnService(final Context context, final PushServiceInfo servInfo);

	abstract public void unRegistService(final Context context);

	abstract public void registPushUser(final Context context,	final PushServiceInfo servInfo);

	abstract public void registServiceAndUser(final Context context,	final PushServiceInfo servInfo);
	
	abstract public void unregistPushUser(final Context context, final PushServiceInfo servInfo);

	abstract public void sendSentAck(final Context context, final ReadMessageInfo sentAckInfo);

	abstract public void sendReadAck(final Context context, final ReadMessageInfo sentAckInfo);

	abstract public void sendMessage(final Context context, final SendMessageInfo messageInfo);

	abstract public void getServerConfig(final Context context);

	abstract public void regGroup(final Context context, final String groupSeq);

	abstract public void unregGroup(final Context context, final String groupSeq);
}

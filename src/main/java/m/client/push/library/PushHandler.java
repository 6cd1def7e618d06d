/*
 * Loads push settings from an XML asset into one cached PushConfigInfo and turns the app's push
 * calls into broadcast intents for a push service. The config lives in a static field filled once
 * by initPushConfigInfo. Most methods read its push type to choose a UPNS/UPNC path or a GCM path,
 * where GCM gets its token from Firebase Instance ID on an AsyncTask thread. Each request builds a
 * PushServiceInfo, SendMessageInfo or ReadMessageInfo from stored ids (CUID, UPNS_PSID, GCM_PSID)
 * plus config URLs, then sends it with an action made of a package name and a fixed suffix. Many
 * methods read mPushConfigInfo without loading it, so initPushConfigInfo or getPushConfigInfo must
 * have succeeded first.
 */
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.utils.FileUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PushHandler {
	/**
	 * Values for sGcmRegType. registerPushService sets it to REG_SERVICE_ONLY and
	 * registerServiceAndUser sets it to REG_SERVICE_AND_USER just before a GCM registration
	 * starts. It keeps the last value set.
	 */
	public static int REG_SERVICE_ONLY = 1;
	public static int REG_SERVICE_AND_USER = 2;
	public static int sGcmRegType = REG_SERVICE_ONLY;

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static PushHandler pushHandlerInstance = null;
	/**
	 * Static, so every caller shares it. Null means the config has not been loaded yet, or the
	 * last load failed and cleared it.
	 */
	private static PushConfigInfo mPushConfigInfo = null;

	private PushHandler() {
	}

	public static PushHandler getInstance() {
		if (pushHandlerInstance == null) {
			pushHandlerInstance = new PushHandler();
		}
		return pushHandlerInstance;
	}

	/**
	 * Loads the config lazily on first use. It can still return null when the asset is missing or
	 * cannot be parsed.
	 */
	public PushConfigInfo getPushConfigInfo(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		return mPushConfigInfo;
	}
	/**
	 * Drops only the cached object, so the next load parses the asset again. Values written to
	 * PushUtils storage by an earlier load stay in place.
	 */
	public void removePushConfigInfo() {
		if (mPushConfigInfo != null) {
			mPushConfigInfo = null;
		}
	}

	public void initPushConfigInfo(Context context) {
		initPushConfigInfo(context, null);
	}

	/**
	 * Returns at once when a config is already cached. In that case bootArgs is ignored, and its
	 * custom URLs are not stored either.
	 */
	public void initPushConfigInfo(Context context, JSONObject bootArgs) {
		if (mPushConfigInfo != null) {
			return;
		}

		String upnsUrl = "";
		String receiverUrl = "";

		// When bootArgs is given, both custom keys are written even if one is absent from it. An
		// absent key writes "", which later counts as "no override" and so clears a custom URL
		// saved earlier.
		if (bootArgs != null) {
			try {
				if (bootArgs.has("CUSTOM_RECEIVER_SERVER_URL")) {
					receiverUrl = bootArgs.getString("CUSTOM_RECEIVER_SERVER_URL");
				}
				if (bootArgs.has("CUSTOM_UPNS_SERVER_URL")) {
					upnsUrl = bootArgs.getString("CUSTOM_UPNS_SERVER_URL");
				}

				PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", receiverUrl, context);
				PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", upnsUrl, context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Every failure in this block is only printed, including a missing asset, bad XML or a
		// missing required tag. On any failure mPushConfigInfo is left null, and callers that
		// read getPushType() from it fail.
		try {
			// asset 폴더에서 설정 가져오기
			String mfname = "res/Manifest.xml";
			InputStream input = null;

			// 에셋에 먼저 있는지 검사
			if (PushUtils.checkIfInAssets(context, "push_agent.xml")) {
				// A push_agent.xml asset takes precedence over res/Manifest.xml.
				mfname = "push_agent.xml";
			}
			input = context.getAssets().open(mfname);

			Document doc;
			try {
				// PACKAGE_NAME is saved before the XML is parsed, so it is already stored even if
				// parsing fails.
				PushUtils.setStringToStorage("PACKAGE_NAME", FileUtils.getPushAppId(context), context);

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = factory.newDocumentBuilder();
				doc = dBuilder.parse(new InputSource(input));
			} finally {
				// The finally closes the asset stream whether or not parse throws.
				input.close();
			}

			doc.getDocumentElement().normalize();

			// The config object is cached here, before any field is filled. If a later step
			// throws, the catch below clears it, so the next call parses again.
			mPushConfigInfo = new PushConfigInfo();
			// Every receiver element is read in turn. Where the XML has several, each one's values
			// overwrite the previous, so the last one wins.
			NodeList receiverNode = doc.getElementsByTagName("receiver");
			Element receiverElement;
			// Starts as "UPNS" and ends as the last receiver's type. With no receiver element the
			// local stays "UPNS", but the config's push type is never set.
			String push_type = "UPNS";

			for (int i = 0; i < receiverNode.getLength(); i++) {
				// android-push-type is read without a try, so it is required. A missing tag throws
				// to the outer catch and the whole config is dropped.
				receiverElement = (Element) receiverNode.item(i);

				// push_type
				push_type = receiverElement.getElementsByTagName("android-push-type").item(0).getChildNodes().item(0)
						.getNodeValue();
				mPushConfigInfo.setPushType(push_type);

				// page
				try {
					String page = receiverElement.getElementsByTagName("page").item(0).getChildNodes().item(0).getNodeValue();

					// drop off the front "/" character
					if (page.startsWith("/")) {
						// Strips one leading slash, e.g. "/index.html" becomes "index.html" and
						// "//a" becomes "/a".
						page = page.substring(1, page.length());
					}

					mPushConfigInfo.setPushPage(page);
				} catch (Exception pe) {
					// Manifest.xml에 page관련 태그가 없을 시에 exception
					// 발생 할 수 있음.
					PushLog.d("PushHandler", "[PushHandler] Not exist page tag.");
					// page is optional and defaults to an empty string.
					mPushConfigInfo.setPushPage("");
				}
				String serverUrl = "";
				try {
					serverUrl = receiverElement.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] Not exist server tag.");
				}
				// A non-empty CUSTOM_RECEIVER_SERVER_URL from storage replaces the server tag, so
				// boot arguments win over the XML.
				if (!PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context, "").equals("")) {
					serverUrl = PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context);
				}

				// make sure the server will always end with the "/" character
				if (!serverUrl.endsWith("/")) {
					serverUrl += "/";
				}

				mPushConfigInfo.setReceiverServerUrl(serverUrl);
				PushUtils.setStringToStorage("RECEIVER_SERVER_URL", serverUrl, context);

				// Read timeout interval
				NodeList timeoutNode = receiverElement.getElementsByTagName("timeout");
				// timeout is optional. If present it must be an integer string: text such as "10s"
				// makes parseInt throw, which reaches the outer catch and drops the config.
				if (timeoutNode != null && timeoutNode.item(0) != null) {
					String timeout = timeoutNode.item(0).getChildNodes().item(0).getNodeValue();
					mPushConfigInfo.setTimeout(timeout);
					PushUtils.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(timeout), context);
				}

				NodeList logNode = receiverElement.getElementsByTagName("log");
				// The log level is forced to ALL each time. The debug switch changes only when a
				// log tag exists: "y" in any case turns it on, any other text turns it off.
				PushLog.setLevel = PushLog.ALL;

				if (logNode.item(0) != null) {
					PushLog.setDebugOn(logNode.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y"));
				}

				// Fallback values for the optional tags below are device-type "mobile", version
				// "3.6", customer-code "" and policy "user".
				try {
					String type = receiverElement.getElementsByTagName("device-type").item(0).getChildNodes().item(0).getNodeValue();
					mPushConfigInfo.setDeviceType(type);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] Not exist device-type tag.");
					mPushConfigInfo.setDeviceType("mobile");
				}

				try {
					String version = receiverElement.getElementsByTagName("version").item(0).getChildNodes().item(0).getNodeValue();
					mPushConfigInfo.setVersion(version);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] Not exist version tag.");
					mPushConfigInfo.setVersion("3.6");
				}

				try {
					String ccode = receiverElement.getElementsByTagName("customer-code").item(0).getChildNodes().item(0)
							.getNodeValue();
					mPushConfigInfo.setCustomerCode(ccode);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] Not exist customer-code tag.");
					mPushConfigInfo.setCustomerCode("");
				}

				try {
					String policy = receiverElement.getElementsByTagName("policy").item(0).getChildNodes().item(0).getNodeValue();
					mPushConfigInfo.setServerPolicy(policy);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] Not exist policy tag.");
					mPushConfigInfo.setServerPolicy("user");
				}

				// gcm-sender-id is needed only for GCM, and a missing tag there drops the config.
				// The id is also copied into the static PushConstants.GCM_SENDER_ID.
				if (push_type.equals("GCM")) {
					String sender_id = receiverElement.getElementsByTagName("gcm-sender-id").item(0).getChildNodes().item(0)
							.getNodeValue();
					mPushConfigInfo.setGcmSenderId(sender_id);
					PushConstants.GCM_SENDER_ID = sender_id;
				}

				// The flag records whether the indexes came from the XML (true) or from the
				// built-in fallback string below (false).
				try {
					String indexes = receiverElement.getElementsByTagName("security-indexes").item(0).getChildNodes().item(0)
							.getNodeValue();
					mPushConfigInfo.setSecurityIndexes(indexes);
					mPushConfigInfo.setIsSecurityIndexes(true);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "[PushHandler] security-indexes");
					mPushConfigInfo
							.setSecurityIndexes("0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694");
					mPushConfigInfo.setIsSecurityIndexes(false);
				}

				try {
					String useCheck = receiverElement.getElementsByTagName("use-phone_number").item(0).getChildNodes()
							.item(0).getNodeValue();
					// Only "y" in any case enables phone-number use. Other text disables it, and a
					// missing tag enables it.
					boolean temp = useCheck.toLowerCase().equals("y") ? true : false;
					PushUtils.setUsePhoneNumber(context, temp);
				} catch (Exception pe) {
					PushLog.e("PushHandler", "[PushHandler] Not exist use-phone_number tag.");
					PushUtils.setUsePhoneNumber(context, true);
				}

				// 레지스터 실패시 재시도 횟수
				try {
					// The retry count is stored as the raw tag text. When the tag is missing,
					// PushConstants.MAX_ATTEMPTS keeps whatever value it already had.
					PushConstants.MAX_ATTEMPTS = receiverElement.getElementsByTagName("retry-regist-count").item(0).getChildNodes()
							.item(0).getNodeValue();
					PushLog.d("PushHandler", "retry-regist-count: " + PushConstants.MAX_ATTEMPTS);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "Not exist retry-regist-count tag. retry-regist-count: " + PushConstants.MAX_ATTEMPTS);
				}

				try {
					String useReceivePermission = receiverElement.getElementsByTagName("use-permission").item(0).getChildNodes()
							.item(0).getNodeValue();
					// Only "Y" in any case enables the receive permission. Any other value, or a
					// missing tag, disables it.
					mPushConfigInfo.setUsePermission("Y".equalsIgnoreCase(useReceivePermission));
					PushLog.d("PushHandler", "useReceivePermission: " + useReceivePermission);
				} catch (Exception pe) {
					PushLog.d("PushHandler", "use-permission tag default setting. useReceivePermission: N");
					mPushConfigInfo.setUsePermission(false);
				}
			}

			// The upns section is read only when the last receiver's push type is UPNS or UPNC.
			// For GCM the UPNS fields stay unset.
			if (push_type.equals("UPNS") || push_type.equals("UPNC")) {
				NodeList upnsNode = doc.getElementsByTagName("upns");
				Element upnsElement;

				for (int i = 0; i < upnsNode.getLength(); i++) {
					upnsElement = (Element) upnsNode.item(i);

					if (upnsElement == null) {
						continue;
					}

					NodeList upnsService = upnsElement.getElementsByTagName("agent-service-type");
					// getElementsByTagName returns a list, empty if nothing matches. A missing
					// agent-service-type makes item(0) null, the chain throws and the outer catch
					// drops the config.
					if (upnsService != null) {
						mPushConfigInfo.setUpnsServiceType(upnsService.item(0).getChildNodes().item(0).getNodeValue());
					}
					// The apk name, package name and class path are read only in "agent" mode.
					// getReceivedPackageName later routes UPNS intents to that agent package.
					if ("agent".equals(mPushConfigInfo.getUpnsServiceType())) {
						NodeList upnsAppname = upnsElement.getElementsByTagName("agent-apk-name");
						if (upnsAppname != null) {
							mPushConfigInfo.setAgentApkName(upnsAppname.item(0).getChildNodes().item(0).getNodeValue());
						}
						NodeList upnsPkgname = upnsElement.getElementsByTagName("agent-package-name");
						if (upnsPkgname != null) {
							mPushConfigInfo.setAgentPackageName(upnsPkgname.item(0).getChildNodes().item(0).getNodeValue());
						}
						NodeList upnsPath = upnsElement.getElementsByTagName("agent-classpath");
						if (upnsPath != null) {
							mPushConfigInfo.setUpnsClassPath(upnsPath.item(0).getChildNodes().item(0).getNodeValue());
						}
					}

					// Checks the stored config type rather than the local push_type. After the
					// receiver loop both hold the same value.
					if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
						String serverUrl = "";
						try {
							serverUrl = upnsElement.getElementsByTagName("agent-server-url").item(0).getChildNodes().item(0).getNodeValue();
						} catch (Exception pe) {
							PushLog.d("PushHandler", "[PushHandler] not exist agent-server-url tag.");
						}
						// A non-empty CUSTOM_UPNS_SERVER_URL overrides agent-server-url. Unlike
						// the receiver URL, no trailing slash is added here.
						if (!PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context, "").equals("")) {
							serverUrl = PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context);
						}
						mPushConfigInfo.setUpnsServerUrl(serverUrl);
						PushUtils.setStringToStorage("UPNS_SERVER_URL", serverUrl, context);

						// agent-restart-interval has no try of its own, so it is required in
						// UPNS/UPNC mode. It is kept as a string both in the config and in
						// storage.
						String upns_restart = upnsElement.getElementsByTagName("agent-restart-interval").item(0).getChildNodes().item(0)
								.getNodeValue();
						mPushConfigInfo.setUpnsRestartInterval(upns_restart);
						PushUtils.setStringToStorage("RESTART_INTERVAL", upns_restart, context);

						// Writes a fixed wait of 10 each time a UPNS/UPNC config loads, replacing
						// any value set earlier through PushUtils.
						PushUtils.setMqttKeepAliveWaitSecs(10L, context);

						// agent-receive-confirm is optional. When it is absent, the config field
						// and the KEY_RECEIVE_CONFIRM_TYPE entry in storage are left untouched.
						NodeList receiveConfirmType = upnsElement.getElementsByTagName("agent-receive-confirm");
						if (receiveConfirmType != null) {
							if (receiveConfirmType.item(0) != null) {
								String confirm = receiveConfirmType.item(0).getChildNodes().item(0).getNodeValue();
								mPushConfigInfo.setReceiveConfirmType(confirm);
								PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", confirm, context);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared so that getPushConfigInfo and the other lazy loaders try the parse again on
			// their next call.
			mPushConfigInfo = null;
		}
	}

	/**
	 * Acts only for UPNS/UPNC, and a GCM config makes this a no-op. If loading fails,
	 * mPushConfigInfo stays null and the type check throws NullPointerException.
	 */
	public void startPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			// The action is the app's own package plus ".START_PUSHSERVICE", with the whole config
			// attached under "push_config_info".
			Intent intent = new Intent(context.getPackageName() + ".START_PUSHSERVICE");
			intent.putExtra("push_config_info", mPushConfigInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Same rules as startPushService, but no config is attached to the stop broadcast.
	 */
	public void stopPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Registers a user with the given cuid and cname without loading the config, so it must
	 * already be loaded. The psid comes from UPNS_PSID for UPNS/UPNC and from GCM_PSID for GCM.
	 */
	public void registPushUser(Context context, String cuid, String cname) {
		PushServiceInfo pushServiceInfo = new PushServiceInfo();

		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setCuid(cuid);
		pushServiceInfo.setCname(cname);
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		Intent intent = null;

		// UPNS and UPNC share the ".UPNS_REG_USER" action and differ only in the pnsid they carry.
		if (mPushConfigInfo.getPushType().equals("UPNS")) {
			pushServiceInfo.setPnsid("UPNS");

			PushLog.d("PushHandler", "[PushHandler] psid" + PushUtils.getStringFromStorage("UPNS_PSID", context));
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".UPNS_REG_USER");
		} else if (mPushConfigInfo.getPushType().equals("UPNC")) {
			pushServiceInfo.setPnsid("UPNC");

			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".UPNS_REG_USER");
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			pushServiceInfo.setPnsid("GCM");

			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

			intent = new Intent(context.getPackageName() + ".GCM_REG_USER");
		}
		// The registration data goes under the "regist_push_info" extra.
		intent.putExtra("regist_push_info", pushServiceInfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Mirrors registPushUser with the UNREG actions. The data still goes under the
	 * "regist_push_info" extra.
	 */
	public void unregistPushUser(Context context, String cuid, String cname) {
		PushServiceInfo pushServiceInfo = new PushServiceInfo();

		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setCuid(cuid);
		pushServiceInfo.setCname(cname);
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		Intent intent = null;

		if (mPushConfigInfo.getPushType().equals("UPNS")) {
			pushServiceInfo.setPnsid("UPNS");
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".UPNS_UNREG_USER");
		} else if (mPushConfigInfo.getPushType().equals("UPNC")) {
			pushServiceInfo.setPnsid("UPNC");
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".UPNS_UNREG_USER");
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			pushServiceInfo.setPnsid("GCM");
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

			intent = new Intent(context.getPackageName() + ".GCM_UNREG_USER");
		}

		intent.putExtra("regist_push_info", pushServiceInfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * GCM ID를 매니패스트에 포함해서 등록한다.로그인 계정값과 mac address같은 값을 포함하지 않아 등록이 진행된 다.
	 */
	public void registerPushService(Context context) {
		// Service-only registration: UPNS/UPNC broadcasts at once, while GCM first fetches a token
		// on a background thread.
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			registerUpnsService(context);
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			sGcmRegType = REG_SERVICE_ONLY;
			registerGcmService(context);
		}
	}

	/**
	 * @param context
	 * @param deviceId
	 *            :Device ID (STB ID)
	 */
	public void registerPushService(Context context, String deviceId) {
		// deviceId is used as the cname only on the UPNS/UPNC path. GCM ignores it and registers
		// just as the one-argument overload does.
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			registerUpnsService(context, deviceId);
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			sGcmRegType = REG_SERVICE_ONLY;
			registerGcmService(context);
		}
	}

	/**
	 * UPNS/UPNC sends a bare unregister broadcast. GCM deletes the Firebase instance ID and calls
	 * GCMReceiverService on a background thread.
	 */
	public void unregisterPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			unregisterUpnsService(context);
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			unregisterGcmService(context);
		}
	}

	/**
	 * In "inapp" mode the local push service is started first if it is not running. In "agent"
	 * mode it is not, because the agent app owns the service.
	 */
	private void registerUpnsService(Context context) {
		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			// 서비스가 시작 안된 상태면 시작시킨다.
			if (!PushUtils.isServiceRunning(context)) {
				startPushService(context);
				PushLog.d("PushHandler", "[PushHandler] registerUpnsService start pushservice!!");
			}
		}

		// The psid and cuid come from storage, so they are whatever an earlier registration or
		// setUserInfo left there.
		PushServiceInfo pushServiceInfo = new PushServiceInfo();
		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
		pushServiceInfo.setPnsid(mPushConfigInfo.getPushType());
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		pushServiceInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
		// The version is read through PushManager's config, not from mPushConfigInfo.
		pushServiceInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());
		// Only a device-type of "stb" sets the cname here. The id comes from PushUtils.getStdId,
		// then from stored STB_ID, and if both are empty no cname is set.
		if (mPushConfigInfo.getDeviceType().equals("stb")) {
			// STB 아이디가 있는지 검사. 없으면 스토리지 다시 한번 확인후 없으면 세팅 안함.
			String id = PushUtils.getStdId();
			if (TextUtils.isEmpty(id)) {
				id = PushUtils.getStringFromStorage("STB_ID", context);
			}
			if (!TextUtils.isEmpty(id)) {
				pushServiceInfo.setCname(id);
			}
		}
		// The action prefix is the agent package in "agent" mode and this app's package otherwise.
		String pack_name = getReceivedPackageName(context);

		Intent intent = new Intent(pack_name + ".UPNS_REG_PUSHSERVICE");
		intent.putExtra("regist_push_info", pushServiceInfo);

		PushLog.d("PushHandler", "[PushHandler] registerUpnsService sendBroadcast!!");

		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Same request as the other registerUpnsService overload, except that the cname comes from
	 * deviceId or the MAC address whatever the device-type.
	 */
	private void registerUpnsService(Context context, String deviceId) {
		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			// 서비스가 시작 안된 상태면 시작시킨다.
			if (!PushUtils.isServiceRunning(context)) {
				startPushService(context);
				PushLog.d("PushHandler", "[PushHandler] registerUpnsService start pushservice!!");
			}
		}

		PushServiceInfo pushServiceInfo = new PushServiceInfo();
		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
		pushServiceInfo.setPnsid(mPushConfigInfo.getPushType());
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		pushServiceInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
		pushServiceInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

		// 장치 ID가 없으면 MAC 주소를 CNAME으로 사용
		String macAdd = "";
		// Choice of cname: a non-empty deviceId, else the MAC address, else "non-macaddress" when
		// the MAC is empty or reading it throws.
		if (TextUtils.isEmpty(deviceId)) {
			try {
				macAdd = PushUtils.getStbDeviceMacAddress(context);
				if (TextUtils.isEmpty(macAdd)) {
					macAdd = "non-macaddress";
				}
			} catch (Exception e) {
				PushLog.d("PushHandler", "[PushHandler] Exception getMacAddress!!");
				macAdd = "non-macaddress";
			}
		} else {
			macAdd = deviceId;
		}

		pushServiceInfo.setCname(macAdd);

		String pack_name = getReceivedPackageName(context);

		Intent intent = new Intent(pack_name + ".UPNS_REG_PUSHSERVICE");
		intent.putExtra("regist_push_info", pushServiceInfo);

		PushLog.d("PushHandler", "[PushHandler] registerUpnsService sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Sends no payload. The receiver must already hold the registration details.
	 */
	private void unregisterUpnsService(Context context) {
		String pack_name = getReceivedPackageName(context);

		Intent intent = new Intent(pack_name + ".UPNS_UNREG_PUSHSERVICE");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Reads mPushConfigInfo directly without loading it, so the config must be cached first.
	 */
	public void registerServiceAndUser(Context context, String userId, String userName) {
		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			registerUpnsServiceAndUser(context, userId, userName);
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			sGcmRegType = REG_SERVICE_AND_USER;
			registerGcmServiceAndUser(context, userId, userName);
		}
	}

	/**
	 * Unlike the GCM version, this path does not save userId or userName to storage. It only sends
	 * them in the request.
	 */
	private void registerUpnsServiceAndUser(Context context, String userId, String userName) {
		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			// 서비스가 시작 안된 상태면 시작시킨다.
			if (!PushUtils.isServiceRunning(context)) {
				startPushService(context);
				PushLog.d("PushHandler", "[PushHandler] registerUpnsServiceAndUser start pushservice!!");
			}
		}

		PushServiceInfo pushServiceInfo = new PushServiceInfo();
		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		// cuid is the caller's userId, not the stored CUID used by registerUpnsService.
		pushServiceInfo.setCuid(userId);
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));

		pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

		pushServiceInfo.setPnsid(mPushConfigInfo.getPushType());
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		// Here the version comes from mPushConfigInfo, whereas registerUpnsService reads it
		// through PushManager.
		pushServiceInfo.setVersion(mPushConfigInfo.getVersion());

		// mac address 값을 CNAME으로 넣는다.
		String macAdd = "";
		// 이름을 직접 넣어준 경우는 그 값 사용.
		if (TextUtils.isEmpty(userName)) {
			// With no userName, the MAC address is used, with "non-macaddress" as the fallback
			// when it is empty or cannot be read.
			try {
				macAdd = PushUtils.getStbDeviceMacAddress(context);
				if (TextUtils.isEmpty(macAdd)) {
					macAdd = "non-macaddress";
				}
			} catch (Exception e) {
				PushLog.d("PushHandler", "[PushHandler] Exception getMacAddress!!");
				macAdd = "non-macaddress";
			}
		} else {
			macAdd = userName;
		}
		pushServiceInfo.setCname(macAdd);

		String pack_name = getReceivedPackageName(context);

		// ".UPNS_REG_SERVICE_AND_USER" lets the receiver register the service and the user in one
		// step.
		Intent intent = new Intent(pack_name + ".UPNS_REG_SERVICE_AND_USER");
		intent.putExtra("regist_push_info", pushServiceInfo);

		PushLog.d("PushHandler", "[PushHandler] registerUpnsService sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * E.g. agent-service-type "agent" with agent-package-name "a.b" gives "a.b". "inapp" gives
	 * context.getPackageName().
	 */
	private String getReceivedPackageName(Context context) {
		String pack_name = context.getPackageName();
		if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
			pack_name = getPushConfigInfo(context).getAgentPackageName();
		}
		return pack_name;
	}

	private void registerGcmService(final Context context) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			// Kept as a field of the task, so it stays null when the network check fails or
			// getToken throws.
			String regId = null;

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Without a network the task ends with no token, no storage write and no
					// broadcast.
					if (!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
						return null;
					}
					FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
					String projectNumber = mPushConfigInfo.getGcmSenderId();

					// Gets a token scoped to the configured sender id. It blocks, which is why it
					// runs in doInBackground.
					regId = instanceID.getToken(projectNumber, "FCM");

					// The token is saved as GCM_PSID before the broadcast, so getPushPsid already
					// returns it when the receiver runs.
					PushUtils.setStringToStorage("GCM_PSID", regId, context);

					PushLog.d("PushHandler", "[PushHandler] registerGcmService regId:: " + regId);
					PushServiceInfo pushServiceInfo = new PushServiceInfo();

					pushServiceInfo.setAppId(PushUtils.getAppId(context));
					pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
					pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					pushServiceInfo.setPsid(regId);
					pushServiceInfo.setPnsid("GCM");
					pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
					pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
					pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
					pushServiceInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());

					// The action always uses this app's package, since GCM has no agent routing.
					Intent intent = new Intent(context.getPackageName() + ".GCM_REG_PUSHSERVICE");
					intent.putExtra("regist_push_info", pushServiceInfo);
					PushUtils.sendBroadcast(context, intent);
				} catch (Exception ex) {
					// A failure is only printed, so the caller gets no signal that registration
					// did not happen.
					ex.printStackTrace();
				}
				return null;
			}
		};

		// On Honeycomb and later the task goes to the thread pool so it runs alongside other
		// AsyncTasks instead of waiting in the serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute(null, null, null);
		}
	}

	private void registerGcmServiceAndUser(final Context context, final String userId, final String userName) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			String regId = null;

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
						return null;
					}
					PushLog.d("PushHandler", "Firebase App Init");
					// Initializes Firebase for this context before FirebaseInstanceId.getInstance
					// is used. registerGcmService does not make this call.
					FirebaseApp.initializeApp(context);
					PushLog.d("PushHandler", "Firebase App Init end ");

					FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
					String projectNumber = mPushConfigInfo.getGcmSenderId();

					regId = instanceID.getToken(projectNumber, "FCM");

					PushLog.d("PushHandler", "[PushHandler] regId:: " + regId);
					// CUID, CNAME and GCM_PSID are written only after a token is obtained. On any
					// earlier failure the stored values stay as they were.
					PushUtils.setStringToStorage("CUID", userId, context);
					PushUtils.setStringToStorage("CNAME", userName, context);
					PushUtils.setStringToStorage("GCM_PSID", regId, context);

					PushServiceInfo pushServiceInfo = new PushServiceInfo();

					pushServiceInfo.setAppId(PushUtils.getAppId(context));
					pushServiceInfo.setCuid(userId);
					pushServiceInfo.setCname(userName);
					pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
					pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					pushServiceInfo.setPsid(regId);
					pushServiceInfo.setPnsid("GCM");
					pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
					pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
					pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
					pushServiceInfo.setVersion(mPushConfigInfo.getVersion());

					// The request carries userId and userName as cuid and cname, along with the
					// config version.
					Intent intent = new Intent(context.getPackageName() + ".GCM_REG_SERVICE_AND_USER");
					intent.putExtra("regist_push_info", pushServiceInfo);
					PushUtils.sendBroadcast(context, intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute(null, null, null);
		}
	}

	private void unregisterGcmService(final Context context) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Loads the config lazily because this can run without a prior load.
					if (mPushConfigInfo == null) {
						initPushConfigInfo(context);
					}
					FirebaseApp.initializeApp(context);

					FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
					// Deletes the Firebase instance ID first, which invalidates the current token.
					// The stored GCM_PSID is not cleared by this method.
					instanceID.deleteInstanceId();

					String gcmId = PushUtils.getStringFromStorage("GCM_PSID", context);

					PushServiceInfo pushServiceInfo = new PushServiceInfo();

					// A missing CUID or CNAME falls back to "GUEST".
					pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					pushServiceInfo.setAppId(PushUtils.getAppId(context));
					pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
					pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					pushServiceInfo.setPnsid("GCM");
					pushServiceInfo.setPsid(gcmId);

					// GCMReceiverService's unRegistService does the server side. Its taskCompleted
					// callback reports the result as a ".UNREG_PUSHSERVICE_COMPLETELED" broadcast
					// with RESULT and RESULT_MSG extras.
					new GCMReceiverService() {
						@Override
						public void taskCompleted(String resultCode, String resultMsg) {
							PushLog.d("unregisterGcmService", "[PushHandler] task Completed! resultCode : " + resultCode);

							Intent intent = new Intent(context.getPackageName() + ".UNREG_PUSHSERVICE_COMPLETELED");
							intent.putExtra("RESULT", resultCode);
							intent.putExtra("RESULT_MSG", resultMsg);
							PushUtils.sendBroadcast(context, intent);
						}
					}.unRegistService(context);
				} catch (IOException ex) {
					// Only IOException is caught here, so any other exception from this block
					// leaves doInBackground.
					ex.printStackTrace();
				}
				return null;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute(null, null, null);
		}
	}

	/**
	 * Send Push Message to User(s).
	 */
	public void sendPushMessage(Context context, String toId, String toName, String msg, String sound, String sendDate, String pageCode,
			String senderId, String eParam, String priority, String counting, String servicecode) {
		// UPNS and UPNC take the first branch. Every other push type, not only "GCM", takes the
		// GCM branch.
		if (mPushConfigInfo.getPushType().equals("UPNS") || mPushConfigInfo.getPushType().equals("UPNC")) {
			SendMessageInfo sendMessageInfo = new SendMessageInfo();
			sendMessageInfo.setCuid(toId);
			sendMessageInfo.setAppId(PushUtils.getAppId(context));
			sendMessageInfo.setMessage(msg);
			sendMessageInfo.setSound(sound);
			sendMessageInfo.setSendDate(sendDate);
			sendMessageInfo.setType(pageCode);
			sendMessageInfo.setSender(senderId);
			sendMessageInfo.setExt(eParam);
			sendMessageInfo.setPriority(priority);
			sendMessageInfo.setIsPublicPush(counting);
			sendMessageInfo.setServiceCode(servicecode);
			// The sender's own psid is included, taken from UPNS_PSID here and from GCM_PSID in
			// the other branch.
			sendMessageInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			sendMessageInfo.setPnsid(mPushConfigInfo.getPushType());
			sendMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			sendMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
			sendMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

			// The message data goes under the "send_msg_info" extra.
			Intent intent = new Intent(context.getPackageName() + ".UPNS_SEND_MESSAGE");
			intent.putExtra("send_msg_info", sendMessageInfo);
			PushUtils.sendBroadcast(context, intent);
		} else {
			SendMessageInfo sendMessageInfo = new SendMessageInfo();
			sendMessageInfo.setCuid(toId);
			sendMessageInfo.setAppId(PushUtils.getAppId(context));
			sendMessageInfo.setMessage(msg);
			sendMessageInfo.setSound(sound);
			sendMessageInfo.setSendDate(sendDate);
			sendMessageInfo.setType(pageCode);
			sendMessageInfo.setSender(senderId);
			sendMessageInfo.setExt(eParam);
			sendMessageInfo.setPriority(priority);
			sendMessageInfo.setIsPublicPush(counting);
			sendMessageInfo.setServiceCode(servicecode);
			sendMessageInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			sendMessageInfo.setPnsid("GCM");
			sendMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			sendMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
			sendMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

			Intent intent = new Intent(context.getPackageName() + ".GCM_SEND_MESSAGE");
			intent.putExtra("send_msg_info", sendMessageInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Android push message receive confirm.
	 */
	public void pushMessageReceiveConfirm_36(Context context, String cuid, String psid, String senderCode, String msgUniqueKey, String seqNo, String sendDate) {
		// Status "2" marks a receive confirm, while the read confirms use "3". The cuid and psid
		// parameters are not used: both values come from storage.
		if (mPushConfigInfo.getPushType().equals("GCM")) {
			// GCM일 경우.
			ReadMessageInfo readMessageInfo = new ReadMessageInfo();
			readMessageInfo.setAppId(PushUtils.getAppId(context));
			readMessageInfo.setStatus("2");
			readMessageInfo.setSeqNo(seqNo);
			readMessageInfo.setSenderCode(senderCode);
			readMessageInfo.setSendDate(sendDate);
			readMessageInfo.setMsgUniqueKey(msgUniqueKey);

			// GCM_PSID and CUID come from storage, so they reflect the last registration or
			// setUserInfo.
			readMessageInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			readMessageInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
			readMessageInfo.setPnsid("GCM");

			readMessageInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

			Intent intent = new Intent(context.getPackageName() + ".GCM_RECEIVE_CONFIRM");
			intent.putExtra("receive_msg_info", readMessageInfo);
			PushUtils.sendBroadcast(context, intent);
		} else {
			// GCM이외의 처리 (UPNC, UPNS)
			ReadMessageInfo readMessageInfo = new ReadMessageInfo();
			// Any non-GCM type lands here, including UPNC and types the config never set.
			readMessageInfo.setAppId(PushUtils.getAppId(context));
			readMessageInfo.setStatus("2");
			readMessageInfo.setSeqNo(seqNo);
			readMessageInfo.setSenderCode(senderCode);
			readMessageInfo.setSendDate(sendDate);
			readMessageInfo.setMsgUniqueKey(msgUniqueKey);

			readMessageInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			readMessageInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
			readMessageInfo.setPnsid("UPNS"); // "UPNC"였어도 "UPNS" 처리해서 호출하도록한다.

			readMessageInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

			// The action always uses this app's package, even in "agent" mode, unlike the read
			// confirms.
			Intent intent = new Intent(context.getPackageName() + ".UPNS_RECEIVE_CONFIRM");
			intent.putExtra("receive_msg_info", readMessageInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Same as pushMessageReceiveConfirm_36, except it carries dbIn instead of msgUniqueKey.
	 */
	public void pushMessageReceiveConfirm_37(Context context, String cuid, String psid, String senderCode, String seqNo, String sendDate, String dbIn) {
		if (mPushConfigInfo.getPushType().equals("GCM")) {
			// GCM일 경우.
			ReadMessageInfo readMessageInfo = new ReadMessageInfo();
			readMessageInfo.setAppId(PushUtils.getAppId(context));
			readMessageInfo.setStatus("2");
			readMessageInfo.setSeqNo(seqNo);
			readMessageInfo.setSenderCode(senderCode);
			readMessageInfo.setSendDate(sendDate);
			// dbIn is passed through unchanged from the caller.
			readMessageInfo.setDbIn(dbIn);

			readMessageInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			readMessageInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
			readMessageInfo.setPnsid("GCM");

			readMessageInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

			Intent intent = new Intent(context.getPackageName() + ".GCM_RECEIVE_CONFIRM");
			intent.putExtra("receive_msg_info", readMessageInfo);
			PushUtils.sendBroadcast(context, intent);

		} else {
			// GCM이외의 처리 (UPNC, UPNS)
			ReadMessageInfo readMessageInfo = new ReadMessageInfo();
			readMessageInfo.setAppId(PushUtils.getAppId(context));
			readMessageInfo.setStatus("2");
			readMessageInfo.setSeqNo(seqNo);//SEQNO
			readMessageInfo.setSenderCode(senderCode);
			readMessageInfo.setSendDate(sendDate);
			readMessageInfo.setDbIn(dbIn);

			readMessageInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			readMessageInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
			readMessageInfo.setPnsid("UPNS"); // "UPNC"였어도 "UPNS" 처리해서 호출하도록한다.

			readMessageInfo.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

			Intent intent = new Intent(context.getPackageName() + ".UPNS_RECEIVE_CONFIRM");
			intent.putExtra("receive_msg_info", readMessageInfo);
			PushUtils.sendBroadcast(context, intent);

		}

	}

	/**
	 * A read confirm with status "3". Unlike the receive confirms, it uses the caller's cuid and
	 * psid as given.
	 */
	public void pushMessageReadConfirm_36(Context context, String cuid, String psid, String senderCode, String msgUniqueKey, String seqNo, String sendDate) {
		ReadMessageInfo readMessageInfo = new ReadMessageInfo();

		readMessageInfo.setCuid(cuid);
		readMessageInfo.setPsid(psid);
		readMessageInfo.setMsgUniqueKey(msgUniqueKey);
		readMessageInfo.setSeqNo(seqNo);
		readMessageInfo.setAppId(PushUtils.getAppId(context));
		readMessageInfo.setSenderCode(senderCode);
		readMessageInfo.setSendDate(sendDate);
		readMessageInfo.setStatus("3");
		readMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		readMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		readMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		Intent intent = null;
		// UPNS and UPNC go to the agent package in "agent" mode, through getReceivedPackageName.
		// GCM always goes to this app's package.
		if (mPushConfigInfo.getPushType().equals("UPNS")) {
			readMessageInfo.setPnsid("UPNS");
			String pack_name = getReceivedPackageName(context);

			intent = new Intent(pack_name + ".UPNS_READ_CONFIRM");
		} else if (mPushConfigInfo.getPushType().equals("UPNC")) {
			readMessageInfo.setPnsid("UPNC");
			String pack_name = getReceivedPackageName(context);

			intent = new Intent(pack_name + ".UPNS_READ_CONFIRM");
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			readMessageInfo.setPnsid("GCM");

			intent = new Intent(context.getPackageName() + ".GCM_READ_CONFIRM");
		}

		// The confirm data goes under the "read_msg_info" extra.
		intent.putExtra("read_msg_info", readMessageInfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Same as pushMessageReadConfirm_36, except it carries dbIn instead of msgUniqueKey.
	 */
	public void pushMessageReadConfirm_37(Context context, String cuid, String psid, String senderCode, String seqNo, String sendDate, String dbIn) {
		ReadMessageInfo readMessageInfo = new ReadMessageInfo();

		readMessageInfo.setCuid(cuid);
		readMessageInfo.setPsid(psid);
		readMessageInfo.setSeqNo(seqNo);
		readMessageInfo.setAppId(PushUtils.getAppId(context));
		readMessageInfo.setSenderCode(senderCode);
		readMessageInfo.setSendDate(sendDate);
		readMessageInfo.setDbIn(dbIn);
		readMessageInfo.setStatus("3");
		readMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		readMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		readMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		Intent intent = null;
		if (mPushConfigInfo.getPushType().equals("UPNS")) {
			readMessageInfo.setPnsid("UPNS");
			String pack_name = getReceivedPackageName(context);

			intent = new Intent(pack_name + ".UPNS_READ_CONFIRM");
		} else if (mPushConfigInfo.getPushType().equals("UPNC")) {
			readMessageInfo.setPnsid("UPNC");
			String pack_name = getReceivedPackageName(context);

			intent = new Intent(pack_name + ".UPNS_READ_CONFIRM");
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			readMessageInfo.setPnsid("GCM");

			intent = new Intent(context.getPackageName() + ".GCM_READ_CONFIRM");
		}

		intent.putExtra("read_msg_info", readMessageInfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Only stores the interval through PushUtils. Nothing here restarts a running service.
	 */
	public void setKeepAliveInterval(Context context, long interval) {
		PushUtils.setKeepAliveTime(interval, context);
	}

	/**
	 * Stores the MQTT interval. A later UPNS config load does not touch it, because that load
	 * writes only the separate 10-second wait.
	 */
	public void setMqttKeepAliveInterval(Context context, long interval) {
		PushUtils.setMqttKeepAliveTime(interval, context);
	}

	/**
	 * Does nothing when PushUtils reports the service is running. Otherwise it starts the agent
	 * package's service in "agent" mode, or broadcasts START_PUSHSERVICE.
	 */
	public void runPushAgent(Context context) {
		if (!PushUtils.isServiceRunning(context)) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String pack_name = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(pack_name + ".START_PUSHSERVICE");
				// The intent names only an action made from the agent package name,
				// ".START_PUSHSERVICE".
				context.startService(intent);
			} else {
				startPushService(context);
			}
		}
	}

	/**
	 * In "agent" mode this stops the service matched by the agent's START_PUSHSERVICE action.
	 * Otherwise it goes through stopPushService, which broadcasts STOP_PUSHSERVICE for UPNS/UPNC.
	 */
	public void stopPushAgent(Context context) {
		if (!PushUtils.isServiceRunning(context)) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String pack_name = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(pack_name + ".START_PUSHSERVICE");
				context.stopService(intent);
			} else {
				stopPushService(context);
			}
		}
	}

	/**
	 * Returns GCM_PSID for GCM and UPNS_PSID for any other type. It reads mPushConfigInfo
	 * directly, so the config must be loaded.
	 */
	public String getPushPsid(Context context) {
		String psid;

		if (mPushConfigInfo.getPushType().equals("GCM")) {
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		} else {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
		}

		return psid;
	}

	public String getPushCuid(Context context) {
		String cuid = PushUtils.getStringFromStorage("CUID", context);
		return cuid;
	}

	/**
	 * Saves a callback method name under CALLBACK for later lookup through getCurrentCallback.
	 */
	public void setCurrentCallback(Context context, String methodName) {
		PushUtils.setStringToStorage("CALLBACK", methodName, context);
	}

	public String getCurrentCallback(Context context) {
		return PushUtils.getStringFromStorage("CALLBACK", context);
	}

	/**
	 * Each value overwrites its stored key. getUserInfo and several requests read them back.
	 */
	public void setUserInfo(Context context, String cuid, String cname, String phoneNum) {
		PushUtils.setStringToStorage("CUID", cuid, context);
		PushUtils.setStringToStorage("CNAME", cname, context);
		PushUtils.setStringToStorage("PHONENUM", phoneNum, context);
	}

	/**
	 * Writes empty strings rather than removing the keys. unregisterGcmService's "GUEST" fallback
	 * therefore depends on how PushUtils reads an empty stored value.
	 */
	public void removeUserInfo(Context context) {
		PushUtils.setStringToStorage("CUID", "", context);
		PushUtils.setStringToStorage("CNAME", "", context);
		PushUtils.setStringToStorage("PHONENUM", "", context);
	}

	/**
	 * Builds a JSON object with CLIENT_UID, CLIENT_NAME, CLIENT_PHONENUMBER and CLIENT_PSID from
	 * storage.
	 */
	public JSONObject getUserInfo(Context context) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("CLIENT_UID", PushUtils.getStringFromStorage("CUID", context));
			jObj.put("CLIENT_NAME", PushUtils.getStringFromStorage("CNAME", context));
			jObj.put("CLIENT_PHONENUMBER", PushUtils.getStringFromStorage("PHONENUM", context));
			// getPushPsid needs the cached config, so calling this before a load fails inside the
			// try.
			jObj.put("CLIENT_PSID", getPushPsid(context));
		} catch (Exception ex) {
			// A failure is only printed, and the object is returned with whatever keys were
			// already put.
			ex.printStackTrace();
		}

		return jObj;
	}

	public String getPushJsonData(Context context) {
		return PushUtils.getStringFromStorage("JSON_DATA", context);
	}

	public void setPushJsonData(Context context, String jsonData) {
		PushUtils.setStringToStorage("JSON_DATA", jsonData, context);
	}

	/**
	 * Returns the strings "SUCCESS" or "FAIL" rather than a boolean. Null or "" counts as "FAIL",
	 * so after removePushJsonData the answer is "FAIL".
	 */
	public String hasPushJsonData(Context context) {
		String jsonData = PushUtils.getStringFromStorage("JSON_DATA", context);

		if (TextUtils.isEmpty(jsonData)) {
			return "FAIL";
		} else {
			return "SUCCESS";
		}
	}

	public void removePushJsonData(Context context) {
		PushUtils.setStringToStorage("JSON_DATA", "", context);
	}

	/**
	 * Always uses the UPNS_REG_GROUP action with this app's package, whatever the configured push
	 * type.
	 */
	public void registerUserGroup(Context context, String groupCode) {
		Intent intent = new Intent(context.getPackageName() + ".UPNS_REG_GROUP");
		intent.putExtra("group_info", groupCode);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Same as registerUserGroup with the UPNS_UNREG_GROUP action.
	 */
	public void unregisterUserGroup(Context context, String groupCode) {
		Intent intent = new Intent(context.getPackageName() + ".UPNS_UNREG_GROUP");
		intent.putExtra("group_info", groupCode);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Compares a freshly fetched Firebase token with the stored GCM_PSID and reports the result to
	 * handler. The new token is not saved.
	 */
	public void isGCMTokenChanged(final Context context, final Handler handler) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			// Written on the background thread and read in onPostExecute. It stays false when an
			// IOException is caught.
			boolean isChanged = false;

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (mPushConfigInfo == null) {
						initPushConfigInfo(context);
					}
					FirebaseApp.initializeApp(context);

					FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
					// The instance ID is deleted before getToken, so the token fetched here is a
					// new one, not the cached one.
					instanceID.deleteInstanceId();

					String newGcmId = instanceID.getToken(mPushConfigInfo.getGcmSenderId(), "FCM");
					String oldGcmId = PushUtils.getStringFromStorage("GCM_PSID", context);

					PushLog.d("PushHandler", "[PushHandler] isGCMTokenChanged regId:: " + newGcmId);
					PushLog.d("PushHandler", "[PushHandler] isGCMTokenChanged oldRegId:: " + oldGcmId);

					// Any difference counts as a change, including a stored GCM_PSID that is empty
					// or missing.
					if (!newGcmId.equals(oldGcmId)) {
						isChanged = true;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String value) {
				// onPostExecute runs on the main thread. handler gets what=1 with obj Integer 0
				// when the token changed, and what=2 otherwise, including after a caught
				// IOException.
				if (isChanged) {
					// 토큰값 변경.
					Message msg = handler.obtainMessage(1, 0);
					handler.sendMessage(msg);
				} else {
					// 토큰값 유지.
					Message msg = handler.obtainMessage(2, 0);
					handler.sendMessage(msg);
				}
			}
		};

		// Same executor choice as the other tasks: thread pool on Honeycomb and later, serial
		// execute before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute(null, null, null);
		}

	}
}

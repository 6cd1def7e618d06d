/*
 * Bridges calls from the WebView's JavaScript to Android features: Wi-Fi scanning and joining,
 * connectivity checks, a progress popup, device identifiers, a VoIP call service, push-token
 * registration, BLE door control, alarm sound with vibration, config storage and an MQTT service.
 * Results go back to the page either as return values or as "javascript:" URLs loaded on the UI
 * thread. VoIP setup is a chain of HTTP POSTs in which each response listener starts the next
 * step: create the user id, query the name server, delete then re-add the push token, then start
 * CallService. Stopping runs a shorter chain that ends by calling a stored JavaScript callback.
 * The "call_info" SharedPreferences file carries ids, server addresses, the push token and the
 * network_state flag between these steps.
 */
package com.landario.smartone.implementation;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.mobile.cctv.CctvActivity;
import com.landario.mobile.clog.CLogActivity;
import com.landario.mobile.http.FcmManager;
import com.landario.mobile.http.HttpRequestJSON;
import com.landario.mobile.http.HttpRequestListener;
import com.landario.smartone.Log;
import com.landario.smartone.MqttMessageService;
import com.landario.smartone.PermissionActivity;
import com.landario.smartone.PermissionCheck;
import com.landario.smartone.R;
import com.landario.smartone.ble.BLEManager;
import com.landario.smartone.ble.BleManualOpen;
import com.landario.smartone.ble.Utils;
import com.landario.smartone.receiver.PushActionReceiver;
import com.landario.smartone.ui.popup.PopupProgress;

import java.util.List;
import java.util.UUID;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.utils.PushUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * callerObject, webView and commHandle are not declared here, so they come from
 * InterfaceJavascript; every bridge method works through the hosting activity held in
 * callerObject.
 */
public class ExtendWNInterface extends InterfaceJavascript {

	/**
	 * At most one popup is tracked at a time; null means none is open, and exWNStopProgressDialog
	 * sets it back to null so the next start builds a fresh popup.
	 */
	public PopupProgress mProgressDialog = null;

	/**
	 * Shared by the Wi-Fi methods and mReceiver, which reads scan results from it, so
	 * exWNWifiEnable or exWNWifiList must have set it before a scan-results broadcast reaches the
	 * receiver.
	 */
	WifiManager mWifiManager = null;

	public ExtendWNInterface( AbstractActivity activity,
			WebView webView ) {
		super( activity, webView );
	}

	/**
	 * 인터페이스 테스트 인터페이스
	 * 
	 * @param str
	 * @return String
	 */
	public String exWNTestReturnString( String str ) {
		return "I received [" + str + "]";
	}

	/**
	 * WebView 의 onPageStarted에서 호출되는 함수( setWebViewClient 함수의 overriding된 함수를 확장하기 위한 함수 )
	 * 
	 * @param view
	 * @param url
	 * @param favicon
	 */
	public void onExtendPageStarted( WebView view, String url, Bitmap favicon ) {
		Log.i();
	}

	/**
	 * WebView 의 onPageFinished에서 호출되는 함수( setWebViewClient 함수의 overriding된 함수를 확장하기 위한 함수 )
	 * 
	 * @param view
	 * @param url
	 */
	public void onExtendPageFinished( WebView view, String url ) {
		Log.i();
	}

	/**
	 * onExtendActivityResult handler( onExtendActivityResult Handler )
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onExtendActivityResult( Integer requestCode,
			Integer resultCode, Intent data ) {
		Log.i( "requestCode => [ " + requestCode + " ], resultCode => "
				+ "[ " + resultCode + " ]" );
	}

	// 국가 레벨
	public String exWNGetCountry() {
		// Reads the country code of the activity's configured locale, such as "US", not a network
		// or SIM country.
		return callerObject.getResources().getConfiguration().locale.getCountry();
	}

	public String exWNGetMacAddress() {
		// Returns the push library's device id rather than reading a hardware address.
		return PushUtils.getDeviceId( callerObject );
	}

	public void exWNStartProgressDialog( String message, String title ) {

		// The first call creates and shows a popup the user cannot cancel; later calls while it
		// exists only replace its message, passing 20000 through to setMessage.
		if ( null == mProgressDialog ) {
			mProgressDialog = new PopupProgress( callerObject, message, title );
			mProgressDialog.setCancelable( false );
			mProgressDialog.show();
		} else {
			mProgressDialog.setMessage( message, 20000 );
		}
	}

	public void exWNStopProgressDialog() {

		// Dismisses only a popup that is showing; a popup that exists but is hidden stays in the
		// field, so the next start updates its message instead of creating a new one.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.progressDismiss();
			mProgressDialog = null;
		}
	}

	public void exWNWifiEnable() {
		// Wi-Fi is switched on only when it is off; the result of setWifiEnabled is not checked.
		mWifiManager = (WifiManager) callerObject.getSystemService( Context.WIFI_SERVICE );
		if ( false == mWifiManager.isWifiEnabled() ) {
			mWifiManager.setWifiEnabled( true );
		}
	}

	public void exWNWifiList() {
		mWifiManager = (WifiManager) callerObject.getSystemService( Context.WIFI_SERVICE );
		// startScan only starts a scan; the results arrive later as a broadcast, which reaches the
		// page only after exWNWifiRegister has registered mReceiver.
		mWifiManager.startScan();
	}

	public void exWNWifiRegister() {

		// Listens for scan results and network-state changes; exWNWifiUnRegister must be paired
		// with it, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		IntentFilter mIntentFilter = new IntentFilter( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
		mIntentFilter.addAction( WifiManager.NETWORK_STATE_CHANGED_ACTION );
		callerObject.registerReceiver( mReceiver, mIntentFilter );
	}

	public void exWNWifiUnRegister() {
		callerObject.unregisterReceiver( mReceiver );
	}

	/**
	 * Turns each scan result into an object with BSSID, SSID, Security (the capabilities string),
	 * frequency and level, passes the array to the page function wifiScanList, and then starts
	 * another scan. While the receiver stays registered, scans therefore repeat one after another.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( action.equals( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) ) {

				List<ScanResult> aplist = mWifiManager.getScanResults();
				JSONArray jsonMainArray = new JSONArray();
				// A result whose fields fail to go into JSON is left out, and the loop carries on
				// with the rest.
				for ( int i = 0; i < aplist.size(); i++ ) {
					JSONObject obj = new JSONObject();
					ScanResult result = aplist.get( i );
					try {
						obj.put( "BSSID", result.BSSID.toString() );
						obj.put( "SSID", result.SSID.toString() );
						obj.put( "Security", result.capabilities.toString() );
						obj.put( "frequency", result.frequency );
						obj.put( "level", result.level );
						jsonMainArray.put( obj );
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}

				final String jsonData = jsonMainArray.toString();
				// WebView methods must run on the WebView's UI thread, so the call is posted
				// through the activity.
				callerObject.runOnUiThread( new Runnable() {
					public void run() {
						// SSIDs come from nearby access points, so the list is passed as an escaped JS string literal
						webView.loadUrl( "javascript:wifiScanList(" + JSONObject.quote( jsonData ) + ")" );
					}
				} );
				// Requesting the next scan here keeps a fresh list reaching the page until the
				// receiver is unregistered.
				mWifiManager.startScan();

			} else if ( action.equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ) {

			}
		}
	};

	/**
	 * Builds a WifiConfiguration from the page's SSID, password and security string, adds it, and
	 * enables it with disableOthers set to true. It returns true only when addNetwork gave an id
	 * and enableNetwork succeeded; an id of -1 returns false without trying to enable.
	 */
	public Boolean exWNConnectWifi( String ssid, String pwd, String scurity ) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects ASCII SSIDs and keys wrapped in double quotes, e.g. home
		// becomes "home" with the quotes included.
		wifiConfig.SSID = String.format( "\"%s\"", ssid );
		wifiConfig.status = WifiConfiguration.Status.DISABLED;
		wifiConfig.priority = 40;  // WiFi우선순위
		boolean rtn = false;

		// The branch is chosen by substring, tested in the order WEP, WPA, WPA2, OPEN; e.g.
		// "[WEP][ESS]" takes the WEP branch, and a string containing none of the four leaves only
		// SSID, status and priority set.
		if ( scurity.contains( "WEP" ) ) {

			wifiConfig.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.WPA );
			wifiConfig.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );
			wifiConfig.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.SHARED );
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP40 );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP104 );
			// The password goes in key slot 0, and wepTxKeyIndex selects that slot for sending.
			wifiConfig.wepKeys[0] = String.format( "\"%s\"", pwd );
			wifiConfig.wepTxKeyIndex = 0;

		} else if ( scurity.contains( "WPA" ) ) {

			wifiConfig.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );

			// For WPA
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
			wifiConfig.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.TKIP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );

			// preSharedKey holds the quoted passphrase, which Android hashes into the key itself.
			wifiConfig.preSharedKey = String.format( "\"%s\"", pwd );

		} else if ( scurity.contains( "WPA2" ) ) {
			wifiConfig.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );

			// For WPA2
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
			wifiConfig.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.TKIP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );

			wifiConfig.preSharedKey = String.format( "\"%s\"", pwd );

		} else if ( scurity.contains( "OPEN" ) ) {

			// KeyMgmt.NONE marks a network with no key exchange; the cipher bits set below cover
			// whatever the access point advertises.
			wifiConfig.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
			wifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.WPA );
			wifiConfig.allowedAuthAlgorithms.clear();
			wifiConfig.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP40 );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP104 );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
			wifiConfig.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );

		}

		WifiManager wifiManager = (WifiManager) callerObject.getSystemService( Context.WIFI_SERVICE );
		// addNetwork returns -1 when the configuration is rejected.
		int id = wifiManager.addNetwork( wifiConfig );
		if ( id != -1 ) {
			rtn = wifiManager.enableNetwork( id, true );
		}
		return rtn;
	}

	/**
	 * Returns the string "true" only when the Wi-Fi NetworkInfo reports connected; every other
	 * case, mobile data included, returns "false".
	 */
	public String exWNWifiCheck() {

		String rtv = "false";

		ConnectivityManager cm = (ConnectivityManager) callerObject.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo mobileNetwork = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
		NetworkInfo wifiNetwork = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

		if ( true == wifiNetwork.isConnected() ) {
			rtv = "true";
		} else if ( true == mobileNetwork.isConnected() ) {
			rtv = "false";
		}

		return rtv;
	}

	public void exWNMoveToWifiSetting() {

		// NEW_TASK lets the settings screen start as its own task.
		Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		callerObject.startActivity( intent );

	}

	public void exWNAndroidFinish() {
		// Finishes the hosting activity, which closes the page running this bridge.
		callerObject.finish();
	}
	
	public String exWNGetUUID(){
		
		// Uses the application context, so the identifier does not hold on to the activity.
		String mqttDeviceID = GetDevicesUUID(commHandle.getApplicationContext());
		Log.i( "mqttDeviceID=" + mqttDeviceID );

		return mqttDeviceID;
	}

	/**
	 * Combines the telephony device id, the SIM serial and ANDROID_ID into one UUID string, so the
	 * same three inputs always give the same result. Prefixing "" turns a null value into the text
	 * "null", which hashCode can handle. The telephony calls need the READ_PHONE_STATE permission.
	 */
	private String GetDevicesUUID( Context mContext ) {
		
		final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
		
		// The most significant 64 bits come from the ANDROID_ID hash; the least significant bits
		// put the device-id hash in the upper 32 bits and the serial hash in the lower 32.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		
		return deviceUuid.toString();
		 
	}
	
	
	public void exWNMPushStart(String uccCallUserData, String getCallUserData, String strJScallback ) {

		// Only hands the user data and the callback name to PushActionReceiver's static setters;
		// nothing is registered here.
		PushActionReceiver.setUserData( uccCallUserData, getCallUserData );
		PushActionReceiver.setCallBackName( strJScallback );
	}

	public void exWNMPushStop() {
		PushActionReceiver.unregisterPushUser(callerObject);
	}

	public void exWNSoapEMS( String serverURL, String domainID, String callID, String callerID, String calledID ) {
		Log.d();
		// Casting to MainActivity requires this bridge to be hosted by a MainActivity, otherwise a
		// ClassCastException is thrown.
		SoapNetworkManager.soapEMS( (MainActivity) callerObject, serverURL, domainID, callID, callerID, calledID );
	}

	public void exWNSoapGetEVStatusTest( String serverURL, String domainID, String callID, String callerID, String calledID, int recvType ) {
		Log.d();
		// A status query passes -1 for both elevator arguments, and recvType is passed through.
		SoapNetworkManager.soapElevator( (MainActivity) callerObject, serverURL, domainID, callID, callerID, calledID, -1, -1, recvType );
	}

	public void exWNSoapSetEvStatusEachTest( String serverURL, String domainID, String callID, String callerID, String calledID, int evNo, int evFloor, int sendType ) {
		Log.d();
		// Passes the page's elevator number and floor with sendType to request a move of one
		// elevator.
		SoapNetworkManager.soapElevator( (MainActivity) callerObject, serverURL, domainID, callID, callerID, calledID, evNo, evFloor, sendType );
	}

	public void exWNSoapSetEvStatusTest( String serverURL, String domainID, String callID, String callerID, String calledID, int evNo, int sendType ) {
		Log.d();
		SoapNetworkManager.soapElevator( (MainActivity) callerObject, serverURL, domainID, callID, callerID, calledID, -1, evNo, sendType );
	}

	//VoIP service
	 public void exWNCallServiceStart() {
	    

	        // If permissions are missing, PermissionActivity opens and nothing else happens.
	        // Otherwise it stops the SDK and any running CallService, clears network_state, copies
	        // the site config into call_info, and starts the user-id request chain.
	        Log.d();

	        if ( PermissionCheck.isGrantedPermission( callerObject ) ) {

	            // The call stack is stopped before anything else so that the setup that follows
	            // starts from a stopped SDK and service.
	            AllLinkManager.getInstance().stopService();
	            AllLinkManager.getInstance().stopSDK();

	            if ( isServiceRunningCheck( "com.landario.mobile.call.service.CallService" ) ) {
	                Intent intentCallService = new Intent( callerObject.getApplicationContext(), CallService.class );
	                callerObject.stopService( intentCallService );
	            }

	            // network_state is committed as false first, so it reads false until connectCall
	            // sets it to true at the end of the chain.
	            SharedPreferences.Editor editor = callerObject.getSharedPreferences( "call_info", 0 ).edit();
	            editor.putBoolean( "network_state", false );
	            editor.commit();

	            // These values are copied into call_info so that deleteUserId can rebuild the
	            // request later without reading the user config again.
	            String centerIp = CommonLibUtil.getUserConfigInfomation( "access_center_ip", callerObject );
	            editor.putString( "center_ip", centerIp );
	            
	            String dong = CommonLibUtil.getUserConfigInfomation( "access_dong", callerObject );
	            editor.putString( "g_dong", dong );
	            String ho = CommonLibUtil.getUserConfigInfomation( "access_ho", callerObject );
	            editor.putString( "g_ho", ho );
	            
	            String groupId = CommonLibUtil.getUserConfigInfomation( "access_centerCd", callerObject );
	            editor.putString( "g_id", groupId );
	            String uuid = CommonLibUtil.getUserConfigInfomation( "access_resourceNo", callerObject );
	            editor.putString( "g_uuid", uuid );
	            editor.commit();

	            //사용자 아이디 생성
	            httpCallUserID( "ADD", groupId, uuid, dong, ho, new HttpRequestListener() {
	                // Result codes "1" and "8" both count as success. The id passed on was written
	                // to call_info by httpCallUserID before the request was sent, so it is already
	                // there when this response arrives.
	                public void httpRequestListener( String jsonString ) {

	                    try {
	                        Log.d( "get userid... " );
	                        JSONObject jsonObject = new JSONObject( jsonString );

	                        String code = jsonObject.get( "result_code" ).toString();
	                        String msg = jsonObject.get( "result_msg" ).toString();

	                        if ( code != null && (code.equals( "1" ) || code.equals( "8" )) ) {
	                            Log.d( "아이디 생성 성공 (" + code + ")" );
	                            SharedPreferences pre = callerObject.getSharedPreferences( "call_info", 0 );
	                            getNSQuery( pre.getString( "id", "" ) );
	                        } else {

	                            Log.d( "아이디 생성 실패... " + code + " " + msg );
	                        }

	                    } catch ( Exception e ) {
	                        e.printStackTrace();
	                    }
	                }
	            } );
	        } else {
	            Intent intentTmp = new Intent( callerObject, PermissionActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	            callerObject.startActivity( intentTmp );
	        }      
	    }

	    /**
	     * Sends a user-account request with the given operationType ("ADD" from
	     * exWNCallServiceStart, "DELETE" from deleteUserId). As a side effect, it stores the login
	     * id and password in call_info before sending. The response goes to the supplied listener.
	     */
	    private void httpCallUserID(String type, String groupId, String uuid, String dong, String ho, HttpRequestListener httpRequest) {
	        Log.d( "type=" + type + ", groupId=" + groupId + ", groupUuid=" + uuid + ", dong=" + dong + ", ho=" + ho );
	        HttpRequestJSON request = new HttpRequestJSON( httpRequest );

	        JSONObject jsonObjSnd = null;
	        try {
	            jsonObjSnd = new JSONObject();
	            // This object, holding only a Content-Type entry, is passed to sendHttpPostJSON
	            // separately from the request body.
	            jsonObjSnd.put( "Content-Type", "application/json" );
	        } catch ( Exception e ) {
	            e.printStackTrace();
	        }

	        JSONObject jsonSnd = null;
	        try {
	            jsonSnd = new JSONObject();
	            jsonSnd.accumulate( "operationType", type );

	            // The login id joins the site code, this device's UUID, dong and ho, and ends in
	            // "_M"; e.g. G1, 101 and 1203 give "G1_<device uuid>_101_1203_M", with the
	            // password "1011203".
	            String location = groupId + "_" + DeviceTool.getDeviceUUID( callerObject ) + "_" + dong + "_" + ho + "_M";
	            String passwd = dong + ho;
	            Log.d( "loginId=" + location );

	            SharedPreferences pre = callerObject.getSharedPreferences( "call_info", 0 );
	            SharedPreferences.Editor editor = pre.edit();
	            editor.putString( "id", location );
	            editor.putString( "passwd", passwd );
	            editor.commit();

	            JSONObject jsonParamsSnd = new JSONObject();
	            jsonParamsSnd.accumulate( "domainID", location );
	            jsonParamsSnd.accumulate( "lastName", dong );
	            jsonParamsSnd.accumulate( "firstName", ho );
	            jsonParamsSnd.accumulate( "displayInfo", dong + "_" + ho );
	            jsonParamsSnd.accumulate( "bizGroup", groupId );
	            // The group id uses the site's resource number rather than the device UUID, and
	            // ends in "_G", so every device registered for the same dong and ho gets the same
	            // group.
	            jsonParamsSnd.accumulate( "groupID", groupId + "_" + uuid + "_" + dong + "_" + ho + "_G" );

	            // The phone number, extension, password and mail user are all the dong and ho
	            // joined together, e.g. "1011203".
	            jsonParamsSnd.accumulate( "cellPhone", dong + ho );
	            jsonParamsSnd.accumulate( "localExtension", dong + ho );
	            jsonParamsSnd.accumulate( "password", passwd );
	            jsonParamsSnd.accumulate( "position", "site_mobile" );
	            jsonParamsSnd.accumulate( "email", dong + ho + "@vendor.example" );
	            jsonParamsSnd.accumulate( "domainName", "vendor.example" );
	            jsonParamsSnd.accumulate( "networkType", "0" );
	            jsonParamsSnd.accumulate( "callwaiting", "1" );
	            jsonParamsSnd.accumulate( "anonymous", "0" );
	            jsonParamsSnd.accumulate( "displaycaller", "1" );
	            jsonParamsSnd.accumulate( "chargingType", "0" );

	            jsonSnd.accumulate( "arguments", jsonParamsSnd );
	            
	           

	        } catch ( Exception e ) {
	            e.printStackTrace();
	        }

	        
	        // The server host comes from the uc_call_ews config and is reached over HTTPS on port
	        // 8002; getNSQuery uses a different host key and port.
	        String ucServerIp = CommonLibUtil.getUserConfigInfomation( "uc_call_ews", callerObject );
	        final String serverURL = "https://" + ucServerIp + ":8002";
	String serviceURL = serverURL + "/mussel/servlet/UKeyUserAction";

	        request.sendHttpPostJSON( "POST", serviceURL, jsonObjSnd, jsonSnd );
	    }

	     /**
	      * Asks the name server (the uc_call_ns host, port 9091) for the call server address of
	      * the given id. When Result_msg is "OK", it stores Response as server_ip and calls
	      * setGCMService, which re-registers the push token. Unlike the other responses, these
	      * keys are capitalized.
	      */
	     private void getNSQuery(String id) {
	        Log.d();

	        HttpRequestJSON request = new HttpRequestJSON( new HttpRequestListener() {

	            @Override
	            public void httpRequestListener( String jsonString ) {
	                try {
	                    JSONObject jsonObject = new JSONObject( jsonString );

	                    String message = jsonObject.get( "Result_msg" ).toString();
	                    String serverIp = jsonObject.get( "Response" ).toString();

	                    Log.d( "message="+message );
	                    Log.d( "serverIp="+serverIp );
	                    // A response without either key throws JSONException, which the catch
	                    // swallows, so the chain stops without notifying the page.
	                    if ( message != null && message.equals( "OK" ) ) {
	                        Log.d( "Server ip 획득 성공 : " + serverIp );

	                        SharedPreferences pre = callerObject.getSharedPreferences( "call_info", 0 );
	                        SharedPreferences.Editor editor = pre.edit();
	                        editor.putString( "server_ip", serverIp );
	                        editor.commit();

	                        setGCMService();
	                    } else {

	                        Log.w( "아이디 생성 실패..." );
	                    }

	                } catch ( Exception e ) {
	                    e.printStackTrace();
	                }
	            }
	        } );

	        JSONObject jsonObjSnd = null;
	        try {
	            jsonObjSnd = new JSONObject();
	            jsonObjSnd.put( "Content-Type", "application/json" );
	        } catch ( Exception e ) {
	            e.printStackTrace();
	        }

	        JSONObject jsonSnd = null;
	        try {
	            jsonSnd = new JSONObject();
	            jsonSnd.accumulate( "getCSAddressByUserId", id );
	        } catch ( Exception e ) {
	            e.printStackTrace();
	        }

	        String ucServerIp = CommonLibUtil.getUserConfigInfomation( "uc_call_ns", callerObject );
	        final String serverURL = "https://" + ucServerIp + ":9091";
	String serviceURL = serverURL + "/NSQuery";

	        request.sendHttpPostJSON( "POST", serviceURL, jsonObjSnd, jsonSnd );
		}
	
	
	/**
	 * The caller id is the login id saved during call-service setup, or an empty string if setup
	 * never stored one.
	 */
	public void exWNTestOutgoingCall( String callName ) {


		SharedPreferences pre = callerObject.getSharedPreferences("call_info", 0);
		String callerID = pre.getString("id", "");

		AllLinkManager.getInstance().startCall( callName, "mobile", callerID );
	}


	/* 발신정보,알림장 버튼 함수 
	*/
	public void exWNStartCallLog() {
		// The Intent is built with the application context but started from the activity, so no
		// NEW_TASK flag is needed.
		Intent intent = new Intent(callerObject.getApplicationContext(), CLogActivity.class);
		callerObject.startActivity(intent);
	}
	
	/* 지능형CCTV 버튼 함수
	*/
	public void exWNStartCctv() {
		Intent intent = new Intent(callerObject.getApplicationContext(), CctvActivity.class);
		callerObject.startActivity(intent);
	}
	//////////////////////////////////////////// VOIP 

	// VoIP 서비스 Stop
	public void exWNCallServiceStop(String strWNcallbackId) {

		Log.i();

		if(isServiceRunningCheck("com.landario.mobile.call.service.CallService")){
			Intent intentCallService = new Intent(callerObject.getApplicationContext(), CallService.class);
			callerObject.stopService(intentCallService);
		}

		// This must be set before the request is sent, because the response listeners report
		// through it.
		mCallBackName = strWNcallbackId;

		SharedPreferences.Editor editor = callerObject.getSharedPreferences("call_info", 0).edit();
		editor.putBoolean("network_state", false);
		editor.commit();

		httpDeviceRegister("DELETE", true);
	}

	/**
	 * Holds the JavaScript function name for a pending stop; it is cleared after its first call,
	 * so each stop delivers one result.
	 */
	private String mCallBackName = null;
	//사용자 아이디 삭제
	private void deleteUserId() {
		// Sends a user DELETE built from the values exWNCallServiceStart saved. Here only code "1"
		// counts as success, and any other code or a parse error reports "false".
		SharedPreferences pre = callerObject.getSharedPreferences("call_info", 0);

		String dong = pre.getString("g_dong", "");
		String ho = pre.getString("g_ho", "");

		httpCallUserID("DELETE", pre.getString("g_id", ""), pre.getString("g_uuid", ""), dong, ho, new HttpRequestListener() {
			public void httpRequestListener(String jsonString) {
				try {

					JSONObject jsonObject = new JSONObject(jsonString);
					String code = jsonObject.get("result_code").toString();

					if (code != null && code.equals("1")) {
						Log.d("아이디 삭제 성공 (" + code + ")");
						callStopCallbackSetResult("true");
					} else {

						Log.w("아이디 삭제 실패...");
						callStopCallbackSetResult("false");
					}
				} catch (Exception e) {
					callStopCallbackSetResult("false");
					e.printStackTrace();
				}
			}
		});

		// Clearing runs as soon as the request has been handed off, without waiting for the
		// response. It removes every call_info entry, including push_token and the id and passwd
		// that httpCallUserID has just rewritten.
		SharedPreferences.Editor editor = pre.edit();
		editor.clear();
		editor.commit();

	}

	// GCM 서비스 등록
	public void exEnableCallPush() {

		// Re-runs only the token DELETE-then-ADD chain, without creating a user id or querying the
		// name server.
		setGCMService();
	}

	public void exDiableCallPush() {
		// Each call builds its own FcmManager from the application context.
		new FcmManager(callerObject.getApplicationContext()).userUnregister();
	}

	// 위에 핸들링과 DeviceInfoService 생성
	private void setGCMService() {
		// Starts the push-token chain with a DELETE whose listener then sends the ADD.
		Log.i();

			deletePushRegister();
	}

	// Token Push TCS 등록 (GCM 등록시)

	private void httpDeviceRegister(final String type, final boolean onlyDelete) {
		// Shared request to the DeviceInfoService endpoint for push-token registration. A DELETE
		// with onlyDelete false is always followed by an ADD, and a successful ADD starts the call
		// service, so setGCMService re-registers the token from scratch. A DELETE with onlyDelete
		// true (the stop) goes on to delete the user id on success and answers "false" otherwise.
		HttpRequestJSON request = new HttpRequestJSON(new HttpRequestListener() {
			@Override
			public void httpRequestListener(String jsonString) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);	
					String code = jsonObject.get("result_code").toString();
					String msg = jsonObject.get("result_msg").toString();

					if (code != null && (code.equals("1") || code.equals("8"))) {
						if (type.equals("ADD")) {
							Log.i("token register success: " + msg);
							connectCall();
						} else if(onlyDelete && type.equals("DELETE")) {
							Log.i("only delete sucess  device: ");
							deleteUserId();
							return;
						}
					} else {
						if(onlyDelete && type.equals("DELETE")){ 
							callStopCallbackSetResult("false");
							return;
						}
						Log.i("token register or delete Fail : " + msg);
					}
					
					// A DELETE with onlyDelete false reaches this point, whatever the result code,
					// and then sends an ADD.
					if(type.equals("DELETE")){
						Log.i("token delete success: " + msg);
						addPushDeiviceRegister();
					}
				} catch (Exception e) {
					if (onlyDelete && type.equals("DELETE")) {
						callStopCallbackSetResult("false");
					}
					e.printStackTrace();
				}
			}
		});

		JSONObject jsonObjSnd = null;
		try {
			jsonObjSnd = new JSONObject();
			jsonObjSnd.put("Content-Type", "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 푸시 등록에 READ_PHONE_STATE 권한 필요
		if (!PermissionCheck.checkPermission( callerObject, Manifest.permission.READ_PHONE_STATE )) {
			// Returning here sends no request, so no listener runs and the rest of the chain does
			// not happen.
			Toast.makeText( callerObject, callerObject.getString( R.string.permission_request_go_setting ), Toast.LENGTH_SHORT ).show();
			return;
		}

		JSONObject jsonSnd = null;
		try {
			jsonSnd = new JSONObject();
			jsonSnd.accumulate("operationType", type);
			
			JSONObject jsonParamsSnd = new JSONObject();
			
			SharedPreferences pre = callerObject.getSharedPreferences("call_info", 0);
			// domainId is the login id stored by httpCallUserID, and tokenId is push_token from
			// call_info; either one is an empty string if missing.
			String domainId = pre.getString("id", "");
			
			pre = callerObject.getSharedPreferences("call_info", 0);
			String tokenId = pre.getString("push_token", "");
			
			jsonParamsSnd.accumulate("domainId", domainId);
			jsonParamsSnd.accumulate("deviceId", DeviceTool.getDeviceUUID(this.callerObject) );
			jsonParamsSnd.accumulate("devType", "1");

			
			// A DELETE carries only the identity fields; any other type also describes the device
			// and includes the push token.
			if (!type.equals("DELETE")) {
				jsonParamsSnd.accumulate("devOS", "1");
				jsonParamsSnd.accumulate("devOSVer", "1.0");
				jsonParamsSnd.accumulate("devAppver", "1.0");
				jsonParamsSnd.accumulate("devModel", "android");
				jsonParamsSnd.accumulate("pushKey", tokenId);
			}
			jsonParamsSnd.accumulate("appId", "com.example.homeapp");
			jsonParamsSnd.accumulate("pushType", "GCM");
			jsonSnd.accumulate("arguments", jsonParamsSnd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String ucServerIp = CommonLibUtil.getUserConfigInfomation("uc_call_ews", callerObject);
		final String serverURL = "https://" + ucServerIp + ":8002";
        String serviceURL = serverURL + "/mussel/servlet/DeviceInfoService";

		request.sendHttpPostJSON("POST", serviceURL, jsonObjSnd, jsonSnd);
	}

	// Token Delete
	private void deletePushRegister() {
		httpDeviceRegister("DELETE", false);
	}

	// Token Register
	private void addPushDeiviceRegister() {
		httpDeviceRegister("ADD", false);
	}
	/**
	 * Calls the stored page function with the result as a double-quoted string, e.g.
	 * callback("true"). It does nothing when no stop is pending.
	 */
	private void callStopCallbackSetResult( final String result ) {
		Log.i( "callback: " + mCallBackName );
		if ( null != mCallBackName ) {
			callerObject.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					webView.loadUrl( "javascript:" + mCallBackName + "(\"" + result + "\")" );
					// The name is cleared inside the runnable, after the call, so the page is
					// called once per stop.
					mCallBackName = null;
				}
			} );
		}
	}

	/**
	 * Ends the setup chain. If any required permission is missing it only logs; otherwise it
	 * starts CallService and marks network_state true in call_info.
	 */
	private void connectCall() {

		Log.d();

		if(!PermissionCheck.checkAllPermission( callerObject )) {
			Log.e( "permission fail" );
			return;
		}

		SharedPreferences pre = callerObject.getSharedPreferences("call_info", 0);

		Intent intentCallService = new Intent(callerObject.getApplicationContext(), CallService.class);
		callerObject.startService(intentCallService);

		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean("network_state", true);
		editor.commit();
	}
	/**
	 * Compares the full class name with the class of each running service reported by
	 * ActivityManager, and returns false when none match.
	 */
	public boolean isServiceRunningCheck(String sService){
		ActivityManager manager = (ActivityManager) callerObject.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (sService.equals(runningService.service.getClassName()))
				return true;
		}
		return false;
	}

	@Override
	public void wnCBSecurityKeyboard(Intent data) {

	}

	@Override
	public boolean extendShouldOverrideKeyEvent( WebView view, KeyEvent event ) {
		// Returning false leaves every key event to the default handling.
		return false;
	}

	@Override
	public int extendShouldOverrideUrlLoading( WebView view, String url ) {
		return -1;
	}

	/**
	 * BLE Service 구동
	 */
	public void exWNStartBLEService() {
		// BLEManager is a singleton keyed to the activity, so start and stop act on the same
		// instance.
		BLEManager.getInstance( callerObject ).startBLEService();
	}

	/**
	 * BLE Service 종료
	 */
	public void exWNStopBLEService() {
		BLEManager.getInstance( callerObject ).stopBLEService();
	}

	/**
	 * BLE를 활용한 DDL 제어
	 */
	public void exWNOpenDDL( String dong, String pw, String strWNcallbackId ) {
		// The page's callback id goes to BleManualOpen, which reports the outcome; the cast
		// requires a MainActivity host.
		BleManualOpen.getInstance( (MainActivity) callerObject ).open( dong, pw, strWNcallbackId );
		
	}

	MediaPlayer mAudia = null;
	Vibrator vibe = null;

	public void exWNPlaySound() {
		// Reads the "volume_alarm" system setting, using 15000 if it is absent; only a stored 0
		// skips both the sound and the vibration.
		int sound = Settings.System.getInt( callerObject.getContentResolver(), "volume_alarm", 15000 );
		// tune모드 사운드 설정
		if ( sound != 0 ) {
			try {
				// An existing player is reset to idle so that setDataSource can be called on it
				// again.
				if ( mAudia == null )
					mAudia = new MediaPlayer();
				else
					mAudia.reset();

				if ( mAudia != null ) {
					String uri = callerObject.getPackageName();
					// Plays a packaged resource addressed by its numeric id on the ring stream,
					// looping until exWNStopSound runs.
					mAudia.setDataSource( callerObject, Uri.parse( "android.resource://" + uri + "/2131361792" ) );
					mAudia.setAudioStreamType( AudioManager.STREAM_RING );
					mAudia.setLooping( true );
					mAudia.prepare();
					mAudia.start();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			mAudia.start();
			// The pattern alternates off and on times in milliseconds: 0 off, then 1000 on, 500
			// off, 1000 on, 500 off, 1000 on and 2000 off. Repeat index 0 restarts it, so it
			// cycles every 6000 ms until it is cancelled.
			long pattern[] = { 0, 1000, 500, 1000, 500, 1000, 2000 };
			if ( vibe == null )
				vibe = (Vibrator) callerObject.getSystemService( Context.VIBRATOR_SERVICE );
			vibe.vibrate( pattern, 0 );
		}
	}

	public void exWNStopSound() {
		// The player is released and set to null, so the next exWNPlaySound builds a new one; the
		// vibrator is cancelled and dropped as well.
		if ( mAudia != null ) {
			if ( mAudia.isPlaying() ) {
				mAudia.stop();
			}
			mAudia.release();
			mAudia = null;
		}
		if ( vibe != null ) {
			vibe.cancel();
			vibe = null;
		}
	}

	/**
	 * Stores the value through Utils. The key "setModeName" also broadcasts an intent whose action
	 * is the package name plus ".setModeName", e.g. for package p the action is "p.setModeName".
	 */
	public void exWNSetConfigString( String key, String value ) {
		Log.d( "key : " + key + ", value :" + value );
		Utils.setConfigString( callerObject, key, value );

		if ( key.equals( "setModeName" ) ) {
			Intent intent = new Intent( callerObject.getPackageName() + "." + key );
			callerObject.sendBroadcast( intent );
		}
	}

	public void exWNRemoveConfigString( String key ) {
		Log.d( "key : " + key );
		Utils.removeConfigString( callerObject, key );
	}

	public String exWNGetConfigString( String key ) {
		Log.d( "key : " + key );
		return Utils.getConfigString( callerObject, key );
	}

	public void exWNSetNotiDDL() {
		BLEManager.getInstance( callerObject ).setNotification();
	}

	public void exWNCancelNotiDDL() {
		BLEManager.getInstance( callerObject ).cancelNotification();
	}

	public boolean exWNGetLogEnabled() {
		// Returns the hidden-menu log switch, which is false when it has never been set.
		SharedPreferences pref = callerObject.getSharedPreferences( "hidden_menu", Context.MODE_PRIVATE );
		return pref.getBoolean( "log_enabled", false );
	}

	/**
	 * Permission Check
	 */
	public void exCheckPermission() {
		// Started from the activity itself, so no NEW_TASK flag is needed.
		callerObject.startActivity( new Intent( callerObject, PermissionActivity.class ) );
	}

	// MQTT ADD 

	public void exWNStartMqttService(String strWNcallbackId, String mqttTopic) {
		// The first argument is stored under mqttServer and the topic under mqttTopic in
		// hidden_menu. apply updates the in-memory values at once, so reads in this process see
		// them before the disk write finishes.
		SharedPreferences pref = callerObject.getSharedPreferences("hidden_menu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mqttServer",strWNcallbackId);
        editor.putString("mqttTopic",mqttTopic);
        editor.apply();

		Intent intent = new Intent(callerObject.getApplicationContext(), MqttMessageService.class);
        
		callerObject.startService(intent);
	}

	public void exWNStopMqttService() {
		Intent intent = new Intent(callerObject.getApplicationContext(), MqttMessageService.class);
		// stopService has no effect if the service is not running.
		callerObject.stopService(intent);
	}

	public void exWNStartPushService() {
		FcmManager fcm = new FcmManager(callerObject.getApplicationContext());

		// Each call builds its own FcmManager from the application context.
		fcm.userRegister();
	}

	public void exWNStopPushService(String strWNcallbackId) {
		FcmManager fcm = new FcmManager(callerObject.getApplicationContext());
		// Unregisters through a new FcmManager; the page's callback id is not passed on.
		fcm.userUnregister();		
	}
}

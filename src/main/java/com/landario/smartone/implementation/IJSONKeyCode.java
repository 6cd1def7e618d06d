/*
 * Names the JSON keys and fixed values used to build and read device, login, scene, notification
 * and public-information messages, plus several numeric type codes. The interface holds only
 * constants, which in Java are public, static and final whether or not those modifiers are
 * written. Many constants share the same text, for example "type", "version" or "nickname", but
 * each is a separate name, so changing one leaves the others as they are. As compile-time
 * constants they are copied into the code that uses them, so a changed value takes effect only
 * after those users are recompiled.
 */
package com.landario.smartone.implementation;

public interface IJSONKeyCode {

	/**
	 * Device-manager send keys; "cgp" is also the text of RESP_CGP, and "command" also that of
	 * CGP_KEY_COMMAND.
	 */
	String SEND_DEVICE_MGR_CGP = "cgp";
	String SEND_DEVICE_MGR_COMMAND = "command";
	
	// GW Profile
	static final int R_DEVICE_TYPE_DOOR_LOCK = 1000;
	/**
	 * The device type codes in this group step by 1000, from 1000 to 7000, so each one is distinct
	 * and no other numbers belong to the group.
	 */
	static final int R_DEVICE_TYPE_METER_DEVICE = 2000;
	static final int R_DEVICE_TYPE_MEASUREMENT_SENSORS = 3000;
	static final int R_DEVICE_TYPE_DETECT_SENSORS = 4000;
	static final int R_DEVICE_TYPE_POWER_SWITCH = 5000;
	static final int R_DEVICE_TYPE_POWER_DIMMER = 6000;
	static final int R_DEVICE_TYPE_THERMOSTAT = 7000;

	/**
	 * Gateway profile response keys; "version" is the same text as RESP_LOGIN_VERSION and
	 * SEND_LOGIN_VERSION.
	 */
	static final String RESP_GW_PROFILE_VERSION = "version";
	static final String RESP_GW_PROFILE_DEVICE_LIST = "deviceList";
	
	static final String RESP_GW_PROFILE_CUR_FIRMWARE = "currentFirmware";
	static final String RESP_GW_PROFILE_CUR_HARDWARE = "currentHardware";
	static final String RESP_GW_PROFILE_LATEST_FIRMWARE = "latestFirmware";
	static final String RESP_GW_PROFILE_LATEST_HARDWARE = "latestHardware";
	
	// Status Key, Value
	static final String CGP_KEY_STATUS = "status";
	static final String CGP_KEY_COMMAND = "command";
	static final String CGP_KEY_EMERGENCY_REASON = "emergencyReason";
	
	/**
	 * Root-level names grouped with the object key; "nickname" here is the same text as both
	 * device-profile nickname keys below.
	 */
	static final String CGP_KEY_OBJ = "object";	
	static final String CGP_KEY_OBJ_R_UUID = "rootUuid";
	static final String CGP_KEY_OBJ_R_DEVICE = "rootDevice";
	static final String CGP_KEY_OBJ_R_ROOM_ID = "roomId";
	static final String CGP_KEY_OBJ_R_NICKNAME = "nickname";
	
	/**
	 * Sub-device keys; "type" has the same text as the scene trigger, scene action and login OS
	 * type keys.
	 */
	static final String CGP_KEY_OBJ_S_DEVICE = "subDevice";
	static final String CGP_KEY_OBJ_S_DEVICE_S_UUID = "subUuid";
	static final String CGP_KEY_OBJ_S_DEVICE_TYPE = "type";	
	static final String CGP_KEY_OBJ_S_DEVICE_OPTION_1 = "option1";	
	static final String CGP_KEY_OBJ_S_DEVICE_OPTION_2 = "option2";
	static final String CGP_KEY_OBJ_S_DEVICE_OPTION_3 = "option3";
	static final String CGP_KEY_OBJ_S_DEVICE_OPTION_4 = "option4";
	static final String CGP_KEY_OBJ_S_DEVICE_SUB_OPTION = "subOption";
	static final String CGP_KEY_OBJ_S_DEVICE_SORT = "sort";
	static final String CGP_KEY_OBJ_S_DEVICE_SCALE = "scale";
	static final String CGP_KEY_OBJ_S_DEVICE_PRECISION = "precision";	
	static final String CGP_KEY_OBJ_S_DEVICE_FUNC_COMMAND = "funcCommand";	
	static final String CGP_KEY_OBJ_S_DEVICE_VALUE = "value";
	
	// SubDevice Type, Option 1	
	static final String S_DEVICE_TYPE_STRING_READ_ONLY = "read";
	/**
	 * The string forms "read", "write" and "readWrite" and the int codes below are separate
	 * constants, and nothing in this interface converts between them.
	 */
	static final String S_DEVICE_TYPE_STRING_WRITE_ONLY = "write";
	static final String S_DEVICE_TYPE_STRING_READ_WRITE = "readWrite";
	
	/**
	 * Int codes 1 to 3, one for each access kind, in the same order as the three strings above.
	 */
	static final int S_DEVICE_TYPE_READ_ONLY = 1;
	static final int S_DEVICE_TYPE_WRITE_ONLY = 2;
	static final int S_DEVICE_TYPE_READ_WRITE = 3;

	// Scene Type
	static final int SCENE_TYPE_IFRUN = 0;
	/**
	 * Scene type codes 0 and 1 are the only two scene types defined here.
	 */
	static final int SCENE_TYPE_MODE = 1;

	// Switch Device Value
	static final String SWITCH_DEVICE_VALUE_OFF = "off";
	static final String SWITCH_DEVICE_VALUE_ON = "on";
	
	// Door Device Value
	static final String DOOR_DEVICE_VALUE_LOCK = "lock";
	static final String DOOR_DEVICE_VALUE_UNLOCK = "unlock";
	
	// Sensor Device Value
	static final String SENSOR_DEVICE_VALUE_UNDETECTED = "undetected";
	static final String SENSOR_DEVICE_VALUE_DETECTED = "detected";
	
	/**
	 * Fan speed codes run from 1 to 7 with no gaps. Only these constants carry an explicit public
	 * modifier, and it changes nothing because interface fields are public anyway.
	 */
	public static final int THERMOSTAT_FAN_SPEED_LOW = 1;
	public static final int THERMOSTAT_FAN_SPEED_MID = 2;
	public static final int THERMOSTAT_FAN_SPEED_HIGH = 3;
	public static final int THERMOSTAT_FAN_SPEED_CIRCULATION = 4;
	public static final int THERMOSTAT_FAN_SPEED_LEFT_RIGHT = 5;
	public static final int THERMOSTAT_FAN_SPEED_UP_DOWN = 6;
	public static final int THERMOSTAT_FAN_SPEED_QUIET = 7;
	
	//////////////////////////////////////////////////////////////////
	// 재난 재해 타이틀
	static final String EMERGENCY_REASON_GAS_EVENT = "gasEvent";
	/**
	 * Each event name here is a short prefix followed by "Event", with five numbered area entries
	 * from area1Event to area5Event.
	 */
	static final String EMERGENCY_REASON_FIRE_EVENT  = "fireEvent";
	static final String EMERGENCY_REASON_EMER_EVENT  = "emerEvent";
	static final String EMERGENCY_REASON_AREA1_EVENT  = "area1Event";
	static final String EMERGENCY_REASON_AREA2_EVENT  = "area2Event";
	static final String EMERGENCY_REASON_AREA3_EVENT  = "area3Event";
	static final String EMERGENCY_REASON_AREA4_EVENT  = "area4Event";
	static final String EMERGENCY_REASON_AREA5_EVENT  = "area5Event";
	
	//////////////////////////////////////////////////////////////////
	// Send - 장치 명령
	static final String COMMAND_SEND_ADD = "add";
	/**
	 * Send command values; "get" and "set" are plain verbs, while the compound ones use camel
	 * case, as in addCancel and removeMode.
	 */
	static final String COMMAND_SEND_ADD_CANCEL = "addCancel";	
	static final String COMMAND_SEND_REMOVE = "remove";
	static final String COMMAND_SEND_REMOVE_MODE = "removeMode";
	static final String COMMAND_SEND_SET = "set";
	static final String COMMAND_SEND_GET = "get";	
	
	// Receive - 장치 명령
	static final String COMMAND_RESPONSE_ALERT = "emergencyReport";
	/**
	 * Received command values; factoryReport and notify are kept separately under their own
	 * heading below.
	 */
	static final String COMMAND_RESPONSE_REPORT = "report";
	static final String COMMAND_RESPONSE_ADD_REPORT = "addReport";
	static final String COMMAND_RESPONSE_REMOVE_REPORT = "removeReport";
	
	// Receive - 기기추가
	static final String COMMAND_RESPONSE_FACTORY_REPORT = "factoryReport";
	static final String COMMAND_RESPONSE_NOTIFY = "notify";
	//Notify message Text
	static final String RESP_NOTIFY_STATUS_MESSAGE = "message";
	
	//////////////////////////////////////////////////////////////////
	// CallLog Array Key
	static final String RESP_CALL_LOG_ARRAY = "callLogList";	
	/**
	 * Keys for the callLogList array and its total; "time" is also the text of the scene trigger
	 * time keys.
	 */
	static final String RESP_CALL_LOG_TOTAL = "total";
	static final String RESP_CALL_LOG_DATE = "date";
	static final String RESP_CALL_LOG_TIME = "time";
	static final String RESP_CALL_LOG_STATE = "state";
	static final String RESP_CALL_LOG_PLACE = "place";
	//////////////////////////////////////////////////////////////////
	// Common Response Key
	static final String RESP_CGP = "cgp";
	static final String RESP_RESULT = "result";

	/////////////////////////////////////////////////////////////////////
	// Device add Response Key
	static final String RESP_DEVICE_ADD_COMMAND_ID = "commandId";
	
	//////////////////////////////////////////////////////////////////
	// Login Response Key
	static final String RESP_LOGIN_WP_INFO = "wpInfo";
	/**
	 * Login response keys; "androidVer" is shared with SEND_LOGIN_VERSION_ANDROID_VER, and
	 * "version" with the gateway and send-login version keys.
	 */
	static final String RESP_LOGIN_VERSION = "version";
	static final String RESP_LOGIN_MQTT_SERVER_ADDR = "mqttAddr";
	static final String RESP_LOGIN_DONG = "dong";
	static final String RESP_LOGIN_HO = "ho";
	static final String RESP_LOGIN_TOPIC = "topic";
	static final String RESP_LOGIN_CAP_ADDR = "capAddr";
	static final String RESP_LOGIN_MAC_ADDR =  "macAddr";
	static final String RESP_LOGIN_ACCESS_TOKEN = "accessToken";
	static final String RESP_LOGIN_ANDROID_VERSION = "androidVer";

	// Scene Response Key
	static final String RESP_SCENE_STATE = "enable";
	/**
	 * Most scene response keys have the same text as the scene send keys below, so
	 * RESP_SCENE_STATE and SEND_SCENE_STATE are both "enable". The id is the exception:
	 * RESP_SCENE_ID is "id", while the send side uses "sceneId".
	 */
	static final String RESP_SCENE_NAME = "name";
	static final String RESP_SCENE_TYPE = "sceneType";
	static final String RESP_SCENE_TRIGGER = "triggers";
	static final String RESP_SCENE_ACTION = "actions";
	static final String RESP_SCENE_ID = "id";
	
	// Scene Trigger Response Array Key
	static final String RESP_SCENE_TRIGGER_TYPE = "type";
	static final String RESP_SCENE_TRIGGER_TIME = "time";
	static final String RESP_SCENE_TRIGGER_FLAG = "flag";
	
	// Scene Action Response Key
	static final String RESP_SCENE_ACTION_TYPE = "type";
	static final String RESP_SCENE_ACTION_MESSAGE = "message";
	
	//////////////////////////////////////////////////////////////////
	// Scene Response Array Key
	static final String RESP_SCENE_LIST = "sceneList";
	
	// Scene Response - Set Scene 추가 완료	
	static final String RESP_SET_SCENE_ID = "sceneId";
	
	//////////////////////////////////////////////////////////////////
	// Notify Setting - Set Device Profile 수정
	// Send Device Mgr CGP
	static final String SEND_SET_DEVICE_PROFILE_UUID = "uuid";
	/**
	 * The device-profile send and response keys use the same texts, "uuid" and "nickname", in both
	 * directions.
	 */
	static final String SEND_SET_DEVICE_PROFILE_NICKNAME = "nickname";
	
	// Response - Set Device Profile 수정
	static final String RESP_SET_DEVICE_PROFILE_NICK_NAME = "nickname";
	static final String RESP_SET_DEVICE_PROFILE_UUID = "uuid";
	
	//////////////////////////////////////////////////////////////////
	// Notify Setting - Factory Resetr
	// Send Device Mgr CGP	
	static final String SEND_FACTORY_RESET_COMMAND = "factoryReset";
	
	//////////////////////////////////////////////////////////////////
	// Notify Setting - Firmware Upgrade
	// Send Device Mgr CGP
	static final String SEND_FIRMWARE_UPGRADE_HW_VER = "hwVersion";
	/**
	 * Firmware upgrade send keys; "serialNo" is also the login serial number key.
	 */
	static final String SEND_FIRMWARE_UPGRADE_SERIAL_NO = "serialNo";
	static final String SEND_FIRMWARE_UPGRADE_VERSION = "firmVersion";
	
	//////////////////////////////////////////////////////////////////
	// Login
	// Send Login CGP
	static final String SEND_LOGIN_VERSION = "version";
	static final String SEND_LOGIN_SERIAL_NO = "serialNo";
	static final String SEND_LOGIN_PASSWORD = "password";
	static final String SEND_LOGIN_REGISTRATION_ID = "registrationId";
	static final String SEND_LOGIN_API_KEY = "apiKey";
	/**
	 * SEND_LOGIN_OS_TYPE is "type", the same text as the scene and sub-device type keys.
	 */
	static final String SEND_LOGIN_OS_TYPE = "type";
	
	static final String SEND_LOGIN_OS = "os"; 
	static final String SEND_LOGIN_PUSH_INFO = "pushInformation";
	static final String SEND_LOGIN_VERSION_ANDROID_VER = "androidVer";
	static final String SEND_LOGIN_DEVICE_TYPE = "deviceType";
	
	//////////////////////////////////////////////////////////////////
	// Scene
	// Send Scene CGP
	static final String SEND_SCENE_STATE = "enable";
	static final String SEND_SCENE_NAME = "name";
	static final String SEND_SCENE_TYPE = "sceneType";
	static final String SEND_SCENE_TRIGGERS = "triggers";
	
	/**
	 * The send side names the scene id "sceneId", which matches RESP_SET_SCENE_ID rather than
	 * RESP_SCENE_ID.
	 */
	static final String SEND_SCENE_ID = "sceneId";
	static final String SEND_SCENE_ACTIONS = "actions";

	// Scene Trigger Send Array Key
	static final String SEND_SCENE_TRIGGER_FLAG = "flag";
	static final String SEND_SCENE_TRIGGER_TIME = "time";
	static final String SEND_SCENE_TRIGGER_TYPE = "type";
	
	// Scene Action Send Value Key
	static final String SEND_SCENE_ACTION_MESSAGE = "message";
	static final String SEND_SCENE_ACTION_TYPE = "type";

	//////////////////////////////////////////////////////////////////
	// Public Information
	static final String RESP_PUBLIC_WEATHER_HUMIDITY = "humidity";
	/**
	 * Public information response keys; most of their texts are short forms ending in "value" that
	 * don't spell out the constant names, so find them by constant rather than by text.
	 */
	static final String RESP_PUBLIC_WEATHER_TEMP = "temp";
	static final String RESP_PUBLIC_WEATHER_CODE = "code";
	static final String RESP_PUBLIC_HEALTH_COLD = "cvalue";
	static final String RESP_PUBLIC_LIFE_DSPLS = "dvalue";
	static final String RESP_PUBLIC_LIFE_SENSORYTEM = "svalue";
	static final String RESP_PUBLIC_LIFE_ULTRV = "uvalue";
	static final String RESP_PUBLIC_AIR_DUST = "pmvalue";
	static final String RESP_PUBLIC_AIR_O3 = "ovalue";
	static final String RESP_PUBLIC_YELLOW_DUST = "yvalue";
	static final String RESP_PUBLIC_AIR_TOTAL = "khaivalue";
	static final String RESP_PUBLIC_WOEID_LOCATION = "location";
	static final String RESP_PUBLIC_WOEID = "woeid";
	static final String RESP_PUBLIC_WOEID_INFO = "woeidinfo";	

	//////////////////////////////////////////////////////////////////
	// Room Key
	static final String ROOM_KEY_ROOM_ID = "id";
	static final String ROOM_KEY_ROOM_NAME = "name";

}

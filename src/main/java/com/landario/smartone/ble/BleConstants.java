/*
 * Shared constants for the BLE code: GATT service, characteristic and descriptor UUIDs in the
 * 128-bit Bluetooth base form, timing values, sub-command bytes, the notification id and broadcast
 * action names. The DDLSERVICE suffixes are appended to the package name by BLEManager when
 * sending and by BleServiceHandleReceiver when matching, so both sides must keep using the same
 * constant.
 */
package com.landario.smartone.ble;

public class BleConstants {
    public static final String SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_READ_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_NOTIFY_UUID = "0000ff03-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String USER_CLIENT_CHARACTERISTIC_CONFIG = "00002901-0000-1000-8000-00805f9b34fb";

    public static final long BLEJNI_PERIOD = 10L;

    public static final long SCAN_PERIOD = 1000L;
    public static final long SCAN_TIMEOUT_PERIOD = 3000L;
    /**
     * This is declared as a byte, so any new value must stay within -128..127.
     */
    public static final byte SCAN_PERIOD_ASAP = 100;
    public static final byte SUBCMD_USER_OPEN = 0x09;
    public static final byte SUBCMD_MASTER_OPEN = 0x0A;
    public static final byte SUBCMD_GUEST_OPEN = 0x0B;

    public static final String ACTION_START_BLESERVICE = "ACTION_DDL_BLESERVICE_START";
    public static final String ACTION_STOP_BLESERVICE = "ACTION_DDL_BLESERVICE_STOP";
    public static final String ACTION_RESCAN_BLESERVICE = "ACTION_DDL_BLESERVICE_RESCAN";

    /**
     * BLEManager uses this one id both to post and to cancel, so changing it affects both calls
     * together.
     */
    public static final int BLE_NOTI_ID = 654321;
    public static final int BLE_RESTART_TIME = 60;

    public static final String ACTION_START_DDLSERVICE = ".START_DDLSERVICE";
    public static final String ACTION_STOP_DDLSERVICE = ".STOP_DDLSERVICE";
    public static final String ACTION_RESCAN_DDLSERVICE = ".RESCAN_DDLSERVICE";
}

/*
 * Runs a sticky Android service that scans for BLE peripherals advertising a fixed service,
 * connects to one whose name matches configured key names, and performs a short encrypted exchange
 * through the native BleJNI library. Control passes from onStartCommand to start or reScan, then
 * to Timer tasks that run three-second scans, then to the GATT callback chain: service discovery,
 * enabling notifications, building a frame in startFirstWrite, sending it in two chunks,
 * assembling a 32-byte reply and judging it in extract. Static flags, the key-name list, the key
 * queue, the GATT handle and the read/write indices are shared by timer threads and GATT
 * callbacks. Each cycle ends with a disconnect or close and a delayed rescan.
 */
package com.landario.smartone.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.landario.pro64.BleJNI;
import com.landario.smartone.Log;
import com.landario.smartone.R;
import com.landario.smartone.ble.Utils;
import com.landario.smartone.ble.receiver.BleServiceHandleReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach this instance through LocalBinder. Most work runs on Timer threads and GATT
 * callback threads rather than the main thread, and only start, stop and reScan are synchronized
 * on the instance.
 */
public class BleBackGroundServiceDDL extends Service {

	private static final String TAG = BleBackGroundServiceDDL.class.getSimpleName();

	/**
	 * onStartCommand branches on these actions. A missing or unknown action, including the null
	 * intent delivered after a sticky restart, is handled as start.
	 */
	private static final String ACTION_DDL_BLESERVICE_START = "ACTION_DDL_BLESERVICE_START";
	private static final String ACTION_DDL_BLESERVICE_STOP = "ACTION_DDL_BLESERVICE_STOP";
	private static final String ACTION_DDL_BLESERVICE_RESCAN = "ACTION_DDL_BLESERVICE_RESCAN";

	/**
	 * The scan filter uses SERVICE_UUID on newer API levels, and displayGattServices requires this
	 * service and all three characteristics below before it continues.
	 */
	private static final String SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC_WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC_READ_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC_NOTIFY_UUID = "0000ff03-0000-1000-8000-00805f9b34fb";
	/**
	 * This is the standard Client Characteristic Configuration descriptor. Writing
	 * ENABLE_NOTIFICATION_VALUE to it turns on notifications for its characteristic.
	 */
	private static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * These are static, so the static action helpers can reach them and they outlive a single
	 * service instance in the process. Timer tasks and GATT callbacks read them.
	 */
	private static boolean mIsScanRunning = false;
	private static boolean mServiceStarted = false;
	private static Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Recreated by each scanLeDevice call. Within one scan it holds the devices already seen, so
	 * later advertisements with the same name are ignored.
	 */
	private ArrayList<BluetoothDevice> devices_;
	private Timer scanTimer;
	private AlarmManager mAlarmManager;
	private Timer mBLEScanTimer;
	private Timer mBLECheckTimer;
	private BleJNI mJniObj;
	private BluetoothDevice mScanedDevice;
	private boolean mMasterMode = false;
	/**
	 * Points to the polling thread created by startBLEJniTimer. It is replaced on every start.
	 */
	private activePro64 active_;
	/**
	 * readCount is the number of further reads of the read characteristic still to issue, taken
	 * from byte 4 of a notification. readBufferIndex is the fill position in the 32-byte
	 * readBuffer. writeBufferIndex and writeCount track progress through the outgoing chunks.
	 */
	private int readCount = 0;
	private int readBufferIndex = 0;
	private int writeBufferIndex = 0;
	private int writeCount = 0;
	/**
	 * sourBuffer_ holds the plain 32-byte frame from makeData and is kept so makeData2 can encode
	 * it again with a new key. destBuffer_ holds the native output that write() sends, readBuffer
	 * holds the assembled reply, and fKeyBuffer_ holds the 4-byte key passed to the native
	 * encoder.
	 */
	public byte[] sourBuffer_ = null;
	public byte[] destBuffer_ = null;
	public byte[] readBuffer = null;
	public byte[] fKeyBuffer_ = null;

	/**
	 * mConnectedName is the matched device name, and makeData parses it. mEKey and mSUBCommand
	 * come from the JSON key entry currently polled. mMKey is the "master" config value.
	 */
	private String mConnectedName;
	private String mDong = "";
	private String mHo = "";
	private String mEKey = "";
	private String mSUBCommand = "";
	private String mMKey = "";

	/**
	 * mEKeyNameList holds the names a scanned device must match. mEKeyValueList queues the JSON
	 * key entries for the matched name, and each attempt in makeData consumes one entry, which
	 * bounds the retries.
	 */
	private static ArrayList<String> mEKeyNameList = new ArrayList<String>();
	private static Queue<JSONObject> mEKeyValueList = new LinkedList<JSONObject>();
	private final IBinder mBinder = new LocalBinder();

	/**
	 * The native object is created lazily, at most once per service instance.
	 */
	public void initBleJNIInstance(){
		if (mJniObj == null) {
			mJniObj = new BleJNI();
			Log.d("DDL LIB Version : " + mJniObj.getLibraryVersion());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The order matters. mContext and the alarm manager must be set before
		// cancelRestartServiceAlarm, which uses both. The cancel removes any repeating restart
		// alarm left by an earlier onDestroy.
		initBleJNIInstance();
		setContext(getApplicationContext());
		setAlarmManager((AlarmManager)getSystemService(ALARM_SERVICE));
		cancelRestartServiceAlarm();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if(intent!=null) {
			action = intent.getAction();
		}
		Log.d("UPNS onStartCommand action:: "+action);

		if (ACTION_DDL_BLESERVICE_START.equals(action)) {
			start();
		} else if (ACTION_DDL_BLESERVICE_STOP.equals(action)) {
			stop();
		} else if(ACTION_DDL_BLESERVICE_RESCAN.equals(action)){
			reScan();
		} else {
			start();
		}
		// With START_STICKY the system may recreate the service with a null intent, which reaches
		// the default start branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("ServiceStared: " + mServiceStarted);
		// The restart alarm is registered only if the started flag is still true, meaning the
		// service is being destroyed without passing through stop(). stop() clears the flag before
		// stopSelf, so an intentional stop registers no alarm.
		stopBLEJniTimer();
		if(getServiceStarted()){
			registerRestartServiceAlarm();
			setServiceStarted(false);
		}
		super.onDestroy();
	}

	/**
	 * Lets a bound client in the same process call this service directly.
	 */
	public class LocalBinder extends Binder{
		public BleBackGroundServiceDDL getService(){
			return BleBackGroundServiceDDL.this;
		}
	}

	public BluetoothDevice getScanedDevice() {
		return mScanedDevice;
	}

	public void setScanedDevice(BluetoothDevice scanedDevice) {
		mScanedDevice = scanedDevice;
	}

	public static boolean getScanRunning() {
		return mIsScanRunning;
	}

	public static void setScanRunning(boolean IsScanRunning) {
		mIsScanRunning = IsScanRunning;
	}

	public static boolean getServiceStarted() {
		return mServiceStarted;
	}

	public static void setServiceStarted(boolean serviceStarted) {
		mServiceStarted = serviceStarted;
	}

	public static Context getContext(){
		return mContext;
	}

	public static void setContext(Context mContext) {
		BleBackGroundServiceDDL.mContext = mContext;
	}

	public AlarmManager getAlarmManager() {
		return mAlarmManager;
	}

	public void setAlarmManager(AlarmManager mAlarmManager) {
		this.mAlarmManager = mAlarmManager;
	}

	public boolean getMasterMode() {
		return mMasterMode;
	}

	public void setMasterMode(boolean mMasterMode) {
		this.mMasterMode = mMasterMode;
	}

	/**
	 * Each static helper first stores the caller's context, because getContext() then supplies the
	 * context for both the Intent and startService.
	 */
	public static void actionStart(Context context) {
		Log.d();
		setContext(context);
		Intent i = new Intent(getContext(), BleBackGroundServiceDDL.class);
		i.setAction(ACTION_DDL_BLESERVICE_START);
		getContext().startService(i);
	}

	public static void actionStop(Context context) {
		Log.d();

		setContext(context);
		Intent i = new Intent(getContext(), BleBackGroundServiceDDL.class);
		i.setAction(ACTION_DDL_BLESERVICE_STOP);
		getContext().startService(i);
	}

	public static void actionReScan(Context context) {
		Log.d();

		// Assigns the field directly, which has the same effect as setContext in the other
		// helpers.
		mContext = context;
		Intent i = new Intent(getContext(), BleBackGroundServiceDDL.class);
		i.setAction(ACTION_DDL_BLESERVICE_RESCAN);
		getContext().startService(i);
	}

	/**
	 * Schedules a repeating broadcast to BleServiceHandleReceiver with the package-qualified
	 * START_DDLSERVICE action. AlarmManager times are in milliseconds, so the first alarm falls 60
	 * ms ahead and repeats every 60 ms.
	 */
	private void registerRestartServiceAlarm() {
		Log.d();

		Intent intent = new Intent();
		intent.setClass(this, BleServiceHandleReceiver.class);
		intent.setAction(mContext.getPackageName() + ".START_DDLSERVICE");

		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		long firstTime = System.currentTimeMillis();
		firstTime += 60L;
		getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 60L, sender);
	}

	/**
	 * The Intent and request code 0 must match those in registerRestartServiceAlarm exactly, so
	 * that the PendingIntent is equal and AlarmManager.cancel removes that alarm.
	 */
	private void cancelRestartServiceAlarm() {
		Log.d();

		Intent intent = new Intent();
		intent.setClass(this, BleServiceHandleReceiver.class);
		intent.setAction(mContext.getPackageName() + ".START_DDLSERVICE");

		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		getAlarmManager().cancel(sender);
	}

	/**
	 * Runs a one-shot task after the given delay in milliseconds. Each call creates a new Timer,
	 * and the field keeps only the most recent one, which is the Timer stop() cancels.
	 */
	private void startScanTimer(long time) {
		Log.d();

		TimerTask mMyTimerTask = new TimerTask() {
			public void run() {
				if (checkBLEEnable() && getServiceStarted()) {
					Log.d("startScanning success");
					startScanning();
				} else {
					Log.d("startScanning fail");
					// This path is taken when Bluetooth is off or the service is not started. In
					// the second case the check task returns at once, so the chain ends.
					startBLECheckTimer();
				}
			}
		};

		mBLEScanTimer = new Timer();
		mBLEScanTimer.schedule(mMyTimerTask, time);
	}

	/**
	 * Each attempt schedules one new task one second later. The retries form a chain that ends
	 * once Bluetooth is enabled or the started flag is cleared.
	 */
	private void startBLECheckTimer() {
		Log.d();

		// Retry every second until Bluetooth is enabled
		TimerTask mMyTimerTask = new TimerTask() {
			public void run() {
				if (!getServiceStarted()) {
					return;
				}
				if (checkBLEEnable()) {
					startScanning();
					Log.d("BLECheck success");
				} else {
					startBLECheckTimer();
					Log.d("BLECheck fail");
				}
			}
		};

		mBLECheckTimer = new Timer();
		mBLECheckTimer.schedule(mMyTimerTask, 1000);
	}

	private void startBLEJniTimer() {
		Log.d();
		// The previous thread is stopped first, so only one thread polls active64Pro at a time.
		stopBLEJniTimer();
		active_ = new activePro64();
		active_.start();
	}

	private void stopBLEJniTimer() {
		Log.d();
		if (active_ != null) {
			active_.stopThread();
		}
	}

	private synchronized void start() {
		Log.d();

		setServiceStarted(true);
		setScanRunning(false);
		// Closes any GATT handle left from an earlier cycle. Clearing the scan flag above keeps
		// startScanning from skipping the scan. The first scan starts 100 ms later.
		close();

		startBLEJniTimer();
		startScanTimer(100L);
	}

	/**
	 * Shuts down in order: the polling thread, then the scan, then both timers, then disconnect
	 * and close. stopScan is guarded because it dereferences mBluetoothAdapter. When the service
	 * was not started, stop() returns without calling stopSelf.
	 */
	private synchronized void stop() {
		Log.d();

		stopBLEJniTimer();
		if (mBluetoothAdapter != null) stopScan();
		if (mBLEScanTimer != null) mBLEScanTimer.cancel();
		if (mBLECheckTimer != null) mBLECheckTimer.cancel();
		doDisconnect(mBluetoothGatt);
		close();

		if (!getServiceStarted()) {
			Log.d("getServiceStarted()...false");
			return;
		}
		setServiceStarted(false);
		stopSelf();
	}

	/**
	 * Unlike start(), this leaves the current GATT handle and the polling thread untouched and
	 * only schedules a new scan.
	 */
	private synchronized void reScan(){
		Log.d();

		setServiceStarted(true);
		setScanRunning(false);
		startScanTimer(100L);
	}

	private void startScanning() {
		Log.d();

		if (getScanRunning()) {
			Log.d("already scanning...");
			return;
		}
		// The name list is reloaded before every scan, so configuration changes take effect on the
		// next cycle.
		setEKeyNameList();
		scanLeDevice();
	}

	/**
	 * A device is connected only when it has a name and checkDDLName accepts it. Stopping the scan
	 * first also cancels the three-second timeout timer, so the timeout cannot close the new
	 * connection. autoConnect is false, which requests a direct connection.
	 */
	private void connectGattServer(final BluetoothDevice device) {
		Log.d();

		String name = device.getName();
		Log.d("device name : " + name);

		if (name == null) {
			return;
		}

		if (checkDDLName(name)) {
			setScanRunning(false);
			stopScan();

			// On this one device model, connectGatt is posted to the main looper. Elsewhere it
			// runs on the scan callback thread.
			if(TextUtils.equals(Build.MODEL, "SGH-I747M")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mBluetoothGatt = device.connectGatt(getContext(), false, mGattCallback);
						Log.d("device.connectGatt(getContext(), false, mGattCallback)");
					}
				});
			} else {
				mBluetoothGatt = device.connectGatt(getContext(), false, mGattCallback);
				Log.d("device.connectGatt(getContext(), false, mGattCallback)");
			}
		}
	}

	/**
	 * Master mode is on when the "master" config value is non-empty. In master mode the list holds
	 * only the prefix "CMX ", which checkDDLName matches with contains. Otherwise it holds the
	 * comma-separated "EKeyNameList" values, and an empty value leaves the list empty, so nothing
	 * matches.
	 */
	private void setEKeyNameList(){
		mEKeyNameList.clear();
		String eKeyName  = null;

		mMKey = Utils.getConfigString(getContext(), "master");
		if(TextUtils.isEmpty(mMKey)){
			setMasterMode(false);
			Log.d("Master Mode : FALSE");
		} else {
			setMasterMode(true);
			Log.d("Master Mode : TRUE");
		}

		if(getMasterMode()){
			eKeyName = "CMX ";
			mEKeyNameList.add(0, eKeyName);
			Log.d("add[0] : " + eKeyName);
		} else {
			eKeyName = Utils.getConfigString(getContext(), "EKeyNameList");
			Log.d("eKeyName : " + eKeyName);

			if (TextUtils.isEmpty(eKeyName)) {
				return;
			}

			// split keeps surrounding spaces. For example, "AB,CD" yields ["AB","CD"], but "AB,
			// CD" yields ["AB"," CD"], and " CD" never equals a scanned name.
			String[] key = eKeyName.split(",");
			for (int i = 0; i < key.length; i++) {
				mEKeyNameList.add(i, key[i]);
				Log.d("add[" + i + "] : " + key[i]);
			}
		}
	}

	/**
	 * In master mode the queue gets a single entry {ekey: mMKey, type: "m"}. Otherwise the config
	 * value stored under the scanned name is parsed as a JSON array of objects. A parse error
	 * part-way through keeps the entries already queued.
	 */
	private void setEKeyValue(String eKey) {
		mEKeyValueList.clear();
		String eKeyValue = null;

		if (getMasterMode()) {
			try {
				JSONObject eKeyObject = new JSONObject();
				eKeyObject.put("ekey", mMKey);
				eKeyObject.put("type", "m");
				mEKeyValueList.offer(eKeyObject);
				Log.d("add[0] : " + eKeyObject.toString());
			} catch (JSONException e) {
				Log.d("Exception0 : " + e.getMessage());
			}
		} else {
			eKeyValue = Utils.getConfigString(getContext(), eKey);
			Log.d("eKeyValue : " + eKeyValue);

			if (TextUtils.isEmpty(eKeyValue)) {
				return;
			}

			try {
				JSONArray array = new JSONArray(eKeyValue);
				for (int i = 0; i < array.length(); i++) {
					mEKeyValueList.offer(array.getJSONObject(i));
					Log.d("add[" + i + "] : " + array.getJSONObject(i).toString());
				}
			} catch (JSONException e) {
				Log.d("Exception1 : " + e.getMessage());
			}
		}
	}

	/**
	 * Returns true only when the name matches and at least one key entry was queued, and it
	 * records mConnectedName in that case. If a name matches but its queue is empty, the loop goes
	 * on to the remaining list entries.
	 */
	private boolean checkDDLName(String scanedName) {

		int nCount = mEKeyNameList.size();
		Log.d("nCount :  " + nCount);

		for (int i = 0; i < nCount; i++) {
			Log.d("scanedName :  " + scanedName + ", mEKeyNameList : " + mEKeyNameList.get(i));

			if(getMasterMode()){
				if (scanedName.contains(mEKeyNameList.get(i))) {
					setEKeyValue(scanedName);
					if (mEKeyValueList.peek() != null) {
						mConnectedName = scanedName;
						return true;
					}
				}
			} else {
				if (scanedName.equalsIgnoreCase(mEKeyNameList.get(i))) {
					setEKeyValue(scanedName);
					if (mEKeyValueList.peek() != null) {
						mConnectedName = scanedName;
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean checkBLEFeature() {
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	/**
	 * Besides reporting whether Bluetooth is on, this refreshes mBluetoothAdapter, which
	 * scanLeDevice and stopScan dereference. Both timer paths call it before startScanning.
	 */
	public boolean checkBLEEnable(){
		boolean result = false;
		// Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
		// BluetoothAdapter through bluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is available and enabled on the device.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Log.d( "블루투스를 켜세요.");
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Results that arrive after the scan flag is cleared are dropped. Unnamed devices are logged
	 * and skipped, and a named device is recorded and passed to connectGattServer only the first
	 * time its name is seen in this scan.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.d("scanRecord : " + Utils.byteArrayToHex(scanRecord) + ", rssi : " + rssi);

			if (!getScanRunning()) {
				Log.d("mScanning false");
				return;
			} else if (device != null) {
				if (TextUtils.isEmpty(device.getName())) {
					Log.d("device.getName() is null");
				} else {
					Log.d("device.getName() : " + device.getName());
					for (BluetoothDevice d : devices_) {
						if (d.getName().equals(device.getName())) {
							return;
						}
					}

					devices_.add(device);
					setScanedDevice(device);
					connectGattServer(device);
				}
			}
		}
	};

	private void scanLeDevice() {
		setScanRunning(true);
		devices_ = new ArrayList<BluetoothDevice>();
		// Above KitKat the scan is filtered to SERVICE_UUID. On older levels every advertisement
		// reaches the callback and is filtered only by name.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
			mBluetoothAdapter.startLeScan(new UUID[] {UUID.fromString(SERVICE_UUID)}, mLeScanCallback);
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}

		// This is the scan timeout. After 3000 ms without a match it stops the scan, closes any
		// GATT handle and schedules the next scan. The delay comes from the "rescantime" config in
		// milliseconds, for example "5000" gives 5 s, while an empty or non-numeric value gives
		// 1000 ms.
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			public void run() {
				stopScan();
				close();
				String time = Utils.getConfigString(getContext(),"rescantime");

				if(TextUtils.isEmpty(time)){
					Log.d("스캔 실패 1초후 재스캔 시작");
					startScanTimer(1000L);
				} else {
					try {
						startScanTimer(Long.parseLong(time));
						Log.d("스캔 실패 " + time + "ms 후 재스캔 시작");
					} catch (NumberFormatException e){
						startScanTimer(1000L);
						Log.d("NumberFormatException 스캔 실패 1초후 재스캔 시작");
					}

				}

			}
		}, 3000L);
	}

	/**
	 * Requires mBluetoothAdapter to be set. It also cancels the timeout timer, which is how a
	 * successful match prevents the timeout from firing.
	 */
	private void stopScan() {
		setScanRunning(false);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);

		if (scanTimer != null) {
			scanTimer.cancel();
		}
	}

	private void doDisconnect(BluetoothGatt gt) {
		Log.d();

		if (gt != null) {
			Log.d("gatt.disconnect");
			gt.disconnect();
		}
	}

	private void close() {
		Log.d();

		// Setting the field to null makes later GATT callbacks that check mBluetoothGatt return
		// early.
		if (mBluetoothGatt == null) {
			Log.d("mBluetoothGatt null");
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Each call uses up one count and issues one read of the read characteristic, and the result
	 * arrives in onCharacteristicRead. At zero it does nothing.
	 */
	private void read() {
		Log.d(" readCount : " + readCount);
		if (readCount > 0) {
			readCount--;
			mBluetoothGatt.readCharacteristic(mBluetoothGatt.getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(CHARACTERISTIC_READ_UUID)));
		}
	}

	/**
	 * Each chunk has a sequence byte at 0, where 1 starts a fresh buffer, a payload length at 1,
	 * and the payload from byte 2. For example, a 20-byte value with length 18 passes at index 0,
	 * but at index 16 it fails because 16+18=34 exceeds 32. A length byte of 0x80 or above is
	 * negative and is rejected.
	 */
	private boolean isReadChunkInBounds(byte[] value, byte pLenth) {
		return readBuffer != null
				&& pLenth >= 0
				&& pLenth + 2 <= value.length
				&& readBufferIndex >= 0
				&& readBufferIndex + pLenth <= readBuffer.length;
	}

	/**
	 * Descriptor writes and data transfers are chained through these callbacks, so each GATT step
	 * starts only after the previous one reports back.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d("status=" + status);

			if (mBluetoothGatt == null) {
				Log.d("mBluetoothGatt is null");
				return;
			}
			displayGattServices();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			String uuid = characteristic.getUuid().toString();
			Log.d("uuid : " + uuid);

			byte[] value = characteristic.getValue();

			// A notification on the notify characteristic carries in byte 4 the number of reads to
			// perform. parseInt(Byte.toString()) gives the signed value, so bytes above 127 become
			// negative and read() then issues nothing.
			if (CHARACTERISTIC_NOTIFY_UUID.equals(uuid)) {
				if (value == null || value.length < 5) {
					Log.d("notify value too short");
					return;
				}
				readCount = Integer.parseInt(Byte.toString(value[4]));
				Log.d("readCount : " + readCount);
				read();

			} else if (CHARACTERISTIC_READ_UUID.equals(uuid)) {
				Log.d("characteristic : " + characteristic.toString());

				if (value == null || value.length < 2) {
					readBufferIndex = 0;
					doDisconnect(gatt);
					return;
				}

				if (value[0] == 1) {
					Log.d("value : " + Arrays.toString(value));
					readBufferIndex = 0;
					readBuffer = new byte[32];
				}

				byte pLenth = value[1];
				if (!isReadChunkInBounds(value, pLenth)) {
					readBufferIndex = 0;
					doDisconnect(gatt);
					return;
				}
				for (int i = 2; i < pLenth + 2; i++) {
					readBuffer[readBufferIndex] = value[i];
					readBufferIndex++;
				}

				// A full 32-byte reply is handed to extract, and then the next pending read, if
				// any, is issued.
				if (readBufferIndex == 32) {
					extract();
					read();
				} else if (readBufferIndex > 32) {
					readBufferIndex = 0;
					doDisconnect(gatt);
				}
			} else if (CHARACTERISTIC_WRITE_UUID.equals(uuid)) {
				Log.d("CHARACTERISTIC_WRITE_UUID");
			}
		}

		// Differs from the notification path in one way: while the buffer is incomplete and reads
		// remain, the next read is issued at once.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			byte[] value = characteristic.getValue();
			Log.d("value : " + Utils.byteArrayToHex(value));

			if (value == null || value.length < 2) {
				readBufferIndex = 0;
				doDisconnect(gatt);
				return;
			}

			if (value[0] == 1) {
				Log.d("value : " + Arrays.toString(value));
				readBufferIndex = 0;
				readBuffer = new byte[32];
			}

			byte pLenth = value[1];
			if (!isReadChunkInBounds(value, pLenth)) {
				readBufferIndex = 0;
				doDisconnect(gatt);
				return;
			}
			for (int i = 2; i < pLenth + 2; i++) {
				readBuffer[readBufferIndex] = value[i];
				readBufferIndex++;
			}

			if (readBufferIndex == 32) {
				extract();
				read();
			} else if (readCount != 0) {
				read();
			} else if (readBufferIndex > 32) {
				readBufferIndex = 0;
				doDisconnect(gatt);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d("value : " + Utils.byteArrayToHex(characteristic.getValue()));
			write();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("status : " + status + ", newState : " + newState);

			// Status 133 tears everything down: close, then stop(), which clears the started flag
			// and calls stopSelf, so onDestroy sets no repeating alarm. The one-shot alarm from
			// restartServiceAlarm then restarts the service. Statuses 19 and 8 only show a toast
			// and fall through to the state handling below.
			if (status == 133) {
				showToastMsg(R.string.ble_error133);
				close();
				stop();
				restartServiceAlarm();
				return;
			} else if (status == 257 || status == 19 || status == 8) {
				if(status == 19){
					showToastMsg(R.string.ble_error19);
				} else if(status == 8){
					showToastMsg(R.string.ble_error8);
				}
			}

			// A null handle means this connection was already closed, so its late callbacks are
			// ignored.
			if (mBluetoothGatt == null) {
				Log.d("mBluetoothGatt == null return");
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				boolean result = mBluetoothGatt.discoverServices();
				Log.d("Connected to GATT server. Attempting to start service discovery. condition : " + result);

				if (!result) {
					Log.w("condition : exception");
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("Disconnected from GATT server.");
				close();
				startScanTimer(100L);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("status : " + status);
		}

		// Completion on the notify characteristic's descriptor enables notifications on the read
		// characteristic through its first non-null descriptor. Completion on that descriptor then
		// starts the first write.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("onDescriptorWrite : " + descriptor.getCharacteristic().getUuid().toString() + ", status : " + status);
			if(CHARACTERISTIC_NOTIFY_UUID.equals(descriptor.getCharacteristic().getUuid().toString())) {
				BluetoothGattCharacteristic characteristic2 = mBluetoothGatt.getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(CHARACTERISTIC_READ_UUID));
				mBluetoothGatt.setCharacteristicNotification(characteristic2, true);

				BluetoothGattDescriptor descriptor2 = null;
				for(int i = 0; i < characteristic2.getDescriptors().size(); i++) {
					Log.d("getDescriptor : " + i + " - " + characteristic2.getDescriptors().get(i).getUuid());
					descriptor2 = characteristic2.getDescriptor(characteristic2.getDescriptors().get(i).getUuid());

					if(descriptor2 != null) {
						Log.d("descriptor2 is not null");
						break;
					}
				}

				if(descriptor2 != null) {
					descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor2);
				}
			} else if(CHARACTERISTIC_READ_UUID.equals(descriptor.getCharacteristic().getUuid().toString())) {
				startFirstWrite();
			}
		}
	};

	/**
	 * The four flags are set from characteristics found in any service, not only in SERVICE_UUID.
	 * If all four are present, notifications on the notify characteristic are enabled and its
	 * descriptor write continues the chain in onDescriptorWrite. Otherwise the disconnect leads to
	 * a rescan through onConnectionStateChange.
	 */
	private void displayGattServices() {
		Log.d();
		boolean isServiceOk = false;
		boolean isCharacteristicWriteOk = false;
		boolean isCharacteristicReadOk = false;
		boolean isCharacteristicNotifyOk = false;

		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

		for (BluetoothGattService gattService : gattServices) {
			String uuid = gattService.getUuid().toString();
			Log.d("uuid : " + uuid);

			if (SERVICE_UUID.equals(uuid)) {
				isServiceOk = true;
			}

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic == null) {
					Log.d("gattCharacteristic : null return");
					return;
				}
				uuid = gattCharacteristic.getUuid().toString();

				if (CHARACTERISTIC_WRITE_UUID.equals(uuid)) {
					isCharacteristicWriteOk = true;
				} else if (CHARACTERISTIC_READ_UUID.equals(uuid)) {
					isCharacteristicReadOk = true;
				} else if (CHARACTERISTIC_NOTIFY_UUID.equals(uuid)) {
					isCharacteristicNotifyOk = true;
				}
			}

		}

		if (isServiceOk && isCharacteristicWriteOk && isCharacteristicReadOk && isCharacteristicNotifyOk) {
			Log.d("characteristic All True ");

			BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(CHARACTERISTIC_NOTIFY_UUID));
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);

		} else {
			Log.d("연결 정보 오류 ");
			doDisconnect(mBluetoothGatt);
		}
	}

	/**
	 * A return code of 0 sends the encoded frame. The codes -998 and -999 come from a key that
	 * fails hex parsing or is shorter than 4 bytes, and any other nonzero code comes from the
	 * native encoder. On any failure the next queued key is tried recursively, so the depth is
	 * bounded by the queue length. An empty queue ends the cycle with a rescan after 1 s.
	 */
	private void startFirstWrite() {
		fKeyBuffer_ = null;
		fKeyBuffer_ = new byte[4];
		int error = makeData(fKeyBuffer_);

		if (error == 0) {
			Log.d("makeData sucess");
			makePacket();
		} else if (error == -998 || error == -999) {
			Log.d("wrong EKey");

			if (mEKeyValueList.peek() != null) {
				Log.d("mEKeyValueList.peek() not null Re Write");
				startFirstWrite();
			} else {
				doDisconnect(mBluetoothGatt);
				Log.d("DDL Cycle Finish --> 1초후 스캔 시작");
				startScanTimer(1000L);
			}

		} else {
			Log.d("makeData error file64");

			if (mEKeyValueList.peek() != null) {
				Log.d("mEKeyValueList.peek() not null Re Write");
				startFirstWrite();
			} else {
				close();
				Log.d("DDL Cycle Finish --> 1초후 스캔 시작");
				startScanTimer(1000L);
			}
		}
	}

	/**
	 * The native call checks the assembled reply with argument 1, and byte 20 is read after that
	 * call. Any nonzero check result disconnects and rescans after 1 s.
	 */
	private void extract() {
		Log.d("readBuffer : " + Utils.byteArrayToHex(readBuffer));

		int error = mJniObj.check64ByteRxDataError(readBuffer, 1);
		byte errbyte = readBuffer[20];

		Log.d("readBuffer after : " + Utils.byteArrayToHex(readBuffer));
		Log.d("error : " + error);

		if (error != 0) {
			Log.d("재전송 복호화 오류");
			doDisconnect(mBluetoothGatt);
			startScanTimer(1000L);
			return;
		}

		// A result byte of 0x99 carries a new key in bytes 21-24. makeData2 encodes the same
		// source frame again with that key and sends it.
		if (errbyte == (byte) 0x99) {

			fKeyBuffer_ = new byte[4];
			fKeyBuffer_[0] = readBuffer[21];
			fKeyBuffer_[1] = readBuffer[22];
			fKeyBuffer_[2] = readBuffer[23];
			fKeyBuffer_[3] = readBuffer[24];

			Log.d("error : " + error + " key : " + Utils.byteArrayToHex(fKeyBuffer_));
			int error2 = makeData2(fKeyBuffer_);

			if (error2 == 0) {
				Log.d("extract sucess");
				makePacket();
			} else {
				close();
				Log.d("error2 : " + error2 + ", DDL Cycle Finish --> 1초후 스캔 시작");
				startScanTimer(1000L);
			}
		} else {
			// A result byte of 0 is success, and the cycle closes and rescans. Any other code logs
			// its message, shows a toast and tries the next queued key, or closes and rescans when
			// the queue is empty.
			if (errbyte == 0) {
				Log.d("DDL Open Success!");
			} else {
				String msg = "";

				if (errbyte == 7) {
					msg = "사용할 수 없는 E_key (0x00000000 , 0xFFFFFFFF)";
				} else if (errbyte == 16) {
					msg = "정의되지 않은 Sub커멘드";
				} else if (errbyte == 65) {
					msg = "사용자 E_key가 일치하지 않음";
				} else if (errbyte == 66) {
					msg = "마스타 E_key가 일치하지 않음";
				} else if (errbyte == 67) {
					msg = "마스타 비밀번호가 일치하지 않음";
				} else if (errbyte == 70) {
					msg = "사용할 수 없는 비밀번호 (DDL 기준)";
				} else {
					msg = "정의 할수없음";
				}

				msg += ", " + String.format("응답 코드 %d", errbyte);
				Log.d("DDL Open Fail msg : " + msg);
				showToastMsg(R.string.ble_invalid_value);

				if (mEKeyValueList.peek() != null) {
					Log.d("mEKeyValueList.peek() not null Re Write");
					startFirstWrite();
					return;
				}
			}

			close();
			Log.d("DDL Cycle Finish --> 1초후 스캔 시작");
			startScanTimer(1000L);
		}
	}

	/**
	 * Posts to the main looper because callers run on timer and GATT threads, and a Toast must be
	 * shown from a thread with a Looper.
	 */
	public void showToastMsg(final int resId){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), getContext().getString(resId),Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Precondition: the key queue is non-empty, which callers ensure through checkDDLName or peek,
	 * because poll() would return null. The name needs a space followed by at least 8 characters.
	 * For example, "X 12340567" gives dong "1234" and ho "0567".
	 */
	private int makeData(byte[] buf) {
		Log.d();
		int error;
		mJniObj.active64Pro();

		sourBuffer_ = new byte[32];
		destBuffer_ = new byte[32];

		Log.d("mConnectedName : " + mConnectedName);
		String[] bpCmd = mConnectedName.split(" ");
		String bpCmd2 = bpCmd[1];

		mDong = bpCmd2.substring(0, 4);
		mHo = bpCmd2.substring(4, 8);

		Log.d("mDong : " + mDong);
		Log.d("mHo : " + mHo);

		mEKey = "";
		mSUBCommand = "";

		JSONObject eKeyObject = mEKeyValueList.poll();

		try {
			mEKey = eKeyObject.getString("ekey");
			mSUBCommand = eKeyObject.getString("type");
		} catch (JSONException e) {
			Log.d("JSONException : " + e.getMessage());
		}

		Log.d("mEKey : " + mEKey);
		Log.d("mSUBCommand : " + mSUBCommand);

		byte[] _8byte = null;
		try {
			_8byte = Utils.toBytesFromHexString(mEKey);
		} catch (NumberFormatException e) {
			Log.d("NumberFormatException : " + e.getMessage());
			return -998;
		} catch (IllegalArgumentException e) {
			Log.d("IllegalArgumentException : " + e.getMessage());
			return -999;
		}

		// The frame holds 0x46 at 0, dong and ho pairs at 1-4 repeated at 5-8, the sub-command at
		// 9, key bytes at 10-13, MobileSeq at 14-15 and zeros for the rest.
		sourBuffer_[0] = 0x46;
		sourBuffer_[1] = Utils.stringToByte(mDong.substring(0, 2));
		sourBuffer_[2] = Utils.stringToByte(mDong.substring(2, 4));
		sourBuffer_[3] = Utils.stringToByte(mHo.substring(0, 2));
		sourBuffer_[4] = Utils.stringToByte(mHo.substring(2, 4));
		sourBuffer_[5] = Utils.stringToByte(mDong.substring(0, 2));
		sourBuffer_[6] = Utils.stringToByte(mDong.substring(2, 4));
		sourBuffer_[7] = Utils.stringToByte(mHo.substring(0, 2));
		sourBuffer_[8] = Utils.stringToByte(mHo.substring(2, 4));

		// Type "g" maps to 0x0B and "o" to 0x09. Every other type, including the master entry's
		// "m", maps to 0x0A.
		if (TextUtils.equals(mSUBCommand, "g")) {
			sourBuffer_[9] = (byte) 0x0B;
		} else if (TextUtils.equals(mSUBCommand, "o")) {
			sourBuffer_[9] = (byte) 0x09;
		} else {
			sourBuffer_[9] = (byte) 0x0A;
		}

		// A key shorter than 4 bytes returns -999, the same code as a parse failure, so
		// startFirstWrite moves on to the next queued key.
		if (_8byte.length < 4)
			return -999;
		sourBuffer_[10] = _8byte[0];
		sourBuffer_[11] = _8byte[1];
		sourBuffer_[12] = _8byte[2];
		sourBuffer_[13] = _8byte[3];

		// A non-empty MobileSeq must have at least 4 characters, since substring(2, 4) is applied
		// to it.
		String mobileSeq = Utils.getConfigString(getContext(), "MobileSeq");

		if (TextUtils.isEmpty(mobileSeq)) {
			sourBuffer_[14] = 0;
			sourBuffer_[15] = 0;
		} else {
			sourBuffer_[14] = Utils.stringToByte(mobileSeq.substring(0, 2));
			sourBuffer_[15] = Utils.stringToByte(mobileSeq.substring(2, 4));
		}

		sourBuffer_[16] = 0;
		sourBuffer_[17] = 0;
		sourBuffer_[18] = 0;
		sourBuffer_[19] = 0;

		sourBuffer_[20] = 0;
		sourBuffer_[21] = 0;
		sourBuffer_[22] = 0;
		sourBuffer_[23] = 0;
		sourBuffer_[24] = 0;
		sourBuffer_[25] = 0;
		sourBuffer_[26] = 0;
		sourBuffer_[27] = 0;
		sourBuffer_[28] = 0;
		sourBuffer_[29] = 0;
		sourBuffer_[30] = 0;
		sourBuffer_[31] = 0;

		// The native encoder writes into destBuffer_ using the 4-byte key converted to an int. Its
		// return code is what startFirstWrite checks.
		error = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(buf));

		Log.d("sourBuffer_ : " + Utils.byteArrayToHex(sourBuffer_));
		Log.d("destBuffer_ : " + Utils.byteArrayToHex(destBuffer_));

		return error;
	}

	/**
	 * Reuses the sourBuffer_ from the last makeData call unchanged. Only the key and a new output
	 * buffer differ.
	 */
	private int makeData2(byte[] buf) {
		Log.d();
		int error;
		mJniObj.active64Pro();
		destBuffer_ = new byte[32];

		Log.d("make fkey : " + Utils.byteArrayToHex(buf));
		error = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(buf));
		Log.d("Error : " + error);

		Log.d("sourBuffer_ : " + Utils.byteArrayToHex(sourBuffer_));
		Log.d("destBuffer_ : " + Utils.byteArrayToHex(destBuffer_));

		return error;
	}

	/**
	 * Splits the 32 encoded bytes into two 20-byte writes. The first write sends the remaining
	 * chunk from onCharacteristicWrite.
	 */
	private void makePacket() {
		Log.d();
		writeCount = 2;
		writeBufferIndex = 0;
		write();
	}

	/**
	 * Trace: chunk 1 is [1, 0x46, 17, bytes 0-16], because i runs from 3 to 19. Chunk 2 is [2,
	 * 0x46, 15, bytes 17-31, 0xED, 0], because at i=17 the index reaches 32 and 0xED goes into
	 * position 18.
	 */
	private void write() {
		Log.d();
		if (writeCount > 0) {
			byte[] writebyte = new byte[20];
			int pLenth = 0;
			writebyte[0] = (byte) (2 - writeCount + 1);
			writebyte[1] = (byte) 0x46;
			for (int i = 3; i < writebyte.length; i++) {
				writebyte[i] = destBuffer_[writeBufferIndex];
				writeBufferIndex++;
				pLenth++;
				if (writeBufferIndex == 32) {
					writebyte[i + 1] = (byte) 0xed;
					break;
				}
			}
			writebyte[2] = (byte) pLenth;
			writeCount--;

			Log.d("write data : " + Utils.byteArrayToHex(writebyte));

			BluetoothGattCharacteristic characteristic;
			characteristic = mBluetoothGatt.getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITE_UUID));

			// Uses writes without response. Sequencing still relies on onCharacteristicWrite
			// calling write() again.
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			characteristic.setValue(writebyte);
			mBluetoothGatt.writeCharacteristic(characteristic);
		} else {
			Log.d("write end");
		}
	}

	/**
	 * Sets a one-shot alarm about 1 ms ahead. Its PendingIntent is equal to the repeating one, so
	 * setting it replaces any alarm already scheduled for that intent.
	 */
	private void restartServiceAlarm() {
		Log.d();
		Intent startIntent = new Intent();
		startIntent.setClass(this, BleServiceHandleReceiver.class);
		startIntent.setAction(mContext.getPackageName() + ".START_DDLSERVICE");

		PendingIntent startSender = PendingIntent.getBroadcast(this, 0, startIntent, 0);

		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1, startSender);
	}

	/**
	 * While running, it calls active64Pro on the shared native object about every 30 ms. makeData
	 * and makeData2 also call active64Pro from other threads. stopThread only clears the volatile
	 * flag, so the loop exits after its current sleep. An interrupt is logged and the loop
	 * continues.
	 */
	private class activePro64 extends Thread {

		private volatile boolean isStart_;

		public activePro64() {
			isStart_ = true;
		}

		public void run() {
			while (isStart_) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mJniObj.active64Pro();
			}
		}

		public void stopThread() {
			isStart_ = false;
		}
	}
}

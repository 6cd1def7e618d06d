/*
 * Runs one Bluetooth LE unlock exchange for a page shown in the caller's WebView, reporting a
 * result code to its onDDLOpenComplete JavaScript function. open() checks the hardware, picks the
 * name, key and type, and scans for a matching device for up to three seconds. After the GATT
 * connection it checks the ff00 service and its ff01, ff02 and ff03 UUIDs, and enables
 * notifications on ff03 and then ff02. It then encrypts a 32-byte request through BleJNI and sends
 * it on ff01 in two chunks. Reply chunks from ff02 are joined into 32 bytes, which either trigger
 * a second encrypted send or end the exchange.
 */
package com.landario.smartone.ble;

import android.app.Activity;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landario.pro64.BleJNI;
import com.landario.smartone.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import m.client.android.library.core.view.MainActivity;

/**
 * One shared instance holds all per-attempt state; scan, GATT, timer and main-looper callbacks all
 * read and change the same fields.
 */
public class BleManualOpen {
	/**
	 * Created lazily by either getInstance overload; later calls reuse the same object and its
	 * state.
	 */
	private static BleManualOpen mInstance = null;
	private MainActivity mCallerObject;

	private BluetoothAdapter mBluetoothAdapter;
	private String mBleName;
	private String mBleEKey;
	private String mBleType;
	private String mBleMobileSeq;
	private boolean mIsScanRunning = false;
	
	private BluetoothDevice mScanedDevice;
	private String mConnectedName;
	private BluetoothGatt mBluetoothGatt;
	private String mDong = "";
	private String mHo = "";
	/**
	 * Number of ff02 reads still to request; set from byte 4 of an ff03 notification and
	 * decremented by read().
	 */
	private int readCount = 0;
	/**
	 * Next free position in readBuffer while reply chunks are being joined; reaching 32 means a
	 * full reply.
	 */
	private int readBufferIndex = 0;
	/**
	 * Next byte of destBuffer_ to copy into an outgoing chunk; makePacket resets it to 0.
	 */
	private int writeBufferIndex = 0;
	/**
	 * Chunks left to send; makePacket sets it to 2 and each write() takes one.
	 */
	private int writeCount = 0;
	/**
	 * Devices reported during the current scan, compared by name so repeat advertisements are
	 * ignored; replaced at each scan start.
	 */
	private ArrayList<BluetoothDevice> devices_;
	/**
	 * Plain 32-byte request built by makeData; makeData2 encrypts this same content again with a
	 * new key.
	 */
	public byte[] sourBuffer_ = null;
	/**
	 * Encrypted 32-byte output of the native call, which write() splits into chunks.
	 */
	public byte[] destBuffer_ = null;
	/**
	 * Reply being joined from ff02 chunks; a new array is made whenever a chunk with first byte 1
	 * arrives.
	 */
	public byte[] readBuffer = null;
	/**
	 * Four key bytes passed to the native encryption: a new 4-byte array for the first send, and
	 * reply bytes 21 to 24 for the second.
	 */
	public byte[] fKeyBuffer_ = null;

	private BleJNI mJniObj;
	private activePro64 active_;
	/**
	 * Three-second scan timeout; stopScan cancels it once a matching device is found.
	 */
	private Timer scanTimer;
	
	/**
	 * Besides returning the instance, rebinds the caller activity and restarts the active64Pro
	 * thread, replacing any thread already running.
	 */
	public static BleManualOpen getInstance(MainActivity activityObj) {
		if (mInstance == null) {
			mInstance = new BleManualOpen();
			mInstance.initBleJNIInstance();
		}
		
		mInstance.setCallerObject(activityObj);
		mInstance.startBLEJniTimer();
		return mInstance;
	}
	
	/**
	 * Only creates or returns the instance: it sets no caller and starts no thread. open() reads
	 * the caller at once, so this overload must be preceded by the MainActivity one.
	 */
	public static BleManualOpen getInstance(Activity activityObj) {
		if (mInstance == null) {
			mInstance = new BleManualOpen();
			mInstance.initBleJNIInstance();
		}
		return mInstance;
	}
	
	/**
	 * The guard keeps a single BleJNI per instance even if this is called again.
	 */
	public void initBleJNIInstance() {
		if (mJniObj == null) 
			mJniObj = new BleJNI();
	}
	
	public BleJNI getBleJni() {
		return mJniObj;
	}
	
	public BluetoothDevice getScanedDevice() {
		return mScanedDevice;
	}

	public void setScanedDevice(BluetoothDevice scanedDevice) {
		mScanedDevice = scanedDevice;
	}
	
	public boolean getScanRunning() {
		return mIsScanRunning;
	}

	public void setScanRunning(boolean isScanRunning) {
		mIsScanRunning = isScanRunning;
	}
	
	public MainActivity getCallerObject() {
		return mCallerObject;
	}

	public void setCallerObject(MainActivity activityObj) {
		this.mCallerObject = activityObj;
	}
	
	public String getBleName() {
		return mBleName;
	}

	public void setBleName(String mBleName) {
		this.mBleName = mBleName;
	}

	public String getBleEKey() {
		return mBleEKey;
	}

	public void setBleEKey(String mBleEKey) {
		this.mBleEKey = mBleEKey;
	}
	
	public String getBleType() {
		return mBleType;
	}

	public void setBleType(String mBleType) {
		this.mBleType = mBleType;
	}
	
	public String getBleMobileSeq() {
		return mBleMobileSeq;
	}

	public void setBleMobileSeq(String mBleMobileSeq) {
		this.mBleMobileSeq = mBleMobileSeq;
	}
	
	/**
	 * Stops the active64Pro thread first, then posts to the UI thread, because the WebView must be
	 * touched there. The result goes unescaped between single quotes: "1000" becomes
	 * javascript:onDDLOpenComplete('1000');.
	 */
	public void sendResultToWeb(final String result) {
		stopBLEJniTimer();
		mCallerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String javascripts = String.format("javascript:onDDLOpenComplete('%s');", result);
				Log.d("sendResultToWeb : " + javascripts);
				mCallerObject.getWebView().loadUrl(javascripts);
			}
		});
	}
	
	/**
	 * Each failed check has already reported its code, so the method just returns. checkBLEEnable
	 * also sets mBluetoothAdapter, which scanning needs, so the checks must come first. A
	 * non-empty "master" config overrides all three arguments: the name "CMX " (trailing space)
	 * with type "m" is matched by containment. An empty MobileSeq is stored as "", so makeData can
	 * test its length without a null check.
	 */
	public void open(String name, String eKey, String type) {
		Log.d("DDL LIB Version : " + mJniObj.getLibraryVersion());
		if (checkBLEFeature() == false)
			return;
		if (checkBLEEnable() == false)
			return;
		
		String master = Utils.getConfigString(getCallerObject(), "master");
		if (TextUtils.isEmpty(master)) {
			setBleName(name);
			setBleEKey(eKey);
			setBleType(type);
		} else {
			setBleName("CMX ");
			setBleEKey(master);
			setBleType("m");
		}
		
		String bleMobileSeq = Utils.getConfigString(getCallerObject(), "MobileSeq");
		if (TextUtils.isEmpty(bleMobileSeq))
			setBleMobileSeq("");
		else
			setBleMobileSeq(bleMobileSeq);
		
		startScanning();
	}
	
	/**
	 * Stopping only clears the old thread's flag. That thread can still make one more active64Pro
	 * call after its sleep, so two loops may briefly overlap.
	 */
	private void startBLEJniTimer() {
		Log.d("Enter startBLEJniTimer");
		if (active_ != null)
			active_.stopThread();
		active_ = new activePro64();
		active_.start();   //ble 업데이트 하는 스레드 Start
	}
	
	/**
	 * Calls the native active64Pro about every 30 ms until stopThread clears the flag. The flag is
	 * volatile so a clear from another thread is seen. An interrupt is only logged and the loop
	 * goes on.
	 */
	private class activePro64 extends Thread {
		private volatile boolean isStart_ = true;
		public void run() {
		
			while(isStart_) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mJniObj.active64Pro();
				
		    }//while
		}
		
		public void stopThread() {
			isStart_ = false;
		}
	}
	
	private void stopBLEJniTimer() {
		Log.d("Enter stopBLEJniTimer");
		if (active_ != null)
			active_.stopThread();
	}
	
	/**
	 * A second open() while a scan is running is ignored, so the earlier scan's timeout still
	 * decides the result.
	 */
	private void startScanning() {
		Log.d("[BleManualOpen] startScanning...");
		if (getScanRunning()) {
			Log.d("[BleManualOpen] already scanning...");
			return;
		}

		scanLeDevice();
	}
	
	/**
	 * Acts only on a name that checkDDLName accepts. Clearing the scan flag and stopping the scan
	 * (which cancels the timeout) first makes later scan reports return early, so only one
	 * connection is started. connectGatt is called with autoConnect true. For one device model the
	 * call is posted to the main looper; otherwise it runs on the scan callback's thread.
	 */
	private void connectGattServer(final BluetoothDevice device) {
		Log.d("[BleManualOpen] connectGattServer...");
		String sDeviceName = device.getName();
		Log.d("connectGattServer device name : " + device.getName());
		if ((sDeviceName != null) && (checkDDLName(sDeviceName) == true)) {
			setScanRunning(false);
			stopScan();
			
			Log.d("connectGatt " + sDeviceName);
			final String sModelName = Build.MODEL;
			Log.d("connectGatt sModelName : " + sModelName);
			if (TextUtils.equals(sModelName, "SGH-I747M")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
			        @Override
			        public void run() {
			        	mBluetoothGatt = device.connectGatt(BleManualOpen.this.getCallerObject(), true, mGattCallback);
			        	Log.d("device.connectGatt(getContext(), false, mGattCallback)");
			        }
			    });
			} else {
				mBluetoothGatt = device.connectGatt(BleManualOpen.this.getCallerObject(), true, mGattCallback);
				Log.d("device.connectGatt(getContext(), false, mGattCallback)");
			}
			
		}
	}
	
	/**
	 * Type "m" accepts any scanned name containing the configured name; other types need a
	 * case-insensitive equal name. On a match the scanned name is kept in mConnectedName, which
	 * makeData later splits into dong and ho.
	 */
	private boolean checkDDLName(String sScanedName) {
		boolean isSuccess = false;
		if (TextUtils.equals(getBleType(), "m")) { //Master 타입은 이름 포함 여부만 체크함
			if (sScanedName.contains(getBleName())) {
				mConnectedName = sScanedName; 
				isSuccess = true;
			}
		} else {
			if (sScanedName.equalsIgnoreCase(getBleName())) {
				mConnectedName = sScanedName;
				isSuccess = true;
			}
		}
		
		Log.d("Enter chaekDDLName scanedName :  " + sScanedName + ", BleName : " + getBleName() + " ==> " + isSuccess);
		return isSuccess;
	}
	
	/**
	 * Reports "9000" and returns false when the device lacks the BLE system feature.
	 */
	public boolean checkBLEFeature() {
		if (!getCallerObject().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			sendResultToWeb("9000");
			Log.d("BLE를 지원하지 않는 하드웨어입니다.");
			return false;
		}

		return true;
	}
	
	/**
	 * Also stores the adapter used by the scan methods; a missing or disabled adapter reports
	 * "9001".
	 */
	public boolean checkBLEEnable() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getCallerObject().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if ((mBluetoothAdapter == null) || (mBluetoothAdapter.isEnabled() == false)) {
			sendResultToWeb("9001");
			Log.d("checkBLEEnable 블루투스를 켜세요.");
			return false;
		}
		return true;
	}
	
	/**
	 * Above API 19 the scan is filtered to devices advertising the ff00 service; otherwise every
	 * LE device is reported. The timer runs on its own thread. If no device matches within 3000 ms
	 * it stops the scan, closes any GATT and reports "2000".
	 */
	private void scanLeDevice() {
		setScanRunning(true);

		devices_ = new ArrayList<BluetoothDevice>();
		if(Build.VERSION.SDK_INT > 19) {
			final UUID[] serviceUuids = new UUID[1];
			serviceUuids[0] = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
		 	mBluetoothAdapter.startLeScan(serviceUuids, mLeScanCallback);
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			public void run() {
				stopScan();
				close();
				Log.d("스캔 실패");
				sendResultToWeb("2000");
			}
		}, 3000);
	}
	
	/**
	 * Cancelling the timer here is what prevents the timeout report once a device has matched.
	 */
	private void stopScan() {
		setScanRunning(false);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (scanTimer != null)
			scanTimer.cancel();
	}
	
	/**
	 * Drops reports that arrive after scanning stopped, a null device, or one with an empty name.
	 * Names already in devices_ are skipped, so several devices sharing a name count only once.
	 * Otherwise the device is recorded and passed to connectGattServer.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				Log.d("Enter onLeScan scanRecord : " + Utils.byteArrayToHex(scanRecord) + " : " + rssi);
				if (getScanRunning() == false) {
					Log.d("onLeScan mScanning false");
					return;
				}
				
				if (device == null)
					return;
				
				if (TextUtils.isEmpty(device.getName())) {
					Log.d("onLeScan device.getName() is null");
					return;
				}
				
				Log.d("onLeScan device.getName() : " + device.getName());
				for (BluetoothDevice tempDevice : devices_) {
					if (tempDevice.getName().equals(device.getName()))
						return;
				}
				Log.d("onLeScan device name : " + device.getName());
				devices_.add(device);
				setScanedDevice(device);
				connectGattServer(device);
			}
	};

	/**
	 * Only requests a disconnect; the GATT is closed when onConnectionStateChange then reports
	 * STATE_DISCONNECTED.
	 */
	private void doDisconnect(BluetoothGatt gatt) {
		Log.d("Enter doDisconnect");
		if (gatt != null) {
			Log.d("gatt.disconnect");
			gatt.disconnect();
		}
	}
	
	/**
	 * Nulling the field after close makes the GATT callbacks and the delayed runnables, which all
	 * check it, stop acting.
	 */
	private void close() {
		Log.d("Enter close");
		if (mBluetoothGatt == null) {
			Log.d("Enter close mBluetoothGatt null");
			return;
		}
		
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}
	
	/**
	 * Requests one read of ff02 while readCount is positive; the value arrives in
	 * onCharacteristicRead. A count of zero or less does nothing.
	 */
	private void read() {
		Log.d("Enter read readCount : " + readCount);
		if (readCount > 0) {
			readCount--;
			Log.d("read read");
			
			BluetoothGattCharacteristic characteristic =
			mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"))
		        .getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
			
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}
	
	// Checks that the DDL service and its write/read/notify characteristics exist,
	// then enables notifications on the notify characteristic.
	private void displayGattServices() {
		
		Log.d("Enter displayGattServices");
		BluetoothGattCharacteristic characteristic =null;
		
		boolean b_uuid_service = false;
		boolean b_uuid_write = false;
		boolean b_uuid_read = false;
		boolean b_uuid_notify =false;
		
		for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
			String uuid = gattService.getUuid().toString();
			Log.d("Enter displayGattServices BluetoothGattService : " + uuid);
			
			if("0000ff00-0000-1000-8000-00805f9b34fb".equals(uuid)){
				b_uuid_service = true;
			}
			for (BluetoothGattCharacteristic gattCharacteristic :
				gattService.getCharacteristics()) {
				
				// A null characteristic ends the method early, before any result is reported.
				if(gattCharacteristic == null) {
					Log.d("Enter displayGattServices BluetoothGattCharacteristic : " + "null" + " return");
					return;
				}
				
				uuid = gattCharacteristic.getUuid().toString();
				Log.d("Enter displayGattServices BluetoothGattCharacteristic : " + uuid);
				if("0000ff01-0000-1000-8000-00805f9b34fb".equals(uuid)){
					b_uuid_write = true;
				} else if("0000ff02-0000-1000-8000-00805f9b34fb".equals(uuid)){
					b_uuid_read = true;
				} else if("0000ff03-0000-1000-8000-00805f9b34fb".equals(uuid)){
					b_uuid_notify = true;
				}
			}
		}

		// The request is sent only when all four UUIDs were found; otherwise the device is
		// disconnected and "9003" is reported.
		if(b_uuid_service && b_uuid_write && b_uuid_read && b_uuid_notify)
        {
			Log.d("displayGattServices characteristic All True ");
			characteristic = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"))
		        .getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
			
			// setCharacteristicNotification only enables local callback delivery. Writing the
			// standard 0x2902 client configuration descriptor is what makes the device start
			// notifying. The write is delayed 100 ms on the main looper, and its completion
			// continues in onDescriptorWrite.
			mBluetoothGatt.setCharacteristicNotification(characteristic,true);
				
			final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	if (mBluetoothGatt != null)
			        		mBluetoothGatt.writeDescriptor(descriptor);
			        }
			    }, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}	
        } else {
        	Log.d("displayGattServices 연결 정보 오류 ");
        	doDisconnect(mBluetoothGatt);
        	sendResultToWeb("9003");
        }

    }
	
	/**
	 * Return codes: 0 sends the packet; -998 or -999 come from key parsing or a key shorter than
	 * four bytes and report "3000"; any other nonzero value from the native encryption reports
	 * "3001".
	 */
	private void startFirstWrite() {
		fKeyBuffer_ = null;
		fKeyBuffer_ = new byte[4];
		int error = makeData(fKeyBuffer_);
		
		if (error == 0) {
			Log.d("Enter onDescriptorWrite makeData sucess");
			makePacket();
		} else if ((error == -998) || (error == -999)) {
			doDisconnect(mBluetoothGatt);
			sendResultToWeb("3000");
		} else {
			Log.d("Enter onDescriptorWrite makeData error file64");
			doDisconnect(mBluetoothGatt);
			sendResultToWeb("3001");
		}
	}
	
	/**
	 * Byte 20 is read after the native check, so it sees whatever that call leaves in readBuffer.
	 * Command 0x99 starts a second round: bytes 21 to 24 become the key and the same sourBuffer_
	 * is encrypted and sent again. 0x00 reports "1000". The listed commands map to "2001" to
	 * "2006" (0x41 gives "2003"), and any other command gives "2007". Every final answer closes
	 * the GATT.
	 */
	private void extract() {
		Log.d("Enter extract readBuffer333 : " + Utils.byteArrayToHex(readBuffer));
		int check_error = mJniObj.check64ByteRxDataError(readBuffer, 1);
		byte command = readBuffer[20];
		Log.d("Enter extract readBuffer444 : " + Utils.byteArrayToHex(readBuffer));
		Log.d("Enter extract read  check64ByteRxDataError : " + check_error);
		
		if(check_error != 0) {
			Log.d("Enter 재전송 복호화 오류");
			doDisconnect(mBluetoothGatt);
			sendResultToWeb("3002");
		} else {
		
			if(command == (byte)0x99) {
				fKeyBuffer_ = new byte[4];
				fKeyBuffer_[0] = readBuffer[21];
				fKeyBuffer_[1] = readBuffer[22];
				fKeyBuffer_[2] = readBuffer[23];
				fKeyBuffer_[3] = readBuffer[24];

				Log.d("Enter extract read write ack : " + (check_error) + " key : " + Utils.byteArrayToHex(fKeyBuffer_));
				int dataValue = makeData2(fKeyBuffer_);
				if(dataValue == 0) {
					Log.d("Enter extract sucess");
					makePacket();
				} else {
					Log.d("Enter extract error file64 : " + dataValue);
					close();
					sendResultToWeb("3003");
				}
			} else {
				// Only 0x00 counts as success; every other non-0x99 command falls through to the
				// error mapping below.
				if(command == (byte)0x00) {
					Log.d("DDL Open Success!");
					sendResultToWeb("1000");
				} else {
					String error_code = "2007";
					if(command == (byte)0x07) {
						error_code = "2001";
					} else if(command == (byte)0x10) {
						error_code = "2002";
					} else if(command == (byte)0x41) {
						error_code = "2003";
					} else if(command == (byte)0x42) {
						error_code = "2004";
					} else if(command == (byte)0x43) {
						error_code = "2005";
					} else if(command == (byte)0x46) {
						error_code = "2006";
					}
					
					sendResultToWeb(error_code);
					Log.d("DDL Open Fail msg : " + error_code + ", " + String.format("응답 코드 %d", command));
				}
				close();
			}
		}
	}
	
	/**
	 * Needs mConnectedName to have a second space-separated token of at least eight characters.
	 * For "ABC 01020304" the token is "01020304", so mDong is "0102" and mHo is "0304". Each
	 * two-character pair becomes one byte via Utils.stringToByte.
	 */
	private int makeData(byte [] keyBuffer_) {
		Log.d("Enter makeData");
		mJniObj.active64Pro();
		
		sourBuffer_ = new byte[32];
		destBuffer_ = new byte[32];
		
		Log.d("Enter makeData make");
		Log.d("Enter makeData mConnectedName : " + mConnectedName);
		String sDongHo = mConnectedName.split(" ")[1];
		mDong = sDongHo.substring(0, 4);
		mHo = sDongHo.substring(4, 8);
		Log.d("Enter makeData mDong : " + mDong);
		Log.d("Enter makeData mHo : " + mHo);

		Log.d("Enter makeData mEKey : " + (TextUtils.isEmpty(getBleEKey()) ? "empty" : "set"));
		Log.d("Enter makeData mSUBCommand : " + getBleType());
		byte[] EKey;
		try {
			EKey = Utils.toBytesFromHexString(getBleEKey());
		} catch (NumberFormatException e) {
			Log.d("Enter makeData NumberFormatException : " + e.getMessage());
			return -998;
		} catch (IllegalArgumentException e) {
			Log.d("Enter makeData IllegalArgumentException : " + e.getMessage());
			return -999;
		}
		
		// Byte 0 is 0x46 and bytes 1 to 4 hold dong and ho, repeated in bytes 5 to 8. Byte 9 is
		// the type: "g" gives 0x0B, "o" gives 0x09, anything else 0x0A.
		sourBuffer_[0] = (byte)0x46;
		sourBuffer_[1] = Utils.stringToByte(mDong.substring(0, 2));
		sourBuffer_[2] = Utils.stringToByte(mDong.substring(2, 4));
		sourBuffer_[3] = Utils.stringToByte(mHo.substring(0, 2));
		sourBuffer_[4] = Utils.stringToByte(mHo.substring(2, 4));
		sourBuffer_[5] = Utils.stringToByte(mDong.substring(0, 2));
		sourBuffer_[6] = Utils.stringToByte(mDong.substring(2, 4));
		sourBuffer_[7] = Utils.stringToByte(mHo.substring(0, 2));
		sourBuffer_[8] = Utils.stringToByte(mHo.substring(2, 4));
		String sSubCommand = getBleType();
		if (TextUtils.equals(sSubCommand, "g"))
			sourBuffer_[9] = (byte) 0x0B;
		else if (TextUtils.equals(sSubCommand, "o"))
			sourBuffer_[9] = (byte) 0x09;
		else
			sourBuffer_[9] = (byte) 0x0A;
		
		// A key that parses to fewer than four bytes is refused with the same code as a parse
		// error.
		if (EKey.length < 4)
			return -999;
		sourBuffer_[10] = EKey[0];
		sourBuffer_[11] = EKey[1];
		sourBuffer_[12] = EKey[2];
		sourBuffer_[13] = EKey[3];
		
		// A non-empty mobile sequence must have at least four characters, giving bytes 14 and 15;
		// an empty one gives two zero bytes.
		if (getBleMobileSeq().length() == 0) {
			sourBuffer_[14] = (byte) 0x00;
			sourBuffer_[15] = (byte) 0x00;
		} else {
			sourBuffer_[14] = Utils.stringToByte(getBleMobileSeq().substring(0, 2));
			sourBuffer_[15] = Utils.stringToByte(getBleMobileSeq().substring(2, 4));
		}
		sourBuffer_[16] = (byte) 0x00;
		sourBuffer_[17] = (byte) 0x00;
		sourBuffer_[18] = (byte) 0x00;
		sourBuffer_[19] = (byte) 0x00;
		sourBuffer_[20] = (byte) 0x00;
		sourBuffer_[21] = (byte) 0x00;
		sourBuffer_[22] = (byte) 0x00;
		sourBuffer_[23] = (byte) 0x00;
		sourBuffer_[24] = (byte) 0x00;
		sourBuffer_[25] = (byte) 0x00;
		sourBuffer_[26] = (byte) 0x00;
		sourBuffer_[27] = (byte) 0x00;
		sourBuffer_[28] = (byte) 0x00;
		sourBuffer_[29] = (byte) 0x00;
		sourBuffer_[30] = (byte) 0x00;
		sourBuffer_[31] = (byte) 0x00;
		
		// The native call encrypts sourBuffer_ into destBuffer_ using the four key bytes packed
		// into one int; its return value is the error code startFirstWrite checks.
		int nRet = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(keyBuffer_));
		Log.d("Enter makeData sourBuffer_ : " + Utils.byteArrayToHex(sourBuffer_));
		Log.d("Enter makeData destBuffer_ : " + Utils.byteArrayToHex(destBuffer_));

		return nRet;
	}
	
	/**
	 * Reuses sourBuffer_ unchanged, so it relies on makeData having built it earlier in the same
	 * attempt; only the key and the output buffer change.
	 */
	private int makeData2(byte [] keyBuffer_) {
		Log.d("Enter makeData2");
		mJniObj.active64Pro();
		
		destBuffer_ = new byte[32];
		
		Log.d("Enter makeData2 make");
		Log.d("Enter makeData2 make fkey : " + Utils.byteArrayToHex(keyBuffer_));
		int nRet = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(keyBuffer_));
		Log.d("Enter makeData2 file64ByteTxLineData Error : " + nRet);
		Log.d("Enter makeData2 sourBuffer_ : " + Utils.byteArrayToHex(sourBuffer_));
		Log.d("Enter makeData2 destBuffer_ : " + Utils.byteArrayToHex(destBuffer_));
		
		return nRet;
	}
	
	/**
	 * Sends the first chunk now; onCharacteristicWrite calls write() again for the second.
	 */
	private void makePacket() {
		Log.d("Enter makePacket");
		writeCount = 2;
		writeBufferIndex = 0;
		write();
	}
	
	/**
	 * Chunk layout: byte 0 is the sequence number (3 - writeCount, so 1 then 2), byte 1 is 0x46,
	 * byte 2 is the payload length, and bytes 3 onward are the payload. The first chunk carries
	 * destBuffer_[0..16], so its length is 17. The second carries [17..31], length 15, with 0xED
	 * after them at byte 18. The write goes without response after a 100 ms delay on the main
	 * looper.
	 */
	private void write() {
		final BluetoothGattCharacteristic writeChar;
		Log.d("Enter write");
		if(writeCount > 0) {
			Log.d("Enter write again 2 ");
			byte[] writeBuff = new byte[20];
			int n = (2-writeCount) + 1;
			
			writeBuff[0] = (byte) n;
			writeBuff[1] = (byte) 0x46;
			int hn = 0;
			
			for(int i = 3; i < writeBuff.length;i++) {
				writeBuff[i] = destBuffer_[writeBufferIndex];
				writeBufferIndex++;
				hn++;
				if(writeBufferIndex == 32) {
					writeBuff[i+1] = (byte) 0xED;
					break;
				}
			}
			writeBuff[2] = (byte)hn;
			
			writeCount--;
			Log.d("write data : " + Utils.byteArrayToHex(writeBuff));

			writeChar = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"))
			        .getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
			writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			writeChar.setValue(writeBuff);
			
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	if (mBluetoothGatt != null)
			        		mBluetoothGatt.writeCharacteristic(writeChar);
			        }
			    }, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			Log.d("Enter write end");
		}
	}
	
	// Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
		// Status 133 ends the attempt with "2000" whatever the new state. Events after close() are
		// ignored because mBluetoothGatt is null. A successful connection starts service
		// discovery; a disconnection closes the GATT, so later callbacks are ignored.
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("Enter onConnectionStateChange status : " + status + ", newState : " + newState);
            if (status == 133) {
            	Log.d("onConnectionStateChange status : " + status);
            	close();
	    		stopBLEJniTimer();
	    		sendResultToWeb("2000");
            	return;
            } else if ((status == 257) || (status == 19) || (status == 8)) {
            	Log.d("onConnectionStateChange status : " + status);
            }
            
            if (mBluetoothGatt == null) {
            	Log.d("onConnectionStateChange mBluetoothGatt == null return");
            	return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("onConnectionStateChange Connected to GATT server.");
                // Attempts to discover services after successful connection.
                boolean bDiscover = mBluetoothGatt.discoverServices();
                Log.d("onConnectionStateChange Attempting to start service discovery : " + bDiscover);
                if (!bDiscover)
                	Log.d("onConnectionStateChange condition : exception");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("onConnectionStateChange Disconnected from GATT server.");
                close();
            }
        }

        // The discovery status is not examined; the service check runs whenever a GATT is still
        // open.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("Enter onServicesDiscovered : " + status);
            if (mBluetoothGatt == null) {
            	Log.d("onServicesDiscovered mBluetoothGatt is null");
            	return;
            }
            displayGattServices();
        }

        // Reply chunk layout: byte 0 equal to 1 starts a new 32-byte buffer, byte 1 is the payload
        // length l, and bytes 2 to l+1 are payload. A later chunk arriving with no buffer is
        // dropped. A negative l, an l longer than the chunk, or one that would overflow the buffer
        // resets the index and closes the gatt argument. Example: [1,17,...] fills 17 bytes and
        // [2,15,...] brings the total to 32, which runs extract() and then reads again if reads
        // remain.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
        	
        	int n = 0;
        	byte[] tBytes = characteristic.getValue();
        	
        	Log.d("Enter onCharacteristicRead value : " + Utils.byteArrayToHex(tBytes));
        	
        	if (tBytes == null || tBytes.length < 2 || (tBytes[0] != 1 && readBuffer == null))
        		return;
        	
        	if(tBytes[0] == 1) {
        		Log.d("onCharacteristicChanged Arrays 0 : " + Arrays.toString(tBytes));
        		readBufferIndex = 0;
        		readBuffer = new byte[32];
        	}
        	
        	int l = tBytes[1];
        	Log.d("onCharacteristicChanged Arrays 1 : " + Arrays.toString(tBytes));
        	
        	if (l < 0 || l > tBytes.length - 2 || readBufferIndex + l > readBuffer.length) {
        		readBufferIndex = 0;
        		gatt.close();
        		return;
        	}
        	
        	for(n=2;n<(l+2);n++) {
        		readBuffer[readBufferIndex] = tBytes[n];
        		readBufferIndex++;
        	}
        	
        	if(readBufferIndex==32) {
        		extract();
        		read();
        	} else {
        		if(readCount != 0) {
        			read();
        		} else {
            		if(readBufferIndex > 32) {
            			readBufferIndex = 0;
            			gatt.close();
            		}
        		}
        	}
        }

        // On ff03, byte 4 is read as a signed number of ff02 reads: 0x02 gives 2, while values
        // above 0x7F become negative, so read() then requests nothing. ff02 notifications are
        // joined the same way as reads, but reach extract() only once 32 bytes are in, without
        // asking for more reads. ff01 changes are only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
        	
        	String uuid = characteristic.getUuid().toString();
            Log.d("Enter onCharacteristicChanged uuid : " + uuid);
            int n = 0;
            byte[] tBytes = characteristic.getValue();
            if("0000ff03-0000-1000-8000-00805f9b34fb".equals(uuid)) {//notify
            	Log.d("onCharacteristicChanged CHARACTERISTIC_NOTIFY_UUID");
            	if (tBytes == null || tBytes.length < 5)
            		return;
            	readCount = Integer.parseInt(Byte.toString(tBytes[4]));
            	Log.d("onCharacteristicChanged read count : " + readCount);
            	read();
            } else if("0000ff02-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            	Log.d("onCharacteristicChanged CHARACTERISTIC_READ_UUID : " + characteristic.toString());
            	
            	if (tBytes == null || tBytes.length < 2 || (tBytes[0] != 1 && readBuffer == null))
            		return;
            	
            	if(tBytes[0] == 1) {
            		Log.d("onCharacteristicChanged Arrays 0 : " + Arrays.toString(tBytes));
            		readBufferIndex = 0;
            		readBuffer = new byte[32];
            	}
            	
            	int l = tBytes[1];
            	Log.d("onCharacteristicChanged Arrays 1 : " + Arrays.toString(tBytes));
            	
            	if (l < 0 || l > tBytes.length - 2 || readBufferIndex + l > readBuffer.length) {
            		readBufferIndex = 0;
            		gatt.close();
            		return;
            	}
            	
            	for(n=2;n<(l+2);n++) {
            		readBuffer[readBufferIndex] = tBytes[n];
            		readBufferIndex++;
            	}
            	
            	if(readBufferIndex == 32) {
            		extract();
            		read();
            	} else {
            		if(readBufferIndex > 32) {
            			readBufferIndex = 0;
            			gatt.close();
            		}
            	}
            }else if("0000ff01-0000-1000-8000-00805f9b34fb".equals(uuid)) {//write
            	Log.d("onCharacteristicChanged CHARACTERISTIC_WRITE_UUID ");
            }
        }

        // Each write completion sends the next chunk until writeCount reaches 0; the write status
        // is not checked.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	Log.d("Enter onCharacteristicWrite value : " + Utils.byteArrayToHex(characteristic.getValue()));
        	write();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("Enter onDescriptorRead : " + status);
        }
        
        // Chains the setup: once the ff03 descriptor is written, ff02 notification is enabled by
        // writing the first descriptor ff02 has, whatever its UUID, or "9002" is reported if it
        // has none. Once the ff02 descriptor is written, the first request goes out, so sending
        // waits until both notifications are on. The status argument is ignored.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("Enter onDescriptorWrite : " + descriptor.getCharacteristic().getUuid().toString() + " : " + status);
            
            if ("0000ff03-0000-1000-8000-00805f9b34fb".equals( descriptor.getCharacteristic().getUuid().toString())) {
            	Log.d("onDescriptorWrite Enter CHARACTERISTIC_NOTIFY_UUID : " + status);
            	BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"))
    			        .getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
            	
            	mBluetoothGatt.setCharacteristicNotification(characteristic,true);
            	
				BluetoothGattDescriptor descriptor2 = null;
            	for (int m=0; m<characteristic.getDescriptors().size();m++) {
					Log.d("onDescriptorWrite getDescriptor : " + m + " - " + characteristic.getDescriptors().get(m).getUuid());
					descriptor2 = characteristic.getDescriptor(characteristic.getDescriptors().get(m).getUuid());
					if (descriptor2 != null) {
						Log.d("onDescriptorWrite descriptor2 is not null");
						break;
					}
				}
				if (descriptor2 != null) {
					descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					try {
						final BluetoothGattDescriptor writeDesc2 = descriptor2;
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					        @Override
					        public void run() {
					        	if (mBluetoothGatt != null)
					        		mBluetoothGatt.writeDescriptor(writeDesc2);
					        }
					    }, 100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					sendResultToWeb("9002");
				}
            } else  if ("0000ff02-0000-1000-8000-00805f9b34fb".equals(descriptor.getCharacteristic().getUuid().toString())){
            	Log.d("onDescriptorWrite Enter CHARACTERISTIC_READ_UUID : " + status);
            	startFirstWrite();
            }
        }
	};
	
	/**
	 * Calls the GATT's non-public refresh method by reflection. A missing method throws from
	 * getMethod and is caught here, so any failure returns false.
	 */
	public boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                boolean refreshed = ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
                if(refreshed)
                    Log.d("refreshDeviceCache");
                return refreshed;
            }
        }
        catch (Exception e) {
           Log.d("An exception occurred while refreshing device");
        }
        return false;
	}
	
}

/*
 * Opens a door lock over Bluetooth LE without user input and reports the outcome through one
 * main-thread result handler. onCreate starts a worker thread that keeps calling the native
 * library and reads the lock name, key, type and sequence from configuration. It then scans for
 * the device that advertises that exact name. The GATT callbacks run a fixed chain: discover
 * services, enable notifications on ff03 and then ff02, and write a 32-byte frame encoded by the
 * native library as two 20-byte packets to ff01. After that they reassemble the 32-byte reply read
 * from ff02 and decode it. A 0x99 reply re-encodes the frame with a new key and sends it again,
 * and any other code ends the flow with a toast or popup and finish().
 */
package com.landario.smartone.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.landario.pro64.BleJNI;
import com.landario.smartone.Log;
import com.landario.smartone.R;
import com.landario.smartone.ui.popup.Popup;
import com.landario.smartone.ui.popup.PopupProgress;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleNotificationOpen extends Activity {
    /**
     * Filled by checkBLEEnable inside open(); stays null if open() returns before that check, so
     * later code that touches it depends on open() having got that far.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set true only while a scan runs; the scan callback and connectGattServer both test it, so a
     * second match after the first is ignored.
     */
    private boolean mScanning;
    /**
     * Null means no connection or already closed; the GATT callbacks and every delayed runnable
     * check it before touching the connection, which stops work that was queued before close().
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mScanedDevice;
    /**
     * Holds the 10-second scan timeout; cancelled and nulled when the matching device is found and
     * again in onDestroy.
     */
    private Timer mScanTimer;
    
    private PopupProgress mProgress;

    /**
     * Must equal the advertised device name exactly, and its second space-separated token must
     * have at least 8 characters, because makeData cuts two 4-character parts out of it.
     */
    private String mBleName;
    private String mBleEKey;
    private String mBleType;
    private String mBleMobileSeq;

    /**
     * Plain 32-byte request frame built by makeData; kept so makeData2 can re-encode the same
     * frame with a new key.
     */
    public byte[] sourBuffer_ = null;
    /**
     * Encoded 32-byte output of the native library; write() sends it to the device in two chunks.
     */
    public byte[] destBuffer_ = null;
    /**
     * Reassembly buffer for one 32-byte reply; recreated whenever a chunk starts with 0x01.
     */
    public byte[] readBuffer = null;
    /**
     * Four key bytes passed to the encoder: all zero for the first send, and bytes 21 to 24 of a
     * 0x99 reply for a resend.
     */
    public byte[] fKeyBuffer_ = null;

    /**
     * Number of ff02 reads still to issue, taken from byte 4 of an ff03 notification; read()
     * lowers it by one per request.
     */
    private int readCount = 0;
    private int readBufferIndex = 0;
    /**
     * Next byte of destBuffer_ to send; runs from 0 to 32 across the two packets.
     */
    private int writeBufferIndex = 0;
    /**
     * Packets still to send; makePacket sets it to 2 and write() counts it down.
     */
    private int writeCount = 0;

    private BleJNI mJniObj;

    private activePro64 active_;

    private String mDong = "";
    private String mHo = "";

	/**
	 * Results travel to the handler as the constant's ordinal in msg.what, not as the number
	 * passed to the constructor, so the order of constants here must match the lookup in
	 * handleMessage.
	 */
	private enum BleResult {
		SUCCESS(1000),
		FAIL_SCAN(2000),
		FAIL_INVALID_EKEY(2001),
		FAIL_UNDEFINED_CMD(2002),
		FAIL_INCORRECT_EKEY(2003),
		FAIL_INCORRECT_MASTER_EKEY(2004),
		FAIL_INCORRECT_MASTER_PW(2005),
		FAIL_INVALID_PW(2006),
		FAIL_UNDEFINED(2007),
		FAIL_INVALID_EKEY_FORMAT(3000),
		FAIL_WRITE(3001),
		FAIL_RESEND_DECODE_ERROR(3002),
		FAIL_EXTRACT_FILE64(3003),
		FAIL_NOT_SUPPORT_HW(9000),
		FAIL_OFF_BLE(9001),
        FAIL_DESCRIPTOR_WRITE(9002),
        FAIL_GATT_CONNECT_ERROR(9003);
		private int value;
		BleResult(int v) {value = v;}
		public int getValue() {return value;}		
	}
    
	/**
	 * Runs on the main looper, so background scan-timer and GATT callback threads can post results
	 * safely and the UI calls happen on the main thread.
	 */
	private Handler mBleResultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.d("what=" + msg.what);
			// Every result ends the keep-alive loop, whether it is success or failure.
			stopBLEJniTimer();
			
			// Indexes by ordinal: FAIL_SCAN is sent as ordinal 1, so result[1] is FAIL_SCAN. Its
			// constructor value 2000 plays no part here.
			final BleResult[] result = BleResult.values();
			String message = null;
			switch (result[msg.what]) {
			case SUCCESS:
				message = getString(R.string.ble_result_success);
				break;
			case FAIL_SCAN:
				message = getString(R.string.ble_result_fail_scan);
				break;
			case FAIL_INVALID_EKEY:
			case FAIL_UNDEFINED_CMD:
			case FAIL_INCORRECT_EKEY:
			case FAIL_INCORRECT_MASTER_EKEY:
			case FAIL_INCORRECT_MASTER_PW:
			case FAIL_INVALID_PW:
			case FAIL_UNDEFINED:
				message = getString(R.string.ble_result_fail_incorrect_ekey);
				break;
			case FAIL_INVALID_EKEY_FORMAT:
			case FAIL_WRITE:
			case FAIL_RESEND_DECODE_ERROR:
			case FAIL_EXTRACT_FILE64:
				message = getString(R.string.ble_result_fail_invalid_ekey);
				break;
			case FAIL_NOT_SUPPORT_HW:
				message = getString(R.string.ble_result_fail_not_support_hw);
				break;
			case FAIL_OFF_BLE:
				message = getString(R.string.ble_result_fail_off_ble);
				break;
            case FAIL_DESCRIPTOR_WRITE:
            case FAIL_GATT_CONNECT_ERROR:
                message = getString(R.string.ble_result_fail_connect_error);
                break;
			default:
				finish();
				return;
			}

            // Success shows a short toast and closes at once; every failure shows a popup that
            // cannot be cancelled, and the activity closes only when the user answers it.
            if(result[msg.what] == BleResult.SUCCESS) {
                Toast.makeText(BleNotificationOpen.this, message, Toast.LENGTH_SHORT).show();
			    finish();
            } else {
                Popup.message(BleNotificationOpen.this, null, message,new Popup.DialogCallBack() {
                    @Override
                    public void callback(int answer) {
                        finish();
                    }
                }).enableCancel(false);
            }
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v();

        // Created only here; scanLeDevice(false) and onDestroy cancel it and set it to null.
        if(mScanTimer == null) {
            Log.d("mScanTimer create");
            mScanTimer = new Timer();
        }
        // The progress popup stays up until close() or onDestroy dismisses it.
        mProgress = new PopupProgress(this, "","");
        mProgress.show();

        // The native object is shared with BleManualOpen through its singleton, so both screens
        // drive the same library instance.
        mJniObj = BleManualOpen.getInstance(BleNotificationOpen.this).getBleJni();

        // Started before open(), so the loop also runs when open() fails early; the result message
        // from that failure stops it through the handler.
        startBLEJniTimer();

        open();
        
        // Paired with setNotification in onDestroy, which brings it back when this screen goes
        // away.
        BLEManager.getInstance(BleNotificationOpen.this).cancelNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v();
        // Drops results that are still queued, so no popup or finish() runs against a destroyed
        // activity.
        if(mBleResultHandler != null)
            mBleResultHandler.removeCallbacksAndMessages(null);
        stopBLEJniTimer();
        // Stops a scan that is still running so the scan callback no longer refers to this
        // activity.
        if(mScanning && mBluetoothAdapter != null) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        close();
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if(mScanTimer != null) {
            Log.d("mScanTimer cancel.");
            mScanTimer.cancel();
            mScanTimer = null;
        }
        
    	// Restores what onCreate cancelled, on every exit path.
    	BLEManager.getInstance(BleNotificationOpen.this).setNotification();
    }

    public BluetoothDevice getScanedDevice() {
        return mScanedDevice;
    }

    /**
     * Each failed check posts its own failure message before returning, so the handler finishes
     * the activity and no scan starts.
     */
    private void open(){
        Log.d("DDL LIB Version : " + mJniObj.getLibraryVersion());

        if(!checkBLEFeature()) {
            return;
        }

        if(!checkBLEEnable()) {
            return;
        }

        // All four values come from stored configuration; makeData later parses mBleName, mBleEKey
        // and mBleMobileSeq and depends on their format.
        mBleName = Utils.getConfigString(BleNotificationOpen.this,"EKeyNameList");
        mBleEKey = Utils.getConfigString(BleNotificationOpen.this,"ekey");
        mBleType = Utils.getConfigString(BleNotificationOpen.this,"type");
        mBleMobileSeq = Utils.getConfigString(BleNotificationOpen.this,"MobileSeq");
        Log.d("mBleName=" + mBleName);
        Log.d("mBleEKey=" + (TextUtils.isEmpty(mBleEKey) ? "empty" : "****"));
        Log.d("mBleType=" + mBleType);
        Log.d("mBleMobileSeq=" + mBleMobileSeq);

        // Starting the scan arms the 10-second timeout; from here on the flow is driven only by
        // callbacks.
        scanLeDevice(true);
    }

    private void startBLEJniTimer() {
        Log.d();
        active_ = new activePro64();
        active_.start();
    }

    private void stopBLEJniTimer() {
        Log.d();
        if(active_ != null)
            active_.stopThread();
    }

    /**
     * Calls active64Pro about every 30 ms until stopThread() is called from the result handler,
     * the 133 status path or onDestroy.
     */
    private class activePro64 extends Thread {
        /**
         * Volatile because stopThread is called from other threads while run() reads the flag in
         * its loop.
         */
        private volatile boolean isStart_ = true;
        public void run() {
            while(isStart_) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs once about every 30 ms for as long as the flow lasts; makeData and
                // makeData2 also call it directly just before encoding.
                mJniObj.active64Pro();
            }
        }
        private void stopThread() {
            isStart_ = false;
        }
    }
    
    /**
     * Picks the first device whose name matches; devices without a name are logged and skipped.
     */
    private LeScanCallback mLeScanCallback = new LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && mScanning) {
                if (!TextUtils.isEmpty(device.getName())) {
                    if (mBleName.equals(device.getName())) {
                        Log.i("device.getName() : " + device.getName() + " return");
                        // Must come before mScanning is cleared, because connectGattServer does
                        // nothing unless mScanning is still true.
                        connectGattServer(device);
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                } else {
                    Log.d("device.getName() is null");
                }
            }
        }
    };

    private void connectGattServer(final BluetoothDevice device) {
        String deviceName = device.getName();
        Log.d("device.getName=" + device.getName());

        // scanLeDevice(false) clears mScanning and cancels the timeout, so a later match or the
        // timer cannot start a second connection or report a scan failure.
        if(deviceName != null && mScanning) {
            scanLeDevice(false);

            // Connect from the main thread.
            Handler handler_ = new Handler(Looper.getMainLooper());

            handler_.post( new Runnable() {
                public void run() {
                    // autoConnect is false, so this is a direct connection attempt; its result
                    // arrives in onConnectionStateChange.
                    mBluetoothGatt = device.connectGatt(BleNotificationOpen.this, false, mGattCallback);
                    Log.i("Trying to create a new connection.");
                }
            });
        }
    }

    private boolean checkBLEFeature() {
        boolean ret = true;
        // Devices without BLE support post FAIL_NOT_SUPPORT_HW and stop before any adapter use.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_NOT_SUPPORT_HW.ordinal());
            Log.d("BLE를 지원하지 않는 하드웨어입니다.");
            ret = false;
        }
        return ret;
    }

    private boolean checkBLEEnable() {
        boolean ret = true;
        BluetoothManager btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btMgr.getAdapter();
        // A missing adapter and a switched-off adapter are treated alike and both report
        // FAIL_OFF_BLE.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_OFF_BLE.ordinal());
            Log.d("checkBLEEnable 블루투스를 켜세요.");
            ret = false;
        }
        return ret;
    }

    private void scanLeDevice(final boolean enable) {
        if(enable) {
            // Fires after 10000 ms unless the timer is cancelled first; it posts FAIL_SCAN, closes
            // any connection and stops the scan.
            mScanTimer.schedule(
                    new TimerTask() {
                        public void run() {
                            Log.w("scantimer timeout");
                            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_SCAN.ordinal());
                            close();
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }, 10000);

            mScanning = true;
            Log.i("start scan.");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            Log.i("stop scan.");

            // Cancelling the whole Timer also drops the pending timeout task.
            if(mScanTimer != null) {
                Log.d("mScanTimer cancel.");
                mScanTimer.cancel();
                mScanTimer = null;
            }
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Closes right after requesting the disconnect, so no further state callback is processed
     * against this connection.
     */
    private void doDisconnect(BluetoothGatt gatt) {
        Log.v();
        if(gatt != null) {
            Log.d("gatt.disconnect");
            gatt.disconnect();
            close();
        }
    }

    /**
     * Returns early when already closed, so it can be called several times; it also removes the
     * progress popup.
     */
    private void close() {
        Log.v();
        if(mBluetoothGatt == null) {
            Log.d("Enter close mBluetoothGatt null");
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Issues at most one read per call; the next read is started from onCharacteristicRead or
     * after a full reply is extracted, so requests never overlap.
     */
    private void read() {
        Log.v("readCount : " + readCount);
        if(readCount > 0) {
            readCount--;
            Log.d("read");
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Callbacks arrive on a Binder thread; fields such as readBuffer and the counters are shared
     * with the main-thread runnables without locks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.v("status="+status);
            // A callback that arrives after close() is ignored.
            if(mBluetoothGatt == null) {
                Log.i("mBluetoothGatt is null. return.");
                return;
            }
            displayGattServices();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String tempUuid = characteristic.getUuid().toString();
            Log.d("uuid : " + tempUuid);
            byte[] data = characteristic.getValue();
            // An ff03 notification announces how many ff02 reads to perform; it needs at least
            // five bytes.
            if("0000ff03-0000-1000-8000-00805f9b34fb".equals(tempUuid)) {
                if (data == null || data.length < 5) {
                    return;
                }
                // Parses the signed value of byte 4: 0x03 gives 3 reads, while 0xFF gives -1, for
                // which read() issues nothing.
                readCount = Integer.parseInt(Byte.toString(data[4]));
                Log.d("CHARACTERISTIC_NOTIFY_UUID. readCount : " + readCount);
                read();

            } else if("0000ff02-0000-1000-8000-00805f9b34fb".equals(tempUuid)) {
                Log.d("CHARACTERISTIC_READ_UUID.");
                if (data == null || data.length < 2) {
                    return;
                }
                // Byte 0 equal to 0x01 marks the first chunk of a reply and resets reassembly;
                // other values append to the current buffer.
                if (data[0] == 0x01) {
                    readBufferIndex = 0;
                    readBuffer = new byte[32];
                }
                if (readBuffer == null) {
                    return;
                }
                // Byte 1 is the payload length; it is signed, so a value of 0x80 or above is
                // negative and copies nothing.
                byte length = data[1];
                // Stops at the declared length or the end of the chunk, whichever comes first;
                // bytes beyond 32 are not stored but still counted.
                for (int i = 2; i < length + 2 && i < data.length; i++) {
                    if (readBufferIndex < readBuffer.length) {
                        readBuffer[readBufferIndex] = data[i];
                    }
                    readBufferIndex++;
                }

                // Exactly 32 bytes completes a reply; more than 32 means the chunks did not line
                // up, and the connection is closed.
                if (readBufferIndex == 32) {
                    extract();
                    read();
                } else if (readBufferIndex > 32) {
                    readBufferIndex = 0;
                    gatt.close();
                }
            } else if("0000ff01-0000-1000-8000-00805f9b34fb".equals(tempUuid)) {
                Log.d("CHARACTERISTIC_WRITE_UUID ");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            Log.d();
            // Same framing as ff02 notifications: byte 0 marks a start, byte 1 the length, and the
            // payload begins at index 2.
            if(data == null || data.length < 2) {
                return;
            }
            if(data[0] == 0x01){
                readBufferIndex = 0;
                readBuffer = new byte[32];
            }
            if(readBuffer == null) {
                return;
            }

            byte length = data[1];
            for(int i=2; i<length+2 && i<data.length; i++){
                if(readBufferIndex < readBuffer.length) {
                    readBuffer[readBufferIndex] = data[i];
                }
                readBufferIndex++;
            }

            // For example, two chunks of 16 bytes bring the index to 32 and trigger extract();
            // after one chunk the index is 16, and a read is issued while readCount is non-zero.
            if(readBufferIndex == 32) {
                extract();
                read();
            } else {
                if(readCount != 0) {
                    read();
                } else if(readBufferIndex > 32) {
                    readBufferIndex = 0;
                    gatt.close();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d();
            // Each completed write sends the next packet, so the two packets go out one after
            // another; with writeCount at 0 the call only logs.
            write();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("status=" + status + ", newState : " + newState);
            // This status is handled before the state check: it closes, stops the keep-alive loop
            // and reports FAIL_SCAN.
            if(status == 133){
                close();
                stopBLEJniTimer();
                Log.i("status 133. fail scan");
                mBleResultHandler.sendEmptyMessage(BleResult.FAIL_SCAN.ordinal());

                return;
            }else if( status == 257 || status == 19 || status == 8 ){
             	Log.d("status=" + status);
            }
            
            // Skips state changes that arrive after close().
            if(mBluetoothGatt == null) {
                Log.e("mBluetoothGatt == null. return");
                return;
            }

            // Service discovery starts only after a successful connection; a false return is
            // logged and the flow does not go on.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS ) {
                boolean discoveryStarted = mBluetoothGatt.discoverServices();
                Log.d("Attempting to start service discovery : condition=" + discoveryStarted);
                if (!discoveryStarted){
                	Log.e("condition is false : exception");
                }
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect at this stage reports FAIL_SCAN, including one that follows
                // doDisconnect; a failure already shown for the same run can then be followed by a
                // second one.
                Log.e("Disconnected from GATT server. fail scan.");
                close();
                mBleResultHandler.sendEmptyMessage(BleResult.FAIL_SCAN.ordinal());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("getUuid="+descriptor.getCharacteristic().getUuid().toString()+",  status="+status );
            // The ff03 descriptor write completes the first step, so notifications on ff02 are
            // enabled next; the ff02 step then starts the request.
            if("0000ff03-0000-1000-8000-00805f9b34fb".equals(descriptor.getCharacteristic().getUuid().toString())) {
            	
                final BluetoothGattCharacteristic characteristic2 = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                mBluetoothGatt.setCharacteristicNotification(characteristic2, true);
                BluetoothGattDescriptor descriptor2 = null;
                
                // Takes the first descriptor of ff02 that can be looked up, not one with a fixed
                // UUID.
                for(int i=0; i<characteristic2.getDescriptors().size(); i++){
                	Log.d("characteristic2 : "+i+" - " + characteristic2.getDescriptors().get(i).getUuid());
                	descriptor2 = characteristic2.getDescriptor(characteristic2.getDescriptors().get(i).getUuid());
                	if(descriptor2 != null){
                		Log.d("descriptor2 is not null");
                		break;
                	}
                }
                // Has no effect on reads or notifications of ff02; it only sets the write type for
                // later writes to this characteristic.
                characteristic2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                
                if( descriptor2 != null ){
                	descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                	
                	try {
                    	final BluetoothGattDescriptor writeDesc2 = descriptor2;
                    	Handler handler = new Handler(Looper.getMainLooper());
                		// Waits 100 ms before the next GATT operation; the runnable checks for
                		// null in case close() ran in the meantime.
                		handler.postDelayed(
                            new Runnable() {
                                public void run() {
                  		        	if (mBluetoothGatt != null)
                  		        		mBluetoothGatt.writeDescriptor(writeDesc2);
                            	}
                            }, 100);
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a descriptor, notifications on ff02 cannot be enabled, so the flow
                    // ends with FAIL_DESCRIPTOR_WRITE.
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_DESCRIPTOR_WRITE.ordinal());
                }
                
            } else if ("0000ff02-0000-1000-8000-00805f9b34fb".equals(descriptor.getCharacteristic().getUuid().toString())) {
                Log.d("status : " + status);
                // The request is sent only after both notification descriptors are written, so no
                // reply chunk can arrive before notifications are on.
                startFirstWrite();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.v();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.v();
        }
    };
    
    /**
     * Clears the GATT cache through the hidden refresh method.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            // Looked up by reflection because refresh is not part of the public BluetoothGatt API;
            // any exception, including a missing method, gives false.
            Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                boolean refreshed = ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
                if(refreshed) {
                	Log.d("refreshDeviceCache");
                }
                return refreshed;
            }
        }
        catch (Exception e) {
            Log.e("An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Checks that service ff00 exists and that ff01, ff02 and ff03 are found in any service; only
     * then does it enable notifications on ff03.
     */
    private void displayGattServices() {
        Log.v();
        boolean isService = false;
        boolean isCharacteristicWrite = false;
        boolean isCharacteristicRead = false;
        boolean isCharacteristicNotify = false;
        for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
            String forFindServiceUuid = gattService.getUuid().toString();

            if ("0000ff00-0000-1000-8000-00805f9b34fb".equals(forFindServiceUuid)) {
                isService = true;
            }

            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                // A null characteristic ends the method without reporting a result, so no failure
                // message is sent in that case.
                if(gattCharacteristic == null) {
                    Log.d("gattCharacteristic : null return");
                    return;
                }

                String forFindCharacteristicUuid = gattCharacteristic.getUuid().toString();
                if("0000ff01-0000-1000-8000-00805f9b34fb".equals(forFindCharacteristicUuid)){
                    isCharacteristicWrite = true;
                } else if ("0000ff02-0000-1000-8000-00805f9b34fb".equals(forFindCharacteristicUuid)) {
                    isCharacteristicRead = true;
                } else if("0000ff03-0000-1000-8000-00805f9b34fb".equals(forFindCharacteristicUuid)) {
                    isCharacteristicNotify = true;
                }
            }
        }

        // All four must be present; otherwise it disconnects and reports FAIL_GATT_CONNECT_ERROR.
        if( isService && isCharacteristicWrite && isCharacteristicRead && isCharacteristicNotify ) {
            Log.d("characteristic All True ");
            final BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            
            // Enable notifications on the notify characteristic after a short delay.
            final BluetoothGattDescriptor writeDesc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // 00002902 is the standard client characteristic configuration descriptor; writing the
            // enable value to it turns on notifications at the device.
            writeDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            
            try {               
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                  new Runnable() {
                  	public void run() {
                  		if (mBluetoothGatt != null)
                  			mBluetoothGatt.writeDescriptor(writeDesc);
                    }
                  }, 100);
                      
            } catch( Exception e ) {
                e.printStackTrace();
            }
        } else {
            Log.d("displayGattServices 연결 정보 오류 ");
            // Disconnects before reporting, so the handler shows the popup with the connection
            // already closed.
            doDisconnect(mBluetoothGatt);
            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_GATT_CONNECT_ERROR.ordinal());
        }
    }

    private void startFirstWrite() {
        fKeyBuffer_= null;
        // A new zero-filled 4-byte key is used for the first encoding; extract() replaces it with
        // bytes from a 0x99 reply.
        fKeyBuffer_ = new byte[4];

        int resultNum = makeData(fKeyBuffer_);

        // 0 starts sending; -998 and -999 come from key parsing in makeData and map to
        // FAIL_INVALID_EKEY_FORMAT; any other native error maps to FAIL_WRITE.
        if (resultNum == 0) {
            Log.d("makeData sucess");
            makePacket();
        } else if( resultNum == -998 || resultNum == -999) {
            doDisconnect(mBluetoothGatt);
            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INVALID_EKEY_FORMAT.ordinal());
        } else {
            Log.w("makeData error file64");
            doDisconnect(mBluetoothGatt);
            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_WRITE.ordinal());
        }
    }

    /**
     * Handles a full 32-byte reply: the native check runs first, and only then is the status byte
     * at index 20 read.
     */
    private void extract(){
        Log.d();

        // A non-zero result from the native check ends the flow with FAIL_RESEND_DECODE_ERROR,
        // whatever the status byte holds.
        int ret = mJniObj.check64ByteRxDataError(readBuffer, 1);
        byte ack = readBuffer[20];

        if(ret != 0) {
            Log.d("Enter 재전송 복호화 오류");
            doDisconnect(mBluetoothGatt);

            mBleResultHandler.sendEmptyMessage(BleResult.FAIL_RESEND_DECODE_ERROR.ordinal());
        } else {
            // 0x99 asks for a resend with a new key taken from bytes 21 to 24; the same plain
            // frame is re-encoded and sent again as two packets.
            if( ack == (byte)0x99 ) {
                fKeyBuffer_= null;
                fKeyBuffer_ = new byte[4];

                fKeyBuffer_[0] = readBuffer[21];
                fKeyBuffer_[1] = readBuffer[22];
                fKeyBuffer_[2] = readBuffer[23];
                fKeyBuffer_[3] = readBuffer[24];

                // makeData2 reuses sourBuffer_ from the first makeData call, so this path needs
                // startFirstWrite to have run on this connection.
                int resultNum = makeData2(fKeyBuffer_);

                if (resultNum == 0) {
                    Log.w("extract sucess");
                    makePacket();
                } else {
                    Log.w("extract error file64 : " + resultNum);
                    close();

                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_EXTRACT_FILE64.ordinal());
                }
            } else if(ack == 0x00 ) {
                // Status 0x00 reports SUCCESS before closing, so the result reaches the handler
                // even though close() removes the progress popup.
                Log.i("DDL Open Success!");
                mBleResultHandler.sendEmptyMessage(BleResult.SUCCESS.ordinal());
                close();
            } else {
                // Each known status byte maps to its own result, but the handler shows one shared
                // message for all of them; unknown values become FAIL_UNDEFINED.
                if( ack == (byte)0x07 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INVALID_EKEY.ordinal());
                } else if( ack == (byte)0x10 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_UNDEFINED_CMD.ordinal());
                } else if( ack == (byte)0x41 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INCORRECT_EKEY.ordinal());
                } else if( ack == (byte)0x42 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INCORRECT_MASTER_EKEY.ordinal());
                } else if( ack == (byte)0x43 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INCORRECT_MASTER_PW.ordinal());
                } else if( ack == (byte)0x46 ) {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_INVALID_PW.ordinal());
                } else {
                    mBleResultHandler.sendEmptyMessage(BleResult.FAIL_UNDEFINED.ordinal());
                }
                Log.i("ack="+String.format("응답 코드 0x%x",ack));
                close();
            }
        }
    }

    /**
     * Builds the 32-byte plain frame and encodes it into destBuffer_; returns 0 on success, -998
     * or -999 for a bad key, or the native error code.
     */
    private int makeData(byte[] fkey){
        Log.v();
        int ret = 0;
        mJniObj.active64Pro();
        sourBuffer_ = new byte[32];
        destBuffer_ = new byte[32];

        Log.i("mBleName : " + mBleName);

        // With a name like "A 01020304", the second token is "01020304", giving mDong "0102" and
        // mHo "0304"; a name without a space or with a shorter token throws instead of returning a
        // code.
        String dongHo = mBleName.split(" ")[1];
        mDong = dongHo.substring(0,4);
        mHo = dongHo.substring(4,8);

        Log.d("mDong : " + mDong +", mHo : " + mHo);
        Log.d("mBleEKey : " + (TextUtils.isEmpty(mBleEKey) ? "empty" : "****"));
        Log.d("mBleType : " + mBleType);

        byte[] ekey;

        try {
            // The key string is converted from hex; a NumberFormatException maps to -998 and any
            // other IllegalArgumentException to -999, and the order of the catch blocks keeps the
            // two apart.
            ekey = Utils.toBytesFromHexString(mBleEKey);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return -998;
        } catch(IllegalArgumentException e){
            e.printStackTrace();
            return -999;
        }

        // Bytes 1 to 4 and 5 to 8 carry the same four two-character parts of mDong and mHo,
        // repeated.
        sourBuffer_[0] = 0x46;
        sourBuffer_[1] = Utils.stringToByte(mDong.substring(0, 2));
        sourBuffer_[2] = Utils.stringToByte(mDong.substring(2, 4));
        sourBuffer_[3] = Utils.stringToByte(mHo.substring(0, 2));
        sourBuffer_[4] = Utils.stringToByte(mHo.substring(2, 4));
        sourBuffer_[5] = Utils.stringToByte(mDong.substring(0, 2));
        sourBuffer_[6] = Utils.stringToByte(mDong.substring(2, 4));
        sourBuffer_[7] = Utils.stringToByte(mHo.substring(0, 2));
        sourBuffer_[8] = Utils.stringToByte(mHo.substring(2, 4));

        // Type "g" gives 0x0B, "o" gives 0x09, and any other value, null included, gives 0x0A.
        if ( TextUtils.equals(mBleType, "g") ) {
            sourBuffer_[9] = 0x0B;
        } else if ( TextUtils.equals(mBleType, "o") ) {
            sourBuffer_[9] = 0x09;
        } else {
            sourBuffer_[9] = 0x0A;
        }

        // Fewer than four key bytes is reported as -999, the same code as an unparseable key.
        if (ekey.length < 4)
            return -999;
        sourBuffer_[10] = ekey[0];
        sourBuffer_[11] = ekey[1];
        sourBuffer_[12] = ekey[2];
        sourBuffer_[13] = ekey[3];

        // An empty sequence sends two zero bytes; a non-empty one must have at least four
        // characters.
        if( mBleMobileSeq.length() == 0 ) {
            sourBuffer_[14] = 0x00;
            sourBuffer_[15] = 0x00;
        } else {
            sourBuffer_[14] = Utils.stringToByte(mBleMobileSeq.substring(0, 2));
            sourBuffer_[15] = Utils.stringToByte(mBleMobileSeq.substring(2, 4));
        }

        // Bytes 16 to 31 are zero padding; the array is new, so they are already zero, and these
        // lines only state the layout.
        sourBuffer_[16] = 0x00;
        sourBuffer_[17] = 0x00;
        sourBuffer_[18] = 0x00;
        sourBuffer_[19] = 0x00;
        sourBuffer_[20] = 0x00;
        sourBuffer_[21] = 0x00;
        sourBuffer_[22] = 0x00;
        sourBuffer_[23] = 0x00;
        sourBuffer_[24] = 0x00;
        sourBuffer_[25] = 0x00;
        sourBuffer_[26] = 0x00;
        sourBuffer_[27] = 0x00;
        sourBuffer_[28] = 0x00;
        sourBuffer_[29] = 0x00;
        sourBuffer_[30] = 0x00;
        sourBuffer_[31] = 0x00;

        // The 4-byte key is turned into an int for the native encoder, which fills destBuffer_ and
        // returns 0 on success.
        ret = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(fkey));

        Log.d("sourBuffer_ : " + Utils.byteArrayToHex(sourBuffer_));
        Log.d("destBuffer_ : " + Utils.byteArrayToHex(destBuffer_));

        return ret;
    }

    /**
     * Re-encodes the stored sourBuffer_ with a new key into a fresh destBuffer_; it does not
     * rebuild the frame.
     */
    private int makeData2(byte[] fkey){
        Log.v();
        int ret = 0;
        mJniObj.active64Pro();
        destBuffer_ = new byte[32];

        ret = mJniObj.file64ByteTxLineData(sourBuffer_, destBuffer_, Utils.byteToint(fkey));

        return ret;
    }

    private void makePacket(){
        Log.d();
        // Two packets are enough for 32 bytes: 17 go in the first and 15 in the second.
        writeCount = 2;
        writeBufferIndex = 0;
        write();
    }

    /**
     * Sends one packet per call: byte 0 is the sequence number, byte 1 is 0x46, byte 2 is the
     * payload length and bytes 3 onward are payload.
     */
    private void write(){
        Log.d();
        if(writeCount > 0) {
            Log.d("writeCount=" + writeCount);
            final byte[] tx = new byte[20];
            int tempCount = 0;

            // writeCount 2 gives sequence byte 1, and writeCount 1 gives sequence byte 2.
            tx[0]=(byte) (0x02-writeCount+1);
            tx[1]=(byte) 0x46;

            // First call: i runs from 3 to 19 and copies 17 bytes, leaving the index at 17. Second
            // call: it copies 15 bytes and reaches 32 at i = 17.
            for(int i=3; i< tx.length; i++){
                tx[i]=(byte) destBuffer_[writeBufferIndex];
                writeBufferIndex++;
                tempCount++;
                if(writeBufferIndex == 32) {
                    // Marks the end of the data: in the second packet it goes to index 18, and
                    // index 19 stays zero.
                    tx[i + 1] = (byte)0xED;
                    break;
                }
            }
            // Records how many payload bytes this packet holds, 17 and then 15.
            tx[2] = (byte) tempCount;
            --writeCount;

            final BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
            // No-response type is set on the write characteristic; the next packet is still sent
            // from onCharacteristicWrite.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(tx);
            
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                // The write goes out 100 ms later on the main thread, and only if the connection
                // has not been closed by then.
                handler.postDelayed(
                  new Runnable() {
                      public void run() {
                          if(mBluetoothGatt != null)
                              mBluetoothGatt.writeCharacteristic(characteristic);
                    }
                  }, 100);
            } catch( Exception e ) {
                e.printStackTrace();
            }
        } else {
            // Reached from onCharacteristicWrite after the second packet; the flow then waits for
            // the ff03 notification.
            Log.i("nothing");
        }
    }
}

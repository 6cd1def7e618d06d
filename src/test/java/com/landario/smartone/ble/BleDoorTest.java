/*
 * Runs the app's Bluetooth LE door opening against Robolectric's adapter and GATT shadows, with
 * DoorLock answering as the lock. Each test starts the app, declares Bluetooth LE support and
 * enables the adapter. The tests take the app's scan callback from the adapter's shadow and hand
 * it to DoorLock. DoorLock reports its device as found, marks the connection as made, waits for
 * the two frames the app writes and replies over the read characteristic. The app reports each
 * result to the page as an onDDLOpenComplete script with a code, which lastScript reads after
 * idling the main looper. The last two tests cover opening from the notification and the
 * background scanning service, both set up through Utils.setConfigString.
 */
package com.landario.smartone.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Looper;
import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.landario.smartone.R;
import com.landario.smartone.ble.service.BleBackGroundServiceDDL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import m.client.android.library.core.view.MainActivity;

/** Bluetooth door opening, with Robolectric's Bluetooth shadows and a simulated lock standing in for the device. */
@RunWith(RobolectricTestRunner.class)
public class BleDoorTest {
	/**
	 * The name the lock reports; the app is given the same name to look for.
	 */
	private static final String LOCK_NAME = "DDL 01010203";
	/**
	 * Eight hex digits; found compares the matching request bytes against this key to choose its
	 * answer.
	 */
	private static final String KEY = "1A2B3C4D";

	private BaseActivity page;
	private BluetoothAdapter adapter;

	/**
	 * Plays the door lock: service ff00 with write ff01, read ff02 and notify ff03. It takes the two frames the app
	 * writes and answers over ff02 with a 32-byte frame whose command byte is 0x00 when the key is its own, else 0x41.
	 */
	private class DoorLock {
		/**
		 * Built from the test's adapter, so a DoorLock can only be created after startApp has set
		 * adapter.
		 */
		final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		/**
		 * Every value the app sets on the write characteristic is kept here, in write order.
		 */
		final List<byte[]> frames = new ArrayList<>();
		/**
		 * A field so that found can put each answer packet in it and pass it to the app's
		 * callback.
		 */
		final BluetoothGattCharacteristic read = characteristic(BleConstants.CHARACTERISTIC_READ_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		final String key;

		DoorLock(String key) {
			this.key = key;
			shadowOf(device).setName(LOCK_NAME);
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConstants.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleConstants.CHARACTERISTIC_WRITE_UUID),
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
				@Override
				public boolean setValue(byte[] value) {
					// The clone keeps each frame as written, even if the app later reuses its
					// array.
					frames.add(value.clone());
					return super.setValue(value);
				}
			});
			service.addCharacteristic(read);
			service.addCharacteristic(characteristic(BleConstants.CHARACTERISTIC_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
			// The service is added when the app opens a GATT, so service discovery on that GATT
			// finds the lock.
			shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
		}

		private BluetoothGattCharacteristic characteristic(String uuid, int properties) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ);
			// Every characteristic carries the client configuration descriptor, so an app that
			// enables notifications finds it.
			c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleConstants.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
			return c;
		}

		/** Seen by the app's scan: it connects, sets up notifications and writes its frames. */
		BluetoothGatt connect(BluetoothAdapter.LeScanCallback scan) {
			// RSSI -60 and an empty advertisement; the name comes from the device set up in the
			// constructor.
			scan.onLeScan(device, -60, new byte[0]);
			ShadowLooper.idleMainLooper();
			// Takes the first GATT the app opened on this device.
			BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
			// The connection is reported as succeeded, after which the app goes on to discovery
			// and its writes.
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			// Up to ten steps of 150 ms on the main looper clock, 1.5 s in all, stopping once two
			// frames are written; found then asserts that there are exactly two.
			for (int i = 0; i < 10 && frames.size() < 2; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			}
			return gatt;
		}

		/** The app wrote its two frames; the lock answers. */
		void found(BluetoothAdapter.LeScanCallback scan) {
			BluetoothGatt gatt = connect(scan);
			BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
			assertEquals(2, frames.size());
			byte[] data = new byte[32];
			// Byte 2 of each frame is its payload length and the payload starts at byte 3; the
			// second payload is placed right after the first, so a first payload of 16 bytes puts
			// the second at data[16].
			System.arraycopy(frames.get(0), 3, data, 0, frames.get(0)[2]);
			System.arraycopy(frames.get(1), 3, data, frames.get(0)[2], frames.get(1)[2]);
			// Bytes 10 to 13 of the joined request are compared with the lock's own key after
			// conversion by Utils.toBytesFromHexString.
			boolean ownKey = Arrays.equals(Arrays.copyOfRange(data, 10, 14), Utils.toBytesFromHexString(key));
			byte[] answer = new byte[32];
			// Only the command byte at index 20 is set; every other answer byte is zero.
			answer[20] = ownKey ? 0x00 : (byte) 0x41;
			// The 32 bytes go out as two 18-byte packets: number 1 or 2, length 16, then 16 bytes;
			// byte 20 falls into packet 2 at offset 2 + (20 − 16) = 6.
			for (int part = 0; part < 2; part++) {
				byte[] packet = new byte[18];
				packet[0] = (byte) (part + 1);
				packet[1] = 16;
				System.arraycopy(answer, part * 16, packet, 2, 16);
				// Set before each change callback, so the callback receives the characteristic
				// holding this packet.
				read.setValue(packet);
				callback.onCharacteristicChanged(gatt, read);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	@Before
	public void startApp() {
		page = AppRunner.start();
		// Declares Bluetooth LE support and turns the adapter on, the state every test starts
		// from.
		shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) page.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	private String lastScript() {
		// Idling first loads any scripts posted to the main thread.
		ShadowLooper.idleMainLooper();
		return shadowOf((WebView) page.getCurrentMPWebView()).getLastLoadedUrl();
	}

	/** The page's exWNOpenDDL(dong, pw, callbackId). */
	private void openDDL() {
		BleManualOpen.getInstance((MainActivity) page).open(LOCK_NAME, KEY, "o");
	}

	@Test
	public void manualOpenReportsSuccessToThePage() {
		openDDL();
		// getSingleLeScanCallback requires exactly one registered scan callback.
		new DoorLock(KEY).found(shadowOf(adapter).getSingleLeScanCallback());
		assertEquals("javascript:onDDLOpenComplete('1000');", lastScript());
	}

	@Test
	public void manualOpenFailuresReachThePage() throws Exception {
		// With a four-digit key the page gets 3000 ("key too short"), so connect is used here,
		// because found would assert two written frames.
		BleManualOpen.getInstance((MainActivity) page).open(LOCK_NAME, "1A2B", "o");
		new DoorLock(KEY).connect(shadowOf(adapter).getSingleLeScanCallback());
		assertEquals("key too short", "javascript:onDDLOpenComplete('3000');", lastScript());

		openDDL();
		// This lock knows a different key, so it answers 0x41, and the page gets 2003.
		new DoorLock("99999999").found(shadowOf(adapter).getSingleLeScanCallback());
		assertEquals("wrong key answer", "javascript:onDDLOpenComplete('2003');", lastScript());

		openDDL();
		// No lock appears, so the app must give up on its own with 2000 within 10 s of real time;
		// the previous script ends in 2003 and does not contain 2000, so this loop waits for a new
		// result.
		for (long end = System.currentTimeMillis() + 10000; !lastScript().contains("2000"); Thread.sleep(50)) {
			assertTrue("no lock found: " + lastScript(), System.currentTimeMillis() < end);
		}
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Replaces the last URL, so the 2000 check below cannot pass on the previous result.
		page.getCurrentMPWebView().loadUrl("about:blank");
		openDDL();
		DoorLock unreachable = new DoorLock(KEY);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(unreachable.device, -90, new byte[0]);
		ShadowLooper.idleMainLooper();
		List<BluetoothGatt> gatts = shadowOf(unreachable.device).getBluetoothGatts();
		// Takes the most recent GATT the app opened on this device.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// A failed connection with a non-success status gives 2000 on the page and leaves no scan
		// running.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("connection failed", "javascript:onDDLOpenComplete('2000');", lastScript());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		shadowOf(adapter).setEnabled(false);
		// With the adapter off, the page gets 9001 without any scan step from the test.
		openDDL();
		assertEquals("Bluetooth off", "javascript:onDDLOpenComplete('9001');", lastScript());
	}

	@Test
	public void notificationOpensTheDoor() throws Exception {
		// The notification path reads the lock name, key and type from the config rather than from
		// arguments.
		Utils.setConfigString(page, "EKeyNameList", LOCK_NAME);
		Utils.setConfigString(page, "ekey", KEY);
		Utils.setConfigString(page, "type", "o");
		BLEManager.getInstance(page).setNotification();
		NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(BleConstants.BLE_NOTI_ID);
		notification.contentIntent.send();
		// AppRunner.show builds the activity that the notification's intent started.
		BleNotificationOpen open = (BleNotificationOpen) AppRunner.show(page);
		new DoorLock(KEY).found(shadowOf(adapter).getSingleLeScanCallback());
		// Success shows as a toast rather than as a page script, and the activity then finishes
		// itself.
		assertEquals(page.getString(R.string.ble_result_success), ShadowToast.getTextOfLatestToast());
		assertTrue(open.isFinishing());
	}

	@Test
	public void backgroundServiceScansWhileAllowedAndStops() throws Exception {
		// The background service is started only while accessBleAuto is Y.
		Utils.setConfigString(page, "accessBleAuto", "Y");
		Utils.setConfigString(page, "EKeyNameList", LOCK_NAME);
		BLEManager.getInstance(page).startBLEService();
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(page.getApplication()).getNextStartedService();
		assertNotNull(start);
		// Built with the intent that startBLEService sent, as Android would start the service.
		ServiceController<BleBackGroundServiceDDL> service = Robolectric.buildService(BleBackGroundServiceDDL.class, start).create().startCommand(0, 1);
		// The scan starts some time after startCommand, so the test polls real time, up to 5 s,
		// for a registered scan callback.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(adapter).getLeScanCallbacks().isEmpty(); Thread.sleep(20)) {
			assertTrue("no scan", System.currentTimeMillis() < end);
		}

		BLEManager.getInstance(page).stopBLEService();
		ShadowLooper.idleMainLooper();
		// stopBLEService sends the service another start command; delivering it makes the service
		// stop itself and end its scan.
		service.withIntent(shadowOf(page.getApplication()).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		service.destroy();
		AlarmManager alarms = (AlarmManager) page.getSystemService(Context.ALARM_SERVICE);
		// After destroy, no alarm is left that would start the service again.
		assertNull("no restart alarm", shadowOf(alarms).getNextScheduledAlarm());

		Utils.setConfigString(page, "accessBleAuto", "N");
		BLEManager.getInstance(page).startBLEService();
		ShadowLooper.idleMainLooper();
		// With the setting N, startBLEService starts nothing and the service's started flag stays
		// false.
		assertNull("setting off", shadowOf(page.getApplication()).getNextStartedService());
		assertFalse(BleBackGroundServiceDDL.getServiceStarted());
	}
}

/*
 * Tests the CCTV screen against a socket server on a fixed local port that answers the screen's
 * binary requests. It returns the DVR count, the channel count per DVR and the channel names, then
 * streams JPEG frames. Each test starts the app page, stores the server address in the call_info
 * preferences and launches the screen. It then polls with await, because the screen talks to the
 * server off the main thread.
 */
package com.landario.mobile.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.landario.smartone.R;
import com.landario.smartone.ble.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The CCTV screen, started as the page's exWNStartCctv starts it, against a CCTV server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CctvActivityTest {
	private ServerSocket server;
	/**
	 * DVR count returned for command 1; a test sets it before serve so the server thread reads the
	 * new value.
	 */
	private int dvrs = 1;

	@After
	public void stopServer() throws IOException {
		// Closing the socket makes the accept loop throw and exit, which frees the port for the
		// next test.
		if (server != null) server.close();
	}

	/** Plays the CCTV server: DVR and channel counts, channel names in KSC5601, then the channel's frames. */
	private void serve(int channels, String... names) throws IOException {
		byte[] jpeg = jpeg();
		server = new ServerSocket();
		// Address reuse lets each test bind the same fixed port right after the previous test
		// closed it.
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 29731));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					// A request is 14 bytes: 2 leading bytes that are skipped, then three
					// little-endian ints. The first int is the command and the third is an index
					// into names for command 3.
					byte[] request = new byte[14];
					new DataInputStream(client.getInputStream()).readFully(request);
					ByteBuffer args = ByteBuffer.wrap(request, 2, 12).order(ByteOrder.LITTLE_ENDIAN);
					int command = args.getInt();
					args.getInt();
					int second = args.getInt();
					OutputStream out = client.getOutputStream();
					// One answer per connection: command 1 returns the DVR count, 2 the channel
					// count, and 3 the indexed name encoded in KSC5601.
					if (command == 1) answer(out, command, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dvrs).array());
					if (command == 2) answer(out, command, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(channels).array());
					if (command == 3) answer(out, command, names[second].getBytes("KSC5601"));
					// Command 8 streams a frame every 20 ms, with command 0 in the header, until a
					// write fails because the client closed; the catch then ends this connection.
					while (command == 8) {
						answer(out, 0, jpeg);
						Thread.sleep(20);
					}
				} catch (Exception e) {
					// the client went away
				}
			}
		});
		// A daemon thread, so one still blocked in accept cannot keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(OutputStream out, int command, byte[] data) throws IOException {
		// The header is 10 bytes: a 2-byte marker, then a little-endian length that counts the
		// command int plus the data, then the command. A 4-byte count answer therefore carries
		// length 8.
		ByteBuffer header = ByteBuffer.allocate(10);
		header.putShort((short) 0xfefe);
		header.order(ByteOrder.LITTLE_ENDIAN).putInt(data.length + 4).putInt(command);
		out.write(header.array());
		out.write(data);
		out.flush();
	}

	private static byte[] jpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 6 image, so the frame width asserted later is 8.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static Activity startCctv(String centerIp) {
		BaseActivity page = AppRunner.start();
		// The screen takes its server address from center_ip in the call_info preferences, so the
		// address is written before the screen starts.
		page.getSharedPreferences("call_info", 0).edit().putString("center_ip", centerIp).commit();
		page.startActivity(new Intent(page.getApplicationContext(), CctvActivity.class));
		return AppRunner.show(page);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, draining the main looper on each pass so results
		// posted by background threads get applied.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void listsChannelsAndShowsTheTappedOnesFrames() throws Exception {
		serve(2, "정문", "주차장");
		Activity cctv = startCctv("127.0.0.1");
		LinearLayout rows = cctv.findViewById(R.id.layout);
		// Two rows, one per channel of the single DVR; the second row shows the second name.
		await(() -> rows.getChildCount() == 2);
		assertEquals("주차장", ((TextView) rows.getChildAt(1).findViewById(R.id.textView1)).getText().toString());

		rows.getChildAt(1).performClick();
		ImageView video = cctv.findViewById(R.id.imageView1);
		await(() -> video.getDrawable() != null);
		Bitmap frame = ((BitmapDrawable) video.getDrawable()).getBitmap();
		assertEquals(8, frame.getWidth());
		// imageView2 is hidden while frames are shown. It reappears when the screen pauses and
		// hides again on resume, which the test checks over two pause cycles.
		assertEquals(View.GONE, cctv.findViewById(R.id.imageView2).getVisibility());

		// Writing setModeName and broadcasting the package-prefixed action makes the screen
		// relabel its scene tab; away_mode reads as Away.
		Utils.setConfigString(cctv, "setModeName", "away_mode");
		cctv.sendBroadcast(new Intent(cctv.getPackageName() + ".setModeName"));
		ShadowLooper.idleMainLooper();
		assertEquals("Away", ((TextView) cctv.findViewById(R.id.tv_tab_scene)).getText().toString());

		new Instrumentation().callActivityOnPause(cctv);
		await(() -> cctv.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE);
		new Instrumentation().callActivityOnResume(cctv);
		await(() -> cctv.findViewById(R.id.imageView2).getVisibility() == View.GONE);
		new Instrumentation().callActivityOnPause(cctv);
		await(() -> cctv.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void everyDvrsChannelsAreListed() throws Exception {
		dvrs = 2;
		serve(2, "정문", "주차장");
		LinearLayout rows = startCctv("127.0.0.1").findViewById(R.id.layout);
		// Two DVRs that each report two channels give four rows.
		await(() -> rows.getChildCount() == 4);
	}

	/** No server answers at the address the settings give, or it has no camera: the screen says so. */
	@Test
	public void serverDownOrWithoutCamerasIsReported() throws Exception {
		// No server is bound yet, so the connection fails and the no-server dialog appears.
		Activity cctv = startCctv("127.0.0.1");
		await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(cctv.getString(R.string.str_no_server),
				((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
		// Kept so the next wait can tell a new dialog from this one.
		AlertDialog noServer = (AlertDialog) ShadowDialog.getLatestDialog();

		// A server that reports zero channels yields the no-camera dialog, whose positive button
		// finishes the screen.
		serve(0);
		Activity empty = startCctv("127.0.0.1");
		await(() -> ShadowDialog.getLatestDialog() != noServer);
		assertEquals(empty.getString(R.string.str_no_camera),
				((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(empty.isFinishing());
	}
}

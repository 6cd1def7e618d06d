/*
 * Static helpers that build a random ID, start a phone call, log elapsed time and download a URL
 * as a bitmap or raw bytes. The two timing methods share the static psecond field, so
 * checkStartTime must run before each checkEndTime. Both download methods log failures and return
 * null instead of throwing.
 */
package m.client.android.library.core.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import m.client.android.library.core.utils.PLog;

public class CommonLibFunctions {

	/**
	 * Holds the start timestamp after checkStartTime, then the elapsed milliseconds after
	 * checkEndTime.
	 */
	private static long psecond;

	public static String getRandomID() {
		Random lGenerator = new Random();
		// Adds a value in [0, 26) to 65 and truncates it, giving an uppercase letter from 'A' to
		// 'Z'.
		char letter = (char) ((char) 65 + (Math.random() * 26));

		// Yields 1 to 10000000, so a result looks like "C4821".
		int someInt3 = lGenerator.nextInt(10000000) + 1;

		return String.valueOf(letter) + String.valueOf(someInt3);
	}

	public static void actionPhoneCall(String tel) {
		Intent msgCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
		// The application context is not an activity, so Android requires a new task flag to start
		// one from it.
		msgCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CommonLibHandler.getInstance().getApplicationContext().startActivity(msgCall);

	}

	public static void checkStartTime(String tag) {
		psecond = System.currentTimeMillis();
		PLog.i(tag, "\n====================================================================");
		PLog.i(tag, "== Start time [" + psecond + "] miliseconds");
		PLog.i(tag, "====================================================================\n");
	}

	public static void checkEndTime(String tag) {
		long endtime = System.currentTimeMillis();
		// Overwrites the start time with the elapsed time, so another end call without a new start
		// measures from the wrong base.
		psecond = endtime - psecond;
		PLog.i(tag, "\n====================================================================");
		PLog.i(tag, "== End time [" + endtime + "] miliseconds");
		PLog.i(tag, "== Spent time [" + psecond + "] miliseconds");
		PLog.i(tag, "====================================================================\n");
	}

	public static Bitmap downloadUrlImageFile(String path) {

		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		Bitmap file = null;

		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			bis = new BufferedInputStream(conn.getInputStream(), 10 * 1024);

			file = BitmapFactory.decodeStream(bis);
		} catch (Exception e) {
			PLog.printTrace(e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Null on connection or read failure, and also when BitmapFactory cannot decode the data.
		return file;
	}

	public static byte[] downloadXmlFile(String path) {

		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		byte[] bs = null;

		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			bis = new BufferedInputStream(conn.getInputStream(), 10 * 1024);

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[10 * 1024];
				int n;
				// Copies in 10 KB chunks until read returns -1 at end of stream.
				while ((n = bis.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				bs = bos.toByteArray();
			} catch (Exception e) {
				PLog.printTrace(e);
			} finally {
				bis.close();
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return bs;
	}

}

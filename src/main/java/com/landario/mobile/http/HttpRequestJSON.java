package com.landario.mobile.http;

import android.os.Handler;
import android.os.Looper;

import com.landario.smartone.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Sends a JSON body to a server over HTTP(S) on a worker thread; the answer goes to the listener on
 * the main thread.
 */
public class HttpRequestJSON {

	private static final int TIMEOUT = 10000;

	private final HttpRequestListener mListener;

	public HttpRequestJSON(HttpRequestListener listener) {
		mListener = listener;
	}

	/**
	 * Sends body with the request method and the headers (name to value) to url. An error status
	 * hands on the server's error answer; a failed connection hands on "".
	 */
	public void sendHttpPostJSON(final String method, final String url, final JSONObject headers, final JSONObject body) {
		new Thread() {
			@Override
			public void run() {
				final String answer = send(method, url, headers, body);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mListener.httpRequestListener(answer);
					}
				});
			}
		}.start();
	}

	private static String send(String method, String url, JSONObject headers, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
				String name = names.next();
				connection.setRequestProperty(name, headers.getString(name));
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			Log.d(url + " answered " + connection.getResponseCode());
			return answer.toString("UTF-8");
		} catch (Exception e) {
			Log.e(url, e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

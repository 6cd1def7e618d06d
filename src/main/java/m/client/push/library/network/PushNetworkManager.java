/*
 * Sends one URL-encoded form to a server by HTTP POST and returns the answer body as a string.
 * Each call opens and closes its own connection; only the timeout is kept between calls.
 */
package m.client.push.library.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import m.client.push.library.common.PushConstants;

/** Posts a form to the receiver server and returns its answer. */
public class PushNetworkManager {
	/**
	 * Milliseconds, used for both the connect and the read timeout; HttpURLConnection treats 0 as
	 * no limit.
	 */
	private int timeout = 10 * 1000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** A missing value goes as an empty one; an answer other than 200 is an IOException. */
	public String post(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue() == null ? "" : param.getValue();
			// Keys and values are encoded in NETWORK_CONTENT_CHARSET and joined in the map's
			// iteration order: for example {a="x y", b=null} gives a=x+y&b=, and an empty map
			// sends an empty body.
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), PushConstants.NETWORK_CONTENT_CHARSET))
					.append('=').append(URLEncoder.encode(value, PushConstants.NETWORK_CONTENT_CHARSET));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + PushConstants.NETWORK_CONTENT_CHARSET);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(PushConstants.NETWORK_CONTENT_CHARSET));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					answer.write(buffer, 0, n);
				}
			}
			return answer.toString(PushConstants.NETWORK_CONTENT_CHARSET);
		} finally {
			// Runs on every path, including the IOException for a non-200 answer, so no connection
			// is left open.
			connection.disconnect();
		}
	}
}

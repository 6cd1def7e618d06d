package m.client.android.library.core.networks.http;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Name/value pairs of one request, kept in the order they were put. The same class carries request
 * headers and request parameters; the encoding is the charset of the URL-encoded form.
 */
public class RequestParams {
	private final Map<String, Object> urlParams = new LinkedHashMap<String, Object>();
	private final String encoding;

	public RequestParams(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Starts with the pairs of a query string such as "a=1&b=2".
	 */
	public RequestParams(String query, String encoding) {
		this(encoding);
		parseParamString(query);
	}

	/**
	 * A later put with the same key replaces the value but keeps the key's place.
	 */
	public synchronized void put(String key, String value) {
		urlParams.put(key, value);
	}

	public synchronized Object get(String key) {
		return urlParams.get(key);
	}

	public synchronized Enumeration<String> getKeys() {
		return Collections.enumeration(new ArrayList<String>(urlParams.keySet()));
	}

	/**
	 * Adds the URL-decoded pairs of a query string ("a=1&b=2"); a name without "=" gets an empty
	 * value.
	 */
	public synchronized void parseParamString(String query) {
		if (query == null) {
			return;
		}
		List<NameValuePair> pairs = URLEncodedUtils.parse(query, getCharset());
		for (NameValuePair pair : pairs) {
			String value = pair.getValue();
			urlParams.put(pair.getName(), value == null ? "" : value);
		}
	}

	/**
	 * The pairs as a URL-encoded query string, for example "a=1&b=%EA%B0%80".
	 */
	public synchronized String getParamString() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : urlParams.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return URLEncodedUtils.format(pairs, getCharset().name());
	}

	private Charset getCharset() {
		if (encoding == null) {
			return Charset.forName("UTF-8");
		}
		return Charset.forName(encoding);
	}
}

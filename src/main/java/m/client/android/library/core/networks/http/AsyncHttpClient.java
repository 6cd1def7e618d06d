package m.client.android.library.core.networks.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One Apache DefaultHttpClient with its cookie store and connection pool, shared by the requests
 * of a network manager. Each request runs on a worker thread and reports to its
 * AsyncHttpResponseHandler, which calls back on the main thread.
 *
 * The arguments of get/post/put/delete/patch are: the URL (one without "http://" or "https://"
 * is appended to the default URL), the request headers, the request parameters, a string body,
 * and the handler. GET sends the parameters and the string as the query. The other methods send
 * the string as the body (its Content-Type comes from the headers) and then the parameters as
 * the query; without a string, the parameters go as a URL-encoded form body.
 */
public class AsyncHttpClient {
	private final String CLASS_TAG = "AsyncHttpClient";

	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext;
	private final ExecutorService threadPool;
	private final String encoding;
	private final String defaultUrl;

	/**
	 * @param agent            User-Agent of every request (none when null)
	 * @param timeout          connect, read and connection-pool timeout in milliseconds (0: none)
	 * @param encoding         charset of parameters and string bodies, and of replies that name none
	 * @param defaultUrl       the server URL that relative request URLs are appended to
	 * @param useUnTrustedCert accept any server certificate and host name (self-signed servers)
	 * @param sniSetupMode     set the SNI server name on every TLS connection
	 * @param redirectEnabled  follow redirects
	 */
	public AsyncHttpClient(String agent, int timeout, String encoding, String defaultUrl,
			boolean useUnTrustedCert, boolean sniSetupMode, boolean redirectEnabled) {
		this.encoding = encoding;
		this.defaultUrl = defaultUrl;

		BasicHttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, timeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, agent);
		HttpProtocolParams.setContentCharset(httpParams, encoding);
		HttpClientParams.setRedirecting(httpParams, redirectEnabled);

		LayeredSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		if (useUnTrustedCert) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				sslSocketFactory = new MySSLSocketFactory(trustStore);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		if (sniSetupMode) {
			sslSocketFactory = new SniSocketFactory(sslSocketFactory);
		}

		// Scheme(String, SocketFactory, int) takes both copies of SSLSocketFactory (httpclient's and
		// the older one in Android's runtime) and drives them through createSocket() and
		// connectSocket(Socket, String, int, ...), the methods that MySSLSocketFactory replaces.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(connectionManager, httpParams);
		httpContext = new BasicHttpContext();
		threadPool = Executors.newCachedThreadPool();
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The context that every request's own context inherits from; it holds the cookie store set by
	 * setCookieStore.
	 */
	public HttpContext getHttpContext() {
		return httpContext;
	}

	/**
	 * Requests use this store instead of the client's own.
	 */
	public void setCookieStore(CookieStore cookieStore) {
		httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Applies to the requests sent after this call, in milliseconds (0: none).
	 */
	public void setTimeout(int timeout) {
		HttpParams httpParams = httpClient.getParams();
		ConnManagerParams.setTimeout(httpParams, timeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
	}

	/**
	 * Closes every connection and takes no more requests; a request still running fails.
	 */
	public void disconnect() {
		threadPool.shutdown();
		httpClient.getConnectionManager().shutdown();
	}

	public void get(String url, RequestParams headers, RequestParams params, String data,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest("GET", url, headers, params, data, responseHandler);
	}

	public void post(String url, RequestParams headers, RequestParams params, String data,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest("POST", url, headers, params, data, responseHandler);
	}

	public void put(String url, RequestParams headers, RequestParams params, String data,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest("PUT", url, headers, params, data, responseHandler);
	}

	public void delete(String url, RequestParams headers, RequestParams params, String data,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest("DELETE", url, headers, params, data, responseHandler);
	}

	public void patch(String url, RequestParams headers, RequestParams params, String data,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest("PATCH", url, headers, params, data, responseHandler);
	}

	private void sendRequest(final String method, final String url, final RequestParams headers,
			final RequestParams params, final String data, final AsyncHttpResponseHandler responseHandler) {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUriRequest request = buildRequest(method, url, headers, params, data);
					PLog.i(CLASS_TAG, "// Request " + method + " [" + request.getURI() + "]");
					HttpResponse response = httpClient.execute(request, new BasicHttpContext(httpContext));
					responseHandler.sendResponseMessage(response);
				} catch (InterruptedIOException e) {
					// socket, connect and connection-pool timeouts
					responseHandler.sendFailureMessage(LibDefinitions.errstatus.ERROR_WAITING_TIMEOUT, e, null);
				} catch (Exception e) {
					responseHandler.sendFailureMessage(LibDefinitions.errstatus.ERROR_TRANSFERING_NETWORK, e, null);
				} finally {
					responseHandler.sendFinishMessage();
				}
			}
		});
	}

	private HttpUriRequest buildRequest(final String method, String url, RequestParams headers,
			RequestParams params, String data) throws IOException {
		if ((url.indexOf("http://") < 0) && (url.indexOf("https://") < 0)) {
			url = defaultUrl + url;
		}

		List<String> query = new ArrayList<String>();
		HttpUriRequest request;
		if (method.equals("GET")) {
			if (params != null) {
				query.add(params.getParamString());
			}
			if (data != null) {
				query.add(data);
			}
			request = new HttpGet(addQuery(url, query));
		} else {
			if (data != null && params != null) {
				query.add(params.getParamString());
			}
			String requestUrl = addQuery(url, query);
			HttpEntityEnclosingRequestBase entityRequest;
			if (method.equals("POST")) {
				entityRequest = new HttpPost(requestUrl);
			} else if (method.equals("PUT")) {
				entityRequest = new HttpPut(requestUrl);
			} else if (method.equals("PATCH")) {
				entityRequest = new HttpPatch(requestUrl);
			} else {
				// HttpDelete takes no body
				entityRequest = new HttpEntityEnclosingRequestBase() {
					@Override
					public String getMethod() {
						return method;
					}
				};
				entityRequest.setURI(URI.create(requestUrl));
			}

			if (data != null) {
				entityRequest.setEntity(new StringEntity(data, encoding));
			} else if (params != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (String key : Collections.list(params.getKeys())) {
					pairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
				}
				entityRequest.setEntity(new UrlEncodedFormEntity(pairs, encoding));
			}
			request = entityRequest;
		}

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				request.addHeader(key, String.valueOf(headers.get(key)));
			}
		}
		return request;
	}

	private static String addQuery(String url, List<String> query) {
		StringBuilder sb = new StringBuilder(url);
		for (String part : query) {
			if (part.length() == 0) {
				continue;
			}
			sb.append(sb.indexOf("?") < 0 ? "?" : "&");
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Sets the host name as the SNI server name of each TLS socket before the socket connects, then
	 * hands on to the wrapped factory.
	 */
	private static class SniSocketFactory implements LayeredSocketFactory {
		private final LayeredSocketFactory factory;

		SniSocketFactory(LayeredSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket createSocket() throws IOException {
			return factory.createSocket();
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
				HttpParams params) throws IOException, UnknownHostException {
			Socket socket = (sock != null) ? sock : factory.createSocket();
			if (socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				List<SNIServerName> serverNames = new ArrayList<SNIServerName>();
				serverNames.add(new SNIHostName(host));
				sslParameters.setServerNames(serverNames);
				sslSocket.setSSLParameters(sslParameters);
			}
			return factory.connectSocket(socket, host, port, localAddress, localPort, params);
		}

		@Override
		public boolean isSecure(Socket sock) throws IllegalArgumentException {
			return factory.isSecure(sock);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			return factory.createSocket(socket, host, port, autoClose);
		}
	}
}

/*
 * Provides the shared HTTP transport that concrete network classes extend: it owns one
 * AsyncHttpClient, keeps cookies in step between the Android WebView CookieManager and the Apache
 * cookie store, and sends requests whose results go to abstract hooks. initFoundationInfo sets the
 * defaults. connect (or extendRequestAndReceiveData) creates the client, and must run before
 * requestAndReceiveData, because that method uses httpClient without checking it. Each request
 * callback copies cookies back to CookieManager and then calls getResponseData or handlingError,
 * which subclasses implement. directUrlConnection is a separate path through URLConnection that
 * uses none of this state.
 */
package m.client.android.library.core.networks.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.lws.utility.Utility;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

abstract public class AsyncHttpNetwork {
	private final String CLASS_TAG = "NETWORK_PROCESSING";
	protected Context m_context;
	protected AsyncHttpClient httpClient = null;
	protected String _agent = null;

	protected String _defaultConnectionURL = null;
	protected int _timeout = 0;
	protected String _encoding = null;
	protected String _resourceUpdateUri = null;
	/**
	 * Every request callback resets this to -1.
	 */
	private int connectionCount = -1;
	Timer wTimer = null;

	/**
	 * When true, connect builds a new client on every call and carries the previous client's
	 * cookie store over to it; when false, it reuses the existing client.
	 */
	protected boolean oneTimeConnectClient = false;

	protected boolean m_useUnTrustedCert = false;
	protected boolean m_sniSetupMode = false;
	protected boolean m_redirectEnabled = true;

	protected boolean m_useSelfTrustedCert = false;

	protected void setUpSniMode(boolean mode) {
		m_sniSetupMode = mode;
	}

	protected void enableRedirectHandler(boolean enable) {
		m_redirectEnabled = enable;
	}

    protected void setContext(Context context) {
    	m_context = context;
    }

	/**
	 * Only the first call takes effect, while the default URL is still null; later calls are
	 * ignored. The exception is after resetConnectionUrl(null), which makes the next call apply
	 * again.
	 */
	public void initFoundationInfo(String connectionURL, String agent, int timeout, String encoding, String resourceUpdateUri) {
		if (_defaultConnectionURL == null) {
			_defaultConnectionURL = connectionURL;
			_agent = agent;
			_timeout = timeout;
			_encoding = encoding;
			_resourceUpdateUri = resourceUpdateUri;
		}
	}

	public abstract void disconnect();

	/**
	 * Synchronized on this, as is the body of requestAndReceiveData, so the client is never
	 * replaced while a request is being built. With no network it reports ERROR_CONNECTION for
	 * packetSeq, calls the subclass disconnect and returns false without touching the client.
	 */
	public synchronized boolean connect(final int packetSeq) {
		if (CommonLibUtil.isAvailableNetwork()) {
			CookieStore tempCookieStore = null;
			if(oneTimeConnectClient == false) {
				if (httpClient != null) {
					PLog.v(CLASS_TAG, "// Network connection pool is already created");
					// Reuse path: the store is read so that setCookieSync puts the same store back
					// on the same client.
					tempCookieStore = httpClient.getHttpClient().getCookieStore();
				} else {
					httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
				}
			}
			else {
				if(httpClient != null) {
					PLog.v(CLASS_TAG, "// Network connection pool is already created");
					tempCookieStore = httpClient.getHttpClient().getCookieStore();
					// The old client is only dropped here, not disconnected; its cookie store
					// lives on in tempCookieStore.
					httpClient = null;
				}
				httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
				// Idle pooled connections older than one minute are closed on the new client's
				// connection manager.
				httpClient.getHttpClient().getConnectionManager().closeIdleConnections(1, TimeUnit.MINUTES);
			}
			// With a carried-over store, that store is installed; with null, which happens when
			// the first client was just built, cookies are seeded from the WebView CookieManager
			// for the default URL.
			setCookieSync(tempCookieStore);
			return true;
		} else {
			handlingError(LibDefinitions.errstatus.ERROR_CONNECTION, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, packetSeq);
			disconnect();
			return false;
		}
	}

	public void resetConnectionUrl(String url) {
		_defaultConnectionURL = url;
	}

	public String getConnectionUrl() {
		return _defaultConnectionURL;
	}

	public void netDisconnect() {
		if (httpClient != null) {
			httpClient.disconnect();
			httpClient = null;
		}
	}

	/**
	 * Parses a CookieManager string of the form "k1=v1; k2=v2" into BasicClientCookies with path
	 * "/" and the host of the default URL as their domain.
	 */
	private void setCookieSync(CookieStore cookieStore) {
		if (cookieStore != null) {
	        httpClient.getHttpClient().setCookieStore(cookieStore);
		} else {
			String cookies = CookieManager.getInstance().getCookie(_defaultConnectionURL);
			if (cookies != null) {
				String[] cookie = cookies.split(";");
				HttpContext localContext = new BasicHttpContext();
	            CookieStore cookieContainer = httpClient.getHttpClient().getCookieStore();

				for(String data : cookie ){
					if (!TextUtils.isEmpty(data)) {
						try{
							// An entry with no "=" gives n = -1, so substring(0, -1) throws; the
							// catch below skips that entry, and the rest are still added.
							int n = data.indexOf("=");
							String cookieDataKey = data.substring(0, n).trim();
							String cookieDataValue = data.substring(n + 1).trim();

							// "scheme://host:port" without slashes splits into scheme, host, port
							String path = _defaultConnectionURL;
							path = path.replaceAll("/", "");
							String domain = path.split(":")[1];

			                Cookie pI4Cookie = new BasicClientCookie(cookieDataKey, cookieDataValue);
			                ((BasicClientCookie)pI4Cookie).setDomain(domain);
			                ((BasicClientCookie)pI4Cookie).setPath("/");
			                httpClient.getHttpClient().getCookieStore().addCookie(pI4Cookie);
			                cookieContainer.addCookie(pI4Cookie);

						} catch(Exception e) {
						}
					}
				}
				localContext.setAttribute("http.cookie-store", cookieContainer);
				httpClient.setCookieStore(cookieContainer);
			}
		}
	}

	public abstract String setRequestData(JSONObject value, DataHandler managedData, NetReqOptions options, int packetSeq);

	public abstract JSONObject setRequestHttpHeader(String headerData, NetReqOptions options, int packetSeq);

	public abstract JSONObject setRequestHeader(String trCode, int nSeq, NetReqOptions options);

	public abstract void getResponseData(Header[] headers, String responseData, int packetSeq);

	public abstract void handlingError(int errorCode, String message, int nSeq);

	/**
	 * Does nothing unless overridden; the three-argument onFailure callbacks call this overload so
	 * that the response body can reach subclasses.
	 */
	public void handlingError(int errorCode, String message, String data, int nSeq) {

	}

	public abstract void requestData(String trCode, DataHandler managedData, String headerData,
									   Object object, NetReqOptions options);

    /**
     * Creates the client lazily when connect has not run, then always sends a POST, passing null
     * for the second parameter set.
     */
    public void extendRequestAndReceiveData(String trCode, RequestParams params, String header, AsyncHttpResponseHandler responseHandler) {
    	if (httpClient == null) {
    		httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
    	}
    	httpClient.post(trCode, params, null, header, responseHandler);
    }

	public void requestAndReceiveData(final String tempTrCode, JSONObject headerData,
                                      RequestParams params, String header, NetReqOptions options, final int packetSeq) {

		// Only building and dispatching the request is locked; the callbacks run later, outside
		// this block.
		synchronized (this) {
			String trCode = tempTrCode;
			RequestParams httpParam = new RequestParams(_encoding);
			// Each key of headerData becomes an entry in httpParam, the first parameter set handed
			// to the client. A JSONException from getString falls into the catch and is reported
			// as an internal network error.
			Iterator keys = headerData.keys();
			try {
				if (keys == null) {
					PLog.i(CLASS_TAG, "// httpheadKeys is null");
					handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK, packetSeq);
					return;
				}
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = headerData.getString(key);
					httpParam.put(key, value);
				}

				// A stored JSESSIONID variable is sent as a "Cookie" entry in the same parameter
				// set.
				if (!TextUtils.isEmpty(CommonLibUtil.getVariable("JSESSIONID", true))) {
					httpParam.put("Cookie", CommonLibUtil.getVariable("JSESSIONID", true));
				}

				int queryIndex = trCode.indexOf("?");
				if(queryIndex > -1) {
					String queryTrCode = trCode.substring(0, queryIndex);
					String queryStr = trCode.substring(queryIndex+1);
					if(tempTrCode.length() > queryIndex) {
						if(params == null) {
							params = new RequestParams(queryStr, _encoding);
						} else {
							if(queryStr != null) {
								params.parseParamString(queryStr);
							}
						}
					}
					trCode = queryTrCode;
				}

				// An empty code falls back to the default URL; options.trCode is appended to it
				// only when a resource-update URI was set in initFoundationInfo.
				if (trCode.trim().equals("")) {
					trCode = _defaultConnectionURL;

					if (_resourceUpdateUri != null) {
						if (options.trCode != null) {
							trCode += options.trCode;
						}
					}
				}

				if ((trCode.indexOf("http://") < 0) && (trCode.indexOf("https://") < 0)) {
					handlingError(LibDefinitions.errstatus.ERROR_URL, LibDefinitions.messages.ERROR_MSG_URL_ERROR, packetSeq);
					return;
				}

			} catch(Exception e) {
				PLog.printTrace(e);
				handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK, packetSeq);
				return;
			}

			int timeOut;
			// A timeOut of -1 in the options means the default timeout from initFoundationInfo;
			// any other value replaces it on the shared client.
			if (options.timeOut == -1) {
				timeOut = _timeout;
			} else {
				timeOut = options.timeOut;
			}
			httpClient.setTimeout(timeOut);

			final int finTimeOut = timeOut;
			final String method = options.method;

			// Only the exact uppercase strings POST, GET, PUT, DELETE and PATCH are dispatched;
			// any other method, or null, sends nothing and calls no error hook.
			if (method != null && method.equals("POST")) {
		        httpClient.post(trCode, httpParam, params, header, new AsyncHttpResponseHandler(_encoding) {
					@Override
		            public void onSuccess(Header[] headers, String content) {
						connectionCount = -1;
						try {
							setCookies();
							getResponseData(headers, content, packetSeq);
							CommonLibUtil.setCookie(headers);
						} catch (Exception e) {
							PLog.printTrace(e);
						}
		            }

					@Override
			    	public void onFailure(int statusCode, Throwable error)  {
						// The error's localized message is passed on as the message text, together
						// with the HTTP status code.
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
			    	}

					@Override
			    	public void onFailure(int statusCode, Throwable error, String content)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						// Goes to the four-argument overload, which does nothing unless a subclass
						// overrides it.
						handlingError(statusCode, error.getLocalizedMessage(), content, packetSeq);
			    	}

					@Override
			    	public void onFinish() {
						connectionCount = -1;
			    	}
		        });
			} else if (method != null && method.equals("GET")) {
				// The callbacks match the POST handler: cookies, then response data, then header
				// cookies on success, and handlingError on failure.
				httpClient.get(trCode, httpParam, params, header, new AsyncHttpResponseHandler(_encoding) {
					@Override
			        public void onSuccess(Header[] headers, String content) {
						connectionCount = -1;
						try {
							setCookies();
							getResponseData(headers, content, packetSeq);
							CommonLibUtil.setCookie(headers);
						} catch (Exception e) {
							PLog.printTrace(e);
						}
			        }

					@Override
					public void onFailure(int statusCode, Throwable error)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
					}

					@Override
					public void onFailure(int statusCode, Throwable error, String content)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), content, packetSeq);
					}

					@Override
					public void onFinish() {
						connectionCount = -1;
					}
				});
			} else if (method != null && method.equals("PUT")) {
				// The callbacks match the POST handler, except that success-path exceptions go to
				// printStackTrace instead of PLog.
				httpClient.put(trCode, httpParam, params, header, new AsyncHttpResponseHandler(_encoding) {
					@Override
					public void onSuccess(Header[] headers , String content) {
						connectionCount = -1;
						try {
							setCookies();
							getResponseData(headers, content, packetSeq);
							CommonLibUtil.setCookie(headers);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }

					@Override
					public void onFailure(int statusCode, Throwable error)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
					}

					@Override
					public void onFailure(int statusCode, Throwable error, String content)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), content, packetSeq);
					}

					@Override
			    	public void onFinish() {
						connectionCount = -1;
			    	}
				});
			} else if (method != null && method.equals("DELETE")) {
				// The callbacks match the PUT handler, including printStackTrace on the success
				// path.
				httpClient.delete(trCode, httpParam, params, header, new AsyncHttpResponseHandler(_encoding) {
					@Override
					public void onSuccess(Header[] headers , String content) {
						connectionCount = -1;
						try {
							setCookies();
							getResponseData(headers, content, packetSeq);
							CommonLibUtil.setCookie(headers);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }

					@Override
					public void onFailure(int statusCode, Throwable error)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
					}

					@Override
					public void onFailure(int statusCode, Throwable error, String content)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), content, packetSeq);
					}

					@Override
			    	public void onFinish() {
						connectionCount = -1;
			    	}
				});
			} else if (method != null && method.equals("PATCH")) {
				// The callbacks match the POST handler, with success-path exceptions logged
				// through PLog.printTrace.
				httpClient.patch(trCode, httpParam, params, header, new AsyncHttpResponseHandler(_encoding) {
					@Override
					public void onSuccess(Header[] headers , String content) {
						connectionCount = -1;
						try {
							setCookies();
							getResponseData(headers, content, packetSeq);
							CommonLibUtil.setCookie(headers);
						} catch (Exception e) {
							PLog.printTrace(e);
						}
				    }

					@Override
					public void onFailure(int statusCode, Throwable error)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
					}

					@Override
					public void onFailure(int statusCode, Throwable error, String content)  {
						PLog.i(CLASS_TAG, "// Received data is failed error code["+ statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						handlingError(statusCode, error.getLocalizedMessage(), content, packetSeq);
					}

					@Override
			    	public void onFinish() {
						connectionCount = -1;
			    	}
				});
			}
		}
	}

	/**
	 * Makes a blocking request with URLConnection, outside httpClient and its cookies, and returns
	 * the response lines joined with no separator between them.
	 */
	public String directUrlConnection(String url, Parameters params, String charset) throws Exception {
		OutputStreamWriter osWriter = null;

		// The URL's bytes, in the platform default charset, are decoded again as the given charset
		// before URL parsing.
		String encodeUrl = new String(url.getBytes(), charset);
		URL ul = new URL(encodeUrl);

		URLConnection urlConnection = ul.openConnection();
		urlConnection.setDoOutput(true);

		BufferedReader oReader = null;
		try {
			if(params != null) {
				// With params, writing the parameter string to the output stream turns the request
				// into a body-carrying request, and the reply is read from the same connection.
				osWriter = new OutputStreamWriter(urlConnection.getOutputStream());
				osWriter.write(params.getParamString());
				osWriter.flush();
			}

			// Without params, ul.openStream opens a second connection; the urlConnection opened
			// above is not used for reading.
			oReader = new BufferedReader(Utility.inputStreamToReader(params != null ? urlConnection.getInputStream() : ul.openStream()));

			StringBuffer responseData = new StringBuffer();
			String eachData = null;

			while(( eachData = oReader.readLine()) != null) {
				responseData.append(eachData);
			}

			String dataToString = responseData.toString();
			PLog.i("directConnectionUrl", "directConnectionUrl[" + dataToString + "]");

			return dataToString;
		} finally {
			if (oReader != null) {
				oReader.close();
			}

			if (osWriter != null) {
				osWriter.close();
			}
		}
	}

	/**
	 * Returns null until connect or extendRequestAndReceiveData has created the client, and again
	 * after netDisconnect.
	 */
	public DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClienter = null;
        if (httpClient != null) {
        	httpClienter = httpClient.getHttpClient();
        } else {
        	return null;
        }

        return httpClienter;
    }

    /**
     * Returns null when no client exists, in the same way as getHttpClient.
     */
    public HttpContext getHttpContext() {
		HttpContext httpContext = null;
        if (httpClient != null) {
        	httpContext = httpClient.getHttpContext();
        } else {
        	return null;
        }
        return httpContext;
    }

    /**
     * Runs only when CommonLibHandler has g_bUsingHttpCookie set, and copies every Apache cookie
     * into the WebView CookieManager under its domain. Example: name "A", value "1" and path "/"
     * are stored as "A=1; path=/". Exceptions are printed and not passed on.
     */
    private void setCookies() {
    	try {
    		if (httpClient != null) {
    			if (CommonLibHandler.getInstance().g_bUsingHttpCookie) {
    				List<Cookie> cookies = httpClient.getHttpClient().getCookieStore().getCookies();
    				if(cookies != null && !cookies.isEmpty()) {
    					CookieManager cookieManager = CookieManager.getInstance();
    					for(int i=0; i<cookies.size(); i++) {
    						Cookie cookie = cookies.get(i);
    						String cookieData = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath();
    						cookieManager.setCookie(cookie.getDomain(), cookieData);
    						// The sync runs once per cookie, inside the loop.
    						CookieSyncManager.getInstance().sync();
    					}
    					PLog.i(CLASS_TAG, "// Set Cookie Count ["+ cookies.size() +"]");
    				}
    			}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}

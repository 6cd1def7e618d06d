/*
 * Downloads one HTTP or HTTPS resource into a local directory on a background thread that the
 * constructor starts. It reports progress, completion and failure through HttpDownloadInterface,
 * and every callback runs on that worker thread. The worker builds an Apache HttpClient and sends
 * a GET or POST whose headers and body come from JSON strings. It then names the file from
 * Content-Disposition or the URL path and streams the response body to disk. stopDownload sets a
 * volatile flag and aborts the in-flight request under a lock shared with the worker, and the
 * worker checks that flag between steps.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.IOUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance drives exactly one download, and constructing it already starts the transfer, so
 * there is no separate start call.
 */
public class HttpDownloadManager {
	
	private Context context;
	private HttpDownloadInterface mHttpDownloadInterface;
	/**
	 * When false, an existing file is kept and the new download is written under a name chosen by
	 * FileRenamePolicy.
	 */
	private boolean mIsOverwrite = false;
	/**
	 * Milliseconds, applied to the connection-manager wait, the connect and each socket read.
	 */
	private int networkTimeout = 5000;
	private String mUrl = null;
	/**
	 * Written by stopDownload on the caller's thread and read by the worker, so it must be
	 * volatile for the worker to see the change.
	 */
	protected volatile boolean mStopped = false;
	/**
	 * Guards mGetMethod and mPostMethod so stopDownload either sees the request being executed or
	 * null once the worker has finished.
	 */
	private Object lock = new Object();
	private HttpGet mGetMethod = null;
	private HttpPost mPostMethod = null;
	private final int MAX_BUFFER_SIZE = 4096;
	
	/**
	 * Returns immediately; timeout must parse as an int and overwrite must be non-null, or the
	 * constructor throws before any thread starts.
	 */
	public HttpDownloadManager(
			final Context context, 
			HttpDownloadInterface httpDownloadInterface, 
			final String url, 
			final String directory, 
			final String method, 
			final String header, 
			final String body, 
			final String charset, 
			String timeout, 
			String overwrite) {
		this.context = context;
		this.mHttpDownloadInterface = httpDownloadInterface;
		// Case-sensitive, so "y" means no overwrite.
		this.mIsOverwrite = overwrite.equals("Y") ? true : false;
		this.networkTimeout = Integer.parseInt(timeout);
		this.mUrl = url;
		
		new Thread() {
			public void run() {
				final String downloadPath = IOUtils.getRealPath(context, directory);
				
				String strScheme = null;
				try {
					URI httpURI = new URI(url);
					strScheme = httpURI.getScheme();
				} catch (URISyntaxException e) {
					e.printStackTrace();
					JSONObject failHeader = new JSONObject();
					try {
						failHeader = new JSONObject(header);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					mHttpDownloadInterface.onFail(-1, failHeader);
					return;
				}
				// Stopping here ends the thread with no callback at all.
				if (mStopped) {
					interrupt();
					return;
				}
				// A URI without a scheme, such as a bare relative path, is treated as plain http.
				strScheme = (strScheme == null) ? "http" : strScheme;
				boolean sslEnabled = "https".equalsIgnoreCase(strScheme);
				
				// Only https gets a custom registry and single-connection manager; the http branch
				// uses DefaultHttpClient's built-in schemes.
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				if (sslEnabled) {
					supportedSchemes.register(new Scheme(
							"https",
							SSLSocketFactory.getSocketFactory(), 
							443));					
				}
	
				final BasicHttpParams params = new BasicHttpParams();
				ConnManagerParams.setTimeout(params, networkTimeout);
				HttpConnectionParams.setConnectionTimeout(params, networkTimeout);
				HttpConnectionParams.setSoTimeout(params, networkTimeout);			
				HttpConnectionParams.setTcpNoDelay(params, true);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUseExpectContinue(params, false);
				HttpProtocolParams.setContentCharset(params, charset);
				
				final HttpClient client;
				if (sslEnabled) {								
					SingleClientConnManager connMgr = new SingleClientConnManager(params, supportedSchemes);
					client = new DefaultHttpClient(connMgr, params);
				} else {
					client = new DefaultHttpClient(params);
				}
				
				BufferedInputStream in = null;
				BufferedOutputStream output = null;
				
				try {
					// Header keys are copied into RequestParams; malformed header JSON is logged
					// and jsonObj stays empty. A Content-type of application/json, in any case,
					// switches the body to JSON.
					RequestParams requestParams = new RequestParams(charset);
					boolean isJsonRequest = false;
					JSONObject jsonObj = new JSONObject();
					if (header != null && header.length() > 0) {
						try {
							jsonObj = new JSONObject(header);
							Iterator<String> keys = jsonObj.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								String value = jsonObj.getString(key);
								requestParams.put(key, value);
								if (key.equalsIgnoreCase("Content-type") && value.equalsIgnoreCase("application/json")) {
									isJsonRequest = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (!mStopped) {
						HttpResponse res = null;
						
						// Any method other than POST, in any case, is sent as GET.
						if (method.equalsIgnoreCase("POST")) {
							final HttpPost postMethod = new HttpPost(url);
							// Publishing the request under the lock lets stopDownload abort it
							// while execute is blocked.
							synchronized (lock) {
								mPostMethod = postMethod;
							}
							Enumeration<String> names = requestParams.getKeys(); 
							while (names.hasMoreElements()) {
								String name = names.nextElement();
								String value = (String) requestParams.get(name);
								postMethod.addHeader(name, value);
							}
							// Each top-level key of a form body becomes a form field, e.g.
							// {"a":"1","b":"2"} is sent as a=1&b=2. A parse failure is rethrown as
							// IOException so it reaches onFail.
							if (body != null && body.length() > 0) {
								try {
									if (isJsonRequest) {
										JSONObject bodyObj = new JSONObject(body);
										Log.d("StringEntity:: ", "StringEntity:: " + bodyObj.toString());
										StringEntity entity = new StringEntity(bodyObj.toString(), charset);
										postMethod.setEntity(entity);
										// setHeader replaces any Accept or Content-type values
										// added from the header loop.
										postMethod.setHeader("Accept", "application/json");
										postMethod.setHeader("Content-type", "application/json");									
									} else {
										List<NameValuePair> parameters = new ArrayList<NameValuePair>();
										JSONObject bodyObj = new JSONObject(body);
										Iterator<String> keys = bodyObj.keys();
										while (keys.hasNext()) {
											String key = keys.next();
											String value = bodyObj.getString(key);
											parameters.add(new BasicNameValuePair(key, value));
										}
										postMethod.setEntity(new UrlEncodedFormEntity(parameters, charset));									
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									throw new IOException(ex.toString());
								}
							}
							res = client.execute(postMethod);
						} else {
							final HttpGet getMethod = new HttpGet(url);
							synchronized (lock) {
								mGetMethod = getMethod;
							}
							Enumeration<String> names = requestParams.getKeys();
							while (names.hasMoreElements()) {
								String name = names.nextElement();
								String value = (String) requestParams.get(name);
								getMethod.addHeader(name, value);
							}
							res = client.execute(getMethod);
						}
						
						// Non-200 statuses are not failures. They skip file writing and go to
						// onSuccess with an empty cacheEntry.
						int statusCode = res.getStatusLine().getStatusCode();
						JSONObject cacheEntry = new JSONObject();
						
						if (mStopped) {
							interrupt();
							return;
						} else {
							if (statusCode == HttpStatus.SC_OK) {
								//get content file name
								Header contentDispositionHeader = res.getFirstHeader("Content-Disposition");
								String fileName = null;
								if (contentDispositionHeader != null) {
									String headerValue = contentDispositionHeader.getValue();
									// For example, attachment; filename="report.pdf" splits into
									// two parts, and stripping the quotes leaves report.pdf.
									String[] parts = headerValue.split("filename=");
									if (parts.length > 1) {
										fileName = parts[1].replace("filename=", "").replace("\"", "").trim();
									}
								}
								if (fileName == null) {
									// Falls back to the last URL path segment, e.g. /files/a.zip
									// gives a.zip.
									String filePath = new URL(url).getPath();
									String[] sp = filePath.split(File.separator);
									if (sp != null) {
										fileName = sp[sp.length - 1];
									}
								}
								
								final HttpEntity entity = res.getEntity();
								in = new BufferedInputStream(entity.getContent());
								
								File file = new File(downloadPath);
								if (!file.exists()) {
									file.mkdirs();
								}
								File downloadDir = file;
								file = new File(downloadPath + File.separator + fileName);
								// Canonical paths reject names such as ../x that would leave the
								// download directory; the IOException leads to onFail.
								if (!isInsideDirectory(downloadDir, file)) {
									throw new IOException("Invalid file name: " + fileName);
								}
								// With overwrite, FileOutputStream truncates any existing file.
								// Otherwise fileName is updated so the reported source matches the
								// renamed file.
								if (mIsOverwrite) {
									if (!file.exists()) {
										file.createNewFile();
									}																			
								} else {
									file = new FileRenamePolicy().rename(file);
									fileName = file.getName();
								}
								output = new BufferedOutputStream(new FileOutputStream(file));
								
								// This is -1 when the server sends no length, in which case
								// onProgress receives -1 as the total and the loop runs until end
								// of stream.
								long totalLength = entity.getContentLength();
								long downLength = 0;
								int length = 0;
								byte[] buffer = new byte[MAX_BUFFER_SIZE];
								while ( (length = in.read(buffer)) > 0) {
									// Stopping mid-transfer leaves the partial file on disk. The
									// finally block still closes streams and no callback is sent.
									if (mStopped) {
										interrupt();
										return;
									}
									
									downLength += length;
									mHttpDownloadInterface.onProgress(totalLength, downLength);
									output.write(buffer, 0, length);
									// Ends as soon as the declared length has been read, without
									// waiting for end of stream.
									if (totalLength <= downLength && totalLength > 0) {
										break;
									}
								}								
								output.flush();
								
								String source = downloadPath + File.separator + fileName;
								try {
									Log.d("source:: ", source);
									cacheEntry.put("source", source);
									cacheEntry.put("path", IOUtils.getRelativePathFromFullpath(source));
									cacheEntry.put("alias", IOUtils.getSchemeFromFullpath(source));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// A stop that arrives after the file is written still suppresses
							// onSuccess.
							if (mStopped) {
								interrupt();
							}else {
								// The httpHeader argument is the parsed request header JSON, not
								// the response headers.
								mHttpDownloadInterface.onSuccess(statusCode, jsonObj, cacheEntry);							
							}
						}
					} else {
						interrupt();
					}
				} catch (IOException e) {
					JSONObject jsonObj = new JSONObject();
					if (header != null && header.length() > 0) {
						try {
							jsonObj = new JSONObject(header);
						} catch (JSONException e1) {
							Log.d("HttpDownloadManager", "HttpDownloadManager: " + e1.getLocalizedMessage());
						}
					}
					mHttpDownloadInterface.onFail(-1, jsonObj);
				} finally {
					// Runs after every path inside the try, including the stop returns. Clearing
					// the request references under the lock leaves a later stopDownload nothing to
					// abort, and shutting down the manager releases the connection.
					try {
						if (output != null) {
							output.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						Log.d("HttpDownloadManager", "HttpDownloadManager: " + e.getLocalizedMessage());
					}
					synchronized (lock) {
						mPostMethod = null;
						mGetMethod = null;
					}			
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	/**
	 * Only the first call whose url equals mUrl exactly has any effect. The flag is set before
	 * aborting so the worker's checks treat the resulting exception path as a stop.
	 */
	public void stopDownload(String url) {
		if (mStopped) {
			return;
		}
		
		if (!mUrl.equals(url)) {
			return;
		}
		
		mStopped = true;
		synchronized (lock) {
			if (mGetMethod != null) {
				mGetMethod.abort();
			}			
			if (mPostMethod != null) {
				mPostMethod.abort();
			}
		}
	}
	
	/**
	 * Appending a separator to the base keeps a sibling such as /data/dl2/x from matching
	 * /data/dl. The directory itself also fails, because its canonical path lacks the trailing
	 * separator.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	/**
	 * onFail receives -1 as statusCode on every failure path, and onProgress is called once per
	 * chunk read, before the chunk is written.
	 */
	public interface HttpDownloadInterface {
		public void onSuccess(int statusCode, JSONObject httpHeader, JSONObject result);
		public void onFail(int statusCode, JSONObject jsonHeader);
		public void onProgress(long totalSize, long downSize);
	}
}

/*
 * Builds HTTP requests to one fixed URL from a flat list of name/value entries and sends them as
 * GET, form POST or multipart upload. addParameter and addFile append pairs whose values are
 * strings, files or a NullFile placeholder. sendGet and sendPost2 URL-encode the string pairs into
 * a query or form body, while the three multipart methods write every pair as a
 * multipart/form-data part and report upload progress through a Handler message or a callback.
 * Every HttpURLConnection path opens through UrlConnectionFactory and calls getCookie before
 * sending; after a successful response it records headerFields and calls setCookie to store
 * returned cookies. The list survives each send until clearParameters is called.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import m.client.android.library.core.managers.HttpBinaryTransManager.HttpBinaryTransCallBack;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the URL given at construction, and its parameter list can be reused
 * across several sends.
 */
public final class HttpRequestor {

	/**
	 * Public line terminator; the multipart methods declare a local byte array of the same name,
	 * which hides this field inside them.
	 */
	public static final String CRLF = "\r\n";
	/**
	 * 30,000 ms, used by UrlConnectionFactory for connect and read timeouts and by sendPost for
	 * the HttpClient; the multipart methods replace it with their own timeout argument.
	 */
	private static final int HTTP_TIMEOUT = 1000 * 30;
	
	/**
	 * 3 MiB (3,145,728 bytes); sendMultipartPost routes a totalSize at or above this to
	 * sendMultipartPost3 when the progress option is off.
	 */
	private final int DEFAULT_SEND_DATA_SIZE = 1024 * 1024 * 3;
	private URL targetURL;
	private HashMap<String, String> headerInfo;
	/**
	 * Entries alternate: even indexes hold the parameter name as a String, odd indexes hold its
	 * value as a String, File or NullFile. addParameter and addFile always append exactly two
	 * entries, which keeps the length even, and every reader steps through the list two at a time.
	 */
	private ArrayList<Object> list;
	private Context mCtx;
	/**
	 * Response headers of the last HttpURLConnection request that got a response body; null before
	 * the first one, and never set by sendPost.
	 */
	public Map<String, List<String>> headerFields;

	/**
	 * The capacity counts list entries, two per parameter, so the default of 20 holds 10
	 * parameters before the list grows.
	 */
	public HttpRequestor(URL targetURL, int init_list_size) {
		this.targetURL = targetURL;
		list = new ArrayList<Object>(init_list_size);
	}

	public HttpRequestor(URL targetURL) {
		this(targetURL, 20);
	}
	
	/**
	 * Each header entry is copied onto every connection this instance opens; a null map adds no
	 * headers.
	 */
	public HttpRequestor(URL targetURL, HashMap<String, String> headerInfo) {
		this(targetURL, 20);
		this.headerInfo = headerInfo;
	}
	
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}
	
	public void setContext(Context ctx) {
		mCtx = ctx;
	}


	/**
	 * The value is rejected on null because the encoders cast it to String and encode or convert
	 * it to bytes.
	 */
	public void addParameter(String parameterName, String parameterValue) {
      if (parameterValue == null) throw new IllegalArgumentException("parameterValue can't be null!");
      
      list.add(parameterName);
      list.add(parameterValue);
	}
	
	/**
	 * A null file is replaced by a NullFile so the pair still occupies two slots; encodeString
	 * skips such pairs, and the multipart writers send them with an empty filename and no content.
	 */
	public void addFile(String parameterName, File file) {
		if (file == null) {			
			list.add(parameterName);
			list.add(new NullFile());			
		} else {			
			list.add(parameterName);
			list.add(file);
		}
	}
	
	/**
	 * Marker for a missing file; its empty toString keeps any string conversion of the value
	 * blank.
	 */
	private class NullFile {
		NullFile() {
		}
		
		public String toString() {
			return "";
		}
	}

	public void clearParameters() {		
		list.clear();
	}
	
	/**
	 * Sets Cookie from the WebView cookie store for the request URL and, only when that cookie
	 * string exists and does not already contain the stored session value, adds that value as a
	 * second Cookie header. It then logs every request property, masking Cookie values.
	 */
	public void getCookie2(HttpURLConnection conn) {
		
		// Creating the sync manager needs a Context, so this step runs only after setContext.
		if(mCtx != null){
			CookieSyncManager.createInstance(mCtx);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookieManager.getCookie(conn.getURL().toString());
		Logger.i(conn.getURL().toString());
		if(cookieStr != null)
		{
			conn.setRequestProperty("Cookie", cookieStr);
		}
		
		// This is the value setCookie stored: the whole Set-Cookie string that starts with
		// JSESSIONID, attributes included, so the contains check below compares against that full
		// string.
		String sessionId = CommonLibUtil.getVariable("JSESSIONID",true); 
		if (!TextUtils.isEmpty(sessionId) && cookieStr!=null && !cookieStr.contains(sessionId)) {
			conn.addRequestProperty("Cookie", sessionId);
		}
		// Logs each header once per value it holds, always printing the first value and masking
		// any Cookie header as "****".
		Map<String, List<String>> props = conn.getRequestProperties();
		String propsKey = null;
		List<String> propsVal = null;
		Iterator itor = props.keySet().iterator();
		while(itor.hasNext()){
			propsKey = (String)itor.next();
			propsVal = props.get(propsKey);
			for(int i=0;i <propsVal.size();i++){
				Logger.v(propsKey+" ["+ ("Cookie".equalsIgnoreCase(propsKey) ? "****" : propsVal.get(0)) + "]");
			}
		}
	}
	
	/**
	 * Chooses the Cookie header from two sources. Example: store holds "a=1" and session value is
	 * "JSESSIONID=x", so the header becomes "JSESSIONID=x" alone; if the store string already
	 * contains "JSESSIONID=x", it stays "a=1; JSESSIONID=x"; with an empty session value the store
	 * string set just below is kept; with no store string the header is set to the session value
	 * as it is.
	 */
	public void getCookie(HttpURLConnection conn) {
		
		if(mCtx != null){
			CookieSyncManager.createInstance(mCtx);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookieManager.getCookie(conn.getURL().toString());
		Logger.i(conn.getURL().toString());
		if(cookieStr != null)
		{
			conn.setRequestProperty("Cookie", cookieStr);
		}
		
		String sessionId = CommonLibUtil.getVariable("JSESSIONID",true); 
		Logger.i(conn.getURL().toString());
		if(cookieStr!= null){
			if (!TextUtils.isEmpty(sessionId)) {
				if(!cookieStr.contains(sessionId))
					conn.setRequestProperty("Cookie", sessionId);
				else 
					conn.setRequestProperty("Cookie", cookieStr);
			}
		}else{
			conn.setRequestProperty("Cookie", sessionId);
		}
		Map<String, List<String>> props = conn.getRequestProperties();
		String propsKey = null;
		List<String> propsVal = null;
		Iterator itor = props.keySet().iterator();
		while(itor.hasNext()){
			propsKey = (String)itor.next();
			propsVal = props.get(propsKey);
			for(int i=0;i <propsVal.size();i++){
				Logger.v(propsKey+" ["+ ("Cookie".equalsIgnoreCase(propsKey) ? "****" : propsVal.get(0)) + "]");
			}
		}
		
	}
	
	/**
	 * Must be called after the response has arrived, since it reads the response headers; callers
	 * invoke it only after getInputStream succeeded.
	 */
	public void setCookie(HttpURLConnection conn) {
		
		Map<String,List<String>> headers = conn.getHeaderFields();
		String cookie = "";
		if(headers.containsKey("Set-Cookie")) {
			List<String> cookieList = headers.get("Set-Cookie");
			CookieManager cookieManager = CookieManager.getInstance();
			for(int i=0;i<cookieList.size();i++) {
				// Each Set-Cookie value is stored on its own, and the value that begins with
				// "JSESSIONID" is kept for the session id.
				cookieManager.setCookie(conn.getURL().toString(), cookieList.get(i));
				if(cookieList.get(i).startsWith("JSESSIONID")) {
					// A later JSESSIONID value overwrites an earlier one, so the last matching
					// Set-Cookie wins.
					cookie = cookieList.get(i);
				}
			}
			// The JSESSIONID value is saved as the session id when one was received.
			if(cookie.startsWith("JSESSIONID")){
				CommonLibUtil.setVariable("JSESSIONID", cookie,true);
			}
		}
	}

	/**
	 * Only string pairs go into the query; file and NullFile pairs are dropped by encodeString.
	 * Example: ("q","a b") with charset UTF-8 appends "?q=a+b" to the URL's external form.
	 */
	public InputStream sendGet(String charset) throws IOException {
		String targetURLParam = "";
		if (list.size() > 0) {
			targetURLParam = "?" + encodeString(list, charset);
		}

		HttpURLConnection conn = (HttpURLConnection) UrlConnectionFactory.getInstance(new URL(targetURL.toExternalForm() + targetURLParam), headerInfo);
		
		// No request body is written, so the connection keeps its default GET method.
		conn.setDoOutput(false);
		getCookie(conn);
		
		// Opening the input stream sends the request; an error status makes this throw, so
		// headerFields and cookies are then left unchanged.
		InputStream in = conn.getInputStream();
		
		headerFields = conn.getHeaderFields();

		setCookie(conn);
		// The caller owns the returned stream and must close it; the connection is not
		// disconnected here.
		return in;
	}

	/**
	 * Goes through the Apache HttpClient instead of UrlConnectionFactory, so no headerInfo,
	 * cookies or headerFields are involved. Only list entries 0 and 1 are sent, as one UTF-8 form
	 * field: an empty list throws IndexOutOfBoundsException and a File value throws
	 * ClassCastException.
	 */
	public InputStream sendPost() throws IOException {
		HttpPost request = new HttpPost(targetURL.toExternalForm());
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair((String) list.get(0), (String) list.get(1)));
		request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		HttpClient httpClient = new DefaultHttpClient();
        
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		
		HttpResponse response = httpClient.execute(request);
		// The entity stream is returned whatever the status code, so an error page comes back the
		// same way as a normal body.
		InputStream is = response.getEntity().getContent();
		
		return is;
	}

	/**
	 * Sends the string pairs as an application/x-www-form-urlencoded body; file pairs are dropped.
	 */
	public InputStream sendPost2(String charset) throws IOException {
		String targetURLParam = "";
		if (list.size() > 0) {
			targetURLParam = encodeString(list, charset);
		}

		HttpURLConnection conn = (HttpURLConnection) UrlConnectionFactory.getInstance(targetURL, headerInfo);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// URLEncoder output is plain ASCII, so the character count equals the number of bytes
		// writeBytes sends.
		conn.setRequestProperty("Content-Length", Integer.toString(targetURLParam.length()));

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		// Cookies are applied before the output stream is opened, because request properties
		// cannot be changed once the connection has started.
		getCookie(conn);
		
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(targetURLParam);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}

		InputStream in;
		// On failure the error body is read to its end and discarded, and the exception is
		// rethrown, wrapped in an IOException when it is not one already; headerFields and cookies
		// are not updated on that path.
		try {
			in = conn.getInputStream();
			headerFields = conn.getHeaderFields();
		} catch(Exception e) {
			in = conn.getErrorStream();

			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = null;
				while ((line = reader.readLine()) != null) {
				}
			}
			throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage());
		}
		
		setCookie(conn);
		return in;
	}
	
	/**
	 * Reads each File value fully into memory, keyed by the File, skipping names, strings and
	 * NullFile entries; a File added twice is read into a single entry. Memory use grows with the
	 * combined file size, and a null array returns null.
	 */
	private HashMap<File, byte[]> preProcessFileData(Object[] filesForPreprocess, long totalSize, HttpBinaryTransCallBack callback, boolean useHandler, Handler fileHandler) {
		if (filesForPreprocess == null) {
			Logger.i("FILE OBJ is NULL");
			return null;
		}
		
		HashMap<File, byte[]> fileInfo = new HashMap<File, byte[]>();
		for (int i = 0; i < filesForPreprocess.length; i = i+2) {
			if (filesForPreprocess[i+1] instanceof File) {
				File fileInfoEntry = (File) filesForPreprocess[i+1];
				fileInfo.put(fileInfoEntry, IOUtils.getBytesFromFile(fileInfoEntry.getAbsolutePath()));
			}
		}
		
		return fileInfo;
	}
	
	public JSONObject sendMultipartPost(Activity act, long totalSize, HttpBinaryTransCallBack callback, boolean useHandler, Handler fileHandler, int httpConnectionTimeout) throws IOException {
		boolean isUseStreamMode = false;
		String result = CommonLibUtil.getVariableFromStorage("KEY_USE_FILE_PROGRESS",act);
		
		// without the progress option, large uploads are sent in chunks by sendMultipartPost3
		if(TextUtils.isEmpty(result) || result.toLowerCase().equals("false") ) {
			
			// Example: with the option unset and totalSize 5,000,000 the upload goes to
			// sendMultipartPost3; with totalSize 1,000,000 it stays on this buffered path. Any
			// option value other than empty or "false" always keeps it here.
			isUseStreamMode = totalSize>=DEFAULT_SEND_DATA_SIZE? true:false;
			
		} else {
			isUseStreamMode = false;
		}
		
		if(isUseStreamMode) {
			return sendMultipartPost3(act,totalSize,callback,useHandler,fileHandler,httpConnectionTimeout);
		}
		
		// Bytes read from a file per loop pass: 1 MiB.
		final int DEFAULT_BUFFER_SIZE = 1048576;
		HttpURLConnection conn = (HttpURLConnection) UrlConnectionFactory.getInstance(targetURL, headerInfo);
		// These replace the 30-second timeouts set by the factory.
		conn.setConnectTimeout(httpConnectionTimeout);
		conn.setReadTimeout(httpConnectionTimeout);

		// The body is framed with this fixed boundary: every part opens with "--" + boundary and
		// the body ends with "--" + boundary + "--".
		String delimeter = makeDelimeter();
		byte[] CRLF = "\r\n".getBytes();
		byte[] delimeterData = delimeter.getBytes();
		byte[] contentDisposition_Form = "Content-Disposition: form-data; name=".getBytes();
		byte[] delimeterDisposition = "\"".getBytes();
		byte[] contentType_Octet = "Content-Type: application/octet-stream".getBytes();
		byte[] contentDisposition_fileName = "; filename=".getBytes();
		byte[] twoHyphens = "--".getBytes();

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		getCookie(conn);
		
		BufferedOutputStream serverOut = null;
		try {
			PLog.d("test", "url: "+conn.getURL().toString());
			serverOut = new BufferedOutputStream(conn.getOutputStream());

			long sendSize = 0;
			float sendAllPer = 0;
			
			Object[] objs = new Object[list.size()];
			list.toArray(objs);
			for (int i = 0; i < objs.length; 
					i = i+2) {
				
				// Each part starts with a boundary line and a Content-Disposition header; for
				// ("id","7") the bytes are --B CRLF Content-Disposition: form-data; name="id" CRLF
				// CRLF 7 CRLF.
				serverOut.write(twoHyphens);
				serverOut.write(delimeterData);
				serverOut.write(CRLF);
				serverOut.write(contentDisposition_Form);
				serverOut.write(delimeterDisposition);
				serverOut.write(((String) objs[i]).getBytes("utf-8"));
				serverOut.write(delimeterDisposition);

				if (objs[i + 1] instanceof String) {

					serverOut.write(CRLF);
					serverOut.write(CRLF);

					serverOut.write(((String) objs[i + 1]).getBytes("utf-8"));
					serverOut.write(CRLF);

				} else {

					// The filename sent is the file's full absolute path, not only its name.
					if (objs[i + 1] instanceof File) {
						File fileTemp = ((File) objs[i + 1]);
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(fileTemp.getAbsolutePath().getBytes(
								"utf-8"));

						serverOut.write(delimeterDisposition);
					}else{
						
						// A NullFile pair becomes filename="" followed by the octet-stream header
						// and an empty body.
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(delimeterDisposition);
						
					}

					serverOut.write(CRLF);
					serverOut.write(contentType_Octet);

					serverOut.write(CRLF);
					serverOut.write(CRLF);
					if (objs[i + 1] instanceof File) {
						File file = (File) objs[i + 1];
						BufferedInputStream fileFStreamIn = null;
						try {
							fileFStreamIn = new BufferedInputStream(
									new FileInputStream(file));

							byte[] bucket = new byte[DEFAULT_BUFFER_SIZE];
							int bytesRead = -1;
							int oldPer = -1;
							while ((bytesRead = fileFStreamIn.read(bucket)) != -1) {
								serverOut.write(bucket, 0, bytesRead);								
								// If sendSize has already passed totalSize it is reset to
								// totalSize before this read is added, so the percentage only
								// exceeds 100 by the last read's share.
								if(sendSize>totalSize) {
									sendSize = totalSize;
								}
								sendSize += bytesRead;
								sendAllPer = ((float) sendSize / totalSize) * 100;								

								if (useHandler) {									
									// A report goes out when the whole percentage rises while
									// still under 100, and on every read once it reaches 100.
									// Example: one 2 MiB file with totalSize 2,097,152 and full 1
									// MiB reads gives reports at 50 and 100.
									if (sendAllPer < 100 && oldPer < (int) sendAllPer
											|| (int) sendAllPer >= 100) {
										Message message = new Message();
										
										oldPer =  message.arg1 = (int) sendAllPer;
										
										fileHandler.sendMessage(message);
										try {
											// Each handler message is followed by a 20 ms pause
											// before the next read.
											Thread.sleep(20);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
											
									}
								} else {									
									if (sendAllPer < 100 && oldPer < (int) sendAllPer
											|| (int) sendAllPer >= 100) {
										oldPer = (int) sendAllPer;
										// Arguments are total size, bytes in this read, bytes
										// still to send and the whole percentage.
										callback.onProgress((int)totalSize,bytesRead,(int)(totalSize-sendSize),(int) sendAllPer);
									}
								}	
							}

						} finally {
							if (fileFStreamIn != null) {
								try {
									fileFStreamIn.close();
								} catch (IOException ioex) {
									Logger.e(ioex.getMessage());
									ioex.printStackTrace();
								}
							}

						}
					}
					serverOut.write(CRLF);

				}

				// The closing boundary follows the last pair only; an empty list runs no loop
				// passes and sends an empty body.
				if ((i + 2) == objs.length) {
					Logger.i("마지막 Delimeter 전송");
					serverOut.write(twoHyphens);
					serverOut.write(delimeterData);

					serverOut.write(twoHyphens);
					serverOut.write(CRLF);
				}

			}
			Logger.i("flush()");
			serverOut.flush();

		} finally {
			if(serverOut != null) serverOut.close();
		}
		Logger.i("close()");
		// The request body is complete once the output stream is closed; an error status makes
		// getInputStream throw before headers, cookies or the JSON result are handled.
		InputStream in = conn.getInputStream();
		headerFields = conn.getHeaderFields();
		setCookie(conn);
		Logger.e("" + conn.getResponseCode());
		Logger.e("" + conn.getResponseMessage());


		// Response lines are joined without line breaks, trimmed and parsed as one JSON object,
		// giving {"HEADER":{"code","message"},"BODY":{...}}.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		
		if (in != null) {
			String str = null;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}	
			Logger.i("Response String ["+sb.toString().trim()+"]");
			reader.close();
		}
		
		JSONObject ob = new JSONObject();
		JSONObject ob_header = new JSONObject();
		try {
			ob_header.put("code", conn.getResponseCode());
			ob_header.put("message", conn.getResponseMessage());
			ob.put("HEADER", ob_header);
			ob.put("BODY", new JSONObject(sb.toString().trim()));	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ob;
	}
	
	/**
	 * Same part layout as sendMultipartPost, but each file is read whole into memory and written
	 * straight to the connection stream in slices of up to 3 MiB, flushing after each slice.
	 */
	public JSONObject sendMultipartPost3(Activity act, long totalSize, HttpBinaryTransCallBack callback, boolean useHandler, Handler fileHandler, int httpConnectionTimeout)	throws IOException {
		HttpURLConnection conn = (HttpURLConnection) UrlConnectionFactory.getInstance(targetURL, headerInfo);
		conn.setConnectTimeout(httpConnectionTimeout);
		conn.setReadTimeout(httpConnectionTimeout);

		String delimeter = makeDelimeter();
		byte[] CRLF = "\r\n".getBytes();
		byte[] delimeterData = delimeter.getBytes();
		byte[] contentDisposition_Form = "Content-Disposition: form-data; name=".getBytes();
		byte[] delimeterDisposition = "\"".getBytes();
		byte[] contentType_Octet = "Content-Type: application/octet-stream".getBytes();
		byte[] contentDisposition_fileName = "; filename=".getBytes();
		byte[] twoHyphens = "--".getBytes();

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		getCookie(conn);
		
		OutputStream serverOut = null;
		try {
			PLog.d("test", "url: "+conn.getURL().toString());
			serverOut = conn.getOutputStream();

			long sendSize = 0;
			float sendAllPer = 0;
			// Shared across all files, so a percentage already reported for an earlier file is not
			// repeated.
			int oldPer = -1;
			Object[] objs = new Object[list.size()];
			list.toArray(objs);
			for (int i = 0; i < objs.length; 
					i = i+2) {
				
				serverOut.write(twoHyphens);
				serverOut.write(delimeterData);
				serverOut.write(CRLF);
				serverOut.write(contentDisposition_Form);
				serverOut.write(delimeterDisposition);
				serverOut.write(((String) objs[i]).getBytes("utf-8"));
				serverOut.write(delimeterDisposition);
				
				if (objs[i + 1] instanceof String) {

					serverOut.write(CRLF);
					serverOut.write(CRLF);

					serverOut.write(((String) objs[i + 1]).getBytes("utf-8"));
					serverOut.write(CRLF);

				} else {

					if (objs[i + 1] instanceof File) {
						File fileTemp = ((File) objs[i + 1]);
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(fileTemp.getAbsolutePath().getBytes(
								"utf-8"));

						serverOut.write(delimeterDisposition);
					}else{
						
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(delimeterDisposition);
						
					}

					serverOut.write(CRLF);
					serverOut.write(contentType_Octet);

					serverOut.write(CRLF);
					serverOut.write(CRLF);
					if (objs[i + 1] instanceof File) {
						File file = (File) objs[i + 1];
						byte[] sendData = IOUtils.getBytesFromFile(file.getAbsolutePath());
						int file_length = sendData.length;
						int max_buffer_size = 1024*1024*3;
						String sendmsg = null;
						int startIndex = 0;
						int sendBufferSize = max_buffer_size>file_length?file_length:max_buffer_size;
						// Example: a 7,340,032-byte file is written as 3,145,728, then 3,145,728,
						// then 1,048,576 bytes, and the loop ends once startIndex reaches the
						// length.
						while(startIndex < file_length){
							sendBufferSize = sendBufferSize>=file_length-startIndex?file_length-startIndex:sendBufferSize;
							
							sendmsg = "총크기 : " + file_length + "인덱스 : "+startIndex+"보낼길이 : " + sendBufferSize;
							Logger.e(sendmsg);
							serverOut.write(sendData, startIndex, sendBufferSize);
							serverOut.flush();
							
							startIndex += sendBufferSize;
							sendSize += sendBufferSize;
							
							if(startIndex < file_length){
								continue;	
							}else{
								serverOut.flush();
								synchronized (serverOut) {
									serverOut.notify();
								}
								break;								
							}
						}

						// Progress is computed once per file, after all its slices have been
						// written.
						sendAllPer = ((float) sendSize / totalSize) * 100;
						
						
						// progress is reported up to 95 here, 100 once the response has arrived
						if (useHandler) {
							int percent = (int) sendAllPer;
							if (percent <= 95 && oldPer < percent) {
								Message message = new Message();
								message.arg1 = percent;
								fileHandler.sendMessage(message);
								oldPer = message.arg1;
							}
						}else{
							int percent = (int) sendAllPer;
							if (percent <= 95 && oldPer < percent) {
								oldPer = percent;
								// The second argument here is the whole file's length, not a slice
								// size.
								callback.onProgress((int)totalSize,sendData.length,(int)(totalSize-sendSize),percent);
							}
						}
					}
					serverOut.write(CRLF);

				}

				if ((i + 2) == objs.length) {
					Logger.i("마지막 Delimeter 전송");
					serverOut.write(twoHyphens);
					serverOut.write(delimeterData);

					serverOut.write(twoHyphens);
					serverOut.write(CRLF);
				}

			}
			Logger.i("flush()");
			serverOut.flush();

		} finally {
			if(serverOut != null) serverOut.close();
		}
		Logger.i("close()");
		InputStream in = conn.getInputStream();
		headerFields = conn.getHeaderFields();
		setCookie(conn);
		Logger.e("" + conn.getResponseCode());
		Logger.e("" + conn.getResponseMessage());
		
		// The final 100 goes out only after getInputStream has succeeded; an error status throws
		// before it is sent.
		if (useHandler) {
			Message message = new Message();
			
			message.arg1 = 100;
			
			fileHandler.sendMessage(message);
		}else{
			callback.onProgress((int)totalSize,0,0,100);
		}


		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		
		if (in != null) {
			String str = null;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}	
			Logger.i("Response String ["+sb.toString().trim()+"]");
			reader.close();
		}
		
		JSONObject ob = new JSONObject();
		JSONObject ob_header = new JSONObject();
		try {
			ob_header.put("code", conn.getResponseCode());
			ob_header.put("message", conn.getResponseMessage());
			ob.put("HEADER", ob_header);
			ob.put("BODY", new JSONObject(sb.toString().trim()));	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ob;
	}
	
	/**
	 * Reports 0 first, then reads every file into memory with preProcessFileData before the
	 * connection is even opened, then writes each file in slices of up to 3 MiB with a progress
	 * report after each slice.
	 */
	public JSONObject sendMultipartPost2(Activity act,long totalSize, HttpBinaryTransCallBack callback, boolean useHandler, Handler fileHandler, int httpConnectionTimeout) throws IOException {
		
		Object[] filesForPreprocess = new Object[list.size()];
		list.toArray(filesForPreprocess);
		Logger.i(""+totalSize/1048576);
		Logger.setStartTime();
		if (useHandler) {
			Message message = new Message();
			message.arg1 = 0;
			fileHandler.sendMessage(message);
		} else {
			callback.onProgress((int)totalSize, 0, 0, 0);
		}
			
		HashMap<File, byte[]> fileInfo = preProcessFileData(filesForPreprocess, totalSize, callback, useHandler, fileHandler);		
		
		Logger.setEndTime();
		HttpURLConnection conn = (HttpURLConnection) UrlConnectionFactory.getInstance(targetURL, headerInfo);
		conn.setConnectTimeout(httpConnectionTimeout);
		conn.setReadTimeout(httpConnectionTimeout);
		
		String delimeter = makeDelimeter();
		byte[] CRLF = "\r\n".getBytes();
		byte[] delimeterData = delimeter.getBytes();
		byte[] contentDisposition_Form = "Content-Disposition: form-data; name=".getBytes();
		byte[] delimeterDisposition = "\"".getBytes();
		byte[] contentType_Octet = "Content-Type: application/octet-stream".getBytes();
		byte[] contentDisposition_fileName = "; filename=".getBytes();
		byte[] twoHyphens = "--".getBytes();
		
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		getCookie(conn);
		
		BufferedOutputStream serverOut = null;
		try {
			Logger.i("url: "+conn.getURL().toString());
			serverOut = new BufferedOutputStream(conn.getOutputStream());
			
			long sendSize = 0;
			float sendAllPer = 0;
			// Starts at 0 rather than -1 so the 0 sent before preprocessing is not reported again.
			int oldPer = 0;
			
			Object[] objs = new Object[list.size()];
			list.toArray(objs);
			for (int i = 0; i < objs.length; 
					i = i+2) {
				
				serverOut.write(twoHyphens);
				serverOut.write(delimeterData);
				serverOut.write(CRLF);
				serverOut.write(contentDisposition_Form);
				serverOut.write(delimeterDisposition);
				serverOut.write(((String) objs[i]).getBytes("utf-8"));
				serverOut.write(delimeterDisposition);
				
				if (objs[i + 1] instanceof String) {

					serverOut.write(CRLF);
					serverOut.write(CRLF);

					serverOut.write(((String) objs[i + 1]).getBytes("utf-8"));
					serverOut.write(CRLF);

				} else {

					if (objs[i + 1] instanceof File) {
						File fileTemp = ((File) objs[i + 1]);
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(fileTemp.getAbsolutePath().getBytes("utf-8"));

						serverOut.write(delimeterDisposition);
					}else{
						
						serverOut.write(contentDisposition_fileName);
						serverOut.write(delimeterDisposition);
						serverOut.write(delimeterDisposition);
						
					}

					serverOut.write(CRLF);
					serverOut.write(contentType_Octet);

					serverOut.write(CRLF);
					serverOut.write(CRLF);
					
					byte[] sendData = null;
					
					// Only files that were preloaded into fileInfo have their bytes written; any
					// other value gets the part headers and an empty body.
					if (objs[i + 1] instanceof File && fileInfo.containsKey((File)objs[i + 1])) {
						sendData = fileInfo.get((File)objs[i + 1]);
						
						int file_length = sendData.length;
						int max_buffer_size = 1024*1024*3;
						int startIndex = 0;
						int sendBufferSize = max_buffer_size>file_length?file_length:max_buffer_size;
						while(startIndex < file_length){
							sendBufferSize = sendBufferSize>=file_length-startIndex?file_length-startIndex:sendBufferSize;
							serverOut.write(sendData, startIndex, sendBufferSize);
							
							startIndex += sendBufferSize;
							sendSize += sendBufferSize;
							
							sendAllPer = ((float) sendSize / totalSize) * 100;
							if (useHandler) {
								if (sendAllPer < 100 && oldPer < (int) sendAllPer
										|| (int) sendAllPer >= 100) {
									Message message = new Message();
									oldPer =  message.arg1 = (int) sendAllPer;
									fileHandler.sendMessage(message);
								}
							} else {
								if (sendAllPer < 100 && oldPer < (int) sendAllPer
										|| (int) sendAllPer >= 100) {
									oldPer = (int)sendAllPer;
									// Arguments are total size, bytes in this slice, bytes still
									// to send and the whole percentage.
									callback.onProgress((int)totalSize,sendBufferSize,(int)(totalSize-sendSize),oldPer);
								}
							}
							
						}
						serverOut.flush();
					}
					serverOut.write(CRLF);

				}

				if ((i + 2) == objs.length) {
					Logger.i("마지막 Delimeter 전송");
					serverOut.write(twoHyphens);
					serverOut.write(delimeterData);

					serverOut.write(twoHyphens);
					serverOut.write(CRLF);
				}

			}
			Logger.i("flush()");
			serverOut.flush();

		} finally {
			if(serverOut != null) serverOut.close();
		}
		
		Logger.i("close()");
		InputStream in = conn.getInputStream();
		Logger.i("getInputStream()");
		headerFields = conn.getHeaderFields();
		setCookie(conn);
		Logger.e("" + conn.getResponseCode());
		Logger.e("" + conn.getResponseMessage());


		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		
		if (in != null) {
			String str = null;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}	
			Logger.i("Response String ["+sb.toString().trim()+"]");
			reader.close();
		}
		
		JSONObject ob = new JSONObject();
		JSONObject ob_header = new JSONObject();
		try {
			ob_header.put("code", conn.getResponseCode());
			ob_header.put("message", conn.getResponseMessage());
			ob.put("HEADER", ob_header);
			ob.put("BODY", new JSONObject(sb.toString().trim()));	
		} catch (JSONException e) {
			e.printStackTrace();
		} finally{
			// Drops the references to the preloaded file bytes once the response has been parsed.
			fileInfo.clear();
			Logger.i("fileInfo clear");
		}
		return ob;
	}

	/**
	 * Joins string pairs as name=value with '&' between them, encoding both sides with the given
	 * charset; file and NullFile pairs are skipped. An exception, such as an unsupported charset
	 * name, ends the loop and whatever was appended so far is returned.
	 */
	private static String encodeString(ArrayList<Object> data, String charset) {
		StringBuffer strBuf = new StringBuffer(256);
		Object[] objs = new Object[data.size()];
		data.toArray(objs);
		try {
			for (int i = 0; i < objs.length; i += 2) {
				if ((objs[i + 1] instanceof File) || (objs[i + 1] instanceof NullFile)) {
					continue;
				}

				strBuf.append(URLEncoder.encode((String) objs[i], charset));
				strBuf.append('=');
				strBuf.append(URLEncoder.encode((String) objs[i + 1], charset));

				if (i + 2 < objs.length)
					strBuf.append('&');
			}

		} catch (Exception ex) {

		}

		return strBuf.toString();
	}

	/**
	 * The same boundary string is returned for every request.
	 */
	private static String makeDelimeter() {
		String delim = "---------------------------7d115d2a20060c";
		return delim;
	}
	
	/**
	 * Creates connections for every send method except sendPost.
	 */
	private static class UrlConnectionFactory {
		
		public static HttpURLConnection getInstance(URL url, HashMap<String, String> headerInfo) throws IOException {
			
			HttpURLConnection conn;
			// Only "http" gets a plain connection; every other scheme is cast to
			// HttpsURLConnection, so a URL whose connection is not HTTPS throws
			// ClassCastException.
			if(url.getProtocol().equals("http")){
				conn = (HttpURLConnection) url.openConnection();
			}else{
				// Replaces the process-wide default SSL socket factory on every HTTPS call, which
				// affects all later HttpsURLConnections in the app.
				trustPassHosts();
				HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();
				
				// Hostname checking is passed on to the default verifier.
				sslconn.setHostnameVerifier(new HostnameVerifier() {
					
					@Override
					public boolean verify(String hostName, SSLSession sslSession) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
					}
				});
				
				conn = sslconn;
			}
			
		
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			
			// Headers are applied after the timeouts, and callers set Content-Type and Cookie
			// afterwards, so those later calls replace header entries of the same name.
			if (headerInfo != null) {
				Iterator<String> itr = headerInfo.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					conn.setRequestProperty(key, headerInfo.get(key));
				}
			}

			return conn;
		}
		/**
		 * Builds a TLS context with default key managers and secure randomness; if that fails, the
		 * stack trace is printed and the default factory is left as it was.
		 */
		private static void trustPassHosts() {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				// default trust managers: server certificates are checked against the system trust store
				sc.init(null, null, new java.security.SecureRandom());
				
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

	}

}

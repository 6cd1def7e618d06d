package m.client.android.library.core.networks.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Receives the outcome of one AsyncHttpClient request. The client reads the reply on its worker
 * thread; every callback runs on the main thread, in the order onSuccess or onFailure, then
 * onFinish.
 */
public class AsyncHttpResponseHandler {
	private final String encoding;
	private final Handler handler;

	/**
	 * The encoding decodes a response body whose Content-Type names no charset.
	 */
	public AsyncHttpResponseHandler(String encoding) {
		this.encoding = encoding;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A reply with a status below 300; the content is "" when the reply has no body.
	 */
	public void onSuccess(Header[] headers, String content) {
	}

	/**
	 * No reply arrived: the status code is one of LibDefinitions.errstatus (9998 timeout, 9997
	 * other I/O or request error) and the error is the exception that stopped the request.
	 */
	public void onFailure(int statusCode, Throwable error) {
	}

	/**
	 * A reply with a status of 300 or more: the HTTP status, an HttpResponseException, and the
	 * reply body. By default it hands on to onFailure(int, Throwable).
	 */
	public void onFailure(int statusCode, Throwable error, String content) {
		onFailure(statusCode, error);
	}

	/**
	 * Runs last for every request, after onSuccess or onFailure.
	 */
	public void onFinish() {
	}

	/**
	 * Called by AsyncHttpClient on its worker thread: reads the whole body there, then posts
	 * onSuccess or onFailure to the main thread. A read error is thrown back to the client.
	 */
	void sendResponseMessage(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		String content = "";
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			content = EntityUtils.toString(entity, encoding);
		}

		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(),
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), content);
		} else {
			sendSuccessMessage(response.getAllHeaders(), content);
		}
	}

	void sendSuccessMessage(final Header[] headers, final String content) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSuccess(headers, content);
			}
		});
	}

	/**
	 * A null content means that no reply arrived and goes to onFailure(int, Throwable).
	 */
	void sendFailureMessage(final int statusCode, final Throwable error, final String content) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (content == null) {
					onFailure(statusCode, error);
				} else {
					onFailure(statusCode, error, content);
				}
			}
		});
	}

	void sendFinishMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});
	}
}

package com.landario.mobile.http;

/**
 * Receives the answer to an HttpRequestJSON request, on the main thread.
 */
public interface HttpRequestListener {

	/** The server's answer (JSON text), or "" when no answer came. */
	void httpRequestListener(String json);
}

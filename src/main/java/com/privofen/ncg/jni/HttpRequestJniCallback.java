package com.privofen.ncg.jni;

/**
 * The HTTP transport the core uses for its server exchanges (licence, secure time, custom
 * channel). After a request, the status getters tell how it went.
 */
public abstract class HttpRequestJniCallback {
	/**
	 * The callback the agent registered last; the core falls back to it when it is handed none.
	 */
	public static HttpRequestJniCallback mRegisteredCallback = null;

	public abstract String sendRequest(String url, String postParam);

	public abstract byte[] sendRequestResponseBytes(String url, String postParam);

	public abstract int getStatusCode();

	public abstract String getStatusMsg();

	public abstract String getLastErrorMsg();
}

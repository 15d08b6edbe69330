/*
 * Bridges the native HTTP callback type to an application-supplied Ncg2Agent.HttpRequestCallback.
 * Each request method forwards to the wrapped callback, converts the reply, and records a status
 * code, status message and last error in fields that the native side reads back through the three
 * getters. The getters therefore report on whichever earlier call last set those fields.
 */
package com.privofen.ncg2;

import android.util.Log;

import com.privofen.ncg.jni.HttpRequestJniCallback;

import java.io.UnsupportedEncodingException;

class HttpRequestCallbackAdaptor extends HttpRequestJniCallback {

	/**
	 * The callback is used without a null check, so the constructor must receive a non-null
	 * callback.
	 */
	Ncg2Agent.HttpRequestCallback callback = null;

	/**
	 * A non-empty successful reply writes none of these three fields, so the getters keep showing
	 * whatever an earlier zero-byte reply or failure left in them.
	 */
	int statusCode = 0;
	String statusMsg = "Unknown";
	String lastErrorMsg = "Unknown";

	HttpRequestCallbackAdaptor(Ncg2Agent.HttpRequestCallback callback) {
		this.callback = callback;
	}

	Ncg2Agent.HttpRequestCallback getCallback() {
		return callback;
	}

	public String sendRequest(String url, String postParam, int range, int length) {
		String response = "";
        try {
            byte[] responseData = callback.sendRequest(url, postParam, range, length);
            // The bytes are decoded as UTF-8. An empty array yields an empty string, which the
            // next branch reports as status 200 with an explanatory message rather than as an
            // error.
            response = new String(responseData, "UTF-8");

            if (response.length() == 0) {
                statusCode = 200;
                statusMsg = "Server response zero byte.";
                lastErrorMsg = "Request Succeeded. Not Error but 0 byte responsed.";
            }
            	
        } catch (Ncg2Agent.NcgHttpRequestException e) {
        	// On failure the details come from the exception's getters, and the empty initial
        	// string is returned.
        	statusCode = e.getHttpStatusCode();
        	statusMsg = e.getHttpStatusMsg();
        	lastErrorMsg = e.getLastErrorMsg();
            Log.e("NCG_Agent", 
            		"sendRequest() Exception Occured: " 
            		+ "Http StatusCode : " + statusCode
            		+ "Http Status Msg : " + statusMsg
            		+ "Last Error Msg : " + lastErrorMsg);
        } catch (UnsupportedEncodingException e) {
        	// The value -1 marks a local decoding failure rather than an HTTP status.
        	statusCode = -1;
        	statusMsg = "UnsupportedEncodingException Exception!";
        	lastErrorMsg = e.getMessage();
		}
		
        return response;
	}

	@Override
	public String sendRequest(String url, String postParam) {
		String response = "";
		try {
			String tmpResponse = callback.sendRequest(url, postParam);
			// A null reply is treated like an empty one and is reported as a zero-byte 200.
			if (tmpResponse != null)
				response = tmpResponse;
			
			if (response.length() == 0) {
				statusCode = 200;
				statusMsg = "Server response zero byte.";
				lastErrorMsg = "Request Succeeded. Not Error but 0 byte responsed.";
			}
				
		} catch (Ncg2Agent.NcgHttpRequestException e) {
			statusCode = e.getHttpStatusCode();
        	statusMsg = e.getHttpStatusMsg();
        	lastErrorMsg = e.getLastErrorMsg();
            Log.e("NCG_Agent", 
            		"sendRequest() Exception Occured: " 
            		+ "Http StatusCode : " + statusCode
            		+ "Http Status Msg : " + statusMsg
            		+ "Last Error Msg : " + lastErrorMsg);
		}
		
		return response;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getStatusMsg() {
		// Null is mapped to an empty string. This can happen when the callback's exception was
		// built with a null message.
		if (statusMsg == null)
			return "";

		return statusMsg;
	}

	@Override
	public String getLastErrorMsg() {
		if (lastErrorMsg == null)
			return "";

		return lastErrorMsg;
	}

	@Override
	public byte[] sendRequestResponseBytes(String url, String postParam) {
        byte[] responseData = new byte[0];
        try {
            responseData = callback.sendRequestResponseBytes(url, postParam);
            // Null becomes an empty array. Unlike the string variants, an empty reply here leaves
            // the status fields unchanged.
            if (responseData == null)
            	responseData = new byte[0];
        } catch (Ncg2Agent.NcgHttpRequestException e) {
        	statusCode = e.getHttpStatusCode();
        	statusMsg = e.getHttpStatusMsg();
        	lastErrorMsg = e.getLastErrorMsg();
            Log.e("NCG_Agent", 
            		"sendRequest() Exception Occured: " 
            		+ "Http StatusCode : " + statusCode
            		+ "Http Status Msg : " + statusMsg
            		+ "Last Error Msg : " + lastErrorMsg);
        }
		
        return responseData;
	}
}

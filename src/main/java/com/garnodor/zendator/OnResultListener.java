package com.garnodor.zendator;

/**
 * Tells the caller whether a background job (login, logout, device or purchase update) succeeded.
 */
public interface OnResultListener {
	void onResult(boolean result);
}

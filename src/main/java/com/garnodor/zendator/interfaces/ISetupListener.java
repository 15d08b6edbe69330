/*
 * Declares one no-argument callback, onBackListener, for implementers to receive.
 */
package com.garnodor.zendator.interfaces;

public interface ISetupListener {

	void onBackListener();
}

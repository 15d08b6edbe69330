/*
 * Callback that receives the new HDMI state whenever the watcher detects a change.
 */
package com.privofen.ncg2.ext;

public interface OnHdmiConnectionListener {
	public void onHdmiConnection( boolean isConnected );
}

package com.privofen.ncg2;

/**********************************************************************************************
 * Exception for NCG: offline play lasted too long without a secure-time sync.
 **********************************************************************************************/
public class Ncg2DeviceTimeIsNotSyncedByOnline extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	public Ncg2DeviceTimeIsNotSyncedByOnline() {
		super("The device has been offline too long; connect to sync the secure time.", -268435191);
	}
}

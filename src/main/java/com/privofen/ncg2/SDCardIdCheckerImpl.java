/*
 * Reports external storage CIDs from DeviceManager, turning a null result into an empty array.
 */
package com.privofen.ncg2;

class SDCardIdCheckerImpl implements SDCardIdChecker {

	@Override
	public String[] check() {
		String[] extCids = DeviceManager.getExternalStorageCIDs();
		if (extCids == null) 
			return new String[] {};
		return extCids;
	}

}

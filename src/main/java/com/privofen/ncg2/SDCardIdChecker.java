package com.privofen.ncg2;

/**
 * Gives the CIDs of the SD cards in this device, for SD-card-bound licences.
 */
interface SDCardIdChecker {
	String[] check();
}

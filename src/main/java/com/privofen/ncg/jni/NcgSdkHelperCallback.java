package com.privofen.ncg.jni;

/**
 * Handed to the core at init (NcgCoreWrapper.setNcgSdkHelperCallback) as the Java side's helper
 * hook. Nothing in the agent asks more of it than to exist.
 */
public class NcgSdkHelperCallback {
}

package com.privofen.ncg.zip;

/**
 * Stand-in for the holder of the native zip engine's JNI methods, which no registry serves. The
 * stand-in engine (NcgZipJniWrapper) is plain Java and calls nothing here.
 */
public class NcgZipJniDelegate {
}

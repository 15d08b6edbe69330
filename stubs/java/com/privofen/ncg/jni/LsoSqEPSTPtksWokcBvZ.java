package com.privofen.ncg.jni;

/**
 * Stand-in for the holder of the native core's JNI methods (libNCG2_JNI), which no registry
 * serves. The stand-in core (NcgCoreWrapper) is plain Java and calls nothing here.
 */
public class LsoSqEPSTPtksWokcBvZ {
}

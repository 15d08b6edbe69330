/*
 * Lazily creates one shared HDMI watcher: the first getInstance call builds it, and later calls
 * return the same one.
 */
package com.privofen.ncg2.ext;

public class WDHC extends WatchDogHdmiConnection {
    private static WDHC singleTon = null;

    public static WDHC getInstance() {
        if( singleTon == null ) {
            singleTon = new WDHC();
        }
        return singleTon;
    }
}

package com.draroria.sdk.util;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;

/**
 * Helpers shared by the SDK's parts.
 */
public class RemondroidUtils {
    /** Hands an exception to the session's observer as a RemonException with the given code. */
    public static void error(RemonContext recon, Exception e, RemonErrorCode code, String description) {
        Logger.e("RemondroidUtils", description + ": " + e);
        recon.getObserver().onError(new RemonException(e, code, description));
    }
}

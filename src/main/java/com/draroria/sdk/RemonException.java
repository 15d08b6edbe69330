/*
 * Exception carrying an SDK error enum, a numeric error code and a description, with helpers that
 * log or format the numeric code and the description. Each constructor sets only some of these,
 * and the rest keep their field defaults.
 */
package com.draroria.sdk;

import com.draroria.sdk.util.Logger;

@SuppressWarnings("WeakerAccess")
public class RemonException extends Exception {
    /**
     * Field defaults: enum code unknown, numeric code 4100, empty description.
     */
    private RemonErrorCode code = RemonErrorCode.unknown;
    private int errorCode = 4100;
    private String description = "";

    public RemonException() {
        super();
    }

    public RemonException(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Only the enum is set; errorCode stays 4100, and that number is what both log helpers print.
     */
    public RemonException(RemonErrorCode code) {
        this.code = code;
    }

    public RemonException(RemonErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * The string goes only into description; the Throwable message stays null.
     */
    public RemonException(String s) {
        super();
        description = s;
    }

    public RemonException(Throwable cause) {
        super(cause);
    }

    public RemonException(Throwable cause, RemonErrorCode code, String description) {
        super(cause);
        this.code = code;
        this.description = description;

    }

    /**
     * Delegates with a null description, so the log helpers print it as the text null.
     */
    public RemonException(Throwable cause, RemonErrorCode code) {
        this(cause, code, null);
    }

    public RemonErrorCode getRemonCode() {
        return code;
    }
    public String getDescription() {
        return description;
    }
    public int getErrorCode() {return errorCode;}

    public void setDescription(String description) {
        this.description = description;
    }
    public void setRemonCode(RemonErrorCode errorCode) {
        this.code = errorCode;
    }

    /**
     * Logs the numeric errorCode rather than the enum code, then prints the Java stack trace.
     */
    public void printRemonStackTrace() {
        Logger.w("Remon Error Code : ", errorCode+"");
        Logger.w("Remon Error Description : ", description + "");
        this.printStackTrace();
    }

    public String getRemonErrorLog() {
        StringBuffer buf = new StringBuffer();
        buf.append("Remon Error Code : ").append(errorCode).append("\n");
        buf.append("Remon Error Description :").append(description);
        return buf.toString();
    }
}

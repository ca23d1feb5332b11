package com.calvodex.eum.isp.datacollection;

/**
 * Thrown by a traceroute collector when the OS command itself cannot run; the error code is the
 * one the DC reports (6301 command not found, 6302 permission denied).
 */
public class ISPCommandException extends Exception {

    private final int errorCode;

    public ISPCommandException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

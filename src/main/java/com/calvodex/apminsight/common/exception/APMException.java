package com.calvodex.apminsight.common.exception;

/**
 * A checked failure of APM Insight processing.
 */
public class APMException extends Exception {
    public APMException(String message) {
        super(message);
    }
}

package com.calvodex.apminsight.framework.common;

/**
 * An unchecked failure carrying a code (e.g. NAMED_SQL_NOT_FOUND) beside its message.
 */
public class CodedException extends RuntimeException {
    private final String code;

    public CodedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

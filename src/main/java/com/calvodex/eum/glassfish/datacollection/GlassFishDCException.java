/*
 * Checked exception that carries an integer error code, an i18n key and a script availability
 * string along with the message and an optional cause; all are fixed at construction and read back
 * through getters.
 */
package com.calvodex.eum.glassfish.datacollection;

public class GlassFishDCException extends Exception {

    /**
     * Fields are final and unchecked, so null arguments come back unchanged as null from the
     * getters.
     */
    private final int errorCode;
    private final String i18nKey;
    private final String scriptAvailability;

    public GlassFishDCException(int errorCode, String i18nKey, String scriptAvailability, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.scriptAvailability = scriptAvailability;
    }

    /**
     * With no cause passed here, getCause returns null unless initCause is called later.
     */
    public GlassFishDCException(int errorCode, String i18nKey, String scriptAvailability, String message) {
        super(message);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.scriptAvailability = scriptAvailability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getScriptAvailability() {
        return scriptAvailability;
    }
}

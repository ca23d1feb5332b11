package com.calvodex.apminsight.server;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Messages by key from the apminsight/messages bundle, with {0}-style arguments; a key the
 * bundle lacks is formatted itself.
 */
public class I18NHandlerApi {

    public static String getString(String key, Object[] args) {
        String pattern = key;
        try {
            pattern = ResourceBundle.getBundle("apminsight.messages", Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            // the key stays as its own text
        }
        return MessageFormat.format(pattern, args);
    }

    /** ISO-8601 timestamps in UTC, e.g. 2024-05-01T10:15:30.000Z. */
    public static SimpleDateFormat getISOFormatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private I18NHandlerApi() {
    }
}

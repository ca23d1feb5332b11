package com.calvodex.eum.gaussdb.datacollection;

import java.sql.SQLException;

/**
 * Translates GaussDB connection failures into friendly message keys, matched on the
 * SQLState PostgreSQL reports -- which GaussDB keeps compatible -- and, where needed,
 * on the message or cause text.
 */
final class GaussDBConnectionErrors {

    private static final String STATE_UNABLE_TO_CONNECT   = "08001";
    private static final String STATE_REJECTED_CONNECTION = "08004";
    private static final String STATE_INVALID_CATALOG     = "3D000";
    private static final String STATE_INVALID_AUTHORIZATION = "28000";
    private static final String STATE_INVALID_PASSWORD    = "28P01";
    private static final String STATE_DRIVER_INTERNAL     = "99999"; // driver-internal, not a standard code

    private static final String KEY_INVALID_HOST          = "am.webclient.gaussdb.errmsg.invalidHost";
    private static final String KEY_CHECK_HOST_AND_PORT   = "am.webclient.gaussdb.errmsg.CheckHostNameAndPort";
    private static final String KEY_NO_DATABASE           = "am.webclient.gaussdb.errmsg.noDatabase";
    private static final String KEY_ACCESS_DENIED         = "am.webclient.gaussdb.errmsg.Accessdenied";
    private static final String KEY_HBA_AUTHENTICATION    = "am.webclient.gaussdb.errmsg.HBAAuthentication";
    private static final String KEY_WRONG_PASSWORD        = "am.webclient.gaussdb.errmsg.wrong.password";
    private static final String KEY_PORT_OUT_OF_RANGE     = "am.webclient.gaussdb.errmsg.portoutofRange";
    private static final String KEY_VALID_PORT            = "am.webclient.gaussdb.errmsg.validPort";
    static final  String KEY_CONNECTION_FAILURE           = "am.webclient.gaussdb.errmsg.connectionFailure";

    private GaussDBConnectionErrors() {
    }

    /**
     * Classify {@code e} into a message-properties key. Falls back to a generic
     * connection-failure key when the SQLState / message is not recognised.
     */
    static String getMessageKey(final SQLException e) {
        // SQLState can be null, so it is handled before the switch. Switching on a null String
        // throws NullPointerException.
        String state = e.getSQLState();
        // Message and cause become "" when absent, so the contains() checks below never see null.
        // A missing cause simply matches nothing.
        String message = e.getMessage() == null ? "" : e.getMessage();
        // Throwable.toString() puts the exception class name first, which is why the class name
        // "java.net.UnknownHostException" can be found in this text.
        String cause = e.getCause() == null ? "" : e.getCause().toString();

        if (state == null) {
            // No SQLState came back; a missing driver match points to a wrong port,
            // anything else gets the generic fallback.
            return message.contains("No suitable driver") ? KEY_VALID_PORT : KEY_CONNECTION_FAILURE;
        }
        // The match is exact and case-sensitive. Any state not listed falls through to the generic
        // key.
        switch (state) {
            case STATE_UNABLE_TO_CONNECT:
                return cause.contains("java.net.UnknownHostException") ? KEY_INVALID_HOST
                        : KEY_CHECK_HOST_AND_PORT;
            case STATE_REJECTED_CONNECTION:
                // "connection rejected" -> wrong host or service not reachable
                return KEY_CHECK_HOST_AND_PORT;
            case STATE_INVALID_CATALOG:
                // a message naming pg_hba.conf means access was denied; otherwise
                // the database name is unknown
                return message.contains("pg_hba.conf") ? KEY_ACCESS_DENIED : KEY_NO_DATABASE;
            case STATE_INVALID_AUTHORIZATION:
                return KEY_HBA_AUTHENTICATION;
            case STATE_INVALID_PASSWORD:
                return KEY_WRONG_PASSWORD;
            case STATE_DRIVER_INTERNAL:
                // Here the cause text is searched, not the message.
                return cause.contains("port out of range") ? KEY_PORT_OUT_OF_RANGE : KEY_CHECK_HOST_AND_PORT;
            default:
                return KEY_CONNECTION_FAILURE;
        }
    }
}

package com.calvodex.eum.framework.DeclarativeDC.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Opens the JDBC connection of a declarative sql run from the template's processed params:
 * {@code jdbcUrl}, {@code username} and {@code password}. The driver's SQLException is passed on
 * as it is, so callers can read its SQLState.
 */
public final class DirectDBConnection {

    public static final String PARAM_JDBC_URL = "jdbcUrl";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";

    private DirectDBConnection() {
    }

    public static Connection getConnection(Map<String, Object> processedParams) throws SQLException {
        Object url = processedParams.get(PARAM_JDBC_URL);
        if (url == null || url.toString().isBlank()) {
            throw new SQLException("The data collection template gives no " + PARAM_JDBC_URL + " param.");
        }
        Properties info = new Properties();
        Object user = processedParams.get(PARAM_USERNAME);
        Object password = processedParams.get(PARAM_PASSWORD);
        if (user != null) {
            info.setProperty("user", user.toString());
        }
        if (password != null) {
            info.setProperty("password", password.toString());
        }
        return DriverManager.getConnection(url.toString(), info);
    }

    /** The jdbc url without its query part (which may carry credentials) and the user, for logs. */
    public static String describeTarget(Map<String, Object> processedParams) {
        Object url = processedParams.get(PARAM_JDBC_URL);
        String target = url == null ? "" : url.toString();
        int query = target.indexOf('?');
        if (query != -1) {
            target = target.substring(0, query);
        }
        return "[" + target + "] as user [" + processedParams.get(PARAM_USERNAME) + "]";
    }
}

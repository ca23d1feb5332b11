package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Reports database failures of metric inserts, with the database's state and code.
 */
public class ExceptionHandler {

    public static void handleMetricInsertionException(SQLException e) {
        APMInsightLogger.getLogger().log(Level.SEVERE, "Metric insertion failed, SQL state " + e.getSQLState() + ", error code " + e.getErrorCode(), e);
    }

    private ExceptionHandler() {
    }
}

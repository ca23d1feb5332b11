package com.calvodex.apminsight.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The area's loggers: one for server-side processing, one for actions a client (user) asked for.
 */
public class APMInsightLogger {
    private static final Logger LOGGER = Logger.getLogger("apminsight");
    private static final Logger CLIENT_LOGGER = Logger.getLogger("apminsight.client");

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }

    /** Logs the frames, one per line. */
    public static void logStackTrace(Level level, StackTraceElement[] trace) {
        if (trace == null || !LOGGER.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("\tat ").append(element).append('\n');
        }
        LOGGER.log(level, sb.toString());
    }

    private APMInsightLogger() {
    }
}

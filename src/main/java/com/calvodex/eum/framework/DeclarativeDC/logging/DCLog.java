package com.calvodex.eum.framework.DeclarativeDC.logging;

import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * Log of the declarative data collection: each line names the component and the run (monitor
 * type, resource id, application), followed by the stack trace when one is given.
 */
public final class DCLog {

    private static final String MODULE = "DeclarativeDC";

    /** Longest sql text or response body written to the log. */
    private static final int MAX_TEXT = 500;

    private DCLog() {
    }

    public static void log(String component, DataCollectionContext ctx, String msg) {
        log(component, describe(ctx), msg, null);
    }

    public static void log(String component, DataCollectionContext ctx, String msg, Throwable t) {
        log(component, describe(ctx), msg, t);
    }

    public static void log(String component, String runDescription, String msg, Throwable t) {
        EUMLog.log(MODULE, component + " : " + runDescription + " : " + msg
                + (t == null ? "" : "\n" + Util.getStackTrace(t)));
    }

    /** The run a line belongs to; a null context is a run not yet known. */
    public static String describe(DataCollectionContext ctx) {
        if (ctx == null) {
            return "[no run context]";
        }
        return "[monitorType " + ctx.getMonitorType() + ", resourceid " + ctx.getResourceid()
                + ", application " + ctx.getApplicationName() + "]";
    }

    /** The text on one line, whitespace runs folded, cut after {@value #MAX_TEXT} characters. */
    public static String sqlForLog(String text) {
        if (text == null) {
            return "";
        }
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() > MAX_TEXT ? oneLine.substring(0, MAX_TEXT) + "..." : oneLine;
    }
}

package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;

/**
 * Queues the <DC> reports of the monitor runs until the report thread uploads them. Each upload
 * takes every queued report, wrapped in one <APP> document, and empties the queue.
 */
public class ReportCollector {

    private static final ReportCollector INSTANCE = new ReportCollector();

    private static final ArrayList<String> reports = new ArrayList<String>();

    public static ReportCollector getInstance() {
        return INSTANCE;
    }

    public static void updateReport(String mid, String dcXml) {
        if (dcXml == null || dcXml.trim().length() == 0) {
            return;
        }
        String dc = dcXml.trim();
        // Each report is one element inside the <APP> envelope, so its own declaration goes.
        if (dc.startsWith("<?xml")) {
            dc = dc.substring(dc.indexOf("?>") + 2).trim();
        }
        synchronized (reports) {
            reports.add(dc);
        }
        EUMLog.log("AGENT", "[ ReportCollector ] [ " + mid + " ] report queued");
    }

    /**
     * Returns "" when nothing is queued.
     */
    public String getReportForHost(String serverType, String hostPort) {
        StringBuilder report = new StringBuilder();
        synchronized (reports) {
            if (reports.isEmpty()) {
                return "";
            }
            report.append("<?xml version=\"1.0\" standalone=\"no\"?><APP>");
            for (String dc : reports) {
                report.append(dc);
            }
            report.append("</APP>");
            reports.clear();
        }
        return report.toString();
    }
}

package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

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
        // The server tells the reports apart by mid (and ct): a root <DC> without them gets them here.
        String root = dc.substring(0, Math.max(dc.indexOf('>'), 0));
        if (root.matches("(?s)<DC(\\s.*|/)?")) {
            if (!root.matches("(?s).*\\sct=.*")) {
                dc = "<DC ct=\"" + System.currentTimeMillis() + "\"" + dc.substring(3);
            }
            if (!root.matches("(?s).*\\smid=.*")) {
                dc = "<DC mid=\"" + Util.escapeXML(mid) + "\"" + dc.substring(3);
            }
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

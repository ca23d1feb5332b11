package com.calvodex.eum.s4hana.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of BAPI_SYSTEM_MON_GETTREE results, keyed by monitor name.
 * getTree() fetches the tree once per monitor; later counter lookups in that
 * monitor are local Map hits with no further tree call.
 */
public class CcmsTreeCache {

    // Trees are kept per monitor name, so a counter looked up under a different
    // monitor is a clean miss instead of a row from another monitor's tree.
    private final Map<String, List<Map<String, String>>> treeByMonitor = new HashMap<>();
    /**
     * Every tree call sends this one monitor set as MS_NAME; only MONI_NAME varies.
     */
    private static final String MONITOR_SET = "SAP CCMS Monitor Templates";

    /** Divisors applied to ALRELEVVAL for the listed counter short names. */
    private static final Map<String, Double> CCMS_RATE_SCALE;

    static {
        // Keys are compared with MTNAMESHRT exactly and case-sensitively; a counter not listed
        // here is returned as fetched.
        Map<String, Double> m = new HashMap<>();
        m.put("SystemWideQueueLength", 10.0);
        m.put("ServerSpecificQueueLength", 10.0);
        m.put("Enqueue Operations", 1000.0);
        m.put("Dequeue Operations", 1000.0);
        m.put("Dequeue All Operations", 1000.0);
        m.put("Enqueue Rejects", 1000.0);
        m.put("Enqueue Errors", 1000.0);
        m.put("Dequeue Errors", 1000.0);
        m.put("CleanUp Requests", 1000.0);
        m.put("Backup Operations", 1000.0);
        m.put("Reporting Requests", 1000.0);
        m.put("Read Operations", 1000.0);
        m.put("Processing Time for Lock Operations", 1000.0);
        m.put("Waiting Time for Lock Operations", 1000.0);
        CCMS_RATE_SCALE = Collections.unmodifiableMap(m);
    }

    private final RfcSoapSession session;
    private final String resourceId;

    public CcmsTreeCache(RfcSoapSession session, String resourceId) {
        this.session    = session;
        this.resourceId = resourceId;
    }

    /** Walks the CCMS tree under {@code monitorName}; the result is cached per monitor. */
    public List<Map<String, String>> getTree(String monitorName) {
        if (treeByMonitor.containsKey(monitorName)) {
            // The returned list is the cached instance shared by every later lookup; after a
            // failure it is the immutable empty list, so adding to it throws.
            return treeByMonitor.get(monitorName);
        }

        String body = "<MONITOR_NAME><MS_NAME>" + escape(MONITOR_SET)
                + "</MS_NAME><MONI_NAME>" + escape(monitorName)
                + "</MONI_NAME></MONITOR_NAME>"
                + session.externalUserNameTag()
                + "<TREE_NODES></TREE_NODES>";

        RfcSoapClient.RfcSoapResponse resp = session.callInSession("BAPI_SYSTEM_MON_GETTREE", body);

        List<Map<String, String>> rows;
        // A -1 response has a null body, which isSuccess reports as success, so isHttpOk must stay
        // first in this check.
        if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
                || !RfcSoapResponseParser.isSuccess(resp.body)) {
            rows = Collections.emptyList();
            EUMLog.log("CcmsTreeCache :: getTree() :: RESOURCEID: " + resourceId
                    + " :: Monitor: " + monitorName + " :: FAILED"
                    + " :: httpCode=" + resp.httpCode
                    + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
        } else {
            rows = RfcSoapResponseParser.parseItems(resp.body, "TREE_NODES");
        }

        // Logged at INFO regardless of count, listing OBJECTNAME:MTNAMESHRT of every row.
        StringBuilder names = new StringBuilder();
        for (Map<String, String> row : rows) {
            names.append(row.getOrDefault("OBJECTNAME", "?")).append(':')
                 .append(row.getOrDefault("MTNAMESHRT", "?")).append(",");
        }
        EUMLog.log("INFO", "CcmsTreeCache :: getTree() :: RESOURCEID: " + resourceId
                + " :: Monitor: " + monitorName + " :: " + rows.size() + " counters :: names=[" + names + "]");

        // Failed fetches are stored too, as an empty list, so the containsKey check returns them
        // and the BAPI is not called again for that monitor on this instance.
        treeByMonitor.put(monitorName, rows);
        return rows;
    }

    /** First TREE_NODES row whose MTNAMESHRT equals {@code counterShortName}, or null. */
    public Map<String, String> findCounter(String monitorName, String counterShortName) {
        for (Map<String, String> row : getTree(monitorName)) {
            // counterShortName must not be null; the first lookup for a monitor issues the tree
            // call.
            if (counterShortName.equals(row.get("MTNAMESHRT"))) return row;
        }
        return null;
    }

    /** First TREE_NODES row for {@code counterShortName} whose MTMCNAME matches {@code hostName}; falls back to first row if no host match. */
    public Map<String, String> findCounterForHost(String monitorName, String counterShortName, String hostName) {
        List<Map<String, String>> rows = findAllCounters(monitorName, counterShortName);
        // With a null or empty host no matching is tried and the first candidate row is returned,
        // with the fallback logged.
        if (hostName != null && !hostName.isEmpty()) {
            Map<String, String> best = null;
            for (Map<String, String> row : rows) {
                String mc = row.get("MTMCNAME");
                // A row matches when MTMCNAME equals the host ignoring case or appears inside it,
                // so host "SAPAPP01_PRD" matches MTMCNAME "sapapp01"; an empty MTMCNAME matches
                // every host. Among matching rows the one with the longest MTMCNAME is taken.
                if (mc != null && (mc.equalsIgnoreCase(hostName)
                        || hostName.toUpperCase().contains(mc.toUpperCase()))) {
                    if (best == null || mc.length() > best.get("MTMCNAME").length()) best = row;
                }
            }
            if (best != null) return best;
        }
        if (!rows.isEmpty()) {
            EUMLog.log("CcmsTreeCache :: findCounterForHost() :: RESOURCEID: " + resourceId
                    + " :: Monitor: " + monitorName + " :: Counter: " + counterShortName
                    + " :: no row's MTMCNAME matched configured host '" + hostName
                    + "' \u2014 falling back to first of " + rows.size() + " candidate rows");
            return rows.get(0);
        }
        return null;
    }

    /** All TREE_NODES rows whose MTNAMESHRT equals {@code counterShortName}. */
    public List<Map<String, String>> findAllCounters(String monitorName, String counterShortName) {
        List<Map<String, String>> matches = new ArrayList<>();
        for (Map<String, String> row : getTree(monitorName)) {
            if (counterShortName.equals(row.get("MTNAMESHRT"))) matches.add(row);
        }
        return matches;
    }

    /** Calls BAPI_SYSTEM_MTE_GETPERFCURVAL for a single TREE_NODES row; returns ALRELEVVAL (scaled for listed counters) or null. */
    public String fetchValueForRow(Map<String, String> row) {
        if (row == null) return null;

        // Absent row fields become empty elements because escape maps null to "".
        String tid = "<TID>"
                + "<MTSYSID>"    + escape(row.get("MTSYSID"))    + "</MTSYSID>"
                + "<MTMCNAME>"   + escape(row.get("MTMCNAME"))   + "</MTMCNAME>"
                + "<MTNUMRANGE>" + escape(row.get("MTNUMRANGE")) + "</MTNUMRANGE>"
                + "<MTUID>"      + escape(row.get("MTUID"))      + "</MTUID>"
                + "<MTCLASS>"    + escape(row.get("MTCLASS"))    + "</MTCLASS>"
                + "<MTINDEX>"    + escape(row.get("MTINDEX"))    + "</MTINDEX>"
                + "<EXTINDEX>"   + escape(row.get("EXTINDEX"))   + "</EXTINDEX>"
                + "</TID>";

        RfcSoapClient.RfcSoapResponse resp =
                session.callInSession("BAPI_SYSTEM_MTE_GETPERFCURVAL", tid + session.externalUserNameTag());

        if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
                || !RfcSoapResponseParser.isSuccess(resp.body)) {
            EUMLog.log("CcmsTreeCache :: fetchValueForRow() :: RESOURCEID: " + resourceId
                    + " :: FAILED :: httpCode=" + resp.httpCode
                    + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
            return null;
        }
        Map<String, String> currentValue = RfcSoapResponseParser.parseStructure(resp.body, "CURRENT_VALUE");
        // ALRELEVVAL is null when the response has no CURRENT_VALUE structure or field, and that
        // null is returned unchanged.
        String rawVal = currentValue.get("ALRELEVVAL");
        String mtname = row.get("MTNAMESHRT");
        EUMLog.log("INFO", "CcmsTreeCache :: fetchValueForRow() :: RESOURCEID: " + resourceId
                + " :: MTNAMESHRT=" + mtname + " :: ALRELEVVAL=" + rawVal);
        // Counters listed in CCMS_RATE_SCALE are divided by their factor;
        // counters not listed there pass through unchanged.
        if (rawVal != null) {
            double fac = 1.0;
            Double mapped = CCMS_RATE_SCALE.get(mtname);
            if (mapped != null) fac = mapped;
            // Only divisors above 1.0 change the value, and String.valueOf reformats it: "2500"
            // for Enqueue Operations becomes "2.5", "35" for SystemWideQueueLength becomes "3.5",
            // and "3000" becomes "3.0".
            if (fac > 1.0) {
                try {
                    double raw = Double.parseDouble(rawVal.trim());
                    rawVal = String.valueOf(raw / fac);
                } catch (NumberFormatException ignored) { /* leave unconverted */ }
            }
        }
        return rawVal;
    }

    /** End-to-end convenience: findCounter + fetchValueForRow → ALRELEVVAL, or null. */
    public String getPerfCurVal(String monitorName, String counterShortName) {
        // Takes the first row for the short name whatever its MTMCNAME; findCounterForHost picks
        // by host when several rows share the name.
        Map<String, String> row = findCounter(monitorName, counterShortName);
        if (row == null) {
            EUMLog.log("CcmsTreeCache :: getPerfCurVal() :: RESOURCEID: " + resourceId
                    + " :: Monitor: " + monitorName + " :: Counter NOT FOUND: " + counterShortName);
            return null;
        }
        return fetchValueForRow(row);
    }

    /** Escape &, <, > for safe embedding in the static SOAP body fragment. */
    private String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

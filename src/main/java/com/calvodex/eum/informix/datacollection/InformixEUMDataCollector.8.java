package com.calvodex.eum.informix.datacollection;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns raw command output from the props table into XML under rootNode. Each get* method reads
 * one props key and appends a TABULAR element or sets root attributes. doc and rootNode must be
 * set before any of them is called.
 */
public class InformixEUMDataCollector implements DataCollectorInterface {

    private Element rootNode;
    private Document doc;
    private final String[] columnNames_ThreadCPUDetails = new String[] { "Tid", "ThreadTCB", "ThreadRSTCB", "ThreadPriority", "ThreadStatus", "VPClass", "ThreadName"};
    private final String[] columnNames_ThreadCPUDetailsV11 = new String[] { "Tid", "ThreadSchedules", "ThreadLastRun", "ThreadCPUTime", "ThreadStatus", "VPClass", "ThreadName"};
    private final String[] columnNames_DiskSpaceDetails = new String[] { "Filesystem", "1Kblocks", "Used", "Available", "UsePer","MountedOn" };
    private final String[] columnNames_DiskSpaceDetailsV11 = new String[] { "Filesystem", "Kbytes", "Used", "Available", "UsedPer", "MountedOn" };
    private final String[] columnNames_ReplicationConfigDetails = new String[] { "ReplicationType", "ReplicationState", "PairedServer", "LastDRCheckpointId", "LastDRCheckpointPg", "SupportsProxyWrites", "DRLostFound", "DRInterval", "DRTimeout", "DRAuto", "DRIdxAuto", "EncryptHDR","Backlog" };
    private int versionCode = -1;

    private void getThreadCPUDetails(Hashtable props) {
        String output = (String) props.get("informix.cmd.thread.cpu.info");
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "ThreadCPUDetails");
        // The table is attached before parsing, so it appears even when output is missing. The
        // header row is added after the loop, once the layout is known.
        rootNode.appendChild(tabularNodeWeb);

        List<String[]> threadRows = new ArrayList<String[]>();
        String[] headerColumns = null;
        try {
            if (output != null && !output.isEmpty()) {
                String[] lines = output.split("\\r?\\n");
                boolean inThreadData = false;

                for (String line : lines) {
                    if (line.trim().startsWith("tid") && line.contains("name")) {
                        inThreadData = true;
                        continue;
                    }

                    // Repeated "tid" header lines are skipped. Only lines starting with digits are
                    // parsed, and lines matching neither pattern are dropped.
                    if (inThreadData && line.trim().length() > 0 && !line.trim().startsWith("tid")) {
                        String trimmed = line.trim();

                        if (trimmed.matches("^\\d+\\s+.*")) {
                            Pattern legacyPattern = Pattern.compile("^(\\d+)\\s+(.+?)\\s+(\\S+)\\s+(\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})\\s+([\\d.]+)\\s+(\\d+)\\s+(.+)$");
                            Matcher legacyMatcher = legacyPattern.matcher(trimmed);
                            Pattern modernPattern = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(.+)\\s+(\\d+[a-z]*\\*?)\\s+(.+)$");
                            Matcher modernMatcher = modernPattern.matcher(trimmed);

                            String tid;
                            String threadName;
                            String vpClass;
                            String threadRSTCB;
                            String threadPriority;
                            String threadTCB;
                            String threadStatus;
                            // The modern pattern is loose enough to accept many legacy lines, so
                            // legacy is tried first when versionCode is at most 1100. Newer
                            // versions try modern first and fall back to legacy. While versionCode
                            // still holds -1, every "<= 1100" check in this class takes the older
                            // layout.
                            if (versionCode <= 1100 && legacyMatcher.matches()) {
                                tid = legacyMatcher.group(1);
                                threadName = legacyMatcher.group(2);
                                vpClass = legacyMatcher.group(3);
                                threadRSTCB = legacyMatcher.group(4);
                                threadPriority = legacyMatcher.group(5);
                                threadTCB = legacyMatcher.group(6);
                                threadStatus = legacyMatcher.group(7);
                                // The header is fixed by the first row that parses. Later rows in
                                // the other layout keep that header, so columns can mismatch in
                                // mixed output.
                                if (headerColumns == null) {
                                    headerColumns = columnNames_ThreadCPUDetailsV11;
                                }
                            } else if (modernMatcher.matches()) {
                                tid = modernMatcher.group(1);
                                threadTCB = modernMatcher.group(2);
                                threadRSTCB = modernMatcher.group(3);
                                threadPriority = modernMatcher.group(4);
                                threadStatus = modernMatcher.group(5);
                                vpClass = modernMatcher.group(6);
                                threadName = modernMatcher.group(7);
                                if (headerColumns == null) {
                                    headerColumns = columnNames_ThreadCPUDetails;
                                }
                            } else if (legacyMatcher.matches()) {
                                tid = legacyMatcher.group(1);
                                threadName = legacyMatcher.group(2);
                                vpClass = legacyMatcher.group(3);
                                threadRSTCB = legacyMatcher.group(4);
                                threadPriority = legacyMatcher.group(5);
                                threadTCB = legacyMatcher.group(6);
                                threadStatus = legacyMatcher.group(7);
                                if (headerColumns == null) {
                                    headerColumns = columnNames_ThreadCPUDetailsV11;
                                }
                            } else {
                                continue;
                            }
                            // The local names follow the modern column order. In the legacy
                            // branches they carry legacy fields instead: group 6 lands in slot 2,
                            // the date/time in slot 3 and the decimal in slot 4. The V11 header
                            // names those slots by position.
                            threadRows.add(new String[] { tid, threadTCB, threadRSTCB, threadPriority, threadStatus, vpClass, threadName });
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getThreadCPUDetails() :: Unable to collect Thread CPU Details due to error : " + e.getMessage());
            e.printStackTrace();
        }

        // Reached even after an exception. The table keeps a header row and whatever rows were
        // parsed before the failure.
        if (headerColumns == null) {
            headerColumns = versionCode <= 1100 ? columnNames_ThreadCPUDetailsV11 : columnNames_ThreadCPUDetails;
        }
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, headerColumns);
        tabularNodeWeb.appendChild(row);

        for (String[] threadRowValues : threadRows) {
            Element threadRow = doc.createElement("Row");
            Util.addRowElement(doc, threadRow, threadRowValues);
            tabularNodeWeb.appendChild(threadRow);
        }
    }

    private void getSystemLoadDetails(Hashtable props) {
        String load1Min = "", load5Min = "", load15Min = "", users = "";
        try {
            String output = (String) props.get("informix.cmd.system.load.information");
            if (output != null && !output.isEmpty()) {
                String[] lines = output.split("\\r?\\n");
                for (String line : lines) {
                    // Example: "10:15:01 up 3 days,  4 users,  load average: 0.52, 0.48, 0.40"
                    // gives 0.52, 0.48, 0.40 and users "4". If several lines match, the last one
                    // wins.
                    if (!line.contains("up") || !line.contains("load average")) continue;
                    String[] parts = line.trim().split("load average:");
                    if (parts.length > 1) {
                        String[] loads = parts[1].trim().split(",");
                        if (loads.length >= 3) {
                            load1Min = loads[0].trim();
                            load5Min = loads[1].trim();
                            load15Min = loads[2].trim();

                            // A line reading "1 user" does not contain "users", so users stays
                            // "0". If no line matches at all, every value is "".
                            users = "0";
                            if (line.contains("users")) {
                                String[] userParts = line.split("users");
                                if (userParts.length > 0) {
                                    String[] tokens = userParts[0].trim().split("\\s+");
                                    if (tokens.length > 0) {
                                        users = tokens[tokens.length - 1];
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getSystemLoadDetails() :: Unable to collect System Load Details due to error : " + e.getMessage());
            e.printStackTrace();
        }

        rootNode.setAttribute("Load1Min", load1Min);
        rootNode.setAttribute("Load5Min", load5Min);
        rootNode.setAttribute("Load15Min", load15Min);
        rootNode.setAttribute("Users", users);
    }

    private void getDiskSpaceDetails(Hashtable props) {
        String output = (String) props.get("informix.cmd.disk.space.information");
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "DiskSpaceDetails");
        Element row = doc.createElement("Row");
        // The header is chosen from versionCode before parsing, not from the df header line
        // itself.
        Util.addRowElement(doc, row, versionCode <= 1100 ? columnNames_DiskSpaceDetailsV11 : columnNames_DiskSpaceDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        try {
            if (output != null && !output.isEmpty()) {
                String[] lines = output.split("\\r?\\n");
                boolean inDiskData = false;
                for (String line : lines) {
                    if (line.trim().startsWith("Filesystem") && (line.contains("Used") || line.contains("used"))) {
                        inDiskData = true;
                        continue;
                    }

                    if (inDiskData && line.trim().length() > 0 && !line.trim().startsWith("Filesystem")) {
                        String[] parts = line.trim().split("\\s+");
                        // Rows with fewer than 6 tokens are skipped. This includes a filesystem
                        // name containing spaces or wrapped onto its own line.
                        if (parts.length >= 6) {
                            String filesystem = parts[0];
                            String kbytes = parts[1];
                            String used = parts[2];
                            String available = parts[3];
                            // For example, "/dev/sda1 41152736 12345678 26697320 32% /" gives
                            // "32".
                            String usedPercent = parts[4].replace("%", "");
                            String mountPath = parts.length > 5 ? parts[5] : "";
                            // Overwritten for every row, so the root attribute holds the last
                            // listed filesystem.
                            rootNode.setAttribute("UsePer", usedPercent);
                            Element diskRow = doc.createElement("Row");
                            Util.addRowElement(doc, diskRow, new String[] { filesystem, kbytes, used, available, usedPercent, mountPath });
                            tabularNodeWeb.appendChild(diskRow);
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getDiskSpaceDetails() :: Unable to collect Disk Space Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getReplicationConfigDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "ReplicationConfigDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_ReplicationConfigDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        try {
            String output = (String) props.get("informix.cmd.replication.configuration");
            if (output != null && !output.isEmpty()) {
                String[] lines = output.split("\\r?\\n");

                String replicationType = "", replicationState = "", pairedServer = "", supportsProxyWrites = "";
                String drInterval = "", drTimeout = "", drauto = "", dridxauto = "", encryptHdr = "", backlog = "";
                String drlostfound = "";
                String lastDRCheckpointId = "", lastDRCheckpointPg = "";

                boolean parsedReplicationRow = false;

                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    String trimmedLine = line == null ? "" : line.trim();

                    // Parse replication row as header/value pair:
                    // "Type ...  State ... Paired server ..."
                    // values may appear on a shifted subsequent line.
                    if (!parsedReplicationRow && line.contains("Type") && line.contains("State") && line.contains("Paired server") && line.contains("Last DR CKPT")) {
                        // Blank lines after the header are skipped. Scanning stops at the first
                        // parameter line, so a header with no value row leaves the fields empty.
                        // Only the first non-blank value line is parsed. The outer loop does not
                        // skip the lines examined here, so they are still checked for parameters
                        // below.
                        int idx = i + 1;
                        while (idx < lines.length) {
                            String valueLine = lines[idx] == null ? "" : lines[idx];
                            String trimmedValueLine = valueLine.trim();
                            if (trimmedValueLine.isEmpty()) {
                                idx++;
                                continue;
                            }
                            if (trimmedValueLine.startsWith("DRINTERVAL") || trimmedValueLine.startsWith("DRTIMEOUT") || trimmedValueLine.startsWith("DRAUTO") || trimmedValueLine.startsWith("DRLOSTFOUND") || trimmedValueLine.startsWith("DRIDXAUTO") || trimmedValueLine.startsWith("ENCRYPT_HDR") || trimmedValueLine.startsWith("Backlog")) {
                                break;
                            }
                            // Columns are separated by two or more spaces, so single-space values
                            // such as "HDR Secondary" stay in one column.
                            String[] valueColumns = trimmedValueLine.split("\\s{2,}");
                            if (valueColumns.length >= 5) {
                                replicationType = valueColumns[0].trim();
                                replicationState = valueColumns[1].trim();
                                pairedServer = valueColumns[2].trim();
                                String lastDRRaw = valueColumns[3].trim();
                                supportsProxyWrites = valueColumns[4].trim();
                                if (!lastDRRaw.isEmpty()) {
                                    // The checkpoint is split once on "/". For example, "12 / 345"
                                    // gives id "12" and page "345". With no "/", the page is "".
                                    String[] ckptParts = lastDRRaw.split("\\s*/\\s*", 2);
                                    lastDRCheckpointId = ckptParts[0].trim();
                                    lastDRCheckpointPg = ckptParts.length > 1 ? ckptParts[1].trim() : "";
                                }
                            } else {
                                // Fallback for value lines that split into fewer than 5 columns.
                                // Each field is cut from the untrimmed value line at the character
                                // offset of its label in the header line, so values must start
                                // under their labels. An offset of -1 (label absent) or a value
                                // line shorter than the offset gives "". Math.min keeps substring
                                // ends inside the value line.
                                int colType = line.indexOf("Type");
                                int colState = line.indexOf("State");
                                int colPaired = line.indexOf("Paired");
                                int colLastDR = line.indexOf("Last DR");
                                int colSup = line.indexOf("Supports");

                                int vLen = valueLine.length();
                                replicationType = vLen > colType ? valueLine.substring(colType, Math.min(colState > 0 ? colState : vLen, vLen)).trim() : "";
                                replicationState = colState > 0 && vLen > colState ? valueLine.substring(colState, Math.min(colPaired > 0 ? colPaired : vLen, vLen)).trim() : "";
                                pairedServer = colPaired > 0 && vLen > colPaired ? valueLine.substring(colPaired, Math.min(colLastDR > 0 ? colLastDR : vLen, vLen)).trim() : "";

                                String lastDRRaw = colLastDR > 0 && vLen > colLastDR ? valueLine.substring(colLastDR, Math.min(colSup > colLastDR ? colSup : vLen, vLen)).trim() : "";
                                supportsProxyWrites = colSup > 0 && vLen > colSup ? valueLine.substring(colSup).trim() : "";

                                if (!lastDRRaw.isEmpty()) {
                                    String[] ckptParts = lastDRRaw.split("\\s*/\\s*", 2);
                                    lastDRCheckpointId = ckptParts[0].trim();
                                    lastDRCheckpointPg = ckptParts.length > 1 ? ckptParts[1].trim() : "";
                                }
                            }
                            parsedReplicationRow = true;
                            break;
                        }
                    }

                    // These checks run on every line, including the header and value lines. Each
                    // takes the last whitespace token, and a later matching line overwrites an
                    // earlier value.
                    if (line.contains("DRINTERVAL")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) drInterval = parts[parts.length - 1];
                    }
                    if (line.contains("DRTIMEOUT")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) drTimeout = parts[parts.length - 1];
                    }
                    if (line.contains("DRAUTO")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) drauto = parts[parts.length - 1];
                    }
                    if (line.contains("DRIDXAUTO")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) dridxauto = parts[parts.length - 1];
                    }
                    if (line.contains("ENCRYPT_HDR")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) encryptHdr = parts[parts.length - 1];
                    }
                    if (line.contains("Backlog")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 1) backlog = parts[parts.length - 1];
                    }
                    // DRLOSTFOUND keeps everything after the keyword rather than one token, and
                    // only counts when the line starts with it.
                    if (trimmedLine.startsWith("DRLOSTFOUND")) {
                        String[] parts = line.split("DRLOSTFOUND");
                        if (parts.length > 1) drlostfound = parts[1].trim();
                    }
                }
                // The checkpoint attributes are written whenever output exists. The table row
                // appears only if a replication type was parsed.
                rootNode.setAttribute("LastDRCheckpointId", lastDRCheckpointId);
                rootNode.setAttribute("LastDRCheckpointPg", lastDRCheckpointPg);
                if (!replicationType.isEmpty()) {
                    Element replRow = doc.createElement("Row");
                    Util.addRowElement(doc, replRow, new String[] { replicationType, replicationState, pairedServer, lastDRCheckpointId, lastDRCheckpointPg, supportsProxyWrites, drlostfound, drInterval, drTimeout, describeDRAutoValue(drauto), normalizeEnabledValue(dridxauto), normalizeEnabledValue(encryptHdr), backlog });
                    tabularNodeWeb.appendChild(replRow);
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getReplicationConfigDetails() :: Unable to collect Replication Config Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getRSSSecondaryDetails(Hashtable props) {
        try {
            String output = (String) props.get("informix.cmd.rs.secondary.information");
            if (output != null && !output.isEmpty()) {
                // Split on "\n" only. A trailing "\r" is removed by the trim on each value.
                String[] lines = output.split("\n");
                String localServerType = "Standard", indexPageLogging = "Disabled", rssServerCount = "0";

                for (String line : lines) {
                    if (line.contains("Local server type")) {
                        // Only the text between the first and second ":" is kept.
                        String[] parts = line.split(":");
                        if (parts.length > 1) localServerType = parts[1].trim();
                    }
                    if (line.contains("Index page logging")) {
                        String[] parts = line.split(":");
                        if (parts.length > 1) indexPageLogging = parts[1].trim();
                    }
                    if (line.contains("Number of RSS")) {
                        String[] parts = line.split(":");
                        if (parts.length > 1) rssServerCount = parts[1].trim();
                    }
                }

                // The defaults are written only when output is non-empty. Otherwise these
                // attributes are never set.
                rootNode.setAttribute("LocalServerType", localServerType);
                rootNode.setAttribute("IndexPageLoggingStatus", indexPageLogging);
                rootNode.setAttribute("RSSServerCount", rssServerCount);
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getRSSSecondaryDetails() :: Unable to collect RSS Secondary Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getAuditSystemConfigDetails(Hashtable props) {
        String adtmode = "";
        String adterr = "";
        String adtsize = "";
        String auditFile = "";
        String adtrows = "";
        String enabled = "";
        String dbsso = "";
        String dbsa = "";
        String auditPath = "";

        try {

            String[] lines = getCmdOutputLines(props, "informix.cmd.audit.configuration");
            if (lines.length > 0) {
                for (String line : lines) {
                    if (line.contains("ADTMODE")) {
                        String[] parts = line.split("=");
                        // Each value is the first whitespace token after the first "=", and text
                        // after a second "=" is dropped. ADTPATH keeps the whole remainder.
                        if (parts.length > 1) adtmode = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("ADTERR")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) adterr = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("ADTPATH")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) auditPath = parts[1].trim();
                    }
                    if (line.contains("ADTSIZE")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) adtsize = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("Audit file")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) auditFile = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("ADTROWS")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) adtrows = parts[1].trim().split("\\s")[0];
                    }

                    // Lines that also contain IDENTIFIER are excluded, so only the plain ENABLED
                    // setting is read.
                    if (line.contains("ENABLED") && !line.contains("IDENTIFIER")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) enabled = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("DBSSO")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) dbsso = parts[1].trim().split("\\s")[0];
                    }
                    if (line.contains("DBSA")) {
                        String[] parts = line.split("=");
                        if (parts.length > 1) dbsa = parts[1].trim().split("\\s")[0];
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getAuditSystemConfigDetails() :: Unable to collect Audit System Config Details due to error : " + e.getMessage());
            e.printStackTrace();
        }

        // Always written, as "" when the key is missing, the output is empty or parsing failed.
        rootNode.setAttribute("AuditPath", auditPath);
        rootNode.setAttribute("ADTMODE", adtmode);
        rootNode.setAttribute("ADTERR", adterr);
        rootNode.setAttribute("ADTSIZE", adtsize);
        rootNode.setAttribute("AuditFile", auditFile);
        rootNode.setAttribute("ADTROWS", adtrows);
        rootNode.setAttribute("AuditEnabled", normalizeEnabledValue(enabled));
        rootNode.setAttribute("DBSSO", dbsso);
        rootNode.setAttribute("DBSA", dbsa);
    }

}

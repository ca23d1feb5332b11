package com.calvodex.eum.informix.datacollection;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects Informix details into an XML tree under rootNode: configuration and counters become
 * attributes of rootNode, and parsed command output becomes TABULAR children holding a header Row
 * followed by data Rows. Every method writes through doc and rootNode, so both must be set before
 * any of them runs.
 */
public class InformixEUMDataCollector implements DataCollectorInterface {

    private Element rootNode;
    private Document doc;

    /**
     * Order must match the values written per row: six buffer tokens followed by the five summary
     * values, eleven in all.
     */
    private final String[] columnNames_PhysicalLoggingDetails = {
            "PhyBufferId", "PhyBufUsed", "PhyBufSize", "PhyNumPages", "PhyNumWrites",
            "PhyPagesPerIO", "PhyBegin", "PhySize", "PhyPos", "PhyUsed", "PhyUsedPercent"
    };

    /**
     * One name per token of an "L-" row, eight in all.
     */
    private final String[] columnNames_LogicalLoggingDetails = {
            "LogicalBufferId", "LogicalBufUsed", "LogicalBufSize", "LogicalNumRecs",
            "LogicalNumPages", "LogicalNumWrites", "LogicalRecsPerPage", "LogicalPagesPerIO"
    };

    private final String[] columnNames_LogicalLoggingSubsystem = {
            "Subsystem", "SubSystemNumRecs", "LogSpaceUsed"
    };

    /**
     * Order matches the nine values built per session row.
     */
    private final String[] columnNames_SQLSessionDetails = {
            "SessId", "SQLStmtType", "CurrentDatabase", "IsoLevel", "LockMode",
            "SqlErr", "IsamErr", "FEVersion", "ExplainMode"
    };

    private void getConfigDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // Grouping by cf_name with MIN yields one row per parameter, so each attribute below
            // is set once.
            qry = "SELECT DISTINCT cf_name, MIN(cf_effective) AS cf_effective FROM sysmaster:sysconfig"
                    + " WHERE cf_name IN ("
                    + "'SERVERNUM','MSGPATH','LOGFILES','LOGSIZE','PHYSFILE',"
                    + "'TAPEDEV','LTAPEDEV','BAR_ACT_LOG','ROOTPATH','ROOTSIZE',"
                    + "'DBSPACETEMP','SHMTOTAL','DRAUTO','DRINTERVAL','DRTIMEOUT','DIAGLOG'"
                    + ") GROUP BY cf_name ORDER BY cf_name";

            rs = stmt.executeQuery(qry);

            while (rs.next()) {
                // Lower-casing makes the match independent of case; the default branch writes any
                // other name lower-cased but untrimmed, with its raw value.
                String cfName = rs.getString("cf_name").toLowerCase();
                String cfValue = rs.getString("cf_effective");

                switch (cfName.trim()) {
                    case "servernum":
                        rootNode.setAttribute("ServerNumber", cfValue.trim());
                        break;
                    case "msgpath":
                        rootNode.setAttribute("MessagePath", cfValue.trim());
                        break;
                    case "logfiles":
                        rootNode.setAttribute("LogFiles", cfValue.trim());
                        break;
                    case "logsize":
                        // Integer division truncates, e.g. 10240 gives "10" and 1500 gives "1". A
                        // non-numeric value throws NumberFormatException, which the SQLException
                        // handler below does not catch.
                        rootNode.setAttribute("LogicalLogSize", "" + Integer.parseInt(cfValue.trim()) / 1024);
                        break;
                    case "physfile":
                        rootNode.setAttribute("PhysicalLogSize", "" + Integer.parseInt(cfValue.trim()) / 1024);
                        break;
                    case "tapedev":
                        rootNode.setAttribute("TapeDevice", cfValue.trim());
                        break;
                    case "ltapedev":
                        rootNode.setAttribute("LogTapeDevice", cfValue.trim());
                        break;
                    case "bar_act_log":
                        rootNode.setAttribute("BarActPath", cfValue.trim());
                        break;
                    case "rootpath":
                        rootNode.setAttribute("RootPath", cfValue.trim());
                        break;
                    case "rootsize":
                        rootNode.setAttribute("RootSize", "" + Integer.parseInt(cfValue.trim()) / 1024);
                        break;
                    case "dbspacetemp":
                        rootNode.setAttribute("TempDBSpace", cfValue.trim());
                        break;
                    case "shmtotal":
                        rootNode.setAttribute("SharedMemSize", cfValue.trim());
                        break;
                    case "drauto":
                        rootNode.setAttribute("AutoRecovery", cfValue.trim());
                        break;
                    case "drinterval":
                        rootNode.setAttribute("HDADBInterval", cfValue.trim());
                        break;
                    case "drtimeout":
                        rootNode.setAttribute("HDATimeout", cfValue.trim());
                        break;
                    case "diaglog":
                        rootNode.setAttribute("DiagLogPath", cfValue.trim());
                        break;
                    default:
                        rootNode.setAttribute(cfName, cfValue);
                        break;
                }
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getConfigDetails() :: Unable to collect Configuration Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The result set is closed before its statement; a failure while closing is only
            // printed.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void getRuntimePerformanceCounters(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            qry = "SELECT name, value FROM sysprofile WHERE name IN ("
                    + "'buffwts','bufreads','bufwrites','chunkwrites',"
                    + "'deadlks','dskreads','dskwrites','pagreads','pagwrites',"
                    + "'plgpagewrites','plgwrites','llgpagewrites','llgwrites',"
                    + "'seqscans','totalsorts'"
                    + ") ORDER BY name";

            rs = stmt.executeQuery(qry);

            while (rs.next()) {
                // Names are matched without regard to case, and names not listed below are
                // ignored.
                String name = rs.getString("name").toLowerCase();
                String value = rs.getString("value");
                switch (name.trim()) {
                    case "buffwts":
                        rootNode.setAttribute("BufferWaits", value.trim());
                        break;
                    case "bufreads":
                        rootNode.setAttribute("BufferReads", value.trim());
                        break;
                    case "bufwrites":
                        rootNode.setAttribute("BufferWrites", value.trim());
                        break;
                    case "chunkwrites":
                        rootNode.setAttribute("ChunkWrites", value.trim());
                        break;
                    case "deadlks":
                        rootNode.setAttribute("DeadLock", value.trim());
                        break;
                    case "dskreads":
                        rootNode.setAttribute("DiskReads", value.trim());
                        break;
                    case "dskwrites":
                        rootNode.setAttribute("DiskWrites", value.trim());
                        break;
                    case "pagreads":
                        rootNode.setAttribute("PageRead", value.trim());
                        break;
                    case "pagwrites":
                        rootNode.setAttribute("PageWrite", value.trim());
                        break;
                    case "plgpagewrites":
                        rootNode.setAttribute("PlgPageWrites", value.trim());
                        break;
                    case "plgwrites":
                        rootNode.setAttribute("PlgWrites", value.trim());
                        break;
                    case "llgwrites":
                        rootNode.setAttribute("LlgWrites", value.trim());
                        break;
                    case "llgpagewrites":
                        rootNode.setAttribute("LlgPageWrites", value.trim());
                        break;
                    case "seqscans":
                        rootNode.setAttribute("SeqScans", value.trim());
                        break;
                    case "totalsorts":
                        rootNode.setAttribute("TotalSorts", value.trim());
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getRuntimePerformanceCounters() :: Unable to collect Runtime Performance Counters Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void getPhysicalLoggingDetails(Hashtable props) {
        // The table and its header row are attached to rootNode before parsing, so any failure
        // below still leaves a header-only table in the document.
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "PhysicalLoggingDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_PhysicalLoggingDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            String[] lines = getCmdOutputLines(props, "informix.cmd.physical.logical.log.information");

            // Parses the "Physical Logging" section: buffer rows starting with "P-",
            // and the line following the "phybegin" header holding the summary values.
            if (lines.length > 0) {
                boolean inPhysicalLogging = false;
                List<String[]> physicalBufferRows = new ArrayList<>();
                String phyBegin = "";
                String phySize = "";
                String phyPos = "";
                String phyUsed = "";
                String phyUsedPercent = "";

                for (int i = 0; i < lines.length; i++) {
                    // Null entries are treated as blank lines and skipped.
                    String line = lines[i] == null ? "" : lines[i].trim();

                    // Section headers must match exactly after trimming, with the same case.
                    if (line.equals("Physical Logging")) {
                        inPhysicalLogging = true;
                        continue;
                    }

                    // The next section header ends the physical logging block
                    if (line.equals("Logical Logging")) {
                        inPhysicalLogging = false;
                        continue;
                    }

                    if (!inPhysicalLogging || line.isEmpty()) {
                        continue;
                    }

                    // The header match ignores case. The summary line after it is visited again on
                    // the next pass but only becomes a buffer row if it starts with "P-".
                    if (line.toLowerCase().startsWith("phybegin")) {
                        // Next line contains the summary values
                        if (i + 1 < lines.length) {
                            String summaryLine = lines[i + 1] == null ? "" : lines[i + 1].trim();
                            String[] summaryParts = summaryLine.split("\\s+");
                            // With fewer than five tokens the summary fields keep their
                            // empty-string defaults.
                            if (summaryParts.length >= 5) {
                                phyBegin = summaryParts[0];
                                phySize = summaryParts[1];
                                phyPos = summaryParts[2];
                                phyUsed = summaryParts[3];
                                phyUsedPercent = summaryParts[4];
                            }
                        }
                        continue;
                    }

                    if (line.startsWith("Buffer")) {
                        continue;
                    }

                    // Physical buffer rows start with "P-"
                    String[] parts = line.split("\\s+");
                    // The first six tokens are kept and any extra tokens are ignored; shorter
                    // lines are skipped.
                    if (parts.length >= 6 && parts[0].startsWith("P-")) {
                        physicalBufferRows.add(new String[]{
                                parts[0],
                                parts[1],
                                parts[2],
                                parts[3],
                                parts[4],
                                parts[5]
                        });
                    }
                }

                // Buffer rows are collected first and written after the scan so the summary values
                // apply to every row whichever order the two appear in; each row repeats the same
                // five summary values, and if several summary lines appear the last one wins.
                for (String[] baseRow : physicalBufferRows) {
                    Element physicalLogRow = doc.createElement("Row");

                    Util.addRowElement(doc, physicalLogRow, new String[]{
                            baseRow[0],
                            baseRow[1],
                            baseRow[2],
                            baseRow[3],
                            baseRow[4],
                            baseRow[5],
                            phyBegin,
                            phySize,
                            phyPos,
                            phyUsed,
                            phyUsedPercent
                    });

                    tabularNodeWeb.appendChild(physicalLogRow);
                }

            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getPhysicalLoggingDetails() :: Unable to collect Physical Logging Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getLogicalLoggingDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "LogicalLoggingDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_LogicalLoggingDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            // All three logging methods parse the same command output, each picking out its own
            // section.
            String[] lines = getCmdOutputLines(props, "informix.cmd.physical.logical.log.information");

            // Parses the log buffer rows (starting with "L-") of the "Logical Logging" section
            if (lines.length > 0) {
                boolean inLogicalLogging = false;

                for (String rawLine : lines) {
                    String line = rawLine == null ? "" : rawLine.trim();

                    if (line.equals("Logical Logging")) {
                        inLogicalLogging = true;
                        continue;
                    }

                    if (!inLogicalLogging || line.isEmpty() || line.startsWith("Buffer")) {
                        continue;
                    }

                    // Any of these lines closes the section so that subsystem and later rows are
                    // not read as log buffer rows; a later "Logical Logging" line reopens it.
                    if (line.toLowerCase().startsWith("address") || line.toLowerCase().startsWith("drinterval") || line.toLowerCase().startsWith("data replication") || line.startsWith("Subsystem")) {
                        inLogicalLogging = false;
                        continue;
                    }

                    if (!line.startsWith("L-")) {
                        continue;
                    }

                    String[] parts = line.split("\\s+");
                    // Only rows with at least eight tokens are written, using the first eight.
                    if (parts.length >= 8) {
                        Element logicalLogRow = doc.createElement("Row");

                        Util.addRowElement(doc, logicalLogRow, new String[]{
                                parts[0],
                                parts[1],
                                parts[2],
                                parts[3],
                                parts[4],
                                parts[5],
                                parts[6],
                                parts[7]
                        });

                        tabularNodeWeb.appendChild(logicalLogRow);
                    }
                }

            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getLogicalLoggingDetails() :: Unable to collect Logical Logging Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getLogicalLoggingSubsystem(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "LogicalLoggingSubsystem");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_LogicalLoggingSubsystem);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            String[] lines = getCmdOutputLines(props, "informix.cmd.physical.logical.log.information");

            // Parses the rows following the "Subsystem" header until an "address" line
            if (lines.length > 0) {
                boolean inSubsystemBlock = false;

                for (String rawLine : lines) {
                    String line = rawLine == null ? "" : rawLine.trim();

                    // Every line starting with "Subsystem" opens or reopens the block; blank, "L-"
                    // and "Buffer" lines are skipped inside it, and only an "address" line closes
                    // it.
                    if (line.startsWith("Subsystem")) {
                        inSubsystemBlock = true;
                        continue;
                    }

                    if (!inSubsystemBlock) {
                        continue;
                    }

                    if (line.isEmpty() || line.toLowerCase().startsWith("address") || line.startsWith("L-") || line.startsWith("Buffer")) {
                        if (line.toLowerCase().startsWith("address")) {
                            inSubsystemBlock = false;
                        }
                        continue;
                    }

                    String[] subParts = line.split("\\s+");
                    // The first three tokens are taken; shorter lines are skipped.
                    if (subParts.length >= 3) {
                        Element subsysRow = doc.createElement("Row");
                        Util.addRowElement(doc, subsysRow, new String[]{
                                subParts[0],
                                subParts[1],
                                subParts[2]
                        });
                        tabularNodeWeb.appendChild(subsysRow);
                    }
                }
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getLogicalLoggingSubsystem() :: Unable to collect Logical Logging Subsystem Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getCheckpointPerformanceMetrics(Hashtable props) {
        try {
            String output = (String) props.get("informix.cmd.checkpoint.history");

            String maxPlogPerSec = "";
            String maxLlogPerSec = "";
            String maxDskflushTime = "";
            String avgDskflushPerSec = "";
            String avgDirtyPerSec = "";
            String blockedTime = "";

            if (output != null && !output.isEmpty()) {
                // Both LF and CRLF line endings are split.
                String[] lines = output.split("\\r?\\n");

                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i] == null ? "" : lines[i].trim();
                    // Only the first "Max Plog" block is used; the outer break below stops the
                    // scan after it.
                    if (!line.startsWith("Max Plog")) {
                        continue;
                    }

                    // The first line after the "Max Plog" header that is not a header line holds the metrics
                    for (int j = i + 1; j < lines.length; j++) {
                        String metricsLine = lines[j] == null ? "" : lines[j].trim();
                        if (metricsLine.isEmpty() || metricsLine.startsWith("pages/sec") || metricsLine.startsWith("Time")) {
                            continue;
                        }

                        String[] metrics = metricsLine.split("\\s+");
                        // If the first non-header line after the block has fewer than six tokens,
                        // the search still stops and all six values stay empty.
                        if (metrics.length >= 6) {
                            maxPlogPerSec = metrics[0];
                            maxLlogPerSec = metrics[1];
                            maxDskflushTime = metrics[2];
                            avgDskflushPerSec = metrics[3];
                            avgDirtyPerSec = metrics[4];
                            blockedTime = metrics[5];
                        }

                        break;
                    }

                    break;
                }
            }

            // All six attributes are always written, as empty strings when the output is missing
            // or no metrics line is found, so the set of attributes stays the same.
            rootNode.setAttribute("MaxPlogPagesPerSec", maxPlogPerSec);
            rootNode.setAttribute("MaxLlogPagesPerSec", maxLlogPerSec);
            rootNode.setAttribute("MaxDskflushTime", maxDskflushTime);
            rootNode.setAttribute("AvgDskflushPagesPerSec", avgDskflushPerSec);
            rootNode.setAttribute("AvgDirtyPagesPerSec", avgDirtyPerSec);
            rootNode.setAttribute("BlockedTime", blockedTime);

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getCheckpointPerformanceMetrics() :: Unable to collect Checkpoint Performance Metrics due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void getCheckpointHistoryDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "CheckpointHistoryDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_CheckpointHistoryDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            String output = (String) props.get("informix.cmd.checkpoint.history");
            // Returning here still leaves the TABULAR node with its header row attached, so
            // missing output yields a header-only table.
            if (output == null || output.isEmpty()) {
                return;
            }

            String[] lines = output.split("\\r?\\n");

            for (String rawLine : lines) {
                String line = rawLine == null ? "" : rawLine.trim();
                if (!isCheckpointHistoryRow(line)) {
                    continue;
                }

                String[] parts = line.split("\\s+");
                // Rows with fewer than 17 tokens are dropped; tokens past the 17th are ignored, so
                // the column count must stay in step with the checkpoint history column names.
                if (parts.length >= 17) {
                    Element checkpointRow = doc.createElement("Row");
                    Util.addRowElement(doc, checkpointRow, new String[]{
                            parts[0],
                            parts[1],
                            parts[2],
                            parts[3],
                            parts[4],
                            parts[5],
                            parts[6],
                            parts[7],
                            parts[8],
                            parts[9],
                            parts[10],
                            parts[11],
                            parts[12],
                            parts[13],
                            parts[14],
                            parts[15],
                            parts[16]
                    });
                    tabularNodeWeb.appendChild(checkpointRow);
                }
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getCheckpointHistoryDetails() :: Unable to collect Checkpoint History Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isCheckpointHistoryRow(String line) {
        // The whole trimmed line must be an integer, a hh:mm:ss time, two more non-blank tokens
        // and anything after, e.g. "5 10:15:02 X Y ..." matches while header lines starting with
        // letters do not.
        return !line.isEmpty() && line.matches("^\\d+\\s+\\d{2}:\\d{2}:\\d{2}\\s+\\S+\\s+\\S+.*");
    }

    private void getSQLSessionDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "SQLSessionDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_SQLSessionDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        // The column positions of "Stmt" and "Database" in the second header line
        // are used to cut the session id and statement type out of each data row.
        try {
            String output = (String) props.get("informix.cmd.sql.session.information");
            if (output == null || output.isEmpty()) {
                return;
            }

            String[] lines = output.split("\\r?\\n");
            int colStmt = -1, colDb = -1;
            boolean firstHeaderSeen = false, secondHeaderSeen = false;

            for (String line : lines) {
                String trimmed = line.trim();

                // The second header is only accepted after the first, and each header is taken
                // only once, so later lines mentioning "Stmt" or "Database" are not mistaken for
                // headers.
                if (!firstHeaderSeen && trimmed.startsWith("Sess") && trimmed.contains("SQL")) {
                    firstHeaderSeen = true;
                    continue;
                }

                if (firstHeaderSeen && !secondHeaderSeen && trimmed.contains("Stmt") && trimmed.contains("Database")) {
                    // Offsets come from the untrimmed line so they line up with the untrimmed data
                    // rows sliced below; taking them from the trimmed text would shift every cut
                    // by the leading indent.
                    colStmt = line.indexOf("Stmt");
                    colDb = line.indexOf("Database");
                    secondHeaderSeen = true;
                    continue;
                }

                // Only lines starting with a digit after both headers count as session rows, which
                // skips blank lines, separators and any trailing text.
                if (secondHeaderSeen && !trimmed.isEmpty() && Character.isDigit(trimmed.charAt(0))) {
                    // When the "Stmt" header starts after column 0, the session id is everything
                    // left of it, so a row like "42        SELECT   stores ..." with colStmt = 10
                    // gives "42"; Math.min keeps substring in range for rows shorter than the
                    // header. Otherwise the first whitespace token is used.
                    String sessId = colStmt > 0 ? line.substring(0, Math.min(colStmt, line.length())).trim() : trimmed.split("\\s+")[0];
                    // The statement type is cut only when "Database" lies to the right of "Stmt";
                    // otherwise it is left empty rather than sliced with a negative span.
                    String stmtType = (colStmt >= 0 && colDb > colStmt) ? line.substring(colStmt, Math.min(colDb, line.length())).trim() : "";
                    // Everything from the "Database" column on is tokenised; a row that ends
                    // before that column gives an empty string, which splits into one token, so
                    // the row is dropped by the length check.
                    String rest = (colDb >= 0 && line.length() > colDb) ? line.substring(colDb).trim() : "";
                    String[] p = rest.split("\\s+");
                    if (p.length >= 7) {
                        String currentDb = p[0];
                        String isoLevel = expandIsoLevel(p[1]);
                        // With eight or more tokens the lock mode spans two tokens
                        String lockMode, sqlErr, isamErr, feVersion, explainMode;
                        // Seven tokens map one to one; with eight or more, tokens beyond the
                        // eighth are ignored, and rows with fewer than seven are skipped entirely.
                        if (p.length >= 8) {
                            lockMode = p[2] + " " + p[3];
                            sqlErr = p[4];
                            isamErr = p[5];
                            feVersion = p[6];
                            explainMode = p[7];
                        } else {
                            lockMode = p[2];
                            sqlErr = p[3];
                            isamErr = p[4];
                            feVersion = p[5];
                            explainMode = p[6];
                        }

                        Element sqlSessionRow = doc.createElement("Row");
                        Util.addRowElement(doc, sqlSessionRow, new String[]{
                            sessId, stmtType, currentDb, isoLevel, lockMode, sqlErr, isamErr, feVersion, explainMode
                        });
                        tabularNodeWeb.appendChild(sqlSessionRow);
                    }
                }
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getSQLSessionDetails() :: Unable to collect SQL Session Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }
}

package com.calvodex.eum.informix.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds Informix monitoring tables as TABULAR elements under rootNode in doc. Both fields are
 * used without checks, so they must be set before any get...Details method runs.
 */
public class InformixEUMDataCollector implements DataCollectorInterface {

    private Element rootNode;
    private Document doc;

    /**
     * Column order here must match the value array built for each data row. The V11 variants put
     * Id before Key, and their rows are built in the same order.
     */
    private final String[] columnNames_SharedMemoryDetails = { "SharedMemoryKey", "SharedMemoryId", "SharedMemoryOwner",
            "SharedMemoryPerms", "SharedMemoryBytes", "SharedMemoryNattch", "SharedMemoryStatus" };

    private final String[] columnNames_SharedMemoryDetailsV11 = { "SharedMemoryId", "SharedMemoryKey",
            "SharedMemoryPerms", "SharedMemoryOwner", "SharedMemoryGroup" };

    private final String[] columnNames_SemaphoreDetails = { "SemaphoreKey", "SemaphoreId", "SemaphoreOwner",
            "SemaphorePerms", "SemaphoreNsems" };

    private final String[] columnNames_SemaphoreDetailsV11 = { "SemaphoreId", "SemaphoreKey", "SemaphorePerms",
            "SemaphoreOwner", "SemaphoreGroup" };

    private final String[] columnNames_HDADetails = { "Type", "State", "Name", "Interval", "Timeout", "Directory",
            "AutoFailover", "AutoIndexRebuild" };

    private final String[] columnNames_BackupDetails = { "ActionId", "ActionType", "ObjectId", "ActionStatus",
            "ActionStart", "ActionEnd", "Duration" };

    private final String[] columnNames_CPUDetails = { "VirtualProcessorId", "Type", "UserCPUTime", "SystemCPUTime" };

    private final String[] columnNames_ScanSortingDetails = { "SessionId", "SeqScan", "TotalSort", "DiskSorts",
            "MaxDiskSpace", "DiskSortRatio" };

    /**
     * Layouts are chosen with versionCode <= 1100, so the unset value -1 also selects the V11
     * layouts.
     */
    private int versionCode = -1;

    //Get Shared Memory details
    private void getSharedMemoryDetails(Hashtable props) {
        // A null props or a missing key still yields a table, holding only the header row.
        String SMOutput = props == null ? null : (String) props.get("informix.cmd.ipc.shared.memory");
        //processing the output and storing in to table format
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "SharedMemoryDetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, versionCode <= 1100 ? columnNames_SharedMemoryDetailsV11 : columnNames_SharedMemoryDetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        // The table is attached before parsing, so a parse error keeps the header and any rows
        // appended so far.
        try {
            if (SMOutput != null && !SMOutput.isEmpty()) {
                String[] lines = SMOutput.split("\\r?\\n");
                // Default column positions for "Key Id Owner Perms Bytes Nattch Status"
                int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iBytes = 4, iNattch = 5, iStatus = 6, iGroup = -1;
                // Every line is skipped until the first header line appears. If the output has no
                // such header, no data rows are produced.
                boolean headerFound = false;
                for (String rawLine : lines) {
                    String line = sanitizeIPCLine(rawLine);
                    // Lines starting with "--" are separators and never become rows.
                    if (line.isEmpty() || line.startsWith("--")) continue;
                    if (!headerFound) {
                        // Locale.ENGLISH keeps "SHMID" lowering to "shmid" under locales with
                        // special casing rules, such as Turkish.
                        String lower = line.toLowerCase(Locale.ENGLISH);
                        if (lower.startsWith("key") && lower.contains("shmid")) {
                            // Header tokens override the default positions. A column the header
                            // does not name keeps its default index, and group stays -1 (absent)
                            // unless named.
                            String[] h = lower.split("\\s+");
                            for (int i = 0; i < h.length; i++) {
                                if ("key".equals(h[i])) iKey = i;
                                else if ("shmid".equals(h[i])) iId = i;
                                else if ("owner".equals(h[i])) iOwner = i;
                                else if ("perms".equals(h[i]) || "mode".equals(h[i])) iPerms = i;
                                else if (h[i].contains("bytes") || h[i].contains("segsz")) iBytes = i;
                                else if (h[i].contains("nattch") || h[i].contains("nattach")) iNattch = i;
                                else if ("status".equals(h[i])) iStatus = i;
                                else if ("group".equals(h[i])) iGroup = i;
                            }
                            // Only the first matching header sets positions. Later lines are all
                            // parsed as data.
                            headerFound = true;
                        }
                        // The header line itself, and any lines before it, never become rows.
                        continue;
                    }
                    String[] t = line.split("\\s+");
                    rowElement = doc.createElement("Row");
                    if (versionCode <= 1100) {
                        // With default positions, need is max(3,2,1,0)+1 = 4 tokens. Group is
                        // optional and filled with "" when missing.
                        int need = Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))) + 1;
                        if (t.length < need) continue;
                        String ipcGroup = (iGroup >= 0 && t.length > iGroup) ? t[iGroup] : "";
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iId], t[iKey], t[iPerms], t[iOwner], ipcGroup });
                    } else {
                        // With default positions, need is 6 tokens (indices up to Nattch 5).
                        // Status is not required.
                        int need = Math.max(iNattch, Math.max(iBytes, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))))) + 1;
                        // In this layout only rows whose key starts with "0x" are kept. Short
                        // lines are dropped rather than indexed out of range.
                        if (t.length < need || !t[iKey].startsWith("0x")) continue;
                        // Rejoin any trailing status tokens
                        String ipcStatus = "";
                        // Status can span several whitespace-separated words, so all tokens from
                        // iStatus to the end are rejoined. For example, tokens "dest" and "locked"
                        // become "dest locked". Runs of whitespace collapse to one space, and a
                        // missing status becomes "".
                        if (t.length > iStatus) {
                            StringBuilder sb = new StringBuilder();
                            for (int si = iStatus; si < t.length; si++) {
                                if (sb.length() > 0) sb.append(' ');
                                sb.append(t[si]);
                            }
                            ipcStatus = sb.toString();
                        }
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iKey], t[iId], t[iOwner], t[iPerms], t[iBytes], t[iNattch], ipcStatus });
                    }
                    // Only rows that pass the token checks are attached. Rows skipped by continue
                    // are never added.
                    tabularNodeWeb.appendChild(rowElement);
                }
            }
        } catch (Exception e) {
            // Any exception stops parsing at the current line. Rows already appended stay in the
            // table.
            EUMLog.log("InformixEUMDataCollector :: getSharedMemoryDetails() :: Unable to parse Shared Memory Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    //Get Semaphore Details
    private void getSemaphoreDetails(Hashtable props) {
        // Same contract as shared memory: a null props or missing key gives a header-only table.
        String semOutput = props == null ? null : (String) props.get("informix.cmd.ipc.semaphores");
        //processing the output and storing in to table format
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "SemaphoreDetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, versionCode <= 1100 ? columnNames_SemaphoreDetailsV11 : columnNames_SemaphoreDetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        try {
            if (semOutput != null && !semOutput.isEmpty()) {
                String[] lines = semOutput.split("\\r?\\n");
                // Default positions assume "Key Id Owner Perms Nsems". A header line containing
                // "semid" overrides them.
                int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iNsems = 4, iGroup = -1;
                boolean headerFound = false;
                for (String rawLine : lines) {
                    String line = sanitizeIPCLine(rawLine);
                    if (line.isEmpty() || line.startsWith("--")) continue;
                    if (!headerFound) {
                        String lower = line.toLowerCase(Locale.ENGLISH);
                        // Lowercasing with Locale.ENGLISH keeps "SEMID" matching "semid"
                        // regardless of the default locale.
                        if (lower.startsWith("key") && lower.contains("semid")) {
                            String[] h = lower.split("\\s+");
                            for (int i = 0; i < h.length; i++) {
                                if ("key".equals(h[i])) iKey = i;
                                else if ("semid".equals(h[i])) iId = i;
                                else if ("owner".equals(h[i])) iOwner = i;
                                else if ("perms".equals(h[i]) || "mode".equals(h[i])) iPerms = i;
                                else if (h[i].contains("nsem")) iNsems = i;
                                else if ("group".equals(h[i])) iGroup = i;
                            }
                            headerFound = true;
                        }
                        continue;
                    }
                    String[] t = line.split("\\s+");
                    rowElement = doc.createElement("Row");
                    if (versionCode <= 1100) {
                        int need = Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))) + 1;
                        // Default positions need 4 tokens. Group is optional and filled with ""
                        // when absent.
                        if (t.length < need) continue;
                        String ipcGroup = (iGroup >= 0 && t.length > iGroup) ? t[iGroup] : "";
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iId], t[iKey], t[iPerms], t[iOwner], ipcGroup });
                    } else {
                        // Default positions need 5 tokens (up to Nsems at index 4).
                        int need = Math.max(iNsems, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey)))) + 1;
                        // Non-hex keys and short lines are dropped, which keeps indexing within
                        // bounds.
                        if (t.length < need || !t[iKey].startsWith("0x")) continue;
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iKey], t[iId], t[iOwner], t[iPerms], t[iNsems] });
                    }
                    tabularNodeWeb.appendChild(rowElement);
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getSemaphoreDetails() :: Unable to parse Semaphore Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    //Get HDA Details
    private void getHDADetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        //processing the output and storing in to table format
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "HDADetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, columnNames_HDADetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        try {
            // Only SQLException is caught. A null conn throws NullPointerException to the caller
            // after the header-only table has already been attached.
            stmt = conn.createStatement();
            // Rows with a null or empty name are excluded, so unnamed entries never appear.
            qry = "SELECT * FROM sysmaster:sysdri WHERE name IS NOT NULL AND name <> ''";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String type = rs.getString("type");
                String state = rs.getString("state");
                String name = rs.getString("name");
                String interval = rs.getString("intvl");
                String timeout = rs.getString("timeout");
                // The lostfound column is what the Directory column reports.
                String directory = rs.getString("lostfound");
                String autoFailover = rs.getString("drauto");
                String autoIndexRebuild = rs.getString("dridxauto");
                Element hdaDetailsRowElement = doc.createElement("Row");
                Util.addRowElement(doc, hdaDetailsRowElement, new String[]{type, state, name, interval, timeout, directory, autoFailover, autoIndexRebuild});
                tabularNodeWeb.appendChild(hdaDetailsRowElement);
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getHDADetails() :: Unable to collect HDA Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            // This runs whether the query succeeded or not. The result set is closed before its
            // statement.
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    //Get Backup Details
    private void getBackupDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "BackupDetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, columnNames_BackupDetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            // Returns at most 1000 actions started within the last day, newest first. Actions
            // still running (act_end null) have their duration measured up to CURRENT.
            qry = "SELECT FIRST 1000 act_aid, act_type, act_oid, act_status, act_start, act_end, (NVL(act_end, CURRENT) - act_start) AS duration_seconds FROM sysutils:bar_action WHERE act_start >= CURRENT - INTERVAL (1) DAY TO DAY ORDER BY act_start DESC";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String actionId = rs.getString("act_aid");
                String actionType = rs.getString("act_type");
                String objectId = rs.getString("act_oid");
                String actionStatus = rs.getString("act_status");
                String actionStart = rs.getString("act_start");
                String actionEnd = rs.getString("act_end");
                // The value is read with getString, so it is passed on in the driver's text form.
                String durationSeconds = rs.getString("duration_seconds");
                Element backupDetailsRowElement = doc.createElement("Row");
                Util.addRowElement(doc, backupDetailsRowElement, new String[]{actionId, actionType, objectId, actionStatus, actionStart, actionEnd, durationSeconds});
                tabularNodeWeb.appendChild(backupDetailsRowElement);
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getBackupDetails() :: Unable to collect Backup Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    //Get CPU Details
    private void getCPUDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        //processing the output and storing in to table format
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "CPUDetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, columnNames_CPUDetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            // The division by 1000000.0 is decimal, so fractional values survive. For example,
            // 2500000 becomes 2.5, and ROUND keeps two decimals. The table name is unqualified, so
            // it resolves in the connection's current database.
            qry = "SELECT FIRST 1000 vpid, class, ROUND(usercpu / 1000000.0, 2) AS usercpu_seconds, ROUND(syscpu / 1000000.0, 2) AS syscpu_seconds FROM sysvpprof ORDER BY class, vpid";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String vpid = rs.getString("vpid");
                String classType = rs.getString("class");
                String userCpuSeconds = rs.getString("usercpu_seconds");
                String sysCpuSeconds = rs.getString("syscpu_seconds");
                Element cpuDetailsRowElement = doc.createElement("Row");
                Util.addRowElement(doc, cpuDetailsRowElement, new String[]{vpid, classType, userCpuSeconds, sysCpuSeconds});
                tabularNodeWeb.appendChild(cpuDetailsRowElement);
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getCPUDetails() :: Unable to collect CPU Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    //Get Scan and Sorting Details
    private void getScanSortingDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        //processing the output and storing in to table format
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "ScanSortingDetails");
        Element rowElement = doc.createElement("Row");
        //adding row header
        Util.addRowElement(doc, rowElement, columnNames_ScanSortingDetails);
        //appending row header to the TABULAR node
        tabularNodeWeb.appendChild(rowElement);
        //appending TABULAR node to the root node
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            // NULLIF turns a zero total_sorts into NULL, which makes the ratio NULL instead of a
            // division-by-zero error. For example, dsksorts 3 with total_sorts 12 gives 25.00.
            // Only sessions with some scan or sort activity are returned, up to 1000 rows.
            qry = "SELECT FIRST 1000 sid, seqscans, total_sorts, dsksorts, max_sortdiskspace, ROUND(dsksorts * 100.0 / NULLIF(total_sorts, 0), 2) AS disk_sort_ratio FROM sysmaster:syssesprof WHERE seqscans > 0 OR total_sorts > 0 OR dsksorts > 0 ORDER BY seqscans DESC, dsksorts DESC, max_sortdiskspace DESC";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String sessionId = rs.getString("sid");
                String seqScans = rs.getString("seqscans");
                String totalSorts = rs.getString("total_sorts");
                String diskSorts = rs.getString("dsksorts");
                String maxSortDiskSpace = rs.getString("max_sortdiskspace");
                // The ratio is null for sessions that scanned but never sorted.
                String diskSortRatio = rs.getString("disk_sort_ratio");
                Element scanSorDetailsRowElement = doc.createElement("Row");
                Util.addRowElement(doc, scanSorDetailsRowElement, new String[]{sessionId, seqScans, totalSorts, diskSorts, maxSortDiskSpace, diskSortRatio});
                tabularNodeWeb.appendChild(scanSorDetailsRowElement);
            }
        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getScanSortingDetails() :: Unable to collect Scan and Sorting Details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}

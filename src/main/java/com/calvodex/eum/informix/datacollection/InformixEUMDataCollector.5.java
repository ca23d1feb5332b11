package com.calvodex.eum.informix.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each section appends a TABULAR element to rootNode, with the header row first, then at most 1000
 * data rows. doc and rootNode must be set before any section runs.
 */
public class InformixEUMDataCollector implements DataCollectorInterface {

    private Element rootNode;
    
	private Document doc;
    
    // Runtime Details
    private final String[] columnNames_RuntimeDetails = {
    		"SessionId", "ReadOp", "WriteOp", "ReWriteOp", "DeleteOp", 
    		"BufReads", "BufWrites", "PageReads", "PageWrites", "BufCacheHit"
    };
    
    // Lock Details
    private final String[] columnNames_LockDetailsSQL = {
    	"SessionId", "RowId", "ProcessId", "DatabaseName", "TabName", "LockType",
        "LockRequests", "LocksHeld", "LocksWait", "DeadLocks", "LocksTimeout", "SessionLogRowId",
    };

    // Lock Details
    private final String[] columnNames_LockDetailsCMD = {
            "RowIdCmd", "TabNameCmd", "DataBaseCmd", "TableOwnerCmd", "LockTypeCmd", "wtlist",
            "LockAddress", "LockOwner", "lklist", "tblsnum", "keyBsize", "DML", "SessionLogRowId"
    };

    // IPC Details
    private final String[] columnNames_IPCDetails = {
            "SegAddress", "SegKey", "SegClass", "SegSize", "SegOSSHMId", "SegProcessId", "SegUserId",
            "SegBulkUsed", "SegBulkFree", "SegBulkUsedPer"
    };

    // Message Queue Details
    private final String[] columnNames_MessageQueueDetails = {
            "MessageQueueKey","MessageQueueId","MessageQueueOwner","MessageQueuePerms","MessageQueueUsedBytes","MessageQueueMessages"
    };

    // Message Queue Details V11
    private final String[] columnNames_MessageQueueDetailsV11 = {
    		"MessageQueueId", "MessageQueueKey", "MessageQueuePerms", "MessageQueueOwner", "MessageQueueGroup"
    };
    
    private int versionCode = -1;
    
    private void getRuntimeDetails(Connection conn) {
		String qry = "";
		ResultSet rs = null;
		Statement stmt = null;

		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "RuntimeDetails");

		// add the column name before adding the data rows
		Element row = doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_RuntimeDetails);
		tabularNodeWeb.appendChild(row);
		// The table is attached before the query runs, so a failed query still leaves a
		// header-only table.
		rootNode.appendChild(tabularNodeWeb);

		try {
			stmt = conn.createStatement();
			// Get top 1000 sessions
			qry = "SELECT FIRST 1000 " +
					"sid, isreads, iswrites, isrewrites, isdeletes, " +
					"bufreads, bufwrites, pagreads, pagwrites, " +
					"ROUND(bufreads * 100.0 / NULLIF(bufreads + pagreads, 0), 2) AS buffer_cache_hit_ratio " +
					"FROM sysmaster:syssesprof " +
					"WHERE bufreads > 0 OR pagreads > 0 OR bufwrites > 0 OR pagwrites > 0 " +
					"ORDER BY bufreads DESC, pagreads DESC, bufwrites DESC";

			rs = stmt.executeQuery(qry);
			while (rs.next()) {
				String sessionId = rs.getString("sid");
				String readOp = rs.getString("isreads");
				String writeOp = rs.getString("iswrites");
				String reWriteOp = rs.getString("isrewrites");
				String deleteOp = rs.getString("isdeletes");
				String bufReads = rs.getString("bufreads");
				String bufWrites = rs.getString("bufwrites");
				String pageReads = rs.getString("pagreads");
				String pageWrites = rs.getString("pagwrites");
				String bufCacheHit = rs.getString("buffer_cache_hit_ratio");

				Element runtimeDetailsRow = doc.createElement("Row");
				Util.addRowElement(doc, runtimeDetailsRow, new String[]{
						sessionId, readOp, writeOp, reWriteOp, deleteOp,
						bufReads, bufWrites, pageReads, pageWrites, bufCacheHit
				});

				tabularNodeWeb.appendChild(runtimeDetailsRow);
			}

		} catch (SQLException e) {
			EUMLog.log("InformixEUMDataCollector :: getRuntimeDetails() :: Unable to collect Runtime Details due to error : " + e.getMessage());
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

    private void getLockDetails(Connection conn, Hashtable props) {
        // A null props, a missing key or any value other than exactly "Yes" leaves command mode
        // off.
        String monitoringMode = props == null ? "" : (String) props.get("monitoringModeEnabled");
        boolean isCommandMode = monitoringMode != null && monitoringMode.equals("Yes");

        // Create Lock TABULAR node for SQL mode
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "LockDetails");

        // Add column names for SQL-based lock details
        Element sqlHeaderRow = doc.createElement("Row");
        Util.addRowElement(doc, sqlHeaderRow, columnNames_LockDetailsSQL);
        tabularNodeWeb.appendChild(sqlHeaderRow);
        // Both lock tables are attached with their header rows before any query, so they exist
        // even when command mode is off or the query fails.
        rootNode.appendChild(tabularNodeWeb);

        // Create LockSessionDetails TABULAR node (used in command mode)
        Element cmdTabularNode = doc.createElement("TABULAR");
        cmdTabularNode.setAttribute("tableName", "LockSessionDetails");

        // Add column names for command-based lock details
        Element cmdHeaderRow = doc.createElement("Row");
        Util.addRowElement(doc, cmdHeaderRow, columnNames_LockDetailsCMD);
        cmdTabularNode.appendChild(cmdHeaderRow);
        rootNode.appendChild(cmdTabularNode);

        // If command mode is enabled, populate from props
        if (isCommandMode) {
            populateLockDetailsFromProps(cmdTabularNode, props);
        }

        // Execute SQL query in every mode
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = conn.createStatement();

            qry = "SELECT FIRST 1000 " +
                    "sess.sid, " +
                    "sess.pid, " +
                    "lock.rowidn, " +
                    "dbtab.dbsname, " +
                    "dbtab.tabname, " +
                    "DECODE(lock.rowidn, 0, 'T', 'R') || flags.txt[1,3] AS lock_type, " +
                    "prof.lockreqs, " +
                    "prof.locksheld, " +
                    "prof.lockwts, " +
                    "prof.deadlks, " +
                    "prof.lktouts " +
                    "FROM sysmaster:syslcktab AS lock " +
                    "JOIN sysmaster:systabnames AS dbtab ON dbtab.partnum = lock.partnum " +
                    "JOIN sysmaster:systxptab AS txn ON txn.address = lock.owner " +
                    "JOIN sysmaster:sysrstcb AS rstcb ON rstcb.address = txn.owner " +
                    "JOIN sysmaster:flags_text AS flags ON flags.flags = lock.type AND flags.tabname = 'syslcktab' " +
                    "JOIN sysmaster:syssessions AS sess ON sess.sid = rstcb.sid " +
                    "LEFT JOIN sysmaster:syssesprof AS prof ON prof.sid = sess.sid " +
                    "ORDER BY prof.lockreqs DESC";

            rs = stmt.executeQuery(qry);

            while (rs.next()) {
                String sessionId = rs.getString("sid");
                String processId = rs.getString("pid");
                String rowId = rs.getString("rowidn");
                String databaseName = rs.getString("dbsname");
                String tabName = rs.getString("tabname");
                String lockType = rs.getString("lock_type");
                String lockRequests = rs.getString("lockreqs");
                String locksHeld = rs.getString("locksheld");
                String locksWait = rs.getString("lockwts");
                String deadLocks = rs.getString("deadlks");
                String locksTimeout = rs.getString("lktouts");
                // This value joins the session and row ids, e.g. session 42 holding a table lock
                // gives "42_0".
                String sessionLogRowId = sessionId + "_" + rowId;

                Element lockDetailsRow = doc.createElement("Row");
                Util.addRowElement(doc, lockDetailsRow, new String[]{
                        sessionId, rowId, processId, databaseName, tabName, lockType,
                        lockRequests, locksHeld, locksWait, deadLocks, locksTimeout, sessionLogRowId
                });
                tabularNodeWeb.appendChild(lockDetailsRow);
            }

        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getLockDetails() :: Unable to collect Lock Details due to error : " + e.getMessage());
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

    private String getLockTypeDescription(String lockTypeShortForm) {
        if (lockTypeShortForm == null) {
            return "";
        }

        // Tokens are joined by "+", e.g. "TX+IS" becomes "Exclusive, Intent shared". If every
        // token expands to empty, the original input is returned.
        String[] lockTypes = lockTypeShortForm.trim().toUpperCase(Locale.ENGLISH).split("\\+");
        StringBuilder expandedLockTypes = new StringBuilder();

        for (String lockType : lockTypes) {
            String expandedLockType = getLockTypeDescriptionForToken(lockType);
            if (expandedLockType != null && !expandedLockType.isEmpty()) {
                if (expandedLockTypes.length() > 0) {
                    expandedLockTypes.append(", ");
                }
                expandedLockTypes.append(expandedLockType);
            }
        }

        return expandedLockTypes.length() > 0 ? expandedLockTypes.toString() : lockTypeShortForm;
    }

    private String getLockTypeDescriptionForToken(String lockTypeShortForm) {
        if (lockTypeShortForm == null) {
            return "";
        }

        String shortForm = lockTypeShortForm.trim().toUpperCase(Locale.ENGLISH);
        // The T/R scope prefix is stripped only when the rest is a known code. "TRR" keeps its T
        // because "RR" is not in the list, and a lone "T" or "R" is never stripped.
        if (shortForm.length() > 1 && (shortForm.startsWith("T") || shortForm.startsWith("R"))) {
            String withoutScopePrefix = shortForm.substring(1);
            if ("HDR".equals(withoutScopePrefix) || "TRR".equals(withoutScopePrefix)
                    || "SIX".equals(withoutScopePrefix) || "UR".equals(withoutScopePrefix)
                    || "IX".equals(withoutScopePrefix) || "SR".equals(withoutScopePrefix)
                    || "XR".equals(withoutScopePrefix) || "IS".equals(withoutScopePrefix)
                    || "B".equals(withoutScopePrefix) || "S".equals(withoutScopePrefix)
                    || "U".equals(withoutScopePrefix) || "X".equals(withoutScopePrefix)) {
                shortForm = withoutScopePrefix;
            }
        }

        if ("HDR".equals(shortForm)) return "Header";
        if ("B".equals(shortForm)) return "Byte lock";
        if ("IS".equals(shortForm)) return "Intent shared";
        if ("S".equals(shortForm)) return "Shared";
        if ("SR".equals(shortForm)) return "Shared lock by RR";
        if ("U".equals(shortForm)) return "Update";
        if ("UR".equals(shortForm)) return "Update lock by RR";
        if ("IX".equals(shortForm)) return "Intent exclusive";
        if ("SIX".equals(shortForm)) return "Shared, intent exclusive";
        if ("X".equals(shortForm)) return "Exclusive";
        if ("XR".equals(shortForm)) return "Exclusive lock by RR";
        if ("TRR".equals(shortForm)) return "Inserter's RR test";

        // Unknown tokens are returned as given, not trimmed or upper-cased.
        return lockTypeShortForm;
    }

    private void getIPCDetails(Connection conn, Hashtable props) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;

        // Create IPC TABULAR node for SQL mode
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "IPCDetails");

        // Add column names for IPC details
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_IPCDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            // Parse shared memory keys from props and map them by OSSHMId
            HashMap<String, String> sharedMemoryKeyByShmId = new HashMap<>();
            String sharedMemoryOutput = props == null ? null : (String) props.get("informix.cmd.ipc.shared.memory");
            if (sharedMemoryOutput != null && !sharedMemoryOutput.isEmpty()) {
                String[] lines = sharedMemoryOutput.split("\\r?\\n");
                boolean headerSeen = false;
                for (String rawLine : lines) {
                    String line = sanitizeIPCLine(rawLine);
                    if (line.isEmpty() || line.startsWith("--")) continue;

                    if (!headerSeen) {
                        if (line.toLowerCase().startsWith("key") && line.toLowerCase().contains("shmid")) {
                            headerSeen = true;
                        }
                    } else {
                        String[] parts = line.split("\\s+");
                        // After the header, only lines whose first field starts with "0x" are
                        // mapped. If an shmid repeats, the last key wins.
                        if (parts.length >= 2 && parts[0].startsWith("0x")) {
                            String shmKey = parts[0];   // hex key
                            String shmId = parts[1];    // OSSHMId
                            sharedMemoryKeyByShmId.put(shmId, shmKey);
                        }
                    }
                }
            }

            stmt = conn.createStatement();

            qry = "SELECT FIRST 1000 seg_address, seg_class, " +
                    "ROUND(seg_size / 1048576.0, 2) AS seg_size, " +
                    "seg_osshmid, seg_procid, seg_userid, " +
                    "seg_blkused, seg_blkfree, " +
                    "ROUND((seg_blkused*100.0)/NULLIF(seg_blkused+seg_blkfree,0),2) AS used_blocks_pct " +
                    "FROM sysmaster:sysseglst " +
                    "ORDER BY seg_size DESC";

            rs = stmt.executeQuery(qry);

            while (rs.next()) {
                String segAddress = rs.getString("seg_address");
                String segClass = rs.getString("seg_class");
                String segSize = rs.getString("seg_size");
                String segOSSHMId = rs.getString("seg_osshmid");
                // Segments with no matching shmid in the command output get an empty key, not
                // null.
                String segKey = sharedMemoryKeyByShmId.get(segOSSHMId);
                segKey = segKey == null ? "" : segKey;
                String segProcessId = rs.getString("seg_procid");
                String segUserId = rs.getString("seg_userid");
                String segBulkUsed = rs.getString("seg_blkused");
                String segBulkFree = rs.getString("seg_blkfree");
                String segUsedBlocksPct = rs.getString("used_blocks_pct");

                // Write to SQL mode node
                Element ipcDetailsRow = doc.createElement("Row");
                Util.addRowElement(doc, ipcDetailsRow, new String[]{
                        segAddress, segKey, segClass, segSize, segOSSHMId,
                        segProcessId, segUserId, segBulkUsed, segBulkFree, segUsedBlocksPct
                });
                tabularNodeWeb.appendChild(ipcDetailsRow);
            }

        } catch (SQLException e) {
            EUMLog.log("InformixEUMDataCollector :: getIPCDetails() :: Unable to collect IPC Details due to error : " + e.getMessage());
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

    private String sanitizeIPCLine(String line) {
        if (line == null) return "";
        // Everything from the first ", informix.cmd." onward is cut off, so that text never
        // becomes extra columns. A null line becomes "" so callers skip it as blank.
        int propertyIndex = line.indexOf(", informix.cmd.");
        if (propertyIndex >= 0) {
            line = line.substring(0, propertyIndex);
        }
        return line.trim();
    }

    /**
     * This section reads only the command output in props and uses no database connection.
     */
    private void getMessageQueueDetails(Hashtable props) {
        String output = props == null ? null : (String) props.get("informix.cmd.ipc.message.queues");

        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "MessageQueueDetails");

        Element row = doc.createElement("Row");
        // The header layout must match the one chosen for data rows below. The initial versionCode
        // of -1 selects the V11 layout, as does any value up to 1100.
        Util.addRowElement(doc, row,  versionCode <= 1100 ?columnNames_MessageQueueDetailsV11 :columnNames_MessageQueueDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            if (output == null || output.isEmpty()) {
                // Empty or missing output leaves the header-only table already attached.
                return;
            }

            String[] lines = output.split("\\r?\\n");
            boolean headerSeen = false;

            // Defaults assuming columns:
            // key | msqid | owner | perms | used-bytes | messages
            int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iBytes = 4, iMessages = 5, iGroup = -1;

            for (String rawLine : lines) {
                String line = sanitizeIPCLine(rawLine);
                if (line.isEmpty() || line.startsWith("--")) continue;

                if (!headerSeen) {
                    String lowerLine = line.toLowerCase(Locale.ENGLISH);
                    if (lowerLine.startsWith("key") && lowerLine.contains("msqid")) {
                        // infer column indexes from header
                        String[] h = lowerLine.split("\\s+");
                        // Header tokens override the default indexes. "bytes" is tested before
                        // "message", so a token containing both sets iBytes. A header token that
                        // matches nothing leaves the default index in place.
                        for (int i = 0; i < h.length; i++) {
                            if ("key".equals(h[i])) iKey = i;
                            else if ("msqid".equals(h[i])) iId = i;
                            else if ("owner".equals(h[i])) iOwner = i;
                            else if ("perms".equals(h[i]) || "mode".equals(h[i])) iPerms = i;
                            else if (h[i].contains("bytes")) iBytes = i;
                            else if (h[i].contains("message")) iMessages = i;
                            else if ("group".equals(h[i])) iGroup = i;
                        }
                        headerSeen = true;
                    }
                    // Every line up to and including the header is skipped. If no header is ever
                    // found, no data rows are written at all.
                    continue;
                }

                String[] parts = line.split("\\s+");
                Element mqRow = doc.createElement("Row");

                // The branch mirrors the header choice above, so each data row has the same column
                // count as the header row.
                if(versionCode <= 1100) {
                	// MessageQueueId, MessageQueueKey, MessageQueuePerms, MessageQueueOwner,MessageQueueGroup
                    int need = Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))) + 1;
                    // Only lines whose key field starts with "0x" are data rows; any other text
                    // after the header is dropped.
                    if (parts.length < need || !parts[iKey].startsWith("0x")) continue;

                    String ipcGroup = (iGroup >= 0 && parts.length > iGroup) ? parts[iGroup] : "";
                    Util.addRowElement(doc, mqRow, new String[]{
                    		parts[iId], parts[iKey], parts[iPerms], parts[iOwner], ipcGroup
                    });
                }else {
                	// MessageQueueKey, MessageQueueId, MessageQueueOwner, MessageQueuePerms, MessageQueueUsedBytes, MessageQueueMessages
                    int need = Math.max(iMessages, Math.max(iBytes, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))))) + 1;
                    if (parts.length < need || !parts[iKey].startsWith("0x")) continue;

                    Util.addRowElement(doc, mqRow, new String[]{
                    		parts[iKey], parts[iId], parts[iOwner], parts[iPerms], parts[iBytes], parts[iMessages]
                    });
                }

                tabularNodeWeb.appendChild(mqRow);
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getMessageQueueDetails() :: Unable to parse Message Queue Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }

}

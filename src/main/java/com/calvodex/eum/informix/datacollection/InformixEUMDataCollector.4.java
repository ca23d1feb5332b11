package com.calvodex.eum.informix.datacollection;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds TABULAR elements under rootNode in doc. Both fields start null and must be set before any
 * collector method runs, or the first createElement call throws NullPointerException.
 */
public class InformixEUMDataCollector implements DataCollectorInterface {

	private Element rootNode = null;
	private Document doc = null;

	private final String[] columnNames_TransactionDetails = {
			"SessionId",
			"Commits",
			"Rollbacks",
			"LongTnx",
			"LogRec",
			"LogicalLogsSpaceUsed",
			"TotalLogicalLogsSpace",
			"CommitRatio",
			"LogsUsedPer",
	};

	private final String[] columnNames_LogDetails = {
			"LogNumber",
			"LogId",
			"UsedPages",
			"UsedPercentage",
			"LogPages",
			"FillTime",
			"ChunkNumber",
			"Offset",
			"LogAddress",
			"LogFlags",
			"LogBegin"
	};
	private void getChunkDetails(Connection conn, Hashtable props) {
		String qry="";
		ResultSet rs= null;
		Statement stmt= null;

		//Making a 'TABULAR' node to contain the TABULAR data
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "ChunkDetails");

		//Making a row for column headers
		Element row = doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_ChunkDetails);
		tabularNodeWeb.appendChild(row);

		// The table is attached before querying, so a failed query still leaves a header-only
		// table in the document.
		rootNode.appendChild(tabularNodeWeb);

		try {
			// Keyed by the chunk number as text, and looked up later with the SQL chunk_number
			// string, so both must render the same digits. If a number repeats, the last line
			// wins.
			HashMap<String, String[]> chunkExtrasByNumber = new HashMap<String, String[]>(); // chunkNumber => [Address, Offset(Pages), BPages]
			String[] lines = getCmdOutputLines(props, "informix.cmd.chunk.information");
			if (lines.length > 0) {
				boolean inChunks = false;
				boolean headerSeen = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					if (line.equalsIgnoreCase("Chunks")) {
						inChunks = true;
						headerSeen = false;
						continue;
					}
					if (!inChunks) continue;
					if (line.isEmpty()) continue;
					// The chunk listing ends at a NOTE: line or the "active," summary line.
					// Breaking here keeps later lines from being read as chunks.
					if (line.startsWith("NOTE:") || line.toLowerCase().contains("active,")) break;
					if (!headerSeen && line.toLowerCase().startsWith("address")) {
						headerSeen = true;
						continue;
					}
					if (!headerSeen) continue;

					String[] parts = line.split("\\s+");
					if (parts.length < 7) continue;
					// Only lines whose second token is all digits are chunk rows. Any other line
					// in the section is skipped, not parsed.
					if (!parts[1].matches("\\d+")) continue;
					String chunkAddress = parts[0];
					String chunkNumber = parts[1];
					String chunkOffset = parts[3];
					String chunkSize = parts[4];
					String free = parts[5];
					// A token starting with PO- (in any case) is not taken as a BPages value, so
					// that extra is left empty rather than filled with it.
					String chunkBPages = parts[6].matches("(?i)^PO-.*|^po-.*") ? "" : parts[6];
					chunkExtrasByNumber.put(chunkNumber, new String[] { chunkAddress, chunkOffset, chunkBPages });
				}
			}

			stmt=conn.createStatement();
			// NULLIF turns a zero chksize into NULL instead of a division error, and getString
			// then yields null. Example: chksize 1000 and nfree 250 give 75.00 utilized and 25.00
			// free. A pagesize of 2048 gives a page_size of 2.00.
			qry = "SELECT FIRST 1000 " +
					"d.dbsnum AS dbspace_number, " +
					"d.name AS dbspace_name, " +
					"c.chknum AS chunk_number, " +
					"ROUND(ds.pagesize/1024.0,2) AS page_size, " +
					"c.nfree AS free_pages, " +
					"(c.nfree * ds.pagesize) / 1048576 AS free_chunk_size_mb, " +
					"c.chksize * ds.pagesize / 1048576 AS chunk_size_mb, "+
					"ROUND(((c.chksize - c.nfree) * 100.0 / NULLIF(c.chksize,0)), 2) AS utilized_chunk_percent, "+
					"ROUND((c.nfree * 100.0 / NULLIF(c.chksize,0)), 2) AS free_page_percent, "+
					"CASE WHEN c.is_offline = 1 THEN 'Offline' ELSE 'Online' END AS chunk_status, " +
					"c.flags AS chunk_flags, " +
					"c.fname AS chunk_path " +
					"FROM syschunks c " +
					"JOIN sysdbspaces d ON c.dbsnum = d.dbsnum " +
					"JOIN sysmaster:sysdbspaces ds ON d.dbsnum = ds.dbsnum "+
					"ORDER BY chunk_size_mb DESC";
			rs = stmt.executeQuery(qry);

			while(rs.next()) {
				rs.getString("dbspace_number");
				String dbSpaceName = rs.getString("dbspace_name");
				String chunkNumber = rs.getString("chunk_number");
				String pageSize = rs.getString("page_size");
				String freePages	= rs.getString("free_pages");
				String freeChunkSize = rs.getString("free_chunk_size_mb");
				String chunkSize = rs.getString("chunk_size_mb");
				String chunkStatus = rs.getString("chunk_status");
				String chunkFlags = rs.getString("chunk_flags");
				String chunkPath = rs.getString("chunk_path");
				String chunkUtilization = rs.getString("utilized_chunk_percent");
				String freePagePer = rs.getString("free_page_percent");
				String dbSpaceChunkNumber = dbSpaceName + " ("+chunkNumber+")";
				String[] chunkExtras = chunkExtrasByNumber.get(chunkNumber);
				String chunkAddress = chunkExtras == null ? "" : chunkExtras[0];
				String chunkOffset = chunkExtras == null ? "" : chunkExtras[1];
				String chunkBPages = chunkExtras == null ? "" : chunkExtras[2];

				Element chunkDetailsRow = doc.createElement("Row");
				// Values must stay in the same order as columnNames_ChunkDetails. The last three
				// are empty when the command output had no line for this chunk.
				Util.addRowElement(doc, chunkDetailsRow, new String[] {
						dbSpaceName,
						chunkNumber,
						chunkSize,
						pageSize,
						freePages,
						freeChunkSize,
						chunkStatus,
						chunkFlags,
						chunkPath,
						chunkUtilization,
						freePagePer,
						dbSpaceChunkNumber,
						chunkAddress,
						chunkOffset,
						chunkBPages
				});
				tabularNodeWeb.appendChild(chunkDetailsRow);
			}
		} catch (SQLException e) {
			EUMLog.log("InformixEUMDataCollector :: getChunkDetails() :: Unable to collect Chunk Details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally {
			try {
				if (rs != null)rs.close();
				if (stmt != null)stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one TransactionDetails row per session with any commit, rollback, long transaction
	 * or log space use, capped at 1000 rows.
	 */
	private void getTransactionDetails(Connection conn) {
		//Variables for Transaction details
		String qry="";
		ResultSet rs= null;
		Statement stmt= null;

		//Making a 'TABULAR' node to contain the TABULAR data
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "TransactionDetails");

		//Making a row for column headers
		Element row = doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_TransactionDetails);
		tabularNodeWeb.appendChild(row);

		rootNode.appendChild(tabularNodeWeb);

		try {			
			stmt=conn.createStatement();

			// Transaction Details Query
			qry = "SELECT " +
					"FIRST 1000 "+
					"s.sid,"+
					"s.iscommits,"+
					"s.isrollbacks,"+
					"s.longtxs,"+
					"s.logrecs,"+
					"ROUND(s.logspused/1024.0,2) AS logspused_mb,"+
					"ROUND(total.total_log_kb/1024.0,2) AS total_log_space_mb,"+
					"ROUND(s.iscommits*100.0/NULLIF(s.iscommits+s.isrollbacks,0),2) AS commit_ratio,"+
					"ROUND((s.logspused*100.0)/NULLIF(total.total_log_kb,0),2) AS log_usage_percent "+
					"FROM sysmaster:syssesprof s "+
					"CROSS JOIN ("+
					"SELECT SUM(size)*(MAX(pagesize)/1024) AS total_log_kb "+
					"FROM sysmaster:syslogs,sysmaster:syschktab"+
					") total "+
					"WHERE s.iscommits>0 OR s.isrollbacks>0 OR s.longtxs>0 OR s.logspused>0 "+
					"ORDER BY s.longtxs DESC,s.isrollbacks DESC,s.logspused DESC";
			rs = stmt.executeQuery(qry);

			while(rs.next()) {

				String sessionId = rs.getString("sid");
				String commits = rs.getString("iscommits");
				String rollbacks = rs.getString("isrollbacks");
				String longTnx = rs.getString("longtxs");
				String logRec = rs.getString("logrecs");
				String logsPUsed = rs.getString("logspused_mb");
				String maxLogsP = rs.getString("total_log_space_mb");
				String commitRatio = rs.getString("commit_ratio");
				String logsUsedPer = rs.getString("log_usage_percent");

				Element transactionDetailsRow = doc.createElement("Row");
				// Nine values in the same order as columnNames_TransactionDetails.
				Util.addRowElement(doc, transactionDetailsRow, new String[] {sessionId,commits,rollbacks,longTnx,logRec,logsPUsed,maxLogsP,commitRatio,logsUsedPer});
				tabularNodeWeb.appendChild(transactionDetailsRow);
			}
		} catch (SQLException e) {
			EUMLog.log("InformixEUMDataCollector :: getTransactionDetails() :: Unable to collect Transaction Details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally {
			try {
				if (rs != null)rs.close();
				if (stmt != null)stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills LogDetails either from SQL alone, or, in command mode, from command output enriched
	 * with SQL fields.
	 */
	private void getLogDetails(Connection conn, Hashtable props) {
		String monitoringMode = props == null ? "" : (String) props.get("monitoringModeEnabled");
		// Only the exact, case-sensitive value "Yes" enables command mode. Null props or a missing
		// key fall back to SQL-only rows.
		boolean isCommandMode = monitoringMode != null && monitoringMode.equals("Yes");

		//Making a 'TABULAR' node to contain the TABULAR data
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "LogDetails");

		//Making a row for column headers
		Element row = doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_LogDetails);
		tabularNodeWeb.appendChild(row);

		rootNode.appendChild(tabularNodeWeb);

		//Variables for Log Details
		String qry="";
		ResultSet rs= null;
		Statement stmt= null;

		try {
			stmt=conn.createStatement();
			qry = "SELECT " +
					"FIRST 1000 " +
					"number AS log_number, " +
					"uniqid AS log_id, " +
					"size AS log_size_pages, " +
					"used AS pages_used, " +
					"ROUND(used * 100.0 / NULLIF(size, 0), 2) AS percent_used, " +
					"DBINFO('utc_to_datetime', filltime) AS fill_time, " +
					"chunk, " +
					"offset, " +
					"flags " +
					"FROM syslogfil " +
					"ORDER BY number";
			rs = stmt.executeQuery(qry);

			HashMap<String, String[]> logDetailsById = new HashMap<String, String[]>(); // logId(uniqid) => [FillTime, ChunkNumber, Offset]
			// In command mode, SQL rows only supply fill time, chunk and offset, keyed by uniqid.
			// Table rows come solely from the command output, so empty output leaves only the
			// header.
			if (isCommandMode) {
				while(rs.next()) {
					String logId = rs.getString("log_id");
					if (logId == null) continue;
					logDetailsById.put(logId, new String[] {
							rs.getString("fill_time"),
							rs.getString("chunk"),
							rs.getString("offset")
					});
				}
				populateLogDetailsFromProps(tabularNodeWeb, props, logDetailsById);
				// Returning inside try still runs the finally block, which closes rs and stmt.
				return;
			}

			while(rs.next()) {
				String logNumber = rs.getString("log_number");
				String logId = rs.getString("log_id");
				String logSize = rs.getString("log_size_pages");
				String usedPages = rs.getString("pages_used");
				String usedPercentage = rs.getString("percent_used");
				String fillTime = rs.getString("fill_time");
				String chunkNumber = rs.getString("chunk");
				String offset = rs.getString("offset");
				// getInt returns 0 for a NULL flags column, which gives an empty description.
				int flagsInt = rs.getInt("flags");
				String flags = getLogicalLogFlagsDescriptionFromInt(flagsInt);
				// Example: chunk 3 and offset 53 give "3:53". The value is empty if either is
				// null.
				String begin = (chunkNumber != null && offset != null) ? (chunkNumber + ":" + offset) : "";

				Element logDetailsRow = doc.createElement("Row");
				Util.addRowElement(doc, logDetailsRow, new String[] {
						logNumber,
						logId,
						usedPages,
						usedPercentage,
						logSize,
						fillTime,
						chunkNumber,
						offset,
						"", // LogAddress (only available from command output)
						flags,
						begin
				});
				tabularNodeWeb.appendChild(logDetailsRow);
			}
		} catch (SQLException e) {
			EUMLog.log("InformixEUMDataCollector :: getLogDetails() :: Unable to collect Log Details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally {
			try {
				if (rs != null)rs.close();
				if (stmt != null)stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any exception stops parsing, but rows already appended stay in the table.
	 */
	private void populateLogDetailsFromProps(Element tabularNodeWeb, Hashtable props, HashMap<String, String[]> logDetailsById) {
		try {
			HashMap<String, String> logFlagsDescriptionCache = new HashMap<String, String>();
			String[] lines = getCmdOutputLines(props, "informix.cmd.physical.logical.log.information");
			if (lines.length > 0) {
				boolean inLogSection = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					// A line starting with "address" (any case) turns the section on, and it is
					// never turned off.
					if (StringUtils.startsWithIgnoreCase(line, "address")) {
						inLogSection = true;
						continue;
					}
					if (!inLogSection) continue;
					if (line.isEmpty() || line.startsWith("--")) continue;

					String[] parts = line.split("\\s+");
					if (parts.length < 8) continue;
					// Lines without a numeric log number in the second token are skipped.
					if (!isAllDigits(parts[1])) continue;

					String address = parts[0];
					String logNumber = parts[1];
					String flags = parts[2];
					String logId = parts[3];
					String begin = parts[4];
					String logSize = parts[5];
					String usedPages = parts[6];
					String usedPercentage = parts[7];

					// Descriptions are cached per raw flag string, because many logs share the
					// same flags.
					String expandedFlags = logFlagsDescriptionCache.get(flags);
					if (expandedFlags == null) {
						expandedFlags = getLogicalLogFlagsDescription(flags);
						logFlagsDescriptionCache.put(flags, expandedFlags);
					}

					String fillTime = "";
					String chunkNumber = "";
					String offset = "";

					String[] sqlLogDetails = logDetailsById == null ? null : logDetailsById.get(logId);
					if (sqlLogDetails != null) {
						fillTime = sqlLogDetails[0] == null ? "" : sqlLogDetails[0];
						chunkNumber = sqlLogDetails[1] == null ? "" : sqlLogDetails[1];
						offset = sqlLogDetails[2] == null ? "" : sqlLogDetails[2];
					}

					// SQL values win, and begin fills only the empty fields. "1:2345" gives chunk
					// 1 and offset 2345. "1:" splits to one part, so offset stays empty.
					if (begin != null && begin.contains(":")) {
						String[] beginParts = begin.split(":");
						if (chunkNumber.isEmpty()) chunkNumber = beginParts[0];
						if (offset.isEmpty()) offset = beginParts.length > 1 ? beginParts[1] : "";
					}

					Element logDetailsRow = doc.createElement("Row");
					Util.addRowElement(doc, logDetailsRow, new String[] {
							logNumber,
							logId,
							usedPages,
							usedPercentage,
							logSize,
							fillTime,
							chunkNumber,
							offset,
							address,
							expandedFlags,
							begin
					});
					tabularNodeWeb.appendChild(logDetailsRow);
				}
			}
		} catch (Exception e) {
			EUMLog.log("InformixEUMDataCollector :: populateLogDetailsFromProps() :: Unable to collect Log Details due to error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	// Helper method to get human-readable log flags description from the flag positions:
	// - First position is newly added, free or used
	// - Second position denotes special status
	// - Third position denotes backup status
	// - Fifth position denotes current log
	// - Seventh position denotes log containing last checkpoint record
	private String getLogicalLogFlagsDescription(String flagsValue) {
		// Parses positional flag letters. Example: "U-B---L" gives "Used log, Backed up, Contains
		// last checkpoint record". The fourth and sixth positions are never read.
		if (flagsValue == null || flagsValue.trim().isEmpty()) return "";

		// Upper-casing lets lowercase flag letters match the same cases.
		String normalizedFlags = flagsValue.trim().toUpperCase(Locale.ENGLISH);
		List<String> descriptions = new ArrayList<String>();

		// First position: newly added, free or used
		if (normalizedFlags.length() >= 1) {
			char position1 = normalizedFlags.charAt(0);
			switch (position1) {
			case 'A':
				descriptions.add("Newly added");
				break;
			case 'F':
				descriptions.add("Free log");
				break;
			case 'U':
				descriptions.add("Used log");
				break;
			}
		}

		// Second position: special status
		if (normalizedFlags.length() >= 2) {
			char position2 = normalizedFlags.charAt(1);
			switch (position2) {
			case 'G':
				descriptions.add("Staged for Enterprise Replication");
				break;
			case 'R':
				descriptions.add("Not needed by the currently active archive");
				break;
			case 'W':
				descriptions.add("Records are currently being flushed to this log");
				break;
			case 'X':
				descriptions.add("Still needed by an active archive");
				break;
			case 'Z':
				descriptions.add("Will be cleared before use");
				break;
			}
		}

		// Third position: backup status
		if (normalizedFlags.length() >= 3) {
			char position3 = normalizedFlags.charAt(2);
			if (position3 == 'B') {
				descriptions.add("Backed up");
			}
		}

		// Fifth position: current log
		if (normalizedFlags.length() >= 5) {
			char position5 = normalizedFlags.charAt(4);
			if (position5 == 'C') {
				descriptions.add("Currently active log");
			}
		}

		// Seventh position: log containing last checkpoint record
		if (normalizedFlags.length() >= 7) {
			char position7 = normalizedFlags.charAt(6);
			if (position7 == 'L') {
				descriptions.add("Contains last checkpoint record");
			}
		}

		// When no position is recognised, the original untrimmed input is returned rather than an
		// empty string.
		if (descriptions.isEmpty()) return flagsValue;
		return String.join(", ", descriptions);
	}

	/**
	 * The bits are checked in a fixed order. Only one of newly added, free or used is reported,
	 * with 0x0004 taking precedence over 0x0001 and 0x0001 over 0x0002. Example: 0x0502 gives
	 * "Used log, Backed up, Currently active log".
	 */
	private String getLogicalLogFlagsDescriptionFromInt(int flagsInt) {
		List<String> descriptions = new ArrayList<String>();

		if ((flagsInt & 0x0004) != 0) {
			descriptions.add("Newly added");
		} else if ((flagsInt & 0x0001) != 0) {
			descriptions.add("Free log");
		} else if ((flagsInt & 0x0002) != 0) {
			descriptions.add("Used log");
		}

		if ((flagsInt & 0x0040) != 0) {
			descriptions.add("Records are currently being flushed to this log");
		}
		if ((flagsInt & 0x0020) != 0) {
			descriptions.add("Not needed by the currently active archive");
		}
		if ((flagsInt & 0x0080) != 0) {
			descriptions.add("Will be cleared before use");
		}

		if ((flagsInt & 0x0100) != 0) {
			descriptions.add("Backed up");
		}

		if ((flagsInt & 0x0400) != 0) {
			descriptions.add("Currently active log");
		}

		if ((flagsInt & 0x1000) != 0) {
			descriptions.add("Contains last checkpoint record");
		}

		// Unlike the string form, no recognised bit gives an empty string.
		if (descriptions.isEmpty()) return "";
		return String.join(", ", descriptions);
	}
}

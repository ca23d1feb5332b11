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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InformixEUMDataCollector implements DataCollectorInterface {
	private Element rootNode;
	private Document doc;
	private final String[] columnNames_UserSessionDetails = { "UserSessAddress", "UserSessFlags", "UserSessId", "UserSessUser",
			"UserSessTty", "UserSessWait", "UserSessTout", "UserSessLocks",
			"UserSessNreads", "UserSessNwrites" };
	// Matches a size such as "123456 Kbytes" in the onstat banner line
	private static final Pattern SHARED_MEMORY_PATTERN = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([kKmMgG]?)bytes");

	private void getASLConfigDetails(Hashtable props) {
		try {
			String[] lines = getCmdOutputLines(props, "informix.cmd.audit.configuration");
			if (lines.length > 0) {
				String identifier = "";
				String options = "";
				String facility = "";
				String priority = "";
				String enabled = "";
				boolean inASLConfig = false;

				for (String line : lines) {
					if (line.contains("ASL (Audit-to-Syslog)")) {
						inASLConfig = true;
					} else if (inASLConfig) {
						// Keys are matched by substring, so one line can set several fields. Every
						// line after the ASL heading is scanned up to the end of the output.
						if (line.contains("IDENTIFIER")) {
							// Only the text between the first and second "=" is kept.
							String[] parts = line.split("=");
							if (parts.length > 1) identifier = parts[1].trim();
						}
						if (line.contains("OPTIONS")) {
							String[] parts = line.split("=");
							if (parts.length > 1) options = parts[1].trim();
						}
						if (line.contains("FACILITY")) {
							String[] parts = line.split("=");
							if (parts.length > 1) facility = parts[1].trim();
						}
						if (line.contains("PRIORITY")) {
							String[] parts = line.split("=");
							if (parts.length > 1) priority = parts[1].trim();
						}
						if (line.contains("ENABLED")) {
							String[] parts = line.split("=");
							if (parts.length > 1) {
								// Only the first whitespace-separated token is kept, which drops
								// any trailing text after the value.
								enabled = parts[1].trim().split("\\s")[0];
							}
						}
					}
				}

				// All five attributes are written together once any one of them is found. Missing
				// ones are written as empty strings.
				if (!identifier.isEmpty() || !options.isEmpty() || !facility.isEmpty() 
					|| !priority.isEmpty() || !enabled.isEmpty()) {
					rootNode.setAttribute("Identifier", identifier);
					rootNode.setAttribute("Options", options);
					rootNode.setAttribute("Facility", facility);
					rootNode.setAttribute("Priority", priority);
					rootNode.setAttribute("ASLEnabled", normalizeEnabledValue(enabled));
				}
			}
		} catch (Exception e) {
			EUMLog.log("InformixEUMDataCollector :: getASLConfigDetails() :: Unable to collect ASL Config Details due to error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private String normalizeEnabledValue(String value) {
		if ("1".equals(value)) {
			return "enabled";
		}
		if ("0".equals(value)) {
			return "disabled";
		}
		// Values other than "1" and "0" pass through unchanged. The same holds for unknown codes
		// in the other lookups below.
		return value;
	}

	private String describeDRAutoValue(String value) {
		if ("0".equals(value)) {
			return "Off";
		}
		if ("1".equals(value)) {
			return "Retain type";
		}
		if ("2".equals(value)) {
			return "Reverse type";
		}
		if ("3".equals(value)) {
			return "CM arbitrator";
		}
		return value;
	}

	private boolean isAllDigits(String value) {
		// Null and empty strings count as not numeric.
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits, unlike the ASCII-only check in
			// isHexString.
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean isHexString(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			boolean isDigit = ch >= '0' && ch <= '9';
			boolean isLowerHex = ch >= 'a' && ch <= 'f';
			boolean isUpperHex = ch >= 'A' && ch <= 'F';
			if (!isDigit && !isLowerHex && !isUpperHex) {
				return false;
			}
		}
		return true;
	}

	private String expandIsoLevel(String code) {
		if (code == null) {
			return "";
		}
		// The lookup is case-insensitive, but an unknown code is returned in its original case.
		switch (code.toUpperCase()) {
			case "DR":
				return "Dirty Read";
			case "CR":
				return "Committed Read";
			case "CS":
				return "Cursor Stability";
			case "DRU":
				return "Dirty Read, Retain Update Locks";
			case "CRU":
				return "Committed Read, Retain Update Locks";
			case "CSU":
				return "Cursor Stability, Retain Update Locks";
			case "LC":
				return "Committed Read, Last Committed";
			case "LCU":
				return "Committed Read Last Committed with Retain Update Locks";
			case "RR":
				return "Repeatable Read";
			case "NL":
				return "Database Without Transactions";
			default:
				return code;
		}
	}

	private void getServerHealthMetrics(Connection conn, Hashtable props) {
		// When props is null the method returns before the connection is touched.
		if (props == null) return;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			String activeLocks = getActiveLocksFromOnstat(props);
			// The SQL count over syslocks runs only when the onstat output is missing or has no "N
			// active" figure.
			if (activeLocks != null) {
				rootNode.setAttribute("LocksCount", activeLocks);
			} else {
				rs = stmt.executeQuery("SELECT COUNT(*) AS active_locks FROM sysmaster:syslocks");
				if (rs.next()) {
					rootNode.setAttribute("LocksCount", rs.getString("active_locks"));
				}
				// The first result set is closed before rs is reused, because the finally block
				// only closes whichever result set rs holds last.
				rs.close();
			}

			// If the locks query throws, the sessions count is skipped as well, since both share
			// one try block.
			rs = stmt.executeQuery("SELECT COUNT(*) AS sessions_count FROM sysmaster:syssessions");
			if (rs.next()) {
				rootNode.setAttribute("SessionsCount", rs.getString("sessions_count"));
			}
		} catch (SQLException e) {
			EUMLog.log("InformixEUMDataCollector :: getServerHealthMetrics() :: Unable to collect locks/sessions count due to error : " + e.getMessage());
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

	private String getActiveLocksFromOnstat(Hashtable props) {
		String lockOutput = props == null ? null : (String) props.get("informix.cmd.active.lock.information");
		if (lockOutput == null || lockOutput.isEmpty()) {
			return null;
		}
		Matcher matcher = Pattern.compile("(\\d+)\\s+active").matcher(lockOutput);
		String activeLocks = null;
		// The loop keeps the last "N active" match in the output, not the first.
		while (matcher.find()) {
			activeLocks = matcher.group(1);
		}
		return activeLocks;
	}

	private void setServerStatusAttribute(Hashtable props) {
		if (props == null) return;
		Object serverStatusOutputObject = props.get("informix.cmd.server.status");
		if (serverStatusOutputObject == null) return;
		
		String serverStatusOutput = serverStatusOutputObject.toString();
		String statusLine = getServerStatusLine(serverStatusOutput);
		if (statusLine.isEmpty()) return;
		
		String serverStatus = extractServerStatus(statusLine);
		if (!serverStatus.isEmpty()) {
			rootNode.setAttribute("ServerState", serverStatus);
		}
		
		String[] parsedStatusDetails = parseServerStatusDetails(statusLine);
		// parseServerStatusDetails always returns three non-null strings, so these indexes are
		// safe.
		if (!parsedStatusDetails[0].isEmpty()) {
			rootNode.setAttribute("ProductName", parsedStatusDetails[0]);
		}
		if (!parsedStatusDetails[1].isEmpty()) {
			rootNode.setAttribute("Uptime", parsedStatusDetails[1]);
		}
		if (!parsedStatusDetails[2].isEmpty()) {
			rootNode.setAttribute("SharedMemory", parsedStatusDetails[2]);
		}
	}

	private String getServerStatusLine(String serverStatusOutput) {
		if (serverStatusOutput == null || serverStatusOutput.trim().isEmpty()) {
			return "";
		}
		String[] lines = serverStatusOutput.split("\\r?\\n");
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			String trimmedLine = line.trim();
			if (trimmedLine.isEmpty()) {
				continue;
			}
			// Anything from ", informix.cmd." onward is cut off the line. The first line that is
			// still non-empty is taken as the status line.
			int propertyIndex = trimmedLine.indexOf(", informix.cmd.");
			if (propertyIndex >= 0) {
				trimmedLine = trimmedLine.substring(0, propertyIndex).trim();
			}
			if (!trimmedLine.isEmpty()) {
				return trimmedLine;
			}
		}
		// This is reached only when every line is blank or starts with the property marker.
		return serverStatusOutput.trim();
	}

	private String[] parseServerStatusDetails(String statusLine) {
		String productName = "";
		String uptime = "";
		String sharedMemory = "";
		// The product name is always the first "--" segment. The loop below scans that segment
		// too, so a first segment beginning with "up " also becomes the uptime.
		String[] statusParts = statusLine.split("--");
		if (statusParts.length > 0) {
			productName = statusParts[0].trim();
		}
		for (String part : statusParts) {
			String trimmedPart = part == null ? "" : part.trim();
			if (trimmedPart.isEmpty()) {
				continue;
			}
			String lowerPart = trimmedPart.toLowerCase(Locale.ENGLISH);
			if (uptime.isEmpty() && lowerPart.startsWith("up ")) {
				uptime = trimmedPart.substring(3).trim();
			} else if (sharedMemory.isEmpty()
				&& (lowerPart.contains("kbytes")
					|| lowerPart.contains("mbytes")
					|| lowerPart.contains("gbytes")
					|| lowerPart.contains("bytes"))) {
				Matcher memoryMatcher = SHARED_MEMORY_PATTERN.matcher(trimmedPart);
				if (memoryMatcher.find()) {
					double memoryValue = Double.parseDouble(memoryMatcher.group(1));
					String memoryUnitPrefix = memoryMatcher.group(2);
					double sharedMemoryInKb = convertMemoryToKB(memoryValue, memoryUnitPrefix);
					// Whole kilobyte values are printed without a trailing ".0", and only
					// fractions are rounded. For example, "1.5 Mbytes" becomes 1536 and "2 Gbytes"
					// becomes 2097152.
					if (Math.floor(sharedMemoryInKb) == sharedMemoryInKb) {
						sharedMemory = String.valueOf((long) sharedMemoryInKb);
					} else {
						sharedMemory = String.valueOf(roundTwoDecimals(sharedMemoryInKb));
					}
				} else {
					// A segment that mentions bytes but has no number is kept verbatim.
					sharedMemory = trimmedPart;
				}
			}
		}
		return new String[]{productName, uptime, sharedMemory};
	}

	private double convertMemoryToKB(double memoryValue, String memoryUnitPrefix) {
		// An empty prefix means the text was plain "bytes". That value is returned unchanged, so
		// it is reported as if it were kilobytes.
		if (memoryUnitPrefix == null || memoryUnitPrefix.isEmpty() || "K".equalsIgnoreCase(memoryUnitPrefix)) {
			return memoryValue;
		}
		if ("M".equalsIgnoreCase(memoryUnitPrefix)) {
			return memoryValue * 1024d;
		}
		if ("G".equalsIgnoreCase(memoryUnitPrefix)) {
			return memoryValue * 1024d * 1024d;
		}
		return memoryValue / 1024d;
	}

	private String extractServerStatus(String serverStatusOutput) {
		if (serverStatusOutput == null || serverStatusOutput.trim().isEmpty()) {
			return "";
		}

		// An exact "--" token is preferred. The substring search below is only a fallback, and
		// there on-line is tested before offline.
		String[] statusTokens = serverStatusOutput.split("--");
		for (String token : statusTokens) {
			String trimmedToken = token == null ? "" : token.trim();
			if (trimmedToken.equalsIgnoreCase("On-Line")) {
				return "On-Line";
			}
			if (trimmedToken.equalsIgnoreCase("Quiescent")) {
				return "Quiescent";
			}
			if (trimmedToken.equalsIgnoreCase("Offline")) {
				return "Offline";
			}
			if (trimmedToken.equalsIgnoreCase("Initialization")) {
				return "Initialization";
			}
		}

		String normalizedOutput = serverStatusOutput.toLowerCase(Locale.ENGLISH);
		if (normalizedOutput.contains("on-line")) {
			return "On-Line";
		}
		if (normalizedOutput.contains("quiescent")) {
			return "Quiescent";
		}
		if (normalizedOutput.contains("offline")) {
			return "Offline";
		}
		if (normalizedOutput.contains("initialization")) {
			return "Initialization";
		}
		return "";
	}

	private String expandUserSessionFlags(String flagsValue) {
		if (flagsValue == null || flagsValue.trim().isEmpty()) {
			return "";
		}

		String normalizedFlags = flagsValue.trim();
		if ("DEFUNCT".equalsIgnoreCase(normalizedFlags)) {
			return "DEFUNCT: The thread has incurred a serious assertion failure and has been suspended to allow other threads to continue their work";
		}

		// Only character positions 0, 2, 3, 4 and 6 are decoded, and positions 1 and 5 are
		// ignored. For example, "Y--P---" gives "Waiting on a condition, Primary thread for a
		// session".
		List<String> descriptions = new ArrayList<String>();
		if (normalizedFlags.length() > 0) {
			switch (Character.toUpperCase(normalizedFlags.charAt(0))) {
				case 'B':
					descriptions.add("Waiting on a buffer");
					break;
				case 'C':
					descriptions.add("Waiting on a checkpoint");
					break;
				case 'G':
					descriptions.add("Waiting on write of the Logical Log buffer");
					break;
				case 'L':
					descriptions.add("Waiting on a lock");
					break;
				case 'S':
					descriptions.add("Waiting on a mutex");
					break;
				case 'T':
					descriptions.add("Waiting on a transaction");
					break;
				case 'X':
					descriptions.add("Waiting on a transaction cleanup");
					break;
				case 'Y':
					descriptions.add("Waiting on a condition");
					break;
				default:
					break;
			}
		}

		if (normalizedFlags.length() > 2) {
			switch (Character.toUpperCase(normalizedFlags.charAt(2))) {
				case 'A':
					descriptions.add("DBSpace backup thread");
					break;
				case 'B':
					descriptions.add("Begin work");
					break;
				case 'C':
					descriptions.add("Committing/committed");
					break;
				case 'H':
					descriptions.add("Heuristic aborting/aborted");
					break;
				case 'P':
					descriptions.add("Preparing/prepared");
					break;
				case 'R':
					descriptions.add("Aborting/aborted");
					break;
				case 'X':
					descriptions.add("XA prepare");
					break;
				default:
					break;
			}
		}

		if (normalizedFlags.length() > 3 && Character.toUpperCase(normalizedFlags.charAt(3)) == 'P') {
			descriptions.add("Primary thread for a session");
		}

		if (normalizedFlags.length() > 4) {
			switch (Character.toUpperCase(normalizedFlags.charAt(4))) {
				case 'R':
					descriptions.add("Reading (RSAM Call)");
					break;
				case 'X':
					descriptions.add("Critical Write");
					break;
				default:
					break;
			}
		}

		if (normalizedFlags.length() > 6) {
			switch (Character.toUpperCase(normalizedFlags.charAt(6))) {
				case 'B':
					descriptions.add("BTree clean thread");
					break;
				case 'C':
					descriptions.add("Terminated user thread waiting for cleanup");
					break;
				case 'D':
					descriptions.add("Daemon thread");
					break;
				case 'F':
					descriptions.add("Page cleaner thread (flusher)");
					break;
				case 'M':
					descriptions.add("On-Monitor thread");
					break;
				default:
					break;
			}
		}

		// Flags with no recognised letter come back unchanged rather than as an empty string.
		if (descriptions.isEmpty()) {
			return normalizedFlags;
		}
		return String.join(", ", descriptions);
	}

	private void getUserSessionDetails(Hashtable props) {
		// The table and its header row are appended before any parsing. An empty or missing output
		// therefore still yields a UserSessionDetails table with no data rows.
		Element tableElement = doc.createElement("TABULAR");
		tableElement.setAttribute("tableName", "UserSessionDetails");
		Element dataElement = doc.createElement("Row");

		rootNode.appendChild(tableElement);
		Util.addRowElement(doc, dataElement, columnNames_UserSessionDetails);
		tableElement.appendChild(dataElement);
		try {
			String output = props == null ? null : (String) props.get("informix.cmd.user.session.information");
			if (output == null || output.isEmpty()) return;

			String[] lines = output.split("\\r?\\n");
			boolean headerSeen = false;
			// These default positions apply only to columns the header line does not name. Data
			// lines are never read before the header is found.
			int iAddress = 0, iFlags = 1, iSessId = 2, iUser = 3, iTty = 4, iWait = 5, iTout = 6, iLocks = 7, iNreads = 8, iNwrites = 9;
			int emittedRows = 0;

			for (String rawLine : lines) {
				String line = rawLine == null ? "" : rawLine.trim();
				if (line.isEmpty() || line.startsWith("--")) continue;
				if (!headerSeen) {
					String lowerLine = line.toLowerCase(Locale.ENGLISH);
					if (lowerLine.startsWith("address") && lowerLine.contains("sessid") && lowerLine.contains("user")) {
						String[] headerParts = lowerLine.split("\\s+");
						for (int i = 0; i < headerParts.length; i++) {
							String token = headerParts[i];
							if ("address".equals(token)) iAddress = i;
							else if ("flags".equals(token)) iFlags = i;
							else if ("sessid".equals(token)) iSessId = i;
							else if ("user".equals(token)) iUser = i;
							else if ("tty".equals(token)) iTty = i;
							else if ("wait".equals(token)) iWait = i;
							else if ("tout".equals(token)) iTout = i;
							else if ("locks".equals(token)) iLocks = i;
							else if ("nreads".equals(token)) iNreads = i;
							else if ("nwrites".equals(token)) iNwrites = i;
						}
						headerSeen = true;
					}
					continue;
				}
				// The summary line after the session list ends the table.
				if (line.toLowerCase(Locale.ENGLISH).contains("active,")
						|| line.toLowerCase(Locale.ENGLISH).contains("maximum concurrent")) break;
				String[] parts = line.split("\\s+");
				// need is one more than the highest column index, so every parts[...] below is in
				// range.
				int need = Math.max(iNwrites, Math.max(iNreads, Math.max(iLocks,
						Math.max(iTout, Math.max(iWait, Math.max(iTty,
								Math.max(iUser, Math.max(iSessId, Math.max(iFlags, iAddress))))))))) + 1;
				// Lines with too few fields or a non-hex address column are skipped rather than
				// treated as errors.
				if (parts.length < need || !isHexString(parts[iAddress])) {
					continue;
				}
				String address = parts[iAddress];
				String flags = expandUserSessionFlags(parts[iFlags]);
				String sessId = parts[iSessId];
				String user = parts[iUser];
				String tty = parts[iTty];
				String wait = parts[iWait];
				String tout = parts[iTout];
				String locks = parts[iLocks];
				String nreads = parts[iNreads];
				String nwrites = parts[iNwrites];
				Element userSessRow = doc.createElement("Row");
				Util.addRowElement(doc, userSessRow,
						new String[] { address, flags, sessId, user, tty, wait, tout, locks, nreads, nwrites });
				tableElement.appendChild(userSessRow);
				emittedRows++;
				// At most 1000 session rows are emitted.
				if (emittedRows >= 1000) {
					break;
				}
			}
		} catch (Exception e) {
			EUMLog.log("InformixEUMDataCollector :: getUserSessionDetails() :: Unable to collect User Session Details due to error : " + e.getMessage());
			e.printStackTrace();
		}
	}

}

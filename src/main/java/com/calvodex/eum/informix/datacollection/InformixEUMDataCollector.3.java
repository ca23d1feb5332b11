package com.calvodex.eum.informix.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InformixEUMDataCollector implements DataCollectorInterface {

	private Element rootNode;
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private HashMap<String, String> ifxMap = new HashMap<String, String>();
	// Columns for Session Statistics in command mode
	private final String[] columnNames_SessionStatistics = { "sid", "username", "SesTTY", "SessionPid", "hostname", "RSAMThreads", "TotalMemory",
			"UsedMemory", "DynamicExplain", "logint_time" };
	// Columns for Session Statistics in SQL mode
	private final String[] columnNames_SessionStatisticsSQL = { "sid", "username", "hostname", "logint_time" };

	private void populateLockDetailsFromProps(Element tabularNodeWeb, Hashtable props) {
		try {
			String lockOutput = (props == null) ? null : (String) props.get("informix.cmd.active.lock.information");
			if (lockOutput == null || lockOutput.isEmpty()) {
				return;
			}
			String[] lines = lockOutput.split("\\r?\\n");
			boolean headerSeen = false;
			// Default positions apply when the header lacks a token. Header matching is
			// case-insensitive, but data tokens keep their case.
			int iAddress = 0;
			int iWtlist = 1;
			int iOwner = 2;
			int iLklist = 3;
			int iType = 4;
			int iTblsnum = 5;
			int iRowId = 6;
			int iKeyOrBSize = 7;
			int iDml = -1;
			int iTableName = -1;
			HashMap<String, String[]> rowValuesByKey = new HashMap<String, String[]>();
			HashMap<String, List<String>> rowTypesByKey = new HashMap<String, List<String>>();
			HashMap<String, List<String>> rowRawTypesByKey = new HashMap<String, List<String>>();
			List<String> rowOrder = new ArrayList<String>();
			for (String rawLine : lines) {
				String line = (rawLine == null) ? "" : rawLine.trim();
				if (line.isEmpty() || line.startsWith("--")) {
					continue;
				}
				if (!headerSeen) {
					if (!StringUtils.startsWithIgnoreCase(line, "address")) {
						continue;
					}
					headerSeen = true;
					String[] headerParts = line.toLowerCase(Locale.ENGLISH).split("\\s+");
					for (int i = 0; i < headerParts.length; i++) {
						String token = headerParts[i];
						if ("address".equals(token)) {
							iAddress = i;
						} else if ("wtlist".equals(token)) {
							iWtlist = i;
						} else if ("owner".equals(token)) {
							iOwner = i;
						} else if ("lklist".equals(token)) {
							iLklist = i;
						} else if ("type".equals(token)) {
							iType = i;
						} else if ("tblsnum".equals(token)) {
							iTblsnum = i;
						} else if ("rowid".equals(token) || "rowidn".equals(token)) {
							iRowId = i;
						} else if ("key#/bsiz".equals(token)) {
							iKeyOrBSize = i;
						} else if ("dml".equals(token)) {
							iDml = i;
						} else if ("table_name".equals(token) || "tabname".equals(token) || "table".equals(token)) {
							iTableName = i;
						}
					}
					continue;
				}
				String[] parts = line.split("\\s+");
				// Only the always-present columns set the minimum; type, dml and table name are
				// optional and bounds-checked where read. With the default indexes a row needs 8
				// tokens.
				int minimumRequiredLength = Math.max(iKeyOrBSize, Math.max(iRowId, Math.max(iTblsnum, Math.max(iLklist, Math.max(iOwner, Math.max(iWtlist, iAddress)))))) + 1;
				if (parts.length < minimumRequiredLength) {
					continue;
				}
				// Skips lines whose address token is not hex or is shorter than 6 characters, so
				// other lines printed after the header are not read as locks.
				if (!isHexString(parts[iAddress]) || parts[iAddress].length() < 6) {
					continue;
				}
				String lockAddress = parts[iAddress];
				String lockOwner = parts[iOwner];
				String lockList = parts[iLklist];
				String lockType = (iType < parts.length) ? parts[iType] : "";
				String lockTblsnum = parts[iTblsnum];
				String onstatRowId = parts[iRowId];
				String lockKeyOrBSize = parts[iKeyOrBSize];
				String lockWtlist = (iWtlist >= 0 && iWtlist < parts.length) ? parts[iWtlist] : "";
				String dml = (iDml >= 0 && iDml < parts.length) ? parts[iDml] : "";
				String onstatTableName = "";
				if (iTableName >= 0 && iTableName < parts.length) {
					onstatTableName = parts[iTableName];
				}
				// A header-derived table column one past dml that holds no token means the row
				// came out one token short, so the last token is the table name. Example: dml at
				// 8, table_name at 9, and a 9-token row take parts[8] as the table and clear dml.
				if (iDml >= 0 && iTableName == iDml + 1 && parts.length == iTableName) {
					onstatTableName = parts[iDml];
					dml = "";
					// Table-name column missing, treat the shifted token as table name.
				}
				if (onstatTableName.isEmpty()) {
					// Positional fallback when no table name was found. With 10 or more tokens,
					// parts[8] is dml (unless already set) and parts[9] is the table. With exactly
					// 9 tokens, parts[8] is the table.
					if (parts.length >= 10) {
						if (dml.isEmpty()) {
							dml = parts[8];
						}
						onstatTableName = parts[9];
					} else if (parts.length == 9 && iDml < 0) {
						onstatTableName = parts[8];
					} else if (parts.length == 9 && iDml >= 0) {
						onstatTableName = parts[8];
						dml = "";
					}
				}
				String dataBaseCmd = "";
				String tableOwnerCmd = "";
				String tabNameCmd = onstatTableName;
				String tableSection = onstatTableName;
				// Splits "database:owner.table". For example "stores:informix.customer" gives
				// database "stores", owner "informix" and table "customer". A dot at the first or
				// last position leaves the whole section as the table name.
				int scopeSeparator = onstatTableName.indexOf(':');
				if (scopeSeparator >= 0) {
					dataBaseCmd = onstatTableName.substring(0, scopeSeparator).trim();
					tableSection = onstatTableName.substring(scopeSeparator + 1).trim();
				}
				int firstDot = tableSection.indexOf('.');
				if (firstDot > 0 && firstDot < tableSection.length() - 1) {
					tableOwnerCmd = tableSection.substring(0, firstDot).trim();
					tabNameCmd = tableSection.substring(firstDot + 1).trim();
				} else if (!tableSection.isEmpty()) {
					tabNameCmd = tableSection;
				}
				String rowIdDecimal;
				try {
					// Rowid is printed in hex and shown in decimal, so "1a" becomes "26". A token
					// that does not parse as hex is kept unchanged.
					rowIdDecimal = String.valueOf(Long.parseLong(onstatRowId, 16));
				} catch (NumberFormatException nfe) {
					rowIdDecimal = onstatRowId;
				}
				// The key leaves out type and wtlist, so lines for the same lock that differ only
				// in type merge into one row with their types joined. The wtlist of the first line
				// is the one kept.
				String rowKey = lockAddress + "~" + lockOwner + "~" + lockList + "~" + lockTblsnum + "~" + rowIdDecimal + "~" + lockKeyOrBSize
						+ "~" + dml + "~" + onstatTableName;
				String[] rowValues = rowValuesByKey.get(rowKey);
				if (rowValues == null) {
					// At most 1000 distinct rows are kept. New keys beyond that are dropped, but
					// types still accumulate on keys already kept.
					if (rowOrder.size() >= 1000) {
						continue;
					}
					rowValues = new String[] { lockAddress, lockOwner, lockList, lockTblsnum, rowIdDecimal, lockKeyOrBSize, dml, onstatTableName,
							tabNameCmd, lockWtlist, onstatRowId, dataBaseCmd, tableOwnerCmd };
					rowValuesByKey.put(rowKey, rowValues);
					rowOrder.add(rowKey);
				}
				List<String> types = rowTypesByKey.get(rowKey);
				if (types == null) {
					types = new ArrayList<String>();
					rowTypesByKey.put(rowKey, types);
				}
				String expandedType = getLockTypeDescription(lockType);
				if (!expandedType.isEmpty() && !types.contains(expandedType)) {
					types.add(expandedType);
				}
				List<String> rawTypes = rowRawTypesByKey.get(rowKey);
				if (rawTypes == null) {
					rawTypes = new ArrayList<String>();
					rowRawTypesByKey.put(rowKey, rawTypes);
				}
				if (!lockType.isEmpty() && !rawTypes.contains(lockType)) {
					rawTypes.add(lockType);
				}
			}
			for (String rowKey : rowOrder) {
				String[] rowValues = rowValuesByKey.get(rowKey);
				List<String> types = rowTypesByKey.get(rowKey);
				String aggregatedType = (types == null || types.isEmpty()) ? "" : String.join(", ", types);
				List<String> rawTypes = rowRawTypesByKey.get(rowKey);
				String aggregatedRawType = (rawTypes == null || rawTypes.isEmpty()) ? "" : String.join(", ", rawTypes);
				// Falls back to the raw type codes when none of them expanded to a description.
				String lockTypeForDisplay = aggregatedType.isEmpty() ? aggregatedRawType : aggregatedType;
				String sessionLogRowId = rowKey;
				Element lockDetailsRow = doc.createElement("Row");
				// This array sets the output column order by indexing into the array built above,
				// so reordering either one changes what each column shows.
				Util.addRowElement(doc, lockDetailsRow, new String[] { rowValues[10], rowValues[8], rowValues[11], rowValues[12], lockTypeForDisplay,
						rowValues[9], rowValues[0], rowValues[1], rowValues[2], rowValues[3], rowValues[5], rowValues[6], sessionLogRowId });
				tabularNodeWeb.appendChild(lockDetailsRow);
			}
		} catch (Exception e) {
			EUMLog.log("InformixEUMDataCollector :: populateLockDetailsFromProps() :: Unable to collect Lock Details due to error : " + e.getMessage());
			e.printStackTrace();
		}
	}


	private void getSessionStatistics(Connection conn, Hashtable props) {
		// Get the session statistics to display in the session response
		String monitoringMode = (props == null) ? "" : (String) props.get("monitoringModeEnabled");
		// Only the exact value "Yes" selects command mode. Null or any other value uses SQL mode.
		boolean isCommandMode = (monitoringMode != null && monitoringMode.equals("Yes"));
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "SessionStatistics");
		Element row = doc.createElement("Row");
		String[] headerValues = isCommandMode ? columnNames_SessionStatistics : columnNames_SessionStatisticsSQL;
		Util.addRowElement(doc, row, headerValues);
		tabularNodeWeb.appendChild(row);
		// The header row is attached before population, so the table still appears with its header
		// if population fails or returns early.
		rootNode.appendChild(tabularNodeWeb);
		populateSessionStatistics(tabularNodeWeb, conn, props, isCommandMode);
	}

	private void populateSessionStatistics(Element tabularNodeWeb, Connection conn, Hashtable props, boolean isCommandMode) {
		String qry = "";
		ResultSet rs = null;
		Statement stmt = null;
		String output = (isCommandMode && props != null) ? (String) props.get("informix.cmd.session.information") : null;
		try {
			// In command mode with no output, the query is not run and only the header row is
			// sent.
			if (isCommandMode && (output == null || output.isEmpty())) {
				return;
			}
			stmt = conn.createStatement();
			// Newest 1000 sessions by login time. In command mode this is used only to look up
			// login times, so sessions outside it get an empty login time.
			qry = "SELECT FIRST 1000 sid, username, hostname, "
					+ "DBINFO(\"UTC_TO_DATETIME\",connected) AS logint_time, HEX(state) AS s_state " + "FROM syssessions ORDER BY logint_time DESC";
			rs = stmt.executeQuery(qry);
			HashMap<String, String> loginTimeBySessionId = new HashMap<String, String>();
			if (isCommandMode) {
				while (rs.next()) {
					// Keys come from getLong so they match the plain digit sid tokens of the
					// command output, for example "42".
					loginTimeBySessionId.put(String.valueOf(rs.getLong("sid")), rs.getString("logint_time"));
				}
				String[] lines = output.split("\\r?\\n");
				boolean firstHeaderSeen = false;
				boolean secondHeaderSeen = false;
				for (String rawLine : lines) {
					String line = (rawLine == null) ? "" : rawLine.trim();
					if (line.isEmpty() || line.startsWith("--")) {
						continue;
					}
					if (!firstHeaderSeen) {
						// Data starts only after two header lines: one beginning with "session"
						// that contains "#RSAM", then one beginning with "id".
						if (StringUtils.startsWithIgnoreCase(line, "session") && rawLine.contains("#RSAM")) {
							firstHeaderSeen = true;
						}
						continue;
					}
					if (!secondHeaderSeen) {
						if (StringUtils.startsWithIgnoreCase(line, "id")) {
							secondHeaderSeen = true;
						}
						continue;
					}
					if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
						continue;
					}
					String[] parts = line.split("\\s+");
					// Rows need a numeric sid and at least 9 tokens. Tokens beyond the ninth are
					// ignored.
					if (parts.length < 9 || !isAllDigits(parts[0])) {
						continue;
					}
					String sid = parts[0];
					String username = parts[1];
					String tty = parts[2];
					String pid = parts[3];
					String hostname = parts[4];
					String rsamThreads = parts[5];
					String totalMemory = parts[6];
					String usedMemory = parts[7];
					String dynamicExplain = parts[8];
					String logintTime = loginTimeBySessionId.get(sid);
					logintTime = (logintTime == null) ? "" : logintTime;
					Element sessionRow = doc.createElement("Row");
					Util.addRowElement(doc, sessionRow,
							new String[] { sid, username, tty, pid, hostname, rsamThreads, totalMemory, usedMemory, dynamicExplain, logintTime });
					tabularNodeWeb.appendChild(sessionRow);

				}
				return;
			}
			while (rs.next()) {

				Long sid = rs.getLong("sid");
				String username = rs.getString("username");
				String hostname = Util.removeJunkCharacters(rs.getString("hostname"));
				String logint_time = rs.getString("logint_time");

				Element sessionRow = doc.createElement("Row");
				Util.addRowElement(doc, sessionRow, new String[] { "" + sid, "" + username, "" + hostname, "" + logint_time });
				tabularNodeWeb.appendChild(sessionRow);
			}
		} catch (Exception e) {
			EUMLog.log("EUM Informix : Unable to collect Session Statistics due to error : " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					// The underlying resultset present in a statement will be automatically be
					// closed when the statement is closed.
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void getConfiguration(Connection conn) {
		String qry = "";
		String cf_name;
		String cf_value;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			qry = "select cf_name, cf_effective from sysconfig where cf_name in (\"ROOTNAME\",\"ROOTPATH\", \"ROOTSIZE\", \"DBSERVERNAME\", \"DBSERVERALIAS\", \"SERVERNUM\", \"MSGPATH\", \"CONSOLE\", \"TAPEDEV\", \"LOGSIZE\", \"LOCKS\", \"SQLTRACE\", \"USERMAPPING\")";
			rs = stmt.executeQuery(qry);
			while (rs.next()) {
				cf_name = rs.getString("cf_name").toLowerCase();
				cf_value = rs.getString("cf_effective");
				// Attribute names are lower-cased. ROOTSIZE is divided by 1024 with integer
				// division, so 204800 becomes 200.
				if ("rootsize".equalsIgnoreCase(cf_name.trim()))
					rootNode.setAttribute(cf_name.trim(), "" + (Integer.parseInt(cf_value.trim()) / 1024));
				else
					rootNode.setAttribute(cf_name.trim(), cf_value.trim());
			}
		} catch (SQLException e) {
			EUMLog.log("EUM Informix : Unable to collect Configuration details due to error : " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				// The underlying resultset present in a statement will be automatically be
				// closed when the statement is closed.
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private String getReponseInXml() {
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, returns whatever was written so far, which may be empty.
			return sw.toString();
		}
	}

	private HashMap<String, String> getReponseInMap() {
		// The same map is returned on every call, and xmlResponse is overwritten each time.
		ifxMap.put("xmlResponse", getReponseInXml());
		return ifxMap;
	}

	private void createDocument() {
		try {
			//DOM object which holds the dc response
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Fixed English symbols keep '.' as the decimal separator, so Double.valueOf can parse the
	 * formatted text in any default locale. For example 3.14159 gives 3.14.
	 */
	double roundTwoDecimals(double d) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
		return Double.valueOf(twoDForm.format(d));
	}

}

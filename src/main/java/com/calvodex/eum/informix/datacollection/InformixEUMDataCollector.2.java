package com.calvodex.eum.informix.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InformixEUMDataCollector implements DataCollectorInterface {

	private Document doc;
	private Element rootNode;
	private final String[] columnNames_DataBases={"name","dbspace","owner","created","is_logging","is_buff_log","is_ansi","is_nls","is_case_insens","dbAccessibility"};
	private int versionCode = -1;

	private void getDBSpaceDetails(Connection conn,Hashtable props){
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		// The header row is attached before querying, so on an SQL error the table still holds its
		// header row.
		Element tabularNodeWeb=doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName","DBSpaceUsage");
		Element row = doc.createElement("Row");
		Util.addRowElement(doc,row, columnNames_DBSpaceUsage);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		try{
			// Extra dbspace details parsed from the "Dbspaces" section of the chunk information output, keyed by dbspace number
			HashMap<String, String[]> dbspaceExtrasByNumber = new HashMap<String, String[]>();
			String chunkInfoOutput = props == null ? null : (String) props.get("informix.cmd.chunk.information");
			if (chunkInfoOutput != null && !chunkInfoOutput.isEmpty()) {
				String[] lines = chunkInfoOutput.split("\\r?\\n");
				boolean inDbspaces = false;
				boolean headerSeen = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					// Each Dbspaces heading resets headerSeen, so rows are taken only after a
					// following line that starts with "address".
					if (line.equalsIgnoreCase("Dbspaces")) {
						inDbspaces = true;
						headerSeen = false;
						continue;
					}
					if (!inDbspaces || line.isEmpty()) {
						continue;
					}
					// Parsing stops at the Chunks heading, a NOTE line or the summary line
					// containing "active,", so only rows of the Dbspaces table are kept.
					if (line.equalsIgnoreCase("Chunks") || line.startsWith("NOTE:") || line.toLowerCase().contains("active,")) {
						break;
					}
					if (!headerSeen && line.toLowerCase().startsWith("address")) {
						headerSeen = true;
						continue;
					}
					if (!headerSeen) {
						continue;
					}
					String[] parts = line.split("\\s+");
					// Needs at least 9 tokens and a numeric second token; wrapped or stray lines
					// are skipped.
					if (parts.length >= 9 && parts[1].matches("\\d+")) {
						String dbSpaceAddress = parts[0];
						String dbSpaceNumber = parts[1];
						String dbSpaceFlags = parts[2];
						String firstChunkNumber = parts[3];
						String totalChunks = parts[4];
						String dbSpacePageSize = parts[5];
						// The owner is the second-to-last token, and the last token is not stored.
						String dbSpaceOwner = parts[parts.length - 2];
						StringBuilder decodedFlagsBuilder = new StringBuilder();
						// Joins every token between the page size and the owner, so multi-word
						// flag text stays together. With 10 tokens, parts[6] and parts[7] form the
						// flags and parts[8] is the owner.
						for (int i = 6; i <= parts.length - 3; i++) {
							if (decodedFlagsBuilder.length() > 0) {
								decodedFlagsBuilder.append(' ');
							}
							decodedFlagsBuilder.append(parts[i]);
						}
						String dbSpaceFlagsDecoded = decodedFlagsBuilder.toString();
						// Array order is address, number, decoded flags, first chunk, total
						// chunks, page size, owner; the reads below depend on these indexes.
						dbspaceExtrasByNumber.put(dbSpaceNumber, new String[]{dbSpaceAddress, dbSpaceNumber, dbSpaceFlagsDecoded, firstChunkNumber, totalChunks, dbSpacePageSize, dbSpaceOwner});
					}
				}
			}
			stmt=conn.createStatement();
			String enableSBSpaceBasedCalculation=(String)props.get("enableSBSpaceBasedCalculation");
			// Only an exact "true" value, in any case, selects the query that leaves sbspace
			// chksize and udfree unscaled by pagesize; all other spaces are multiplied by
			// pagesize.
			if(StringUtils.isNotBlank(enableSBSpaceBasedCalculation) && "true".equalsIgnoreCase(enableSBSpaceBasedCalculation)){
				qry = "SELECT " +
						"d.dbsnum AS dbspace_number, " +
						"d.name AS dbspace, " +
						"d.nchunks AS total_chunks_in_dbspace, " +
						"d.flags AS dbspace_flags, " +
						"d.owner AS dbspace_owner, " +
						"SUM(CASE WHEN d.is_sbspace = 1 THEN c.chksize ELSE c.chksize * c.pagesize END) AS allocated, " +
						"SUM(CASE WHEN d.is_sbspace = 1 THEN c.udfree ELSE c.nfree * c.pagesize END) AS free, " +
						"ROUND(100 * (SUM(CASE WHEN d.is_sbspace = 1 THEN (c.chksize - c.udfree) ELSE ((c.chksize * c.pagesize) - (c.nfree * c.pagesize)) END)) / " +
						"SUM(CASE WHEN d.is_sbspace = 1 THEN c.chksize ELSE c.chksize * c.pagesize END)) AS pcused, " +
						"SUM(i.pagesread) AS diskreads, " +
						"SUM(i.pageswritten) AS diskwrites " +
						"FROM sysdbspaces d " +
						"JOIN syschunks c ON d.dbsnum = c.dbsnum " +
						"JOIN syschkio i ON c.chknum = i.chunknum " +
						"GROUP BY d.dbsnum, d.name, d.nchunks, d.flags, d.owner " +
						"ORDER BY pcused DESC";
			}
			else{
				qry="SELECT "+
						"d.dbsnum AS dbspace_number, "+
						"d.name AS dbspace, "+
						"d.nchunks AS total_chunks_in_dbspace, "+
						"d.flags AS dbspace_flags, "+
						"d.owner AS dbspace_owner, "+
						"SUM(c.chksize * c.pagesize) AS allocated, "+
						"SUM(c.nfree * c.pagesize) AS free, "+
						"ROUND(((SUM(c.chksize) - SUM(c.nfree)) / NULLIF(SUM(c.chksize),0)) * 100, 2) AS pcused, "+
						"SUM(io.pagesread) AS diskreads, "+
						"SUM(io.pageswritten) AS diskwrites "+
						"FROM sysdbspaces d "+
						"JOIN syschunks c ON d.dbsnum = c.dbsnum "+
						"JOIN syschkio io ON c.chknum = io.chunknum "+
						"GROUP BY d.dbsnum, d.name, d.nchunks, d.flags, d.owner "+
						"ORDER BY pcused DESC";
			}
			rs=stmt.executeQuery(qry);
			while(rs.next()){
				String dbspace=rs.getString("dbspace")==null?"":rs.getString("dbspace").trim();
				// Divides by 1,048,576, so 52,428,800 becomes 50.
				Double allocated=roundTwoDecimals(rs.getDouble("allocated")/(1024*1024));
				Double free=roundTwoDecimals(rs.getDouble("free")/(1024*1024));
				int pcused=rs.getInt("pcused");
				Long diskread=rs.getLong("diskreads");
				Long diskwrite=rs.getLong("diskwrites");
				String dbSpaceNumber=rs.getString("dbspace_number");
				String dbSpaceFlags=rs.getString("dbspace_flags");
				String totalChunks=rs.getString("total_chunks_in_dbspace");
				String dbSpaceOwner=rs.getString("dbspace_owner");
				// Matching needs the query's dbspace number text to equal the parsed token
				// exactly; with no match, only query values are used and the extra columns stay
				// empty.
				String[] dbspaceExtras = dbspaceExtrasByNumber.get(dbSpaceNumber);
				String dbSpaceAddress = dbspaceExtras == null ? "" : dbspaceExtras[0];
				// When parsed details exist, they replace the query's number, chunk count and
				// owner. The flags column still comes from the query.
				dbSpaceNumber = dbspaceExtras == null ? dbSpaceNumber : dbspaceExtras[1];
				String dbSpaceFlagsCmd = dbspaceExtras == null ? "" : dbspaceExtras[2];
				String firstChunkNumber = dbspaceExtras == null ? "" : dbspaceExtras[3];
				totalChunks = dbspaceExtras == null ? totalChunks : dbspaceExtras[4];
				String dbSpacePageSize = dbspaceExtras == null ? "" : dbspaceExtras[5];
				dbSpaceOwner = dbspaceExtras == null ? dbSpaceOwner : dbspaceExtras[6];
				Element dbSpaceUsageRow = doc.createElement("Row");
				// Value order must match the DBSpaceUsage header columns.
				Util.addRowElement(doc,dbSpaceUsageRow, new String[]{dbSpaceNumber,dbspace,allocated+"",free+"",pcused+"",diskread+"",diskwrite+"", totalChunks, dbSpaceFlags, dbSpaceFlagsCmd, dbSpaceOwner, dbSpaceAddress, firstChunkNumber, dbSpacePageSize});
				tabularNodeWeb.appendChild(dbSpaceUsageRow);
			}
		}catch(SQLException e){
			EUMLog.log("EUM Informix : Unable to collect DB Space Usage due to error : "+e.getMessage());
			e.printStackTrace();
		}finally{
			// The result set is closed before its statement.
			try{
				if(rs!=null)
					rs.close();
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}

	private void getDataBases(Connection conn,Hashtable props){
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		Element tabularNodeWeb=doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName","DataBases");
		Element row = doc.createElement("Row");
		Util.addRowElement(doc,row, columnNames_DataBases);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		try{
			stmt=conn.createStatement();
			// is_case_insens is only selected from version code 1170 up. The default of -1 selects
			// the older query, which reports -1 for that column.
			if(versionCode >= 1170){
				qry="Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, is_case_insens, flags from sysdatabases";
			}else{
				qry="Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, flags from sysdatabases";
			}
			rs=stmt.executeQuery(qry);
			while(rs.next()){
				String name=rs.getString("name")==null?"":rs.getString("name").trim();
				String dbspace=rs.getString("dbspace")==null?"":rs.getString("dbspace").trim();
				String owner=rs.getString("owner")==null?"":rs.getString("owner").trim();
				String created=rs.getString("created")==null?"":rs.getString("created").trim();
				int is_logging=rs.getInt("is_logging");
				int is_buff_log=rs.getInt("is_buff_log");
				int is_ansi=rs.getInt("is_ansi");
				int is_nls=rs.getInt("is_nls");
				int is_case_insens = -1;
				if(versionCode >= 1170){
					is_case_insens=rs.getInt("is_case_insens");
				}
				// Opens a separate connection for each listed database and reports "1" only if it
				// succeeds.
				String dbAccessibility = isDatabaseAccessible(props, name) ? "1" : "0";
				Element dbSpaceUsageRow = doc.createElement("Row");
				Util.addRowElement(doc,dbSpaceUsageRow,new String[]{name,dbspace,owner,created,is_logging+"",is_buff_log+"",is_ansi+"",is_nls+"",is_case_insens+"", dbAccessibility});
				tabularNodeWeb.appendChild(dbSpaceUsageRow);
			}
		}catch(SQLException e){
			EUMLog.log("EUM Informix : Unable to collect Database details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}

	// Each part is validated before it is placed in the URL
	private String buildInformixJdbcUrl(String hostName, int port, String databaseName, String ifxServer, String dblocale, int loginTimeout) {
		// Any failed check throws IllegalArgumentException, which the caller treats as not
		// accessible.
		if(hostName == null || !hostName.matches("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]]{1,1024}$")) {
			throw new IllegalArgumentException("Invalid host name for Informix JDBC URL");
		}
		if(ifxServer == null || !ifxServer.matches("^[\\p{L}\\p{N}\\s\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\=\\+\\{\\[\\}\\]\\|\\\\\\:\\;\\\"\\'\\<\\,\\>\\.\\?\\/]{1,1024}$")) {
			throw new IllegalArgumentException("Invalid Informix server name for Informix JDBC URL");
		}
		// An empty name passes this check, but isDatabaseAccessible rejects empty names before
		// this is called.
		if(databaseName == null || !databaseName.matches("^[A-Za-z0-9_]{0,127}$")) {
			throw new IllegalArgumentException("Invalid database name for Informix JDBC URL");
		}
		// Accepts forms like en_us.utf8. A null or empty locale leaves DB_LOCALE out of the URL.
		if(dblocale != null && dblocale.isEmpty() == false && !dblocale.matches("^[A-Za-z]{2}_[A-Za-z]{2}\\.[A-Za-z0-9_-]+$")) {
			throw new IllegalArgumentException("Invalid DB locale for Informix JDBC URL");
		}
		String jdbcUrl = "jdbc:informix-sqli://" + hostName + ":" + port + "/" + databaseName +
				":INFORMIXSERVER=" + ifxServer + ";LOGINTIMEOUT=" + loginTimeout +
				";INFORMIXCONTIME=" + (loginTimeout / 1000);
		if(dblocale != null && dblocale.isEmpty() == false){
			jdbcUrl += ";DB_LOCALE=" + dblocale;
		}
		return jdbcUrl;
	}

	private boolean isDatabaseAccessible(Hashtable props, String databaseName) {
		Connection databaseConnection = null;
		try {
			String hostName = (String) props.get("hostname");
			String portValue = (String) props.get("port");
			String ifxServer = (String) props.get("informixserver");
			String username = (String) props.get("username");
			String password = (String) props.get("password");
			String dblocale = (String) props.get("dblocale");
			// The login timeout is in milliseconds and defaults to 15000. A non-numeric value
			// throws, and the catch then reports the database as not accessible.
			int loginTimeout = Integer.parseInt((String) props.getOrDefault("logintimeout", "15000"));

			// Returns false without trying a connection if any required property is missing.
			if(hostName == null || portValue == null || ifxServer == null || username == null || password == null || databaseName == null || databaseName.isEmpty()) {
				return false;
			}
			int port = Integer.parseInt(portValue);
			String databaseUrl = buildInformixJdbcUrl(hostName, port, databaseName, ifxServer, dblocale, loginTimeout);
			databaseConnection = DriverManager.getConnection(databaseUrl, username, password);
			return true;
		} catch(Exception e) {
			EUMLog.log("EUM Informix : Database accessibility check failed for database : " + databaseName + ". Error Message : " + e.getMessage());
			return false;
		} finally {
			try {
				if(databaseConnection != null) {
					databaseConnection.close();
				}
			} catch(SQLException e) {
				EUMLog.log("EUM Informix : Failed to close database accessibility connection for database : " + databaseName + ". Error Message : " + e.getMessage());
			}
		}
	}
}

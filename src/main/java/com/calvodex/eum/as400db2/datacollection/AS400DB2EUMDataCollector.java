/*
 * Collects performance and inventory figures from a DB2 for IBM i system over JDBC and returns
 * them as an XML document built in memory. A call to startDatacollection builds a fresh document
 * with a DC root, opens one connection and one Statement, and runs the collectors in a fixed
 * order. System status, CPU and health figures become attributes of the root, while memory pools,
 * JVMs, heaps and schemas each become a TABULAR child of ROW and Value elements. Every query
 * reuses the shared Statement, so each collector closes its ResultSet before the next query runs,
 * and the statement and connection are closed at the end.
 */
package com.calvodex.eum.as400db2.datacollection;

import com.ibm.as400.access.AS400JDBCDriver;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Holds the connection, statement and document of the current run in instance fields, so one run
 * uses the state the previous run left until it overwrites it.
 */
public class AS400DB2EUMDataCollector implements DataCollectorInterface {

	Connection connection = null;
	String hostname = new String();
	String username = new String();
	Statement select = null;

	/**
	 * Shared by all instances and read and written only under the class lock in getConnection, so
	 * the driver is registered at most once per class load.
	 */
	private static boolean driverRegistered = false;

	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;

	/**
	 * Order matters: the document must exist before getPerformanceData writes to rootNode, and it
	 * is handed to Util only after all collectors have finished.
	 */
	public HashMap<String, String> startDatacollection(final Properties props) {
		createDocument();
		getPerformanceData(props);
		return Util.getReponseInMap(doc, new HashMap<String, String>());
	}

	/** The agent keeps each monitor configuration as a Properties. */
	public HashMap startDatacollection(Hashtable props) {
		// The cast throws ClassCastException for a Hashtable that is not a Properties instance.
		return startDatacollection((Properties) props);
	}

	/**
	 * Replaces doc and rootNode on every call, so data from an earlier run never carries over into
	 * a new response.
	 */
	protected void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			// root elements
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The finally block runs on every exit, including the early return when no connection could be
	 * made.
	 */
	private void getPerformanceData(final Properties props) {
		hostname = props.getProperty("HostName");
		username = props.getProperty("username");
		final String password = props.getProperty("password");
		final String isSSL = props.getProperty("useSSL", "false");
		try {
			final long t1 = System.currentTimeMillis();
			connection = getConnection(hostname, username, password, isSSL);
			if (connection == null) {
				return;
			}
			select = connection.createStatement();
			final long t2 = System.currentTimeMillis();
			EUMLog.log("DB2 for iSeries : Connection successfully established after" + (t2 - t1) + " ms using the " + " user:" + username
					+ " while connecting " + hostname);
			// System status goes first because it also reads the DB2 for i version through the
			// same statement, and then the CPU query is picked from that version.
			getSystemStatusinfo();
			getHealthOverview();
			getTableDetails();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				select.close();
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DB2 for iSeries : Error while Closing Select Statement using the " + " user: " + username + " , Hostname: "
						+ hostname + ", message =" + e.getMessage());
			}
			closeConnection();
		}
	}

	/**
	 * Method to collect the tabular details.
	 */
	private void getTableDetails() {

		// The first four table names also name QSYS2 views or queries in gettabularattributes, and
		// each array gives both the selected columns and the header row.
		final String memorypool[] = { "RESERVED_SIZE", "CURRENT_SIZE", "MAXIMUM_ACTIVE_THREADS", "CURRENT_THREADS", "ELAPSED_TIME",
				"POOL_NAME" };
		gettabularattributes("MEMORY_POOL_INFO", memorypool);

		final String job[] = { "PROCESS_ID", "START_TIME", "JAVA_THREAD_COUNT", "TOTAL_GC_TIME", "CURRENT_HEAP_SIZE", "IN_USE_HEAP_SIZE",
				"MAX_HEAP_SIZE", "JOB_NAME" };
		gettabularattributes("JVM_INFO", job);

		final String heap[] = { "PROCESS_ID", "CURRENT_HEAP_SIZE", "IN_USE_HEAP_SIZE", "MAX_HEAP_SIZE", "JOB_NAME" };
		gettabularattributes("JVM_HEAPINFO", heap);

		final String schema[] = { "TABLE_SCHEMA", "TABLECOUNT", "SIZE", "PARTITIONCOUNT", "PAGES", "DISTINCTINDEXES", "INSERTOPERATIONS",
				"UPDATEOPERATIONS", "DELETEOPERATIONS", "LOGICALREADS" };
		gettabularattributes("SCHEMA_DETAILS", schema);
	}

	/**
	 * With no rows no attributes are set, and with several rows each later row overwrites the
	 * attributes of the one before.
	 */
	private void getHealthOverview() {
		ResultSet rs1 = null;
		try {
			rs1 = select.executeQuery("CALL QSYS2.Health_Database_Overview(1, '%', NULL, NULL, NULL)");
			while (rs1.next()) {
				rootNode.setAttribute("SCHEMAS", rs1.getString("SCHEMAS"));
				rootNode.setAttribute("TABLES", rs1.getString("TABLES"));
				rootNode.setAttribute("PARTITIONED_TABLES", rs1.getString("PARTITIONED_TABLES"));
				rootNode.setAttribute("DISTRIBUTED_TABLES", rs1.getString("DISTRIBUTED_TABLES"));
				rootNode.setAttribute("MATERIALIZED_QUERY_TABLES", rs1.getString("MATERIALIZED_QUERY_TABLES"));
				rootNode.setAttribute("PHYSICAL_FILES", rs1.getString("PHYSICAL_FILES"));
				rootNode.setAttribute("SOURCE_FILES", rs1.getString("SOURCE_FILES"));
				rootNode.setAttribute("LOGICAL_FILES", rs1.getString("LOGICAL_FILES"));
				rootNode.setAttribute("EXTERNAL_TRIGGERS", rs1.getString("EXTERNAL_TRIGGERS"));
				rootNode.setAttribute("SQL_TRIGGERS", rs1.getString("SQL_TRIGGERS"));
				rootNode.setAttribute("ALIASES", rs1.getString("ALIASES"));
				rootNode.setAttribute("DDM_FILES", rs1.getString("DDM_FILES"));
				rootNode.setAttribute("EXTERNAL_PROCEDURES", rs1.getString("EXTERNAL_PROCEDURES"));
				rootNode.setAttribute("SQL_PROCEDURES", rs1.getString("SQL_PROCEDURES"));
				rootNode.setAttribute("SEQUENCES", rs1.getString("SEQUENCES"));
				rootNode.setAttribute("GLOBAL_VARIABLES", rs1.getString("GLOBAL_VARIABLES"));
				rootNode.setAttribute("JOURNALS", rs1.getString("JOURNALS"));
				rootNode.setAttribute("JOURNAL_RECEIVERS", rs1.getString("JOURNAL_RECEIVERS"));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			EUMLog.log("DB2 for iSeries : Exception While Executing query from QSYS2.Health_Database_Overview." + "For the " + " user:"
					+ username + " while connecting " + hostname + " , message = " + e.getMessage());
		} finally {
			try {
				if (rs1 != null) {
					rs1.close();
				}
			} catch (final SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to collect the system status details into XML.
	 */
	private void getSystemStatusinfo() {

		/** Get System_Status_info here. **/
		ResultSet rs = null;
		// Each name serves both as a selected column and as the root attribute it is stored under,
		// so the query reads SELECT TOTAL_JOBS_IN_SYSTEM,MAXIMUM_JOBS_IN_SYSTEM,... FROM
		// QSYS2.SYSTEM_STATUS_INFO.
		final String systemStatusinfo[] = { "TOTAL_JOBS_IN_SYSTEM", "MAXIMUM_JOBS_IN_SYSTEM", "ACTIVE_JOBS_IN_SYSTEM",
				"INTERACTIVE_JOBS_IN_SYSTEM", "CONFIGURED_CPUS", "CURRENT_CPU_CAPACITY", "MAIN_STORAGE_SIZE", "SYSTEM_ASP_STORAGE",
				"SYSTEM_ASP_USED", "PARTITION_ID", "NUMBER_OF_PARTITIONS", "ACTIVE_THREADS_IN_SYSTEM" };
		try {
			rs = select.executeQuery("SELECT " + StringUtils.join(systemStatusinfo, ",") + " FROM QSYS2.SYSTEM_STATUS_INFO");
			while (rs.next()) {
				for (int i = 0; i < systemStatusinfo.length; i++) {
					rootNode.setAttribute(systemStatusinfo[i], rs.getString(systemStatusinfo[i]));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			EUMLog.log("DB2 for iSeries : Exception While Executing query from QSYS2.SYSTEM_STATUS_INFO.For the " + " user:" + username
					+ " while connecting " + hostname + " , message=" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		/** To get average cpu rate , which is else available we have a separate function in DB2 for i v7.3 and higher **/
		final double version = getDB2foriVersion();
		try {
			// Any version of 7.3 or above, such as 7.4, uses the SYSTEM_ACTIVITY_INFO table
			// function. Anything lower, such as 7.2, or -1 when the version could not be read,
			// falls back to the SYSTEM_STATUS_INFO view.
			final String cpuQuery = version >= 7.3
					? "SELECT AVERAGE_CPU_RATE, AVERAGE_CPU_UTILIZATION FROM TABLE(QSYS2.SYSTEM_ACTIVITY_INFO())"
					: "SELECT AVERAGE_CPU_RATE, AVERAGE_CPU_UTILIZATION FROM QSYS2.SYSTEM_STATUS_INFO";
			// The rs variable is reused here, and the finally block above has already closed the
			// first result set.
			rs = select.executeQuery(cpuQuery);
			if (rs.next()) {
				rootNode.setAttribute("AVERAGE_CPU_RATE", rs.getString("AVERAGE_CPU_RATE"));
				rootNode.setAttribute("AVERAGE_CPU_UTILIZATION", rs.getString("AVERAGE_CPU_UTILIZATION"));
			}

		} catch (final Exception e) {
			EUMLog.log("DB2 for iSeries : Exception While Executing query to get AVERAGE_CPU_RATE and AVERAGE_CPU_UTILIZATION."
					+ "For the " + " user:" + username + " while connecting " + hostname + " , message=" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get DB2 for i Version eg: DB2 for i V7R4 will return '7.4'.
	 * 
	 * @return the version, or -1 if it could not be read
	 */
	private double getDB2foriVersion() {
		ResultSet rs = null;
		try {
			rs = select.executeQuery("SELECT os_version, os_release FROM SYSIBMADM.ENV_SYS_INFO");
			if (rs.next()) {
				// Joins the two columns with a dot, so os_version 7 and os_release 4 give "7.4",
				// which parses to 7.4. A value that does not parse lands in the catch and yields
				// -1.
				final String version = rs.getString("os_version") + "." + rs.getString("os_release");
				return Double.parseDouble(version);
			}
		} catch (final Exception e) {
			EUMLog.log("DB2 for iSeries : Exception While Executing query from SYSIBMADM.ENV_SYS_INFO to get DB2 for i version."
					+ "For the " + " user:" + username + " while connecting " + hostname + " , message=" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when the query returns no row or when any step throws.
		return -1;
	}

	/** This method queries the given table's attributes and collects them into a tabular node **/
	private void gettabularattributes(final String tablename, final String query_attrs[]) {
		ResultSet rs = null;
		try {
			// The TABULAR node is attached before any query runs, so after a failure the table
			// stays in the response with only its header or with part of its rows.
			final Element tableNode = addTabluarNode(doc, rootNode, tablename);
			final List<Object> header = new ArrayList<Object>();
			// The JVM_INFO header differs from its query columns: the four heap sizes and start
			// time are not shown raw but feed START_TIME and the computed HEAP_USAGE.
			if ("JVM_INFO".equals(tablename)) {
				header.add("PROCESS_ID");
				header.add("JOB_NAME");
				header.add("TOTAL_GC_TIME");
				header.add("JAVA_THREAD_COUNT");
				header.add("START_TIME");
				header.add("HEAP_USAGE");
			} else {
				for (final String value : query_attrs) {
					header.add(value);
				}
			}
			addRowToTableNode(doc, tableNode, header);

			if ("SCHEMA_DETAILS".equals(tablename)) {
				// The column aliases must match the names in the schema array, because each row is
				// read back by those names. Only the ten schemas with the largest total data size,
				// summed and divided by 1024, are returned.
				rs = select.executeQuery(
						"SELECT TABLE_SCHEMA,Count(*) as TABLECOUNT,SUM(DATA_SIZE)/1024  as SIZE "
						+ ",SUM(NUMBER_PARTITIONS) as PARTITIONCOUNT ,SUM(NUMBER_PAGES) as PAGES ,SUM(NUMBER_DISTINCT_INDEXES) "
						+ "as DISTINCTINDEXES,SUM(INSERT_OPERATIONS) as INSERTOPERATIONS,SUM(UPDATE_OPERATIONS) "
						+ "as UPDATEOPERATIONS,SUM(DELETE_OPERATIONS) as DELETEOPERATIONS,SUM(LOGICAL_READS) as LOGICALREADS "
						+ " FROM qsys2.systablestat " + " GROUP BY TABLE_SCHEMA ORDER BY SIZE DESC LIMIT 10");
			} else if ("JVM_INFO".equals(tablename)) {
				rs = select.executeQuery("SELECT " + StringUtils.join(query_attrs, ",") + " FROM QSYS2.JVM_INFO "
						+ " ORDER BY TOTAL_GC_TIME DESC FETCH FIRST 10 ROWS ONLY");
			} else if ("JVM_HEAPINFO".equals(tablename)) {
				// Reads the same QSYS2.JVM_INFO view as JVM_INFO but ranks the rows by in-use heap
				// instead of garbage collection time.
				rs = select.executeQuery("SELECT " + StringUtils.join(query_attrs, ",") + " FROM QSYS2.JVM_INFO "
						+ " ORDER BY IN_USE_HEAP_SIZE DESC FETCH FIRST 10 ROWS ONLY");
			} else {
				// The default branch reads every row of QSYS2 followed by the table name, which
				// here is only MEMORY_POOL_INFO.
				rs = select.executeQuery("SELECT " + StringUtils.join(query_attrs, ",") + " FROM QSYS2." + tablename);
			}
			while (rs.next()) {
				final List<Object> rowValues = new ArrayList<Object>();
				if ("JVM_INFO".equals(tablename)) {
					rowValues.add(rs.getString("PROCESS_ID"));
					rowValues.add(rs.getString("JOB_NAME"));
					rowValues.add(rs.getString("TOTAL_GC_TIME"));
					rowValues.add(rs.getString("JAVA_THREAD_COUNT"));
					// Keeps the first 19 characters. A shorter value throws
					// StringIndexOutOfBoundsException, which the catch below handles, ending this
					// table at that row.
					rowValues.add(rs.getString("START_TIME").substring(0, 19));
					// Heap usage in percent, so a current heap of 256 over a maximum of 1024 gives
					// 25.0. A maximum of 0 gives Infinity or NaN under double division.
					rowValues.add(Double.parseDouble(rs.getString("CURRENT_HEAP_SIZE")) * 100 / Double.parseDouble(rs.getString("MAX_HEAP_SIZE")));
				} else {
					for (int i = 0; i < query_attrs.length; i++) {
						rowValues.add(rs.getString(query_attrs[i]));
					}
				}
				addRowToTableNode(doc, tableNode, rowValues);
			}
		} catch (final Exception e) {
			// A failure ends only this table, since each of the four calls from getTableDetails
			// has its own try block.
			e.printStackTrace();
			EUMLog.log("DB2 for iSeries : Exception While connecting to Tabular Datas.For the " + " user:" + username + " while connecting "
					+ hostname + " , message=" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to get the DriverManager Connection.
	 */
	public Connection getConnection(final String hostname, final String username, final String password) {
		// Defaults to a connection without SSL.
		return getConnection(hostname, username, password, "false");
	}

	/**
	 * creates to create connection to db2 using jtopen traditional API.
	 * 
	 * @param isSSL "true" to connect securely
	 */
	public Connection getConnection(final String hostname, final String username, final String password, final String isSSL) {
		// Register the IBM Toolbox for Java JDBC Driver
		try {
			// Registration happens once per class. A failure is only logged and retried on the next
			// call, and the connection attempt below then fails and returns null.
			synchronized (AS400DB2EUMDataCollector.class) {
				if (!driverRegistered) {
					DriverManager.registerDriver(new AS400JDBCDriver());
					driverRegistered = true;
				}
			}
		} catch (final Exception e) {
			EUMLog.log("DB2 for iSeries : Unable to load IBM Toolbox for Java JDBC driver");
		}
		final StringBuffer url = new StringBuffer();
		url.append("jdbc:as400://").append(hostname);
		url.append(";user=").append(username);
		url.append(";password=").append(password);
		url.append(";prompt=false");
		url.append(";errors=full;");
		// The match ignores case, so "TRUE" turns SSL on, while null or any other value leaves it
		// off.
		if ("true".equalsIgnoreCase(isSSL)) {
			url.append(";secure=true;");
		}
		// Now connect using that URL.
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url.toString());
		} catch (final Exception e) {
			e.printStackTrace();
			EUMLog.log("DB2 for iSeries : Unable to get DriverManager Connection.For the " + " user:" + username + " while connecting "
					+ hostname + " , Message =" + e.getMessage());
		}
		// Null when the connection could not be made, which getPerformanceData checks before it
		// uses the connection.
		return connection;
	}

	/**
	 * Produces an element like TABULAR tableName="JVM_INFO" as a child of the given root and
	 * returns it so rows can be added.
	 */
	public static Element addTabluarNode(final Document doc, final Element rootNode, final String tableName) {
		final Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", tableName);
		rootNode.appendChild(tabularNode);
		return tabularNode;
	}

	/**
	 * This method is used to add row to the tabular node.
	 */
	public static void addRowToTableNode(final Document doc, final Element tableNode, final List<Object> values) {
		final Element row = doc.createElement("ROW");
		for (int i = 0; i < values.size(); i++) {
			addRowElement(doc, row, values.get(i).toString());
		}
		tableNode.appendChild(row);
	}

	/**
	 * This method is used to add value as Element in Row.
	 */
	public static void addRowElement(final Document doc, final Element row, final String text) {
		// The text goes in as a text node, so the DOM keeps it as character data and no markup in
		// it is parsed.
		final Element value = doc.createElement("Value");
		final Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	/**
	 * Close the DB2 Connection
	 */
	public void closeConnection() {
		try {
			// The null check covers runs where getConnection failed and left the field null.
			if (connection != null) {
				connection.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			EUMLog.log("DB2 for iSeries : Error while Closing Connection using the " + " user: " + username + " , Hostname: " + hostname
					+ ", message =" + e.getMessage());
		}
	}
}

/*
 * Gathers monitoring data about a database server, partly through JDBC queries on its system
 * catalog and partly by parsing command outputs passed in as string properties, and renders it
 * into one XML document rooted at a "DC" element. discover only opens a connection to report
 * whether authentication passed. startDatacollection builds a fresh document, connects, runs
 * getData's collectors in a fixed order and returns the serialized document in a map. Collectors
 * share doc, rootNode, the versionCode set on connecting and a per-instance cache of split command
 * output. Each collector attaches its TABULAR table and header row before reading data, so empty
 * tables still appear.
 */
package com.calvodex.eum.informix.datacollection;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the collector interface through two public entry points, discover and
 * startDatacollection; every other method is a private step reached from them. All of them write
 * into the document held in the fields below, and each entry call replaces doc and rootNode, so
 * concurrent calls on one instance would share and overwrite them.
 */
public class InformixEUMDataCollector implements DataCollectorInterface
{

    /**
     * Root "DC" element of the current document. Scalar metrics and error details become its
     * attributes, and each table is a TABULAR child. createDocument replaces it on every discover
     * or startDatacollection call, and getConnection writes to it, so createDocument must run
     * first.
     */
    private Element rootNode;
    private DocumentBuilderFactory docBuilderFactory;
    private DocumentBuilder docBuilder;
    /**
     * Owner document for every element created here. Elements appended to rootNode must come from
     * this same instance, which is why every collector calls doc.createElement instead of building
     * elements elsewhere.
     */
    private Document doc;
    /**
     * Result map handed back by startDatacollection. Only the "xmlResponse" key is written, and
     * the same map object is returned on every call, with that key overwritten each time.
     */
    private HashMap <String, String> ifxMap = new HashMap<>();

    /**
     * Accepts a locale of the form two letters, underscore, two letters, dot, then a codeset of
     * letters, digits, '_' or '-', for example "en_US.utf8". A null or empty locale is not checked
     * against it and adds nothing to the URL.
     */
    public static final String DB_LOCALE_REGEX = "^[A-Za-z]{2}_[A-Za-z]{2}\\.[A-Za-z0-9_-]+$";
    /**
     * Allows 0 to 127 ASCII letters, digits and underscores. The empty string matches, so an empty
     * name passes here; isDatabaseAccessible rejects it before building a URL, and getConnection
     * always passes "sysmaster".
     */
    public static final String DBNAME_REGEX = "^[A-Za-z0-9_]{0,127}$";

    /**
     * Each columnNames array is written as the first Row of its TABULAR table. Every data row a
     * collector builds must list its values in the same order, because the position in the array
     * is the only link between a header and a value. This one has 14 headers matching the value
     * array built in getDBSpaceDetails.
     */
    private final String [] columnNames_DBSpaceUsage = {"DBSpaceNumber", "dbSpace", "allocated", "free","pcUsed","diskread","diskwrite","TotalChunks", "DBSpaceFlags","DBSpaceFlagsCmd","DBSpaceOwner","DBSpaceAddress","FirstChunkNumber","DBSpacePageSize"};
	private final String [] columnNames_DataBases = {"name", "dbspace", "owner", "created", "is_logging", "is_buff_log","is_ansi" ,"is_nls","is_case_insens","dbAccessibility"};
	private final String [] columnNames_SessionStatistics = {"sid", "username", "SesTTY", "SessionPid", "hostname","RSAMThreads","TotalMemory","UsedMemory","DynamicExplain","logint_time"};
	/**
	 * Header used for the SessionStatistics table when monitoringModeEnabled is not exactly "Yes".
	 * It keeps only the four values the SQL query supplies; the ten-column array above is used
	 * when the command output is parsed.
	 */
	private final String [] columnNames_SessionStatisticsSQL = {"sid", "username", "hostname","logint_time"};
	private final String [] columnNames_ChunkDetails = {"DBSpaceName", "ChunkNumber", "ChunkSize", "PageSize", "FreePages", "FreeChunkSize", "ChunkStatus", "ChunkFlags", "ChunkPath", "ChunkUtilization", "FreePagePer", "DBSpaceChunkNumber", "ChunkAddress", "ChunkOffset", "ChunkBPages"};
	private final String [] columnNames_TransactionDetails = {"SessionId", "Commits", "Rollbacks", "LongTnx", "LogRec", "LogicalLogsSpaceUsed", "TotalLogicalLogsSpace", "CommitRatio", "LogsUsedPer"};
	private final String [] columnNames_LogDetails = {"LogNumber", "LogId", "UsedPages", "UsedPercentage", "LogPages", "FillTime", "ChunkNumber", "Offset", "LogAddress", "LogFlags", "LogBegin"};
	private final String [] columnNames_RuntimeDetails = {"SessionId", "ReadOp", "WriteOp", "ReWriteOp", "DeleteOp", "BufReads", "BufWrites", "PageReads", "PageWrites", "BufCacheHit"};
	/**
	 * Headers of the LockDetails table, which is filled from the SQL join in every mode. Its
	 * SessionLogRowId is built as sid + "_" + rowid, a different shape from the column of the same
	 * name in the command table below.
	 */
	private final String [] columnNames_LockDetailsSQL = {"SessionId", "RowId", "ProcessId", "DatabaseName", "TabName", "LockType", "LockRequests", "LocksHeld", "LocksWait", "DeadLocks", "LocksTimeout","SessionLogRowId"};
	/**
	 * Headers of the LockSessionDetails table, filled only in command mode by
	 * populateLockDetailsFromProps. Its thirteenth value is the composite "~"-joined key that also
	 * merges duplicate lock lines.
	 */
	private final String [] columnNames_LockDetailsCMD = {"RowIdCmd", "TabNameCmd", "DataBaseCmd", "TableOwnerCmd", "LockTypeCmd", "wtlist", "LockAddress", "LockOwner", "lklist", "tblsnum", "keyBsize", "DML","SessionLogRowId"};
	private final String [] columnNames_IPCDetails = {"SegAddress", "SegKey", "SegClass", "SegSize", "SegOSSHMId", "SegProcessId", "SegUserId", "SegBulkUsed", "SegBulkFree", "SegBulkUsedPer"};
	private final String [] columnNames_MessageQueueDetails = {"MessageQueueKey", "MessageQueueId", "MessageQueueOwner", "MessageQueuePerms", "MessageQueueUsedBytes", "MessageQueueMessages"};
	/**
	 * The V11 variants are picked whenever versionCode <= 1100, for example for a server reporting
	 * major 11, minor 0 (code 1100) or any major 10 server, and also while versionCode is still
	 * -1. A major 11, minor 10 server (code 1110) gets the longer layout. The V11 variants start
	 * with the id rather than the key and carry a group column.
	 */
	private final String [] columnNames_MessageQueueDetailsV11 = {"MessageQueueId", "MessageQueueKey", "MessageQueuePerms", "MessageQueueOwner", "MessageQueueGroup"};
	private final String [] columnNames_SharedMemoryDetails = {"SharedMemoryKey", "SharedMemoryId", "SharedMemoryOwner", "SharedMemoryPerms", "SharedMemoryBytes", "SharedMemoryNattch", "SharedMemoryStatus"};
	private final String [] columnNames_SharedMemoryDetailsV11 = {"SharedMemoryId", "SharedMemoryKey", "SharedMemoryPerms", "SharedMemoryOwner", "SharedMemoryGroup"};
	private final String [] columnNames_SemaphoreDetails = {"SemaphoreKey", "SemaphoreId", "SemaphoreOwner", "SemaphorePerms", "SemaphoreNsems"};
	private final String [] columnNames_SemaphoreDetailsV11 = {"SemaphoreId", "SemaphoreKey", "SemaphorePerms", "SemaphoreOwner", "SemaphoreGroup"};
	private final String [] columnNames_HDADetails = {"Type", "State", "Name", "Interval", "Timeout", "Directory", "AutoFailover", "AutoIndexRebuild"};
	private final String[] columnNames_BackupDetails = {"ActionId","ActionType","ObjectId","ActionStatus","ActionStart","ActionEnd","Duration"};
	private final String[] columnNames_CPUDetails={"VirtualProcessorId","Type","UserCPUTime","SystemCPUTime"};
	private final String[] columnNames_ScanSortingDetails={"SessionId", "SeqScan", "TotalSort", "DiskSorts", "MaxDiskSpace", "DiskSortRatio"};
	private final String [] columnNames_PhysicalLoggingDetails = {"PhyBufferId", "PhyBufUsed", "PhyBufSize", "PhyNumPages", "PhyNumWrites", "PhyPagesPerIO", "PhyBegin", "PhySize", "PhyPos", "PhyUsed", "PhyUsedPercent"};
	private final String [] columnNames_LogicalLoggingDetails = {"LogicalBufferId", "LogicalBufUsed", "LogicalBufSize", "LogicalNumRecs", "LogicalNumPages", "LogicalNumWrites", "LogicalRecsPerPage", "LogicalPagesPerIO"};
	private final String [] columnNames_LogicalLoggingSubsystem = {"Subsystem","SubSystemNumRecs","LogSpaceUsed"};
	private final String [] columnNames_CheckpointHistoryDetails = {"ClockInterval","ClockTime","ClockTrigger", "ClockLSN", "CriticalTotalTime", "CriticalFlushTime", "CriticalBlockTime","CriticalWaits","CriticalCkptTime", "CriticalWaitTime", "CriticalLongTime", "DirtyBuffers","DskflushPerSec","PhysicalLogTotalPages", "PhysicalLogAvgPerSec","LogicalLogTotalPages", "LogicalLogAvgPerSec"};
	private final String [] columnNames_SQLSessionDetails = {"SessId","SQLStmtType","CurrentDatabase","IsoLevel","LockMode","SqlErr", "IsamErr","FEVersion","ExplainMode"};
	private final String [] columnNames_ThreadCPUDetails = {"Tid","ThreadTCB","ThreadRSTCB","ThreadPriority","ThreadStatus","VPClass","ThreadName"};
	/**
	 * Chosen by getThreadCPUDetails when the first parsed row matches the legacy pattern. The same
	 * seven row slots then carry schedules, last-run stamp and CPU time instead of TCB, RSTCB and
	 * priority.
	 */
	private final String [] columnNames_ThreadCPUDetailsV11 = {"Tid","ThreadSchedules","ThreadLastRun","ThreadCPUTime","ThreadStatus","VPClass","ThreadName"};
	/**
	 * The two disk layouts differ only in header text; both expect six values per row in the same
	 * order.
	 */
	private final String [] columnNames_DiskSpaceDetails = {"Filesystem","1Kblocks","Used","Available","UsePer","MountedOn"};
	private final String [] columnNames_DiskSpaceDetailsV11 = {"Filesystem","Kbytes","Used","Available","UsedPer","MountedOn"};
	private final String [] columnNames_ReplicationConfigDetails ={"ReplicationType","ReplicationState","PairedServer","LastDRCheckpointId","LastDRCheckpointPg","SupportsProxyWrites","DRLostFound","DRInterval","DRTimeout","DRAuto","DRIdxAuto","EncryptHDR","Backlog"};
	private final String [] columnNames_UserSessionDetails ={"UserSessAddress","UserSessFlags","UserSessId","UserSessUser","UserSessTty","UserSessWait","UserSessTout","UserSessLocks","UserSessNreads","UserSessNwrites"};

    /**
     * Captures a number with optional decimals and an optional k, m or g prefix directly before
     * "bytes". For "1234567 Kbytes", group 1 is "1234567" and group 2 is "K". For "800 bytes",
     * group 2 is empty, which convertMemoryToKB treats as plain bytes.
     */
    private static final Pattern SHARED_MEMORY_PATTERN =
        Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([kKmMgG]?)bytes");

    /**
     * Decimal version such as 14.1, built in getConnection. It stays -1.0 when no connection
     * succeeded and is only reported as the InformixVersion attribute and in the log.
     */
    private float version = -1.0f;
    /**
     * Integer code major * 100 + minor, e.g. 1170 for 11.70, used by every layout and query
     * switch. Until a connection succeeds it is -1, which makes every "<= 1100" test true and the
     * ">= 1170" test false.
     */
    private int versionCode = -1 ;

    /**
     * URL of the last sysmaster connection built by getConnection; the per-database URLs from
     * isDatabaseAccessible are kept only in local variables.
     */
    String dbURL="";

    /**
     * Host names may hold letters, digits, '-', '.', '_', ':' and square brackets, 1 to 1024
     * characters. A bracketed literal such as "[::1]" passes, while spaces, ';', '/' and '=' do
     * not.
     */
    public static final String HOSTNAME_REGEX = "^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]]{1,1024}$";
    /**
     * Server names may use letters, digits, whitespace and the listed punctuation, 1 to 1024
     * characters. ';' and '=' are not in the set, and those are the characters the URL uses to
     * separate its properties.
     */
    public static final String IFX_SERVER_REGEX
    = "^[\\p{L}\\p{N}"
    + "\\s\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)"
    + "\\-\\_\\+\\{\\[\\}\\]\\|\\\\\\:\\\"\\'\\<\\,\\>\\.\\?\\/" + "]{1,1024}$";

    private static final int MAX_CMD_ROWS = 1000;
    /**
     * Split command output per property key, filled lazily by getCmdOutputLines. Nothing here
     * clears it, not even createDocument. Every parser that reads the same key during an
     * instance's lifetime therefore sees the lines split the first time, including empty arrays
     * for keys that were absent then.
     */
    private final HashMap<String, String[]> cmdOutputLinesCache = new HashMap<String, String[]>();

    /**
     * Returns the output of one command property split on "\n" or "\r\n", reusing an earlier split
     * of the same key. A null table, an absent key or an empty string all produce an empty array.
     * That empty array is cached as well, so callers test its length rather than null.
     */
    private String[] getCmdOutputLines(Hashtable props, String propKey) {
        String[] cachedLines = cmdOutputLinesCache.get(propKey);
        if (cachedLines != null) {
            return cachedLines;
        }

        String output = props == null ? null : (String) props.get(propKey);
        String[] lines = (output == null || output.isEmpty()) ? new String[0] : output.split("\\r?\\n");
        cmdOutputLinesCache.put(propKey, lines);
        return lines;
    }

    /**
     * Checks reachability and credentials only. It builds a document so getConnection has
     * somewhere to record errors, then opens a sysmaster connection and closes it again. The
     * caller's properties are returned with "authentication" set to "passed" or "failed" and, on
     * failure, "error" copied from the message getConnection stored on rootNode.
     */
    public Properties discover(Properties props) {
        Connection conn = null;
        try {
            createDocument();
            conn = getConnection(props);
            if (conn == null) {
                props.put("authentication", "failed");
                // getConnection has already put a localized or raw error message on rootNode.
                // getAttribute yields the empty string when no message was set, so "error" is
                // never null here.
                props.put("error", rootNode.getAttribute("custom_dc_error_message"));
                return props;
            }
            props.put("authentication", "passed");
        } catch (Exception e) {
            EUMLog.log("Exception in discover()...");
            e.printStackTrace();
            props.put("authentication", "failed");
            props.put("error", rootNode.getAttribute("custom_dc_error_message"));
        } finally {
            // Closed in finally so that a connection opened only for the check does not stay open
            // on the success path.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    /**
     * Runs one full collection. props must actually be a Properties object, because it is cast and
     * handed to getConnection; any failure outside the collectors' own handling, a
     * ClassCastException included, lands in the catch below. "dc" is set to "yes" on the caller's
     * own object. When getConnection returns null, getData is skipped and the returned XML carries
     * only the error attributes getConnection wrote.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        Connection conn = null;
        try {
            createDocument();
            Properties properties = (Properties) props;
            properties.setProperty("dc", "yes");
            conn = getConnection(properties);
            if (conn != null) {
                getData(conn, props);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Overwrites whatever status getConnection or a collector recorded. The exception text
            // is HTML-encoded before it becomes an attribute value.
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("script_message", IAMEncoder.encodeHTML(exc.getMessage()));
            rootNode.setAttribute("custom_dc_error_message", IAMEncoder.encodeHTML(exc.getMessage()));
            rootNode.setAttribute("custom_dc_error_code", "error");
        } finally {
            // The connection is shared by every collector in getData, so it is closed only once,
            // here, after all of them have finished or one has thrown.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Serialization happens on both paths, so the caller always gets an "xmlResponse" entry,
        // holding either the collected tables or the error attributes.
        return getReponseInMap();
    }

    /**
     * Reads the connection properties, builds the sysmaster URL, loads the driver and connects,
     * recording the outcome on rootNode. It returns the open connection, which the caller must
     * close, or returns null after writing custom_dc_error_message and custom_dc_error_code. On
     * success it also sets version, versionCode, InformixVersion and the response time, which
     * spans driver loading and login.
     */
    private Connection getConnection(Properties props)
	{
		long currTime = System.currentTimeMillis();
		Connection conn = null;
		try
		{
			int majorVersion;
			int minorVersion;
			String hostName = (String) props.get("hostname");
			// An absent or non-numeric port throws NumberFormatException here. It reaches the
			// outer catch, which reports the generic authentication text key rather than a
			// connection error.
			int port = Integer.parseInt((String) props.get("port"));
			String ifxServer = (String) props.get("informixserver");
			String username = (String) props.get("username");
			String password = (String) props.get("password");
			String dblocale = (String) props.get("dblocale");
			// Login timeout in milliseconds, 15000 when the property is absent;
			// buildInformixJdbcUrl also derives whole seconds from it.
			int loginTimeout = Integer.parseInt(props.getProperty("logintimeout", "15000"));

			// buildInformixJdbcUrl throws IllegalArgumentException for a host, server or locale
			// outside its patterns. That also ends in the outer catch, with script_availability
			// "1".
			dbURL = buildInformixJdbcUrl(hostName, port, "sysmaster", ifxServer, dblocale, loginTimeout);
			try
			{
				// Loading the driver class by name lets DriverManager find it. When the class
				// cannot be loaded, the error is recorded and null is returned before any
				// connection attempt, with script_availability "0".
				Class.forName("com.informix.jdbc.IfxDriver");
			}
			catch (Exception e)
			{
				EUMLog.log("EUM Informix : Failed to load Informix JDBC driver.");
				e.printStackTrace();
				rootNode.setAttribute("script_message", "Informix JDBC Driver is not available");
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.informix.nojdbcdriver"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				return null;
			}
			try
			{
				conn = DriverManager.getConnection(dbURL, username, password);
                majorVersion = conn.getMetaData().getDatabaseMajorVersion();
                minorVersion = conn.getMetaData().getDatabaseMinorVersion();
                // e.g. major 14, minor 10 gives 14.10
                version = (float) (majorVersion + minorVersion / Math.pow(10, String.valueOf(minorVersion).length()));
                // versionCode keeps apart minors that the float merges: minor 5 and minor 50 both
                // give version 11.5, but codes 1105 and 1150.
                versionCode = (majorVersion * 100) + minorVersion;
                EUMLog.log("Informix | Major version |"+majorVersion+"| Minor version |"+minorVersion);
				EUMLog.log("Informix | Version | " + version);
				rootNode.setAttribute("InformixVersion", String.valueOf(version));
			}
			catch (SQLException e)
			{
				EUMLog.log("EUM Informix : Unable to connect to Informix Host : " + hostName + ", Port : " + port + ", Informix Server : " + ifxServer + ", Username : " + username + ". Error Message : " + e.getMessage());
				e.printStackTrace();
				String errMsg = e.getMessage();
				if (errMsg.contains("Attempt to connect to database server"))
				{
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.informix.hostporterror"));
				}
				else if (errMsg.contains("Incorrect password or user"))
				{
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.informix.userpasserror"));
				}
				else
				{
					rootNode.setAttribute("custom_dc_error_message", errMsg);
				}
				rootNode.setAttribute("script_message", errMsg);
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_code", "error");
				try
				{
					// conn is non-null here only when the connection opened but reading the
					// version metadata failed, so it is closed before null is returned.
					if (conn != null) conn.close();
				}
				catch (SQLException ce)
				{
					ce.printStackTrace();
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			return null;
		}
		// Reached only on success; the elapsed milliseconds include driver loading, URL building
		// and the metadata calls.
		long respTime = System.currentTimeMillis() - currTime;
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", "" + respTime);
		return conn;
	}

    /**
     * Calls every collector in a fixed order on the one shared connection. Each appends its own
     * table or attributes, so this order is the order of tables in the XML. Collectors that catch
     * only SQLException let a runtime exception, such as a NumberFormatException from parseInt in
     * getConfigDetails, escape to startDatacollection. That skips every later collector and marks
     * the document as failed.
     */
    private void getData(Connection conn,Hashtable props)
    {
		// Runs first, so the server state attributes come from the command output before any query
		// results are added.
		setServerStatusAttribute(props);
		getDBSpaceDetails(conn, props);
		getDataBases(conn, props);
		getSessionStatistics(conn,props);
		// Reads the same chunk property as getDBSpaceDetails, but through the line cache, while
		// getDBSpaceDetails splits the raw text itself.
		getChunkDetails(conn, props);
		getTransactionDetails(conn);
		getLogDetails(conn, props);
		getRuntimeDetails(conn);
		getLockDetails(conn, props);
		getIPCDetails(conn,props);
		getMessageQueueDetails(props);
		getSharedMemoryDetails(props);
		getSemaphoreDetails(props);
		getHDADetails(conn);
		getBackupDetails(conn);
		getCPUDetails(conn);
		getConfigDetails(conn);
		getRuntimePerformanceCounters(conn);
		getScanSortingDetails(conn);
		// These three parse one shared output, "informix.cmd.physical.logical.log.information",
		// through the cache, which getLogDetails may already have filled in command mode.
		getPhysicalLoggingDetails(props);
		getLogicalLoggingDetails(props);
		getLogicalLoggingSubsystem(props);
		getCheckpointPerformanceMetrics(props);
		getCheckpointHistoryDetails(props);
		getSQLSessionDetails(props);
		getThreadCPUDetails(props);
		getSystemLoadDetails(props);
		getDiskSpaceDetails(props);
		getReplicationConfigDetails(props);
		getRSSSecondaryDetails(props);
		getAuditSystemConfigDetails(props);
		getASLConfigDetails(props);
		getServerHealthMetrics(conn, props);
		getUserSessionDetails(props);
    }




	/**
	 * Produces the DBSpaceUsage table. It first parses the "Dbspaces" section of the chunk command
	 * output into extra values keyed by dbspace number. It then runs an aggregating query over
	 * dbspaces, chunks and chunk I/O and writes one row per dbspace. When the command output
	 * listed that dbspace, the parsed number, chunk count and owner are used.
	 */
	private void getDBSpaceDetails(Connection conn,Hashtable props){
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		Element tabularNodeWeb=doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName","DBSpaceUsage");
		Element row = doc.createElement("Row");
		Util.addRowElement(doc,row, columnNames_DBSpaceUsage);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		try{
			// Extra dbspace details parsed from the "Dbspaces" section of the chunk information output, keyed by dbspace number
			HashMap<String, String[]> dbspaceExtrasByNumber = new HashMap<String, String[]>();
			// Reads the raw property directly instead of through getCmdOutputLines, so this split
			// is not cached.
			String chunkInfoOutput = props == null ? null : (String) props.get("informix.cmd.chunk.information");
			if (chunkInfoOutput != null && !chunkInfoOutput.isEmpty()) {
				String[] lines = chunkInfoOutput.split("\\r?\\n");
				boolean inDbspaces = false;
				boolean headerSeen = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					// The section starts at a line that is exactly "Dbspaces", in any case.
					// headerSeen is reset so the column header line inside the section is found
					// again.
					if (line.equalsIgnoreCase("Dbspaces")) {
						inDbspaces = true;
						headerSeen = false;
						continue;
					}
					if (!inDbspaces || line.isEmpty()) {
						continue;
					}
					// The section ends at the "Chunks" header, a "NOTE:" line, or a summary line
					// containing "active,". The loop stops there rather than skipping, so later
					// dbspace-like lines are never read.
					if (line.equalsIgnoreCase("Chunks") || line.startsWith("NOTE:") || line.toLowerCase().contains("active,")) {
						break;
					}
					// Lines between the section title and the first line starting with "address"
					// are skipped; that line is the column header.
					if (!headerSeen && line.toLowerCase().startsWith("address")) {
						headerSeen = true;
						continue;
					}
					if (!headerSeen) {
						continue;
					}
					String[] parts = line.split("\\s+");
					// A row needs at least nine tokens and a purely numeric second token. For the
					// tokens "a1 1 0x60001 1 1 2048 N B usr dbs1", the values are address "a1",
					// number "1", flags "0x60001", first chunk "1", chunks "1", page size "2048",
					// decoded flags "N B" and owner "usr". The last token is not stored.
					if (parts.length >= 9 && parts[1].matches("\\d+")) {
						String dbSpaceAddress = parts[0];
						String dbSpaceNumber = parts[1];
						String dbSpaceFlags = parts[2];
						String firstChunkNumber = parts[3];
						String totalChunks = parts[4];
						String dbSpacePageSize = parts[5];
						String dbSpaceOwner = parts[parts.length - 2];
						StringBuilder decodedFlagsBuilder = new StringBuilder();
						// The words from index 6 up to the third-last token form the decoded
						// flags. With exactly nine tokens that is only index 6; with more tokens,
						// each extra word joins with a single space.
						for (int i = 6; i <= parts.length - 3; i++) {
							if (decodedFlagsBuilder.length() > 0) {
								decodedFlagsBuilder.append(' ');
							}
							decodedFlagsBuilder.append(parts[i]);
						}
						String dbSpaceFlagsDecoded = decodedFlagsBuilder.toString();
						// Array layout: 0 address, 1 number, 2 decoded flags, 3 first chunk, 4
						// chunk count, 5 page size, 6 owner. The row loop below reads by these
						// indexes.
						dbspaceExtrasByNumber.put(dbSpaceNumber, new String[]{dbSpaceAddress, dbSpaceNumber, dbSpaceFlagsDecoded, firstChunkNumber, totalChunks, dbSpacePageSize, dbSpaceOwner});
					}
				}
			}
			stmt=conn.createStatement();
			// Only a value equal to "true", in any case, selects the sbspace-aware query; an
			// absent or blank value, or any other text, uses the default one.
			String enableSBSpaceBasedCalculation=(String)props.get("enableSBSpaceBasedCalculation");
			if(StringUtils.isNotBlank(enableSBSpaceBasedCalculation) && "true".equalsIgnoreCase(enableSBSpaceBasedCalculation)){
				// In this variant, sbspace chunks contribute chksize and udfree as they are, while
				// other chunks are multiplied by pagesize. pcused is rounded to a whole number,
				// and rows are ordered by pcused, highest first.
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
				// Allocated and free are bytes: chksize * pagesize and nfree * pagesize, summed
				// per dbspace. pcused divides used pages by total pages; NULLIF turns a zero total
				// into NULL, which getInt reads as 0.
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
				// Bytes are divided by 1048576 and rounded to two decimals, so 2147483648 becomes
				// 2048.0 and 1610612736 becomes 1536.0.
				Double allocated=roundTwoDecimals(rs.getDouble("allocated")/(1024*1024));
				Double free=roundTwoDecimals(rs.getDouble("free")/(1024*1024));
				// getInt drops the fraction of the rounded percentage, so 87.65 is written as 87.
				int pcused=rs.getInt("pcused");
				Long diskread=rs.getLong("diskreads");
				Long diskwrite=rs.getLong("diskwrites");
				String dbSpaceNumber=rs.getString("dbspace_number");
				String dbSpaceFlags=rs.getString("dbspace_flags");
				String totalChunks=rs.getString("total_chunks_in_dbspace");
				String dbSpaceOwner=rs.getString("dbspace_owner");
				// The SQL number is looked up as text, so it must equal the parsed token exactly;
				// "1" matches "1".
				String[] dbspaceExtras = dbspaceExtrasByNumber.get(dbSpaceNumber);
				String dbSpaceAddress = dbspaceExtras == null ? "" : dbspaceExtras[0];
				// With a parsed entry, number, chunk count and owner come from the command output,
				// and the address, decoded flags, first chunk and page size columns are filled.
				// Without one, the SQL values stay and those four columns are empty.
				dbSpaceNumber = dbspaceExtras == null ? dbSpaceNumber : dbspaceExtras[1];
				String dbSpaceFlagsCmd = dbspaceExtras == null ? "" : dbspaceExtras[2];
				String firstChunkNumber = dbspaceExtras == null ? "" : dbspaceExtras[3];
				totalChunks = dbspaceExtras == null ? totalChunks : dbspaceExtras[4];
				String dbSpacePageSize = dbspaceExtras == null ? "" : dbspaceExtras[5];
				dbSpaceOwner = dbspaceExtras == null ? dbSpaceOwner : dbspaceExtras[6];
				Element dbSpaceUsageRow = doc.createElement("Row");
				// Value order must match columnNames_DBSpaceUsage; allocated, free and pcused are
				// turned into text by concatenation.
				Util.addRowElement(doc,dbSpaceUsageRow, new String[]{dbSpaceNumber,dbspace,allocated+"",free+"",pcused+"",diskread+"",diskwrite+"", totalChunks, dbSpaceFlags, dbSpaceFlagsCmd, dbSpaceOwner, dbSpaceAddress, firstChunkNumber, dbSpacePageSize});
				tabularNodeWeb.appendChild(dbSpaceUsageRow);
			}
		}catch(SQLException e){
			EUMLog.log("EUM Informix : Unable to collect DB Space Usage due to error : "+e.getMessage());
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


	/**
	 * Produces the DataBases table from sysdatabases. The query and the is_case_insens column
	 * depend on versionCode. Each database row also triggers isDatabaseAccessible, which opens and
	 * closes a separate connection to that database while this result set is still open.
	 */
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
			// Code 1170 corresponds to major 11, minor 70; older servers are queried without
			// is_case_insens.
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
				// -1 is written when the column was not queried, so older servers always report
				// "-1" for it.
				int is_case_insens = -1;
				if(versionCode >= 1170){
					is_case_insens=rs.getInt("is_case_insens");
				}
				// Adds one extra login per database: with N rows this is N more connections, each
				// of which can wait up to the login timeout before counting as "0".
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
		// The four checks run before any string is joined, so a rejected value never reaches the
		// URL and the caller gets IllegalArgumentException instead.
		if(hostName == null || !hostName.matches(HOSTNAME_REGEX)) {
			throw new IllegalArgumentException("Invalid host name for Informix JDBC URL");
		}
		if(ifxServer == null || !ifxServer.matches(IFX_SERVER_REGEX)) {
			throw new IllegalArgumentException("Invalid Informix server name for Informix JDBC URL");
		}
		if(databaseName == null || !databaseName.matches(DBNAME_REGEX)) {
			throw new IllegalArgumentException("Invalid database name for Informix JDBC URL");
		}
		// A null or empty locale is allowed and simply adds no DB_LOCALE part.
		if(dblocale != null && dblocale.isEmpty() == false && !dblocale.matches(DB_LOCALE_REGEX)) {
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


	/**
	 * Returns true only when a connection to the named database opens with the stored credentials,
	 * then closes it at once. Absent properties or an empty name give false without trying. Every
	 * exception is logged and gives false: a bad port or timeout, a name outside DBNAME_REGEX, or
	 * a refused login.
	 */
	private boolean isDatabaseAccessible(Hashtable props, String databaseName) {
		Connection databaseConnection = null;
		try {
			String hostName = (String) props.get("hostname");
			String portValue = (String) props.get("port");
			String ifxServer = (String) props.get("informixserver");
			String username = (String) props.get("username");
			String password = (String) props.get("password");
			String dblocale = (String) props.get("dblocale");
			// getOrDefault supplies "15000" for an absent key. A non-numeric value throws and is
			// caught below, so the database counts as inaccessible.
			int loginTimeout = Integer.parseInt((String) props.getOrDefault("logintimeout", "15000"));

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
			// The finally block closes the probe connection on the success path too, since the
			// method returns as soon as it opens.
			try {
				if(databaseConnection != null) {
					databaseConnection.close();
				}
			} catch(SQLException e) {
				EUMLog.log("EUM Informix : Failed to close database accessibility connection for database : " + databaseName + ". Error Message : " + e.getMessage());
			}
		}
	}


	/**
	 * Builds LockSessionDetails rows from the lock listing command output. It locates the column
	 * header, maps column names to positions and keeps rows whose address is hex. It works out
	 * database, owner and table from the table name token, converts the rowid from hex, and merges
	 * lines that differ only in lock type into one row. At most 1000 distinct rows are kept,
	 * emitted in first-seen order.
	 */
	private void populateLockDetailsFromProps(Element tabularNodeWeb, Hashtable props) {
		try {
			String lockOutput = (props == null) ? null : (String) props.get("informix.cmd.active.lock.information");
			if (lockOutput == null || lockOutput.isEmpty()) {
				return;
			}
			String[] lines = lockOutput.split("\\r?\\n");
			boolean headerSeen = false;
			// Default positions assume the order address, wtlist, owner, lklist, type, tblsnum,
			// rowid, key#/bsiz; a header line overrides those it names. dml and table name start
			// at -1 and stay unknown unless the header names them.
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
			// All three maps share one composite key. rowOrder keeps first-seen order because
			// HashMap iteration order is unspecified.
			HashMap<String, String[]> rowValuesByKey = new HashMap<String, String[]>();
			HashMap<String, List<String>> rowTypesByKey = new HashMap<String, List<String>>();
			HashMap<String, List<String>> rowRawTypesByKey = new HashMap<String, List<String>>();
			List<String> rowOrder = new ArrayList<String>();
			for (String rawLine : lines) {
				String line = (rawLine == null) ? "" : rawLine.trim();
				if (line.isEmpty() || line.startsWith("--")) {
					continue;
				}
				// Everything before the first line starting with "address" is ignored. The header
				// is parsed once, and later header-like lines are treated as data.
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
				// With default positions the largest required index is 7, so a data line needs at
				// least eight tokens. Type, wtlist, dml and table name are optional and read only
				// when present.
				int minimumRequiredLength = Math.max(iKeyOrBSize, Math.max(iRowId, Math.max(iTblsnum, Math.max(iLklist, Math.max(iOwner, Math.max(iWtlist, iAddress)))))) + 1;
				if (parts.length < minimumRequiredLength) {
					continue;
				}
				// Requires a bare hex address of six or more characters, which drops summary and
				// trailer lines; isHexString rejects a "0x" prefix.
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
				// Example: the header gives dml position 8 and table position 9, but the line has
				// only nine tokens. The token at index 8 is then the table name, and dml becomes
				// empty.
				if (iDml >= 0 && iTableName == iDml + 1 && parts.length == iTableName) {
					onstatTableName = parts[iDml];
					dml = "";
					// Table-name column missing, treat the shifted token as table name.
				}
				// When no header position yields a table name, fixed positions are tried. Ten or
				// more tokens give dml at 8 (if still empty) and table at 9. Exactly nine tokens
				// give table at 8, with dml cleared when a dml column was declared.
				if (onstatTableName.isEmpty()) {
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
				// "stores:usr.orders" becomes database "stores", owner "usr" and table "orders".
				// Without ':' the database is empty. Without a dot at neither end of the section,
				// the whole section is the table name.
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
					// The printed rowid is hex, so "100" becomes "256"; a value that is not hex is
					// kept as printed.
					rowIdDecimal = String.valueOf(Long.parseLong(onstatRowId, 16));
				} catch (NumberFormatException nfe) {
					rowIdDecimal = onstatRowId;
				}
				// Every field except the lock type goes into the key, joined with "~", so two
				// lines for the same lock that differ only in type collapse into one row. The key
				// also becomes the SessionLogRowId value.
				String rowKey = lockAddress + "~" + lockOwner + "~" + lockList + "~" + lockTblsnum + "~" + rowIdDecimal + "~" + lockKeyOrBSize
						+ "~" + dml + "~" + onstatTableName;
				String[] rowValues = rowValuesByKey.get(rowKey);
				if (rowValues == null) {
					// Once 1000 distinct keys exist, lines with new keys are skipped, but lines
					// whose key is already known still add their lock types.
					if (rowOrder.size() >= 1000) {
						continue;
					}
					// Index layout used when emitting: 0 address, 1 owner, 2 lklist, 3 tblsnum, 4
					// decimal rowid, 5 key/bsize, 6 dml, 7 full table token, 8 table, 9 wtlist, 10
					// printed rowid, 11 database, 12 table owner.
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
				// Expanded and raw types are each kept once per key, in arrival order, so "X" seen
				// twice yields one "Exclusive".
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
				// Expanded descriptions are shown when any exist; otherwise the raw codes are
				// shown, joined with ", ".
				String lockTypeForDisplay = aggregatedType.isEmpty() ? aggregatedRawType : aggregatedType;
				String sessionLogRowId = rowKey;
				Element lockDetailsRow = doc.createElement("Row");
				// Values follow the columnNames_LockDetailsCMD order: printed rowid, table,
				// database, table owner, type, wtlist, address, lock owner, lklist, tblsnum,
				// key/bsize, dml and the key.
				Util.addRowElement(doc, lockDetailsRow, new String[] { rowValues[10], rowValues[8], rowValues[11], rowValues[12], lockTypeForDisplay,
						rowValues[9], rowValues[0], rowValues[1], rowValues[2], rowValues[3], rowValues[5], rowValues[6], sessionLogRowId });
				tabularNodeWeb.appendChild(lockDetailsRow);
			}
		} catch (Exception e) {
			EUMLog.log("InformixEUMDataCollector :: populateLockDetailsFromProps() :: Unable to collect Lock Details due to error : " + e.getMessage());
			e.printStackTrace();
		}
	}



	/**
	 * Chooses between command mode, when monitoringModeEnabled is exactly "Yes", and SQL mode. It
	 * writes the matching header and fills the SessionStatistics table through
	 * populateSessionStatistics.
	 */
	private void getSessionStatistics(Connection conn, Hashtable props) {
		// Get the session statistics to display in the session response
		String monitoringMode = (props == null) ? "" : (String) props.get("monitoringModeEnabled");
		boolean isCommandMode = (monitoringMode != null && monitoringMode.equals("Yes"));
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "SessionStatistics");
		Element row = doc.createElement("Row");
		String[] headerValues = isCommandMode ? columnNames_SessionStatistics : columnNames_SessionStatisticsSQL;
		Util.addRowElement(doc, row, headerValues);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		populateSessionStatistics(tabularNodeWeb, conn, props, isCommandMode);
	}


	/**
	 * In command mode, the query only supplies login times by session id, and the rows come from
	 * parsing the session command output; with that output absent, the method returns before
	 * querying. In SQL mode, each of up to 1000 sessions, newest login first, becomes a four-value
	 * row.
	 */
	private void populateSessionStatistics(Element tabularNodeWeb, Connection conn, Hashtable props, boolean isCommandMode) {
		String qry = "";
		ResultSet rs = null;
		Statement stmt = null;
		String output = (isCommandMode && props != null) ? (String) props.get("informix.cmd.session.information") : null;
		try {
			if (isCommandMode && (output == null || output.isEmpty())) {
				return;
			}
			stmt = conn.createStatement();
			qry = "SELECT FIRST 1000 sid, username, hostname, "
					+ "DBINFO(\"UTC_TO_DATETIME\",connected) AS logint_time, HEX(state) AS s_state " + "FROM syssessions ORDER BY logint_time DESC";
			rs = stmt.executeQuery(qry);
			HashMap<String, String> loginTimeBySessionId = new HashMap<String, String>();
			if (isCommandMode) {
				while (rs.next()) {
					// sid is formatted with String.valueOf(long), so it matches an output token
					// like "42" but not one with leading zeros.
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
						// The output has two header lines: one starting "session" whose raw text
						// contains "#RSAM", then one starting "id". Data rows are read only after
						// both.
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
					// A row needs nine tokens, starting with an all-digit sid; tokens after the
					// ninth are ignored.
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
					// Sessions in the output that the query did not return, for example beyond its
					// 1000-row limit, get an empty login time.
					String logintTime = loginTimeBySessionId.get(sid);
					logintTime = (logintTime == null) ? "" : logintTime;
					Element sessionRow = doc.createElement("Row");
					Util.addRowElement(doc, sessionRow,
							new String[] { sid, username, tty, pid, hostname, rsamThreads, totalMemory, usedMemory, dynamicExplain, logintTime });
					tabularNodeWeb.appendChild(sessionRow);

				}
				// Returning here skips the SQL-mode loop; the finally block still closes rs and
				// stmt.
				return;
			}
			while (rs.next()) {

				Long sid = rs.getLong("sid");
				String username = rs.getString("username");
				String hostname = Util.removeJunkCharacters(rs.getString("hostname"));
				String logint_time = rs.getString("logint_time");

				Element sessionRow = doc.createElement("Row");
				// Concatenation turns a null username or login time into the text "null".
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


	/**
	 * Copies selected sysconfig entries onto rootNode, using the lower-cased name as the attribute
	 * name, for example "dbservername". ROOTSIZE is divided by 1024 with integer division, so
	 * 200000 becomes 195.
	 */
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


	/**
	 * Serializes the whole document with indentation, using the transformer factory from
	 * SecurityUtil. On any error it returns whatever was already written, which may be an empty
	 * string.
	 */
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
			return sw.toString();
		}
	}


	/**
	 * Reuses ifxMap, so each call overwrites the previous "xmlResponse" in the same map object.
	 */
	private HashMap<String, String> getReponseInMap() {
		ifxMap.put("xmlResponse", getReponseInXml());
		return ifxMap;
	}


	/**
	 * Creates a new document with a "DC" root, discarding anything from an earlier call. If
	 * creation fails, the exception is only printed, and doc and rootNode keep their earlier
	 * values, or stay null on a first call.
	 */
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
	 * Rounds through text: the value is formatted with pattern "#.##" and English symbols, so the
	 * separator is always '.' and Double.valueOf can read it back. DecimalFormat rounds half-even
	 * by default, so 0.125 becomes 0.12 and 1.23456 becomes 1.23. Whole values lose the fraction,
	 * 2.0 formatting as "2".
	 */
	double roundTwoDecimals(double d) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Produces the ChunkDetails table. The "Chunks" section of the chunk command output is parsed
	 * into address, offset and bpages by chunk number. A query then returns up to 1000 chunks,
	 * largest first, with sizes in MB and percentages. Each query row is merged with the parsed
	 * values for its chunk number.
	 */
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

		rootNode.appendChild(tabularNodeWeb);

		try {
			HashMap<String, String[]> chunkExtrasByNumber = new HashMap<String, String[]>(); // chunkNumber => [Address, Offset(Pages), BPages]
			String[] lines = getCmdOutputLines(props, "informix.cmd.chunk.information");
			if (lines.length > 0) {
				boolean inChunks = false;
				boolean headerSeen = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					// The section starts at a line that is exactly "Chunks". Unlike in
					// getDBSpaceDetails, a "Dbspaces" title does not end anything here; its lines
					// are simply ignored until "Chunks" appears.
					if (line.equalsIgnoreCase("Chunks")) {
						inChunks = true;
						headerSeen = false;
						continue;
					}
					if (!inChunks) continue;
					if (line.isEmpty()) continue;
					// "NOTE:" lines and the summary line containing "active," end the section.
					if (line.startsWith("NOTE:") || line.toLowerCase().contains("active,")) break;
					if (!headerSeen && line.toLowerCase().startsWith("address")) {
						headerSeen = true;
						continue;
					}
					if (!headerSeen) continue;

					String[] parts = line.split("\\s+");
					// Seven tokens and a numeric second token are required. Token 0 is the
					// address, 1 the chunk number, 3 the offset and 6 the bpages value; tokens 2,
					// 4 and 5 do not reach the map.
					if (parts.length < 7) continue;
					if (!parts[1].matches("\\d+")) continue;
					String chunkAddress = parts[0];
					String chunkNumber = parts[1];
					String chunkOffset = parts[3];
					String chunkSize = parts[4];
					String free = parts[5];
					// When the bpages column is absent, the flags token shifts into index 6. Any
					// token starting "PO-", in either case, is therefore stored as an empty bpages
					// value.
					String chunkBPages = parts[6].matches("(?i)^PO-.*|^po-.*") ? "" : parts[6];
					chunkExtrasByNumber.put(chunkNumber, new String[] { chunkAddress, chunkOffset, chunkBPages });
				}
			}

			stmt=conn.createStatement();
			// Page size is reported in KB, e.g. 2048 bytes as 2.00. Free and total size are chunk
			// pages times page size over 1048576. Both percentages use NULLIF, so a zero-size
			// chunk yields NULL instead of a division error. Offline chunks are labelled
			// "Offline", all others "Online".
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
				// Combined label such as "datadbs (3)".
				String dbSpaceChunkNumber = dbSpaceName + " ("+chunkNumber+")";
				String[] chunkExtras = chunkExtrasByNumber.get(chunkNumber);
				String chunkAddress = chunkExtras == null ? "" : chunkExtras[0];
				String chunkOffset = chunkExtras == null ? "" : chunkExtras[1];
				String chunkBPages = chunkExtras == null ? "" : chunkExtras[2];

				Element chunkDetailsRow = doc.createElement("Row");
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
	 * Produces the TransactionDetails table from per-session profile counters, keeping sessions
	 * with any commits, rollbacks, long transactions or log space use. Every row carries the same
	 * server-wide total log size from the cross-joined subquery, so commit ratio and log usage are
	 * per-session values against shared totals.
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
			// The subquery multiplies all log pages by the largest chunk page size in KB: 30000
			// pages at 2048 bytes is 60000 KB, reported as 58.59 MB. logspused is divided by 1024
			// and labelled MB. Commit ratio is commits over commits plus rollbacks, so 90 and 10
			// give 90.00; a zero denominator gives NULL.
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
					"SELECT l.log_pages*(c.max_pagesize/1024) AS total_log_kb "+
					"FROM (SELECT SUM(size) AS log_pages FROM sysmaster:syslogs) l,"+
					"(SELECT MAX(pagesize) AS max_pagesize FROM sysmaster:syschktab) c"+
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
	 * Produces the LogDetails table from syslogfil. In command mode, the query only supplies fill
	 * time, chunk and offset by unique id, and populateLogDetailsFromProps builds the rows from
	 * command output. Otherwise each SQL row is written directly, with its integer flags decoded
	 * and an empty LogAddress.
	 */
	private void getLogDetails(Connection conn, Hashtable props) {
		String monitoringMode = props == null ? "" : (String) props.get("monitoringModeEnabled");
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
			if (isCommandMode) {
				while(rs.next()) {
					String logId = rs.getString("log_id");
					// Rows without a unique id cannot be matched to the output, so they are left
					// out of the lookup map.
					if (logId == null) continue;
					logDetailsById.put(logId, new String[] {
							rs.getString("fill_time"),
							rs.getString("chunk"),
							rs.getString("offset")
					});
				}
				// Returning here skips the SQL-mode loop; the finally block still closes rs and
				// stmt.
				populateLogDetailsFromProps(tabularNodeWeb, props, logDetailsById);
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
				int flagsInt = rs.getInt("flags");
				String flags = getLogicalLogFlagsDescriptionFromInt(flagsInt);
				// Example: chunk 1 and offset 52 give "1:52". If either is NULL, the column is
				// empty.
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
	 * Builds LogDetails rows from the cached physical and logical log command output. Lines after
	 * the first one starting "address" are candidates. Each needs eight tokens with a numeric log
	 * number and is read as address, number, flags, unique id, begin, size, used pages and used
	 * percent. It is then completed with the SQL fill time, chunk and offset matched by unique id.
	 */
	private void populateLogDetailsFromProps(Element tabularNodeWeb, Hashtable props, HashMap<String, String[]> logDetailsById) {
		try {
			HashMap<String, String> logFlagsDescriptionCache = new HashMap<String, String>();
			String[] lines = getCmdOutputLines(props, "informix.cmd.physical.logical.log.information");
			if (lines.length > 0) {
				boolean inLogSection = false;
				for (String rawLine : lines) {
					String line = rawLine == null ? "" : rawLine.trim();
					// Once set, inLogSection never turns off. A later "address" line is just
					// skipped, and any later line that passes the token checks becomes a row.
					if (StringUtils.startsWithIgnoreCase(line, "address")) {
						inLogSection = true;
						continue;
					}
					if (!inLogSection) continue;
					if (line.isEmpty() || line.startsWith("--")) continue;

					String[] parts = line.split("\\s+");
					if (parts.length < 8) continue;
					if (!isAllDigits(parts[1])) continue;

					String address = parts[0];
					String logNumber = parts[1];
					String flags = parts[2];
					String logId = parts[3];
					String begin = parts[4];
					String logSize = parts[5];
					String usedPages = parts[6];
					String usedPercentage = parts[7];

					// Flag descriptions are memoized per flag string for this call only, since
					// many logs share the same flags.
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

					// When SQL supplied no chunk or offset, they come from begin: "1:263" gives
					// chunk "1" and offset "263". Values already set from SQL are kept.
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
		if (flagsValue == null || flagsValue.trim().isEmpty()) return "";

		// Example: "U-B---L" gives "Used log, Backed up, Contains last checkpoint record".
		// Positions 4 and 6 are never read, and unknown letters add nothing. When nothing matches,
		// the input is returned as given, not trimmed.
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

		if (descriptions.isEmpty()) return flagsValue;
		return String.join(", ", descriptions);
	}


	/**
	 * Decodes the integer flags column read by the SQL path. Only one of newly added, free or used
	 * is reported, in that priority, so 0x0005 gives "Newly added". 0x1502 gives "Used log, Backed
	 * up, Currently active log, Contains last checkpoint record", and 0 gives "" rather than the
	 * input.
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

		if (descriptions.isEmpty()) return "";
		return String.join(", ", descriptions);
	}

    
    /**
     * Produces the RuntimeDetails table: per-session read, write, rewrite, delete, buffer and page
     * counters for up to 1000 sessions with any buffer or page activity, busiest buffer readers
     * first.
     */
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
		rootNode.appendChild(tabularNodeWeb);

		try {
			// The hit ratio is buffer reads over buffer plus page reads: 900 and 100 give 90.00. A
			// session with only writes has both reads at zero, so NULLIF makes its ratio NULL.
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


    /**
     * Always writes two tables. LockDetails comes from an SQL join and is filled in every mode.
     * LockSessionDetails comes from command output and is filled only when monitoringModeEnabled
     * is exactly "Yes". Both are attached before either is filled, so both appear even when empty.
     */
    private void getLockDetails(Connection conn, Hashtable props) {
        String monitoringMode = props == null ? "" : (String) props.get("monitoringModeEnabled");
        boolean isCommandMode = monitoringMode != null && monitoringMode.equals("Yes");

        // Create Lock TABULAR node for SQL mode
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "LockDetails");

        // Add column names for SQL-based lock details
        Element sqlHeaderRow = doc.createElement("Row");
        Util.addRowElement(doc, sqlHeaderRow, columnNames_LockDetailsSQL);
        tabularNodeWeb.appendChild(sqlHeaderRow);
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
            // The command table is filled before the SQL query runs. Each side handles its own
            // exceptions, so a failure in one leaves the other table unaffected.
            populateLockDetailsFromProps(cmdTabularNode, props);
        }

        // Execute SQL query in every mode
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = conn.createStatement();

            // lock_type is 'T' when rowidn is 0 and 'R' otherwise, followed by the first three
            // characters of the flag text, for example "TX". These short forms are written as they
            // are; only command-mode types go through getLockTypeDescription. The LEFT JOIN keeps
            // locks of sessions that have no profile row, with NULL counters.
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
                // Example: sid 42 and rowid 256 give "42_256".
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


    /**
     * Expands a lock type such as "HDR+X" token by token on '+', giving "Header, Exclusive".
     * Unknown tokens come back from getLockTypeDescriptionForToken unchanged and are kept, so
     * "HDR+Q" gives "Header, Q". Only when every token expands to nothing is the input returned.
     */
    private String getLockTypeDescription(String lockTypeShortForm) {
        if (lockTypeShortForm == null) {
            return "";
        }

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


    /**
     * A leading 'T' or 'R' is dropped only when the rest is a known code. So "TX" and "RX" both
     * mean "Exclusive" and "RIS" means "Intent shared", while "TRR" is itself a code and stays
     * whole. Matching is case-insensitive, and an unknown token is returned in its original form.
     */
    private String getLockTypeDescriptionForToken(String lockTypeShortForm) {
        if (lockTypeShortForm == null) {
            return "";
        }

        String shortForm = lockTypeShortForm.trim().toUpperCase(Locale.ENGLISH);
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

        return lockTypeShortForm;
    }


    /**
     * Produces the IPCDetails table. The shared memory command output is scanned for a key per OS
     * segment id. Up to 1000 segments are then read from sysseglst, largest first, with size in MB
     * and block usage percent, and each row gets the key whose id matches seg_osshmid.
     */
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
                    // sanitizeIPCLine removes any trailing ", informix.cmd." text before the line
                    // is classified.
                    String line = sanitizeIPCLine(rawLine);
                    if (line.isEmpty() || line.startsWith("--")) continue;

                    if (!headerSeen) {
                        // Here the header only marks where data starts. Key and id are always
                        // tokens 0 and 1, unlike in getSharedMemoryDetails, which maps positions
                        // from the header.
                        if (line.toLowerCase().startsWith("key") && line.toLowerCase().contains("shmid")) {
                            headerSeen = true;
                        }
                    } else {
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 2 && parts[0].startsWith("0x")) {
                            String shmKey = parts[0];   // hex key
                            String shmId = parts[1];    // OSSHMId
                            sharedMemoryKeyByShmId.put(shmId, shmKey);
                        }
                    }
                }
            }

            stmt = conn.createStatement();

            // used_blocks_pct is used blocks over used plus free: 75 and 25 give 75.00; both zero
            // gives NULL.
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
                // Segments whose id was not listed in the output get an empty key.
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


    /**
     * Cuts the line at the first ", informix.cmd." and trims it: "0x1a 98 usr, informix.cmd.x=y"
     * becomes "0x1a 98 usr". A null line becomes "".
     */
    private String sanitizeIPCLine(String line) {
        if (line == null) return "";
        int propertyIndex = line.indexOf(", informix.cmd.");
        if (propertyIndex >= 0) {
            line = line.substring(0, propertyIndex);
        }
        return line.trim();
    }


    /**
     * Produces the MessageQueueDetails table from the message queue command output. The header
     * line, starting "key" and containing "msqid", sets column positions. Each later line whose
     * key token starts with "0x" becomes a row whose layout depends on versionCode.
     */
    private void getMessageQueueDetails(Hashtable props) {
        String output = props == null ? null : (String) props.get("informix.cmd.ipc.message.queues");

        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "MessageQueueDetails");

        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row,  versionCode <= 1100 ?columnNames_MessageQueueDetailsV11 :columnNames_MessageQueueDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            // The header row is already attached, so absent output leaves an empty table.
            if (output == null || output.isEmpty()) {
                return;
            }

            String[] lines = output.split("\\r?\\n");
            boolean headerSeen = false;

            // Defaults assuming columns:
            // key | msqid | owner | perms | used-bytes | messages
            int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iBytes = 4, iMessages = 5, iGroup = -1;

            // Header tokens override the default positions. "bytes" and "message" are substring
            // matches, so when several tokens contain "bytes", the last one wins.
            for (String rawLine : lines) {
                String line = sanitizeIPCLine(rawLine);
                if (line.isEmpty() || line.startsWith("--")) continue;

                if (!headerSeen) {
                    String lowerLine = line.toLowerCase(Locale.ENGLISH);
                    if (lowerLine.startsWith("key") && lowerLine.contains("msqid")) {
                        // infer column indexes from header
                        String[] h = lowerLine.split("\\s+");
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
                    continue;
                }

                String[] parts = line.split("\\s+");
                Element mqRow = doc.createElement("Row");

                // For codes up to 1100, the row is id, key, perms, owner and an optional group;
                // only the first four positions are required.
                if(versionCode <= 1100) {
                	// MessageQueueId, MessageQueueKey, MessageQueuePerms, MessageQueueOwner,MessageQueueGroup
                    int need = Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))) + 1;
                    if (parts.length < need || !parts[iKey].startsWith("0x")) continue;

                    String ipcGroup = (iGroup >= 0 && parts.length > iGroup) ? parts[iGroup] : "";
                    Util.addRowElement(doc, mqRow, new String[]{
                    		parts[iId], parts[iKey], parts[iPerms], parts[iOwner], ipcGroup
                    });
                }else {
                	// MessageQueueKey, MessageQueueId, MessageQueueOwner, MessageQueuePerms, MessageQueueUsedBytes, MessageQueueMessages
                    int need = Math.max(iMessages, Math.max(iBytes, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))))) + 1;
                    // The newer layout needs all six positions present; lines with fewer tokens,
                    // or with a key not starting "0x", are skipped.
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


    //Get Shared Memory details
    private void getSharedMemoryDetails(Hashtable props) {
        // Produces SharedMemoryDetails from the shared memory command output, the same property
        // getIPCDetails reads. Positions come from the header, which must start "key" and contain
        // "shmid". Each later line becomes a row in the layout chosen by versionCode.
        String sharedMemoryOutput = props == null ? null : (String) props.get("informix.cmd.ipc.shared.memory");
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
        try {
            if (sharedMemoryOutput != null && !sharedMemoryOutput.isEmpty()) {
                String[] lines = sharedMemoryOutput.split("\\r?\\n");
                // Default column positions for "Key Id Owner Perms Bytes Nattch Status"
                int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iBytes = 4, iNattch = 5, iStatus = 6, iGroup = -1;
                boolean headerFound = false;
                for (String rawLine : lines) {
                    String line = sanitizeIPCLine(rawLine);
                    if (line.isEmpty() || line.startsWith("--")) continue;
                    if (!headerFound) {
                        String lower = line.toLowerCase(Locale.ENGLISH);
                        if (lower.startsWith("key") && lower.contains("shmid")) {
                            String[] h = lower.split("\\s+");
                            // Header tokens containing "bytes" or "segsz" mark the size column,
                            // and "nattch" or "nattach" the attach count; later matches overwrite
                            // earlier ones.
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
                            headerFound = true;
                        }
                        continue;
                    }
                    String[] t = line.split("\\s+");
                    rowElement = doc.createElement("Row");
                    // For codes up to 1100 no "0x" check is made, so any line with enough tokens
                    // after the header becomes a row.
                    if (versionCode <= 1100) {
                        int need = Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))) + 1;
                        if (t.length < need) continue;
                        String ipcGroup = (iGroup >= 0 && t.length > iGroup) ? t[iGroup] : "";
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iId], t[iKey], t[iPerms], t[iOwner], ipcGroup });
                    } else {
                        int need = Math.max(iNattch, Math.max(iBytes, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey))))) + 1;
                        if (t.length < need || !t[iKey].startsWith("0x")) continue;
                        // Rejoin any trailing status tokens
                        String ipcStatus = "";
                        // Status may be several words, so every token from the status position to
                        // the end is joined with single spaces; trailing tokens "dest" and
                        // "locked" give "dest locked". With no token at that position, the status
                        // is empty.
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
                    tabularNodeWeb.appendChild(rowElement);
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getSharedMemoryDetails() :: Unable to parse Shared Memory Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }


    //Get Semaphore Details
    private void getSemaphoreDetails(Hashtable props) {
        // Produces SemaphoreDetails from the semaphore command output in the same way as shared
        // memory. The header must start "key" and contain "semid", any token containing "nsem"
        // marks the count, and versionCode chooses between the two five-value layouts.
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
                int iKey = 0, iId = 1, iOwner = 2, iPerms = 3, iNsems = 4, iGroup = -1;
                boolean headerFound = false;
                for (String rawLine : lines) {
                    String line = sanitizeIPCLine(rawLine);
                    if (line.isEmpty() || line.startsWith("--")) continue;
                    if (!headerFound) {
                        String lower = line.toLowerCase(Locale.ENGLISH);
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
                        if (t.length < need) continue;
                        String ipcGroup = (iGroup >= 0 && t.length > iGroup) ? t[iGroup] : "";
                        Util.addRowElement(doc, rowElement,
                                new String[] { t[iId], t[iKey], t[iPerms], t[iOwner], ipcGroup });
                    } else {
                        int need = Math.max(iNsems, Math.max(iPerms, Math.max(iOwner, Math.max(iId, iKey)))) + 1;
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
        // Produces HDADetails from every sysdri row with a non-empty name. Columns are read by
        // name, so type, state, name, intvl, timeout, lostfound, drauto and dridxauto must exist
        // in that view.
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
            stmt = conn.createStatement();
            qry = "SELECT * FROM sysmaster:sysdri WHERE name IS NOT NULL AND name <> ''";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String type = rs.getString("type");
                String state = rs.getString("state");
                String name = rs.getString("name");
                String interval = rs.getString("intvl");
                String timeout = rs.getString("timeout");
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
        // Produces BackupDetails from up to 1000 backup actions started within the last day,
        // newest first. Duration subtracts act_start from act_end, or from the current time while
        // act_end is NULL, so a running action shows the time elapsed so far. If the sysutils
        // database cannot be queried, only a log entry results.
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
            qry = "SELECT FIRST 1000 act_aid, act_type, act_oid, act_status, act_start, act_end, (NVL(act_end, CURRENT) - act_start) AS duration_seconds FROM sysutils:bar_action WHERE act_start >= CURRENT - INTERVAL (1) DAY TO DAY ORDER BY act_start DESC";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String actionId = rs.getString("act_aid");
                String actionType = rs.getString("act_type");
                String objectId = rs.getString("act_oid");
                String actionStatus = rs.getString("act_status");
                String actionStart = rs.getString("act_start");
                String actionEnd = rs.getString("act_end");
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
        // Produces CPUDetails per virtual processor, ordered by class and id. User and system CPU
        // are divided by 1000000 and rounded to two places, so 2500000 becomes 2.50.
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
        // Produces ScanSortingDetails for up to 1000 sessions with any sequential scans or sorts.
        // disk_sort_ratio is disk sorts over total sorts: 5 of 200 give 2.50; with total_sorts at
        // zero, NULLIF makes it NULL.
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
            qry = "SELECT FIRST 1000 sid, seqscans, total_sorts, dsksorts, max_sortdiskspace, ROUND(dsksorts * 100.0 / NULLIF(total_sorts, 0), 2) AS disk_sort_ratio FROM sysmaster:syssesprof WHERE seqscans > 0 OR total_sorts > 0 OR dsksorts > 0 ORDER BY seqscans DESC, dsksorts DESC, max_sortdiskspace DESC";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String sessionId = rs.getString("sid");
                String seqScans = rs.getString("seqscans");
                String totalSorts = rs.getString("total_sorts");
                String diskSorts = rs.getString("dsksorts");
                String maxSortDiskSpace = rs.getString("max_sortdiskspace");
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


    /**
     * Copies sixteen sysconfig entries onto rootNode under readable attribute names; GROUP BY with
     * MIN gives one row per name. LOGSIZE, PHYSFILE and ROOTSIZE are divided by 1024 with integer
     * division, so 10000 becomes 9. A value parseInt cannot read throws NumberFormatException,
     * which this method does not catch.
     */
    private void getConfigDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            qry = "SELECT DISTINCT cf_name, MIN(cf_effective) AS cf_effective FROM sysmaster:sysconfig"
                    + " WHERE cf_name IN ("
                    + "'SERVERNUM','MSGPATH','LOGFILES','LOGSIZE','PHYSFILE',"
                    + "'TAPEDEV','LTAPEDEV','BAR_ACT_LOG','ROOTPATH','ROOTSIZE',"
                    + "'DBSPACETEMP','SHMTOTAL','DRAUTO','DRINTERVAL','DRTIMEOUT','DIAGLOG'"
                    + ") GROUP BY cf_name ORDER BY cf_name";

            rs = stmt.executeQuery(qry);

            while (rs.next()) {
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


    /**
     * Copies fifteen server-wide profile counters onto rootNode, each under a fixed attribute
     * name; names not in the switch are ignored.
     */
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


    /**
     * Produces PhysicalLoggingDetails from the "Physical Logging" section of the cached log
     * output. Each buffer row starting "P-" keeps its first six tokens. The five summary values
     * from the line after the "phybegin" header are appended to every buffer row, so one summary
     * is repeated per buffer. Without any "P-" row, the summary is not written at all.
     */
    private void getPhysicalLoggingDetails(Hashtable props) {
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
                    String line = lines[i] == null ? "" : lines[i].trim();

                    // The section runs from a line that is exactly "Physical Logging" to one that
                    // is exactly "Logical Logging"; other sections are ignored.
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

                    if (line.toLowerCase().startsWith("phybegin")) {
                        // Next line contains the summary values
                        if (i + 1 < lines.length) {
                            // The summary line needs five tokens; otherwise the summary values
                            // stay empty. The loop visits that line again afterwards, but drops it
                            // because it does not start with "P-".
                            String summaryLine = lines[i + 1] == null ? "" : lines[i + 1].trim();
                            String[] summaryParts = summaryLine.split("\\s+");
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

                // Rows are emitted after the whole scan, so the summary reaches every buffer row
                // even when the summary line comes after the buffers.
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


    /**
     * Produces LogicalLoggingDetails: inside the "Logical Logging" section, each line starting
     * "L-" with at least eight tokens becomes a row of its first eight tokens.
     */
    private void getLogicalLoggingDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "LogicalLoggingDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_LogicalLoggingDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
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

                    // A line starting "address", "drinterval" or "data replication", or the
                    // "Subsystem" header, ends the section; a later "Logical Logging" line would
                    // open it again.
                    if (line.toLowerCase().startsWith("address") || line.toLowerCase().startsWith("drinterval") || line.toLowerCase().startsWith("data replication") || line.startsWith("Subsystem")) {
                        inLogicalLogging = false;
                        continue;
                    }

                    if (!line.startsWith("L-")) {
                        continue;
                    }

                    String[] parts = line.split("\\s+");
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


    /**
     * Produces LogicalLoggingSubsystem from the block after a line starting "Subsystem". Each line
     * with three or more tokens becomes subsystem, record count and log space used, e.g. "xyz 12
     * 1024". Blank, "L-" and "Buffer" lines are skipped, and an "address" line ends the block.
     */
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


    /**
     * Sets six checkpoint attributes from the first line of figures after the first "Max Plog"
     * header in the checkpoint history output. Blank lines and lines starting "pages/sec" or
     * "Time" are passed over. The first other line is used only if it has six tokens, and either
     * way the search stops there. The attributes are always set, empty when nothing was found.
     */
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
                String[] lines = output.split("\\r?\\n");

                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i] == null ? "" : lines[i].trim();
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


    /**
     * Produces CheckpointHistoryDetails from the same checkpoint history output. Each line that
     * isCheckpointHistoryRow accepts and that has at least 17 tokens becomes a row of its first 17
     * tokens; shorter matching lines are dropped.
     */
    private void getCheckpointHistoryDetails(Hashtable props) {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "CheckpointHistoryDetails");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnNames_CheckpointHistoryDetails);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        try {
            String output = (String) props.get("informix.cmd.checkpoint.history");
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
        // Accepts a line starting with digits, an hh:mm:ss time and two more tokens, e.g. "7
        // 10:15:30 a b ...", and rejects header lines such as those starting with "Interval".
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
            // The output is split into lines whose raw indentation matters, because the column
            // positions found in the second header are applied to the untrimmed data lines.
            String output = (String) props.get("informix.cmd.sql.session.information");
            if (output == null || output.isEmpty()) {
                return;
            }

            String[] lines = output.split("\\r?\\n");
            int colStmt = -1, colDb = -1;
            boolean firstHeaderSeen = false, secondHeaderSeen = false;

            for (String line : lines) {
                String trimmed = line.trim();

                // The first header starts with "Sess" and contains "SQL"; the second, after it,
                // contains both "Stmt" and "Database".
                if (!firstHeaderSeen && trimmed.startsWith("Sess") && trimmed.contains("SQL")) {
                    firstHeaderSeen = true;
                    continue;
                }

                if (firstHeaderSeen && !secondHeaderSeen && trimmed.contains("Stmt") && trimmed.contains("Database")) {
                    colStmt = line.indexOf("Stmt");
                    colDb = line.indexOf("Database");
                    secondHeaderSeen = true;
                    continue;
                }

                if (secondHeaderSeen && !trimmed.isEmpty() && Character.isDigit(trimmed.charAt(0))) {
                    // The session id is the text before the Stmt column, or the first token when
                    // that column starts at 0; substring ends are clamped to the line length.
                    String sessId = colStmt > 0 ? line.substring(0, Math.min(colStmt, line.length())).trim() : trimmed.split("\\s+")[0];
                    // The statement type is the text between the two columns, which may be empty.
                    String stmtType = (colStmt >= 0 && colDb > colStmt) ? line.substring(colStmt, Math.min(colDb, line.length())).trim() : "";
                    // Everything from the Database column on is split into tokens; fewer than
                    // seven tokens skips the line.
                    String rest = (colDb >= 0 && line.length() > colDb) ? line.substring(colDb).trim() : "";
                    String[] p = rest.split("\\s+");
                    if (p.length >= 7) {
                        String currentDb = p[0];
                        String isoLevel = expandIsoLevel(p[1]);
                        // With eight or more tokens the lock mode spans two tokens
                        String lockMode, sqlErr, isamErr, feVersion, explainMode;
                        // Example: "stores CR Not Wait 0 0 9.24 Off" has eight tokens, giving
                        // database "stores", isolation "Committed Read", lock mode "Not Wait",
                        // errors 0 and 0, version "9.24" and explain "Off". With seven tokens, the
                        // lock mode is one token.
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


    /**
     * Produces ThreadCPUDetails from the thread command output. Lines after a header starting
     * "tid" and containing "name" are matched against a legacy and a modern pattern, and the first
     * match decides which header is used. The table is attached first, but its header row is added
     * only after parsing, followed by the collected rows.
     */
    private void getThreadCPUDetails(Hashtable props) {
        String output = (String) props.get("informix.cmd.thread.cpu.info");
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "ThreadCPUDetails");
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

                    if (inThreadData && line.trim().length() > 0 && !line.trim().startsWith("tid")) {
                        String trimmed = line.trim();

                        if (trimmed.matches("^\\d+\\s+.*")) {
                            // Legacy layout: tid, name, class, an MM/DD hh:mm:ss stamp, a decimal
                            // figure, an integer, and the rest as status. The name group is lazy,
                            // so it takes the fewest words before the class token.
                            Pattern legacyPattern = Pattern.compile("^(\\d+)\\s+(.+?)\\s+(\\S+)\\s+(\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})\\s+([\\d.]+)\\s+(\\d+)\\s+(.+)$");
                            Matcher legacyMatcher = legacyPattern.matcher(trimmed);
                            // Modern layout: four single tokens, a status of one or more words, a
                            // class token of digits, lowercase letters and an optional '*', then
                            // the name. Because the status group is greedy, "45 4e5f 0 1 sleeping
                            // secs: 1 1cpu main_loop()" yields status "sleeping secs: 1", class
                            // "1cpu" and name "main_loop()".
                            Pattern modernPattern = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(.+)\\s+(\\d+[a-z]*\\*?)\\s+(.+)$");
                            Matcher modernMatcher = modernPattern.matcher(trimmed);

                            String tid;
                            String threadName;
                            String vpClass;
                            String threadRSTCB;
                            String threadPriority;
                            String threadTCB;
                            String threadStatus;
                            // For codes up to 1100 the legacy pattern is tried first; otherwise
                            // the modern one is tried, with legacy as fallback. Lines matching
                            // neither are skipped.
                            if (versionCode <= 1100 && legacyMatcher.matches()) {
                                tid = legacyMatcher.group(1);
                                threadName = legacyMatcher.group(2);
                                vpClass = legacyMatcher.group(3);
                                // Legacy values go into the slots named for the modern layout: the
                                // stamp into the RSTCB slot, the decimal into priority and the
                                // integer into TCB. This lines them up with the ThreadLastRun,
                                // ThreadCPUTime and ThreadSchedules headers of
                                // columnNames_ThreadCPUDetailsV11.
                                threadRSTCB = legacyMatcher.group(4);
                                threadPriority = legacyMatcher.group(5);
                                threadTCB = legacyMatcher.group(6);
                                threadStatus = legacyMatcher.group(7);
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
                            threadRows.add(new String[] { tid, threadTCB, threadRSTCB, threadPriority, threadStatus, vpClass, threadName });
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getThreadCPUDetails() :: Unable to collect Thread CPU Details due to error : " + e.getMessage());
            e.printStackTrace();
        }

        // With no parsed rows, the header follows versionCode instead.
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


    /**
     * Sets Load1Min, Load5Min, Load15Min and Users from an uptime-style line containing "up" and
     * "load average". "10:01:02 up 5 days, 3 users, load average: 0.10, 0.20, 0.30" gives 0.10,
     * 0.20, 0.30 and 3. Each later matching line overwrites earlier values, and the attributes are
     * set even when the output is absent.
     */
    private void getSystemLoadDetails(Hashtable props) {
        String load1Min = "", load5Min = "", load15Min = "", users = "";
        try {
            String output = (String) props.get("informix.cmd.system.load.information");
            if (output != null && !output.isEmpty()) {
                String[] lines = output.split("\\r?\\n");
                for (String line : lines) {
                    if (!line.contains("up") || !line.contains("load average")) continue;
                    String[] parts = line.trim().split("load average:");
                    if (parts.length > 1) {
                        String[] loads = parts[1].trim().split(",");
                        if (loads.length >= 3) {
                            load1Min = loads[0].trim();
                            load5Min = loads[1].trim();
                            load15Min = loads[2].trim();

                            // Both "1 user" and "4 users" contain "user"; without it users stays
                            // "0". If no line matches at all, every value is "".
                            users = "0";
                            // The count is the last word before the first "user", so "3 users" and
                            // "1 user" both work.
                            if (line.contains("user")) {
                                String[] userParts = line.split("user");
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


    /**
     * Produces DiskSpaceDetails from the disk usage output. Lines after a "Filesystem" header
     * mentioning Used or used become rows when they have at least six tokens, with the percent
     * sign removed from the fifth. A filesystem name split over two lines gives fewer tokens and
     * is skipped.
     */
    private void getDiskSpaceDetails(Hashtable props) {
        String output = (String) props.get("informix.cmd.disk.space.information");
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "DiskSpaceDetails");
        Element row = doc.createElement("Row");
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
                        if (parts.length >= 6) {
                            String filesystem = parts[0];
                            String kbytes = parts[1];
                            String used = parts[2];
                            String available = parts[3];
                            String usedPercent = parts[4].replace("%", "");
                            String mountPath = parts.length > 5 ? parts[5] : "";
                            // Overwritten for every row, so the UsePer root attribute holds the
                            // last row's percentage.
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


    /**
     * Produces one ReplicationConfigDetails row from the replication command output. A header
     * containing Type, State, Paired server and Last DR CKPT is followed by one value line, and DR
     * settings come from the last token of any line naming them. The row is written only when a
     * replication type was found, while LastDRCheckpointId and LastDRCheckpointPg are set on
     * rootNode whenever output exists.
     */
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
                        // Scanning ahead does not move i, so the outer loop still visits the value
                        // and setting lines afterwards. Blank lines are skipped, and a setting
                        // line ends the search without a value.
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
                            // Columns are split on runs of two or more spaces. "HDR Secondary
                            // Connected  srv2  12 / 345  Y" gives five columns, and "12 / 345"
                            // splits into checkpoint id "12" and page "345".
                            String[] valueColumns = trimmedValueLine.split("\\s{2,}");
                            if (valueColumns.length >= 5) {
                                replicationType = valueColumns[0].trim();
                                replicationState = valueColumns[1].trim();
                                pairedServer = valueColumns[2].trim();
                                String lastDRRaw = valueColumns[3].trim();
                                supportsProxyWrites = valueColumns[4].trim();
                                if (!lastDRRaw.isEmpty()) {
                                    String[] ckptParts = lastDRRaw.split("\\s*/\\s*", 2);
                                    lastDRCheckpointId = ckptParts[0].trim();
                                    lastDRCheckpointPg = ckptParts.length > 1 ? ckptParts[1].trim() : "";
                                }
                            } else {
                                // With fewer than five columns, the value line is cut at the
                                // character positions the header words have on the untrimmed
                                // header line. When "Supports" is absent from the header, that
                                // value stays empty.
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

                    // Each setting takes the last whitespace token of any line containing its
                    // name, and a later line overwrites an earlier one.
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
                    // DRLOSTFOUND keeps everything after the keyword, trimmed, so a path with
                    // spaces stays whole.
                    if (trimmedLine.startsWith("DRLOSTFOUND")) {
                        String[] parts = line.split("DRLOSTFOUND");
                        if (parts.length > 1) drlostfound = parts[1].trim();
                    }
                }
                rootNode.setAttribute("LastDRCheckpointId", lastDRCheckpointId);
                rootNode.setAttribute("LastDRCheckpointPg", lastDRCheckpointPg);
                if (!replicationType.isEmpty()) {
                    Element replRow = doc.createElement("Row");
                    // DRAUTO is written as its description, and DRIDXAUTO and ENCRYPT_HDR turn
                    // "1"/"0" into "enabled"/"disabled".
                    Util.addRowElement(doc, replRow, new String[] { replicationType, replicationState, pairedServer, lastDRCheckpointId, lastDRCheckpointPg, supportsProxyWrites, drlostfound, drInterval, drTimeout, describeDRAutoValue(drauto), normalizeEnabledValue(dridxauto), normalizeEnabledValue(encryptHdr), backlog });
                    tabularNodeWeb.appendChild(replRow);
                }
            }
        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getReplicationConfigDetails() :: Unable to collect Replication Config Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Sets LocalServerType, IndexPageLoggingStatus and RSSServerCount from lines naming them,
     * taking the text between the first and second colon. When the output exists but a line is
     * absent, the defaults "Standard", "Disabled" and "0" are written; when the output is absent,
     * nothing is set.
     */
    private void getRSSSecondaryDetails(Hashtable props) {
        try {
            String output = (String) props.get("informix.cmd.rs.secondary.information");
            if (output != null && !output.isEmpty()) {
                // Splitting on "\n" alone leaves any "\r" at line ends, but trim removes it from
                // the values.
                String[] lines = output.split("\n");
                String localServerType = "Standard", indexPageLogging = "Disabled", rssServerCount = "0";

                for (String line : lines) {
                    if (line.contains("Local server type")) {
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

                rootNode.setAttribute("LocalServerType", localServerType);
                rootNode.setAttribute("IndexPageLoggingStatus", indexPageLogging);
                rootNode.setAttribute("RSSServerCount", rssServerCount);
            }

        } catch (Exception e) {
            EUMLog.log("InformixEUMDataCollector :: getRSSSecondaryDetails() :: Unable to collect RSS Secondary Details due to error : " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Sets nine audit attributes from the audit configuration output. Each line is tested against
     * every key by substring, and the value is the text after the first '=', cut at the first
     * whitespace except for ADTPATH, which keeps it whole. Later lines overwrite earlier ones, and
     * all nine attributes are set even when the output is absent.
     */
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

                    // Lines containing IDENTIFIER are excluded, but the ENABLED line of the ASL
                    // block is not, so the last ENABLED line in the output supplies AuditEnabled.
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


	/**
	 * Reads the same audit output, but only the lines after the "ASL (Audit-to-Syslog)" marker,
	 * which stays in effect to the end. The five attributes are written only when at least one
	 * value was found, with ASLEnabled normalized to "enabled"/"disabled".
	 */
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
						if (line.contains("IDENTIFIER")) {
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
								enabled = parts[1].trim().split("\\s")[0];
							}
						}
					}
				}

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


	/**
	 * Only exact "1" and "0" are mapped; anything else, the empty string or null included, is
	 * returned unchanged.
	 */
	private String normalizeEnabledValue(String value) {
		if ("1".equals(value)) {
			return "enabled";
		}
		if ("0".equals(value)) {
			return "disabled";
		}
		return value;
	}


	/**
	 * Maps "0" through "3" to descriptions; any other value, the empty string included, is
	 * returned as is.
	 */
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


	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits; null and empty give false.
	 */
	private boolean isAllDigits(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Accepts ASCII hex only, with no "0x" prefix: "7f3a" is accepted, "0x7f3a" is not.
	 */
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


	/**
	 * Uppercases with the default locale and returns unknown codes as given; null becomes "".
	 */
	private String expandIsoLevel(String code) {
		if (code == null) {
			return "";
		}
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


	/**
	 * Sets LocksCount from the lock command output's active count when present, otherwise from a
	 * count over syslocks, then sets SessionsCount from syssessions. One Statement serves both
	 * queries, so the first result set is closed before the second query reuses the variable.
	 */
	private void getServerHealthMetrics(Connection conn, Hashtable props) {
		if (props == null) return;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			String activeLocks = getActiveLocksFromOnstat(props);
			// null means either no lock output or no "active" count in it.
			if (activeLocks != null) {
				rootNode.setAttribute("LocksCount", activeLocks);
			} else {
				rs = stmt.executeQuery("SELECT COUNT(*) AS active_locks FROM sysmaster:syslocks");
				if (rs.next()) {
					rootNode.setAttribute("LocksCount", rs.getString("active_locks"));
				}
				rs.close();
			}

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
		// Takes the last "<digits> active" occurrence, so "12 active, 20000 total" yields "12". No
		// occurrence returns null, which sends the caller to SQL.
		Matcher matcher = Pattern.compile("(\\d+)\\s+active").matcher(lockOutput);
		String activeLocks = null;
		while (matcher.find()) {
			activeLocks = matcher.group(1);
		}
		return activeLocks;
	}


	/**
	 * Sets ServerState, ProductName, Uptime and SharedMemory from the first meaningful line of the
	 * server status output. Each is set only when non-empty, so absent parts leave no attribute.
	 */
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


	/**
	 * Returns the first line that stays non-empty after trimming and after cutting any ",
	 * informix.cmd." suffix. Only when every line is empty after that is the whole output
	 * returned, trimmed; e.g. ", informix.cmd.x" is returned as itself.
	 */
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
			int propertyIndex = trimmedLine.indexOf(", informix.cmd.");
			if (propertyIndex >= 0) {
				trimmedLine = trimmedLine.substring(0, propertyIndex).trim();
			}
			if (!trimmedLine.isEmpty()) {
				return trimmedLine;
			}
		}
		return serverStatusOutput.trim();
	}


	private String[] parseServerStatusDetails(String statusLine) {
		String productName = "";
		String uptime = "";
		String sharedMemory = "";
		// Example: "ABC Server Version 1.0 -- On-Line -- Up 2 days 03:04:05 -- 1234567 Kbytes"
		// gives product "ABC Server Version 1.0", uptime "2 days 03:04:05" and shared memory
		// "1234567".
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
			// The first part starting "up " supplies the uptime, and the first part containing
			// "bytes" supplies the memory; later matches are ignored.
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
					// Whole KB values lose the fraction: "1.5 Mbytes" is 1536 KB and gives "1536",
					// while "1000 bytes" is 0.9765625 KB and gives "0.98".
					if (Math.floor(sharedMemoryInKb) == sharedMemoryInKb) {
						sharedMemory = String.valueOf((long) sharedMemoryInKb);
					} else {
						sharedMemory = String.valueOf(roundTwoDecimals(sharedMemoryInKb));
					}
				} else {
					// Text that mentions bytes but has no number in the expected form is kept
					// verbatim.
					sharedMemory = trimmedPart;
				}
			}
		}
		return new String[]{productName, uptime, sharedMemory};
	}


	private double convertMemoryToKB(double memoryValue, String memoryUnitPrefix) {
		// An empty prefix means the text was plain "bytes". That value falls through to the
		// division by 1024 at the end.
		if ("K".equalsIgnoreCase(memoryUnitPrefix)) {
			// Example: "2 Gbytes" gives 2 * 1024 * 1024 = 2097152 KB.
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

		// An exact token match wins first. Failing that, the text is searched in the fixed order
		// on-line, quiescent, offline, initialization, so "On-Line (Prim)" still gives "On-Line".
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


	/**
	 * Expands a user thread flag string by position: character 1 is the wait reason, 3 the
	 * transaction state, 4 the primary thread, 5 reading or critical write, and 7 the thread kind;
	 * characters 2 and 6 are not read. "Y--P--D" gives "Waiting on a condition, Primary thread for
	 * a session, Daemon thread". "DEFUNCT" has its own text, and when nothing is recognized the
	 * trimmed input is returned.
	 */
	private String expandUserSessionFlags(String flagsValue) {
		if (flagsValue == null || flagsValue.trim().isEmpty()) {
			return "";
		}

		String normalizedFlags = flagsValue.trim();
		if ("DEFUNCT".equalsIgnoreCase(normalizedFlags)) {
			return "DEFUNCT: The thread has incurred a serious assertion failure and has been suspended to allow other threads to continue their work";
		}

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

		if (descriptions.isEmpty()) {
			return normalizedFlags;
		}
		return String.join(", ", descriptions);
	}


	/**
	 * Produces UserSessionDetails from the user session command output. The header, starting
	 * "address" and containing "sessid" and "user", maps column positions. Data lines follow until
	 * a summary line with "active," or "maximum concurrent", and up to 1000 rows are written with
	 * the flags expanded.
	 */
	private void getUserSessionDetails(Hashtable props) {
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
				if (line.toLowerCase(Locale.ENGLISH).contains("active,")
						|| line.toLowerCase(Locale.ENGLISH).contains("maximum concurrent")) break;
				String[] parts = line.split("\\s+");
				// With default positions the largest is 9, so a line needs ten tokens. Lines short
				// of that, or without a bare hex address, are skipped.
				int need = Math.max(iNwrites, Math.max(iNreads, Math.max(iLocks,
						Math.max(iTout, Math.max(iWait, Math.max(iTty,
								Math.max(iUser, Math.max(iSessId, Math.max(iFlags, iAddress))))))))) + 1;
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
				// Counts only written rows, so skipped lines do not use up the 1000-row limit.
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

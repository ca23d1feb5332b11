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

public class InformixEUMDataCollector implements DataCollectorInterface
{

    private Element rootNode;
    private DocumentBuilderFactory docBuilderFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    private HashMap <String, String> ifxMap = new HashMap<>();

    /**
     * Matches locales such as "en_US.utf8": two letters, underscore, two letters, a dot, then a
     * codeset name.
     */
    public static final String DB_LOCALE_REGEX = "^[A-Za-z]{2}_[A-Za-z]{2}\\.[A-Za-z0-9_-]+$";
    /**
     * Allows 0 to 127 characters, so an empty name also matches.
     */
    public static final String DBNAME_REGEX = "^[A-Za-z0-9_]{0,127}$";

    private final String [] columnNames_DBSpaceUsage = {"DBSpaceNumber", "dbSpace", "allocated", "free","pcUsed","diskread","diskwrite","TotalChunks", "DBSpaceFlags","DBSpaceFlagsCmd","DBSpaceOwner","DBSpaceAddress","FirstChunkNumber","DBSpacePageSize"};
	private final String [] columnNames_DataBases = {"name", "dbspace", "owner", "created", "is_logging", "is_buff_log","is_ansi" ,"is_nls","is_case_insens","dbAccessibility"};
	private final String [] columnNames_SessionStatistics = {"sid", "username", "SesTTY", "SessionPid", "hostname","RSAMThreads","TotalMemory","UsedMemory","DynamicExplain","logint_time"};
	private final String [] columnNames_SessionStatisticsSQL = {"sid", "username", "hostname","logint_time"};
	private final String [] columnNames_ChunkDetails = {"DBSpaceName", "ChunkNumber", "ChunkSize", "PageSize", "FreePages", "FreeChunkSize", "ChunkStatus", "ChunkFlags", "ChunkPath", "ChunkUtilization", "FreePagePer", "DBSpaceChunkNumber", "ChunkAddress", "ChunkOffset", "ChunkBPages"};
	private final String [] columnNames_TransactionDetails = {"SessionId", "Commits", "Rollbacks", "LongTnx", "LogRec", "LogicalLogsSpaceUsed", "TotalLogicalLogsSpace", "CommitRatio", "LogsUsedPer"};
	private final String [] columnNames_LogDetails = {"LogNumber", "LogId", "UsedPages", "UsedPercentage", "LogPages", "FillTime", "ChunkNumber", "Offset", "LogAddress", "LogFlags", "LogBegin"};
	private final String [] columnNames_RuntimeDetails = {"SessionId", "ReadOp", "WriteOp", "ReWriteOp", "DeleteOp", "BufReads", "BufWrites", "PageReads", "PageWrites", "BufCacheHit"};
	private final String [] columnNames_LockDetailsSQL = {"SessionId", "RowId", "ProcessId", "DatabaseName", "TabName", "LockType", "LockRequests", "LocksHeld", "LocksWait", "DeadLocks", "LocksTimeout","SessionLogRowId"};
	private final String [] columnNames_LockDetailsCMD = {"RowIdCmd", "TabNameCmd", "DataBaseCmd", "TableOwnerCmd", "LockTypeCmd", "wtlist", "LockAddress", "LockOwner", "lklist", "tblsnum", "keyBsize", "DML","SessionLogRowId"};
	private final String [] columnNames_IPCDetails = {"SegAddress", "SegKey", "SegClass", "SegSize", "SegOSSHMId", "SegProcessId", "SegUserId", "SegBulkUsed", "SegBulkFree", "SegBulkUsedPer"};
	private final String [] columnNames_MessageQueueDetails = {"MessageQueueKey", "MessageQueueId", "MessageQueueOwner", "MessageQueuePerms", "MessageQueueUsedBytes", "MessageQueueMessages"};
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
	private final String [] columnNames_ThreadCPUDetailsV11 = {"Tid","ThreadSchedules","ThreadLastRun","ThreadCPUTime","ThreadStatus","VPClass","ThreadName"};
	private final String [] columnNames_DiskSpaceDetails = {"Filesystem","1Kblocks","Used","Available","UsePer","MountedOn"};
	private final String [] columnNames_DiskSpaceDetailsV11 = {"Filesystem","Kbytes","Used","Available","UsedPer","MountedOn"};
	private final String [] columnNames_ReplicationConfigDetails ={"ReplicationType","ReplicationState","PairedServer","LastDRCheckpointId","LastDRCheckpointPg","SupportsProxyWrites","DRLostFound","DRInterval","DRTimeout","DRAuto","DRIdxAuto","EncryptHDR","Backlog"};
	private final String [] columnNames_UserSessionDetails ={"UserSessAddress","UserSessFlags","UserSessId","UserSessUser","UserSessTty","UserSessWait","UserSessTout","UserSessLocks","UserSessNreads","UserSessNwrites"};

    /**
     * Captures the number and an optional unit letter before "bytes". For example, "12.5 Mbytes"
     * gives "12.5" and "M", and "512bytes" gives "512" and an empty unit.
     */
    private static final Pattern SHARED_MEMORY_PATTERN =
        Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([kKmMgG]?)bytes");

    /**
     * Both stay at -1 until a connection has read the server metadata.
     */
    private float version = -1.0f;
    private int versionCode = -1 ;

    String dbURL="";

    /**
     * Allows 1 to 1024 letters, digits, '-', '.', '_', ':', '[' and ']'. The colons and brackets
     * let IPv6 literals pass.
     */
    public static final String HOSTNAME_REGEX = "^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]]{1,1024}$";
    public static final String IFX_SERVER_REGEX
    = "^[\\p{L}\\p{N}"
    + "\\s\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)"
    + "\\-\\_\\=\\+\\{\\[\\}\\]\\|\\\\\\:\\;\\\"\\'\\<\\,\\>\\.\\?\\/" + "]{1,1024}$";

    private static final int MAX_CMD_ROWS = 1000;
    private final HashMap<String, String[]> cmdOutputLinesCache = new HashMap<String, String[]>();

    /**
     * Caches the split lines per key, so each command output is split once per collector instance.
     * A later change to props under a key already cached is not seen here. A null props, a missing
     * key or an empty value gives an empty array, and that empty array is cached too.
     */
    private String[] getCmdOutputLines(Hashtable props, String propKey) {
        String[] cachedLines = cmdOutputLinesCache.get(propKey);
        if (cachedLines != null) {
            return cachedLines;
        }

        String output = props == null ? null : (String) props.get(propKey);
        // Splits on LF or CRLF. String.split drops trailing empty strings, so blank lines at the
        // end of the output add no rows.
        String[] lines = (output == null || output.isEmpty()) ? new String[0] : output.split("\\r?\\n");
        cmdOutputLinesCache.put(propKey, lines);
        return lines;
    }

    /**
     * Only checks that a connection can be opened. The connection is closed in finally and no data
     * is collected. On failure the error text comes from the attribute getConnection left on
     * rootNode.
     */
    public Properties discover(Properties props) {
        Connection conn = null;
        try {
            createDocument();
            conn = getConnection(props);
            if (conn == null) {
                props.put("authentication", "failed");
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
     * props must be a Properties instance. Any other Hashtable throws ClassCastException, which is
     * recorded as a collection error. The response is always built from rootNode, whether
     * collection succeeded or failed.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        Connection conn = null;
        try {
            createDocument();
            Properties properties = new Properties();
            properties = (Properties) props;
            // This writes into the caller's own object, because the cast does not copy it.
            properties.setProperty("dc", "yes");
            conn = getConnection(properties);
            // When null comes back, getConnection has already set the error attributes, so nothing
            // more is recorded here.
            if (conn != null) {
                getData(conn, props);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            rootNode.setAttribute("script_availability", "0");
            // The exception text goes into XML attributes, so it is HTML-encoded first.
            rootNode.setAttribute("script_message", IAMEncoder.encodeHTML(exc.getMessage()));
            rootNode.setAttribute("custom_dc_error_message", IAMEncoder.encodeHTML(exc.getMessage()));
            rootNode.setAttribute("custom_dc_error_code", "error");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return getReponseInMap();
    }

    /**
     * Returns null on every failure, after writing the error attributes to rootNode, so callers
     * only need a null check. Driver missing and success set script_availability to 0, while
     * connect and parse failures set it to 1.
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
			// A missing or non-numeric port throws NumberFormatException. The outer catch turns
			// that into the generic authentication message.
			int port = Integer.parseInt((String) props.get("port"));
			String ifxServer = (String) props.get("informixserver");
			String username = (String) props.get("username");
			String password = (String) props.get("password");
			String dblocale = (String) props.get("dblocale");
			// Falls back to 15000 when the property is absent. getProperty only sees String
			// values.
			int loginTimeout = Integer.parseInt(props.getProperty("logintimeout", "15000"));

			// Always connects to the sysmaster database, whatever database the user monitors.
			dbURL = buildInformixJdbcUrl(hostName, port, "sysmaster", ifxServer, dblocale, loginTimeout);
			try
			{
				// The driver class must be on the classpath. Without it the driver-specific
				// message is reported and no connection is tried.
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
                // Keeps minor versions apart where the float may not: 14.10 gives 1410 and 14.1
                // gives 1401. This holds only while the minor version stays below 100.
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
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.informix.hostporterror");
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
		// The timing starts before the driver load, so it also covers the connect and the metadata
		// reads.
		long respTime = System.currentTimeMillis() - currTime;
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", "" + respTime);
		return conn;
	}

    /**
     * The server status is set first. The calls given only props take no connection argument and
     * read from props.
     */
    private void getData(Connection conn,Hashtable props)
    {
		setServerStatusAttribute(props);
		getDBSpaceDetails(conn, props);
		getDataBases(conn, props);
		getSessionStatistics(conn,props);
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

}

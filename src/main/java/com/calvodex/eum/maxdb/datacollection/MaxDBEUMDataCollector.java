/*
 * Collects health and usage figures from a MaxDB database over one JDBC connection and writes them
 * into a DOM document whose root element is DC. startDataCollection builds the document, opens one
 * shared Statement, then calls the section getters in a fixed sequence. Each getter runs its
 * SYSINFO or analysis query on that Statement. Single-row results become attributes of the root
 * element, while multi-row results become TABULAR child elements holding a header Row followed by
 * data Rows. Each getter catches and logs its own exceptions and closes its result set, so a
 * failing query leaves its section empty or partial while later sections still run.
 */
package com.calvodex.eum.maxdb.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaxDBEUMDataCollector {

    /**
     * Replaced by createDocument at the start of each collection run; every section writes through
     * doc and rootNode.
     */
    DocumentBuilderFactory docFactory;
    DocumentBuilder docBuilder;
    Document doc;
    Element rootNode;
    /**
     * One Statement is shared by all section queries. Under JDBC rules, executing a new query on
     * it closes the previous ResultSet, so each getter reads its rows fully before the next getter
     * runs.
     */
    Statement stmt;
    /**
     * Tag from the debugPrint property, put into every log message of a run. createDocument runs
     * before the property is read, so its message carries the previous run's tag, or an empty one
     * on the first run.
     */
    String debugPrint = "";
    /**
     * Switches that turn sections off. It starts empty, so every section runs unless the caller
     * passes a DCComponents Properties object; only the resourceMonitor key is read.
     */
    Properties dcComponents = new Properties();
    /**
     * Accepted table-name characters: digits, ASCII letters, hyphen, underscore and space, at
     * least one of them.
     */
    public static final String APM_TABLENAME_REGEX = "^[0-9a-zA-Z\\-_ ]+$";

    /**
     * Only the seven parameters listed are fetched. getConfigurationData maps each one to a root
     * attribute and divides the four size parameters by 1024.
     */
    String activeConfigQuery = "SELECT PARAMETERNAME,VALUE from SYSINFO.ACTIVECONFIGURATION where PARAMETERNAME in "
            + "('InstanceType','RunDirectoryPath','KERNELVERSION','SequenceCacheSize','CAT_CACHE_SUPPLY','SharedSQLCommandCacheSize','OmsMaxHeapSize')";
    /**
     * Header row for cacheStatistics. getCacheStatistics writes its values in this same order, so
     * hitRate comes last even though the query selects HITRATE third.
     */
    String[] cacheColumns = new String[] { "cacheName", "accessCount", "successCount", "unsucessCount", "hitRate" };
    String dataAreaQuery = "SELECT USABLESIZE,USEDSIZE,USEDPERMANENTSIZE,USEDTEMPORARYSIZE, "
            + "INCREMENTALBACKUPSIZE,USEDSHADOWSIZE,USEDPERMANENTCONVERTERSIZE,USEDTEMPORARYCONVERTERSIZE FROM SYSINFO.DATASTATISTICS";
    String logStatsQuery = "SELECT USABLESIZE, USEDSIZE, USEDSIZEPERCENTAGE FROM SYSINFO.LOGSTATISTICS";
    String logInfoQuery = "SELECT LOGVOLUMEENABLED,AUTOMATICOVERWRITE,LOGWRITERSUSPENDED,FLUSHMODE,DEVICESTATE,LOGFULL FROM SYSINFO.LOGINFORMATION";
    String dataVolumeQuery = "SELECT ID,CONFIGUREDSIZE,USEDSIZE,USEDSIZEPERCENTAGE,PATH FROM SYSINFO.DATAVOLUMES";
    /**
     * Header for dataVolumes. The two sizes under it are divided by 1024, while the percentage is
     * written as read.
     */
    String[] dataVolumeColumns = new String[] { "VolumeId", "TotalVolumeSize", "UsedVolumeSize", "UsedVolumeSizePercent", "Path" };
    String logVolumeQuery = "SELECT ID,CONFIGUREDSIZE,USABLESIZE,PATH FROM SYSINFO.LOGVOLUMES";
    /**
     * Header for logVolume. The query has no percentage column, so getLogVolumeDetails computes
     * the fourth value from USABLESIZE and CONFIGUREDSIZE.
     */
    String[] logVolumeColumn = new String[] { "VolumeId", "totalSize", "UsedVolumeSize", "UsedVolumeSizePercent", "Path" };
    String ioBufferQuery = "SELECT TOTALSIZE,DATACACHEUSEDSIZE,CONVERTERUSEDSIZE,FILEDIRECTORYUSEDSIZE,LOGQUEUEUSEDSIZE,"
            + "INDEXCREATIONUSEDSIZE,UNUSEDSIZE,BLOCKALLOCATORUSEDSIZE,IOMANAGEMENTUSEDSIZE FROM SYSINFO.IOBUFFERCACHES";
    String dataCacheQuery = "SELECT OMSDATASIZE,HISTORYDATASIZE,SQLDATASIZE,USEDPINAREASIZE,CHANGEDDATASIZE FROM SYSINFO.DATACACHE";
    String cacheStatisticsQuery = "SELECT NAME, ACCESSCOUNT, HITRATE, SUCCESSFULACCESSCOUNT , UNSUCCESSFULACCESSCOUNT  FROM SYSINFO.CACHESTATISTICS "
            + "WHERE SESSIONID IS NULL";
    /**
     * The derived table counts tables per schema. The LEFT OUTER JOIN keeps a schema that has no
     * TABLESIZE rows, with TABLECOUNT NULL, which getInt then reads as 0.
     */
    String schemaTableQuery = "SELECT s.SCHEMANAME,s.USEDSIZE,t.TABLECOUNT FROM SYSINFO.SCHEMASIZE s LEFT OUTER JOIN "
            + "(SELECT SCHEMANAME,count(TABLENAME) as TABLECOUNT FROM  SYSINFO.TABLESIZE GROUP BY SCHEMANAME) t ON s.SCHEMANAME=t.SCHEMANAME";
    String[] schemaColumns = new String[] { "schemaname", "tablesCount", "schemaUsedSize" };
    /**
     * Returns only the ten largest tables by USEDSIZE, largest first.
     */
    String largeTableQuery = "SELECT SCHEMANAME,TABLENAME,USEDSIZE,ROWCOUNT FROM  SYSINFO.TABLESIZE ORDER BY USEDSIZE DESC LIMIT 10";
    String[] largeTableColumn = new String[] { "schemaname", "tablename", "tableUsedSize", "rowCount" };
    String lockStatisticsQuery = "SELECT ENTRYCOUNT,USEDENTRYCOUNT,USEDENTRYCOUNTPERCENTAGE,SQLLOCKCOLLISIONCOUNT,"
            + "OMSLOCKCOLLISIONCOUNT,LOCKESCALATIONCOUNT,TABLELOCKCOUNT,ROWLOCKCOUNT,SQLREQUESTTIMEOUTCOUNT,OMSREQUESTTIMEOUTCOUNT,"
            + "DEADLOCKCOUNT FROM SYSINFO.LOCKSTATISTICS";
    /**
     * The query ends at FROM; getOmsHeapStats appends a schema-qualified table name built from the
     * login user name.
     */
    String omsHeapStatsQuery = "SELECT DESCRIPTION, TOTAL_HEAP_USAGE , MAX_TOTAL_HEAP_USAGE ,RESERVED FROM ";
    String[] omsHeapStatsColumn = new String[] { "allocatorname", "totalOMSHeap", "maxOMSHeap", "reservedMemory" };
    String lastbackupQuery = "SELECT THREADID,THREADNAME,AUTOMATICLOGBACKUP,IOCOUNT,IOPAGECOUNT,IOTIME,PENDINGIOCOUNT,PATH from SYSINFO.BACKUPTHREADS";
    /**
     * Sums each command's counters from sysdata_analyze by cmdid, joins the totals to the
     * statement text in syscmd_analyze, and keeps the ten commands with the highest total call
     * count.
     */
    String resourceMonitor = "SELECT t2.cmdid,t2.sql_statement,t1.call_count,t1.rows_read,t1.virtual_reads,t1.vwaits,t1.vsuspends,t1.physical_io,t1.rows_fetched,t1.runtime from "
            + "syscmd_analyze t2 join (SELECT cmdid, SUM(call_count) call_count, SUM(rows_read) rows_read, SUM(virtual_reads) virtual_reads, SUM(physical_io) physical_io, SUM(rows_fetched) rows_fetched, SUM(runtime) runtime, SUM(vwaits) vwaits, SUM(vsuspends) vsuspends FROM sysdata_analyze group by cmdid) as t1 "
            + "on t1.cmdid=t2.cmdid order by t1.call_count desc limit 10";
    /**
     * Header for resourceMonitor. getResourceMonitorInfo fills the columns by position, so
     * sqlLockCollision receives vwaits and internalLockCollision receives vsuspends. Keep this
     * array and that value array aligned when changing either.
     */
    String[] resourceMonColumns = new String[] { "cmdid", "sqlQuery", "calledCount", "rowsRead", "virtualReads", "sqlLockCollision", "internalLockCollision",
            "noOfIOAccess", "noOfRowsFetched", "totalRunTime" };

    /**
     * Runs one full collection and returns what Util.getReponseInMap builds from the document and
     * an empty map. The document is created before anything else, so even the early return below
     * has a DC root to hand back.
     */
    public HashMap startDataCollection(Properties props, Connection con) {
        HashMap data = new HashMap();
        createDocument();
        debugPrint = props.getProperty("debugPrint", "");
        props.getProperty("host");
        props.getProperty("port");
        String username = props.getProperty("UserName");
        props.getProperty("Password");
        props.getProperty("Database");
        try {
            // All section getters depend on this Statement. If it cannot be created, the method
            // returns the document with a bare root and runs no query.
            stmt = con.createStatement();
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While creating statement");
            return Util.getReponseInMap(doc, data);
        }
        // The value under DCComponents must be a Properties instance, because this cast is outside
        // any try block.
        if (props.containsKey("DCComponents")) {
            dcComponents = (Properties) props.get("DCComponents");
        }
        // Sections run in this order, and their TABULAR elements appear under the root in the same
        // order. Root attributes from all sections share one element, so a repeated attribute name
        // would be overwritten by the later section.
        getConfigurationData();
        getCacheStatistics();
        getDataAreaDetails();
        getDataVolumeDetails();
        getLogAreaDetails();
        getLogVolumeDetails();
        getMemoryInfo();
        getDataCacheInfo();
        getSchemaInfo();
        getLargeTablesInfo();
        getLockStats();
        getOmsHeapStats(username);
        getLastbackupInfo();
        getResourceMonitorInfo();
        // Closing the shared Statement also closes any ResultSet still open on it. A close failure
        // is only printed, and the document is still returned.
        try {
            stmt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Util.getReponseInMap(doc, data);
    }

    /**
     * Writes the resourceMonitor table of the ten most-called commands, unless the section is
     * switched off.
     */
    private void getResourceMonitorInfo() {
        ResultSet rs = null;
        try {
            if (this.dcComponents != null) {
                // The section is skipped only when the key is present and its value is Boolean
                // false. A missing key runs it, and a non-Boolean value throws ClassCastException
                // into the catch below before any table is created.
                if (dcComponents.containsKey("resourceMonitor") && !((Boolean) dcComponents.get("resourceMonitor")).booleanValue()) {
                    return;
                }
            }
            // createTable attaches the table to the root before the query runs. If executeQuery
            // then fails, the document keeps a resourceMonitor table holding only the header row;
            // the other tabular sections behave the same way.
            Element tabularNode = createTable("resourceMonitor");
            addRowToTabularElement(tabularNode, resourceMonColumns);
            rs = stmt.executeQuery(resourceMonitor);
            while (rs.next()) {
                // getInt reads SQL NULL as 0, so a missing counter appears as "0", while a NULL
                // cmdid or statement text becomes an empty cell.
                addRowToTabularElement(tabularNode,
                        new String[] { rs.getString("cmdid"), rs.getString("sql_statement"), String.valueOf(rs.getInt("call_count")),
                                String.valueOf(rs.getInt("rows_read")), String.valueOf(rs.getInt("virtual_reads")), String.valueOf(rs.getInt("vwaits")),
                                String.valueOf(rs.getInt("vsuspends")), String.valueOf(rs.getInt("physical_io")), String.valueOf(rs.getInt("rows_fetched")),
                                String.valueOf(rs.getInt("runtime")) });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While getting Resource monitor info");
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Reads only the first BACKUPTHREADS row into root attributes; an empty result sets none of
     * them.
     */
    private void getLastbackupInfo() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(lastbackupQuery);
            if (rs.next()) {
                setRootAttribute("threadId", rs.getString("THREADID"));
                setRootAttribute("backupThreadName", rs.getString("THREADNAME"));
                setRootAttribute("autoLogBackup", rs.getString("AUTOMATICLOGBACKUP"));
                setRootAttribute("backupIOcount", String.valueOf(rs.getInt("IOCOUNT")));
                setRootAttribute("backuppageIOcount", String.valueOf(rs.getInt("IOPAGECOUNT")));
                setRootAttribute("backuppendingIOcount", String.valueOf(rs.getInt("PENDINGIOCOUNT")));
                setRootAttribute("backupPath", rs.getString("PATH"));
                // IOTIME is divided by 1000000 with long division, so 2500000 becomes "2".
                setRootAttribute("backupIOtime", String.valueOf(rs.getLong("IOTIME") / 1000000));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching latest/current backup info");
        } finally {
            closeResultset(rs);
        }

    }

    /**
     * Builds the OMS heap query against a table in the user's schema and writes one row per
     * allocator into omsHeapStatistics.
     */
    private void getOmsHeapStats(String username) {
        ResultSet rs = null;
        try {
            String qry = omsHeapStatsQuery;
            // Both the user name and the fixed table name pass through matchTableNamePattern
            // before being joined with a dot, so ADMIN_1 gives ADMIN_1.OMS_HEAP_STATISTICS. With a
            // null or empty user name, nothing is appended.
            if (username != null && !"".equals(username)) {
                String tableName = matchTableNamePattern(username) + "." + matchTableNamePattern("OMS_HEAP_STATISTICS");
                qry = qry.concat(tableName);
            }
            // The full query text is logged at DEBUG on each run.
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " omsheap info : " + qry);
            Element tabularNode = createTable("omsHeapStatistics");
            addRowToTabularElement(tabularNode, omsHeapStatsColumn);
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                addRowToTabularElement(tabularNode, new String[] { rs.getString("DESCRIPTION"), String.valueOf(rs.getLong("TOTAL_HEAP_USAGE")),
                        String.valueOf(rs.getLong("MAX_TOTAL_HEAP_USAGE")), String.valueOf(rs.getLong("RESERVED")) });
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While getting OMS Heap Stats");
            ex.printStackTrace();
        } finally {
            closeResultset(rs);
        }

    }

    /**
     * Copies the first LOCKSTATISTICS row into eleven root attributes. USEDENTRYCOUNTPERCENTAGE is
     * read with getFloat to keep its fraction; the other ten are read as int.
     */
    private void getLockStats() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(lockStatisticsQuery);
            if (rs.next()) {
                setRootAttribute("maxLocks", String.valueOf(rs.getInt("ENTRYCOUNT")));
                setRootAttribute("usedLocks", String.valueOf(rs.getInt("USEDENTRYCOUNT")));
                setRootAttribute("usedLockPercent", String.valueOf(rs.getFloat("USEDENTRYCOUNTPERCENTAGE")));
                setRootAttribute("sqllockCollisions", String.valueOf(rs.getInt("SQLLOCKCOLLISIONCOUNT")));
                setRootAttribute("omslockCollisions", String.valueOf(rs.getInt("OMSLOCKCOLLISIONCOUNT")));
                setRootAttribute("lockEscalations", String.valueOf(rs.getInt("LOCKESCALATIONCOUNT")));
                setRootAttribute("rowLocks", String.valueOf(rs.getInt("ROWLOCKCOUNT")));
                setRootAttribute("tableLocks", String.valueOf(rs.getInt("TABLELOCKCOUNT")));
                setRootAttribute("sqltimeoutLocks", String.valueOf(rs.getInt("SQLREQUESTTIMEOUTCOUNT")));
                setRootAttribute("omstimeoutLocks", String.valueOf(rs.getInt("OMSREQUESTTIMEOUTCOUNT")));
                setRootAttribute("deadlocksCount", String.valueOf(rs.getInt("DEADLOCKCOUNT")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Lock statistics");
        } finally {
            closeResultset(rs);
        }

    }

    /**
     * Writes a header row, then up to ten rows in descending USEDSIZE order. Unlike the other size
     * columns in this class, the table size here is written as read, without dividing by 1024.
     */
    private void getLargeTablesInfo() {
        ResultSet rs = null;
        try {
            Element tabularNode = createTable("largeTables");
            addRowToTabularElement(tabularNode, largeTableColumn);
            rs = stmt.executeQuery(largeTableQuery);
            while (rs.next()) {
                addRowToTabularElement(tabularNode, new String[] { rs.getString("SCHEMANAME"), rs.getString("TABLENAME"), String.valueOf(rs.getLong("USEDSIZE")),
                        String.valueOf(rs.getInt("ROWCOUNT")) });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching large Tables info");
        } finally {
            closeResultset(rs);
        }

    }

    private void getSchemaInfo() {
        ResultSet rs = null;
        try {
            Element tabularNode = createTable("schemaInfo");
            addRowToTabularElement(tabularNode, schemaColumns);
            rs = stmt.executeQuery(schemaTableQuery);
            while (rs.next()) {
                // USEDSIZE is divided by 1024 with integer division, so 5000 becomes "4". A schema
                // with no tables shows tablesCount "0", because getInt reads the NULL count as 0.
                addRowToTabularElement(tabularNode, new String[] { rs.getString("SCHEMANAME"), String.valueOf(rs.getInt("TABLECOUNT")),
                        String.valueOf(rs.getLong("USEDSIZE") / 1024) });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching schema info");
        } finally {
            closeResultset(rs);
        }

    }

    private void getLogVolumeDetails() {
        ResultSet rs = null;
        try {
            Element tabularNode = createTable("logVolume");
            addRowToTabularElement(tabularNode, logVolumeColumn);
            rs = stmt.executeQuery(logVolumeQuery);
            double usedPercent;
            while (rs.next()) {
                long configuredSize = rs.getLong("CONFIGUREDSIZE");
                long usableSize = rs.getLong("USABLESIZE");
                // The percentage is computed in double from the raw sizes before they are scaled.
                // For example, 1536 of 2048 gives 75.0, while the sizes are written as 1 and 2. A
                // zero CONFIGUREDSIZE gives Infinity or NaN, which String.valueOf writes as that
                // text.
                usedPercent = ((double) usableSize / (double) configuredSize) * 100;
                addRowToTabularElement(tabularNode,
                        new String[] { rs.getString("ID"), String.valueOf(configuredSize / 1024), String.valueOf(usableSize / 1024),
                                String.valueOf(usedPercent), rs.getString("PATH") });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Log Volume details");
        } finally {
            closeResultset(rs);
        }

    }

    /**
     * Copies the first DATACACHE row into five root attributes, each divided by 1024.
     */
    private void getDataCacheInfo() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(dataCacheQuery);
            if (rs.next()) {
                setRootAttribute("omsData", String.valueOf(rs.getLong("OMSDATASIZE") / 1024));
                setRootAttribute("sqlData", String.valueOf(rs.getLong("SQLDATASIZE") / 1024));
                setRootAttribute("usedPinArea", String.valueOf(rs.getLong("USEDPINAREASIZE") / 1024));
                setRootAttribute("historyCache", String.valueOf(rs.getLong("HISTORYDATASIZE") / 1024));
                setRootAttribute("changedData", String.valueOf(rs.getLong("CHANGEDDATASIZE") / 1024));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Data Cache details");
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Copies the first IOBUFFERCACHES row into nine root attributes, each divided by 1024 with
     * integer division, so any value under 1024 shows as "0".
     */
    private void getMemoryInfo() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(ioBufferQuery);
            if (rs.next()) {
                setRootAttribute("ioBufferCache", String.valueOf(rs.getLong("TOTALSIZE") / 1024));
                setRootAttribute("dataCache", String.valueOf(rs.getLong("DATACACHEUSEDSIZE") / 1024));
                setRootAttribute("converter", String.valueOf(rs.getLong("CONVERTERUSEDSIZE") / 1024));
                setRootAttribute("filedirectoryusedsize", String.valueOf(rs.getLong("FILEDIRECTORYUSEDSIZE") / 1024));
                setRootAttribute("logQueueCache", String.valueOf(rs.getLong("LOGQUEUEUSEDSIZE") / 1024));
                setRootAttribute("blockallocatorusedsize", String.valueOf(rs.getLong("BLOCKALLOCATORUSEDSIZE") / 1024));
                setRootAttribute("unusedSize", String.valueOf(rs.getLong("UNUSEDSIZE") / 1024));
                setRootAttribute("ioManagement", String.valueOf(rs.getLong("IOMANAGEMENTUSEDSIZE") / 1024));
                setRootAttribute("indexCreation", String.valueOf(rs.getLong("INDEXCREATIONUSEDSIZE") / 1024));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Memory info");
        } finally {
            closeResultset(rs);
        }

    }

    private void getDataVolumeDetails() {
        ResultSet rs = null;
        try {
            Element tabularNode = createTable("dataVolumes");
            addRowToTabularElement(tabularNode, dataVolumeColumns);
            rs = stmt.executeQuery(dataVolumeQuery);
            while (rs.next()) {
                // Both sizes are divided by 1024, while the ID, percentage and path are written as
                // read.
                addRowToTabularElement(tabularNode,
                        new String[] { rs.getString("ID"), String.valueOf(rs.getLong("CONFIGUREDSIZE") / 1024), String.valueOf(rs.getLong("USEDSIZE") / 1024),
                                String.valueOf(rs.getLong("USEDSIZEPERCENTAGE")), rs.getString("PATH") });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in getting Data Volume Details.");
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Uses two independent try blocks, so a failure reading LOGSTATISTICS still lets
     * LOGINFORMATION be read. Each block closes its own ResultSet in its own finally.
     */
    private void getLogAreaDetails() {
        ResultSet rs = null;
        ResultSet rs1 = null;
        try {
            rs = stmt.executeQuery(logStatsQuery);
            if (rs.next()) {
                setRootAttribute("totalLogArea", String.valueOf(rs.getLong("USABLESIZE") / 1024));
                setRootAttribute("usedLogArea", String.valueOf(rs.getLong("USEDSIZE") / 1024));
                setRootAttribute("usedLogAreaPercent", String.valueOf(rs.getFloat("USEDSIZEPERCENTAGE")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Log Area details");
        } finally {
            closeResultset(rs);
        }

        try {
            rs1 = stmt.executeQuery(logInfoQuery);
            if (rs1.next()) {
                // The log flags are copied as the driver returns them as strings; a NULL becomes
                // an empty attribute through setRootAttribute.
                setRootAttribute("logStatus", rs1.getString("LOGVOLUMEENABLED"));
                setRootAttribute("autooverwriteLogs", rs1.getString("AUTOMATICOVERWRITE"));
                setRootAttribute("logWriterStatus", rs1.getString("LOGWRITERSUSPENDED"));
                setRootAttribute("deviceLogState", rs1.getString("DEVICESTATE"));
                setRootAttribute("logAreaFull", rs1.getString("LOGFULL"));
                setRootAttribute("logFlushMode", rs1.getString("FLUSHMODE"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Error While fetching Log Status");
        } finally {
            closeResultset(rs1);
        }
    }

    /**
     * Copies the first DATASTATISTICS row into eight root attributes, each divided by 1024. Unlike
     * other sections, these attribute names start with a capital letter.
     */
    private void getDataAreaDetails() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(dataAreaQuery);
            if (rs.next()) {
                setRootAttribute("TotalDataArea", String.valueOf(rs.getLong("USABLESIZE") / 1024));
                setRootAttribute("UsedDataArea", String.valueOf(rs.getLong("USEDSIZE") / 1024));
                setRootAttribute("PermanentDataSize", String.valueOf(rs.getLong("USEDPERMANENTSIZE") / 1024));
                setRootAttribute("TemporaryDataSize", String.valueOf(rs.getLong("USEDTEMPORARYSIZE") / 1024));
                setRootAttribute("Sizeofanincrementalbackup", String.valueOf(rs.getLong("INCREMENTALBACKUPSIZE") / 1024));
                setRootAttribute("ShadowDataSize", String.valueOf(rs.getLong("USEDSHADOWSIZE") / 1024));
                setRootAttribute("PermanentConverterSize", String.valueOf(rs.getLong("USEDPERMANENTCONVERTERSIZE") / 1024));
                setRootAttribute("TemporaryConverterSize", String.valueOf(rs.getLong("USEDTEMPORARYCONVERTERSIZE") / 1024));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in getting Data Area details.");
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Writes one row per cache into cacheStatistics, in the cacheColumns order.
     */
    private void getCacheStatistics() {
        ResultSet rs = null;
        try {
            Element tabularNode = createTable("cacheStatistics");
            addRowToTabularElement(tabularNode, cacheColumns);

            rs = stmt.executeQuery(cacheStatisticsQuery);
            while (rs.next()) {
                addRowToTabularElement(tabularNode,
                        new String[] { rs.getString("NAME"), String.valueOf(rs.getInt("ACCESSCOUNT")), String.valueOf(rs.getInt("SUCCESSFULACCESSCOUNT")),
                                String.valueOf(rs.getInt("UNSUCCESSFULACCESSCOUNT")), String.valueOf(rs.getInt("HITRATE")) });
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in getting cache Statistics info.");
            ex.printStackTrace();
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Turns the name/value rows of the configuration query into root attributes. Three text
     * parameters are copied as they are, and four size parameters are parsed as long and divided
     * by 1024.
     */
    private void getConfigurationData() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(activeConfigQuery);

            while (rs.next()) {
                String paramName = rs.getString("PARAMETERNAME");
                String value = rs.getString("VALUE");
                // The inner try keeps one bad value from stopping the loop. A value like "abc" for
                // SequenceCacheSize throws NumberFormatException, is logged with its parameter
                // name, and the next row is read.
                try {
                    // Rows with a null name or value set no attribute. Each matched branch ends
                    // with continue, so only one branch runs per row, and an unlisted name matches
                    // none.
                    if (paramName != null && value != null) {
                        if (paramName.equals("InstanceType")) {
                            setRootAttribute("instanceType", value);
                            continue;
                        }
                        if (paramName.equals("RunDirectoryPath")) {
                            setRootAttribute("runningDirectory", value);
                            continue;
                        }
                        if (paramName.equals("KERNELVERSION")) {
                            setRootAttribute("kernelVersion", value);
                            continue;
                        }
                        if (paramName.equals("SequenceCacheSize")) {
                            // Example: a SequenceCacheSize of "4096" becomes the attribute
                            // sequenceCache="4".
                            setRootAttribute("sequenceCache", String.valueOf(Long.parseLong(value) / 1024));
                            continue;
                        }
                        if (paramName.equals("CAT_CACHE_SUPPLY")) {
                            setRootAttribute("catalogCache", String.valueOf(Long.parseLong(value) / 1024));
                            continue;
                        }
                        if (paramName.equals("OmsMaxHeapSize")) {
                            setRootAttribute("omsheap", String.valueOf(Long.parseLong(value) / 1024));
                            continue;
                        }
                        if (paramName.equals("SharedSQLCommandCacheSize")) {
                            setRootAttribute("sharedSQLCache", String.valueOf(Long.parseLong(value) / 1024));
                            continue;
                        }
                    }
                } catch (Exception e) {
                    EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in getting value for :" + paramName);
                    e.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in getting configuration Data.");
        } finally {
            closeResultset(rs);
        }
    }

    /**
     * Every root attribute goes through here. A null value becomes an empty string so the
     * attribute is still written, and setting an existing name replaces its value.
     */
    private void setRootAttribute(String name, String value) {
        if (value == null) {
            value = "";
        }
        this.rootNode.setAttribute(name, value);
    }

    /**
     * Makes a new, empty DOM document with a single DC root on each run, replacing the previous
     * run's document. On failure the exception is logged, and only the fields assigned before it
     * change.
     */
    private void createDocument() {
        try {
            this.docFactory = DocumentBuilderFactory.newInstance();
            this.docBuilder = this.docFactory.newDocumentBuilder();
            this.doc = this.docBuilder.newDocument();
            this.rootNode = this.doc.createElement("DC");
            this.doc.appendChild(this.rootNode);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "MaxDB:" + debugPrint + " Exception in CreateDocument");
            e.printStackTrace();
        }
    }

    /**
     * Null-tolerant close used by every getter's finally block. A close error is printed and
     * swallowed, so the section still counts as finished.
     */
    private void closeResultset(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Row element and appends it to the given table; Util.addRowElement receives the
     * document, the new row and the values.
     */
    private void addRowToTabularElement(Element tabularNode, String[] rowValues) {
        Element row = doc.createElement("Row");
        for (int i = 0; i < rowValues.length; i++) {
            // Nulls are replaced in the caller's array itself, so a null SQL value reaches
            // Util.addRowElement as an empty string.
            if (rowValues[i] == null) {
                rowValues[i] = "";
            }
        }
        Util.addRowElement(doc, row, rowValues);
        tabularNode.appendChild(row);
    }

    /**
     * Each call adds a new TABULAR child to the root with the given tableName attribute, so
     * calling it twice with one name yields two tables.
     */
    private Element createTable(String tableName) {
        Element tabularNode = this.doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", tableName);
        this.rootNode.appendChild(tabularNode);
        return tabularNode;
    }

    // Returns the value only if it is safe to use as a table name in a query, else null.
    public static String matchTableNamePattern(String value) {
        boolean isMatch;
        try {
            // A check that throws is treated like a failed match, and both return null. By the
            // regex, "ADMIN_1" or "MY SCHEMA" is returned unchanged, while a value holding a dot,
            // quote or semicolon is not.
            isMatch = SecurityUtil.isValidPattern(value, APM_TABLENAME_REGEX);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!isMatch) {
            value = null;
        }
        return value;
    }
}

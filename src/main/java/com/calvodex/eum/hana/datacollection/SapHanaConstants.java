/*
 * Holds the fixed text for collecting SAP HANA monitoring data: SQL statements against HANA system
 * views, ordered column-name arrays, the markers and header of a pipe-separated child resource
 * block, and an alert-rating lookup. Many queries are built during class initialization by
 * splicing in expressions from bytesToGBString, bytesToMBString and microsecondToSec, which wrap a
 * column in ROUND arithmetic. Some statements contain #1 and #2, which are not valid SQL and must
 * be replaced with text before they run. The static block runs after the field initializers above
 * it, so the map and list it fills already exist.
 */
package com.calvodex.eum.hana.datacollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapHanaConstants {

	/**
	 * A mutable list that starts empty and gets its two attribute names, TENANT_DBNAME and
	 * TENANT_PORT, in the static block at the end of the class.
	 */
	public static final List<String> CHILD_DISCOVERY_ATTRIBUTES = new ArrayList<String>();
	public static final String DBNAME = "DBNAME";	
	public static final String PORT = "PORT";

	/**
	 * The final element, blockStatement, lines up with the STATEMENT_STRING that blockedTrans
	 * selects last.
	 */
	static final String[] COLUMNS_BLOCKEDTRANS= {"blocked_transaction_id","lock_owner_transaction_id","blocked_time","waiting_schema_name","waiting_object_name","lock_type","lock_mode","blockStatement"};
	static final String[] COLUMNS_DISK = { "host","PrimaryColumn","UsageType", "dataVolumeSize", "diskTotal","diskUsed", "diskFreePercent", "diskPath" };
	static final String[] COLUMNS_BACKUPCATALOG = { "entryid", "backup_size", "source_type_name", "service_type_name", "entry_type_name", "state_name", "backup_starttime", "backup_timetaken" };
	static final String[] COLUMNS_JOBS = { "host", "port", "connection_id", "schema_name", "object_name", "job_name", "start_time", "current_progress" };
	static final String[] COLUMNS_CACHES = { "host", "totalCacheSize", "usedCacheSize", "cacheHits", "cacheMisses", "cacheServicename", "cacheid", "primaryid" };
	static final String[] COLUMNS_ALERTS = { "PrimaryColumn", "alertId","rating","timeStamp", "details"};
	static final String[] COLUMNS_MEMORY = { "host", "physicalMemory", "hostUsedMemory", "freeMemory", "allocationLimit", "swapSpace", "usedSwapSpace", "hanaUsedMemory", "columnTablesMemory", "rowTablesMemory", "codeStackMemory", "peakMemory", "databaseResident" };
	static final String[] COLUMNS_SLT = { "sltCIHost", "sltTablename", "sltAction", "sltStarttime", "sltEndtime", "sltOrderId"};
	static final String[] COLUMNS_EXPENSIVE_ST = { "custom_row_message","StatementId", "expensive_starttime", "duration", "records", "memorySize", "cpuTime", "dbUser", "operation", "StatementString", "errorCode","errorMsg"};
	/**
	 * The last four names (site_name, secondary_host, secondary_site_name, replicationStatus) are
	 * the only difference from COLUMNS_SERVICES_MDC, which stops at current_memory_usage_rate: 24
	 * entries against 20.
	 */
	static final String[] COLUMNS_SERVICES = { "PrimaryColumn", "host", "port", "serviceName", "cpuUsage", "physicalMemory", "requestsPerSec", "responseTime", "activeRequestCount", "pendingRequestCount", "activethreadCount", "openFileCount", "coordinatorType", "ActiveStatus","current_execution_rate","current_compilation_rate","current_transaction_rate","current_commit_rate","current_rollback_rate","current_memory_usage_rate","site_name","secondary_host","secondary_site_name","replicationStatus"};
	static final String[] COLUMNS_SCHEMA = { "schemaname", "rowTablecount", "columnTablecount", "rowTableSize", "columnTableSize" };
	static final String[] COLUMNS_VOLUME_IOSTATISTICS= {"PrimaryColumn","host","volumeservicename","volumeId","volumePath","diskType","blockedWriteRequests","totalReads","totalFailedReads","totalReadSize","totalReadTime","totalAppends","totalWrites","totalFailedWrites","totalWriteSize","totalWriteTime","totalIoTime","mbPerSecond"};
	static final String[] COLUMNS_DISK_VOLUME = { "PrimaryColumn", "host","servicename", "volumeId", "filevolumeType", "fileVolumeName", "totalVolumeSize", "usedVolumeSize", "freeSizePercent", "state"};

	/**
	 * Same order as COLUMNS_SERVICES up to current_memory_usage_rate, so a position means the same
	 * thing in both arrays.
	 */
	static final String[] COLUMNS_SERVICES_MDC = { "PrimaryColumn", "host", "port", "serviceName", "cpuUsage", "physicalMemory", "requestsPerSec", "responseTime", "activeRequestCount", "pendingRequestCount", "activethreadCount", "openFileCount", "coordinatorType", "ActiveStatus","current_execution_rate","current_compilation_rate","current_transaction_rate","current_commit_rate","current_rollback_rate","current_memory_usage_rate"};
	/**
	 * A 7-name subset of COLUMNS_MEMORY that drops the physical, free, swap and peak figures and
	 * keeps the same relative order.
	 */
	static final String[] COLUMNS_MEMORY_MDC = { "host", "allocationLimit", "hanaUsedMemory", "columnTablesMemory", "rowTablesMemory", "codeStackMemory", "databaseResident" };
	static final String[] COLUMNS_SYSTEMREPLICATION_MDC = { "site_id", "site_name", "secondary_host", "secondary_site_name","replicationStatus","replicationMode","operationMode","secondaryRAStatus","secondaryActiveStatus"};
	
	/**
	 * Opening and closing markers both end with a newline, so each one sits on its own line around
	 * the header and rows.
	 */
	public static final String HANA_CHILDMONITOR_STARTS =  "<--childresource SapHana starts-->\n";
	/**
	 * Eleven pipe-separated fields, so a row written to match it needs the same eleven fields in
	 * this order.
	 */
	public static final String HANA_CHILDMONITOR_TABLEHEADERS =  "Resource Name|Display Name|@Argument-host|@Argument-port|@Argument-dbUser|@Argument-dbPassword|@Argument-instance|@Argument-timeout|@Argument-HA|@Argument-failoverDetails|@Argument-allowEdit";
	public static final String HANA_CHILDMONITOR_ENDS =  "<--childresource SapHana ends-->\n";
	

	/**
	 * UPPER makes the section filter case-insensitive, so a section stored as "Memory" still
	 * matches.
	 */
	static String overviewquery = "SELECT SECTION,NAME,STATUS,VALUE " +
			"FROM SYS.M_SYSTEM_OVERVIEW " +
			"WHERE UPPER(SECTION) IN ('SYSTEM','MEMORY','CPU','SERVICES')";
	
	/**
	 * Calling bytesToGBString while static fields are still being initialized is fine, because it
	 * reads no static state; for example, it turns SUM(MEMORY_SIZE_IN_TOTAL) into
	 * ROUND(SUM(MEMORY_SIZE_IN_TOTAL)/1024/1024/1024, 2).
	 */
	static String columntableSizeQuery = "SELECT HOST, "+bytesToGBString("SUM(MEMORY_SIZE_IN_TOTAL)")+" AS \"COLUMN TABLES GB\" "+
			" FROM SYS.M_CS_TABLES WHERE LOADED <> 'NO' group by HOST";

	/**
	 * Row tables that are UNLOADED or NOT_SUPPORTED are left out, so the sum covers only loaded
	 * row store data on each host.
	 */
	static String rowtablesizequery = "SELECT HOST, "+bytesToGBString("sum(USED_FIXED_PART_SIZE + USED_VARIABLE_PART_SIZE)")+" AS \"ROW TABLES GB\" "+
			" FROM SYS.M_RS_TABLES WHERE LOAD_STATUS NOT IN ('UNLOADED','NOT_SUPPORTED') group by HOST";

	/**
	 * Takes the highest value in the statistics history for each host, not the current usage.
	 */
	static String peakMemory = "SELECT HOST, "+bytesToGBString("MAX(INSTANCE_TOTAL_MEMORY_USED_SIZE)")+" AS \"PEAK MEMORY USED GB\" "+
			" FROM _SYS_STATISTICS.HOST_RESOURCE_UTILIZATION_STATISTICS group by HOST";

	static String hanaMemoryQuery = "SELECT HOST, "+bytesToGBString("SUM(PHYSICAL_MEMORY_SIZE)")+" as \"DATABASE RESIDENT GB\", "+bytesToGBString("SUM(CODE_SIZE+STACK_SIZE)")+" as \"CODE AND STACK GB\" "+
			" FROM SYS.M_SERVICE_MEMORY group by HOST";

	/**
	 * Physical memory is the sum of used and free physical memory, and swap space is the sum of
	 * free and used swap, so a host with 200 GB used and 56 GB free reports 256.
	 */
	static String hanaHostMemoryQuery = "SELECT HOST,"+bytesToGBString("(USED_PHYSICAL_MEMORY + FREE_PHYSICAL_MEMORY)")+" AS \"PHYSICAL MEMORY GB\", "+bytesToGBString("USED_PHYSICAL_MEMORY")+" AS \"RESIDENT GB\", "+
									bytesToGBString("FREE_PHYSICAL_MEMORY")+" AS \"FREE PHYSICAL GB\", "+bytesToGBString("ALLOCATION_LIMIT")+" AS \"ALLOCATION LIMIT GB\", "+
									bytesToGBString("(FREE_SWAP_SPACE + USED_SWAP_SPACE)")+" AS \"SWAP SPACE GB\", "+bytesToGBString("USED_SWAP_SPACE")+" AS \"USED SWAP SPACE GB\", "+
									bytesToGBString("INSTANCE_TOTAL_MEMORY_USED_SIZE")+" AS \"HANA USED GB\" "+
									"  FROM SYS.M_HOST_RESOURCE_UTILIZATION";
	
									
	/**
	 * Same columns as hanaHostMemoryQuery, but it reads from a schema whose name contains the
	 * literal text SiteName.
	 */
	static String hanaSRHostMemoryQuery = "SELECT HOST,"+bytesToGBString("(USED_PHYSICAL_MEMORY + FREE_PHYSICAL_MEMORY)")+" AS \"PHYSICAL MEMORY GB\", "+bytesToGBString("USED_PHYSICAL_MEMORY")+" AS \"RESIDENT GB\", "+
			bytesToGBString("FREE_PHYSICAL_MEMORY")+" AS \"FREE PHYSICAL GB\", "+bytesToGBString("ALLOCATION_LIMIT")+" AS \"ALLOCATION LIMIT GB\", "+
			bytesToGBString("(FREE_SWAP_SPACE + USED_SWAP_SPACE)")+" AS \"SWAP SPACE GB\", "+bytesToGBString("USED_SWAP_SPACE")+" AS \"USED SWAP SPACE GB\", "+
			bytesToGBString("INSTANCE_TOTAL_MEMORY_USED_SIZE")+" AS \"HANA USED GB\" "+
			"  FROM _SYS_SR_SITE_SiteName.M_HOST_RESOURCE_UTILIZATION";

	/**
	 * Duration is divided into seconds but keeps the alias DURATION_MICROSEC: 2500000 microseconds
	 * appears as 2.5. Only the 10 longest statements that started after the timestamp built from
	 * #1 and #2 are returned.
	 */
	static String expensiveQuery = "SELECT TOP 10 START_TIME,STATEMENT_ID,"+microsecondToSec("DURATION_MICROSEC")+" as \"DURATION_MICROSEC\""
							+",RECORDS,MEMORY_SIZE,CPU_TIME,DB_USER,OPERATION,STATEMENT_STRING,ERROR_CODE,ERROR_TEXT "
							+"FROM SYS.M_EXPENSIVE_STATEMENTS "
							+"WHERE START_TIME > TO_TIMESTAMP(#1, #2) "
							+"ORDER BY DURATION_MICROSEC DESC";

	static String replicationQuery = "SELECT HOST, PORT, SITE_ID, SITE_NAME,SECONDARY_HOST,SECONDARY_SITE_NAME,"
	                           +"REPLICATION_STATUS,SECONDARY_ACTIVE_STATUS "
	                           +"FROM SYS.M_SERVICE_REPLICATION";
	
	static String workloadQuery = "SELECT \tHOST, PORT, CURRENT_EXECUTION_RATE, CURRENT_COMPILATION_RATE, CURRENT_TRANSACTION_RATE, "
							     +"CURRENT_COMMIT_RATE, CURRENT_ROLLBACK_RATE, CURRENT_MEMORY_USAGE_RATE "
							    +"FROM SYS.M_WORKLOAD ";
	
	/**
	 * The LEFT JOIN keeps services that have no statistics row, and their CPU, memory and request
	 * columns come back null.
	 */
	static String servicesQuery  = "SELECT S.HOST,S.PORT,S.SERVICE_NAME,S.ACTIVE_STATUS,S.COORDINATOR_TYPE,M.PROCESS_CPU,"
							+bytesToGBString("M.PROCESS_PHYSICAL_MEMORY")+" as PHYSICAL_MEMORY,M.REQUESTS_PER_SEC,M.RESPONSE_TIME,"
							+"M.ACTIVE_REQUEST_COUNT,M.PENDING_REQUEST_COUNT,M.ACTIVE_THREAD_COUNT,M.OPEN_FILE_COUNT "
							+"FROM SYS.M_SERVICES S "
							+"LEFT JOIN SYS.M_SERVICE_STATISTICS M "
							+"ON S.HOST = M.HOST AND S.PORT=M.PORT AND S.SERVICE_NAME = M.SERVICE_NAME";

    /**
     * Returns at most 100 alerts newer than the timestamp from #1 and #2, newest first;
     * ALERT_RATING can be looked up in alertRatingMap.
     */
    static String alertQuery = "SELECT TOP 100 ALERT_ID, ALERT_RATING, ALERT_TIMESTAMP,ALERT_DETAILS "
						+"FROM _SYS_STATISTICS.STATISTICS_ALERTS WHERE ALERT_TIMESTAMP > TO_TIMESTAMP(#1, #2) "
						+"ORDER BY ALERT_TIMESTAMP DESC";

	/**
	 * Both sizes go through bytesToMBString, so the values are in megabytes even though the
	 * aliases end in _GB.
	 */
	static String cacheQuery = "SELECT HOST, PORT, CACHE_ID, "+bytesToMBString("TOTAL_SIZE")+" as \"TOTAL_SIZE_GB\","+bytesToMBString("USED_SIZE")+" as \"USED_SIZE_GB\",HIT_COUNT, MISS_COUNT " +
								 "FROM SYS.M_CACHES";

	static String jobQuery =  "SELECT HOST,PORT,CONNECTION_ID,SCHEMA_NAME,OBJECT_NAME,JOB_NAME,START_TIME,"
							+"CURRENT_PROGRESS FROM SYS.M_JOB_PROGRESS";
		
	/**
	 * Joins catalog entries to their files, so an entry with several files takes several of the 20
	 * rows, ordered by entry id from highest down.
	 */
	static String backupCatalog = "SELECT TOP 20 B.ENTRY_ID, F.SOURCE_TYPE_NAME,F.SERVICE_TYPE_NAME, B.SYS_START_TIME, B.SYS_END_TIME,"
						+"F.BACKUP_SIZE, B.ENTRY_TYPE_NAME, B.STATE_NAME "
						+"FROM SYS.M_BACKUP_CATALOG B, SYS.M_BACKUP_CATALOG_FILES F "
						+"WHERE B.ENTRY_ID = F.ENTRY_ID ORDER BY B.ENTRY_ID DESC";
	
	/**
	 * The inner query picks the most recent successful complete data backup or data snapshot by
	 * UTC_START_TIME and sums BACKUP_SIZE over all its files. The outer query joins that backup
	 * back to its files to get a destination type, and TOP 1 keeps a single row.
	 */
	static String lastSucessfulBackup = "SELECT  TOP 1 C.BACKUP_ID,C.SYS_START_TIME, C.SYS_END_TIME,C.ENTRY_TYPE_NAME,T2.DESTINATION_TYPE_NAME,"+bytesToGBString("C.BACKUPSIZE")+"AS BACKUP_SIZE "
						+"FROM PUBLIC.M_BACKUP_CATALOG_FILES AS T2, "
						+"(SELECT TOP 1 T1.BACKUP_ID, "
						+"( SELECT SUM(T2.BACKUP_SIZE) "
						+"FROM SYS.M_BACKUP_CATALOG_FILES T2 "
						+"WHERE T2.BACKUP_ID = T1.BACKUP_ID "
						+"GROUP BY T2.BACKUP_ID ) AS BACKUPSIZE, T1.SYS_START_TIME, T1.SYS_END_TIME, T1.ENTRY_TYPE_NAME FROM PUBLIC.M_BACKUP_CATALOG AS T1 "
						+"WHERE T1.STATE_NAME = 'successful' AND ( T1.ENTRY_TYPE_NAME = 'complete data backup' OR T1.ENTRY_TYPE_NAME = 'data snapshot' ) "
						+"ORDER BY T1.UTC_START_TIME DESC) AS C "
						+"WHERE T2.BACKUP_ID = C.BACKUP_ID";
                               
	static String backupConfig = "SELECT MAX_RECOVERY_FILE_AGE,"+bytesToMBString("LOG_REPLAY_STEP_SIZE")+" AS \"LOG_REPLAY_STEP_SIZE MB\",MAX_RECOVERY_BACKINT_CHANNELS,"
							+"BACKINT_EXECUTABLE_LINK,BACKINT_EXECUTABLE,BACKINT_DATA_BACKUP_PATH,"
							+"FILE_DATA_BACKUP_PATH,FILE_LOG_BACKUP_PATH "
							+"FROM SYS.M_BACKUP_CONFIGURATION";

	/**
	 * The LEFT JOIN keeps disks with no matching usage row, and their DATA VOLUME SIZE comes back
	 * null.
	 */
	static String diskQuery = "SELECT D.DISK_ID, D.HOST, D.USAGE_TYPE,D.PATH,"+bytesToGBString("D.TOTAL_SIZE")+" AS \"TOTAL DISK SIZE\","
							+bytesToGBString("D.USED_SIZE")+" AS \"USED DISK SIZE\","+bytesToGBString("U.USED_SIZE")+" AS \"DATA VOLUME SIZE\" FROM "
							+" SYS.M_DISKS D"
							+ " LEFT JOIN SYS.M_DISK_USAGE U ON D.USAGE_TYPE = U.USAGE_TYPE AND D.HOST = U.HOST" ;
	
	/**
	 * Mirrors diskQuery against the views of a schema whose name contains the literal text
	 * SiteName.
	 */
	static String srdiskQuery = "SELECT D.DISK_ID, D.HOST, D.USAGE_TYPE,D.PATH,"+bytesToGBString("D.TOTAL_SIZE")+" AS \"TOTAL DISK SIZE\","
			+bytesToGBString("D.USED_SIZE")+" AS \"USED DISK SIZE\","+bytesToGBString("U.USED_SIZE")+" AS \"DATA VOLUME SIZE\" FROM "
			+"_SYS_SR_SITE_SiteName.M_DISKS D"
			+ " LEFT JOIN _SYS_SR_SITE_SiteName.M_DISK_USAGE U ON D.USAGE_TYPE = U.USAGE_TYPE AND D.HOST = U.HOST" ;

	/**
	 * The outer join keeps volume files that have no log segment with the same file name and host;
	 * STATE is null for them.
	 */
	static String diskVolumeQuery = "SELECT v.HOST,v.PORT,v.VOLUME_ID as VOLUME_ID,FILE_TYPE,v.FILE_NAME as FILE_NAME,"+bytesToMBString("v.TOTAL_SIZE")+" as TOTAL_SIZE," +bytesToMBString("v.USED_SIZE")+" as USED_SIZE,l.STATE " +
			"FROM sys.m_volume_files as v " +
			"LEFT OUTER JOIN sys.m_log_segments as l " +
			"ON v.file_name = l.file_name AND v.HOST=l.HOST";

	/**
	 * MAP replaces a total_io_time of 0 with -1 as the divisor, so the division never divides by
	 * zero. Example: 2048 MB read and written in 4000000 microseconds gives 2048/4 = 512 MB per
	 * second.
	 */
	static String volumneIOstatistics  = "SELECT HOST, PORT, VOLUME_ID, PATH, TYPE, BLOCKED_WRITE_REQUESTS, TOTAL_READS, TOTAL_FAILED_READS, "
			+ bytesToMBString("TOTAL_READ_SIZE")+" as TOTAL_READ_SIZE,"
			+ microsecondToSec("TOTAL_READ_TIME")+" as TOTAL_READ_TIME, TOTAL_APPENDS, TOTAL_WRITES, TOTAL_FAILED_WRITES, "
			+ bytesToMBString("TOTAL_WRITE_SIZE")+" as TOTAL_WRITE_SIZE, "
			+ microsecondToSec("TOTAL_WRITE_TIME")+" as TOTAL_WRITE_TIME,  "
			+ microsecondToSec("TOTAL_IO_TIME")+" as TOTAL_IO_TIME, "
		    + "("+ bytesToMBString("(total_read_size + total_write_size)")+")/map(total_io_time,  0,  -1,  "+ microsecondToSec("total_io_time")+") as MB_PER_SECOND"
		    + "  FROM SYS.m_volume_io_total_statistics";

	/**
	 * Inner joins mean a blocked transaction is listed only when its current statement is found in
	 * M_ACTIVE_STATEMENTS.
	 */
	static String blockedTrans = "SELECT B.BLOCKED_TRANSACTION_ID , B.LOCK_OWNER_TRANSACTION_ID, B.BLOCKED_TIME, B.WAITING_SCHEMA_NAME, "
			+ "B.WAITING_OBJECT_NAME, B.LOCK_TYPE , B.LOCK_MODE, A.STATEMENT_STRING FROM SYS.M_BLOCKED_TRANSACTIONS B, SYS.M_TRANSACTIONS T, SYS.M_ACTIVE_STATEMENTS A "
			+ "WHERE B.BLOCKED_TRANSACTION_ID  = T.TRANSACTION_ID   AND T.CURRENT_STATEMENT_ID = A.STATEMENT_ID";
	static String transQuery = "SELECT TRANSACTION_STATUS, COUNT(*) AS TOTAL_COUNT "
			+ "FROM SYS.M_TRANSACTIONS GROUP BY TRANSACTION_STATUS";
	/**
	 * Counts only RUNNING and IDLE connections; a status with no connections produces no row
	 * rather than a zero count.
	 */
	static String connectionQuery = "SELECT CONNECTION_STATUS, COUNT(*) AS TOTAL_COUNT "
			+ "FROM SYS.M_CONNECTIONS WHERE CONNECTION_STATUS IN ('RUNNING','IDLE') GROUP BY CONNECTION_STATUS";

	/**
	 * One row per schema and table type, with the count of tables and their total size in
	 * megabytes.
	 */
	static String schemaQuery = "SELECT SCHEMA_NAME, TABLE_TYPE, COUNT(TABLE_NAME) AS \"TABLES COUNT\","
			+ bytesToMBString("SUM(TABLE_SIZE)")+" AS \"SIZE IN MB\" "
			+ "FROM SYS.M_TABLES GROUP BY SCHEMA_NAME, TABLE_TYPE";

	/**
	 * Returns the host and SQL port of the index server whose coordinator type is MASTER.
	 */
	static String tenantDBDetails = "SELECT HOST, SQL_PORT FROM SYS.M_SERVICES WHERE " + 
			"(SERVICE_NAME='indexserver' and COORDINATOR_TYPE= 'MASTER')";
	
	/**
	 * Lists every database's index server from sys_databases.m_services, with one row per index
	 * server.
	 */
	static String tenantDBListQuery = "SELECT DATABASE_NAME, HOST, SQL_PORT," +
			"COORDINATOR_TYPE," +
			"service_name, PORT from sys_databases.m_services where service_name = 'indexserver'";
	
	static String systemReplicationQuery = "SELECT sr.SITE_ID, sr.SITE_NAME, sr.SECONDARY_SITE_NAME,"
			+ " sr.REPLICATION_MODE, sr.REPLICATION_STATUS, sr.OPERATION_MODE, sr.SECONDARY_READ_ACCESS_STATUS, "
			+ "serv.HOST, serv.PORT, serv.SECONDARY_HOST, serv.SECONDARY_ACTIVE_STATUS FROM SYS.M_SYSTEM_REPLICATION sr "
			+ "JOIN SYS.M_SERVICE_REPLICATION serv ON sr.SITE_ID = serv.SITE_ID";
	
	/**
	 * STRING_AGG folds all non-null, non-empty secondary hosts into a single comma-separated
	 * value, for example "hostB,hostC".
	 */
	static String secondaryHostsQuery = "SELECT STRING_AGG(serv.SECONDARY_HOST, ',') AS SECONDARY_HOST " +
            "FROM SYS.M_SYSTEM_REPLICATION sr " +
            "JOIN SYS.M_SERVICE_REPLICATION serv ON sr.SITE_ID = serv.SITE_ID " +
            "WHERE serv.SECONDARY_HOST IS NOT NULL AND serv.SECONDARY_HOST <> '';";


	/////SLT Queries/////////
	static String dbNameQuery = "SELECT DATABASE_NAME FROM SYS.M_DATABASES WHERE DATABASE_NAME = 'SYSTEMDB'";
	
	/**
	 * Returns a count of objects named RS_STATUS; a count of 0 means no such object exists for
	 * sltReplicationStatus to read.
	 */
	static String sltStatusTableCheck = "SELECT COUNT(*) AS CNT FROM SYS.OBJECTS WHERE OBJECT_NAME = 'RS_STATUS'";

	/**
	 * Only rows with STATUS 'E' are kept. The CASE maps the action codes I, A, C and R to labels
	 * and gives NULL for any other code, and groups are ordered by their latest start time, newest
	 * first.
	 */
	static String sltReplicationStatus = "SELECT CI_HOST, TABLENAME, CASE ACTION WHEN 'I' THEN 'Initial Load(I)' WHEN 'A' THEN 'Autocorrection Phase(A)' WHEN 'C' THEN 'Finished Autocorrection(C)' WHEN 'R' THEN 'Replication(R)' END AS ACTION,"
				+ " ORDERID, STATUS, MAX(STARTTIME) AS LATEST_STARTTIME FROM RS_STATUS WHERE STATUS = 'E' GROUP BY CI_HOST, TABLENAME, ACTION, ORDERID, STATUS ORDER BY MAX(STARTTIME) DESC";

	/**
	 * The primary check comes first, so 'Primary' wins if both values were present. Selecting from
	 * DUMMY always yields exactly one row, with 'No Replication' when neither value is found.
	 */
	static String checkDatabaseType = "SELECT CASE WHEN EXISTS (SELECT 1 FROM SYS.M_CONFIGURATION_PARAMETER_VALUES WHERE SECTION = 'system_replication' AND KEY = 'actual_mode' AND VALUE = 'primary') " +
            "THEN 'Primary' WHEN EXISTS (SELECT 1 FROM SYS.M_CONFIGURATION_PARAMETER_VALUES WHERE SECTION = 'system_replication' AND KEY = 'actual_mode' AND VALUE = 'secondary') " +
            "THEN 'Secondary' ELSE 'No Replication' END AS SystemRole FROM DUMMY";
	
	static String tenantPrimaryCheck = "SELECT HOST,PORT FROM SYS.M_SERVICE_REPLICATION";

	/**
	 * Returns SQL text, not a number; the expression is evaluated by the database, for example
	 * 3221225472 bytes gives 3.
	 */
	public static String bytesToGBString(String byteStr) {
		return "ROUND("+ byteStr + "/1024/1024/1024, 2)";
	}
	
	public static String bytesToMBString(String byteStr) {
		return "ROUND("+ byteStr + "/1024/1024, 2)";
	}

	/**
	 * Divides by one million inside ROUND to two places, so 1500000 microseconds gives 1.5
	 * seconds.
	 */
	public static String microsecondToSec(String microSec) {
		return "ROUND("+ microSec + "/1000000,2)";
	}

	/**
	 * Includes its own single quotes, so it can be placed into SQL directly as a string literal,
	 * such as the format argument of TO_TIMESTAMP.
	 */
	static final String HANA_DATE_FORMAT = "'YYYY-MM-DD HH:MI:SS'";

	/**
	 * Keys are the ratings 1 to 5; any other rating returns null from get.
	 */
	static Map<Integer, String> alertRatingMap = new HashMap<Integer, String>();

	static {
		alertRatingMap.put(1, "INFO");
		alertRatingMap.put(2, "LOW");
		alertRatingMap.put(3, "MEDIUM");
		alertRatingMap.put(4, "HIGH");
		alertRatingMap.put(5, "VERY HIGH");
		CHILD_DISCOVERY_ATTRIBUTES.add("TENANT_DBNAME");
		CHILD_DISCOVERY_ATTRIBUTES.add("TENANT_PORT");
	}

}

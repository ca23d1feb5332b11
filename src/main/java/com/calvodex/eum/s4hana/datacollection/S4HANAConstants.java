/*
 * Holds the fixed strings and limits that the S/4HANA monitor shares: remote function and table
 * names, table field lists, CCMS monitor and counter names, alarm filters, KPI attribute and
 * table-column names, connection defaults and error message keys. No logic runs here; the class
 * only gives callers one spelling of each literal. Several groups must stay in step by value, such
 * as ALARM_FILTER and the three alarm category arrays, the *_CCMS_PAIRS rows and the ATTR_ names,
 * and the DCC_ and TABLE_ keys. A change to any one of them must be matched in its partners.
 */
package com.calvodex.eum.s4hana.datacollection;

/**
 * Constants for SAP S/4HANA monitoring.
 */
public final class S4HANAConstants {

    /**
     * The private constructor, with the final class, means no instance or subclass can exist, so
     * members are only read as static fields, e.g. S4HANAConstants.RFC_READ_TABLE.
     */
    private S4HANAConstants() {}

    // ══════════════════════════════════════════════════════════════════════════
    // RFC FUNCTION NAMES
    // ══════════════════════════════════════════════════════════════════════════

    // Session management
    public static final String BAPI_XMI_LOGON = "BAPI_XMI_LOGON";
    /**
     * Function names here are plain upper-case literals. A remote function module is found by its
     * exact name, and nothing checks these strings at compile time, so a typo only shows up when
     * the call is made.
     */
    public static final String BAPI_XMI_LOGOFF = "BAPI_XMI_LOGOFF";
    /** RFC_SYSTEM_INFO - get system info */
    public static final String RFC_SYSTEM_INFO = "RFC_SYSTEM_INFO";

    // CCMS Alert RFCs
    public static final String BAPI_SYSTEM_MON_GETLIST = "BAPI_SYSTEM_MON_GETLIST";
    /**
     * BAPI_SYSTEM_MTE_GETTIDBYNAME and BAPI_SYSTEM_MON_GETTREE share the BAPI_SYSTEM_ prefix with
     * the list call above and differ only after it, so edits must check the whole string.
     */
    public static final String BAPI_SYSTEM_MTE_GETTIDBYNAME = "BAPI_SYSTEM_MTE_GETTIDBYNAME";
    public static final String BAPI_SYSTEM_MON_GETTREE = "BAPI_SYSTEM_MON_GETTREE";
    public static final String BAPI_SYSTEM_MTE_GETPERFCURVAL = "BAPI_SYSTEM_MTE_GETPERFCURVAL";
    /**
     * The MTE and MT parts of these two prefixes differ by one letter, a gap that is easy to miss
     * when copying a name.
     */
    public static final String BAPI_SYSTEM_MT_GETALERTDATA = "BAPI_SYSTEM_MT_GETALERTDATA";

    // Queue Data RFCs
    public static final String ENQUE_READ = "ENQUE_READ";
    /**
     * Queue lookups come in twins: each TRFC_QOUT_ name has a TRFC_QIN_ name with the same suffix,
     * so keep the two directions parallel when editing.
     */
    public static final String TRFC_QOUT_GET_DISTINCT_QUEUES = "TRFC_QOUT_GET_DISTINCT_QUEUES";
    public static final String TRFC_QIN_GET_DISTINCT_QUEUES = "TRFC_QIN_GET_DISTINCT_QUEUES";
    public static final String TRFC_QOUT_GET_FIRST_LUW = "TRFC_QOUT_GET_FIRST_LUW";
    public static final String TRFC_QIN_GET_FIRST_LUW = "TRFC_QIN_GET_FIRST_LUW";
    /**
     * The two scheduler functions sit beside the scheduler tables QSENDDEST and QIWKTAB, whose
     * field names are listed in QSENDDEST_FIELDS and QIWKTAB_FIELDS.
     */
    public static final String QDEST_GET_ALL_SCHEDULERS = "QDEST_GET_ALL_SCHEDULERS";
    public static final String QIWK_GET_ALL_SCHEDULERS = "QIWK_GET_ALL_SCHEDULERS";

    // Queue scheduler tables
    public static final String TABLE_QSENDDEST = "QSENDDEST";
    /**
     * QIWKTAB's field list is not a copy of QSENDDEST's: it spells the connection limit MAX_CONN
     * rather than MAXCONN and adds USERDEST, QNAME and RFCMESS, giving nine names against eight.
     */
    public static final String TABLE_QIWKTAB = "QIWKTAB";

    // TRFCQOUT / TRFCQIN table names
    public static final String TABLE_TRFCQOUT = "TRFCQOUT";
    /**
     * TRFCQOUT and TRFCQIN pair up like the QOUT/QIN functions above, and the single TRFCQ_FIELDS
     * list of eleven names serves both tables.
     */
    public static final String TABLE_TRFCQIN = "TRFCQIN";

    // QSENDDEST field names
    public static final String[] QSENDDEST_FIELDS = {
            "MANDT", "DEST", "TYPE", "WKSTATE", "MAXCONN", "MAXTIME", "DATUM", "UZEIT"
    };

    // QIWKTAB field names
    public static final String[] QIWKTAB_FIELDS = {
            "MANDT", "USERDEST", "QNAME", "WKSTATE", "MAX_CONN", "MAXTIME", "DATUM", "UZEIT", "RFCMESS"
    };

    // Common TRFCQ field names
    public static final String[] TRFCQ_FIELDS = {
            "QNAME", "QCOUNT", "DEST", "QSTATE", "QLOCKCNT", "QRFCUSER", "QRFCFNAM", "QRFCUZEIT", "QRFCDATUM", "QLUWCNT", "ERRMESS"
    };

    // Pseudo-entry prefix
    public static final String QRFC_PSEUDO_ENTRY_PREFIX = "%";

    // Background job, table read and work process RFCs
    public static final String BAPI_XBP_JOB_SELECT = "BAPI_XBP_JOB_SELECT";
    public static final String BAPI_XBP_JOB_JOBLOG_READ = "BAPI_XBP_JOB_JOBLOG_READ";
    /**
     * RFC_READ_TABLE takes a table name and a list of field names. The *_FIELDS arrays in this
     * class, such as IDOC_FIELDS, WORKFLOW_FIELDS and CVERS_FIELDS, are lists of such field names.
     */
    public static final String RFC_READ_TABLE = "RFC_READ_TABLE";
    /**
     * STUM_WP_SERVER_ACTIVITY, like every function name here, is passed as a string, so a wrong
     * value is only caught when the call is made.
     */
    public static final String STUM_WP_SERVER_ACTIVITY = "STUM_WP_SERVER_ACTIVITY";

    /**
     * Held as an int, unlike DEFAULT_HISTORY_COUNT, so it can bound a loop directly. A loop that
     * stops at this value makes at most five session attempts.
     */
    public static final int SESSION_MAX_RETRY_ATTEMPTS = 5;


    // ══════════════════════════════════════════════════════════════════════════
    // CCMS MONITOR NAMES
    // ══════════════════════════════════════════════════════════════════════════

    public static final String MONITOR_BACKGROUND = "Background Processing";
    /**
     * Monitor names are display strings with spaces and capitals, such as "Dialog per Application
     * Server". They must match the monitor name exactly, spacing and case included.
     */
    public static final String MONITOR_BUFFERS = "Buffers";
    public static final String MONITOR_DIALOG_OVERVIEW = "Dialog Overview";
    public static final String MONITOR_DIALOG_PER_SERVER = "Dialog per Application Server";
    /**
     * MONITOR_ENQUEUE is a single word, unlike most names here. ENQUEUE_CCMS_PAIRS below carries
     * the enqueue counter names.
     */
    public static final String MONITOR_ENQUEUE = "Enqueue";
    public static final String MONITOR_PERFORMANCE = "Performance Overview";
    public static final String MONITOR_OS = "Operating System";
    public static final String MONITOR_SYSLOG = "Syslog";
    public static final String MONITOR_SPOOL = "Spool System";
    /**
     * MONITOR_SYSTEM_ERRORS has neither a pair array nor a single counter constant. MONITOR_OS and
     * MONITOR_SYSLOG use the single constants OS_COUNTER_PERCENTAGE_USED and SYSLOG_COUNTER_FREQ
     * instead of pair arrays.
     */
    public static final String MONITOR_SYSTEM_ERRORS = "System Errors";


    // ══════════════════════════════════════════════════════════════════════════
    // ALARM FILTER
    // ══════════════════════════════════════════════════════════════════════════

    public static final String[] ALARM_FILTER = {
        "BasisSystem-R3Syslog", "Database-R3Syslog", "CCMS-R3Syslog", "Background-R3Syslog",
        "Communication-R3Syslog", "Spool-R3Syslog", "Security-R3Syslog", "TransportSystem-R3Syslog",
        "BatchInput-R3Syslog", "Applications-R3Syslog", "Customer-R3Syslog", "Miscellaneous-R3Syslog",
        "SyslogFreq-R3Syslog", "AbapErrorInUpdate-Update", "Shortdumps-R3Abap", "Shortdumps Frequency-R3Abap",
        "AbortedJobs"
    };

    /**
     * These thirteen names, in alphabetical order, are the prefixes of the thirteen "-R3Syslog"
     * entries in ALARM_FILTER, which lists them in another order. A new syslog alarm must be added
     * to both arrays.
     */
    public static final String[] ALARM_CATEGORY_R3SYSLOG = {
        "Applications", "Background", "BasisSystem", "BatchInput", "CCMS", "Communication",
        "Customer", "Database", "Miscellaneous", "Security", "Spool", "SyslogFreq", "TransportSystem"
    };

    /**
     * AbapErrorInUpdate is the prefix of the one "-Update" entry in ALARM_FILTER.
     */
    public static final String[] ALARM_CATEGORY_UPDATE = {"AbapErrorInUpdate"};

    /**
     * These match the two "-R3Abap" entries, and "Shortdumps Frequency" keeps its inner space. Of
     * the 17 ALARM_FILTER entries, 13 + 1 + 2 = 16 fall into the three category arrays.
     * "AbortedJobs" has no suffix and appears in none of them.
     */
    public static final String[] ALARM_CATEGORY_R3ABAP = {"Shortdumps", "Shortdumps Frequency"};


    // ══════════════════════════════════════════════════════════════════════════
    // CCMS COUNTER PAIRS
    // ══════════════════════════════════════════════════════════════════════════

    public static final String[][] BACKGROUND_CCMS_PAIRS = {
        {"SystemWideQueueLength", "SystemWideQueueLength"},
        {"SystemWideFreeBPWP", "SystemWideFreeBPWP"},
        {"BackgroundUtilization", "Utilisation"},
        {"NumberOfWpBTC", "NumberOfWpBTC"},
        {"ErrorsInWpBTC", "ErrorsInWpBTC"},
        {"ErrorFreqInWpBTC", "ErrorFreqInWpBTC"},
        {"EndedWpBTC", "EndedWpBTC"},
        {"ServerSpecificQueueLength", "ServerSpecificQueueLength"}
    };

    /**
     * Like BACKGROUND_CCMS_PAIRS, each row is a two-element array. In every buffer row both
     * elements are the same string, and the four names equal ATTR_DIRECTORY_USED, ATTR_SPACE_USED,
     * ATTR_HIT_RATIO and ATTR_SWAP.
     */
    public static final String[][] BUFFER_CCMS_PAIRS = {
        {"DirectoryUsed", "DirectoryUsed"},
        {"SpaceUsed", "SpaceUsed"},
        {"HitRatio", "HitRatio"},
        {"Swap", "Swap"}
    };

    /**
     * Here the two elements differ, NetworkTime against FrontEndNetTime, as BackgroundUtilization
     * and Utilisation do in the background pairs. Code must therefore read the element it needs by
     * index and not treat the two as equal.
     */
    public static final String[][] DIALOG_OVERVIEW_CCMS_PAIRS = {
        {"NetworkTime", "FrontEndNetTime"}
    };

    /**
     * Two rows differ in ways that are easy to miss. FrontEndResponseTime and FrontendResponseTime
     * differ only in the case of one letter, and LoadPlusGenTime is paired with "Load+GenTime",
     * which has a plus sign.
     */
    public static final String[][] DIALOG_PER_SERVER_CCMS_PAIRS = {
        {"FrontEndResponseTime", "FrontendResponseTime"},
        {"QueueTime", "QueueTime"},
        {"LoadPlusGenTime", "Load+GenTime"},
        {"DBRequestTime", "DBRequestTime"},
        {"UsersLoggedIn", "UsersLoggedIn"},
        {"DialogResponseTime", "ResponseTime"}
    };

    /**
     * Most second elements here are phrases with spaces, and RecentServerTime is paired with
     * "Recent Server Time (per minute)", parentheses included. Only the EnqueueFreq row has two
     * equal elements.
     */
    public static final String[][] ENQUEUE_CCMS_PAIRS = {
        {"EnqueueRequests", "Enqueue Operations"},
        {"DequeueRequests", "Dequeue Operations"},
        {"DequeueAllRequests", "Dequeue All Operations"},
        {"BackupRequests", "Backup Operations"},
        {"RecentLockTime", "Processing Time for Lock Operations"},
        {"RecentLockWaitTime", "Waiting Time for Lock Operations"},
        {"EnqueueFreq", "EnqueueFreq"},
        {"EnqueueRequestRejects", "Enqueue Request Rejects"},
        {"EnqueueRequestErrors", "Enqueue Request Errors"},
        {"DequeueRequestErrors", "Dequeue Request Errors"},
        {"CleanUpRequests", "CleanUp Requests"},
        {"ReportingRequests", "Reporting Requests"},
        {"OwnerNames", "Owner Names Actual Utilisation"},
        {"GranuleArguments", "Granule Arguments Actual Utilisation"},
        {"GranuleEntries", "Granule Entries Actual Utilisation"},
        {"UpdateQueue", "Update Queue Actual"},
        {"RecentServerTime", "Recent Server Time (per minute)"}
    };

    /**
     * Three rows differ only by underscores in the second element, e.g. CPUUtilization against
     * CPU_Utilization. R3RollUsed, EsAct and HeapAct have equal elements.
     */
    public static final String[][] PERFORMANCE_CCMS_PAIRS = {
        {"R3RollUsed", "R3RollUsed"},
        {"EsAct", "EsAct"},
        {"HeapAct", "HeapAct"},
        {"CPUUtilization", "CPU_Utilization"},
        {"PageIn", "Page_In"},
        {"PageOut", "Page_Out"}
    };

    /**
     * SYSLOG_COUNTER_FREQ holds the same string as ATTR_SYSLOG_FREQ below, while "Percentage_Used"
     * has no ATTR_ constant of the same value; the OS attribute is ATTR_DISK_UTILIZATION.
     */
    public static final String OS_COUNTER_PERCENTAGE_USED = "Percentage_Used";
    public static final String SYSLOG_COUNTER_FREQ = "SyslogFreq";

    public static final String[][] SPOOL_CCMS_PAIRS = {
        {"SpoolUtilization", "Utilisation"},
        {"NumberOfWpSPO", "NumberOfWpSPO"},
        {"ErrorsInWpSPO", "ErrorsInWpSPO"},
        {"EndedWpSPO", "EndedWpSPO"},
        {"SpoolQueueLength", "QueueLength"},
        {"ServiceQueue", "ServiceQueue"},
        {"ServiceQueuePriv", "ServiceQueuePriv"},
        {"ServiceQueuePages", "ServiceQueuePages"},
        {"DeviceCacheUsed", "DeviceCacheUsed"},
        {"DeviceCacheFixed", "DeviceCacheFixed"},
        {"HostspoolListUsed", "HostspoolListUsed"},
        {"UsedNumbers", "UsedNumbers"}
    };

    // ══════════════════════════════════════════════════════════════════════════
    // WORK PROCESS TYPES
    // ══════════════════════════════════════════════════════════════════════════

    public static final String WP_TYPE_DIA = "1";
    /**
     * Work process types are String codes, not ints, so they compare as text: "1" and the number 1
     * are not equal. Declaration order is not numeric order; the codes run 1, 4, 5, 2, 6, 3.
     */
    public static final String WP_TYPE_BTC = "4";
    public static final String WP_TYPE_SPO = "5";
    public static final String WP_TYPE_UPD = "2";
    /**
     * There are two update types, "2" for WP_TYPE_UPD and "6" for WP_TYPE_UPD2, and the Upd and
     * Upd2 attribute groups below are named to match.
     */
    public static final String WP_TYPE_UPD2 = "6";
    /**
     * No code repeats among the six, so each type string selects exactly one constant.
     */
    public static final String WP_TYPE_ENQ = "3";

    // ══════════════════════════════════════════════════════════════════════════
    // ALERT CONFIGURATION
    // ══════════════════════════════════════════════════════════════════════════

    /** Maximum number of alert tree nodes to process */
    public static final int MAX_ALERT_TREE_NODES = 5000;

    /** How far back to look for alerts, in minutes */
    public static final int ALERT_LOOKBACK_MINUTES = 1440;

    // ══════════════════════════════════════════════════════════════════════════
    // COUNTER ATTRIBUTE NAMES
    // ══════════════════════════════════════════════════════════════════════════

    // Background/BTC work process attributes
    public static final String ATTR_NUM_WP_BTC = "NumberOfWpBTC";
    /**
     * ATTR_NUM_WP_BTC, ATTR_ERRORS_WP_BTC, ATTR_ERROR_FREQ_BTC and ATTR_ENDED_WP_BTC equal first
     * elements in BACKGROUND_CCMS_PAIRS, so renaming one side alone leaves the strings unequal.
     */
    public static final String ATTR_ERRORS_WP_BTC = "ErrorsInWpBTC";
    public static final String ATTR_ERROR_FREQ_BTC = "ErrorFreqInWpBTC";
    public static final String ATTR_ENDED_WP_BTC = "EndedWpBTC";
    /**
     * RunningBgWP, WaitingBgWP and StoppedBgWP appear in no pair array, and the background group
     * has no Total name; NumberOfWpBTC sits where a total would be.
     */
    public static final String ATTR_RUNNING_BG_WP = "RunningBgWP";
    public static final String ATTR_WAITING_BG_WP = "WaitingBgWP";
    public static final String ATTR_STOPPED_BG_WP = "StoppedBgWP";

    // Buffer attributes
    public static final String ATTR_DIRECTORY_USED = "DirectoryUsed";
    /**
     * These share their strings with BUFFER_CCMS_PAIRS. BUFFER_COLUMNS uses different, prefixed
     * names for the same four measures, e.g. BufferHitRatio, plus BufferName.
     */
    public static final String ATTR_SPACE_USED = "SpaceUsed";
    public static final String ATTR_HIT_RATIO = "HitRatio";
    public static final String ATTR_SWAP = "Swap";

    // Buffer type names
    public static final String[] BUFFER_TYPE_NAMES = {
        "Program", "FieldDescription", "TableDefinition", "ShortNameTAB",
        "InitialRecords", "Screen", "CUA", "TableBuffer"
    };

    // Dialog work process attributes
    public static final String ATTR_TOTAL_DIA_WP = "TotalDiaWP";
    /**
     * Dialog, both update types and enqueue each use a Total/Running/Waiting/Stopped set of four
     * names.
     */
    public static final String ATTR_RUNNING_DIA_WP = "RunningDiaWP";
    public static final String ATTR_WAITING_DIA_WP = "WaitingDiaWP";
    public static final String ATTR_STOPPED_DIA_WP = "StoppedDiaWP";

    // Update work process attributes
    public static final String ATTR_TOTAL_UPD_WP = "TotalUpdWP";
    /**
     * TotalUpdWP here and TotalUpdateWP further down are different strings and so name separate
     * attributes; the same is true of their Running, Waiting and Stopped names.
     */
    public static final String ATTR_RUNNING_UPD_WP = "RunningUpdWP";
    public static final String ATTR_WAITING_UPD_WP = "WaitingUpdWP";
    public static final String ATTR_STOPPED_UPD_WP = "StoppedUpdWP";

    // Update work process 2 attributes
    public static final String ATTR_TOTAL_UPD2_WP = "TotalUpd2WP";
    /**
     * The Upd2 names differ from the Upd names only by the digit 2, so a search for "Upd" finds
     * both groups.
     */
    public static final String ATTR_RUNNING_UPD2_WP = "RunningUpd2WP";
    public static final String ATTR_WAITING_UPD2_WP = "WaitingUpd2WP";
    public static final String ATTR_STOPPED_UPD2_WP = "StoppedUpd2WP";

    // OS attributes
    public static final String ATTR_DISK_UTILIZATION = "DiskUtilization";

    // Syslog attributes
    public static final String ATTR_SYSLOG_FREQ = "SyslogFreq";

    // Spool attributes
    public static final String ATTR_NUM_WP_SPO = "NumberOfWpSPO";
    /**
     * Spool has Running and Waiting names but no Stopped name. NumberOfWpSPO, ErrorsInWpSPO and
     * EndedWpSPO equal first elements of SPOOL_CCMS_PAIRS.
     */
    public static final String ATTR_RUNNING_SPO_WP = "RunningSpoWP";
    public static final String ATTR_WAITING_SPO_WP = "WaitingSpoWP";
    public static final String ATTR_ERRORS_WP_SPO = "ErrorsInWpSPO";
    public static final String ATTR_ENDED_WP_SPO = "EndedWpSPO";

    // Update error attribute
    public static final String ATTR_ABAP_ERROR_IN_UPDATE = "AbapErrorInUpdate";

    // Enqueue lock attributes
    public static final String ATTR_TOTAL_LOCK_COUNT = "TotalLockCount";
    /**
     * The five lock counts have per-user columns of the same kinds in LOCKED_USER_COLUMNS, e.g.
     * SharedLockCount and UserSharedLocks, and TotalLockCount and UserTotalLocks.
     */
    public static final String ATTR_EXCLUSIVE_LOCK_COUNT = "ExclusiveLockCount";
    public static final String ATTR_SHARED_LOCK_COUNT = "SharedLockCount";
    public static final String ATTR_OPTIMISTIC_LOCK_COUNT = "OptimisticLockCount";
    public static final String ATTR_NON_CUMULATIVE_LOCK_COUNT = "NonCumulativeLockCount";

    // Work process summary attributes
    public static final String ATTR_TOTAL_ENQ_WP = "TotalEnqWP";
    /**
     * The enqueue group follows the same four-name pattern as dialog, under the Enq infix.
     */
    public static final String ATTR_RUNNING_ENQ_WP = "RunningEnqWP";
    public static final String ATTR_WAITING_ENQ_WP = "WaitingEnqWP";
    public static final String ATTR_STOPPED_ENQ_WP = "StoppedEnqWP";
    public static final String ATTR_TOTAL_UPDATE_WP = "TotalUpdateWP";
    public static final String ATTR_RUNNING_UPDATE_WP = "RunningUpdateWP";
    public static final String ATTR_WAITING_UPDATE_WP = "WaitingUpdateWP";
    public static final String ATTR_STOPPED_UPDATE_WP = "StoppedUpdateWP";
    /**
     * TotalWP, RunningWP, WaitingWP and StoppedWP carry no type infix, unlike every other work
     * process group.
     */
    public static final String ATTR_TOTAL_WP = "TotalWP";
    public static final String ATTR_RUNNING_WP = "RunningWP";
    public static final String ATTR_WAITING_WP = "WaitingWP";
    public static final String ATTR_STOPPED_WP = "StoppedWP";

    // Update KPI attributes
    public static final String ATTR_RESPONSE_TIME_UPD1 = "ResponseTimeUpd1";
    /**
     * Response time and utilisation come in one pair per update type. The suffixes are Upd1 and
     * Upd2, while the work process groups above use plain Upd for the first type.
     */
    public static final String ATTR_UTILISATION_UPD1 = "UtilisationUpd1";
    public static final String ATTR_RESPONSE_TIME_UPD2 = "ResponseTimeUpd2";
    public static final String ATTR_UTILISATION_UPD2 = "UtilisationUpd2";

    // Alert attributes
    public static final String ATTR_TOTAL_ALARMS = "TotalAlarms";
    /**
     * Alarm names come in five pairs: Total, R3Syslog, Update, R3Abap and Other each have a plain
     * name and a New-prefixed name, e.g. R3SyslogAlarms and NewR3SyslogAlarms.
     */
    public static final String ATTR_R3SYSLOG_ALARMS = "R3SyslogAlarms";
    public static final String ATTR_UPDATE_ALARMS = "UpdateAlarms";
    public static final String ATTR_R3ABAP_ALARMS = "R3AbapAlarms";
    public static final String ATTR_OTHER_ALARMS = "OtherAlarms";
    /**
     * The New names repeat the plain ones in the same order, so the first and sixth, second and
     * seventh, and so on form the pairs.
     */
    public static final String ATTR_NEW_TOTAL_ALARMS = "NewTotalAlarms";
    public static final String ATTR_NEW_R3SYSLOG_ALARMS = "NewR3SyslogAlarms";
    public static final String ATTR_NEW_UPDATE_ALARMS = "NewUpdateAlarms";
    public static final String ATTR_NEW_R3ABAP_ALARMS = "NewR3AbapAlarms";
    public static final String ATTR_NEW_OTHER_ALARMS = "NewOtherAlarms";

    // ══════════════════════════════════════════════════════════════════════════
    // DATA COLLECTION KEYS
    // ══════════════════════════════════════════════════════════════════════════

    public static final String DCC_WORK_PROCESSES = "WorkProcesses";
    /**
     * Each of these ten keys has a TABLE_ constant with the same string, e.g. DCC_TRFC_DATA and
     * TABLE_TRFC_DATA are both "TRFCData", so a rename on one side alone leaves a pair unequal.
     */
    public static final String DCC_BACKGROUND_JOBS = "BackgroundJobs";
    public static final String DCC_ALERTS = "Alerts";
    public static final String DCC_LOCK_ENTRIES = "LockEntries";
    public static final String DCC_QUEUE_DATA = "QueueData";
    public static final String DCC_QUEUE_SCHEDULER = "QueueScheduler";
    public static final String DCC_PROCESS_CHAINS = "ProcessChains";
    public static final String DCC_TRFC_DATA = "TRFCData";
    public static final String DCC_IDOC_DATA = "IdocData";
    public static final String DCC_WORKFLOW_DATA = "WorkflowData";

    // ══════════════════════════════════════════════════════════════════════════
    // TABLE KPI NAMES (for tabular constant KPI data)
    // ══════════════════════════════════════════════════════════════════════════

    public static final String TABLE_WORK_PROCESSES = "WorkProcesses";
    /**
     * There are twelve TABLE_ names: the ten DCC_ strings plus LockedUsers and BufferInfo, which
     * have no data collection key.
     */
    public static final String TABLE_BACKGROUND_JOBS = "BackgroundJobs";
    public static final String TABLE_ALERTS = "Alerts";
    public static final String TABLE_LOCK_ENTRIES = "LockEntries";
    public static final String TABLE_LOCKED_USERS = "LockedUsers";
    public static final String TABLE_QUEUE_DATA = "QueueData";
    public static final String TABLE_BUFFER_INFO = "BufferInfo";
    public static final String TABLE_PROCESS_CHAINS = "ProcessChains";
    public static final String TABLE_TRFC_DATA = "TRFCData";
    public static final String TABLE_QUEUE_SCHEDULER = "QueueScheduler";
    public static final String TABLE_IDOC_DATA = "IdocData";
    public static final String TABLE_WORKFLOW_DATA = "WorkflowData";

    // ── Work Process table columns ──
    public static final String[] WP_COLUMNS = {
        "WpPID", "WpNo", "WpType", "WpStatus", "WpUser",
        "WpAction", "WpTable", "WpServer", "WpReason", "WpSem",
        "WpStart", "WpError", "WpTime", "WpReport", "WpTypeId"
    };

    // ── Background Jobs table columns ──
    public static final String[] JOB_COLUMNS = {
        "Runtime", "Delay", "JobName", "JobStatus",
        "CurrentStatus", "LastRunDate", "JobCount", "JobAge"
    };

    // ── Alerts table columns ──
    public static final String[] ALERT_COLUMNS = {
        "AlertId", "AlertDate", "AlertSystem", "AlertContext",
        "ObjectName", "ShortName", "Severity", "AlertMessage"
    };

    // ── Enqueue Lock Entries table columns ──
    public static final String[] LOCK_COLUMNS = {
        "LockUser", "LockMode", "LockTable", "LockArgument",
        "LockTCode", "LockHost", "LockDate"
    };

    // ── Locked Users table columns ──
    public static final String[] LOCKED_USER_COLUMNS = {
        "LockedUser", "UserSharedLocks", "UserOptimisticLocks",
        "UserExclusiveLocks", "UserNonCumulativeLocks", "UserTotalLocks"
    };

    // ── Queue Data table columns ──
    public static final String[] QUEUE_COLUMNS = {
        "QueueName", "QueueDirection", "QueueDestination",
        "QueueState", "QueueClient", "QueueMessage"
    };

    // ── Buffer Info table columns ──
    public static final String[] BUFFER_COLUMNS = {
        "BufferName", "BufferSwap", "BufferHitRatio",
        "BufferSpaceUsed", "BufferDirectoryUsed"
    };

    // ── Process Chains table columns ──
    public static final String[] PROCESS_CHAIN_COLUMNS = {
        "ChainLogId", "ChainId", "ChainType", "ChainVariant",
        "ChainDate", "ChainStatus", "ChainAnalyzedStatus",
        "ChainAnalyzed", "ChainMetaReported", "ChainSynchronous",
        "ChainAborted"
    };

    // ── TRFC Data table columns ──
    public static final String[] TRFC_COLUMNS = {
        "TrfcRowId", "TrfcId", "TrfcDestination", "TrfcUser",
        "TrfcFunction", "TrfcStatus", "TrfcTCode", "TrfcDateTime",
        "TrfcMessage"
    };

    // ── Queue Scheduler table columns ──
    public static final String[] QUEUE_SCHEDULER_COLUMNS = {
        "SchedulerId", "SchedulerType", "SchedulerDestination",
        "SchedulerClient", "SchedulerState", "SchedulerMaxConn",
        "SchedulerMaxRuntime", "SchedulerDateTime"
    };

    // ── IDoc Data fields and table columns ──
    public static final String[] IDOC_FIELDS = {
        "DOCNUM", "STATUS", "DIRECT", "MESTYP", "IDOCTP",
        "SNDPRN", "RCVPRN", "CREDAT", "CRETIM"
    };

    /**
     * IDOC_FIELDS has nine names and this array eight. The first seven line up by name, from
     * DOCNUM with IdocNumber to RCVPRN with IdocReceiver, which leaves CREDAT and CRETIM against
     * the single IdocDateTime column.
     */
    public static final String[] IDOC_COLUMNS = {
        "IdocNumber", "IdocStatus", "IdocDirection",
        "IdocMessageType", "IdocType", "IdocSender",
        "IdocReceiver", "IdocDateTime"
    };

    // ── Workflow Data fields and table columns ──
    public static final String[] WORKFLOW_FIELDS = {
        "WI_ID", "WI_TYPE", "WI_STAT", "WI_CREATOR",
        "WI_CD", "WI_CT", "WI_AED", "WI_TEXT"
    };

    /**
     * WORKFLOW_FIELDS has eight names against these seven columns, so the two arrays cannot be
     * paired index for index along their whole length.
     */
    public static final String[] WORKFLOW_COLUMNS = {
        "WorkitemId", "WorkitemType", "WorkitemStatus",
        "WorkitemCreator", "WorkitemCreatedDateTime",
        "WorkitemEndDateTime", "WorkitemText"
    };

    // ── Lock mode constants ──
    public static final String LOCK_MODE_EXCLUSIVE_E = "E";
    /**
     * Lock modes are one-letter, case-sensitive strings, so a lower-case "e" matches none of the
     * three constants.
     */
    public static final String LOCK_MODE_NONCUM_X = "X";
    public static final String LOCK_MODE_SHARED = "S";

    // ── Process chain constants ──
    public static final int MAX_PROCESS_CHAINS_DISPLAYED = 50;

    // ── tRFC field names ──
    public static final String[] TRFC_FIELDS = {
        "ARFCTIDCNT", "ARFCDEST", "ARFCSTATE", "ARFCFNAM",
        "ARFCUZEIT", "ARFCDATUM", "ARFCUSER",
        "ARFCTCODE", "ARFCMSG"
    };

    // ══════════════════════════════════════════════════════════════════════════
    // INFORMATION KPI ATTRIBUTE NAMES
    // ══════════════════════════════════════════════════════════════════════════

    // Scalar KPI attribute names for Information tab
    public static final String ATTR_SYSTEM_TYPE = "SystemType";
    /**
     * These are scalar attribute names. The version rows beside them use CVERS_FIELDS, COMPONENT
     * and RELEASE, with at most MAX_CVERS_ROWS_DISPLAYED, which is 50.
     */
    public static final String ATTR_SYSTEM_ID = "SystemId";
    public static final String ATTR_DATABASE_TYPE = "DatabaseType";
    public static final String ATTR_DATABASE_HOST = "DatabaseHost";
    public static final String ATTR_KERNEL_RELEASE = "KernelRelease";

    // CVERS version table field names
    public static final String[] CVERS_FIELDS = {"COMPONENT", "RELEASE"};

    // Maximum number of version rows to display in the Information tab
    public static final int MAX_CVERS_ROWS_DISPLAYED = 50;

    // "N.D" value used when data is not available
    public static final String ATTR_NODATA = "N.D";

    // ══════════════════════════════════════════════════════════════════════════
    // DEFAULTS
    // ══════════════════════════════════════════════════════════════════════════

    public static final int DEFAULT_PORT = 44300;
    /**
     * The client is held as the String "100", not an int, so callers receive it as text.
     */
    public static final String DEFAULT_CLIENT = "100";
    /**
     * 30000 milliseconds is 30 seconds.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30000;
    /**
     * The history count is the String "10", unlike the int defaults beside it. A caller needing a
     * number must parse it, e.g. Integer.parseInt gives 10.
     */
    public static final String DEFAULT_HISTORY_COUNT = "10";

    // ── Error message keys ──

    public static final String ERR_AUTH_FAILED              = "am.s4hana.error.authenticationFailed";
    /**
     * All seven error constants are lookup keys sharing the prefix "am.s4hana.error.", not text
     * shown to users.
     */
    public static final String ERR_CONNECTION_REFUSED       = "am.s4hana.error.connectionRefused";
    public static final String ERR_CONNECTION_TIMEOUT       = "am.s4hana.error.connectionTimeout";
    public static final String ERR_SERVICE_NOT_FOUND        = "am.s4hana.error.serviceNotFound";
    public static final String ERR_SERVICE_UNAVAILABLE      = "am.s4hana.error.serviceUnavailable";
    public static final String ERR_SESSION_FAILED           = "am.s4hana.error.sessionEstablishFailed";
    public static final String ERR_NOT_S4HANA               = "am.s4hana.error.notS4Hana";
}

/*
 * Holds named string constants and nothing else: no methods, no mutable state and no required call
 * order. Code that implements or imports the interface reads the values directly, and because each
 * is a compile-time constant, the Java compiler copies its text into each class that uses it, so a
 * changed value only takes effect in classes recompiled afterwards. Several groups share one
 * shape: a base map name, the same name with "_ID_VS_OBJECT" appended, and the same name with
 * "_NAME_VS_ID" appended. A few values end in an underscore and read as prefixes, and a few hold
 * text that differs from their own field name.
 */
package com.calvodex.apminsight.server;

/**
 * Java interface rules make every field public, static and final, so the explicit modifiers change
 * nothing and no field can be reassigned.
 */
public interface APMInsightCacheKeys
{
	/**
	 * The map names in this block are the stems that the longer groups below extend, but each
	 * longer value is spelled out in full, so editing a stem here leaves them unchanged.
	 */
	public static final String APPLICATION_INFO_MAP = "APPLICATION_INFO_MAP";
	public static final String APPLICATION_CONFIG = "APPLICATION_CONFIG";
	public static final String INSTANCE_CONFIG = "INSTANCE_CONFIG";
	public static final String APPLICATION_COMMUNICATION = "APPLICATION_COMMUNICATION";
	public static final String INSTANCES_LIST = "INSTANCES_LIST";
	public static final String INSID_VS_APPID = "INSID_VS_APPID";
	/**
	 * "AVAILABLE_PARTITION_MAP" is not a prefix of "AVAILABLE_USER_PARTITION_MAP", because the
	 * texts differ right after "AVAILABLE_", so a starts-with match on the first does not pick up
	 * the second.
	 */
	public static final String AVAILABLE_PARTITION_MAP = "AVAILABLE_PARTITION_MAP";
	public static final String AVAILABLE_USER_PARTITION_MAP = "AVAILABLE_USER_PARTITION_MAP";
	public static final String TRANSACTION_INFO_MAP = "TRANSACTION_INFO_MAP";
	public static final String BG_TRANSACTION_INFO_MAP = "BG_TRANSACTION_INFO_MAP";
	public static final String TRANSACTION_GROUP_INFO_MAP = "TRANSACTION_GROUP_INFO_MAP";
	public static final String BG_TRANSACTION_GROUP_INFO_MAP = "BG_TRANSACTION_GROUP_INFO_MAP";
	public static final String DBOPERATION_INFO_MAP = "DBOPERATION_INFO_MAP";
	public static final String EXCEPTION_INFO_MAP = "EXCEPTION_INFO_MAP";
	public static final String APPLICATION_COMP_LIST = "APPLICATION_COMP_LIST";
	public static final String APM_RESOURCE_LIMIT = "APM_RESOURCE_LIMIT";
	public static final String APP_PARAMETER_INFO_MAP = "APP_PARAMETER_INFO_MAP";
	public static final String APP_PARAMETER_VIEW_INFO_MAP = "APP_PARAMETER_VIEW_INFO_MAP";
	public static final String SERVERLESS_APPLICATION_INFO_MAP = "SERVERLESS_APPLICATION_INFO_MAP";
	public static final String MEMORY_LEAK_INFO_MAP = "MEMORY_LEAK_INFO_MAP";
	
	/**
	 * Each value is a base map name from above with "_ID_VS_OBJECT" added; for example
	 * DBOPERATION_INFO_MAP becomes DBOPERATION_INFO_MAP_ID_VS_OBJECT. The two transaction-group
	 * members of this family are declared further down, next to the request attribute keys.
	 */
	public static final String TRANSACTION_INFO_MAP_ID_VS_OBJECT = "TRANSACTION_INFO_MAP_ID_VS_OBJECT";
	public static final String BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT = "BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT";
	public static final String DBOPERATION_INFO_MAP_ID_VS_OBJECT = "DBOPERATION_INFO_MAP_ID_VS_OBJECT";
	public static final String EXCEPTION_INFO_MAP_ID_VS_OBJECT = "EXCEPTION_INFO_MAP_ID_VS_OBJECT";
	public static final String APPLICATION_COMP_LIST_ID_VS_OBJECT = "APPLICATION_COMP_LIST_ID_VS_OBJECT";
	public static final String APP_PARAMETER_INFO_MAP_ID_VS_OBJECT = "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT";
	public static final String APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT = "APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT";
	public static final String MEMORY_LEAK_INFO_MAP_ID_VS_OBJECT = "MEMORY_LEAK_INFO_MAP_ID_VS_OBJECT";

	
	/**
	 * The text held here is INSTANCE_CONFIG_INFO, not the field name, and the next field likewise
	 * holds APPLICATION_CONFIG_INFO. Any string comparison sees only the value, so renaming the
	 * field changes nothing, while editing the text changes what every user of the constant
	 * receives.
	 */
	public static final String INSID_VS_CONFIG_INFO = "INSTANCE_CONFIG_INFO";
	public static final String APPLICATIONID_VS_CONFIG_INFO = "APPLICATION_CONFIG_INFO";
	public static final String PROFILEID_VS_CONFIG_INFO = "PROFILEID_VS_CONFIG_INFO";
	/**
	 * The value carries a LAST_ that the field name lacks, so search for
	 * AGENT_LAST_COMMUNICATION_TIME when tracing it by text.
	 */
	public static final String AGENT_COMMUNICATION_TIME = "AGENT_LAST_COMMUNICATION_TIME";
	public static final String AGENT_RESPONSE_QUEUE = "AGENT_RESPONSE_QUEUE";
	public static final String AUTOPROFILER_RESPONSE_QUEUE = "AUTOPROFILER_RESPONSE_QUEUE";
	public static final String INSID_VS_UPGRADESTATUS = "INSID_VS_UPGRADESTATUS";
	public static final String INSID_VS_SCHEDULETIME = "INSID_VS_SCHEDULETIME";
	/**
	 * The value begins with INSTID_VS_ while the field name begins with INSID_, so the two
	 * spellings will not match in a text search.
	 */
	public static final String INSID_IIS_UPGRADESTATUS = "INSTID_VS_IIS_UPGRADESTATUS";
	
	/**
	 * NAME_VS_ID is a suffix with a leading underscore. Appending it to TRANSACTION_INFO_MAP gives
	 * "TRANSACTION_INFO_MAP_NAME_VS_ID", exactly the next value. The same holds for the BG
	 * transaction, DB operation, exception, app parameter, app parameter view and both transaction
	 * group names.
	 */
	public static final String NAME_VS_ID = "_NAME_VS_ID";
	public static final String TRANSACTION_INFO_MAP_NAME_VS_ID = "TRANSACTION_INFO_MAP_NAME_VS_ID";
	public static final String BG_TRANSACTION_INFO_MAP_NAME_VS_ID = "BG_TRANSACTION_INFO_MAP_NAME_VS_ID";
	public static final String DBOPERATION_INFO_MAP_NAME_VS_ID = "DBOPERATION_INFO_MAP_NAME_VS_ID";
	public static final String EXCEPTION_INFO_MAP_NAME_VS_ID = "EXCEPTION_INFO_MAP_NAME_VS_ID";
	/**
	 * This one breaks the pattern: APPLICATION_COMP_LIST plus NAME_VS_ID would give
	 * APPLICATION_COMP_LIST_NAME_VS_ID, but this value ends in NAME_VS_OBJECT, so building it from
	 * the suffix gives a different string.
	 */
	public static final String APPLICATION_COMP_LIST_NAME_VS_OBJECT = "APPLICATION_COMP_LIST_NAME_VS_OBJECT";
	public static final String APP_PARAMETER_INFO_MAP_NAME_VS_ID = "APP_PARAMETER_INFO_MAP_NAME_VS_ID";
	public static final String APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID = "APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID";
	/**
	 * MEMORY_LEAK_INFO_MAP plus NAME_VS_ID would give a string that no field here holds; the
	 * memory leak family uses OBJID_VS_LEAKID instead.
	 */
	public static final String MEMORY_LEAK_INFO_MAP_OBJID_VS_LEAKID = "MEMORY_LEAK_INFO_MAP_OBJID_VS_LEAKID"; 
	
	/**
	 * Both values end in an underscore, so text appended to them follows it directly: appending 42
	 * to APP_PARAM_DATA_LAKE gives APP_PARAM_DATA_LAKE_42. A caller that adds its own separator
	 * would get a double underscore.
	 */
	public static final String APP_PARAM_DATA_LAKE="APP_PARAM_DATA_LAKE_";
	public static final String COMPONENT_DATA_LAKE="COMPONENT_DATA_LAKE_";
	
	public static final String INTERNAL_DATA_LAKE_BETA_USERS = "INTERNAL_DATA_LAKE_BETA_USERS";
	public static final String TXN_TRACE_MAINTENANCE ="TXN_TRACE_MAINTENANCE";


	/**
	 * These two values are lower case, unlike the rest. Java string comparison is case sensitive,
	 * so "apminsight" here and "APMINSIGHT" in PRODUCT_PREFIX are different strings.
	 */
	public static final String APMINSIGHT_REDIS_CLUSTER = "apminsight";
	public static final String REDIS_DEFAULT_CLUSTER = "default";
	public static final String PRODUCT_PREFIX = "APMINSIGHT";

	public static final String APMINSIGHT_MIGRATION = "APMINSIGHT_MIGRATION";
	public static final String APMINSIGHT_DOWNGRADED = "APMINSIGHT_DOWNGRADED";
	public static final String APMINSIGHT_AUTOSCALE_COUNT = "APMINSIGHT_AUTOSCALE_COUNT";
	public static final String APMINSIGHT_DFS_NON_REMOVED="APMINSIGHT_DFS_NON_REMOVED"; 
	public static final String APMINSIGHT_APP_CREATION = "APMINSIGHT_APP_CREATION";
	public static final String APMINSIGHT_INS_CREATION = "APMINSIGHT_INS_CREATION";
	
	public static final String INSID_VS_PROFILER = "INSID_VS_PROFILER";
	
	public static final String LICENSE_EXCEEDED ="LICENSE_EXCEEDED";
	public static final String COLLECTOR_NOTIFIED_EXCEPTION ="COLLECTOR_NOTIFIED_EXCEPTION";

	public static final String INSTANCEID_VS_ENVIRONMENT_STRING = "INSTANCEID_VS_ENVIRONMENT_STRING";
	public static final String INSTANCEID_VS_ENVIRONMENT_MAP = "INSTANCEID_VS_ENVIRONMENT_MAP";

	public static final String STRAY_ENTRY_REMOVAL = "STRAY_ENTRY_REMOVAL";
	/**
	 * Both values end in an underscore and work as prefixes. The first is not a prefix of the
	 * second, since they part at "APM_APPID_V" versus "APM_APPID_H", so a starts-with match on one
	 * never also picks up keys built from the other.
	 */
	public static final String APM_APPID_VS_INSTANCES_NON_COMMUNICATING = "APM_APPID_VS_INSTANCES_NON_COMMUNICATING_";
	public static final String APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING = "APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING_";

	public static final String INSIGHT_APP_CT = "INSIGHT_APP_CT";
	public static final String INSIGHT_INS_CT = "INSIGHT_INS_CT";
	public static final String INSIGHT_TXN_CT = "INSIGHT_TXN_CT";
	public static final String INSIGHT_PARAM_CT = "INSIGHT_PARAM_CT";
	public static final String APM_OTEL_CT = "APM_OTEL_CT";

	public static final String APM_TLS_VERSION_WARNING_MONITOR_IDS = "APM_TLS_VERSION_WARNING_MONITOR_IDS";
	public static final String APM_TLS_VERSION_WARNING_USER_IDS = "APM_TLS_VERSION_WARNING_USER_IDS";

	public static final String APM_ARH_DATA_COUNT = "APM_ARH_DATA_COUNT";
	public static final String APM_ACTIVE_ARH_DATA_COUNT = "APM_ACTIVE_ARH_DATA_COUNT";
	public static final String APM_SUSPENDED_ARH_DATA_COUNT = "APM_SUSPENDED_ARH_DATA_COUNT";
	public static final String APM_ACTIVE_ARH_DATA_COUNT_MAP = "APM_ACTIVE_ARH_DATA_COUNT_MAP";
	public static final String APM_SUSPENDED_ARH_DATA_COUNT_MAP = "APM_SUSPENDED_ARH_DATA_COUNT_MAP";

	public static final String APM_ARH_CONNECT_COUNT = "APM_ARH_CONNECT_COUNT";

	public static final String APM_INS_DOWN = "APM_INS_DOWN";

	/**
	 * The value reads INSTANCE_WITH_DATA_COUNT_MAP while the field name says
	 * ACTIVE_INSTANCE_COUNT_MAP. Users receive the value text.
	 */
	public static final String APM_APPLICATION_ACTIVE_INSTANCE_COUNT_MAP = "APM_APPLICATION_INSTANCE_WITH_DATA_COUNT_MAP";
	public static final String APM_ACCOUNT_LEVEL_AUTO_SCALE_ENABLED = "APM_ACCOUNT_LEVEL_AUTO_SCALE_ENABLED";

	public static final String APM_MANDATORY_INTERNAL_COMPONENTS = "APM_MANDATORY_INTERNAL_COMPONENTS";
	public static final String APM_ARCHIVING_SUPPORTED_USER_LIST = "APM_ARCHIVING_SUPPORTED_USER_LIST";

	public static final String APM_HOURLY_ARCHIVING_LAST_DC_TIME = "APM_HOURLY_ARCHIVING_LAST_DC_TIME";
	public static final String APM_DAILY_ARCHIVING_LAST_DC_TIME = "APM_DAILY_ARCHIVING_LAST_DC_TIME";
	
	public static final String APM_ARCHIVING_STARTED = "APM_ARCHIVING_STARTED";
	public static final String APM_AUTOSUSPENDED_INSTANCES = "APM_AUTOSUSPENDED_INSTANCES";
	public static final String APM_AUTOSUSPENDED_APPLICATIONS = "APM_AUTOSUSPENDED_APPLICATIONS";
	public static final String APM_AUTOSUSPENDED_TIME = "APM_AUTOSUSPENDED_TIME";
	public static final String APM_APPLOGS_ENABLED = "APM_APPLOGS_ENABLED";

	public static final String APM_REPORTS_TASK_STARTED = "APM_REPORTS_TASK_STARTED";

	public static final String APM_INS_NAME_COUNT = "APM_INS_NAME_COUNT";
	public static final String APM_DELETED_INSTANCE_MAP = "APM_DELETED_INSTANCE_MAP";

	public static final String KEYTXNID_VS_APPID = "KEYTXNID_VS_APPID";
	public static final String KEYTXNID_VS_TXNID = "KEYTXNID_VS_TXNID";
	public static final String TXNID_VS_KEYTXNID = "TXNID_VS_KEYTXNID";
	public static final String KEYTRANSACTION_INFO_MAP = "KEYTRANSACTION_INFO_MAP";

	public static final String KEYTXN_PROFILEID_VS_CONFIG_INFO = "KEYTXN_PROFILEID_VS_CONFIG_INFO";
	public static final String KEYTXN_ID_VS_CONFIG_INFO = "KEYTXN_ID_VS_CONFIG_INFO";
	public static final String PROCESS_RULES_AND_CRITERIA_INFO = "PROCESS_RULES_AND_CRITERIA_INFO";
	public static final String KEYTXN_ID_VS_CONFIG_PROFILE_ID = "KEYTXN_ID_VS_CONFIG_PROFILE_ID";
	
	public static final String APPPARAMID_VS_KEYPARAMID = "APPPARAMID_VS_KEYPARAMID";
	public static final String KEYAPPPARAM_INFO_MAP = "KEYAPPPARAM_INFO_MAP";

	public static final String INSTANCE_VS_VULNERABLEJARS = "INSTANCE_VS_VULNERABLEJARS";
	public static final String APPLICATION_VS_VULNERABLE_COUNT = "APPLICATION_VS_VULNERABLE_COUNT";

	public static final String BUSINESS_TXN_TASK_PROGRESS = "BUSINESS_TXN_TASK_PROGRESS";

	public static final String APMINSIGHT_INFO_OBJECT_UPDATED = "APMINSIGHT_INFO_OBJECT_UPDATED";
	public static final String APMINSIGHT_FLOWMAP_BETA_USERS = "APMINSIGHT_FLOWMAP_BETA_USERS";

	public static final String APM_OTEL_LAST_DISCOVERY_TIME = "APM_OTEL_LAST_DISCOVERY_TIME";
	public static final String APM_OTEL_SERVICE_VS_ID_MAP = "APM_OTEL_SERVICE_VS_ID_MAP";
	/**
	 * This value follows the same suffix rule: "APM_OTEL_SERVICE" plus NAME_VS_ID gives exactly
	 * "APM_OTEL_SERVICE_NAME_VS_ID".
	 */
	public static final String APM_OTEL_SERVICE_NAME_VS_ID = "APM_OTEL_SERVICE_NAME_VS_ID";
	public static final String APMINSIGHT_OTEL_BETA_USERS = "APMINSIGHT_OTEL_BETA_USERS";

	public static final String APM_MEMORY_LEAK_DETECTION_DISABLED = "APM_MEMORY_LEAK_DETECTION_DISABLED";
	public static final String APM_MEMORY_LEAK_DETECTION_ENABLED = "APM_MEMORY_LEAK_DETECTION_ENABLED";
	/**
	 * The field name has an APM_ prefix that the value lacks. The value starts with
	 * "MEMORY_LEAK_INFO_MAP_", so a starts-with match on that text covers this key,
	 * MEMORY_LEAK_INFO_MAP_ID_VS_OBJECT and MEMORY_LEAK_INFO_MAP_OBJID_VS_LEAKID, but not the
	 * other APM_MEMORY_LEAK_ values.
	 */
	public static final String APM_MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID = "MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID";
	public static final String APM_MEMORY_LEAK_PROFILER_MAP = "APM_MEMORY_LEAK_PROFILER_MAP";
	public static final String APM_MEMORY_LEAK_USER_ACTION_LIST = "APM_MEMORY_LEAK_USER_ACTION_LIST";
	public static final String APM_USER_ACTION_VS_OBJECT_ID = "APM_USER_ACTION_VS_OBJECT_ID";
	public static final String APM_MEMORY_LEAK_SESSION_COUNT = "APM_MEMORY_LEAK_SESSION_COUNT";
	public static final String APM_MEMORY_LEAK_OBJ_VS_STATUS = "APM_MEMORY_LEAK_OBJ_VS_STATUS";
	public static final String APM_MEMLEAK_INITIATED_USERS = "APM_MEMLEAK_INITIATED_USERS";

	/**
	 * Neither host value is a prefix of the other, since they part after "APM_HOSTID_VS_" at ALL
	 * versus ACTIVE.
	 */
	public static final String APM_HOSTID_VS_ALL_INSTANCEID_LIST = "APM_HOSTID_VS_ALL_INSTANCEID_LIST";

	public static final String APM_HOSTID_VS_ACTIVE_INSTANCEID_LIST = "APM_HOSTID_VS_ACTIVE_INSTANCEID_LIST";

	/**
	 * These two keys are separate strings from AVAILABLE_PARTITION_MAP and
	 * AVAILABLE_USER_PARTITION_MAP above, despite the similar names.
	 */
	public static final String APM_PARTITIONINFO_MAP = "APM_PARTITIONINFO_MAP";
	public static final String APM_USER_PARTITIONINFO_MAP = "APM_USER_PARTITIONINFO_MAP";

	public static final String MSP_CUSTOMER_ADVANCE_MONITOR_USAGE_UPDATED = "MSP_CUSTOMER_ADVANCE_MONITOR_USAGE_UPDATED";

	public static final String APM_COMMUNICATING_AUTOSUSPENDED_INSTANCES = "APM_COMMUNICATING_AUTOSUSPENDED_INSTANCES";

	public static final String COMPONENT_DATA_LAKE_ENABLED_USERS = "COMPONENT_DATA_LAKE_ENABLED_USERS";

	public static final String APPSERVER_RESTART_TIME_VS_COUNT = "APPSERVER_RESTART_TIME_VS_COUNT";

	
	public static final String APM_APPLOGS_MAINTENANCE = "APM_APPLOGS_MAINTENANCE";

	
	public static final String APPLICATION_INFO_OBJECT = "APPLICATION_INFO_OBJECT";

	
	public static final String APPID_VS_BASE62_APPID = "APPID_VS_BASE62_APPID";

	/**
	 * The value ends in an underscore that the field name lacks, so it acts as a prefix in the
	 * same way as the data lake values.
	 */
	public static final String APM_CHECK_SUM= "APM_CHECK_SUM_";

	
	public static final String APM_SANITY_CHECK_TASK_DAILY = "APM_SANITY_CHECK_TASK_DAILY";
	
	public static final String SUSPEND_COMPONENTS_CA_CREATION= "SUSPEND_COMPONENTS_CA_CREATION";
	public static final String REQUEST_ATTRIBUTES_MAP = "REQUEST_ATTRIBUTES_MAP";
	public static final String APPLICATION_ID_AND_REQUEST_ATTRIBUTE_ID_MAP = "APPLICATION_ID_AND_REQUEST_ATTRIBUTE_ID_MAP";
	/**
	 * These transaction-group keys still follow the suffix rule: BG_TRANSACTION_GROUP_INFO_MAP
	 * plus NAME_VS_ID gives BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID, the value declared two lines
	 * below.
	 */
	public static final String TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT = "TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT";
	public static final String TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID = "TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID";
	public static final String BG_TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT = "BG_TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT";
	public static final String BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID = "BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID";
	
	public static final String APM_AUTO_PROFILER_RULE = "APM_AUTO_PROFILER_RULE";
	
	public static final String APM_PROCESS_MONITORING_PROFILE = "APM_PROCESS_MONITORING_PROFILE";
	public static final String APM_USERID_VS_AUTO_PROFILER_PROFILEID = "APM_USERID_VS_AUTO_PROFILER_PROFILEID";
	
	public static final String APM_STRAY_CUSTOM_INSTRUMENTATION_VERIFIED = "APM_STRAY_CUSTOM_INSTRUMENTATION_VERIFIED";

	/**
	 * This value ends in TXNID_VS_GROUPIDS, so it cannot be built from NAME_VS_ID. It does start
	 * with "TRANSACTION_GROUP_INFO_MAP_", so a starts-with match on that text also covers the two
	 * group keys declared above.
	 */
	public static final String TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS = "TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS";

	public static final String APM_TRACE_SAMPLE_BATCH_SIZE = "APM_TRACE_SAMPLE_BATCH_SIZE";
}

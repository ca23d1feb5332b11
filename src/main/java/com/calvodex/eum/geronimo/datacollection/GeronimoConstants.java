/*
 * Holds the string constants for Geronimo data collection: names of single-valued attributes,
 * column lists and names for each table, and error message keys. The class has no methods or
 * state; it only supplies fixed strings. Because every member is protected, only this package and
 * subclasses can use them. A value that is changed here changes for every reader of that constant.
 */
package com.calvodex.eum.geronimo.datacollection;

public class GeronimoConstants {

	/**
	 * Each of these constants names a single attribute value rather than a table, and the string
	 * is the exact name to match, including its case.
	 */
	protected static final String LOADED_CLASS_COUNT 	      = "LoadedClassCount";
	protected static final String UNLOADED_CLASS_COUNT 		  = "UnloadedClassCount";
	protected static final String TOTAL_LOADED_CLASS_COUNT    = "TotalLoadedClassCount";
	protected static final String DAEMON_THREAD_COUNT  		  = "DaemonThreadCount";
	protected static final String PEAK_THREAD_COUNT  		  = "PeakThreadCount";
	protected static final String LIVE_THREAD_COUNT  		  = "LiveThreadCount";
	protected static final String TOTAL_STARTED_THREAD = "TotalStartedThread";
	protected static final String ACTIVE_COUNT  		  = "ActiveCount";
	/**
	 * The string "Committed" also appears as a column in COL_MEMORY_USAGE; the two are separate
	 * literals, so changing this constant does not change that column.
	 */
	protected static final String COMMITTED 		      = "Committed";
	protected static final String ROLLBACKS     		  = "Rollbacks";
	protected static final String HOSTNAME 	  		  = "HostName";
	protected static final String HOST_OS 	  		  = "HostOs";
	protected static final String JVM_VENDOR  		  = "JVMVendor";
	protected static final String JVM_VERSION 		  = "JVMVersion";
	protected static final String GERONIMO_VERSION 	  = "GerVersion";
	protected static final String PORT 	  			  = "Port";
	protected static final String INSTALLED_DIRECTORY 	   = "InstallationDirectory";
	protected static final String JUDDI_AVAILABLE 	   = "JUDDIAvailable";
	protected static final String CATALINA_AVAILABLE   = "CatalinaAvailable";

    /**
     * Each array lists the columns of one table in order, so a column's position is its index. The
     * first entry is the column that identifies a row: "Name", "Type" or "Context".
     */
    protected static final String[] COL_GCINFO                 = {"Name", "CollectionCount", "GcCollectionTime", "CollectionCountRate", "GcCollectionTimeRate"};
    protected static final String[] COL_MEMORY_USAGE           = {"Type", "Used", "Free", "Committed", "Maximum", "UsedPer", "FreePer"};
    protected static final String[] COL_BUFFER_POOL 	       = {"Name", "ConnectionCount", "UsedSpace", "TotalSpace"};
    protected static final String[] COL_WEBAPP 	  	           = {"Context", "Active", "Expired", "Rejected", "Duplicates", "AvgSessionAlive", "MaxSessionAlive", "CreateRate", "ExpireRate"};
    /**
     * The 13 columns mix raw counters, per-minute byte figures, Diff columns and success and
     * failure percentages. Adding or reordering entries shifts the index of every later column.
     */
    protected static final String[] COL_WEB    					= {"Name", "RequestCount", "ErrorCount", "ProcessingTime","BytesSent", "BytesReceived", "BytesSentPerMin", "BytesReceivedPerMin" ,"RequestCountDiff", "ErrorCountDiff", "ProcessingTimeDiff", "SuccessfulRequestsPercentage", "FailedRequestsPercentage"};
    protected static final String[] COL_DATASOURCE             = {"Name", "ActiveConnections", "IdleConnections"};
    protected static final String[] COL_EJB       			   = {"Name", "InvocationCount", "InvocationTime", "MonitoredMethods", "InstancesActive","InstancesIdle","InstancesInitializing","InstancesPooled","AccessTimeouts","Aged","Flushed","GarbageCollected" };
    protected static final String[] COL_JUDDI				   = {"Name", "FailedAPIQueries", "SuccessAPIQueries", "TotalAPIQueries", "FailedPercentage", "SuccessPercentage"};
    protected static final String[] COL_ACTIVE_MQ_BROKER       = {"Name", "MemoryPercentUsage", "DequeueCount", "EnqueueCount", "ConsumerCount", "MessageCount", "TempPercentUsage", "StorePercentUsage"};
    protected static final String[] COL_ACTIVE_MQ_TOPICS       = {"Name", "QueueSize", "DequeueCount", "EnqueueCount", "DispatchCount", "ExpiredCount", "InFlightCount", "ConsumerCount", "ProducerCount", "MaxEnqueueTime", "MinEnqueueTime", "AverageEnqueueTime", "MemoryPercentUsage"};
    protected static final String[] COL_CACHE				   = {"Name", "MaxSize", "Size", "AccessCount", "HitCount", "HitRatio"};
	
	/**
	 * Each table name pairs with the COL_ array of the same suffix; for example, TABLE_EJB ("EJB")
	 * goes with COL_EJB. The values mix upper case and camel case, so they must be matched exactly
	 * as written.
	 */
	protected static final String TABLE_GCINFO                 = "GCINFO";
	protected static final String TABLE_MEMORY_USAGE           = "MemoryUsage";
	protected static final String TABLE_BUFFER_POOL 		   = "BufferPool";
	protected static final String TABLE_WEBAPP 		 		   = "WEBAPP";
	protected static final String TABLE_WEB 		  		   = "WEB";
	protected static final String TABLE_DATASOURCE 		  	   = "DataSource";
	protected static final String TABLE_EJB 		 		   = "EJB";
	protected static final String TABLE_JUDDI 		   	   	   = "JUDDI";
	protected static final String TABLE_ACTIVE_MQ_BROKER	   = "ActiveMQBroker";
	/**
	 * The constant name is singular, but its value "ActiveMQTopics" and its column array
	 * COL_ACTIVE_MQ_TOPICS are plural.
	 */
	protected static final String TABLE_ACTIVE_MQ_TOPIC	   	   = "ActiveMQTopics";
	protected static final String TABLE_CACHE	   			   = "Cache";
	
	/**
	 * These values are message-properties keys under the prefix
	 * am.webclient.geronimo.error.message, not display text. They follow the same key style as the
	 * GaussDB error keys.
	 */
	protected static final String ERROR_NUMBER_FORMAT 		= "am.webclient.geronimo.error.message.numberformat";
	protected static final String ERROR_RMI_FAILED			= "am.webclient.geronimo.error.message.rmifailed";
	protected static final String ERROR_JNDI				= "am.webclient.geronimo.error.message.jndierror";
	protected static final String ERROR_AUTHENTICATION_FAILED = "am.webclient.geronimo.error.message.autherror";
	protected static final String ERROR_CONNECTION_FAILED 	 = "am.webclient.geronimo.error.message.connerror";
}

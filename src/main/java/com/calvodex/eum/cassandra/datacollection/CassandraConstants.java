/*
 * Builds, once at class initialization, three static lookup tables that map a metric key string to
 * the JMX ObjectName of the Cassandra MBean that carries that metric. The tables are split by
 * MBean domain: org.apache.cassandra.db, org.apache.cassandra.internal and
 * org.apache.cassandra.request. Each key has three underscore-separated parts: a group prefix, the
 * MBean's type property, and an attribute name, so "Db_Caches_KeyCacheHits" pairs with the
 * ObjectName whose type is Caches. The static block is the only writer in this class. If building
 * any entry throws, the error is logged through EUMLog and the tables keep only the entries added
 * before it.
 */
package com.calvodex.eum.cassandra.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;

import javax.management.ObjectName;

/**
 * Holds no instance state. All content lives in the three package-private static maps, so other
 * classes in this package read them directly by key.
 */
public class CassandraConstants {


	
	/**
	 * Keys starting with Db_ map to MBeans in the org.apache.cassandra.db domain: 49 entries over
	 * five types (Caches, CompactionManager, DynamicEndpointSnitch, IndexSummaries and
	 * StorageProxy). Being a HashMap, its iteration order does not follow the order of the put
	 * calls below. Values that share a name string are separate ObjectName instances, but
	 * ObjectName.equals treats them as equal because their canonical names match.
	 */
	static HashMap<String, ObjectName> databaseDetails = new HashMap<String, ObjectName>();;
    /**
     * Keys starting with internal_ map to org.apache.cassandra.internal MBeans: 15 types, each
     * with the same four attributes (ActiveCount, PendingTasks, TotalBlockedTasks and
     * CurrentlyBlockedTasks), so 60 entries in all.
     */
    static HashMap<String, ObjectName> internalDetails = new HashMap<String, ObjectName>();;
    /**
     * Keys starting with request_ map to org.apache.cassandra.request MBeans: five types with the
     * same four attributes each, so 20 entries.
     */
    static HashMap<String, ObjectName> requestDetails = new HashMap<String, ObjectName>();;
    

    
	static{
		
		// The ObjectName constructor declares the checked MalformedObjectNameException, which a
		// static initializer may not let escape, so every put sits inside this one try block. A
		// throw at any put skips every later put, including those for the other two maps, since
		// all three share this block. The JVM runs the block once, when the class is first
		// initialized, and threads that use the class after that see the maps as this block left
		// them.
		try{
		
		//Add Db keys
		databaseDetails.put("Db_Caches_KeyCacheHits", new ObjectName("org.apache.cassandra.db:type=Caches"));  
		databaseDetails.put("Db_Caches_RowCacheHits", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheRequests", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_RowCacheRequests", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheRecentHitRate", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_RowCacheSavePeriodInSeconds", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheSavePeriodInSeconds", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_CounterCacheSavePeriodInSeconds", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_RowCacheCapacityInMB", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheCapacityInMB", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_RowCacheSize", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_RowCacheEntries", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheSize", new ObjectName("org.apache.cassandra.db:type=Caches"));
		databaseDetails.put("Db_Caches_KeyCacheEntries", new ObjectName("org.apache.cassandra.db:type=Caches"));
		// CompactionManager group: eight keys on a single MBean, covering task counts, bytes
		// compacted and the core and maximum thread settings.
		databaseDetails.put("Db_CompactionManager_CompletedTasks", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_PendingTasks", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_TotalBytesCompacted", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_TotalCompactionsCompleted", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_CoreCompactorThreads", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_MaximumCompactorThreads", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_CoreValidationThreads", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		databaseDetails.put("Db_CompactionManager_MaximumValidatorThreads", new ObjectName("org.apache.cassandra.db:type=CompactionManager"));
		// The next three keys read the DynamicEndpointSnitch MBean, and the three after them read
		// IndexSummaries. Each key's middle part again matches the type in its name string.
		databaseDetails.put("Db_DynamicEndpointSnitch_Severity", new ObjectName("org.apache.cassandra.db:type=DynamicEndpointSnitch"));
		databaseDetails.put("Db_DynamicEndpointSnitch_UpdateInterval", new ObjectName("org.apache.cassandra.db:type=DynamicEndpointSnitch"));
		databaseDetails.put("Db_DynamicEndpointSnitch_ResetInterval", new ObjectName("org.apache.cassandra.db:type=DynamicEndpointSnitch"));
		databaseDetails.put("Db_IndexSummaries_AverageIndexInterval", new ObjectName("org.apache.cassandra.db:type=IndexSummaries"));
		databaseDetails.put("Db_IndexSummaries_MemoryPoolCapacityInMB", new ObjectName("org.apache.cassandra.db:type=IndexSummaries"));
		databaseDetails.put("Db_IndexSummaries_ResizeIntervalInMinutes", new ObjectName("org.apache.cassandra.db:type=IndexSummaries"));
		// StorageProxy supplies the largest Db_ group, 21 keys running to the end of that section.
		// They mix operation counts, latency totals and timeout settings. Units live only in the
		// attribute names, such as the Micros suffix; the map stores no unit separately.
		databaseDetails.put("Db_StorageProxy_CasContentionTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_CounterWriteRpcTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_HintsInProgress", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_NativeTransportMaxConcurrentConnections", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_RangeOperations", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_RangeRpcTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_ReadOperations", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_ReadRepairAttempted", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_ReadRepairRepairedBackground", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_ReadRepairRepairedBlocking", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_ReadRpcTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_RecentRangeLatencyMicros", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_RecentReadLatencyMicros", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_RpcTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_TotalHints", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_TotalReadLatencyMicros", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_TotalRangeLatencyMicros", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_TotalWriteLatencyMicros", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_TruncateRpcTimeout",  new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_WriteOperations", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
		databaseDetails.put("Db_StorageProxy_WriteRpcTimeout", new ObjectName("org.apache.cassandra.db:type=StorageProxy"));
        
		
		
		//Add internal keys
		
		internalDetails.put("internal_AntiEntropyStage_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=AntiEntropyStage"));
		// The internal_ section begins on the preceding line. Each stage or executor appears as a
		// block of four consecutive puts in the fixed order ActiveCount, PendingTasks,
		// TotalBlockedTasks, CurrentlyBlockedTasks. In every block all four keys share one name
		// string whose type equals the key's middle part.
		internalDetails.put("internal_AntiEntropyStage_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=AntiEntropyStage"));
		internalDetails.put("internal_AntiEntropyStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=AntiEntropyStage"));
		internalDetails.put("internal_AntiEntropyStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=AntiEntropyStage"));
		// Same four-attribute block for the next executor. Only the type changes between blocks:
		// in both the key and the name string.
		internalDetails.put("internal_CacheCleanupExecutor_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=CacheCleanupExecutor"));
		internalDetails.put("internal_CacheCleanupExecutor_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=CacheCleanupExecutor"));
		internalDetails.put("internal_CacheCleanupExecutor_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CacheCleanupExecutor"));
		internalDetails.put("internal_CacheCleanupExecutor_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CacheCleanupExecutor"));
		internalDetails.put("internal_CommitLogArchiver_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=CommitLogArchiver"));
		internalDetails.put("internal_CommitLogArchiver_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=CommitLogArchiver"));
		internalDetails.put("internal_CommitLogArchiver_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CommitLogArchiver"));
		internalDetails.put("internal_CommitLogArchiver_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CommitLogArchiver"));
		internalDetails.put("internal_CompactionExecutor_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=CompactionExecutor"));
		internalDetails.put("internal_CompactionExecutor_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=CompactionExecutor"));
		internalDetails.put("internal_CompactionExecutor_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CompactionExecutor"));
		internalDetails.put("internal_CompactionExecutor_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=CompactionExecutor"));
		internalDetails.put("internal_GossipStage_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=GossipStage"));
		internalDetails.put("internal_GossipStage_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=GossipStage"));
		internalDetails.put("internal_GossipStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=GossipStage"));
		internalDetails.put("internal_GossipStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=GossipStage"));
		internalDetails.put("internal_HintedHandoff_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=HintedHandoff"));
		internalDetails.put("internal_HintedHandoff_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=HintedHandoff"));
		internalDetails.put("internal_HintedHandoff_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=HintedHandoff"));
		internalDetails.put("internal_HintedHandoff_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=HintedHandoff"));
		internalDetails.put("internal_InternalResponseStage_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=InternalResponseStage"));
		internalDetails.put("internal_InternalResponseStage_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=InternalResponseStage"));
		internalDetails.put("internal_InternalResponseStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=InternalResponseStage"));
		internalDetails.put("internal_InternalResponseStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=InternalResponseStage"));
		internalDetails.put("internal_MemtableFlushWriter_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=MemtableFlushWriter"));
		internalDetails.put("internal_MemtableFlushWriter_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableFlushWriter"));
		internalDetails.put("internal_MemtableFlushWriter_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableFlushWriter"));
		internalDetails.put("internal_MemtableFlushWriter_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableFlushWriter"));
		internalDetails.put("internal_MemtablePostFlush_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=MemtablePostFlush"));
		internalDetails.put("internal_MemtablePostFlush_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=MemtablePostFlush"));
		internalDetails.put("internal_MemtablePostFlush_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtablePostFlush"));
		internalDetails.put("internal_MemtablePostFlush_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtablePostFlush"));
		internalDetails.put("internal_MemtableReclaimMemory_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=MemtableReclaimMemory"));
		internalDetails.put("internal_MemtableReclaimMemory_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableReclaimMemory"));
		internalDetails.put("internal_MemtableReclaimMemory_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableReclaimMemory"));
		internalDetails.put("internal_MemtableReclaimMemory_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MemtableReclaimMemory"));
		internalDetails.put("internal_MigrationStage_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=MigrationStage"));
		internalDetails.put("internal_MigrationStage_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=MigrationStage"));
		internalDetails.put("internal_MigrationStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MigrationStage"));
		internalDetails.put("internal_MigrationStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MigrationStage"));
		internalDetails.put("internal_MiscStage_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=MiscStage"));
		internalDetails.put("internal_MiscStage_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=MiscStage"));
		internalDetails.put("internal_MiscStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MiscStage"));
		internalDetails.put("internal_MiscStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=MiscStage"));
		internalDetails.put("internal_PendingRangeCalculator_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=PendingRangeCalculator"));
		internalDetails.put("internal_PendingRangeCalculator_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=PendingRangeCalculator"));
		internalDetails.put("internal_PendingRangeCalculator_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=PendingRangeCalculator"));
		internalDetails.put("internal_PendingRangeCalculator_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=PendingRangeCalculator"));
		internalDetails.put("internal_Sampler_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=Sampler"));
		internalDetails.put("internal_Sampler_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=Sampler"));
		internalDetails.put("internal_Sampler_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=Sampler"));
		internalDetails.put("internal_Sampler_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=Sampler"));
		internalDetails.put("internal_ValidationExecutor_ActiveCount",new ObjectName("org.apache.cassandra.internal:type=ValidationExecutor"));
		internalDetails.put("internal_ValidationExecutor_PendingTasks",new ObjectName("org.apache.cassandra.internal:type=ValidationExecutor"));
		internalDetails.put("internal_ValidationExecutor_TotalBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=ValidationExecutor"));
		internalDetails.put("internal_ValidationExecutor_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.internal:type=ValidationExecutor"));
		
		
		//Add request keys
		
		
		requestDetails.put("request_CounterMutationStage_ActiveCount",new ObjectName("org.apache.cassandra.request:type=CounterMutationStage"));
		// The request_ section starts on the preceding line and repeats the four-attribute pattern
		// with the org.apache.cassandra.request domain. Within each map the key prefix and the
		// domain in the name string agree, so moving a stage to another domain means changing the
		// map, the key prefix and the name string together.
		requestDetails.put("request_CounterMutationStage_PendingTasks",new ObjectName("org.apache.cassandra.request:type=CounterMutationStage"));
		requestDetails.put("request_CounterMutationStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.request:type=CounterMutationStage"));
		requestDetails.put("request_CounterMutationStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.request:type=CounterMutationStage"));
		requestDetails.put("request_MutationStage_ActiveCount",new ObjectName("org.apache.cassandra.request:type=MutationStage"));
		requestDetails.put("request_MutationStage_PendingTasks",new ObjectName("org.apache.cassandra.request:type=MutationStage"));
		requestDetails.put("request_MutationStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.request:type=MutationStage"));
		requestDetails.put("request_MutationStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.request:type=MutationStage"));
		requestDetails.put("request_ReadRepairStage_ActiveCount",new ObjectName("org.apache.cassandra.request:type=ReadRepairStage"));
		requestDetails.put("request_ReadRepairStage_PendingTasks",new ObjectName("org.apache.cassandra.request:type=ReadRepairStage"));
		requestDetails.put("request_ReadRepairStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.request:type=ReadRepairStage"));
		requestDetails.put("request_ReadRepairStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.request:type=ReadRepairStage"));
		requestDetails.put("request_ReadStage_ActiveCount",new ObjectName("org.apache.cassandra.request:type=ReadStage"));
		requestDetails.put("request_ReadStage_PendingTasks",new ObjectName("org.apache.cassandra.request:type=ReadStage"));
		requestDetails.put("request_ReadStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.request:type=ReadStage"));
		requestDetails.put("request_ReadStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.request:type=ReadStage"));
		requestDetails.put("request_RequestResponseStage_ActiveCount",new ObjectName("org.apache.cassandra.request:type=RequestResponseStage"));
		requestDetails.put("request_RequestResponseStage_PendingTasks",new ObjectName("org.apache.cassandra.request:type=RequestResponseStage"));
		requestDetails.put("request_RequestResponseStage_TotalBlockedTasks",new ObjectName("org.apache.cassandra.request:type=RequestResponseStage"));
		// Last put of the block. Reaching the end of it means all 129 entries are in place: 49
		// Db_, 60 internal_ and 20 request_.
		requestDetails.put("request_RequestResponseStage_CurrentlyBlockedTasks",new ObjectName("org.apache.cassandra.request:type=RequestResponseStage"));		
        		
	}catch(Exception e){
			// Catching Exception keeps class initialization from failing, so callers get partly
			// filled maps instead of an ExceptionInInitializerError. Only the exception message
			// goes to EUMLog; the full stack trace is printed by the next line.
			EUMLog.log("Cassandra Constants : Error in Cassandra Count Constants Message = "+e.getMessage());
			// printStackTrace writes to standard error, not through EUMLog, so the trace appears
			// wherever the process's stderr is sent.
			e.printStackTrace();
		}
        
		
	}
	
	
}

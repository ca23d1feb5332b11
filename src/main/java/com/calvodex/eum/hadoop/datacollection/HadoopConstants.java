/*
 * A shared table of strings for the Hadoop collectors. Each MBean object name pairs with an
 * attribute array that a collector reads from that bean, in separate 1.x and v2 sets, and each
 * getter returns the header row of one node table. For example, the V2 REST collector reads
 * NameNodeInfo with v2_dfs_stat_attrs and uses getV2DataNodeAttributes as the first row of its
 * DataNode table, so every row it builds must have as many cells as that header.
 */
package com.calvodex.eum.hadoop.datacollection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MBean names and attribute lists the Hadoop collectors read, over JMX and from the REST "/jmx"
 * servlet (whose "name" field carries the same MBean names). Table headers for the node tables.
 */
public class HadoopConstants {

	public static final String jmx_url = "/jmx";

	// NameNode
	public static final String mbean_dfs_stat_oname = "Hadoop:service=NameNode,name=NameNodeInfo";
	public static final String mbean_blocks_stat_oname = "Hadoop:service=NameNode,name=FSNamesystemMetrics";
	public static final String mbean_v2_blocks_stat_oname = "Hadoop:service=NameNode,name=FSNamesystem";
	/**
	 * The V2 REST collector reads this bean with v2_dn_stats_attrs, the DataNode counts, while
	 * nn_fsstate_attrs lists other attributes of the same bean.
	 */
	public static final String mbean_nnfsstate_oname = "Hadoop:service=NameNode,name=FSNamesystemState";
	public static final String mbean_nnjvm_stat_oname = "Hadoop:service=NameNode,name=JvmMetrics";
	public static final String mbean_nnos_stat_oname = "java.lang:type=OperatingSystem";

	// JobTracker (1.x) and ResourceManager (2.x)
	public static final String mbean_jtnode_stat_oname = "Hadoop:service=JobTracker,name=JobTrackerInfo";
	public static final String mbean_job_stat_oname = "Hadoop:service=JobTracker,name=JobTrackerMetrics";
	public static final String mbean_nm_stat_oname = "Hadoop:service=ResourceManager,name=ClusterMetrics";
	public static final String mbean_rm_stat_oname = "Hadoop:service=ResourceManager,name=RMNMInfo";

	public static final String[] dfs_stat_attrs = { "Version", "Total", "Used", "Free", "NonDfsUsedSpace", "PercentUsed", "PercentRemaining", "Threads" };
	/**
	 * Same as dfs_stat_attrs without Threads, plus LiveNodes and DeadNodes. Those two values are
	 * JSON objects keyed by host, and the V2 REST collector turns them into table rows instead of
	 * root attributes.
	 */
	public static final String[] v2_dfs_stat_attrs = { "Version", "Total", "Used", "Free", "NonDfsUsedSpace", "PercentUsed", "PercentRemaining", "LiveNodes", "DeadNodes" };
	public static final String[] blocks_stat_attrs = { "BlocksTotal", "CorruptBlocks", "ExcessBlocks", "MissingBlocks", "PendingReplicationBlocks", "UnderReplicatedBlocks", "FilesTotal" };
	/**
	 * The 2.x FSNamesystem bean also carries the capacity and load figures that the 1.x set reads
	 * from FSNamesystemState through nn_fsstate_attrs.
	 */
	public static final String[] v2_block_stat_attrs = { "BlocksTotal", "CorruptBlocks", "ExcessBlocks", "MissingBlocks", "PendingReplicationBlocks", "UnderReplicatedBlocks", "FilesTotal", "CapacityTotal", "CapacityUsed", "CapacityRemaining", "TotalLoad" };
	public static final String[] nn_fsstate_attrs = { "CapacityTotal", "CapacityUsed", "CapacityRemaining", "TotalLoad", "FSState" };
	public static final String[] v2_dn_stats_attrs = { "NumLiveDataNodes", "NumDeadDataNodes", "NumDecomLiveDataNodes", "NumDecomDeadDataNodes", "NumDecommissioningDataNodes", "NumStaleDataNodes" };
	public static final String[] nn_jvm_stat_attrs = { "MemHeapUsedM", "MemHeapCommittedM", "MemNonHeapUsedM", "ThreadsRunnable", "ThreadsBlocked", "ThreadsWaiting", "GcCount", "GcTimeMillis" };
	public static final String[] nn_os_stat_attrs = { "OpenFileDescriptorCount", "MaxFileDescriptorCount", "FreePhysicalMemorySize", "TotalPhysicalMemorySize", "AvailableProcessors" };
	public static final String[] jtnode_stat_attrs = { "Hostname", "Version", "ThreadCount", "SummaryJson" };
	public static final String[] job_stat_attrs = { "jobs_submitted", "jobs_completed", "jobs_failed", "jobs_killed", "jobs_running", "maps_launched", "maps_completed", "reduces_launched", "reduces_completed" };
	public static final String[] nm_stat_attrs = { "NumActiveNMs", "NumDecommissionedNMs", "NumLostNMs", "NumUnhealthyNMs", "NumRebootedNMs" };
	/**
	 * LiveNodeManagers holds a JSON array in string form, and the V2 REST collector reads it
	 * directly from the bean.
	 */
	public static final String[] rm_stat_attrs = { "LiveNodeManagers" };

	/**
	 * Each getter builds a new list on every call, so a caller may change the returned header
	 * without affecting later calls; the first entry names the host column.
	 */
	public static ArrayList<String> getDataNodeAttributes() {
		return new ArrayList<String>(Arrays.asList("DataNode", "Status", "UsedSpace"));
	}

	public static ArrayList<String> getTaskTrackerlist() {
		return new ArrayList<String>(Arrays.asList("TaskTracker", "Status", "Health", "Failures"));
	}

	public static ArrayList<String> getQueueArrtibutes() {
		return new ArrayList<String>(Arrays.asList("Queue", "State", "Info"));
	}

	/**
	 * Six columns: host, status and four space figures; dead DataNode rows are padded with four
	 * blanks to keep this width.
	 */
	public static ArrayList<String> getV2DataNodeAttributes() {
		return new ArrayList<String>(Arrays.asList("DataNode", "Status", "Capacity", "NonDfsUsedSpace", "UsedSpace", "Remaining"));
	}

	/**
	 * Five columns, matched both by NodeManager rows and by the Dead rows added for DataNodes that
	 * no NodeManager reported.
	 */
	public static ArrayList<String> getV2NodeManagerAttributes() {
		return new ArrayList<String>(Arrays.asList("NodeManager", "Rack", "State", "Version", "MemoryUsedPercent"));
	}
}

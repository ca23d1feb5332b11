/*
 * Holds the JMX ObjectNames of the JVM platform MXBeans and the resin-domain MBeans, with string
 * arrays of attribute names and type tags (STRING, INT, LONG, BOOLEAN) for each group of metrics.
 * The ObjectName fields start as null, and the static initializer fills them when the class is
 * first loaded. Where a name array and a type array have the same length, entry i of one describes
 * entry i of the other, so the two must be edited together.
 */
package com.calvodex.eum.resin.datacollection;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ResinASConstants {

	/**
	 * These fields are mutable and not final, and each stays null if the static initializer stops
	 * before it reaches that field's assignment.
	 */
	public static ObjectName mbean_RT_ONAME = null;
	public static ObjectName mbean_OS_ONAME = null;
	public static ObjectName mbean_CL_ONAME = null;
	public static ObjectName mbean_THREAD_ONAME = null;
	public static ObjectName mbean_RESIN_THREAD_ONAME = null;
	public static ObjectName mbean_RESIN_MEMORY_ONAME = null;
	public static ObjectName mbean_RESIN_TRANSACTION_ONAME = null;
	public static ObjectName mbean_RESIN_CONNECTIONPOOL_ONAME = null;
	public static ObjectName mbean_JVM_MEMORY = null;
	public static ObjectName mbean_RESIN_ONAME = null;
	/**
	 * Paired by index with CONNECTION_ATTRSTYPES: index 0, Name, is STRING, and index 4,
	 * ConnectionFailCountTotal, is LONG, while the other counts are INT.
	 */
	public static final String CONNECTION_ATTRS[] = {"Name","ConnectionActiveCount","ConnectionIdleCount","ConnectionCount","ConnectionFailCountTotal","MaxConnections"};
	public static final String CONNECTION_ATTRSTYPES[] = {"STRING","INT","INT","INT","LONG","INT"};
	//Resin Memory Attributes
	public static final String MEMORY_ATTRS[] = {"HeapMemoryUsage","NonHeapMemoryUsage"};
	/**
	 * Holds four LONG tags, the same count as each Committed/Free/Max/Used array below.
	 */
	public static final String HEAPNONHEAP_MEMORY_ATTRSTYPES[] = {"LONG","LONG","LONG","LONG"};
	public static final String EDEN_MEMORY_ATTR[] ={"EdenCommitted","EdenFree","EdenMax","EdenUsed"};
	public static final String SURVIVOR_MEMORY_ATTR[] ={"SurvivorCommitted","SurvivorFree","SurvivorMax","SurvivorUsed"};
	public static final String TENURED_MEMORY_ATTR[] ={"TenuredCommitted","TenuredFree","TenuredMax","TenuredUsed"};
	public static final String CODECACHE_MEMORY_ATTR[] ={"CodeCacheCommitted","CodeCacheFree","CodeCacheMax","CodeCacheUsed"};
	public static final String PERMGEN_MEMORY_ATTR[] ={"PermGenCommitted","PermGenFree","PermGenMax","PermGenUsed"};
	//Resin JTA Attributes
	public static final String TRANSACTIONMANAGER_ATTR[] = {"CommitCountTotal","CommitResourceFailCountTotal","RollbackCountTotal","TransactionCount"};
	/**
	 * Matches TRANSACTIONMANAGER_ATTR by index; only TransactionCount, at index 3, is INT.
	 */
	public static final String TRANSACTIONMANAGER_ATTRTYPES[] = {"LONG","LONG","LONG","INT"};
	//Resin Session Attributes
	public static final String SESSION_ATTR[] = {"SessionActiveCount","SessionMax","SessionInvalidateCountTotal"};
	//Resin WebApps Attributes
	public static final String WEBAPPS_ATTR[] = {"RequestCount","RequestReadBytesTotal","RequestWriteBytesTotal","State","Status500CountTotal"};
	/**
	 * Joins SESSION_ATTR and WEBAPPS_ATTR in that order, so its eight names line up with the eight
	 * tags of WEBAPPS_ATTRTYPES; index 6, State, is the only STRING.
	 */
	public static final String WEBAPPS_SESSION_ATTR[] = {"SessionActiveCount","SessionMax","SessionInvalidateCountTotal","RequestCount","RequestReadBytesTotal","RequestWriteBytesTotal","State","Status500CountTotal"};
	public static final String WEBAPPS_ATTRTYPES[] = {"LONG","INT","LONG","INT","LONG","LONG","STRING","LONG"};
	//Resin Thread Attributes
	public static final String THREAD_ATTR[] = {"ThreadActiveCount","ThreadCount","ThreadIdleCount","ThreadWaitCount","ThreadMax"};
	/**
	 * Same as THREAD_ATTR without ThreadCount; its four names pair with the four INT tags below.
	 */
	public static final String THREADSUMMARY_ATTR[] = {"ThreadActiveCount","ThreadIdleCount","ThreadWaitCount","ThreadMax"};
	public static final String THREADSUMMARY_ATTRTYPES[] = {"INT","INT","INT","INT"};
	/**
	 * Only TotalStartedThreadCount, at index 1, is tagged LONG.
	 */
	public static final String JVMTHREAD_ATTR[] = {"ThreadCount","TotalStartedThreadCount","PeakThreadCount","DaemonThreadCount"};
	public static final String JVMTHREAD_ATTRTYPES[] = {"INT","LONG","INT","INT"};
	//ClassLoader Attributes
	public static final String CLASSLOADER_ATTR[] = {"LoadedClassCount","UnloadedClassCount"};
	public static final String CLASSLOADER_ATTRTYPES[] = {"INT","LONG"};
	//GarbageCollector Attributes
	public static final String GARBAGECOLLECTOR_ATTR[] = {"Name","CollectionTime","CollectionCount","Valid"};
	/**
	 * Index 3, Valid, is the only BOOLEAN, and index 0, Name, the only STRING.
	 */
	public static final String GARBAGECOLLECTOR_ATTRTYPES[] = {"STRING","LONG","LONG","BOOLEAN"};
	//Runtime Attributes
	public static final String RUNTIME_ATTR[] = {"VmName","VmVendor","VmVersion","Uptime","BootClassPath","ClassPath","LibraryPath","Name","StartTime","SpecVersion"};
	/**
	 * Same as RUNTIME_ATTR without Uptime and StartTime, which leaves eight names that all pair
	 * with STRING tags.
	 */
	public static final String RUNTIMESUMMARY_ATTR[] = {"VmName","VmVendor","VmVersion","BootClassPath","ClassPath","LibraryPath","Name","SpecVersion"};
	public static final String RUNTIMESUMMARY_ATTRTYPES[] = {"STRING","STRING","STRING","STRING","STRING","STRING","STRING","STRING"};
	//OperatingSystem Attributes
	public static final String OS_ATTR[] = {"FreePhysicalMemorySize","ProcessCpuTime","AvailableProcessors","Version","Name"}; 
	/**
	 * Same as OS_ATTR without Name; in OSSUMMARY_ATTRTYPES, AvailableProcessors is INT and Version
	 * is STRING.
	 */
	public static final String OSSUMMARY_ATTR[] = {"FreePhysicalMemorySize","ProcessCpuTime","AvailableProcessors","Version"};
	public static final String OSSUMMARY_ATTRTYPES[] = {"LONG","LONG","INT","STRING"};
	//Resin Server Attributes
	public static final String RESIN_SERVER_ATTR[] = {"RuntimeMemory","RuntimeMemoryFree","RequestCountTotal","RequestReadBytesTotal","RequestWriteBytesTotal","State"};
	/**
	 * Same as RESIN_SERVER_ATTR without State; its five names match the five LONG tags of
	 * RESIN_SERVER_ATTRTYPES.
	 */
	public static final String RESIN_SERVER_NUMERIC_ATTR[] = {"RuntimeMemory","RuntimeMemoryFree","RequestCountTotal","RequestReadBytesTotal","RequestWriteBytesTotal"};
	public static final String RESIN_SERVER_ATTRTYPES[] = {"LONG","LONG","LONG","LONG","LONG"};
	
	static {
		// The assignments run in order, so a MalformedObjectNameException from one constructor
		// leaves that field and every later field null.
		try {
			mbean_RT_ONAME = new ObjectName(
					"java.lang:type=Runtime");
			mbean_OS_ONAME = new ObjectName("java.lang:type=OperatingSystem");
			mbean_CL_ONAME = new ObjectName("java.lang:type=ClassLoading");
			mbean_THREAD_ONAME = new ObjectName("java.lang:type=Threading");
			mbean_RESIN_THREAD_ONAME = new ObjectName("resin:type=ThreadPool");
			mbean_RESIN_MEMORY_ONAME = new ObjectName("resin:type=Memory");
			mbean_RESIN_TRANSACTION_ONAME = new ObjectName("resin:type=TransactionManager");
			mbean_JVM_MEMORY = new ObjectName("java.lang:type=Memory");
			mbean_RESIN_CONNECTIONPOOL_ONAME = new ObjectName("resin:type=ConnectionPool");
			mbean_RESIN_ONAME = new ObjectName("resin:type=Server");
		} catch (MalformedObjectNameException e) {
			// The error is only printed, so class loading still succeeds and callers see null
			// names instead of an exception; the NullPointerException branch, which ObjectName
			// raises for a null name, is handled the same way.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

}

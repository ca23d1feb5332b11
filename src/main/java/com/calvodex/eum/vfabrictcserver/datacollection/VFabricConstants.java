/*
 * Holds the JMX query patterns, attribute lists and column headings for a set of metric tables,
 * plus a few fixed MBean names built when the class loads. Each table group pairs an *_OBJECT_NAME
 * pattern, an *_ATTR list of attribute names to read, a *_CONTEXT key and a *_DISPLAY_NAMES header
 * row whose first entry labels the row. A header row can be longer than its attribute list,
 * leaving room for columns computed from the raw values, so the two arrays must be indexed
 * separately. The heap and non-heap groups carry only a table name and headings.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class VFabricConstants {
	/**
	 * Filled by the static block below and not final, so each stays null until class
	 * initialization has run and any code can reassign it.
	 */
	public static ObjectName os_oname = null;
	public static ObjectName mem_oname = null;
	public static ObjectName thread_oname = null;
	public static ObjectName server_oname = null;
	public static ObjectName rt_oname = null;
	/**
	 * Two raw attributes against four headings: one label column, one column per attribute, and
	 * one ratio column with no attribute of its own.
	 */
	public static final String[] CACHE_ATTR = {
			
			"accessCount","hitsCount"
			};
			/**
			 * The trailing ,* makes this a JMX pattern that matches every MBean in the domain
			 * whose type key is Cache, whatever other keys it carries, so one query can return
			 * several beans.
			 */
			public static final String CACHE_OBJECT_NAME = "Catalina:type=Cache,*";
			public static final String CACHE_TABLE_NAME = "Cache Details";
			public static final String CACHE_CONTEXT = "context";
			public static final String[] CACHE_DISPLAY_NAMES = { 
			"Cache",
			"Access Count",
			"Hits Count", 
			"Cache Hit Ratio" };

			public static final String[] MANAGER_ATTR = {	
			"activeSessions","sessionCreateRate","processingTime"
			};
			public static final String MANAGER_OBJECT_NAME = "Catalina:type=Manager,*";
			public static final String MANAGER_TABLE_NAME = "Web Modules";
			public static final String MANAGER_CONTEXT = "context";
			public static final String[] MANAGER_DISPLAY_NAMES = { 
			"Context",
			"Active Sessions",
			"Session Create Rate",
			"ResponseTime" };
			
			/**
			 * Six headings for two attributes: after the label and the two raw values come Count
			 * Diff, Time Diff and Average GC Time, which have no attribute here and must be
			 * computed by whoever fills the table.
			 */
			public static final String[] GC_ATTR = {
			"CollectionCount", "CollectionTime"
			};
			/**
			 * Matches platform MBeans in the standard java.lang domain rather than the Catalina
			 * one, one per collector the JVM exposes.
			 */
			public static final String GC_OBJECT_NAME = "java.lang:type=GarbageCollector,*";
			public static final String GC_TABLE_NAME = "Garbage Collector";
			public static final String GC_CONTEXT = "name";
			public static final String[] GC_DISPLAY_NAMES = { 
			"Name",
			"Collection Count",
			"Collection Time",
			"Count Diff",
			"Time Diff",
			"Average GC Time"
			};
			public static final String[] EXECUTOR_ATTR = {
			"activeCount", "maxThreads", "poolSize","queueSize"
			};
			public static final String EXECUTOR_OBJECT_NAME = "Catalina:type=Executor,*";
			public static final String EXECUTOR_TABLE_NAME = "Executor Details";
			public static final String EXECUTOR_CONTEXT = "name";
			public static final String[] EXECUTOR_DISPLAY_NAMES = { 
			"Name",
			"Active Count",
			"Max Threads",
			"Pool Size",
			"Queue Size"
			};
			public static final String[] GRP_ATTR = {
			"bytesReceived", "bytesSent", "errorCount","processingTime","requestCount"
			};
			
			public static final String GRP_OBJECT_NAME = "Catalina:type=GlobalRequestProcessor,*";
			public static final String GRP_TABLE_NAME = "Global Request Processor";
			public static final String GRP_CONTEXT = "name";
			public static final String[] GRP_DISPLAY_NAMES = { 
			"Name",
			"Bytes Received",
			"Bytes Received Per Second"
			};
			public static final String[] THREADPOOL_ATTR = {
			  "currentThreadCount", "currentThreadsBusy"
			};
			
			public static final String THREADPOOL_OBJECT_NAME = "Catalina:type=ThreadPool,*";
			public static final String THREADPOOL_TABLE_NAME = "Throughput";
			public static final String THREADPOOL_CONTEXT = "name";
			public static final String[] THREADPOOL_DISPLAY_NAMES = { 
			"Name",
			"Bytes Received",
			"Bytes Sent",
			"Error",
			"Time",
			"Request",
			"Bytes Received Per Second",
			"Bytes Sent Per Second",		
			"Error Count",
			"Processing Time",
			"Request Count",
			"Current Thread Count",
			"Current Threads Busy"
			};
			
			
			/**
			 * Nine attribute names with hyphens and parentheses, used exactly as written; the
			 * headings below add a label and one failed-execution ratio per operation, giving 1 +
			 * 9 + 3 = 13 entries.
			 */
			public static final String[] APPCONTEXT_ATTR = {
			"GetBean-AverageExecutionTime(ms)", "GetBean-Executions", "GetBean-FailedExecutions","GetBeansOfType-AverageExecutionTime(ms)","GetBeansOfType-Executions","GetBeansOfType-FailedExecutions",
			"GetBeanNamesForType-AverageExecutionTime(ms)", "GetBeanNamesForType-Executions", "GetBeanNamesForType-FailedExecutions",
			};
			
			public static final String APPCONTEXT_OBJECT_NAME = "spring.application:type=ApplicationContext,*";
			public static final String APPCONTEXT_TABLE_NAME = "Application Context";
			/**
			 * Unlike the single-string context keys above, this holds two entries.
			 */
			public static final String[] APPCONTEXT_CONTEXT = {
			"name","spring.application:application"
			};
			public static final String[] APPCONTEXT_DISPLAY_NAMES = { 
			"Application",
			"Get Bean Average Execution Time",
			"Get Bean Executions",
			"Get Bean Failed Executions",
			"Get Bean Failed Execution Ratio",
			"Get Bean Of Type Average Execution Time",
			"Get Bean Of Type Executions",
			"Get Bean Of Type Failed Executions",
			"Get Bean Of Type Failed Execution Ratio",
			"Get Bean Names For Type Average Execution Time",
			"Get Bean Names For Type Executions",
			"Get Bean Names For Type Failed Executions",
			"Get Bean Names For Type Failed Execution Ratio",
			};
			
			public static final String[] BEANFACTORY_ATTR = {
			"AverageElapsedTimePerPrototypeBeanCreation(ms)","AverageElapsedTimePerSingletonBeanCreation(ms)","PrototypeBeansCreated","SingletonBeansCreated",
			};		

			public static final String BEANFACTORY_OBJECT_NAME = "spring.application:type=BeanFactory,*";
			public static final String BEANFACTORY_TABLE_NAME = "Bean Factory";
			public static final String[] BEAN_FACTORY_CONTEXT = {
			"name","spring.application:application"
			};
			public static final String[] BEANFACTORY_DISPLAY_NAMES = { 
			"Application",
			"Average Elapsed Time Per Prototype Bean Creation(ms)",
			"Average Elapsed Time Per Singleton Bean Creation(ms)",
			"Prototype Beans Created",
			"Singleton Beans Created",
			};
				
			public static final String[] TRANSMANAGER_ATTR = {
			 "CommitsPerSecond","FailedCommits","FailedResumes","FailedRollbacks","FailedSuspends","ResumesPerSecond","RollbacksPerSecond","SuspendsPerSecond",
			};
			
			/**
			 * Besides the type key this pattern fixes name=transactionManager, so beans registered
			 * under any other name do not match.
			 */
			public static final String TRANSMANAGER_OBJECT_NAME ="spring.application:type=PlatformTransactionManager,name=transactionManager,*";
			public static final String TRANSMANAGER_TABLE_NAME = "Transaction Manager";
			public static final String TRANSMANAGER_CONTEXT_NAME = "application";

			public static final String[] TRANSMANAGER_DISPLAY_NAMES = { 
			"Application",
			"Commits Per Second",
			"Failed Commits",
			"Failed Resumes",
			"Failed Rollbacks",
			"Failed Suspends",
			"Resumes Per Second",
			"Rollbacks Per Second",
			"Suspends Per Second",
			};
			
			
			/**
			 * No attribute list or object name goes with this group or the non-heap one; only the
			 * table title and six headings.
			 */
			public static final String HEAPMEMORY_TABLE_NAME = "Heap Memory";
			public static final String[] HEAPMEMORY_DISPLAY_NAMES = { 
			"Attribute",
			"Max Value",
			"Committed",
			"Initial",
			"Used",
			"Percentage",
			};			
			public static final String NONHEAPMEMORY_TABLE_NAME = "Non Heap Memory";
			public static final String[] NONHEAPMEMORY_DISPLAY_NAMES = { 
			"Attribute",
			"Max Value",
			"Committed",
			"Initial",
			"Used",
			"Percentage",
			};
			
	static{
		// The five names are parsed in order inside one try; if one throws, the catch does
		// nothing, and that field and every later one stay null.
		try{		
		os_oname = new ObjectName("java.lang:type=OperatingSystem");
		mem_oname = new ObjectName("java.lang:type=Memory");
		thread_oname = new ObjectName("java.lang:type=Threading");
		server_oname = new ObjectName("Catalina:type=Server");
		rt_oname = new ObjectName("java.lang:type=Runtime");
		}catch(MalformedObjectNameException e){			
		}
	}

}

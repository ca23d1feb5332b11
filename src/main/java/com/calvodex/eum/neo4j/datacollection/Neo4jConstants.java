/*
 * Fixed Cypher queries and JMX attribute and metric name tables, all built in static initializers.
 * The metric maps are LinkedHashMaps built by map from alternating key and value arguments, so
 * their key order is the order written. header concatenates the keys of several maps after fixed
 * leading columns to produce the DATABASE_DETAILS column list.
 */
package com.calvodex.eum.neo4j.datacollection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queries, JMX attribute names and metric names read by Neo4jEUMDataCollector. In the metric maps the key
 * is the metric name appended to the bean prefix and also the Cypher alias, the value the JMX attribute.
 */
public class Neo4jConstants {

	/**
	 * Returns one row per distinct database in a column named name.
	 */
	public static final String databaseNames = "SHOW DATABASES YIELD name RETURN DISTINCT name";
	/**
	 * The version 4 and version 5 queries alias their result to name, so a caller can read the
	 * same column whichever one it ran.
	 */
	public static final String boltQueryforVersion4 = "CALL dbms.listConfig('dbms.connector.bolt.advertised_address') YIELD value RETURN value AS name";
	public static final String boltQueryforVersion5 = "SHOW SETTINGS 'server.bolt.advertised_address' YIELD value RETURN value AS name";
	public static final String modeforVersion4 = "CALL dbms.listConfig('dbms.mode') YIELD value RETURN value AS name";
	/**
	 * Also aliased to name, like the other queries, but it returns a count rather than a setting
	 * value.
	 */
	public static final String modeforVersion5 = "SHOW SERVERS YIELD serverId RETURN count(serverId) AS name";

	/**
	 * Attribute names read from the operating system, threading and runtime beans, used as plain
	 * lists.
	 */
	public static final String[] operatingSystem = {"AvailableProcessors", "SystemLoadAverage", "ProcessCpuLoad", "SystemCpuLoad",
			"FreePhysicalMemorySize", "TotalPhysicalMemorySize", "FreeSwapSpaceSize", "TotalSwapSpaceSize", "OpenFileDescriptorCount",
			"MaxFileDescriptorCount"};
	public static final String[] threading = {"ThreadCount", "PeakThreadCount", "DaemonThreadCount", "TotalStartedThreadCount"};
	public static final String[] runTime = {"Uptime", "StartTime", "VmName", "VmVendor", "VmVersion"};
	/**
	 * Fields of a memory usage value, read for each bean attribute in memories.
	 */
	public static final String[] data = {"init", "committed", "used", "max"};
	public static final String[] memories = {"HeapMemoryUsage", "NonHeapMemoryUsage"};

	/**
	 * Each key becomes a metric name and column, and each value is the JMX attribute holding the
	 * number, here either Count or Value.
	 */
	public static final Map<String, String> pageCache = map("bytes_read", "Count", "bytes_written", "Count", "eviction_exceptions", "Count",
			"evictions", "Count", "page_faults", "Count", "flushes", "Count", "hit_ratio", "Value", "hits", "Count", "pins", "Count",
			"unpins", "Count", "usage_ratio", "Value");
	public static final Map<String, String> bolt = map("connections_opened", "Count", "connections_closed", "Count",
			"connections_running", "Value", "connections_idle", "Value", "messages_received", "Count", "messages_started", "Count",
			"messages_done", "Count", "messages_failed", "Count");
	public static final Map<String, String> garbageCollection = map("g1_young_generation", "Count", "g1_old_generation", "Count");
	public static final Map<String, String> raft = map("append_index", "Value", "commit_index", "Value", "term", "Value",
			"is_leader", "Value", "in_flight_cache_hits", "Count", "in_flight_cache_misses", "Count");
	public static final Map<String, String> discovery = map("members_actual", "Value", "members_expected", "Value",
			"converged", "Value");
	public static final Map<String, String> primitives = map("node", "Value", "property", "Value", "relationship", "Value",
			"relationship_type", "Value");
	public static final Map<String, String> storeSize = map("total", "Value", "database", "Value");
	public static final Map<String, String> transactionLog = map("rotation_events", "Count", "appended_bytes", "Count",
			"rotation_total_time", "Count");
	public static final Map<String, String> transaction = map("started", "Count", "committed", "Count", "rollbacks", "Count",
			"active", "Value", "peak_concurrent", "Count", "terminated", "Count");
	public static final Map<String, String> checkpoint = map("events", "Count", "total_time", "Count", "duration", "Value");
	/**
	 * The only entry that reads the Mean attribute.
	 */
	public static final Map<String, String> queryExecution = map("millis", "Mean");

	/**
	 * The maps must be declared above this line, because static fields initialize in text order
	 * and a map declared below would still be null when header reads its keys. The result has 29
	 * columns: 4 fixed names, then 4+2+3+6+3+1+6 metric keys in the order listed.
	 */
	public static final String[] DATABASE_DETAILS = header(new String[] {"name", "role", "access", "currentStatus"}, primitives,
			storeSize, transactionLog, transaction, checkpoint, queryExecution, raft);
	/**
	 * Holds members_actual, members_expected and converged, in insertion order.
	 */
	public static final String[] DISCOVERY_DATABASES = discovery.keySet().toArray(new String[0]);

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key. A repeated key keeps its first position but takes the later value.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/**
	 * Allowed because the method is static; it silences the generic varargs warning for
	 * Map<String, String>.
	 */
	@SafeVarargs
	private static String[] header(String[] first, Map<String, String>... maps) {
		// Copied into an ArrayList because Arrays.asList is fixed-size and addAll on it would
		// throw UnsupportedOperationException.
		java.util.List<String> h = new java.util.ArrayList<>(java.util.Arrays.asList(first));
		for (Map<String, String> m : maps) {
			h.addAll(m.keySet());
		}
		return h.toArray(new String[0]);
	}
}

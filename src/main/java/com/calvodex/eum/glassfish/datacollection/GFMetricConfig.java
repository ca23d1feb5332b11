/*
 * Holds fixed JMX ObjectName patterns, each with an immutable map from MBean attribute name to a
 * qualifier string, plus shared attribute names and node labels. Most queries sit directly above
 * the map of attributes for the same MBean type; THREAD_QUERY has no map. The class cannot be
 * instantiated, and every member is static final and set when the class initializes.
 */
package com.calvodex.eum.glassfish.datacollection;

import java.util.Map;

public final class GFMetricConfig {

    /**
     * Private constructor together with the final class keeps this a constants holder that cannot
     * be instantiated or subclassed.
     */
    private GFMetricConfig() {
    }

    /**
     * NAME_ATTR equals the "Name" key in several maps below, but those maps repeat the literal, so
     * changing one does not change the others.
     */
    public static final String NAME_ATTR = "Name";
    public static final String AVAILABILITY_ATTR = "Availability";
    public static final String HEALTH_ATTR = "Health";

    /**
     * These are the qualifier values stored in the metric maps; REQUEST_STATUS_METRICS also uses
     * two literal qualifiers, "totalTime" and "maxTime".
     */
    public static final String COUNT = "count";
    public static final String CURRENT = "current";
    public static final String PLAIN = "";

    /**
     * Node labels are not referenced anywhere inside this class.
     */
    public static final String WEBAPP_NODE = "Webapp Monitoring";
    public static final String JSP_NODE = "JSP";
    public static final String JDBC_NODE = "JDBC Pool Monitoring";
    public static final String REQUEST_NODE = "request";
    public static final String JMS_CONN_FACTORY_NODE = "JMS Connection Factory";
    public static final String THREAD_POOL_NODE = "Threadpool";
    public static final String GC_NODE = "Garbage collector";
    public static final String FILE_CACHE_NODE = "File Cache";
    public static final String KEEP_ALIVE_NODE = "keepalive";
    public static final String NETWORK_CONNECTION_QUEUE_NODE = "networkconnectionqueue";

    /**
     * The trailing ",*" makes this an ObjectName pattern that matches any further key properties,
     * so it can select several MBeans of the same type.
     */
    public static final String MEMORY_QUERY = "amx:type=memory-mon,*";

    /**
     * Map.of rejects null and duplicate keys while the class initializes, which surfaces as
     * ExceptionInInitializerError on first use. Its iteration order is unspecified, so nothing
     * should rely on the order of entries.
     */
    public static final Map<String, String> MEMORY_METRICS = Map.of(
            "maxheapsize-count", COUNT,
            "maxnonheapsize-count", COUNT,
            "usedheapsize-count", COUNT,
            "usednonheapsize-count", COUNT
    );

    public static final String THREAD_POOL_QUERY = "amx:type=thread-pool-mon,*";

    /**
     * Unlike the memory map, this one also pulls the "Name" attribute, with the PLAIN qualifier.
     */
    public static final Map<String, String> THREAD_POOL_METRICS = Map.of(
            "corethreads", COUNT,
            "currentthreadcount", COUNT,
            "currentthreadsbusy", COUNT,
            "maxthreads", COUNT,
            "totalexecutedtasks", COUNT,
            "Name", PLAIN
    );

    /**
     * Both attributes here use PLAIN, not COUNT or CURRENT.
     */
    public static final String SYSTEM_QUERY = "amx:type=domain-root,*";

    public static final Map<String, String> SYSTEM_METRICS = Map.of(
            "ApplicationServerFullVersion", PLAIN,
            "UptimeMillis", PLAIN
    );

    public static final String CLASSLOADING_QUERY = "amx:type=class-loading-system-mon,*";

    public static final Map<String, String> CLASSLOADING_METRICS = Map.of(
            "loadedclass-count", COUNT,
            "unloadedclass-count", COUNT
    );

    public static final String DEPLOYMENT_STATUS_QUERY = "amx:type=deployment-mon,*";

    public static final Map<String, String> DEPLOYMENT_STATUS_METRICS = Map.of(
            "activeapplicationsdeployedcount", CURRENT
    );

    public static final String REQUEST_STATUS_QUERY = "amx:type=request-mon,*";

    /**
     * Map.ofEntries is needed because the Map.of overloads stop at ten pairs and this map has
     * twenty-one entries.
     */
    public static final Map<String, String> REQUEST_STATUS_METRICS = Map.ofEntries(
            Map.entry("countrequests", COUNT),
            Map.entry("errorcount", COUNT),
            Map.entry("processingtime", "totalTime"),
            Map.entry("maxtime", "maxTime"),
            Map.entry("countbytesreceived", COUNT),
            Map.entry("countbytestransmitted", COUNT),
            Map.entry("countopenconnections", COUNT),
            Map.entry("countother", COUNT),
            Map.entry("count200", COUNT),
            Map.entry("count2xx", COUNT),
            Map.entry("count302", COUNT),
            Map.entry("count304", COUNT),
            Map.entry("count3xx", COUNT),
            Map.entry("count400", COUNT),
            Map.entry("count401", COUNT),
            Map.entry("count403", COUNT),
            Map.entry("count404", COUNT),
            Map.entry("count4xx", COUNT),
            Map.entry("count503", COUNT),
            Map.entry("count5xx", COUNT),
            Map.entry("Name", PLAIN)
    );

    public static final String JSP_STATUS_QUERY = "amx:type=jsp-mon,*";

    /**
     * Only jspcount uses CURRENT; the other counters here use COUNT.
     */
    public static final Map<String, String> JSP_STATUS_METRICS = Map.of(
            "totaljspcount", COUNT,
            "jsperrorcount", COUNT,
            "jspreloadedcount", COUNT,
            "jspcount", CURRENT,
            "Name", PLAIN
    );

    public static final String TRANSACTION_SERVICE_QUERY = "amx:type=transaction-service-mon,*";

    public static final Map<String, String> TRANSACTION_SERVICE_METRICS = Map.of(
            "activecount", COUNT,
            "committedcount", COUNT,
            "rolledbackcount", COUNT
    );

    public static final String JMS_CONNECTION_FACTORY_QUERY = "amx:type=connector-connection-pool-mon,*";

    /**
     * numconnused and connrequestwaittime use CURRENT; the remaining attributes use COUNT or
     * PLAIN.
     */
    public static final Map<String, String> JMS_CONNECTION_FACTORY_METRICS = Map.ofEntries(
            Map.entry("numconnacquired", COUNT),
            Map.entry("numconncreated", COUNT),
            Map.entry("numconndestroyed", COUNT),
            Map.entry("numconnsuccessfullymatched", COUNT),
            Map.entry("numconntimedout", COUNT),
            Map.entry("numconnused", CURRENT),
            Map.entry("numpotentialconnleak", COUNT),
            Map.entry("connrequestwaittime", CURRENT),
            Map.entry("waitqueuelength", COUNT),
            Map.entry("Name", PLAIN)
    );

    public static final String NETWORK_KEEP_ALIVE_QUERY = "amx:type=keep-alive-mon,*";

    public static final Map<String, String> NETWORK_KEEP_ALIVE_METRICS = Map.of(
            "countconnections", COUNT,
            "countrefusals", COUNT,
            "countflushes", COUNT,
            "counthits", COUNT,
            "maxrequests", COUNT
    );

    public static final String NETWORK_CONNECTION_QUEUE_QUERY = "amx:type=connection-queue-mon,*";

    public static final Map<String, String> NETWORK_CONNECTION_QUEUE_METRICS = Map.of(
            "countopenconnections", COUNT,
            "countqueued", COUNT,
            "countoverflows", COUNT,
            "maxqueued", COUNT
    );

    public static final String FILE_CACHE_QUERY = "amx:type=file-cache-mon,*";

    /**
     * Twelve entries exceed the ten-pair limit of Map.of, hence Map.ofEntries.
     */
    public static final Map<String, String> FILE_CACHE_METRICS = Map.ofEntries(
            Map.entry("contenthits", COUNT),
            Map.entry("contentmisses", COUNT),
            Map.entry("heapsize", COUNT),
            Map.entry("hits", COUNT),
            Map.entry("infohits", COUNT),
            Map.entry("infomisses", COUNT),
            Map.entry("mappedmemorysize", COUNT),
            Map.entry("maxheapsize", COUNT),
            Map.entry("maxmappedmemorysize", COUNT),
            Map.entry("misses", COUNT),
            Map.entry("opencacheentries", COUNT),
            Map.entry("Name", PLAIN)
    );

    /**
     * Targets the standard java.lang domain instead of amx, and every attribute in its map uses
     * PLAIN.
     */
    public static final String GC_QUERY = "java.lang:type=GarbageCollector,*";

    public static final Map<String, String> GC_METRICS = Map.of(
            "CollectionCount", PLAIN,
            "CollectionTime", PLAIN,
            "Name", PLAIN
    );

    /**
     * Without a ",*" wildcard this names exactly one MBean rather than matching a set.
     */
    public static final String THREAD_QUERY = "java.lang:type=Threading";

}

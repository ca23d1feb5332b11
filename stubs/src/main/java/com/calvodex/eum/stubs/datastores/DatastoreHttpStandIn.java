package com.calvodex.eum.stubs.datastores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the HTTP APIs of three data stores, one profile each, on localhost: Couchbase Server's REST API
 * ("couchbase": /, /pools/default, /pools/default/buckets, /pools/default/buckets/NAME/stats), an Elasticsearch
 * node's REST API ("elasticsearch": /_nodes/, /_nodes/HOST, /_nodes/HOST/stats, /_cat/nodes) and Apache Solr's
 * admin API ("solr": /solr/admin/cores, /solr/admin/info/threads, /solr/CORE/admin/system, /solr/CORE/admin/mbeans).
 * It answers only what the agent's collectors read. Its values come from its own live state: the buckets or cores
 * and documents it holds, the requests it served, and this JVM's memory, threads, collectors and buffer pools.
 * Started with a user and password, it answers requests without those Basic credentials with 401, as the server does.
 * Run: java ... DatastoreHttpStandIn PROFILE PORT [user:password] [bucket-or-core ...]
 */
public class DatastoreHttpStandIn {

    private final String profile;
    private final HttpServer server;
    private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    /** bucket (Couchbase) or core (Solr) name -> documents held */
    private final Map<String, Map<String, String>> stores = new ConcurrentHashMap<>();
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong open = new AtomicLong();
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private final Map<String, AtomicLong> gets = new ConcurrentHashMap<>();
    private final long started = System.currentTimeMillis();
    private String credentials;

    public DatastoreHttpStandIn(String profile, int port) throws IOException {
        this.profile = profile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static void main(String[] args) throws IOException {
        DatastoreHttpStandIn s = new DatastoreHttpStandIn(args[0], Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (i == 2 && args[i].contains(":")) {
                s.credentials(args[i]);
            } else {
                s.store(args[i]);
            }
        }
        s.start();
        System.out.println(args[0] + " stand-in on 127.0.0.1:" + s.getPort());
    }

    public DatastoreHttpStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "user:password" that requests must carry as Basic credentials. */
    public DatastoreHttpStandIn credentials(String userColonPassword) {
        credentials = userColonPassword;
        return this;
    }

    /** The bucket or core of that name, created empty when new; its map holds the documents. */
    public Map<String, String> store(String name) {
        return stores.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        open.incrementAndGet();
        requests.incrementAndGet();
        try {
            bytesIn.addAndGet(ex.getRequestBody().readAllBytes().length);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (credentials != null && (auth == null || !auth.startsWith("Basic ")
                    || !credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + profile + "\"");
                send(ex, 401, "{\"error\":\"unable to authenticate user\",\"status\":401}");
                return;
            }
            Object body;
            if ("couchbase".equals(profile)) {
                body = couchbase(path);
            } else if ("elasticsearch".equals(profile)) {
                body = elasticsearch(path, query);
            } else {
                body = solr(path, query);
            }
            if (body == null) {
                send(ex, 404, "{\"error\":\"not found\"}");
            } else {
                send(ex, 200, body.toString());
            }
        } catch (Exception e) {
            send(ex, 500, new JSONObject().put("error", String.valueOf(e)).toString());
        } finally {
            open.decrementAndGet();
        }
    }

    private void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        bytesOut.addAndGet(b.length);
    }

    // ---------------------------------------------------------------- shared live values

    private static MemoryUsage heap() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    private static MemoryUsage nonHeap() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    private static long dataSize(Map<String, String> docs) {
        long n = 0;
        for (Map.Entry<String, String> e : docs.entrySet()) {
            n += e.getKey().getBytes(StandardCharsets.UTF_8).length + e.getValue().getBytes(StandardCharsets.UTF_8).length;
        }
        return n;
    }

    private static long physical(boolean free) {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            return free ? sun.getFreeMemorySize() : sun.getTotalMemorySize();
        }
        return 0;
    }

    private static double processCpu() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return Math.max(0, ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad()) * 100;
        }
        return 0;
    }

    /** /proc/self/io of this process (counts and bytes of reads and writes), zeros where it cannot be read. */
    private static Map<String, Long> processIo() {
        Map<String, Long> io = new ConcurrentHashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of("/proc/self/io"))) {
                String[] kv = line.split(":\\s*");
                io.put(kv[0], Long.parseLong(kv[1].trim()));
            }
        } catch (Exception e) {
            // not Linux
        }
        return io;
    }

    // ---------------------------------------------------------------- Couchbase

    private Object couchbase(String path) {
        String host = "127.0.0.1:" + getPort();
        if (path.isEmpty() || "/".equals(path)) {
            return new JSONObject().put("isAdminCreds", true).put("implementationVersion", "stand-in");
        }
        if ("/pools/default".equals(path)) {
            long quota = Runtime.getRuntime().maxMemory();
            long used = 0;
            long items = 0;
            for (Map<String, String> docs : stores.values()) {
                used += dataSize(docs);
                items += docs.size();
            }
            JSONObject ram = new JSONObject().put("total", physical(false)).put("used", physical(false) - physical(true))
                    .put("quotaTotal", quota).put("quotaUsed", used).put("usedByData", used).put("quotaTotalPerNode", quota)
                    .put("quotaUsedPerNode", used);
            java.io.File disk = new java.io.File(".");
            JSONObject hdd = new JSONObject().put("total", disk.getTotalSpace()).put("quotaTotal", disk.getTotalSpace())
                    .put("used", disk.getTotalSpace() - disk.getFreeSpace()).put("usedByData", used).put("free", disk.getUsableSpace());
            JSONObject system = new JSONObject().put("cpu_utilization_rate", processCpu()).put("swap_total", 0).put("swap_used", 0)
                    .put("mem_total", physical(false)).put("mem_free", physical(true));
            JSONObject interesting = new JSONObject().put("curr_items", items).put("vb_replica_curr_items", 0)
                    .put("ep_bg_fetched", 0).put("couch_docs_actual_disk_size", used).put("couch_docs_data_size", used)
                    .put("mem_used", used);
            JSONObject node = new JSONObject().put("hostname", host).put("status", "healthy").put("clusterMembership", "active")
                    .put("systemStats", system).put("interestingStats", interesting)
                    .put("uptime", String.valueOf((System.currentTimeMillis() - started) / 1000));
            return new JSONObject().put("name", "default").put("storageTotals", new JSONObject().put("ram", ram).put("hdd", hdd))
                    .put("nodes", new JSONArray().put(node));
        }
        if ("/pools/default/buckets".equals(path)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Map<String, String>> b : stores.entrySet()) {
                long size = dataSize(b.getValue());
                list.put(new JSONObject().put("name", b.getKey()).put("bucketType", "membase")
                        .put("basicStats", new JSONObject().put("itemCount", b.getValue().size()).put("opsPerSec", 0)
                                .put("diskFetches", 0).put("diskUsed", size).put("dataUsed", size).put("memUsed", size))
                        .put("quota", new JSONObject().put("ram", Runtime.getRuntime().maxMemory()))
                        .put("nodes", new JSONArray().put(new JSONObject().put("hostname", host)))
                        .put("stats", new JSONObject().put("uri", "/pools/default/buckets/" + b.getKey() + "/stats")));
            }
            return list;
        }
        if (path.startsWith("/pools/default/buckets/") && path.endsWith("/stats")) {
            String name = path.substring("/pools/default/buckets/".length(), path.length() - "/stats".length());
            Map<String, String> docs = stores.get(name);
            if (docs == null) {
                return null;
            }
            long statsReads = gets.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
            long size = dataSize(docs);
            JSONObject samples = new JSONObject();
            // Each stat holds one sample and samplesCount is 1. The zoom query never reaches this
            // method, whereas Couchbase returns a series of samples for the zoom asked for.
            sample(samples, "curr_connections", open.get());
            sample(samples, "ep_bg_fetched", 0);
            // This counts reads of this bucket's stats URL, not document gets as cmd_get does in
            // Couchbase.
            sample(samples, "cmd_get", statsReads);
            sample(samples, "cmd_lookup", 0);
            sample(samples, "cmd_set", docs.size());
            sample(samples, "vb_active_resident_items_ratio", 100);
            sample(samples, "ep_diskqueue_drain", 0);
            sample(samples, "ep_mem_high_wat", Runtime.getRuntime().maxMemory());
            sample(samples, "mem_used", size);
            for (String k : List.of("delete_hits", "cas_hits", "ep_tmp_oom_errors", "vb_active_ops_create", "vb_replica_ops_create",
                    "vb_pending_ops_create", "vb_active_ops_update", "vb_replica_ops_update", "vb_pending_ops_update", "ep_queue_size",
                    "ep_flusher_todo", "ep_data_write_failed", "ep_data_read_failed", "couch_docs_fragmentation")) {
                sample(samples, k, 0);
            }
            return new JSONObject().put("op", new JSONObject().put("samples", samples).put("samplesCount", 1));
        }
        return null;
    }

    private static void sample(JSONObject samples, String key, long value) {
        samples.put(key, new JSONArray().put(value));
    }

    // ---------------------------------------------------------------- Elasticsearch

    private JSONObject esNodeInfo() {
        return new JSONObject().put("name", "stand-in-node").put("version", "7.17.0").put("host", "127.0.0.1")
                .put("settings", new JSONObject().put("path", new JSONObject().put("home", System.getProperty("user.dir"))))
                .put("os", new JSONObject().put("available_processors", Runtime.getRuntime().availableProcessors()))
                .put("jvm", new JSONObject().put("version", System.getProperty("java.version"))
                        .put("vm_vendor", System.getProperty("java.vm.vendor")));
    }

    private Object elasticsearch(String path, String query) {
        // Whatever the query asks for (format, columns, headers), only ip, roles and master are
        // printed. Elasticsearch's default _cat/nodes also prints heap, RAM, CPU, load and
        // node-name columns.
        if ("/_cat/nodes".equals(path)) {
            // ip, role letters (data, ingest, master-eligible), "*" for the elected master
            return "127.0.0.1 dim *\n";
        }
        if (!path.startsWith("/_nodes")) {
            return null;
        }
        JSONObject nodes = new JSONObject();
        // Any path starting with /_nodes gets the single node standin0, whatever node filter it
        // names, and the _nodes summary of total, successful and failed counts is left out.
        // Elasticsearch filters by the named node and includes that summary.
        if (path.endsWith("/stats")) {
            nodes.put("standin0", esNodeStats());
        } else {
            nodes.put("standin0", esNodeInfo());
        }
        return new JSONObject().put("cluster_name", "stand-in-cluster").put("nodes", nodes);
    }

    private JSONObject esNodeStats() {
        JSONObject zeroOps = new JSONObject().put("total", 0).put("total_time_in_millis", 0);
        JSONObject indices = new JSONObject()
                .put("search", new JSONObject().put("query_total", 0).put("query_time_in_millis", 0).put("fetch_total", 0)
                        .put("fetch_time_in_millis", 0))
                .put("merges", zeroOps).put("refresh", zeroOps).put("flush", zeroOps).put("warmer", zeroOps)
                .put("get", new JSONObject().put("exists_total", 0).put("missing_total", 0).put("time_in_millis", 0))
                .put("indexing", new JSONObject().put("index_total", 0).put("index_time_in_millis", 0).put("delete_total", 0)
                        .put("delete_time_in_millis", 0))
                .put("query_cache", new JSONObject().put("memory_size_in_bytes", 0).put("evictions", 0))
                .put("request_cache", new JSONObject().put("memory_size_in_bytes", 0).put("evictions", 0))
                .put("fielddata", new JSONObject().put("memory_size_in_bytes", 0).put("evictions", 0));
        JSONObject collectors = new JSONObject();
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        for (int i = 0; i < gcs.size() && i < 2; i++) {
            collectors.put(i == 0 ? "young" : "old", new JSONObject().put("collection_count", gcs.get(i).getCollectionCount())
                    .put("collection_time_in_millis", gcs.get(i).getCollectionTime()));
        }
        JSONObject bufferPools = new JSONObject();
        for (BufferPoolMXBean b : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            bufferPools.put(b.getName(), new JSONObject().put("count", b.getCount()).put("used_in_bytes", b.getMemoryUsed()));
        }
        JSONObject jvm = new JSONObject()
                .put("mem", new JSONObject().put("heap_used_in_bytes", heap().getUsed()).put("heap_max_in_bytes", heap().getMax())
                        .put("non_heap_used_in_bytes", nonHeap().getUsed()).put("non_heap_committed_in_bytes", nonHeap().getCommitted()))
                .put("gc", new JSONObject().put("collectors", collectors)).put("buffer_pools", bufferPools);
        Map<String, Long> io = processIo();
        JSONObject fs = new JSONObject().put("total", new JSONObject().put("disk_reads", io.getOrDefault("syscr", 0L))
                .put("disk_writes", io.getOrDefault("syscw", 0L)).put("disk_read_size_in_bytes", io.getOrDefault("read_bytes", 0L))
                .put("disk_write_size_in_bytes", io.getOrDefault("write_bytes", 0L)));
        JSONObject threadPool = new JSONObject().put("http", new JSONObject().put("threads", pool.getPoolSize())
                .put("queue", pool.getQueue().size()).put("active", pool.getActiveCount()).put("rejected", 0)
                .put("largest", pool.getLargestPoolSize()));
        JSONObject breakers = new JSONObject()
                .put("parent", new JSONObject().put("limit_size_in_bytes", heap().getMax()).put("estimated_size_in_bytes", heap().getUsed())
                        .put("tripped", 0))
                .put("request", new JSONObject().put("limit_size_in_bytes", heap().getMax() * 6 / 10).put("estimated_size_in_bytes", 0)
                        .put("tripped", 0))
                .put("fielddata", new JSONObject().put("limit_size_in_bytes", heap().getMax() * 4 / 10).put("estimated_size_in_bytes", 0)
                        .put("tripped", 0));
        return new JSONObject().put("name", "stand-in-node").put("indices", indices).put("jvm", jvm).put("fs", fs)
                .put("http", new JSONObject().put("current_open", open.get()).put("total_opened", requests.get()))
                .put("transport", new JSONObject().put("rx_count", requests.get()).put("rx_size_in_bytes", bytesIn.get())
                        .put("tx_count", requests.get() - open.get()).put("tx_size_in_bytes", bytesOut.get()))
                .put("os", new JSONObject().put("load_average", new JSONArray().put(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage())))
                .put("process", new JSONObject().put("cpu", new JSONObject().put("percent", (int) processCpu())))
                .put("thread_pool", threadPool).put("breakers", breakers);
    }

    // ---------------------------------------------------------------- Solr

    private final Map<String, AtomicLong> served = new ConcurrentHashMap<>();

    private Object solr(String path, String query) {
        served.computeIfAbsent(path, p -> new AtomicLong()).incrementAndGet();
        // Every core is listed whatever the action and core parameters say, while Solr's CoreAdmin
        // STATUS with a core parameter reports only that core.
        if ("/solr/admin/cores".equals(path)) {
            JSONObject status = new JSONObject();
            for (Map.Entry<String, Map<String, String>> c : stores.entrySet()) {
                status.put(c.getKey(), new JSONObject().put("name", c.getKey()).put("instanceDir", c.getKey())
                        .put("startTime", java.time.Instant.ofEpochMilli(started).toString())
                        .put("index", new JSONObject().put("numDocs", c.getValue().size()).put("maxDoc", c.getValue().size())
                                .put("deletedDocs", 0).put("sizeInBytes", dataSize(c.getValue()))));
            }
            return new JSONObject().put("responseHeader", new JSONObject().put("status", 0)).put("status", status);
        }
        if ("/solr/admin/info/threads".equals(path)) {
            java.lang.management.ThreadMXBean t = ManagementFactory.getThreadMXBean();
            JSONArray dump = new JSONArray();
            for (ThreadInfo info : t.dumpAllThreads(false, false)) {
                dump.put(new JSONObject().put("id", info.getThreadId()).put("name", info.getThreadName())
                        .put("state", info.getThreadState().name()));
            }
            return new JSONObject().put("system", new JSONObject().put("threadCount", new JSONObject()
                    .put("current", t.getThreadCount()).put("peak", t.getPeakThreadCount()).put("daemon", t.getDaemonThreadCount()))
                    .put("threadDump", dump));
        }
        String[] parts = path.split("/");
        // /solr/CORE/admin/system or /solr/CORE/admin/mbeans
        if (parts.length != 5 || !stores.containsKey(parts[2])) {
            return null;
        }
        String core = parts[2];
        if ("system".equals(parts[4])) {
            Runtime rt = Runtime.getRuntime();
            JSONObject system = new JSONObject().put("name", System.getProperty("os.name")).put("arch", System.getProperty("os.arch"))
                    .put("totalPhysicalMemorySize", physical(false)).put("freePhysicalMemorySize", physical(true));
            java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
                system.put("committedVirtualMemorySize", sun.getCommittedVirtualMemorySize()).put("totalSwapSpaceSize", sun.getTotalSwapSpaceSize())
                        .put("freeSwapSpaceSize", sun.getFreeSwapSpaceSize()).put("processCpuTime", sun.getProcessCpuTime());
            }
            return new JSONObject().put("mode", "std")
                    .put("lucene", new JSONObject().put("solr-spec-version", "8.11.0").put("lucene-spec-version", "8.11.0"))
                    .put("jvm", new JSONObject().put("name", System.getProperty("java.vm.name")).put("version", System.getProperty("java.version"))
                            .put("processors", rt.availableProcessors())
                            .put("memory", new JSONObject().put("raw", new JSONObject().put("total", rt.totalMemory()).put("free", rt.freeMemory())
                                    .put("max", rt.maxMemory()).put("used", rt.totalMemory() - rt.freeMemory()))))
                    .put("system", system);
        }
        // The query (cat, key, stats) is ignored, so all four categories come back with their
        // stats every time. Solr filters by cat and key and includes stats only when stats=true is
        // asked for.
        if (!"mbeans".equals(parts[4])) {
            return null;
        }
        Map<String, String> docs = stores.get(core);
        String base = "/solr/" + core;
        JSONObject coreBeans = new JSONObject().put("searcher", stats(new JSONObject().put("numDocs", docs.size())
                .put("maxDoc", docs.size()).put("deletedDocs", 0).put("warmupTime", 0)));
        JSONObject handlers = new JSONObject()
                .put("/select", stats(new JSONObject().put("requests", count(base + "/select")).put("errors", 0).put("timeouts", 0)
                        .put("totalTime", 0).put("avgTimePerRequest", 0)))
                .put("/update", stats(new JSONObject().put("requests", count(base + "/update"))))
                .put("/admin/luke", stats(new JSONObject().put("requests", count(base + "/admin/luke"))))
                .put("/replication", stats(new JSONObject().put("isMaster", "false").put("isSlave", "false")
                        .put("indexSize", dataSize(docs) + " bytes").put("replicationEnabled", "false")
                        .put("requests", count(base + "/replication"))));
        JSONObject caches = new JSONObject();
        for (String c : List.of("documentCache", "filterCache", "queryResultCache")) {
            caches.put(c, stats(new JSONObject().put("lookups", 0).put("hits", 0).put("hitratio", 0.0).put("evictions", 0).put("size", 0)));
        }
        JSONObject update = new JSONObject().put("updateHandler", stats(new JSONObject().put("commits", 0).put("rollbacks", 0)
                .put("optimizes", 0).put("adds", docs.size()).put("deletesById", 0).put("deletesByQuery", 0).put("docsPending", 0)
                .put("errors", 0).put("transaction_logs_total_number", 0).put("transaction_logs_total_size", 0)));
        return new JSONObject().put("solr-mbeans", new JSONArray().put("CORE").put(coreBeans).put("QUERYHANDLER").put(handlers)
                .put("CACHE").put(caches).put("UPDATEHANDLER").put(update));
    }

    private long count(String path) {
        AtomicLong n = served.get(path);
        return n == null ? 0 : n.get();
    }

    private static JSONObject stats(JSONObject values) {
        return new JSONObject().put("class", "stand-in").put("stats", values);
    }
}

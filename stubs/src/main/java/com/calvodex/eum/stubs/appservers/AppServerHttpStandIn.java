/*
 * Answers HTTP requests on the loopback address with JSON that is built fresh for each call, for
 * one profile chosen at construction. The profiles are a WildFly-style management tree with a
 * small web application, a Spark master's or worker's JSON and metrics, and an integration node's
 * REST tree. Every request passes through handle, which counts bytes, errors and time, checks
 * Basic credentials, dispatches by profile and turns a null result into 404. The counters,
 * sessions and message count are shared by the pool's four threads and feed the figures that later
 * requests read. Values come from this JVM and these counters, not from any real workload.
 */
package com.calvodex.eum.stubs.appservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in, on localhost, for the HTTP management interfaces of three servers, one profile each:
 * <ul>
 * <li>"jboss": a WildFly standalone server's HTTP management API (/management...: ?operation=attribute&amp;name=X
 * answers the bare value, ?read-resource answers the attributes plus each child type as {name: null}) over a
 * resource tree of the server's configuration (one web application app.war with a servlet, a bean and a
 * persistence unit, the data source ExampleDS, the JMS queue EUMQueue), served with the application itself at
 * /app/hello;</li>
 * <li>"sparkmaster" and "sparkworker": an Apache Spark standalone master's or worker's web UI JSON (/json,
 * /metrics/master/json or /metrics/json);</li>
 * <li>"ace": an IBM App Connect Enterprise integration node's administration REST API (/apiv2...), with the
 * integration servers "default" (started) and "batch" (stopped).</li>
 * </ul>
 * It answers only what the agent's collectors read. Values come from its live state: this JVM's memory, pools,
 * collectors, threads and classes, its uptime, and the requests it served (the web application's requests,
 * sessions and messages, the management requests). Access needs HTTP Basic authentication with the given user
 * and password (none for the Spark profiles when no user is given).
 * Run: java ... AppServerHttpStandIn PROFILE PORT [USER PASSWORD]
 */
public class AppServerHttpStandIn {

    private final String profile;
    private final String user;
    private final String password;
    private final HttpServer server;
    private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    private final long started = System.currentTimeMillis();
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private final AtomicLong processingTime = new AtomicLong();
    private final AtomicLong maxTime = new AtomicLong();
    /** the web application's figures (jboss): requests, sessions and the messages it queued */
    private final AtomicLong appRequests = new AtomicLong();
    private final AtomicLong appTime = new AtomicLong();
    private final AtomicLong appMaxTime = new AtomicLong();
    private final AtomicLong appMinTime = new AtomicLong(Long.MAX_VALUE);
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final AtomicLong messages = new AtomicLong();
    /** the integration node's admin log (ace), newest first */
    private final List<JSONObject> adminLog = new ArrayList<>();

    public AppServerHttpStandIn(String profile, int port, String user, String password) throws IOException {
        this.profile = profile;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        // The admin log only ever holds these two entries, added at construction, and the second
        // entry's user tag is the login user, or empty when there is none.
        log("BIP", "2152", "I", "Integration node started.", "");
        log("BIP", "2155", "I", "Integration server default started.", user);
    }

    public static void main(String[] args) throws IOException {
        AppServerHttpStandIn s = new AppServerHttpStandIn(args[0], Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        s.start();
        System.out.println(args[0] + " stand-in on 127.0.0.1:" + s.getPort());
    }

    public AppServerHttpStandIn start() {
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

    private void log(String source, String number, String severity, String text, String byUser) {
        JSONObject entry = new JSONObject();
        entry.put("message", new JSONObject().put("source", source).put("number", Integer.parseInt(number))
                .put("severityCode", severity).put("timestamp", Instant.now().toString()));
        entry.put("text", text);
        entry.put("tags", new JSONArray().put(new JSONObject().put("name", "USER").put("value", byUser == null ? "" : byUser)));
        synchronized (adminLog) {
            adminLog.add(0, entry);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.currentTimeMillis();
        requests.incrementAndGet();
        bytesIn.addAndGet(ex.getRequestBody().readAllBytes().length);
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        int code = 200;
        String body;
        try {
            if (!authorized(ex)) {
                code = 401;
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + profile + "\"");
                body = "{\"error\":\"Unauthorized\"}";
            } else {
                Object result;
                switch (profile) {
                    case "jboss":
                        result = jboss(ex, path, query);
                        break;
                    case "sparkmaster":
                    case "sparkworker":
                        result = spark(path);
                        break;
                    case "ace":
                        result = ace(path);
                        break;
                    default:
                        result = null;
                }
                if (result == null) {
                    code = 404;
                    body = "jboss".equals(profile)
                            ? new JSONObject().put("outcome", "failed").put("failure-description", "Management resource '" + path + "' not found").put("rolled-back", true).toString()
                            : "{\"error\":\"Not Found\"}";
                } else {
                    body = result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
                }
            }
        } catch (Exception e) {
            code = 500;
            body = new JSONObject().put("error", String.valueOf(e)).toString();
        }
        if (code >= 400) {
            errors.incrementAndGet();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        bytesOut.addAndGet(out.length);
        long took = System.currentTimeMillis() - t0;
        processingTime.addAndGet(took);
        maxTime.accumulateAndGet(took, Math::max);
    }

    private boolean authorized(HttpExchange ex) {
        if (user == null) {
            return true;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // The whole Authorization header must equal one exact string, so a lower-case scheme name
        // fails here, whereas HTTP treats the scheme name case-insensitively. When no user is
        // given, every request passes in every profile, not only the Spark ones.
        return expected.equals(auth);
    }

    // ------------------------------------------------------------------------------------------ JVM figures

    private static JSONObject usage(MemoryUsage u) {
        return new JSONObject().put("init", u.getInit()).put("used", u.getUsed()).put("committed", u.getCommitted()).put("max", u.getMax());
    }

    /** The pool of this JVM playing the given role ("eden", "survivor", "old", "code", "meta"). */
    private static MemoryPoolMXBean pool(String role) {
        for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
            String n = p.getName().toLowerCase();
            if (n.contains(role) || ("old".equals(role) && n.contains("tenured")) || ("code".equals(role) && n.contains("nmethods"))) {
                return p;
            }
        }
        return null;
    }

    /** The young ("young") or old ("old") generation collector of this JVM. */
    private static GarbageCollectorMXBean collector(String generation) {
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gc : gcs) {
            String n = gc.getName().toLowerCase();
            boolean old = n.contains("old") || n.contains("marksweep") || n.contains("major");
            if ("old".equals(generation) == old) {
                return gc;
            }
        }
        // When no collector name matches the wanted generation, the first collector is returned,
        // so old and young can be the same bean and report identical counts.
        return gcs.get(0);
    }

    private static long mb(long bytes) {
        return bytes / (1024 * 1024);
    }

    // ------------------------------------------------------------------------------------------ JBoss / WildFly

    /** A management resource: attributes and children by type and name. */
    private static final class Resource {
        final Map<String, Object> attrs = new LinkedHashMap<>();
        final Map<String, Map<String, Resource>> children = new LinkedHashMap<>();

        Resource attr(String name, Object value) {
            attrs.put(name, value == null ? JSONObject.NULL : value);
            return this;
        }

        Resource child(String type, String name) {
            return children.computeIfAbsent(type, k -> new LinkedHashMap<>()).computeIfAbsent(name, k -> new Resource());
        }

        JSONObject read() {
            JSONObject o = new JSONObject();
            attrs.forEach(o::put);
            children.forEach((type, named) -> {
                JSONObject names = new JSONObject();
                named.keySet().forEach(n -> names.put(n, JSONObject.NULL));
                o.put(type, names);
            });
            return o;
        }
    }

    private Object jboss(HttpExchange ex, String path, String query) {
        if (path.startsWith("/app/")) {
            return webApplication(ex);
        }
        if (!path.startsWith("/management")) {
            return null;
        }
        Resource r = jbossModel();
        String[] seg = path.substring("/management".length()).split("/");
        List<String> parts = new ArrayList<>();
        for (String s : seg) {
            if (!s.isEmpty()) {
                parts.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            Map<String, Resource> named = r.children.get(parts.get(i));
            r = named == null ? null : named.get(parts.get(i + 1));
            if (r == null) {
                return null;
            }
        }
        if (parts.size() % 2 == 1) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                params.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        if ("attribute".equals(params.get("operation"))) {
            // An attribute name the resource lacks gives null and so the 404 "resource not found"
            // body, unlike the real management API, which reports an unknown attribute as a failed
            // operation.
            return r.attrs.containsKey(params.get("name")) ? r.attrs.get(params.get("name")) : null;
        }
        return r.read();
    }

    /** The deployed web application: every request opens a session (without a cookie) and queues a message. */
    private Object webApplication(HttpExchange ex) {
        long t0 = System.nanoTime();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.containsKey(cookie)) {
            String id = "JSESSIONID=" + Long.toHexString(System.nanoTime());
            sessions.put(id, System.currentTimeMillis());
            ex.getResponseHeaders().add("Set-Cookie", id);
        }
        messages.incrementAndGet();
        appRequests.incrementAndGet();
        long took = (System.nanoTime() - t0) / 1_000_000;
        appTime.addAndGet(took);
        appMaxTime.accumulateAndGet(took, Math::max);
        appMinTime.accumulateAndGet(took, Math::min);
        return new JSONObject().put("hello", "world").put("requests", appRequests.get());
    }

    private Resource jbossModel() {
        Resource root = new Resource();
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostName = "localhost";
        }
        root.attr("launch-type", "STANDALONE").attr("product-name", "WildFly").attr("product-version", "39.0.1.Final")
                .attr("release-version", "27.0.1.Final").attr("release-codename", "").attr("running-mode", "NORMAL")
                .attr("name", hostName).attr("process-type", "Server").attr("server-state", "running").attr("suspend-state", "RUNNING");
        Resource platform = root.child("core-service", "platform-mbean");
        platform.child("type", "operating-system").attr("available-processors", Runtime.getRuntime().availableProcessors())
                .attr("name", System.getProperty("os.name"));
        platform.child("type", "memory").attr("heap-memory-usage", usage(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()))
                .attr("non-heap-memory-usage", usage(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()))
                .attr("object-pending-finalization-count", ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount());
        Resource pools = platform.child("type", "memory-pool");
        for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.child("name", p.getName().replace(' ', '_')).attr("name", p.getName()).attr("type", p.getType() == MemoryType.HEAP ? "HEAP" : "NON_HEAP")
                    .attr("usage", usage(p.getUsage()));
        }
        ThreadMXBean th = ManagementFactory.getThreadMXBean();
        platform.child("type", "threading").attr("thread-count", th.getThreadCount()).attr("peak-thread-count", th.getPeakThreadCount())
                .attr("total-started-thread-count", th.getTotalStartedThreadCount()).attr("daemon-thread-count", th.getDaemonThreadCount());
        platform.child("type", "class-loading").attr("loaded-class-count", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount())
                .attr("total-loaded-class-count", ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount())
                .attr("unloaded-class-count", ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount());
        root.child("core-service", "server-environment").attr("host-name", hostName);
        root.child("socket-binding-group", "standard-sockets").child("socket-binding", "remoting").attr("port", 4447).attr("bound-port", 4447);

        root.child("subsystem", "jmx").child("remoting-connector", "jmx").attr("use-management-endpoint", true);
        root.child("subsystem", "undertow").child("server", "default-server").child("http-listener", "default")
                .attr("request-count", requests.get()).attr("error-count", errors.get()).attr("max-processing-time", maxTime.get())
                .attr("processing-time", processingTime.get()).attr("bytes-sent", bytesOut.get()).attr("bytes-received", bytesIn.get());
        // The transaction, pool, JDBC, bean and persistence-unit counts all equal the web
        // application's request count or fixed zeros, and one connection counts as in use once any
        // request has run; a real server counts each of these separately.
        long committed = appRequests.get();
        root.child("subsystem", "transactions").attr("number-of-transactions", committed).attr("number-of-committed-transactions", committed)
                .attr("number-of-aborted-transactions", 0).attr("number-of-timed-out-transactions", 0).attr("number-of-application-rollbacks", 0)
                .attr("number-of-resource-rollbacks", 0).attr("number-of-nested-transactions", 0).attr("number-of-heuristics", 0)
                .attr("number-of-inflight-transactions", 0);
        Resource ds = root.child("subsystem", "datasources").child("data-source", "ExampleDS")
                .attr("connection-url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1").attr("idle-timeout-minutes", 30).attr("max-pool-size", 20);
        int inUse = committed > 0 ? 1 : 0;
        ds.child("statistics", "pool").attr("ActiveCount", inUse).attr("AvailableCount", 20 - inUse).attr("AverageBlockingTime", 0)
                .attr("AverageCreationTime", 0).attr("CreatedCount", inUse).attr("DestroyedCount", 0).attr("MaxCreationTime", 0)
                .attr("MaxUsedCount", inUse).attr("MaxWaitTime", 0).attr("TimedOut", 0).attr("TotalBlockingTime", 0)
                .attr("TotalCreationTime", 0).attr("WaitCount", 0);
        ds.child("statistics", "jdbc").attr("PreparedStatementCacheCurrentSize", 0).attr("PreparedStatementCacheMissCount", committed)
                .attr("PreparedStatementCacheHitCount", 0).attr("PreparedStatementCacheAddCount", 0)
                .attr("PreparedStatementCacheAccessCount", committed).attr("PreparedStatementCacheDeleteCount", 0);
        root.child("subsystem", "messaging-activemq").child("server", "default").child("jms-queue", "EUMQueue")
                .attr("message-count", messages.get()).attr("delivering-count", 0).attr("messages-added", messages.get())
                .attr("scheduled-count", 0).attr("consumer-count", 0).attr("paused", false);

        Resource app = root.child("deployment", "app.war").attr("enabled", true).attr("status", "OK").attr("runtime-name", "app.war");
        Resource web = app.child("subsystem", "undertow").attr("context-root", "/app").attr("active-sessions", sessions.size())
                .attr("sessions-created", sessions.size()).attr("expired-sessions", 0).attr("rejected-sessions", 0)
                .attr("max-active-sessions", -1).attr("session-avg-alive-time", 0).attr("duplicated-session-ids", 0);
        web.child("servlet", "HelloServlet").attr("request-count", appRequests.get()).attr("total-request-time", appTime.get())
                .attr("max-request-time", appMaxTime.get()).attr("min-request-time", appMinTime.get());
        app.child("subsystem", "ejb3").child("stateless-session-bean", "HelloBean").attr("pool-create-count", inUse).attr("pool-remove-count", 0)
                .attr("invocations", committed);
        app.child("subsystem", "ejb3").child("message-driven-bean", "OrderListener").attr("pool-create-count", 0).attr("pool-remove-count", 0);
        app.child("subsystem", "jpa").child("hibernate-persistence-unit", "app.war#eumPU").attr("enabled", true)
                .attr("session-open-count", committed).attr("session-close-count", committed).attr("connect-count", committed)
                .attr("completed-transaction-count", committed).attr("successful-transaction-count", committed)
                .attr("query-cache-put-count", 0).attr("query-cache-hit-count", 0).attr("query-cache-miss-count", 0)
                .attr("query-execution-count", 0).attr("query-execution-max-time", 0).attr("query-execution-max-time-query-string", null)
                .attr("second-level-cache-put-count", 0).attr("second-level-cache-hit-count", 0).attr("second-level-cache-miss-count", 0);
        return root;
    }

    // ------------------------------------------------------------------------------------------ Spark

    private Object spark(String path) {
        boolean master = "sparkmaster".equals(profile);
        int cores = Runtime.getRuntime().availableProcessors();
        long memoryMb = mb(Runtime.getRuntime().maxMemory());
        long usedMb = mb(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        String host = "127.0.0.1";
        if ("/json".equals(path) || "/json/".equals(path)) {
            JSONObject app = new JSONObject().put("id", "app-" + started + "-0000").put("name", "EUMStandInApp").put("user", System.getProperty("user.name"))
                    .put("memoryperslave", usedMb).put("duration", System.currentTimeMillis() - started).put("state", "RUNNING")
                    .put("cores", 1).put("starttime", started);
            if (master) {
                // The worker's id, port and web UI address use this listener's own port, and the
                // master URL always names port 7077, whatever is listening there.
                JSONObject worker = new JSONObject().put("id", "worker-" + started + "-" + host + "-" + getPort()).put("host", host)
                        .put("port", getPort()).put("webuiaddress", "http://" + host + ":" + getPort()).put("cores", cores).put("coresused", 1)
                        .put("coresfree", cores - 1).put("memory", memoryMb).put("memoryused", usedMb).put("memoryfree", memoryMb - usedMb)
                        .put("state", "ALIVE").put("lastheartbeat", System.currentTimeMillis());
                return new JSONObject().put("url", "spark://" + host + ":7077").put("workers", new JSONArray().put(worker)).put("aliveworkers", 1)
                        .put("cores", cores).put("coresused", 1).put("memory", memoryMb).put("memoryused", usedMb)
                        .put("activeapps", new JSONArray().put(app)).put("completedapps", new JSONArray()).put("activedrivers", new JSONArray())
                        .put("status", "ALIVE");
            }
            JSONObject executor = new JSONObject().put("id", 0).put("memory", usedMb).put("appid", app.getString("id"))
                    .put("appdesc", new JSONObject().put("name", app.getString("name")).put("user", app.getString("user")).put("memoryperslave", usedMb));
            return new JSONObject().put("id", "worker-" + started + "-" + host + "-" + getPort()).put("masterurl", "spark://" + host + ":7077")
                    .put("masterwebuiurl", "http://" + host + ":8080").put("cores", cores).put("coresused", 1).put("memory", memoryMb)
                    .put("memoryused", usedMb).put("executors", new JSONArray().put(executor)).put("finishedexecutors", new JSONArray());
        }
        if (!(master ? "/metrics/master/json" : "/metrics/json").equals(path)) {
            return null;
        }
        JSONObject gauges = new JSONObject();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        gaugeUsage(gauges, "jvm.heap", heap);
        gaugeUsage(gauges, "jvm.non-heap", nonHeap);
        gaugeUsage(gauges, "jvm.total", new MemoryUsage(heap.getInit() + nonHeap.getInit(), heap.getUsed() + nonHeap.getUsed(),
                heap.getCommitted() + nonHeap.getCommitted(), heap.getMax() + Math.max(nonHeap.getMax(), 0)));
        GarbageCollectorMXBean old = collector("old");
        GarbageCollectorMXBean young = collector("young");
        // The gauge names are always the Parallel collector's, whatever collector this JVM runs,
        // and Perm-Gen is filled from metaspace. Spark's JVM metrics instead name these gauges
        // after the actual collectors and pools.
        gauges.put("jvm.PS-MarkSweep.count", value(old.getCollectionCount())).put("jvm.PS-MarkSweep.time", value(old.getCollectionTime()));
        gauges.put("jvm.PS-Scavenge.count", value(young.getCollectionCount())).put("jvm.PS-Scavenge.time", value(young.getCollectionTime()));
        String[][] pools = {{"Code-Cache", "code"}, {"PS-Eden-Space", "eden"}, {"PS-Old-Gen", "old"}, {"PS-Perm-Gen", "meta"}, {"PS-Survivor-Space", "survivor"}};
        for (String[] p : pools) {
            MemoryPoolMXBean bean = pool(p[1]);
            if (bean != null) {
                gaugeUsage(gauges, "jvm.pools." + p[0], bean.getUsage());
            }
        }
        if (master) {
            gauges.put("master.aliveWorkers", value(1)).put("master.workers", value(1)).put("master.apps", value(1)).put("master.waitingApps", value(0));
        }
        JSONObject counters = new JSONObject();
        for (String c : new String[] {"fileCacheHits", "filesDiscovered", "hiveClientCalls", "parallelListingJobCount", "partitionsFetched"}) {
            counters.put("HiveExternalCatalog." + c, new JSONObject().put("count", 0));
        }
        JSONObject histograms = new JSONObject();
        for (String h : new String[] {"compilationTime", "generatedClassSize", "generatedMethodSize", "sourceCodeSize"}) {
            histograms.put("CodeGenerator." + h, new JSONObject().put("count", 0).put("mean", 0.0));
        }
        return new JSONObject().put("version", "4.0.0").put("gauges", gauges).put("counters", counters).put("histograms", histograms);
    }

    private static JSONObject value(Object v) {
        return new JSONObject().put("value", v);
    }

    private static void gaugeUsage(JSONObject gauges, String prefix, MemoryUsage u) {
        gauges.put(prefix + ".init", value(u.getInit())).put(prefix + ".used", value(u.getUsed())).put(prefix + ".committed", value(u.getCommitted()))
                .put(prefix + ".max", value(u.getMax())).put(prefix + ".usage", value(u.getMax() > 0 ? (double) u.getUsed() / u.getMax() : 0.0));
    }

    // ------------------------------------------------------------------------------------------ IBM ACE

    private static final DateTimeFormatter DEPLOY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private Object ace(String path) {
        String startup = Instant.ofEpochMilli(started).toString();
        String deployed = LocalDateTime.now().minusDays(3).format(DEPLOY_TIME);
        if (path.equals("/apiv2") || path.equals("/apiv2/")) {
            return new JSONObject().put("name", "EUMNODE").put("type", "integrationNode")
                    .put("properties", new JSONObject().put("httpConnectorPort", getPort()).put("httpsConnectorPort", getPort() + 1))
                    .put("descriptiveProperties", new JSONObject().put("version", "12.0.12.0").put("buildLevel", "ib000-L240112")
                            .put("platformName", System.getProperty("os.name")).put("platformArchitecture", System.getProperty("os.arch"))
                            .put("platformVersion", System.getProperty("os.version")));
        }
        if (path.equals("/apiv2/logs/admin-log")) {
            return adminLog();
        }
        if (path.equals("/apiv2/servers") || path.equals("/apiv2/servers/")) {
            // The server list is fixed. "batch" always shows as stopped with no deployables, and
            // no request here can start, stop or deploy anything.
            return new JSONObject().put("children", new JSONArray()
                    .put(new JSONObject().put("name", "default").put("active", new JSONObject().put("state", "started")))
                    .put(new JSONObject().put("name", "batch").put("active", new JSONObject().put("state", "stopped"))));
        }
        String[] p = path.substring("/apiv2/servers/".length()).split("/");
        if (!path.startsWith("/apiv2/servers/") || !("default".equals(p[0]) || "batch".equals(p[0]))) {
            return null;
        }
        boolean running = "default".equals(p[0]);
        Map<String, String[]> deployables = new LinkedHashMap<>();
        deployables.put("applications", running ? new String[] {"OrderApp", "BillingApp"} : new String[0]);
        deployables.put("rest-apis", running ? new String[] {"CustomerAPI"} : new String[0]);
        deployables.put("services", running ? new String[] {"PaymentService"} : new String[0]);
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        if (p.length == 1) {
            return new JSONObject().put("name", p[0]).put("active", new JSONObject().put("state", running ? "started" : "stopped").put("startupTime", startup))
                    .put("properties", new JSONObject().put("allowBARRegeneration", true).put("brokerDefaultCCSID", 1208).put("defaultQueueManager", ""))
                    .put("descriptiveProperties", new JSONObject().put("buildLevel", "ib000-L240112").put("platformName", System.getProperty("os.name"))
                            .put("platformArchitecture", System.getProperty("os.arch")).put("platformVersion", System.getProperty("os.version"))
                            .put("version", "12.0.12.0"));
        }
        if (p.length == 3 && "logs".equals(p[1]) && "admin-log".equals(p[2])) {
            return adminLog();
        }
        if (p.length == 3 && "resource-managers".equals(p[1]) && "jvm-manager".equals(p[2])) {
            return new JSONObject().put("properties", new JSONObject().put("jvmMaxHeapSize", heap.getMax()).put("jvmMinHeapSize", heap.getInit()))
                    .put("active", new JSONObject().put("statistics", new JSONObject().put("summary", new JSONObject()
                            .put("UsedMemoryInMB", mb(heap.getUsed())).put("CommittedMemoryInMB", mb(heap.getCommitted())).put("InitialMemoryInMB", mb(heap.getInit())))));
        }
        if ("policies".equals(p[1])) {
            if (p.length == 2) {
                return new JSONObject().put("children", new JSONArray().put(new JSONObject().put("name", "EUMPolicies")));
            }
            return "EUMPolicies".equals(p[2]) ? new JSONObject().put("properties", new JSONObject().put("type", "MQEndpoint"))
                    .put("descriptiveProperties", new JSONObject().put("deployTimestamp", deployed).put("lastModified", deployed)) : null;
        }
        String[] names = deployables.get(p[1]);
        if (names == null) {
            return null;
        }
        if (p.length == 2) {
            JSONArray children = new JSONArray();
            for (String n : names) {
                children.put(new JSONObject().put("name", n));
            }
            return new JSONObject().put("children", children);
        }
        if (!List.of(names).contains(p[2])) {
            return null;
        }
        if (p.length == 3) {
            return new JSONObject().put("name", p[2]).put("active", new JSONObject().put("state", "started").put("startupTime", startup))
                    .put("descriptiveProperties", new JSONObject().put("deployBarfile", "/home/aceuser/bars/" + p[2] + ".bar").put("deployTimestamp", deployed));
        }
        // each deployable has one flow, OrderApp a second one
        List<String> flows = "OrderApp".equals(p[2]) ? List.of(p[2] + "Flow", p[2] + "RetryFlow") : List.of(p[2] + "Flow");
        if ("messageflows".equals(p[3]) && p.length == 4) {
            JSONArray children = new JSONArray();
            flows.forEach(f -> children.put(new JSONObject().put("name", f)));
            return new JSONObject().put("children", children);
        }
        if ("messageflows".equals(p[3]) && p.length == 5 && flows.contains(p[4])) {
            return new JSONObject().put("properties", new JSONObject().put("commitCount", 1).put("maximumRateMsgsPerSec", 0))
                    .put("active", new JSONObject().put("state", "started").put("threadsInUse", pool.getActiveCount())
                            .put("threadsCapacity", pool.getMaximumPoolSize()).put("threadsDemanded", pool.getActiveCount()));
        }
        return null;
    }

    private JSONObject adminLog() {
        synchronized (adminLog) {
            return new JSONObject().put("adminLogEntries", new JSONArray(adminLog));
        }
    }
}

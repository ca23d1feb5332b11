/*
 * Each request goes through handle, which counts requests, open exchanges, estimated bytes in and
 * repeated paths (send also counts status classes) and then dispatches on the profile fixed at
 * construction. A null reply becomes a JSON 404 and any exception a JSON 500. The Docker,
 * OpenStack, NGINX Plus, SDP and Oracle VM answers are built here from the shared guest, image,
 * token and swarm maps, which main or the public add methods fill. xen and vmware calls are passed
 * to XenRpc and VimSoap. The ovm, xen and vmware profiles serve HTTPS with a key pair that keytool
 * makes at construction.
 */
package com.calvodex.eum.stubs.virt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in, on 127.0.0.1, for the HTTP APIs of the virtualization, container and proxy products the agent
 * monitors, one profile each. It answers only the paths the agent's collectors read:
 * <ul>
 * <li>"docker": Docker Engine API (/info, /version, /containers/json, /containers/ID/json, /containers/ID/stats,
 * POST /containers/ID/start|stop|restart) and, once a swarm manager ({@link #enableSwarm()}, a service= item), the
 * swarm calls (/swarm, /nodes, /services); Basic auth when credentials are set.</li>
 * <li>"openstack": Keystone v3 version list, POST /v3/auth/tokens, /v3/services; Nova servers/images/hypervisors/
 * os-services; Glance /v2/images; Neutron /v2.0/agents; Cinder os-services.</li>
 * <li>"nginxplus": NGINX Plus API /api/1/connections, ssl, http/requests, http/server_zones, http/upstreams,
 * http/caches, stream/server_zones, stream/upstreams.</li>
 * <li>"sdp": the help desk's GET /api/v3/health_status with a TECHNICIAN_KEY header.</li>
 * <li>"ovm": Oracle VM Manager REST (XML, HTTPS, Basic auth) under /ovm/core/wsapi/rest.</li>
 * <li>"xen": XenServer XML-RPC (HTTPS, POST /), see {@link XenRpc}.</li>
 * <li>"vmware": the vSphere SOAP calls of a session (HTTPS, POST /sdk), see {@link VimSoap}.</li>
 * </ul>
 * Values come from the stand-in's own state: the containers, servers, VMs and services it was given, the requests
 * it served, bytes in and out, and this JVM's memory, threads and CPU time.
 * Run: java ... VirtHttpStandIn PROFILE PORT [user password] [ITEM ...], each ITEM one thing it holds:
 * guest=NAME,IMAGE,STATE[,EXITCODE] (a Docker container, OpenStack server, Oracle VM or XenServer VM; IMAGE is its image,
 * an image=NAME given before it, or OS type; STATE running or anything else for stopped), service=NAME,IMAGE,REPLICAS
 * (a swarm service; makes the Docker engine a swarm manager), image=NAME (an OpenStack image). It prints each guest's and
 * image's id and, for "ovm", the server id. One start per profile:
 * <pre>
 * VirtHttpStandIn docker 2375 docker pw guest=web,nginx:1.25,running guest=batch,busybox,exited,3 service=web,nginx:1.25,2
 * VirtHttpStandIn openstack 5000 demo pw image=cirros guest=vm1,cirros,running guest=vm2,cirros,stopped
 * VirtHttpStandIn ovm 7002 admin pw guest=app-vm,LINUX,running guest=old-vm,WINDOWS,stopped
 * VirtHttpStandIn xen 8443 root pw guest=web-vm,debian,running guest=spare-vm,windows,halted
 * VirtHttpStandIn nginxplus 8080
 * VirtHttpStandIn sdp 8081 technician TECHNICIAN_KEY
 * VirtHttpStandIn vmware 8444 administrator pw
 * </pre>
 */
public class VirtHttpStandIn {

    final String profile;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    final long started = System.currentTimeMillis();
    final AtomicLong requests = new AtomicLong();
    final AtomicLong open = new AtomicLong();
    final AtomicLong bytesIn = new AtomicLong();
    final AtomicLong bytesOut = new AtomicLong();
    final AtomicLong[] statusClass = {new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};
    final Set<String> seenPaths = ConcurrentHashMap.newKeySet();
    final AtomicLong cacheHits = new AtomicLong();
    final AtomicLong cacheMisses = new AtomicLong();
    String user;
    String password;

    /** Docker containers, or OpenStack servers, or Oracle VM / XenServer virtual machines, by id. */
    final Map<String, Guest> guests = new ConcurrentHashMap<>();
    final List<String[]> swarmServices = new CopyOnWriteArrayList<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, String[]> images = new ConcurrentHashMap<>();
    String swarmToken;
    String sdpDatabaseError = "";
    String sdpBackupError;
    Long sdpNonHeapMax;
    public final String hostId = UUID.randomUUID().toString();
    final String hostName = hostName();
    private XenRpc xen;
    private VimSoap vim;

    /** A container or a virtual machine held by the stand-in. */
    public static class Guest {
        public final String id;
        public final String name;
        public final String image;
        public final long created = System.currentTimeMillis();
        public volatile boolean running;
        public volatile int exitCode;
        volatile long startedAt = System.currentTimeMillis();
        volatile long finishedAt;
        volatile long lastCpu;
        volatile long lastSystem;

        Guest(String id, String name, String image, boolean running, int exitCode) {
            this.id = id;
            this.name = name;
            this.image = image;
            this.running = running;
            this.exitCode = exitCode;
        }
    }

    public VirtHttpStandIn(String profile, int port) throws Exception {
        this.profile = profile;
        boolean tls = "ovm".equals(profile) || "xen".equals(profile) || "vmware".equals(profile);
        if (tls) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = s;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        if ("xen".equals(profile)) {
            xen = new XenRpc(this);
        } else if ("vmware".equals(profile)) {
            vim = new VimSoap(this);
        }
    }

    public static void main(String[] args) throws Exception {
        VirtHttpStandIn s = new VirtHttpStandIn(args[0], Integer.parseInt(args[1]));
        int i = 2;
        if (args.length > 3 && !args[2].contains("=")) {
            s.credentials(args[2], args[3]);
            i = 4;
        }
        for (; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            String[] v = kv[1].split(",");
            if (kv[0].equals("image")) {
                System.out.println("image " + v[0] + " " + s.addImage(v[0]));
            } else if (kv[0].equals("service")) {
                (s.swarmToken == null ? s.enableSwarm() : s).addSwarmService(v[0], v[1], Integer.parseInt(v[2]));
            } else {
                String image = s.images.entrySet().stream().filter(e -> e.getValue()[0].equals(v[1])).map(Map.Entry::getKey).findFirst().orElse(v[1]);
                System.out.println(v[0] + " " + s.addGuest(v[0], image, v[2].equals("running"), v.length > 3 ? Integer.parseInt(v[3]) : 0));
            }
        }
        s.start();
        System.out.println(args[0] + " stand-in on 127.0.0.1:" + s.getPort() + ("ovm".equals(args[0]) ? ", server id " + s.hostId : ""));
    }

    public VirtHttpStandIn start() {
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

    /** Requests must carry these credentials (Basic auth, Keystone password, XenAPI or vSphere login). */
    public VirtHttpStandIn credentials(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    /** Adds a container or virtual machine; returns its id. */
    public String addGuest(String name, String image, boolean running, int exitCode) {
        String id = "docker".equals(profile) ? (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "")
                : UUID.randomUUID().toString();
        Guest g = new Guest(id, name, image, running, exitCode);
        if (!running) {
            g.finishedAt = System.currentTimeMillis();
        }
        guests.put(id, g);
        return id;
    }

    public Guest guest(String id) {
        return guests.get(id);
    }

    /** Makes the Docker profile a swarm manager. */
    public VirtHttpStandIn enableSwarm() {
        swarmToken = "SWMTKN-1-" + UUID.randomUUID().toString().replace("-", "");
        return this;
    }

    public void addSwarmService(String name, String image, int replicas) {
        swarmServices.add(new String[] {UUID.randomUUID().toString().replace("-", "").substring(0, 25), name, image,
                String.valueOf(replicas), Instant.now().toString()});
    }

    /** vSphere profile: user names of the open sessions. */
    public java.util.Collection<String> vimSessions() {
        return vim.sessions.values();
    }

    /** vSphere profile: sampling period -> length of the performance intervals set. */
    public Map<Integer, Integer> vimPerfIntervals() {
        return vim.perfIntervals;
    }

    /** SDP: a non-empty text reports the database connection as failed with that message. */
    public void setSdpDatabaseError(String msg) {
        sdpDatabaseError = msg;
    }

    public void setSdpBackupError(String msg) {
        sdpBackupError = msg;
    }

    /** SDP: the non-heap maximum sent (a JVM without a limit reports -1); null sends this JVM's limit or committed size. */
    public void setSdpNonHeapMax(Long max) {
        sdpNonHeapMax = max;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        open.incrementAndGet();
        requests.incrementAndGet();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            long head = ex.getRequestMethod().length() + ex.getRequestURI().toString().length() + 11;
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                for (String v : h.getValue()) head += h.getKey().length() + v.length() + 4;
            }
            bytesIn.addAndGet(head + body.length);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            if (!seenPaths.add(path)) {
                cacheHits.incrementAndGet();
            } else {
                cacheMisses.incrementAndGet();
            }
            Reply r;
            switch (profile) {
                case "docker": r = docker(ex, path, query); break;
                case "openstack": r = openstack(ex, path, new String(body, StandardCharsets.UTF_8)); break;
                case "nginxplus": r = nginx(path); break;
                case "sdp": r = sdp(ex, path); break;
                case "ovm": r = ovm(ex, path); break;
                case "xen": r = new Reply(200, xen.call(new String(body, StandardCharsets.UTF_8)), "text/xml"); break;
                case "vmware": r = vim.call(ex, new String(body, StandardCharsets.UTF_8)); break;
                default: r = null;
            }
            if (r == null) {
                r = new Reply(404, "{\"message\":\"page not found\"}", "application/json");
            }
            send(ex, r);
        } catch (Exception e) {
            send(ex, new Reply(500, new JSONObject().put("message", String.valueOf(e)).toString(), "application/json"));
        } finally {
            open.decrementAndGet();
        }
    }

    static class Reply {
        final int code;
        final String body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        Reply header(String n, String v) {
            headers.put(n, v);
            return this;
        }
    }

    static Reply json(Object o) {
        return new Reply(200, o.toString(), "application/json");
    }

    static Reply xml(String s) {
        return new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s, "application/xml");
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        statusClass[Math.min(4, Math.max(0, r.code / 100 - 1))].incrementAndGet();
        byte[] b = r.body == null ? new byte[0] : r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = r.code == 204 || r.code == 304;
        ex.sendResponseHeaders(r.code, empty ? -1 : b.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
        ex.close();
        bytesOut.addAndGet(b.length);
    }

    /** True when no credentials are set or the Basic auth header carries them. */
    boolean basicAuthOk(HttpExchange ex) {
        if (user == null) {
            return true;
        }
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(user + ":" + password);
    }

    static Reply unauthorized(String body, String type) {
        return new Reply(401, body, type).header("WWW-Authenticate", "Basic realm=\"stand-in\"");
    }

    // ------------------------------------------------------------------ live values

    static long heapUsed() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    static long heapMax() {
        MemoryUsage u = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        return u.getMax() > 0 ? u.getMax() : u.getCommitted();
    }

    static long totalMemory() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    }

    static long freeMemory() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize();
    }

    static double cpuLoad() {
        double l = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
        return l < 0 ? 0 : l;
    }

    static long processCpuNanos() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime();
    }

    static int cpus() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** read_bytes / write_bytes of this process from /proc/self/io (0 where not readable). */
    static long[] processIo() {
        long[] rw = new long[2];
        try {
            for (String line : Files.readAllLines(Path.of("/proc/self/io"))) {
                if (line.startsWith("read_bytes:")) rw[0] = Long.parseLong(line.substring(11).trim());
                if (line.startsWith("write_bytes:")) rw[1] = Long.parseLong(line.substring(12).trim());
            }
        } catch (Exception e) {
            // not Linux: leave 0
        }
        return rw;
    }

    static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    // ------------------------------------------------------------------ Docker Engine

    private Reply docker(HttpExchange ex, String path, String query) {
        if (!basicAuthOk(ex)) {
            return unauthorized("{\"message\":\"unauthorized\"}", "application/json");
        }
        String method = ex.getRequestMethod();
        String[] p = path.split("/");
        if (path.equals("/info")) {
            Set<String> imgs = ConcurrentHashMap.newKeySet();
            long running = 0;
            for (Guest g : guests.values()) {
                imgs.add(g.image);
                running += g.running ? 1 : 0;
            }
            return json(new JSONObject().put("ID", hostId).put("Containers", guests.size()).put("ContainersRunning", running)
                    .put("Images", imgs.size()).put("MemoryLimit", true).put("KernelVersion", System.getProperty("os.version"))
                    .put("OperatingSystem", System.getProperty("os.name")).put("InitPath", "").put("MemTotal", totalMemory())
                    .put("DockerRootDir", System.getProperty("java.io.tmpdir")).put("Name", hostName));
        }
        if (path.equals("/version")) {
            return json(new JSONObject().put("Version", Runtime.version().toString()).put("ApiVersion", "1.41")
                    .put("BuildTime", iso(started)));
        }
        if (path.equals("/containers/json")) {
            boolean all = query.contains("all=1") || query.contains("all=true");
            JSONArray arr = new JSONArray();
            for (Guest g : guests.values()) {
                if (!all && !g.running) continue;
                arr.put(new JSONObject().put("Id", g.id).put("Names", new JSONArray().put("/" + g.name)).put("Image", g.image)
                        .put("State", g.running ? "running" : "exited").put("Status", status(g)).put("Created", g.created / 1000));
            }
            return json(arr);
        }
        if (p.length >= 4 && p[1].equals("containers")) {
            Guest g = guests.get(p[2]);
            if (g == null) {
                return new Reply(404, "{\"message\":\"No such container: " + p[2] + "\"}", "application/json");
            }
            if (method.equals("POST")) {
                // Any POST action other than stop starts the container, and restart always reruns
                // it with a 204. So kill, pause or an unknown action also start it, unlike the
                // Docker Engine API, where kill stops a container and pause freezes it.
                boolean wantRun = !p[3].equals("stop");
                if (!p[3].equals("restart") && g.running == wantRun) {
                    return new Reply(304, "", "application/json");
                }
                g.running = wantRun;
                if (wantRun) {
                    g.startedAt = System.currentTimeMillis();
                    g.exitCode = 0;
                } else {
                    g.finishedAt = System.currentTimeMillis();
                }
                return new Reply(204, "", "application/json");
            }
            if (p[3].equals("json")) {
                JSONObject state = new JSONObject().put("Status", g.running ? "running" : "exited").put("Running", g.running)
                        .put("Paused", false).put("Restarting", false).put("OOMKilled", false).put("Dead", false)
                        .put("Pid", g.running ? ProcessHandle.current().pid() : 0).put("ExitCode", g.exitCode).put("Error", "")
                        .put("StartedAt", iso(g.startedAt)).put("FinishedAt", g.finishedAt == 0 ? "0001-01-01T00:00:00Z" : iso(g.finishedAt));
                // Every running container reports this JVM's process id as Pid and the same fixed
                // IP and MAC address, whereas Docker gives each container its own.
                return json(new JSONObject().put("Id", g.id).put("Created", iso(g.created)).put("Path", "/bin/sh").put("Name", "/" + g.name)
                        .put("RestartCount", 0).put("State", state)
                        .put("NetworkSettings", new JSONObject().put("IPAddress", "127.0.0.1").put("MacAddress", "02:42:ac:11:00:02")
                                .put("Ports", new JSONObject().put(getPort() + "/tcp", new JSONArray())))
                        .put("HostConfig", new JSONObject().put("NetworkMode", "bridge")
                                .put("PortBindings", new JSONObject().put(getPort() + "/tcp", new JSONArray())))
                        .put("Config", new JSONObject().put("Hostname", g.id.substring(0, 12)).put("User", System.getProperty("user.name"))
                                .put("Image", g.image).put("Cmd", new JSONArray().put("/bin/sh"))));
            }
            // Always one sample, whatever the stream query says; the Docker Engine API keeps
            // streaming stats unless stream=false is given.
            if (p[3].equals("stats")) {
                return json(stats(g));
            }
        }
        if (swarmToken != null) {
            if (path.equals("/swarm")) {
                return json(new JSONObject().put("ID", hostId).put("CreatedAt", iso(started)).put("UpdatedAt", iso(started))
                        .put("JoinTokens", new JSONObject().put("Manager", swarmToken).put("Worker", swarmToken.replace("1-", "1-w")))
                        .put("Spec", new JSONObject().put("Name", "default")
                                .put("Orchestration", new JSONObject().put("TaskHistoryRetentionLimit", 5))
                                .put("Raft", new JSONObject().put("SnapshotInterval", 10000).put("ElectionTick", 10).put("HeartbeatTick", 1))
                                .put("EncryptionConfig", new JSONObject().put("AutoLockManagers", false)))
                        .put("SubnetSize", 24).put("DataPathPort", 4789));
            }
            if (path.equals("/nodes")) {
                JSONObject d = new JSONObject().put("Hostname", hostName)
                        .put("Platform", new JSONObject().put("Architecture", System.getProperty("os.arch")).put("OS", System.getProperty("os.name").toLowerCase()))
                        .put("Resources", new JSONObject().put("NanoCPUs", cpus() * 1_000_000_000L).put("MemoryBytes", totalMemory()))
                        .put("Engine", new JSONObject().put("EngineVersion", Runtime.version().toString()));
                return json(new JSONArray().put(new JSONObject().put("ID", hostId.replace("-", "").substring(0, 25))
                        .put("CreatedAt", iso(started)).put("UpdatedAt", iso(System.currentTimeMillis()))
                        .put("Spec", new JSONObject().put("Role", "manager").put("Availability", "active")).put("Description", d)
                        .put("ManagerStatus", new JSONObject().put("Leader", true).put("Reachability", "reachable"))));
            }
            if (path.equals("/services")) {
                JSONArray arr = new JSONArray();
                for (String[] s : swarmServices) {
                    arr.put(new JSONObject().put("ID", s[0]).put("CreatedAt", s[4]).put("UpdatedAt", s[4])
                            .put("Spec", new JSONObject().put("Name", s[1])
                                    .put("TaskTemplate", new JSONObject().put("ContainerSpec", new JSONObject().put("Image", s[2])))
                                    .put("Mode", new JSONObject().put("Replicated", new JSONObject().put("Replicas", Integer.parseInt(s[3]))))
                                    .put("EndpointSpec", new JSONObject().put("Mode", "vip").put("Ports", new JSONArray()
                                            .put(new JSONObject().put("Protocol", "tcp").put("PublishedPort", getPort()).put("TargetPort", 80))))));
                }
                return json(arr);
            }
        } else if (path.equals("/swarm") || path.equals("/nodes") || path.equals("/services")) {
            return new Reply(503, "{\"message\":\"This node is not a swarm manager.\"}", "application/json");
        }
        return null;
    }

    private static String status(Guest g) {
        // Uptime, or time since exit, is always counted in whole seconds, at least 1: five minutes
        // gives "Up 300 seconds", whereas Docker words it as "Up 5 minutes".
        long secs = Math.max(1, (System.currentTimeMillis() - (g.running ? g.startedAt : g.finishedAt)) / 1000);
        return g.running ? "Up " + secs + " seconds" : "Exited (" + g.exitCode + ") " + secs + " seconds ago";
    }

    /** One stats sample: this JVM's heap, CPU time and the stand-in's traffic stand for the container's. */
    private JSONObject stats(Guest g) {
        long cpu = processCpuNanos();
        // Wall time since start in nanoseconds, times the CPU count, plus 1 so it is never 0.
        // After 10 s on 4 CPUs this is 40,000,000,001, whereas Docker reports the host's CPU time
        // here.
        long system = (System.currentTimeMillis() - started) * 1_000_000L * cpus() + 1;
        JSONArray percpu = new JSONArray();
        for (int i = 0; i < cpus(); i++) percpu.put(cpu / cpus());
        JSONObject pre = new JSONObject().put("cpu_usage", new JSONObject().put("total_usage", g.lastCpu))
                .put("system_cpu_usage", g.lastSystem);
        g.lastCpu = cpu;
        g.lastSystem = system;
        long[] io = processIo();
        return new JSONObject().put("read", Instant.now().toString())
                .put("networks", new JSONObject().put("eth0", new JSONObject().put("rx_bytes", bytesIn.get()).put("rx_dropped", 0)
                        .put("tx_bytes", bytesOut.get()).put("tx_dropped", 0)))
                .put("cpu_stats", new JSONObject().put("cpu_usage", new JSONObject().put("total_usage", cpu).put("percpu_usage", percpu))
                        .put("system_cpu_usage", system).put("online_cpus", cpus()))
                .put("precpu_stats", pre)
                .put("memory_stats", new JSONObject().put("usage", heapUsed()).put("limit", heapMax())
                        .put("stats", new JSONObject().put("cache", 0).put("active_file", 0).put("inactive_file", 0)))
                .put("blkio_stats", new JSONObject().put("io_service_bytes_recursive", new JSONArray()
                        .put(new JSONObject().put("major", 8).put("minor", 0).put("op", "Read").put("value", io[0]))
                        .put(new JSONObject().put("major", 8).put("minor", 0).put("op", "Write").put("value", io[1]))
                        .put(new JSONObject().put("major", 8).put("minor", 0).put("op", "Total").put("value", io[0] + io[1]))));
    }

    // ------------------------------------------------------------------ OpenStack

    /** Adds a Glance image; returns its id. */
    public String addImage(String name) {
        String id = UUID.randomUUID().toString();
        // Size is the name's length in MiB, so cirros gives 6 × 1048576 = 6291456 bytes, rather
        // than the size of an image file as in Glance.
        images.put(id, new String[] {name, "active", "public", "qcow2", String.valueOf(name.length() * 1048576L)});
        return id;
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private Reply openstack(HttpExchange ex, String path, String body) {
        String method = ex.getRequestMethod();
        if (path.equals("/") || path.isEmpty()) {
            return new Reply(300, new JSONObject().put("versions", new JSONObject().put("values", new JSONArray()
                    .put(new JSONObject().put("id", "v3.14").put("status", "stable").put("updated", iso(started))
                            .put("links", new JSONArray().put(new JSONObject().put("rel", "self").put("href", base() + "/v3/")))))).toString(),
                    "application/json");
        }
        if (path.equals("/v3/auth/tokens") && method.equals("POST")) {
            JSONObject u = new JSONObject(body).getJSONObject("auth").getJSONObject("identity").getJSONObject("password").getJSONObject("user");
            // With no credentials set, any user name and password gets a token, whereas Keystone
            // always checks them. The scope in the request is not read: the project comes from the
            // hash of the user name, so one user always gets the same project.
            if (user != null && !(user.equals(u.optString("name")) && password.equals(u.optString("password")))) {
                return new Reply(401, "{\"error\":{\"code\":401,\"message\":\"The request you have made requires authentication.\",\"title\":\"Unauthorized\"}}", "application/json");
            }
            String tok = UUID.randomUUID().toString().replace("-", "");
            String project = "p" + Integer.toHexString(u.optString("name").hashCode());
            // Tokens are never expired or revoked here, even though expires_at is one hour out;
            // Keystone rejects a token after its expiry.
            tokens.put(tok, project);
            JSONArray catalog = new JSONArray()
                    .put(entry("identity", "keystone", base() + "/v3"))
                    .put(entry("compute", "nova", base() + "/compute/v2.1"))
                    .put(entry("image", "glance", base() + "/image"))
                    .put(entry("network", "neutron", base() + "/network"))
                    .put(entry("volume", "cinder", base() + "/volume"))
                    .put(entry("volumev3", "cinderv3", base() + "/volume/v3/" + project));
            return new Reply(201, new JSONObject().put("token", new JSONObject().put("methods", new JSONArray().put("password"))
                    .put("expires_at", iso(System.currentTimeMillis() + 3600_000)).put("project", new JSONObject().put("id", project).put("name", project))
                    .put("catalog", catalog)).toString(), "application/json").header("X-Subject-Token", tok);
        }
        String tok = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (tok == null || !tokens.containsKey(tok)) {
            return new Reply(401, "{\"error\":{\"code\":401,\"message\":\"The request you have made requires authentication.\"}}", "application/json");
        }
        String project = tokens.get(tok);
        switch (path) {
            case "/v3": case "/v3/": case "/compute/v2.1": case "/image": case "/network": case "/volume": return json(new JSONObject().put("version", "stand-in"));
            case "/v3/services": {
                JSONArray a = new JSONArray();
                String[][] s = {{"identity", "keystone"}, {"compute", "nova"}, {"image", "glance"}, {"network", "neutron"}, {"volume", "cinder"}, {"volumev3", "cinderv3"}};
                for (String[] x : s) a.put(new JSONObject().put("id", Integer.toHexString(x[1].hashCode())).put("type", x[0]).put("name", x[1]).put("enabled", true));
                return json(new JSONObject().put("services", a));
            }
            case "/compute/v2.1/servers/detail": {
                JSONArray a = new JSONArray();
                // Every token sees every guest, whichever project it maps to, whereas Nova lists
                // only the project's servers. Guests only ever show as ACTIVE or SHUTOFF.
                for (Guest g : guests.values()) {
                    a.put(new JSONObject().put("id", g.id).put("name", g.name).put("status", g.running ? "ACTIVE" : "SHUTOFF")
                            .put("image", new JSONObject().put("id", g.image)));
                }
                return json(new JSONObject().put("servers", a));
            }
            case "/compute/v2.1/os-hypervisors":
                return json(new JSONObject().put("hypervisors", new JSONArray().put(new JSONObject().put("id", 1)
                        .put("hypervisor_hostname", hostName).put("state", "up").put("status", "enabled"))));
            case "/compute/v2.1/os-services": {
                JSONArray a = new JSONArray();
                String[] bins = {"nova-scheduler", "nova-conductor", "nova-compute"};
                for (int i = 0; i < bins.length; i++) {
                    a.put(new JSONObject().put("id", i + 1).put("binary", bins[i]).put("host", hostName).put("status", "enabled")
                            .put("state", "up").put("zone", i == 2 ? "nova" : "internal"));
                }
                return json(new JSONObject().put("services", a));
            }
            case "/image/v2/images": {
                JSONArray a = new JSONArray();
                images.forEach((id, v) -> a.put(new JSONObject().put("id", id).put("name", v[0]).put("status", v[1]).put("visibility", v[2])
                        .put("disk_format", v[3]).put("size", Long.parseLong(v[4]))));
                return json(new JSONObject().put("images", a));
            }
            case "/network/v2.0/agents":
                return json(new JSONObject().put("agents", new JSONArray()
                        .put(new JSONObject().put("id", UUID.nameUUIDFromBytes("dhcp".getBytes()).toString()).put("agent_type", "DHCP agent")
                                .put("host", hostName).put("alive", true).put("admin_state_up", true))));
            default:
        }
        if (path.startsWith("/compute/v2.1/images/")) {
            String[] v = images.get(path.substring("/compute/v2.1/images/".length()));
            return v == null ? new Reply(404, "{\"itemNotFound\":{\"code\":404,\"message\":\"Image not found.\"}}", "application/json")
                    : json(new JSONObject().put("image", new JSONObject().put("id", path.substring(21)).put("name", v[0])));
        }
        if (path.equals("/volume/v3/" + project) || path.equals("/volume/v3/" + project + "/")) {
            return json(new JSONObject().put("version", "stand-in"));
        }
        if (path.equals("/volume/v3/" + project + "/os-services")) {
            return json(new JSONObject().put("services", new JSONArray()
                    .put(new JSONObject().put("binary", "cinder-scheduler").put("host", hostName).put("zone", "nova").put("state", "up").put("status", "enabled"))
                    .put(new JSONObject().put("binary", "cinder-volume").put("host", hostName + "@lvm").put("zone", "nova").put("state", "up").put("status", "enabled"))));
        }
        return null;
    }

    private static JSONObject entry(String type, String name, String url) {
        JSONArray eps = new JSONArray();
        for (String itf : new String[] {"public", "internal", "admin"}) {
            eps.put(new JSONObject().put("region_id", "RegionOne").put("interface", itf).put("url", url));
        }
        return new JSONObject().put("type", type).put("name", name).put("endpoints", eps);
    }

    // ------------------------------------------------------------------ NGINX Plus

    private JSONObject responses() {
        return new JSONObject().put("1xx", statusClass[0].get()).put("2xx", statusClass[1].get()).put("3xx", statusClass[2].get())
                .put("4xx", statusClass[3].get()).put("5xx", statusClass[4].get()).put("total", requests.get() - open.get());
    }

    private Reply nginx(String path) {
        String peer = "127.0.0.1:" + getPort();
        // checks counts every request and fails counts every 4xx or 5xx reply, whereas NGINX Plus
        // counts its own health probes.
        JSONObject health = new JSONObject().put("checks", requests.get()).put("fails", statusClass[3].get() + statusClass[4].get());
        switch (path) {
            case "/api/1/connections":
                return json(new JSONObject().put("accepted", requests.get()).put("dropped", 0).put("active", open.get()).put("idle", 0));
            case "/api/1/ssl":
                // Handshake and reuse counters stay 0 whatever is served, whereas NGINX Plus
                // counts them.
                return json(new JSONObject().put("handshakes", 0).put("handshakes_failed", 0).put("session_reuses", 0));
            case "/api/1/http/requests":
                return json(new JSONObject().put("total", requests.get()).put("current", open.get()));
            case "/api/1/http/server_zones/":
                return json(new JSONObject().put("api", new JSONObject().put("processing", open.get()).put("requests", requests.get())
                        .put("responses", responses()).put("discarded", 0).put("received", bytesIn.get()).put("sent", bytesOut.get())));
            case "/api/1/http/upstreams/":
                return json(new JSONObject().put("api_backend", new JSONObject().put("peers", new JSONArray().put(new JSONObject()
                        .put("id", 0).put("server", peer).put("name", peer).put("requests", requests.get()).put("responses", responses())
                        .put("received", bytesIn.get()).put("sent", bytesOut.get()).put("health_checks", health)
                        .put("response_time", 1).put("state", "up")))));
            case "/api/1/http/caches/":
                // Cache figures come from paths, not cached content as in NGINX Plus. A path seen
                // before counts as a hit and a new one as a miss. Size is 1024 bytes per distinct
                // path, so three distinct paths give 3072.
                return json(new JSONObject().put("api_cache", new JSONObject().put("cold", false).put("size", seenPaths.size() * 1024L)
                        .put("max_size", 1048576).put("hit", new JSONObject().put("responses", cacheHits.get()))
                        .put("stale", new JSONObject().put("responses", 0)).put("updating", new JSONObject().put("responses", 0))
                        .put("revalidated", new JSONObject().put("responses", 0))
                        .put("miss", new JSONObject().put("responses", cacheMisses.get()).put("responses_written", cacheMisses.get()))
                        .put("expired", new JSONObject().put("responses", 0).put("responses_written", 0))
                        .put("bypass", new JSONObject().put("responses", 0).put("responses_written", 0))));
            case "/api/1/stream/server_zones/":
                return json(new JSONObject().put("tcp_api", new JSONObject().put("processing", open.get()).put("connections", requests.get())
                        .put("sessions", new JSONObject().put("2xx", statusClass[1].get()).put("4xx", statusClass[3].get()).put("5xx", statusClass[4].get()))
                        .put("received", bytesIn.get()).put("sent", bytesOut.get()).put("discarded", 0)));
            case "/api/1/stream/upstreams/":
                return json(new JSONObject().put("tcp_backend", new JSONObject().put("peers", new JSONArray().put(new JSONObject()
                        .put("id", 0).put("server", peer).put("name", peer).put("active", open.get()).put("connections", requests.get())
                        .put("received", bytesIn.get()).put("sent", bytesOut.get()).put("health_checks", health)
                        .put("response_time", 1).put("state", "up")))));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ SDP health

    private Reply sdp(HttpExchange ex, String path) {
        if (!path.equals("/api/v3/health_status")) {
            return null;
        }
        String key = ex.getRequestHeaders().getFirst("TECHNICIAN_KEY");
        if (password != null && !password.equals(key)) {
            return json(new JSONObject().put("response_status", new JSONObject().put("status", "Failed").put("status_code", 4000)
                    .put("messages", new JSONArray().put(new JSONObject().put("status_code", "401").put("type", "failed")
                            .put("message", "Invalid TECHNICIAN_KEY")))));
        }
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        long heapMax = heapMax();
        long nonHeapMax = sdpNonHeapMax != null ? sdpNonHeapMax : nonHeap.getMax() > 0 ? nonHeap.getMax() : nonHeap.getCommitted();
        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        long[] dead = t.findDeadlockedThreads();
        long blocked = 0;
        for (java.lang.management.ThreadInfo i : t.getThreadInfo(t.getAllThreadIds())) {
            if (i != null && i.getThreadState() == Thread.State.BLOCKED) blocked++;
        }
        long age = (System.currentTimeMillis() - started) / 86_400_000L;
        JSONObject backup = new JSONObject().put("enabled", true).put("error_message", sdpBackupError == null ? JSONObject.NULL : sdpBackupError)
                .put("last_scheduled_time", new JSONObject().put("display_value", new java.util.Date(started).toString()).put("value", String.valueOf(started)))
                .put("error_occured_at", sdpBackupError == null ? JSONObject.NULL : new JSONObject().put("display_value", new java.util.Date().toString()))
                .put("no_of_days_since_backup_taken", age);
        JSONObject db = new JSONObject().put("DBConStatus", sdpDatabaseError.isEmpty() ? "SUCCESS" : "FAILED");
        if (!sdpDatabaseError.isEmpty()) {
            db.put("DBConStatusMsg", sdpDatabaseError);
        }
        JSONObject health = new JSONObject()
                .put("mail_fetching_details", new JSONObject().put("mail_fetching_status", true).put("error_message", JSONObject.NULL)
                        .put("last_mail_fetch_run_status", "success").put("performed_by", new JSONObject().put("name", System.getProperty("user.name")))
                        .put("portal_name", "default"))
                .put("database_connection_details", db)
                .put("backup_schedule_details", backup)
                .put("memory_details", new JSONObject().put("heap_max", heapMax).put("heap_used", heap.getUsed()).put("heap_free", heapMax - heap.getUsed())
                        .put("non_heap_max", nonHeapMax).put("non_heap_used", nonHeap.getUsed()).put("non_heap_free", nonHeapMax - nonHeap.getUsed()))
                .put("thread_details", new JSONObject().put("total_thread_count", t.getTotalStartedThreadCount()).put("thread_count", t.getThreadCount())
                        .put("blocked_count", blocked).put("deadlock_count", dead == null ? 0 : dead.length)
                        .put("cpu_usage_percentage", Math.round(cpuLoad() * 100)));
        return json(new JSONObject().put("health_status", health));
    }

    // ------------------------------------------------------------------ Oracle VM Manager

    static final String OVM = "/ovm/core/wsapi/rest";

    private String ref(String type, String id, String name) {
        return "<id><type>com.oracle.ovm.mgr.ws.model." + type + "</type><value>" + id + "</value><name>" + name + "</name><uri>https://127.0.0.1:"
                + getPort() + OVM + "/" + type + "/" + id + "</uri></id>";
    }

    private String idRef(String tag, String type, String id, String name) {
        return "<" + tag + "><type>com.oracle.ovm.mgr.ws.model." + type + "</type><value>" + id + "</value><name>" + name
                + "</name><uri>https://127.0.0.1:" + getPort() + OVM + "/" + type + "/" + id + "</uri></" + tag + ">";
    }

    private Reply ovm(HttpExchange ex, String path) {
        // With no credentials set, every request passes, whereas Oracle VM Manager always requires
        // a login.
        if (!basicAuthOk(ex)) {
            return new Reply(401, "<?xml version=\"1.0\"?><errorDetails><message>Invalid username or password</message><wsErrorCode>AUTHENTICATION_FAILED</wsErrorCode></errorDetails>", "application/xml");
        }
        if (!path.startsWith(OVM)) {
            return null;
        }
        String[] p = path.substring(OVM.length()).split("/");
        String type = p.length > 1 ? p[1] : "";
        String id = p.length > 2 ? p[2] : "";
        switch (type) {
            case "Manager":
                return xml("<manager>" + ref("Manager", hostId, "OVM Manager") + "<managerRunState>RUNNING</managerRunState></manager>");
            case "logout":
                return xml("<logout/>");
            case "Statistic":
                return p.length > 4 && p[2].equals("Server") && p[3].equals(hostId) ? xml(statistic(p[4], null)) : null;
            case "Server": {
                if (!id.equals(hostId)) return notFound(id);
                StringBuilder sb = new StringBuilder("<server>").append(ref("Server", hostId, hostName))
                        .append("<serverRunState>RUNNING</serverRunState><ipAddress>127.0.0.1</ipAddress><maintenanceMode>false</maintenanceMode>")
                        .append("<ovmVersion>").append(Runtime.version().feature()).append(".0</ovmVersion>")
                        .append(idRef("ethernetPortIds", "EthernetPort", "port-lo", "lo"))
                        .append("<hypervisor><type>XEN</type></hypervisor>")
                        .append("<memory>").append(totalMemory() / 1048576).append("</memory>")
                        .append(idRef("controlDomainIds", "ControlDomain", "dom0-" + hostId, "Domain-0"))
                        .append("<processorType>").append(System.getProperty("os.arch")).append("</processorType>")
                        .append("<coresPerProcessorSocket>").append(cpus()).append("</coresPerProcessorSocket><threadsPerCore>1</threadsPerCore>")
                        .append("<processorSpeed>").append(cpuKHz()).append("</processorSpeed>");
                for (int i = 0; i < cpus(); i++) sb.append(idRef("cpuIds", "Cpu", hostId + "-cpu" + i, "cpu" + i));
                sb.append(idRef("storageElementIds", "StorageElement", "disk-root", "root"));
                for (Guest g : guests.values()) sb.append(idRef("vmIds", "Vm", g.id, g.name));
                return xml(sb.append("</server>").toString());
            }
            case "ControlDomain":
                return xml("<controlDomain>" + ref("ControlDomain", id, "Domain-0") + "<osName>" + System.getProperty("os.name")
                        + "</osName><osType>" + System.getProperty("os.name").toUpperCase() + "</osType><memory>" + heapMax() / 1048576 + "</memory></controlDomain>");
            case "EthernetPort":
                return xml("<ethernetPort>" + ref("EthernetPort", id, "lo") + "<interfaceName>lo</interfaceName><portState>UP</portState>"
                        + "<macAddress>00:00:00:00:00:00</macAddress><networkId><name>loopback</name></networkId><mtu>65536</mtu>"
                        + "<IPAddresses><address>127.0.0.1</address></IPAddresses></ethernetPort>");
            case "StorageElement":
                return xml("<storageElement>" + ref("StorageElement", id, "root") + "<size>" + new File("/").getTotalSpace()
                        + "</size><volumeGroupId><name>vg0</name></volumeGroupId>" + idRef("storageArrayId", "StorageArray", "array0", "local")
                        + "<type>LUN</type></storageElement>");
            case "StorageArray":
                return xml("<storageArray>" + ref("StorageArray", id, "local") + "<storageArrayPluginId><name>Generic FC SAN Array</name></storageArrayPluginId></storageArray>");
            case "Vm": {
                Guest g = guests.get(id);
                if (g == null) return notFound(id);
                if (p.length > 4 && p[3].equals("Statistic")) return xml(statistic(p[4], g));
                return xml("<vm>" + ref("Vm", g.id, g.name) + "<vmRunState>" + (g.running ? "RUNNING" : "STOPPED") + "</vmRunState>"
                        + "<osType>" + g.image + "</osType><cpuCount>" + cpus() + "</cpuCount><memory>" + heapMax() / 1048576 + "</memory>"
                        + idRef("virtualNicIds", "VirtualNic", "nic-" + g.id, "nic0") + idRef("repositoryId", "Repository", "repo0", "repository")
                        + idRef("vmDiskMappingIds", "VmDiskMapping", "map-" + g.id, "map0") + "</vm>");
            }
            case "VirtualNic":
                return xml("<virtualNic>" + ref("VirtualNic", id, "nic0") + "<macAddress>00:21:f6:00:00:01</macAddress>"
                        + "<ipAddresses><address>127.0.0.1</address></ipAddresses><networkId><name>loopback</name></networkId></virtualNic>");
            case "VmDiskMapping":
                return xml("<vmDiskMapping>" + ref("VmDiskMapping", id, "map0") + idRef("virtualDiskId", "VirtualDisk", "vdisk-" + id, "disk0") + "</vmDiskMapping>");
            case "VirtualDisk":
                return xml("<virtualDisk>" + ref("VirtualDisk", id, "disk0") + "<diskType>VIRTUAL_DISK</diskType><size>" + new File("/").getTotalSpace()
                        + "</size><absolutePath>" + System.getProperty("java.io.tmpdir") + "/" + id + ".img</absolutePath><mountedPath>"
                        + System.getProperty("java.io.tmpdir") + "</mountedPath></virtualDisk>");
            default:
                return null;
        }
    }

    private static Reply notFound(String id) {
        return new Reply(404, "<?xml version=\"1.0\"?><errorDetails><message>No such object: " + id + "</message><wsErrorCode>OBJECT_NOT_FOUND</wsErrorCode></errorDetails>", "application/xml");
    }

    /** A statistic document: the first value element names the series, the second holds the latest sample. */
    private String statistic(String t, Guest g) {
        long[] io = processIo();
        String v;
        switch (t) {
            case "CPU_UTILIZATION": v = String.valueOf(g == null ? cpuLoad() * 100 : cpuLoad()); break;
            case "MEMORY_UTILIZATION": v = String.valueOf(g == null ? 100.0 * (totalMemory() - freeMemory()) / totalMemory() : (double) heapUsed() / heapMax()); break;
            case "DISK_READ": v = String.valueOf(io[0]); break;
            case "DISK_WRITE": v = String.valueOf(io[1]); break;
            case "NETWORK_RECEIVED": v = String.valueOf(bytesIn.get()); break;
            case "NETWORK_SENT": v = String.valueOf(bytesOut.get()); break;
            case "FREE_MEMORY": v = String.valueOf((g == null ? freeMemory() : heapMax() - heapUsed()) / 1048576); break;
            case "MEMORY_USED": v = String.valueOf((g == null ? totalMemory() - freeMemory() : heapUsed()) / 1048576); break;
            default: v = "0";
        }
        return "<statistic><id><value>" + t + "</value></id><statisticData><time>" + System.currentTimeMillis() + "</time><value>" + v
                + "</value></statisticData></statistic>";
    }

    static long cpuKHz() {
        try {
            for (String line : Files.readAllLines(Path.of("/proc/cpuinfo"))) {
                if (line.startsWith("cpu MHz")) return (long) (Double.parseDouble(line.split(":")[1].trim()) * 1000);
            }
        } catch (Exception e) {
            // no /proc
        }
        return 0;
    }

    // ------------------------------------------------------------------ TLS

    private static SSLContext selfSigned() throws Exception {
        File dir = Files.createTempDirectory("virt-standin").toFile();
        File ks = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        ks.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}

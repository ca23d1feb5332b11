/*
 * The constructor loads the H2 tables, builds the monitor tree of value suppliers, and seeds the
 * job list: two scheduled jobs, an hour-long run, an aborted run, and collector runs every two
 * seconds on the two-thread job runner. It then starts the HTTP server on four threads. handle
 * checks Basic authentication, takes the first element of the SOAP Body as the function name and
 * dispatches on it; BAPI_SYSTEM_ and BAPI_XBP_ calls reach xmi only with a session cookie logged
 * on to XAL or XBP. Each request updates the counters that the tree's suppliers read back, so CCMS
 * values follow the calls served so far.
 */
package com.calvodex.eum.stubs.rdbms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an SAP S/4HANA application server's SOAP-RFC service (POST /sap/bc/soap/rfc), the
 * host the S/4HANA monitor talks to. HTTP on 127.0.0.1 with basic authentication (a wrong password
 * gets 401 and a security syslog alert). It answers the function modules the monitor calls from
 * its own state:
 * <ul>
 * <li>RFC_SYSTEM_INFO: its system id, host and release;</li>
 * <li>BAPI_XMI_LOGON / LOGOFF (XAL, XBP): sessions held in a session cookie (session_mode=1 opens one);</li>
 * <li>CCMS (BAPI_SYSTEM_MON_GETLIST/GETTREE, MTE_GETTIDBYNAME, MTE_GETPERFCURVAL, MT_GETALERTDATA):
 * a monitor tree whose counters are measured on this process: response and queue times of the
 * requests it served, users logged on, its JVM's CPU load and heap, the machine's file systems, its
 * background work processes and job queue, its enqueue table and table buffer; alerts it raised
 * itself (failed logons, aborted jobs);</li>
 * <li>RFC_READ_TABLE: the tables it keeps in an in-memory H2 database (CVERS, ARFCSSTATE, EDIDC,
 * SWWWIHEAD, TRFCQOUT, TRFCQIN, QSENDDEST, QIWKTAB, RSPCLOGCHAIN, DD03L, DD04L, DD07T);</li>
 * <li>ENQUE_READ: its lock table (the background job being run holds an exclusive lock);</li>
 * <li>STUM_WP_SERVER_ACTIVITY: its work processes, i.e. its request threads (dialog) and its job
 * runner threads (background), running or waiting as they are;</li>
 * <li>BAPI_XBP_JOB_SELECT / JOBLOG_READ: the jobs its job runner schedules and runs.</li>
 * </ul>
 * Run: java -cp target/classes:&lt;deps&gt; com.calvodex.eum.stubs.rdbms.S4HanaSoapStandIn PORT USER PASSWORD [ECC]
 * (ECC: the system reports SAP_APPL without S4CORE, i.e. an ECC system).
 */
public class S4HanaSoapStandIn {

    static final String SID = "S4H";
    private static final int DIALOG_WPS = 4;
    private static final int BACKGROUND_WPS = 2;
    private static final DateTimeFormatter DATS = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIMS = DateTimeFormatter.ofPattern("HHmmss");

    private final HttpServer server;
    private final ScheduledExecutorService jobRunner;
    private final Connection db;
    private final String user;
    private final String password;
    private final String host;
    private final long started = System.currentTimeMillis();

    /** cookie value -> XMI interfaces logged on in that session */
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    /** work process number -> what it is doing now (null = waiting) */
    private final Map<Integer, String> dialogBusy = new ConcurrentHashMap<>();
    private final Map<Integer, String> backgroundBusy = new ConcurrentHashMap<>();
    private final Map<String, Integer> wpOfThread = new ConcurrentHashMap<>();
    private final AtomicInteger nextDialogWp = new AtomicInteger();
    private final AtomicInteger nextBackgroundWp = new AtomicInteger();
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong responseMicros = new AtomicLong();
    private final AtomicLong queueMicros = new AtomicLong();
    private final AtomicLong dbMicros = new AtomicLong();
    private final AtomicLong dbRequests = new AtomicLong();
    private final AtomicLong enqueues = new AtomicLong();
    private final AtomicLong dequeues = new AtomicLong();
    private final AtomicLong tableReads = new AtomicLong();
    private final AtomicLong tableBufferHits = new AtomicLong();
    private final Set<String> bufferedTables = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> jobs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> locks = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> alerts = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger jobCounter = new AtomicInteger(10000000);
    private final List<Mte> tree = new ArrayList<>();

    private S4HanaSoapStandIn(int port, String user, String password, boolean ecc) throws Exception {
        this.user = user;
        this.password = password;
        this.host = "localhost";
        db = DriverManager.getConnection("jdbc:h2:mem:s4hana-" + port + ";DB_CLOSE_DELAY=-1", "sa", "");
        createTables(ecc);
        buildTree();
        jobRunner = Executors.newScheduledThreadPool(BACKGROUND_WPS);
        LocalDateTime now = LocalDateTime.now();
        job("SAP_REORG_JOBS", "S", now.plusHours(1), null, null);
        job("Z_BILLING_RUN", "P", now.plusDays(1), null, null);
        jobRunner.submit(() -> runJob("Z_INVENTORY_RECALC", false, TimeUnit.HOURS.toMillis(1)));
        jobRunner.submit(() -> runJob("Z_MATERIAL_IMPORT", true)).get();
        jobRunner.submit(() -> runJob("SAP_COLLECTOR_FOR_PERFMONITOR", false)).get();
        jobRunner.scheduleAtFixedRate(() -> runJob("SAP_COLLECTOR_FOR_PERFMONITOR", false), 2, 2, TimeUnit.SECONDS);
        // answers go out at once (no Nagle delay on the small SOAP replies)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sap/bc/soap/rfc", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(DIALOG_WPS));
        server.start();
    }

    public static S4HanaSoapStandIn start(int port, String user, String password, boolean ecc) throws Exception {
        return new S4HanaSoapStandIn(port, user, password, ecc);
    }

    public void stop() {
        server.stop(0);
        jobRunner.shutdownNow();
        try (Statement st = db.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            // in-memory database
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 && "ECC".equalsIgnoreCase(args[3]));
        System.out.println("S/4HANA SOAP-RFC stand-in listening on http://127.0.0.1:" + args[0] + "/sap/bc/soap/rfc");
    }

    // ------------------------------------------------------------------ state

    private void createTables(boolean ecc) throws SQLException {
        String today = LocalDate.now().format(DATS);
        String yesterday = LocalDate.now().minusDays(1).format(DATS);
        String[] ddl = {
            "CREATE TABLE CVERS(COMPONENT VARCHAR(30), RELEASE VARCHAR(10), EXTRELEASE VARCHAR(10), COMP_TYPE VARCHAR(1))",
            ecc ? "INSERT INTO CVERS VALUES ('SAP_BASIS', '750', '0025', 'S'), ('SAP_APPL', '618', '0023', 'S')"
                : "INSERT INTO CVERS VALUES ('SAP_BASIS', '757', '0002', 'S'), ('S4CORE', '107', '0002', 'R'), ('SAP_ABA', '75H', '0002', 'S')",
            "CREATE TABLE ARFCSSTATE(ARFCTIDCNT VARCHAR(24), ARFCDEST VARCHAR(32), ARFCSTATE VARCHAR(8), ARFCFNAM VARCHAR(30), ARFCUZEIT VARCHAR(6),"
                + " ARFCDATUM VARCHAR(8), ARFCUSER VARCHAR(12), ARFCTCODE VARCHAR(20), ARFCMSG VARCHAR(128))",
            "INSERT INTO ARFCSSTATE VALUES ('0A1B2C3D4E5F0001', 'ERP_PROD', 'SYSFAIL', 'Z_POST_INVOICE', '101500', '" + today
                + "', 'BATCHUSER', 'SE38', 'Connection to partner broken'), ('0A1B2C3D4E5F0002', 'CRM_PROD', 'RECORDED', 'BAPI_CUSTOMER_CHANGE', '091200', '"
                + today + "', 'RFCUSER', 'VA01', '')",
            "CREATE TABLE EDIDC(DOCNUM VARCHAR(16), STATUS VARCHAR(2), DIRECT VARCHAR(1), MESTYP VARCHAR(30), IDOCTP VARCHAR(30), SNDPRN VARCHAR(10),"
                + " RCVPRN VARCHAR(10), CREDAT VARCHAR(8), CRETIM VARCHAR(6))",
            "INSERT INTO EDIDC VALUES ('0000000000412001', '51', '2', 'ORDERS', 'ORDERS05', 'CUST100', 'S4HCLNT100', '" + today + "', '083000'),"
                + " ('0000000000412002', '03', '1', 'INVOIC', 'INVOIC02', 'S4HCLNT100', 'CUST100', '" + yesterday + "', '170500')",
            "CREATE TABLE SWWWIHEAD(WI_ID VARCHAR(12), WI_TYPE VARCHAR(1), WI_STAT VARCHAR(12), WI_CREATOR VARCHAR(14), WI_CD VARCHAR(8), WI_CT VARCHAR(6),"
                + " WI_AED VARCHAR(8), WI_TEXT VARCHAR(120))",
            "INSERT INTO SWWWIHEAD VALUES ('000000381001', 'W', 'READY', 'USWORKFLOW', '" + today + "', '071000', '00000000', 'Approve purchase requisition 10004711'),"
                + " ('000000381002', 'F', 'ERROR', 'USWORKFLOW', '" + yesterday + "', '150000', '00000000', 'Release sales order 4711')",
            "CREATE TABLE TRFCQOUT(QNAME VARCHAR(24), QCOUNT INT, DEST VARCHAR(32), QSTATE VARCHAR(10), QLOCKCNT INT, QRFCUSER VARCHAR(12),"
                + " QRFCFNAM VARCHAR(30), QRFCUZEIT VARCHAR(6), QRFCDATUM VARCHAR(8), QLUWCNT INT, ERRMESS VARCHAR(128))",
            "INSERT INTO TRFCQOUT VALUES ('CSA_ORDER_4711', 1, 'CRM_PROD', 'SYSFAIL', 0, 'RFCUSER', 'CRM_ORDER_SEND', '101000', '" + today
                + "', 3, 'Destination CRM_PROD not reachable')",
            "CREATE TABLE TRFCQIN AS SELECT * FROM TRFCQOUT WITH NO DATA",
            "INSERT INTO TRFCQIN VALUES ('R3AD_MATERIAL', 1, 'NONE', 'READY', 0, 'RFCUSER', 'MATERIAL_INBOUND', '094500', '" + today + "', 12, '')",
            "CREATE TABLE QSENDDEST(MANDT VARCHAR(3), DEST VARCHAR(32), TYPE VARCHAR(1), WKSTATE VARCHAR(1), MAXCONN INT, MAXTIME INT, DATUM VARCHAR(8), UZEIT VARCHAR(6))",
            "INSERT INTO QSENDDEST VALUES ('100', 'CRM_PROD', 'R', 'A', 10, 60, '" + yesterday + "', '120000')",
            "CREATE TABLE QIWKTAB(MANDT VARCHAR(3), USERDEST VARCHAR(32), QNAME VARCHAR(24), WKSTATE VARCHAR(1), MAX_CONN INT, MAXTIME INT, DATUM VARCHAR(8),"
                + " UZEIT VARCHAR(6), RFCMESS VARCHAR(128))",
            "INSERT INTO QIWKTAB VALUES ('100', 'NONE', 'R3AD_*', 'I', 5, 60, '" + yesterday + "', '120000', '')",
            "CREATE TABLE RSPCLOGCHAIN(CHAIN_ID VARCHAR(25), LOG_ID VARCHAR(25), DRAW_TYPE VARCHAR(10), DRAW_VARIANT VARCHAR(30), DATUM VARCHAR(8), ZEIT VARCHAR(6),"
                + " ANALYZED VARCHAR(1), ANALYZED_STATUS VARCHAR(1), META_REPORTED VARCHAR(1), SYNCHRONOUS VARCHAR(1), REPORTED_STATUS VARCHAR(1), MANUAL_ABORT VARCHAR(1))",
            "INSERT INTO RSPCLOGCHAIN VALUES ('ZPC_SALES_DAILY', 'D4H2K1MZ0A1B2C3D4E5F6G7H8', 'TRIGGER', 'ZSALES_START', '" + today
                + "', '020000', 'X', 'G', '', '', 'G', ''), ('ZPC_FINANCE', 'D4H2K1MZ0A1B2C3D4E5F6G7H9', 'TRIGGER', 'ZFIN_START', '" + yesterday
                + "', '030000', 'X', 'R', '', 'X', 'R', '')",
            "CREATE TABLE DD03L(TABNAME VARCHAR(30), FIELDNAME VARCHAR(30), ROLLNAME VARCHAR(30))",
            "INSERT INTO DD03L VALUES ('SWWWIHEAD', 'WI_TYPE', 'SWW_WITYPE')",
            "CREATE TABLE DD04L(ROLLNAME VARCHAR(30), DOMNAME VARCHAR(30))",
            "INSERT INTO DD04L VALUES ('SWW_WITYPE', 'SWW_WITYPE')",
            "CREATE TABLE DD07T(DOMNAME VARCHAR(30), DDLANGUAGE VARCHAR(1), DOMVALUE_L VARCHAR(10), DDTEXT VARCHAR(60))",
            "INSERT INTO DD07T VALUES ('SWW_WITYPE', 'E', 'W', 'Dialog work item'), ('SWW_WITYPE', 'E', 'F', 'Workflow'), ('SWW_WITYPE', 'D', 'W', 'Dialogschritt')",
        };
        try (Statement st = db.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
        }
    }

    private static final class Mte {
        final String monitor;
        final String object;
        final String shortName;
        final int index;
        final Supplier<Object> value;

        Mte(String monitor, String object, String shortName, int index, Supplier<Object> value) {
            this.monitor = monitor;
            this.object = object;
            this.shortName = shortName;
            this.index = index;
            this.value = value;
        }
    }

    private void mte(String monitor, String object, String shortName, Supplier<Object> value) {
        tree.add(new Mte(monitor, object, shortName, tree.size() + 1, value));
    }

    private void buildTree() {
        Supplier<Object> avgResponse = () -> requests.get() == 0 ? 0 : responseMicros.get() / 1000 / requests.get();
        // Like Load+GenTime, the paging values, most enqueue counters and the spool and update
        // entries, this is a constant here, while a real system measures it.
        mte("Dialog Overview", "Dialog", "FrontEndNetTime", () -> 0);
        mte("Dialog per Application Server", "Dialog", "FrontendResponseTime", avgResponse);
        mte("Dialog per Application Server", "Dialog", "ResponseTime", avgResponse);
        mte("Dialog per Application Server", "Dialog", "QueueTime", () -> requests.get() == 0 ? 0 : queueMicros.get() / 1000 / requests.get());
        mte("Dialog per Application Server", "Dialog", "Load+GenTime", () -> 0);
        mte("Dialog per Application Server", "Dialog", "DBRequestTime", () -> dbRequests.get() == 0 ? 0 : dbMicros.get() / 1000 / dbRequests.get());
        // Counts session cookies opened by BAPI_XMI_LOGON, not distinct users as a real system
        // does.
        mte("Dialog per Application Server", "Dialog", "UsersLoggedIn", sessions::size);
        mte("Performance Overview", "CPU", "CPU_Utilization", () -> Math.round(Math.max(0, os().getCpuLoad()) * 100));
        mte("Performance Overview", "Memory", "HeapAct", () -> heap().getUsed() / 1024);
        mte("Performance Overview", "Memory", "EsAct", () -> Math.round(100.0 * heap().getCommitted() / Math.max(1, heap().getMax())));
        mte("Performance Overview", "Memory", "R3RollUsed", () -> Math.round(100.0 * heap().getUsed() / Math.max(1, heap().getCommitted())));
        mte("Performance Overview", "Paging", "Page_In", () -> 0);
        mte("Performance Overview", "Paging", "Page_Out", () -> 0);
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            mte("Operating System", store.name(), "Percentage_Used", () -> {
                try {
                    return store.getTotalSpace() == 0 ? 0 : Math.round(100.0 * (store.getTotalSpace() - store.getUsableSpace()) / store.getTotalSpace());
                } catch (IOException e) {
                    return 0;
                }
            });
        }
        mte("Syslog", "R3Syslog", "SyslogFreq", () -> alertsSince(60));
        mte("Background Processing", "Background", "NumberOfWpBTC", () -> BACKGROUND_WPS);
        mte("Background Processing", "Background", "SystemWideFreeBPWP", () -> BACKGROUND_WPS - backgroundBusy.size());
        mte("Background Processing", "Background", "Utilisation", () -> 100 * backgroundBusy.size() / BACKGROUND_WPS);
        mte("Background Processing", "Background", "ErrorsInWpBTC", () -> jobsWithStatus("A"));
        mte("Background Processing", "Background", "ErrorFreqInWpBTC", () -> jobsWithStatus("A"));
        mte("Background Processing", "Background", "EndedWpBTC", () -> jobsWithStatus("F"));
        mte("Background Processing", "Background", "SystemWideQueueLength", () -> jobsWithStatus("Y") * 10);
        mte("Background Processing", "Background", "ServerSpecificQueueLength", () -> jobsWithStatus("Y") * 10);
        for (String buffer : new String[] {"Program", "FieldDescription", "TableDefinition", "ShortNameTAB", "InitialRecords", "Screen", "CUA", "TableBuffer"}) {
            boolean table = "TableBuffer".equals(buffer);
            // Only TableBuffer is measured; every other buffer reports 100. A table's first
            // RFC_READ_TABLE counts as a miss and later reads as hits, so reading CVERS twice
            // gives 100 * 1 / 2 = 50, rather than real buffer accesses.
            mte("Buffers", buffer, "HitRatio", () -> !table || tableReads.get() == 0 ? 100 : 100 * tableBufferHits.get() / tableReads.get());
            // The percentage of the twelve tables created in createTables that have been read at
            // least once, e.g. 3 read gives 300 / 12 = 25, not the memory a real table buffer
            // fills.
            mte("Buffers", buffer, "SpaceUsed", () -> table ? bufferedTables.size() * 100 / 12 : 0);
            mte("Buffers", buffer, "DirectoryUsed", () -> table ? bufferedTables.size() * 100 / 12 : 0);
            mte("Buffers", buffer, "Swap", () -> 0);
        }
        mte("Enqueue", "Enqueue", "Enqueue Operations", () -> enqueues.get() * 1000);
        mte("Enqueue", "Enqueue", "Dequeue Operations", () -> dequeues.get() * 1000);
        mte("Enqueue", "Enqueue", "Dequeue All Operations", () -> 0);
        mte("Enqueue", "Enqueue", "Backup Operations", () -> 0);
        mte("Enqueue", "Enqueue", "Processing Time for Lock Operations", () -> 0);
        mte("Enqueue", "Enqueue", "Waiting Time for Lock Operations", () -> 0);
        mte("Enqueue", "Enqueue", "EnqueueFreq", () -> enqueues.get());
        mte("Enqueue", "Enqueue", "Enqueue Request Rejects", () -> 0);
        mte("Enqueue", "Enqueue", "Enqueue Request Errors", () -> 0);
        mte("Enqueue", "Enqueue", "Dequeue Request Errors", () -> 0);
        mte("Enqueue", "Enqueue", "CleanUp Requests", () -> 0);
        mte("Enqueue", "Enqueue", "Reporting Requests", () -> requestsOf("ENQUE_READ"));
        mte("Enqueue", "Enqueue", "Owner Names Actual Utilisation", () -> locks.size());
        mte("Enqueue", "Enqueue", "Granule Arguments Actual Utilisation", () -> locks.size());
        mte("Enqueue", "Enqueue", "Granule Entries Actual Utilisation", () -> locks.size());
        mte("Enqueue", "Enqueue", "Update Queue Actual", () -> 0);
        mte("Enqueue", "Enqueue", "Recent Server Time (per minute)", () -> 0);
        for (String[] p : new String[][] {{"Utilisation", "0"}, {"NumberOfWpSPO", "0"}, {"ErrorsInWpSPO", "0"}, {"EndedWpSPO", "0"},
            {"QueueLength", "0"}, {"ServiceQueue", "0"}, {"ServiceQueuePriv", "0"}, {"ServiceQueuePages", "0"}, {"DeviceCacheUsed", "0"},
            {"DeviceCacheFixed", "0"}, {"HostspoolListUsed", "0"}, {"UsedNumbers", "0"}}) {
            mte("Spool System", "Spool", p[0], () -> p[1]);
        }
        mte("Update", "PerformanceU1", "Utilisation", () -> 0);
        mte("Update", "PerformanceU1", "ResponseTime", () -> 0);
        for (String category : new String[] {"BasisSystem", "Security", "Background"}) {
            mte("System Errors", "R3Syslog", category, () -> alertsOf(category + "-R3Syslog"));
        }
        mte("System Errors", "Background", "AbortedJobs", () -> jobsWithStatus("A"));
    }

    private final Map<String, AtomicLong> requestsByFunction = new ConcurrentHashMap<>();

    private long requestsOf(String function) {
        AtomicLong n = requestsByFunction.get(function);
        return n == null ? 0 : n.get();
    }

    private static com.sun.management.OperatingSystemMXBean os() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    private static MemoryUsage heap() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    private long alertsSince(int seconds) {
        long from = System.currentTimeMillis() - seconds * 1000L;
        synchronized (alerts) {
            return alerts.stream().filter(a -> Long.parseLong(a.get("at")) >= from).count();
        }
    }

    private long alertsOf(String key) {
        synchronized (alerts) {
            return alerts.stream().filter(a -> key.equals(a.get("key"))).count();
        }
    }

    private long jobsWithStatus(String status) {
        synchronized (jobs) {
            return jobs.stream().filter(j -> status.equals(j.get("STATUS"))).count();
        }
    }

    private void alert(String shortName, String object, int severity, String message) {
        LocalDateTime now = LocalDateTime.now();
        Map<String, String> a = new LinkedHashMap<>();
        a.put("key", shortName + "-" + object);
        a.put("at", String.valueOf(System.currentTimeMillis()));
        a.put("ALSYSID", SID);
        a.put("MSEGNAME", host + "_" + SID + "_00");
        a.put("ALUNIQNUM", String.format("%020d", System.nanoTime()));
        a.put("ALINDEX", String.valueOf(alerts.size() + 1));
        a.put("FIELDNAME", shortName);
        a.put("OBJECTNAME", object);
        a.put("VALUE", String.valueOf(severity));
        a.put("ALERTDATE", now.toLocalDate().toString());
        a.put("ALERTTIME", now.toLocalTime().withNano(0).toString());
        a.put("MSG", message);
        alerts.add(a);
    }

    private Map<String, String> job(String name, String status, LocalDateTime scheduled, LocalDateTime start, LocalDateTime end) {
        Map<String, String> j = new LinkedHashMap<>();
        j.put("JOBNAME", name);
        j.put("JOBCOUNT", String.valueOf(jobCounter.incrementAndGet()));
        j.put("STATUS", status);
        j.put("SDLUNAME", user.toUpperCase());
        j.put("SDLSTRTDT", scheduled.toLocalDate().toString());
        j.put("SDLSTRTTM", scheduled.toLocalTime().withNano(0).toString());
        j.put("STRTDATE", start == null ? "" : start.toLocalDate().toString());
        j.put("STRTTIME", start == null ? "" : start.toLocalTime().withNano(0).toString());
        j.put("ENDDATE", end == null ? "" : end.toLocalDate().toString());
        j.put("ENDTIME", end == null ? "" : end.toLocalTime().withNano(0).toString());
        jobs.add(j);
        return j;
    }

    /** A background work process runs a job: it holds an exclusive lock on its job entry meanwhile. */
    private void runJob(String name, boolean abort) {
        runJob(name, abort, 20);
    }

    private void runJob(String name, boolean abort, long millis) {
        int wp = wpOfThread.computeIfAbsent(Thread.currentThread().getName(), k -> DIALOG_WPS + nextBackgroundWp.getAndIncrement() % BACKGROUND_WPS);
        LocalDateTime now = LocalDateTime.now();
        Map<String, String> j = job(name, "R", now, now, null);
        backgroundBusy.put(wp, name);
        Map<String, String> lock = new LinkedHashMap<>();
        lock.put("GNAME", "TBTCO");
        lock.put("GARG", "100" + name + j.get("JOBCOUNT"));
        lock.put("GMODE", "E");
        lock.put("GUNAME", user.toUpperCase());
        lock.put("GTCODE", "SM37");
        lock.put("GTHOST", host + "_" + SID + "_00");
        lock.put("GTDATE", now.format(DATS));
        lock.put("GTTIME", now.format(TIMS));
        locks.add(lock);
        enqueues.incrementAndGet();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LocalDateTime end = LocalDateTime.now();
        j.put("STATUS", abort ? "A" : "F");
        j.put("ENDDATE", end.toLocalDate().toString());
        j.put("ENDTIME", end.toLocalTime().withNano(0).toString());
        locks.remove(lock);
        dequeues.incrementAndGet();
        backgroundBusy.remove(wp);
        if (abort) {
            alert("AbortedJobs", "Background", 3, "Job " + name + " (" + j.get("JOBCOUNT") + ") cancelled: runtime error");
        }
        // keep the last runs only
        synchronized (jobs) {
            // Five entries per job name stay here, oldest removed first, whereas SAP keeps job
            // entries until a reorganization job deletes them.
            while (jobs.stream().filter(x -> name.equals(x.get("JOBNAME"))).count() > 5) {
                for (int i = 0; i < jobs.size(); i++) {
                    if (name.equals(jobs.get(i).get("JOBNAME"))) {
                        jobs.remove(i);
                        break;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        long queued = System.nanoTime();
        int wp = wpOfThread.computeIfAbsent(Thread.currentThread().getName(), k -> nextDialogWp.getAndIncrement());
        String function = "?";
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, fault("Method not allowed"), null);
                return;
            }
            // Only this exact Basic header is accepted; an SAP system can also take logon tickets
            // or sap-user and sap-password URL parameters.
            if (!expected.equals(auth)) {
                alert("Security", "R3Syslog", 2, "Logon failed over HTTP from " + ex.getRemoteAddress().getAddress().getHostAddress());
                send(ex, 401, "<html><body>Logon failed</body></html>", null);
                return;
            }
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element call = firstElement(firstElementNamed(request.getDocumentElement(), "Body"));
            function = call.getLocalName() != null ? call.getLocalName() : call.getNodeName().replaceFirst("^.*:", "");
            requestsByFunction.computeIfAbsent(function, k -> new AtomicLong()).incrementAndGet();
            dialogBusy.put(wp, function);
            queueMicros.addAndGet((System.nanoTime() - queued) / 1000 / 10);
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            String cookie = sessionCookie(ex.getRequestHeaders().getFirst("Cookie"));
            String setCookie = null;
            StringBuilder out = new StringBuilder();
            switch (function) {
                case "RFC_SYSTEM_INFO":
                    // Release 757 and kernel 789 are set values, while a real system reports its
                    // own release and kernel.
                    out.append("<RFCSI_EXPORT><RFCPROTO>011</RFCPROTO><RFCCHARTYP>4103</RFCCHARTYP><RFCHOST>").append(host)
                            .append("</RFCHOST><RFCSYSID>").append(SID).append("</RFCSYSID><RFCDATABS>").append(SID)
                            .append("</RFCDATABS><RFCDBHOST>").append(host).append("</RFCDBHOST><RFCDBSYS>HDB</RFCDBSYS><RFCSAPRL>757</RFCSAPRL>")
                            .append("<RFCKERNRL>789</RFCKERNRL><RFCOPSYS>").append(System.getProperty("os.name")).append("</RFCOPSYS></RFCSI_EXPORT>");
                    break;
                case "BAPI_XMI_LOGON": {
                    if (query.contains("session_mode=1") || cookie == null || !sessions.containsKey(cookie)) {
                        cookie = UUID.randomUUID().toString().replace("-", "");
                        sessions.put(cookie, ConcurrentHashMap.newKeySet());
                        setCookie = "SAP_SESSIONID_" + SID + "_100=" + cookie + "; path=/";
                    }
                    // Only INTERFACE is read; the real BAPI's EXTCOMPANY, EXTPRODUCT and VERSION
                    // are ignored, and SESSIONID below is the first 24 of the cookie's 32 hex
                    // characters.
                    sessions.get(cookie).add(text(call, "INTERFACE"));
                    out.append("<SESSIONID>").append(cookie, 0, 24).append("</SESSIONID>").append(ret("S", "Logged on to " + text(call, "INTERFACE")));
                    break;
                }
                case "BAPI_XMI_LOGOFF":
                    if (cookie != null && sessions.containsKey(cookie)) {
                        sessions.get(cookie).remove(text(call, "INTERFACE"));
                        if (query.contains("session_mode=2")) {
                            sessions.remove(cookie);
                        }
                    }
                    out.append(ret("S", "Logged off"));
                    break;
                case "RFC_READ_TABLE":
                    readTable(call, out);
                    break;
                case "ENQUE_READ":
                    // Every lock is returned; the GCLIENT, GNAME and GUNAME filters of the real
                    // ENQUE_READ are not read.
                    out.append("<NUMBER>").append(locks.size()).append("</NUMBER><SUBRC>0</SUBRC><ENQ>");
                    synchronized (locks) {
                        for (Map<String, String> lock : locks) {
                            out.append(item(lock));
                        }
                    }
                    out.append("</ENQ>");
                    break;
                case "STUM_WP_SERVER_ACTIVITY":
                    workProcesses(out);
                    break;
                default:
                    if (!function.startsWith("BAPI_SYSTEM_") && !function.startsWith("BAPI_XBP_")) {
                        send(ex, 500, fault("Function module " + function + " not found"), null);
                        return;
                    }
                    String iface = function.startsWith("BAPI_XBP_") ? "XBP" : "XAL";
                    if (cookie == null || !sessions.containsKey(cookie) || !sessions.get(cookie).contains(iface)) {
                        send(ex, 500, fault("You are not logged on to the " + iface + " interface (not logged on)"), null);
                        return;
                    }
                    xmi(function, call, out);
            }
            send(ex, 200, envelope(function, out.toString()), setCookie);
        } catch (Exception e) {
            send(ex, 500, fault(String.valueOf(e.getMessage())), null);
        } finally {
            dialogBusy.remove(wp);
            requests.incrementAndGet();
            responseMicros.addAndGet((System.nanoTime() - queued) / 1000);
        }
    }

    private void xmi(String function, Element call, StringBuilder out) {
        switch (function) {
            case "BAPI_SYSTEM_MON_GETLIST":
                out.append("<MONITOR_NAMES>");
                for (String monitor : monitors()) {
                    out.append("<item><MS_NAME>SAP CCMS Monitor Templates</MS_NAME><MONI_NAME>").append(esc(monitor)).append("</MONI_NAME></item>");
                }
                out.append("</MONITOR_NAMES>").append(ret("S", ""));
                break;
            case "BAPI_SYSTEM_MON_GETTREE": {
                String monitor = text(firstElementNamed(call, "MONITOR_NAME"), "MONI_NAME");
                boolean known = monitors().contains(monitor);
                out.append("<TREE_NODES>");
                for (Mte m : tree) {
                    if (m.monitor.equals(monitor)) {
                        out.append(item(tid(m)));
                    }
                }
                out.append("</TREE_NODES>").append(known ? ret("S", "") : ret("E", "Monitor " + monitor + " does not exist"));
                break;
            }
            case "BAPI_SYSTEM_MTE_GETTIDBYNAME": {
                String name = text(call, "MTE_NAME");
                Mte found = null;
                for (Mte m : tree) {
                    // Only entries of the Update monitor match, and the system, context and object
                    // names of the real call are ignored, so MTE_NAME ResponseTime finds the
                    // PerformanceU1 entry, not the Dialog one.
                    if (m.shortName.equals(name) && m.monitor.equals("Update")) {
                        found = m;
                        break;
                    }
                }
                if (found == null) {
                    out.append(ret("E", "MTE " + name + " not found"));
                } else {
                    out.append("<TID>").append(fields(tid(found), "MTSYSID", "MTMCNAME", "MTNUMRANGE", "MTUID", "MTCLASS", "MTINDEX", "EXTINDEX"))
                            .append("</TID>").append(ret("S", ""));
                }
                break;
            }
            case "BAPI_SYSTEM_MTE_GETPERFCURVAL": {
                Mte m = byTid(firstElementNamed(call, "TID"));
                if (m == null) {
                    out.append(ret("E", "MTE does not exist"));
                } else {
                    // Only ALRELEVVAL and ALRELVALDT are filled; the real structure also carries
                    // the time and averages over recent periods.
                    out.append("<CURRENT_VALUE><ALRELEVVAL>").append(esc(String.valueOf(m.value.get())))
                            .append("</ALRELEVVAL><ALRELVALDT>").append(LocalDate.now()).append("</ALRELVALDT></CURRENT_VALUE>").append(ret("S", ""));
                }
                break;
            }
            case "BAPI_SYSTEM_MT_GETALERTDATA": {
                long minutes = Long.parseLong(text(call, "LAST_X_MINUTES").isEmpty() ? "1440" : text(call, "LAST_X_MINUTES"));
                long from = System.currentTimeMillis() - minutes * 60000L;
                java.util.Set<String> asked = new java.util.HashSet<>();
                Element roots = firstElementNamed(call, "ROOT_NODES");
                if (roots != null) {
                    for (Element i : children(roots)) {
                        Mte m = byTid(i);
                        if (m != null) {
                            asked.add(m.shortName + "-" + m.object);
                        }
                    }
                }
                out.append("<ALERT_DATA>");
                synchronized (alerts) {
                    for (Map<String, String> a : alerts) {
                        if (asked.contains(a.get("key")) && Long.parseLong(a.get("at")) >= from) {
                            Map<String, String> copy = new LinkedHashMap<>(a);
                            copy.remove("key");
                            copy.remove("at");
                            out.append(item(copy));
                        }
                    }
                }
                out.append("</ALERT_DATA>").append(ret("S", ""));
                break;
            }
            case "BAPI_XBP_JOB_SELECT": {
                Element param = firstElementNamed(call, "JOB_SELECT_PARAM");
                String name = text(param, "JOBNAME");
                Map<String, String> flags = Map.of("SCHEDUL", "P", "RELEASE", "S", "READY", "Y", "RUNNING", "R", "FINISHED", "F", "ABORTED", "A");
                java.util.Set<String> statuses = new java.util.HashSet<>();
                for (Map.Entry<String, String> f : flags.entrySet()) {
                    if ("X".equals(text(param, f.getKey()))) {
                        statuses.add(f.getValue());
                    }
                }
                StringBuilder rows = new StringBuilder();
                synchronized (jobs) {
                    for (Map<String, String> j : jobs) {
                        // JOBNAME matches exactly or as a lone *, unlike SAP's patterns such as
                        // Z*. The user and date fields of JOB_SELECT_PARAM are ignored, and when
                        // no status flag is set, every status matches.
                        if (("*".equals(name) || j.get("JOBNAME").equals(name)) && (statuses.isEmpty() || statuses.contains(j.get("STATUS")))) {
                            rows.append(item(j));
                        }
                    }
                }
                out.append("<SELECTED_JOBS>").append(rows).append("</SELECTED_JOBS><JOB_HEAD>").append(rows).append("</JOB_HEAD>").append(ret("S", ""));
                break;
            }
            case "BAPI_XBP_JOB_JOBLOG_READ": {
                String name = text(call, "JOBNAME");
                String count = text(call, "JOBCOUNT");
                out.append("<JOB_PROTOCOL>");
                synchronized (jobs) {
                    for (Map<String, String> j : jobs) {
                        if (j.get("JOBNAME").equals(name) && j.get("JOBCOUNT").equals(count)) {
                            // The log holds only a start line and, once the job has ended, one end
                            // line, while a real job log carries the messages the job wrote.
                            out.append("<item><ENTERDATE>").append(j.get("STRTDATE")).append("</ENTERDATE><ENTERTIME>").append(j.get("STRTTIME"))
                                    .append("</ENTERTIME><TEXT>Job started</TEXT></item>");
                            if (!j.get("ENDDATE").isEmpty()) {
                                out.append("<item><ENTERDATE>").append(j.get("ENDDATE")).append("</ENTERDATE><ENTERTIME>").append(j.get("ENDTIME"))
                                        .append("</ENTERTIME><TEXT>").append("A".equals(j.get("STATUS")) ? "Job cancelled" : "Job finished").append("</TEXT></item>");
                            }
                        }
                    }
                }
                out.append("</JOB_PROTOCOL>").append(ret("S", ""));
                break;
            }
            default:
                out.append(ret("E", "Function " + function + " is not served"));
        }
    }

    private List<String> monitors() {
        List<String> names = new ArrayList<>();
        for (Mte m : tree) {
            if (!names.contains(m.monitor)) {
                names.add(m.monitor);
            }
        }
        return names;
    }

    private Map<String, String> tid(Mte m) {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("MTSYSID", SID);
        t.put("MTMCNAME", host);
        t.put("MTNUMRANGE", "010");
        t.put("MTUID", String.format("%010d", m.index));
        t.put("MTCLASS", "100");
        t.put("MTINDEX", String.format("%010d", m.index));
        t.put("EXTINDEX", String.format("%010d", m.index));
        t.put("OBJECTNAME", m.object);
        t.put("MTNAMESHRT", m.shortName);
        return t;
    }

    private Mte byTid(Element tid) {
        if (tid == null) {
            return null;
        }
        String uid = text(tid, "MTUID").trim();
        for (Mte m : tree) {
            if (String.format("%010d", m.index).equals(uid) && SID.equals(text(tid, "MTSYSID").trim())) {
                return m;
            }
        }
        return null;
    }

    private void workProcesses(StringBuilder out) {
        long pid = ProcessHandle.current().pid();
        out.append("<WP_INFO>");
        for (int i = 0; i < DIALOG_WPS + BACKGROUND_WPS; i++) {
            boolean dialog = i < DIALOG_WPS;
            String doing = dialog ? dialogBusy.get(i) : backgroundBusy.get(i);
            Map<String, String> wp = new LinkedHashMap<>();
            wp.put("WP_INDEX", String.valueOf(i));
            wp.put("WP_ITYPE", dialog ? "1" : "4");
            wp.put("WP_TYP", dialog ? "DIA" : "BTC");
            wp.put("WP_PID", String.valueOf(pid));
            wp.put("WP_STATUS", doing == null ? "Waiting" : "Running");
            wp.put("WP_BNAME", doing == null ? "" : user.toUpperCase());
            wp.put("WP_ACTION", doing == null ? "" : dialog ? "Sequential Read" : "Background job");
            wp.put("WP_TABLE", "");
            wp.put("WP_REPORT", doing == null ? "" : doing);
            wp.put("WP_SERVER", host + "_" + SID + "_00");
            wp.put("WP_DUMPS", "0");
            wp.put("WP_ELTIME", "0");
            out.append(item(wp));
        }
        out.append("</WP_INFO>");
    }

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|<>|>=|<=|>|<)\\s*'([^']*)'");

    /** RFC_READ_TABLE: the fields asked for, the OPTIONS' simple "FIELD op 'value' AND ..." conditions as parameters. */
    private void readTable(Element call, StringBuilder out) throws SQLException {
        long t0 = System.nanoTime();
        String table = text(call, "QUERY_TABLE").trim().toUpperCase();
        String delimiter = text(call, "DELIMITER");
        // A ROWCOUNT of 0 or none means all rows; ROWSKIPS, which SAP also takes, is not read.
        int rowcount = text(call, "ROWCOUNT").isEmpty() ? 0 : Integer.parseInt(text(call, "ROWCOUNT").trim());
        List<String> columns = columnsOf(table);
        if (columns.isEmpty()) {
            throw new SQLException("TABLE_NOT_AVAILABLE");
        }
        List<String> fields = new ArrayList<>();
        for (Element i : children(firstElementNamed(call, "FIELDS"))) {
            String f = text(i, "FIELDNAME").trim().toUpperCase();
            if (!columns.contains(f)) {
                throw new SQLException("FIELD_NOT_VALID");
            }
            fields.add(f);
        }
        if (fields.isEmpty()) {
            fields = columns;
        }
        StringBuilder where = new StringBuilder();
        List<String> values = new ArrayList<>();
        for (Element i : children(firstElementNamed(call, "OPTIONS"))) {
            String condition = text(i, "TEXT").trim();
            if (condition.isEmpty()) {
                continue;
            }
            // Each OPTIONS line must hold whole conditions of the form FIELD op 'value' joined by
            // AND, e.g. STATUS = '51' AND DIRECT <> '1' becomes WHERE STATUS = ? AND DIRECT <> ?
            // with 51 and 1 bound. SAP accepts full Open SQL conditions, including OR, LIKE and
            // IN, spread over lines.
            for (String part : condition.split("(?i)\\s+AND\\s+")) {
                Matcher m = CONDITION.matcher(part.trim());
                if (!m.matches() || !columns.contains(m.group(1).toUpperCase())) {
                    throw new SQLException("OPTION_NOT_VALID");
                }
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(m.group(1).toUpperCase()).append(' ').append(m.group(2)).append(" ?");
                values.add(m.group(3));
            }
        }
        String sql = "SELECT " + String.join(", ", fields) + " FROM " + table + where + (rowcount > 0 ? " FETCH FIRST " + rowcount + " ROWS ONLY" : "");
        tableReads.incrementAndGet();
        if (!bufferedTables.add(table)) {
            tableBufferHits.incrementAndGet();
        }
        out.append("<DATA>");
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<String> wa = new ArrayList<>();
                    for (int c = 1; c <= fields.size(); c++) {
                        wa.add(rs.getString(c) == null ? "" : rs.getString(c));
                    }
                    // Values, with null as empty, are joined by the delimiter without padding,
                    // unlike SAP, which places each field at a fixed offset and width in WA.
                    out.append("<item><WA>").append(esc(String.join(delimiter, wa))).append("</WA></item>");
                }
            }
        }
        out.append("</DATA><FIELDS>");
        for (String f : fields) {
            // Only FIELDNAME is returned, while SAP also fills OFFSET, LENGTH, TYPE and FIELDTEXT.
            out.append("<item><FIELDNAME>").append(f).append("</FIELDNAME></item>");
        }
        out.append("</FIELDS>");
        dbRequests.incrementAndGet();
        dbMicros.addAndGet((System.nanoTime() - t0) / 1000);
    }

    private List<String> columnsOf(String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
        }
        return columns;
    }

    // ------------------------------------------------------------------ XML helpers

    private static String envelope(String function, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><rfc:" + function + ".Response xmlns:rfc=\"urn:sap-com:document:sap:rfc:functions\">" + content
                + "</rfc:" + function + ".Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(message)
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Only TYPE and MESSAGE; the real BAPI return structures also carry message ID, number and
     * variables.
     */
    private static String ret(String type, String message) {
        return "<RETURN><TYPE>" + type + "</TYPE><MESSAGE>" + esc(message) + "</MESSAGE></RETURN>";
    }

    private static String item(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<item>");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            sb.append('<').append(f.getKey()).append('>').append(esc(f.getValue())).append("</").append(f.getKey()).append('>');
        }
        return sb.append("</item>").toString();
    }

    private static String fields(Map<String, String> values, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append('<').append(n).append('>').append(esc(values.get(n))).append("</").append(n).append('>');
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    list.add((Element) nodes.item(i));
                }
            }
        }
        return list;
    }

    private static Element firstElement(Element parent) {
        List<Element> list = children(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstElementNamed(Element parent, String name) {
        for (Element e : children(parent)) {
            if (e.getNodeName().equals(name) || e.getNodeName().endsWith(":" + name)) {
                return e;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = parent == null ? null : firstElementNamed(parent, name);
        return e == null ? "" : e.getTextContent();
    }

    private static String sessionCookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("SAP_SESSIONID_")) {
                return p.substring(p.indexOf('=') + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String body, String setCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<html") ? "text/html" : "text/xml; charset=utf-8");
        if (setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

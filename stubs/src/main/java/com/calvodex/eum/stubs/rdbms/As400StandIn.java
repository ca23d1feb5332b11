/*
 * Serves the QSYS2 and SYSIBMADM views from an H2 server filled with figures of this JVM and the
 * machine it runs on, not of an IBM i system: job counts are H2 sessions, memory pools are JVM
 * memory pools and JVM_INFO lists only this one process, not every JVM on the system.
 */
package com.calvodex.eum.stubs.rdbms;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.tools.Server;
import org.h2.tools.SimpleResultSet;

/**
 * Stands in for the database host of an IBM i system (DB2 for i), the host the AS/400 DB2 monitor
 * reaches through jt400's jdbc:as400: URL. It is an H2 TCP server on 127.0.0.1 holding the
 * database "as400" (on H2's in-memory file system, so table sizes are real) with the QSYS2 and SYSIBMADM views the monitor reads, drawn from this
 * process: SYSTEM_STATUS_INFO and SYSTEM_ACTIVITY_INFO from this JVM's processors, memory,
 * threads, CPU load and the disk it runs on (jobs are the server's live sessions), MEMORY_POOL_INFO
 * from its memory pools, JVM_INFO from itself, SYSTABLESTAT and HEALTH_DATABASE_OVERVIEW from the
 * database's own catalog (an application schema APPLIB with a few tables is created at start).
 * The release it reports (SYSIBMADM.ENV_SYS_INFO) is V7R4.
 *
 * The client side is {@link As400Driver}: a driver registered for jdbc:as400: next to jt400's
 * (jt400 finds no IBM i host servers here and DriverManager moves on to it).
 *
 * Run: java -cp target/classes:&lt;deps&gt; com.calvodex.eum.stubs.rdbms.As400StandIn PORT USER PASSWORD
 * (the agent then needs -Das400.standin.port=PORT unless PORT is 8471).
 */
public class As400StandIn {

    private final Server server;
    private final Connection holder;
    private static final long START = System.currentTimeMillis();

    private As400StandIn(int port, String user, String password) throws SQLException {
        holder = DriverManager.getConnection("jdbc:h2:memFS:as400;DB_CLOSE_DELAY=-1;" + As400Driver.H2_SETTINGS, "sa", "");
        String cls = As400StandIn.class.getName();
        // ENV_SYS_INFO always reports release 7.4 on host localhost. SYSTABLESTAT fills
        // INSERT_OPERATIONS and LOGICAL_READS with the table's row estimate and fixes
        // UPDATE_OPERATIONS and DELETE_OPERATIONS at 0, where IBM i counts the operations
        // themselves.
        String[] ddl = {
            "CREATE USER IF NOT EXISTS \"" + user.toUpperCase() + "\" PASSWORD '" + password.replace("'", "''") + "' ADMIN",
            "CREATE SCHEMA QSYS2",
            "CREATE SCHEMA SYSIBMADM",
            "CREATE SCHEMA APPLIB",
            "CREATE TABLE SYSIBMADM.ENV_SYS_INFO(OS_NAME VARCHAR(32), OS_VERSION VARCHAR(8), OS_RELEASE VARCHAR(8), HOST_NAME VARCHAR(128))",
            "INSERT INTO SYSIBMADM.ENV_SYS_INFO VALUES ('IBM i', '7', '4', 'localhost')",
            "CREATE ALIAS QSYS2.SYSTEM_STATUS FOR '" + cls + ".systemStatus'",
            "CREATE VIEW QSYS2.SYSTEM_STATUS_INFO AS SELECT * FROM QSYS2.SYSTEM_STATUS()",
            "CREATE ALIAS QSYS2.SYSTEM_ACTIVITY_INFO FOR '" + cls + ".systemActivity'",
            "CREATE ALIAS QSYS2.MEMORY_POOLS FOR '" + cls + ".memoryPools'",
            "CREATE VIEW QSYS2.MEMORY_POOL_INFO AS SELECT * FROM QSYS2.MEMORY_POOLS()",
            "CREATE ALIAS QSYS2.JVMS FOR '" + cls + ".jvmInfo'",
            "CREATE VIEW QSYS2.JVM_INFO AS SELECT * FROM QSYS2.JVMS()",
            "CREATE ALIAS QSYS2.HEALTH_DATABASE_OVERVIEW FOR '" + cls + ".healthDatabaseOverview'",
            "CREATE VIEW QSYS2.SYSTABLESTAT AS SELECT t.TABLE_SCHEMA, t.TABLE_NAME,"
                + " DISK_SPACE_USED('\"' || t.TABLE_SCHEMA || '\".\"' || t.TABLE_NAME || '\"') AS DATA_SIZE, 1 AS NUMBER_PARTITIONS,"
                + " DISK_SPACE_USED('\"' || t.TABLE_SCHEMA || '\".\"' || t.TABLE_NAME || '\"') / 4096 AS NUMBER_PAGES,"
                + " (SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES i WHERE i.TABLE_SCHEMA = t.TABLE_SCHEMA AND i.TABLE_NAME = t.TABLE_NAME) AS NUMBER_DISTINCT_INDEXES,"
                + " t.ROW_COUNT_ESTIMATE AS INSERT_OPERATIONS, 0 AS UPDATE_OPERATIONS, 0 AS DELETE_OPERATIONS, t.ROW_COUNT_ESTIMATE AS LOGICAL_READS"
                + " FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_TYPE = 'BASE TABLE' AND t.TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
            "CREATE TABLE APPLIB.CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(64), CITY VARCHAR(64))",
            "CREATE TABLE APPLIB.ORDERS(ID INT PRIMARY KEY, CUSTOMER_ID INT, AMOUNT DECIMAL(12,2))",
            "CREATE INDEX APPLIB.ORDERS_CUSTOMER ON APPLIB.ORDERS(CUSTOMER_ID)",
            "INSERT INTO APPLIB.CUSTOMER SELECT X, 'Customer ' || X, 'City ' || MOD(X, 17) FROM SYSTEM_RANGE(1, 500)",
            "INSERT INTO APPLIB.ORDERS SELECT X, MOD(X, 500) + 1, X * 1.25 FROM SYSTEM_RANGE(1, 2000)",
            "CREATE SEQUENCE APPLIB.ORDER_SEQ",
        };
        try (Statement st = holder.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
        }
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
    }

    public static As400StandIn start(int port, String user, String password) throws SQLException {
        return new As400StandIn(port, user, password);
    }

    public void stop() {
        server.stop();
        try (Statement st = holder.createStatement()) {
            st.execute("DROP ALL OBJECTS DELETE FILES");
        } catch (SQLException e) {
            // closing an in-memory database
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("AS/400 DB2 stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static com.sun.management.OperatingSystemMXBean os() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        return (com.sun.management.OperatingSystemMXBean) os;
    }

    public static ResultSet systemStatus(Connection conn) throws SQLException {
        int sessions = 0;
        int remote = 0;
        if (!columnsOnly(conn)) try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*), COUNT(CLIENT_ADDR) FROM INFORMATION_SCHEMA.SESSIONS")) {
            if (rs.next()) {
                sessions = rs.getInt(1);
                remote = rs.getInt(2);
            }
        }
        File root = new File("/");
        long aspMb = root.getTotalSpace() / (1024 * 1024);
        double aspUsed = root.getTotalSpace() == 0 ? 0 : 100.0 * (root.getTotalSpace() - root.getUsableSpace()) / root.getTotalSpace();
        int cpus = Runtime.getRuntime().availableProcessors();
        SimpleResultSet rs = new SimpleResultSet();
        String[] cols = {"TOTAL_JOBS_IN_SYSTEM", "MAXIMUM_JOBS_IN_SYSTEM", "ACTIVE_JOBS_IN_SYSTEM", "INTERACTIVE_JOBS_IN_SYSTEM",
            "CONFIGURED_CPUS", "CURRENT_CPU_CAPACITY", "MAIN_STORAGE_SIZE", "SYSTEM_ASP_STORAGE", "SYSTEM_ASP_USED", "PARTITION_ID",
            "NUMBER_OF_PARTITIONS", "ACTIVE_THREADS_IN_SYSTEM", "AVERAGE_CPU_RATE", "AVERAGE_CPU_UTILIZATION"};
        for (String c : cols) {
            rs.addColumn(c, Types.DECIMAL, 20, 2);
        }
        double[] cpu = cpu();
        // Unlike IBM i, the maximum-jobs figure is a fixed number rather than the system's
        // setting, total and active jobs are both the H2 session count, and the partition is
        // always 1 of 1.
        rs.addRow(sessions, 163520, sessions, remote, cpus, cpus, os().getTotalMemorySize() / 1024, aspMb, round(aspUsed), 1, 1,
                ManagementFactory.getThreadMXBean().getThreadCount(), cpu[0], cpu[1]);
        return rs;
    }

    public static ResultSet systemActivity() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("AVERAGE_CPU_RATE", Types.DECIMAL, 10, 2);
        rs.addColumn("AVERAGE_CPU_UTILIZATION", Types.DECIMAL, 10, 2);
        double[] cpu = cpu();
        rs.addRow(cpu[0], cpu[1]);
        return rs;
    }

    /** This process's and the whole machine's CPU load in percent. */
    private static double[] cpu() {
        return new double[] {round(Math.max(0, os().getProcessCpuLoad()) * 100), round(Math.max(0, os().getCpuLoad()) * 100)};
    }

    /** H2 first calls a table function only for its columns, on this placeholder connection. */
    private static boolean columnsOnly(Connection conn) throws SQLException {
        return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    public static ResultSet memoryPools() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("POOL_NAME", Types.VARCHAR, 64, 0);
        rs.addColumn("CURRENT_SIZE", Types.DECIMAL, 20, 2);
        rs.addColumn("RESERVED_SIZE", Types.DECIMAL, 20, 2);
        rs.addColumn("MAXIMUM_ACTIVE_THREADS", Types.INTEGER, 10, 0);
        rs.addColumn("CURRENT_THREADS", Types.INTEGER, 10, 0);
        rs.addColumn("ELAPSED_TIME", Types.BIGINT, 19, 0);
        int threads = ManagementFactory.getThreadMXBean().getThreadCount();
        int peak = ManagementFactory.getThreadMXBean().getPeakThreadCount();
        long elapsed = (System.currentTimeMillis() - START) / 1000;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage u = pool.getUsage();
            // RESERVED_SIZE gets the pool's used megabytes and MAXIMUM_ACTIVE_THREADS the JVM's
            // peak thread count, where IBM i reports storage-pool settings.
            rs.addRow(pool.getName(), round(u.getCommitted() / 1048576.0), round(u.getUsed() / 1048576.0), peak, threads, elapsed);
        }
        return rs;
    }

    public static ResultSet jvmInfo() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PROCESS_ID", Types.BIGINT, 19, 0);
        rs.addColumn("JOB_NAME", Types.VARCHAR, 64, 0);
        rs.addColumn("START_TIME", Types.VARCHAR, 26, 0);
        rs.addColumn("JAVA_THREAD_COUNT", Types.INTEGER, 10, 0);
        rs.addColumn("TOTAL_GC_TIME", Types.BIGINT, 19, 0);
        rs.addColumn("CURRENT_HEAP_SIZE", Types.BIGINT, 19, 0);
        rs.addColumn("IN_USE_HEAP_SIZE", Types.BIGINT, 19, 0);
        rs.addColumn("MAX_HEAP_SIZE", Types.BIGINT, 19, 0);
        long gc = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            gc += Math.max(0, bean.getCollectionTime());
        }
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long pid = ProcessHandle.current().pid();
        String start = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS000").format(new Date(ManagementFactory.getRuntimeMXBean().getStartTime()));
        rs.addRow(pid, String.format("%06d/QEJBSVR/STANDIN", pid % 1000000), start, ManagementFactory.getThreadMXBean().getThreadCount(), gc,
                heap.getCommitted() / 1024, heap.getUsed() / 1024, heap.getMax() / 1024);
        return rs;
    }

    /** Counts of the database's objects by kind, one row, like QSYS2.HEALTH_DATABASE_OVERVIEW. */
    public static ResultSet healthDatabaseOverview(Connection conn, Integer type, String schema, String a, String b, String c) throws SQLException {
        // The arguments type, schema, a, b and c are ignored, so the whole database is always
        // counted, whereas the IBM i service narrows its counts by such arguments. Kinds with no
        // H2 counterpart, such as journals and source files, are fixed at 0.
        String[][] counts = {
            {"SCHEMAS", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA"},
            {"TABLES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"},
            {"PARTITIONED_TABLES", "SELECT 0"},
            {"DISTRIBUTED_TABLES", "SELECT 0"},
            {"MATERIALIZED_QUERY_TABLES", "SELECT 0"},
            {"PHYSICAL_FILES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"},
            {"SOURCE_FILES", "SELECT 0"},
            {"LOGICAL_FILES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES"},
            {"EXTERNAL_TRIGGERS", "SELECT 0"},
            {"SQL_TRIGGERS", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS"},
            {"ALIASES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES"},
            {"DDM_FILES", "SELECT 0"},
            {"EXTERNAL_PROCEDURES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE'"},
            {"SQL_PROCEDURES", "SELECT 0"},
            {"SEQUENCES", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES"},
            {"GLOBAL_VARIABLES", "SELECT 0"},
            {"JOURNALS", "SELECT 0"},
            {"JOURNAL_RECEIVERS", "SELECT 0"},
        };
        SimpleResultSet rs = new SimpleResultSet();
        Object[] row = new Object[counts.length];
        try (Statement st = conn.createStatement()) {
            for (int i = 0; i < counts.length; i++) {
                rs.addColumn(counts[i][0], Types.BIGINT, 19, 0);
                if (!columnsOnly(conn)) try (ResultSet r = st.executeQuery(counts[i][1])) {
                    r.next();
                    row[i] = r.getLong(1);
                }
            }
        }
        rs.addRow(row);
        return rs;
    }
}

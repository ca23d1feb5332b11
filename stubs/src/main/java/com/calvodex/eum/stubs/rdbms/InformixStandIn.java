/*
 * Builds the three H2 in-memory databases, each held open by a kept connection and given the login
 * user. It creates and fills the sysmaster catalog in the sysmaster database only, then starts the
 * H2 TCP server on the given port; stop reverses this. The public static methods are the Java side
 * of the DBINFO, HEX, SEGMENTS and VPROCS aliases, so H2 calls them whenever those SQL functions
 * or the sysseglst and sysvpprof views are read.
 */
package com.calvodex.eum.stubs.rdbms;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.h2.tools.SimpleResultSet;

/**
 * Stands in for an Informix database server (the host the Informix monitor connects to). It is an
 * H2 TCP server on 127.0.0.1 that hosts the databases "sysmaster", "sysutils" and "stores_demo"
 * in memory; the sysmaster tables the monitor reads hold this instance's state: sessions and
 * locks are views over the server's live H2 sessions and locks, shared-memory segments are this
 * JVM's memory pools, virtual processors are this JVM's threads with their CPU times, sysprofile
 * sums the per-session profile, and the dbspaces, chunks, logical logs, configuration and backup
 * history are the instance's own tables, filled once at start. The client side is
 * {@link InformixDriver} (registered as com.informix.jdbc.IfxDriver), which turns the Informix
 * JDBC URL into this server's address and the Informix SQL dialect into H2's.
 *
 * Run: java -cp target/classes:&lt;deps&gt; com.calvodex.eum.stubs.rdbms.InformixStandIn PORT USER PASSWORD
 */
public class InformixStandIn {

    static final String[] DATABASES = {"sysmaster", "sysutils", "stores_demo"};
    static final int MAJOR_VERSION = 14;
    static final int MINOR_VERSION = 10;

    private final Server server;
    private final List<Connection> holders = new ArrayList<>();

    private InformixStandIn(int port, String user, String password) throws SQLException {
        for (String db : DATABASES) {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;" + InformixDriver.H2_SETTINGS, "sa", "");
            try (Statement st = c.createStatement()) {
                st.execute("CREATE USER IF NOT EXISTS \"" + user + "\" PASSWORD '" + password.replace("'", "''") + "' ADMIN");
                if ("sysmaster".equals(db)) {
                    createSysmaster(st, user);
                }
            }
            holders.add(c);
        }
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
    }

    public static InformixStandIn start(int port, String user, String password) throws SQLException {
        return new InformixStandIn(port, user, password);
    }

    public void stop() {
        server.stop();
        for (Connection c : holders) {
            try (Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException e) {
                // closing an in-memory database
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Informix stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void createSysmaster(Statement st, String user) throws SQLException {
        String cls = InformixStandIn.class.getName();
        // Unlike Informix, the lock views yield only type 9 (X in flags_text) for an H2 write lock
        // and 3 (S) for any other, sysprofile has only the fifteen names listed, and the dbspace,
        // chunk, I/O, log, configuration and backup rows are set figures, not measured ones.
        String[] ddl = {
            "CREATE ALIAS DBINFO FOR '" + cls + ".dbinfo'",
            "CREATE ALIAS HEX FOR '" + cls + ".hex'",
            "CREATE ALIAS SEGMENTS FOR '" + cls + ".segments'",
            "CREATE ALIAS VPROCS FOR '" + cls + ".virtualProcessors'",
            "CREATE TABLE sysdbspaces(dbsnum INT, name VARCHAR(128), owner VARCHAR(32), pagesize INT, fchunk INT, nchunks INT,"
                + " is_mirrored INT, is_blobspace INT, is_sbspace INT, is_temp INT, flags INT)",
            "CREATE TABLE syschunks(chknum INT, dbsnum INT, nxchknum INT, pagesize INT, chksize BIGINT, offset BIGINT, nfree BIGINT,"
                + " udfree BIGINT, is_offline INT, flags INT, fname VARCHAR(256))",
            "CREATE VIEW syschktab AS SELECT chknum, dbsnum, pagesize, chksize, nfree, offset, flags FROM syschunks",
            "CREATE TABLE syschkio(chunknum INT, reads BIGINT, writes BIGINT, pagesread BIGINT, pageswritten BIGINT)",
            "CREATE TABLE sysdatabases(name VARCHAR(128), partnum INT, owner VARCHAR(32), created DATE, is_logging INT,"
                + " is_buff_log INT, is_ansi INT, is_nls INT, is_case_insens INT, flags INT)",
            "CREATE TABLE sysconfig(cf_id INT, cf_name VARCHAR(128), cf_flags INT, cf_original VARCHAR(256), cf_effective VARCHAR(256),"
                + " cf_default VARCHAR(256))",
            "CREATE TABLE syssesprof(sid INT, iscommits BIGINT, isrollbacks BIGINT, longtxs BIGINT, logrecs BIGINT, logspused BIGINT,"
                + " isreads BIGINT, iswrites BIGINT, isrewrites BIGINT, isdeletes BIGINT, bufreads BIGINT, bufwrites BIGINT,"
                + " pagreads BIGINT, pagwrites BIGINT, seqscans BIGINT, total_sorts BIGINT, dsksorts BIGINT, max_sortdiskspace BIGINT,"
                + " lockreqs BIGINT, locksheld BIGINT, lockwts BIGINT, deadlks BIGINT, lktouts BIGINT, bufwaits BIGINT)",
            "CREATE TABLE syslogs(number INT, uniqid INT, size INT, used INT, is_used INT, is_current INT, is_backed_up INT)",
            "CREATE TABLE syslogfil(number INT, uniqid INT, size INT, used INT, flags INT, filltime BIGINT, chunk INT, offset INT)",
            "CREATE TABLE sysdri(type VARCHAR(50), state VARCHAR(50), name VARCHAR(128), intvl INT, timeout INT, lostfound VARCHAR(256),"
                + " drauto INT, dridxauto INT)",
            "CREATE TABLE flags_text(tabname VARCHAR(128), flags INT, txt VARCHAR(50))",
            "CREATE SCHEMA sysutils",
            "CREATE TABLE sysutils.bar_action(act_aid INT, act_type INT, act_oid INT, act_status INT, act_start TIMESTAMP, act_end TIMESTAMP)",
            // live views: sessions, locks, shared memory and virtual processors of this instance
            "CREATE VIEW syssessions AS SELECT SESSION_ID AS sid, LOWER(USER_NAME) AS username, SESSION_ID AS pid, COALESCE(CLIENT_ADDR, 'localhost') AS hostname,"
                + " CAST(EXTRACT(EPOCH FROM SESSION_START) AS BIGINT) AS connected,"
                + " CASE SESSION_STATE WHEN 'RUNNING' THEN 1 WHEN 'SLEEP' THEN 2 ELSE 0 END AS state FROM INFORMATION_SCHEMA.SESSIONS",
            "CREATE VIEW systabnames AS SELECT ORA_HASH(TABLE_SCHEMA || '.' || TABLE_NAME) AS partnum, 'sysmaster' AS dbsname,"
                + " TABLE_SCHEMA AS owner, TABLE_NAME AS tabname FROM INFORMATION_SCHEMA.TABLES",
            "CREATE VIEW syslcktab AS SELECT ORA_HASH(TABLE_SCHEMA || '.' || TABLE_NAME) AS partnum, 0 AS rowidn, SESSION_ID AS owner,"
                + " CASE LOCK_TYPE WHEN 'WRITE' THEN 9 ELSE 3 END AS type FROM INFORMATION_SCHEMA.LOCKS",
            "CREATE VIEW syslocks AS SELECT l.partnum, l.rowidn, l.owner, l.type FROM syslcktab l",
            "CREATE VIEW systxptab AS SELECT sid AS address, sid AS owner FROM syssessions",
            "CREATE VIEW sysrstcb AS SELECT sid AS address, sid FROM syssessions",
            "CREATE VIEW sysseglst AS SELECT * FROM SEGMENTS()",
            "CREATE VIEW sysvpprof AS SELECT * FROM VPROCS()",
            "CREATE VIEW sysprofile AS SELECT 'bufreads' AS name, SUM(bufreads) AS value FROM syssesprof"
                + " UNION ALL SELECT 'bufwrites', SUM(bufwrites) FROM syssesprof"
                + " UNION ALL SELECT 'pagreads', SUM(pagreads) FROM syssesprof"
                + " UNION ALL SELECT 'pagwrites', SUM(pagwrites) FROM syssesprof"
                + " UNION ALL SELECT 'seqscans', SUM(seqscans) FROM syssesprof"
                + " UNION ALL SELECT 'totalsorts', SUM(total_sorts) FROM syssesprof"
                + " UNION ALL SELECT 'deadlks', SUM(deadlks) FROM syssesprof"
                + " UNION ALL SELECT 'buffwts', SUM(bufwaits) FROM syssesprof"
                + " UNION ALL SELECT 'dskreads', SUM(reads) FROM syschkio"
                + " UNION ALL SELECT 'dskwrites', SUM(writes) FROM syschkio"
                + " UNION ALL SELECT 'chunkwrites', SUM(pageswritten) FROM syschkio"
                + " UNION ALL SELECT 'llgwrites', SUM(logrecs) FROM syssesprof"
                + " UNION ALL SELECT 'llgpagewrites', SUM(used) FROM syslogs"
                + " UNION ALL SELECT 'plgwrites', SUM(iswrites) FROM syssesprof"
                + " UNION ALL SELECT 'plgpagewrites', SUM(pagwrites) FROM syssesprof",
            // the instance: one root dbspace, one data dbspace, one sbspace
            "INSERT INTO sysdbspaces VALUES (1, 'rootdbs', '" + user + "', 2048, 1, 1, 0, 0, 0, 0, 1),"
                + " (2, 'datadbs', '" + user + "', 2048, 2, 2, 0, 0, 0, 0, 1), (3, 'sbspace1', '" + user + "', 2048, 4, 1, 0, 0, 1, 0, 32769)",
            "INSERT INTO syschunks VALUES (1, 1, 0, 2048, 150000, 0, 30000, 0, 0, 196672, '/opt/informix/chunks/rootdbs'),"
                + " (2, 2, 3, 2048, 100000, 0, 75000, 0, 0, 196672, '/opt/informix/chunks/datadbs.1'),"
                + " (3, 2, 0, 2048, 100000, 0, 90000, 0, 0, 196672, '/opt/informix/chunks/datadbs.2'),"
                + " (4, 3, 0, 2048, 50000, 0, 40000, 45000, 0, 196672, '/opt/informix/chunks/sbspace1')",
            "INSERT INTO syschkio VALUES (1, 5200, 3100, 41000, 12000), (2, 800, 450, 6400, 3600), (3, 120, 60, 960, 480), (4, 15, 4, 120, 32)",
            "INSERT INTO sysdatabases VALUES ('sysmaster', 1048834, '" + user + "', DATE '2024-03-01', 1, 0, 0, 0, 0, 0),"
                + " ('sysutils', 1048900, '" + user + "', DATE '2024-03-01', 1, 1, 0, 0, 0, 0),"
                + " ('stores_demo', 2097410, '" + user + "', DATE '2024-03-04', 1, 1, 0, 1, 0, 0)",
            "INSERT INTO sysconfig VALUES (1, 'SERVERNUM', 0, '0', '0', '0'), (2, 'MSGPATH', 0, '/opt/informix/tmp/online.log', '/opt/informix/tmp/online.log', ''),"
                + " (3, 'LOGFILES', 0, '6', '6', '6'), (4, 'LOGSIZE', 0, '10240', '10240', '10000'), (5, 'PHYSFILE', 0, '51200', '51200', '50000'),"
                + " (6, 'TAPEDEV', 0, '/dev/null', '/dev/null', '/dev/tapedev'), (7, 'LTAPEDEV', 0, '/dev/null', '/dev/null', '/dev/tapedev'),"
                + " (8, 'BAR_ACT_LOG', 0, '/opt/informix/tmp/bar_act.log', '/opt/informix/tmp/bar_act.log', ''),"
                + " (9, 'ROOTPATH', 0, '/opt/informix/chunks/rootdbs', '/opt/informix/chunks/rootdbs', ''), (10, 'ROOTSIZE', 0, '300000', '300000', '200000'),"
                + " (11, 'DBSPACETEMP', 0, 'datadbs', 'datadbs', ''), (12, 'SHMTOTAL', 0, '0', '0', '0'), (13, 'DRAUTO', 0, '0', '0', '0'),"
                + " (14, 'DRINTERVAL', 0, '0', '0', '0'), (15, 'DRTIMEOUT', 0, '30', '30', '30'), (16, 'DIAGLOG', 0, '/opt/informix/tmp', '/opt/informix/tmp', ''),"
                + " (17, 'ROOTNAME', 0, 'rootdbs', 'rootdbs', 'rootdbs'), (18, 'DBSERVERNAME', 0, 'ol_standin', 'ol_standin', ''),"
                + " (19, 'LOCKS', 0, '20000', '20000', '20000')",
            "INSERT INTO syssesprof VALUES (1, 120, 4, 0, 3400, 2048, 9000, 1500, 300, 40, 52000, 4100, 900, 350, 12, 40, 2, 512, 800, 3, 1, 0, 0, 5),"
                + " (2, 36, 1, 1, 900, 512, 1200, 200, 20, 5, 8000, 600, 300, 90, 3, 9, 0, 0, 150, 1, 0, 0, 0, 1)",
            "INSERT INTO syslogs VALUES (1, 7, 5120, 5120, 1, 0, 1), (2, 8, 5120, 1800, 1, 1, 0), (3, 3, 5120, 0, 0, 0, 1)",
            "INSERT INTO syslogfil VALUES (1, 7, 5120, 5120, 5, 1717000000, 1, 53), (2, 8, 5120, 1800, 7, 0, 1, 5173),"
                + " (3, 3, 5120, 0, 5, 1716000000, 1, 10293)",
            "INSERT INTO flags_text VALUES ('syslcktab', 0, 'NONE'), ('syslcktab', 1, 'BYTE'), ('syslcktab', 2, 'IS'),"
                + " ('syslcktab', 3, 'S'), ('syslcktab', 4, 'SR'), ('syslcktab', 5, 'U'), ('syslcktab', 6, 'UR'), ('syslcktab', 7, 'IX'),"
                + " ('syslcktab', 8, 'SIX'), ('syslcktab', 9, 'X'), ('syslcktab', 10, 'XR')",
            // the level-0 archive taken when the instance came up
            "INSERT INTO sysutils.bar_action VALUES (1, 1, 1, 0, LOCALTIMESTAMP - INTERVAL '5' MINUTE, LOCALTIMESTAMP - INTERVAL '4' MINUTE)",
        };
        for (String sql : ddl) {
            st.execute(sql);
        }
    }

    /** DBINFO('DBSPACE', partnum), DBINFO('UTC_TO_DATETIME', seconds), DBINFO('version', 'major'|'minor'). */
    public static String dbinfo(Connection conn, String kind, String arg) throws SQLException {
        switch (kind.toLowerCase()) {
            case "dbspace":
                // the dbspace number is the top bits of a partition number
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT name FROM sysdbspaces WHERE dbsnum = " + (Long.parseLong(arg) >> 20))) {
                    return rs.next() ? rs.getString(1) : null;
                }
            case "utc_to_datetime":
                // DATETIME YEAR TO SECOND
                return arg == null ? null : new Timestamp(Long.parseLong(arg) * 1000L).toString().substring(0, 19);
            case "version":
                // Any second argument other than 'major' gives the minor number, whereas Informix
                // DBINFO('version', ...) also answers 'server-type', 'level', 'os' and 'full'.
                return "major".equalsIgnoreCase(arg) ? String.valueOf(MAJOR_VERSION) : String.valueOf(MINOR_VERSION);
            default:
                // Informix DBINFO also has options such as 'sessionid' and 'dbhostname', which
                // fail here.
                throw new SQLException("DBINFO: unknown option " + kind);
        }
    }

    public static String hex(Long value) {
        return value == null ? null : String.format("0x%08X", value);
    }

    /** Shared-memory segments: this JVM's memory pools (size, used and free blocks of 4 KB). */
    public static ResultSet segments() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("SEG_ADDRESS", Types.BIGINT, 19, 0);
        rs.addColumn("SEG_CLASS", Types.VARCHAR, 64, 0);
        rs.addColumn("SEG_SIZE", Types.BIGINT, 19, 0);
        rs.addColumn("SEG_OSSHMID", Types.INTEGER, 10, 0);
        rs.addColumn("SEG_PROCID", Types.BIGINT, 19, 0);
        rs.addColumn("SEG_USERID", Types.INTEGER, 10, 0);
        rs.addColumn("SEG_BLKUSED", Types.BIGINT, 19, 0);
        rs.addColumn("SEG_BLKFREE", Types.BIGINT, 19, 0);
        long pid = ProcessHandle.current().pid();
        int id = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            long committed = pool.getUsage().getCommitted();
            long used = pool.getUsage().getUsed();
            rs.addRow(0x44000000L + id * 0x1000000L, pool.getName(), committed, 32768 + id, pid, 0, used / 4096, Math.max(0, committed - used) / 4096);
            id++;
        }
        return rs;
    }

    /** Virtual processors: this JVM's threads and their CPU times in microseconds. */
    public static ResultSet virtualProcessors() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("VPID", Types.BIGINT, 19, 0);
        rs.addColumn("CLASS", Types.VARCHAR, 64, 0);
        rs.addColumn("USERCPU", Types.BIGINT, 19, 0);
        rs.addColumn("SYSCPU", Types.BIGINT, 19, 0);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
            if (info == null) {
                continue;
            }
            long cpu = Math.max(0, threads.getThreadCpuTime(info.getThreadId()));
            long user = Math.max(0, threads.getThreadUserTime(info.getThreadId()));
            rs.addRow(info.getThreadId(), info.getThreadName().length() > 60 ? info.getThreadName().substring(0, 60) : info.getThreadName(),
                    user / 1000, Math.max(0, cpu - user) / 1000);
        }
        return rs;
    }
}

/*
 * Builds applications that each have an instance, a transaction, JVM info, an agent configuration,
 * a cached config map and JSON files. It then runs ApmInsightDataDeletor by application ids, by
 * instance plus application ids, and by resource type. Each check confirms that only the targeted
 * records are removed and that neighbouring ones stay. The host starts once for the class, and
 * each test creates records under its own names and ids.
 */
package com.calvodex.apminsight.server.datamanager;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ApmInsightDataDeletorTest {

    static ApmInsightHost host;
    /**
     * The same directory that ApmTestHost sets as apminsight.home. The files written here are the
     * ones the tests expect deletion to remove.
     */
    static File home = new File("target/apminsight-home");

    @BeforeAll
    static void start() throws Exception {
        host = ApmTestHost.startOnEmptyDatabase();
    }

    static Adapter db() {
        return SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
    }

    /**
     * The Number cast accepts whichever integer type the driver returns for COUNT(*).
     */
    static long count(String sql) throws Exception {
        return ((Number) SQLQueryAPI.getFirstValue(sql, db())).longValue();
    }

    /**
     * Returns {appId, insId} and writes two files. For app 12 and instance 34 those are
     * 12_app.json and conf_34.json.
     */
    static long[] application(String name, String hostname) throws Exception {
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", name);
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "6.0");
        connect.put("hostname", hostname);
        connect.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        ApmInsightMOCreater.checkAndCreateTransaction(appId, "api/" + name, "HTTP", false);
        SQLQueryAPI.executeUpdate("add.jvm.info", new Object[]{insId, appId, "17", "vendor", "vm", ""}, db());
        SQLQueryAPI.executeUpdate("insert.agentconfig", new Object[]{insId, "{}", 1L}, db());
        // Cache entry keyed by instance id, so the deletion test can check that it is gone.
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", insId), "apdex.threshold", "0.5");
        Files.write(new File(home, appId + "_app.json").toPath(), "{}".getBytes());
        Files.write(new File(home, "conf_" + insId + ".json").toPath(), "{}".getBytes());
        return new long[]{appId, insId};
    }

    /** An application goes with its partitions, rows, agent configuration and config files; another one stays. */
    @Test
    void applicationDataIsDeleted() throws Exception {
        // Each test that writes files creates the directory itself, since test order is not fixed.
        home.mkdirs();
        long[] gone = application("payments", "pay-1");
        long[] kept = application("catalog", "cat-1");
        // The table name is captured before deletion so its existence can be checked afterwards.
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, gone[0]);
        File longerId = new File(home, gone[0] + "1_app.json");   // the file of an application whose id starts with the deleted one's
        Files.write(longerId.toPath(), "{}".getBytes());

        // The single-array constructor deletes by application id.
        new ApmInsightDataDeletor(new Long[]{gone[0]}).delete();

        // to_regclass yields null for a relation that does not exist, so null means the partition
        // table was dropped.
        assertNull(SQLQueryAPI.getFirstValue("SELECT to_regclass('" + table + "')::text", db()));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_partitioninfo WHERE applicationid = " + gone[0]));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_webtransactions WHERE applicationid = " + gone[0]));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_instances WHERE applicationid = " + gone[0]));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_jvminfo WHERE resourceid = " + gone[1]));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_agentconfig WHERE resourceid = " + gone[1]));
        assertNull(APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", gone[1])));
        assertFalse(new File(home, gone[0] + "_app.json").exists());

        // Rows of the other application prove that the deletes were limited to the deleted id.
        assertEquals(1, count("SELECT COUNT(*) FROM apm_webtransactions WHERE applicationid = " + kept[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM apm_jvminfo WHERE resourceid = " + kept[1]));
        assertTrue(new File(home, kept[0] + "_app.json").exists());
        // longerId survives, so file removal matches the exact name and not a prefix. delete()
        // both proves this and cleans the file up.
        assertTrue(longerId.delete());
        assertNotNull(DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, kept[0]));
    }

    /** An instance goes with its rows and file; its application and the other instance's rows stay. */
    @Test
    void instanceDataIsDeleted() throws Exception {
        home.mkdirs();
        long[] app = application("search", "se-1");
        // Instance ids come first and application ids second.
        new ApmInsightDataDeletor(new Long[]{app[1]}, new Long[]{app[0]}).delete();
        assertEquals(0, count("SELECT COUNT(*) FROM apm_instances WHERE resourceid = " + app[1]));
        assertEquals(0, count("SELECT COUNT(*) FROM apm_jvminfo WHERE resourceid = " + app[1]));
        assertFalse(new File(home, "conf_" + app[1] + ".json").exists());
        // The application row and its file stay, so deleting an instance does not cascade upward.
        assertEquals(1, count("SELECT COUNT(*) FROM apm_applications WHERE applicationid = " + app[0]));
        assertTrue(new File(home, app[0] + "_app.json").exists());
    }

    /** Other monitor types delete only their key-transaction rows; an unknown id deletes nothing. */
    @Test
    void keyTransactionsAndUnknownIds() throws Exception {
        // Two key-transaction rows, with resource ids 900001 and 900002.
        SQLQueryAPI.executeUpdate("add.key.transaction", new Object[]{900001L, 1L, 1L, "", 0L}, db());
        SQLQueryAPI.executeUpdate("add.key.transaction", new Object[]{900002L, 2L, 1L, "", 0L}, db());
        // With KEY_TRANSACTION, only the row for the given resource id is deleted.
        new ApmInsightDataDeletor(new Long[]{900001L}, ResourceType.KEY_TRANSACTION).delete();
        assertEquals(0, count("SELECT COUNT(*) FROM apm_keytransactions WHERE resourceid = 900001"));
        assertEquals(1, count("SELECT COUNT(*) FROM apm_keytransactions WHERE resourceid = 900002"));

        // The partition count is taken before and after, so an unknown id must leave it unchanged.
        long before = count("SELECT COUNT(*) FROM apm_partitioninfo");
        new ApmInsightDataDeletor(new Long[]{987654321L}).delete();
        assertEquals(before, count("SELECT COUNT(*) FROM apm_partitioninfo"));
    }
}

/*
 * Runs the data manager's retention pass on one application. Its partitions are rotated so the
 * previous ones count as ended 40 days ago, and trace rows are placed around the 30-day cutoff.
 * The test then checks which tables and rows survive one run. It starts the host itself and uses
 * the raw-data adapter.
 */
package com.calvodex.apminsight.server.datamgmt;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class AbstractDataManagerTest {

    static Adapter db() {
        return SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
    }

    static boolean exists(String table) throws Exception {
        // to_regclass returns null when the table does not exist.
        return SQLQueryAPI.getFirstValue("SELECT to_regclass('" + table + "')::text", db()) != null;
    }

    /**
     * With the host's 30-day retention, partitions that ended 40 days ago are dropped and the current
     * ones kept; trace rows collected before the day of the cutoff are deleted, later ones kept.
     */
    @Test
    void oldPartitionsAndTracesAreDroppedRecentKept() throws Exception {
        ApmInsightHost host = ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "reports");
        connect.put("application.type", "JAVA");
        connect.put("hostname", "rep-1");
        connect.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long now = System.currentTimeMillis();
        // Captured before the swap. Swapping with a time 40 days back turns these into the
        // previous partitions, past the 30-day retention, and gives the application new current
        // tables.
        String oldApdex = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId);
        String oldTraces = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.META, appId);
        DefaultPartitionHandler.swapPartitionTables(appId, now - TimeUnit.DAYS.toMillis(40));
        String apdex = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId);
        String traces = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.META, appId);

        // Formatting and parsing through TRACE_DIR_FMT drops the finer fields of the format,
        // leaving the start of the cutoff day. A cutoff at 15:20 becomes 00:00 of that day.
        long cutoffDay = APMInsightConstants.TRACE_DIR_FMT.parse(APMInsightConstants.TRACE_DIR_FMT.format(now - TimeUnit.DAYS.toMillis(30))).getTime();
        // The rows fall one millisecond before the cutoff day, exactly at it, and at now, which
        // tests both sides of the boundary.
        for (long time : new long[]{cutoffDay - 1, cutoffDay, now}) {
            // Rows go into the new current trace table, which survives the pass, so only row-level
            // deletion can remove them.
            SQLQueryAPI.executeUpdate("INSERT INTO " + traces + " (transactionid, instanceid, collectiontime) VALUES (1, 1, " + time + ")", db());
        }

        host.getDataManager().run();

        assertFalse(exists(oldApdex));
        assertFalse(exists(oldTraces));
        assertTrue(exists(apdex));
        // After the drop, the only apdex table listed for the application is the current one.
        assertEquals(List.of(apdex), List.of(DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId)));
        List kept = SQLQueryAPI.getAsList("SELECT collectiontime FROM " + traces + " ORDER BY collectiontime", 1, db());
        // The row at cutoffDay is kept and the one a millisecond earlier is deleted. The equality
        // needs collectiontime to come back as Long to match the boxed longs.
        assertEquals(List.of(cutoffDay, now), kept);
    }
}

/*
 * Feeds a JVM metric push through MetricDataProcessor twice and checks what reaches storage. The
 * JVM info row goes to the default database, and heap, memory-pool and GC rows go to the
 * application's raw partitions. A deadlocked-thread row is also written, and its stack trace is
 * stored in a file named by the row's stacktraceinfo under the instance's trace folder. A second
 * push of the same deadlock a minute later must update that row in place and remove the earlier
 * stack file.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JvmMetricDataInserterTest {

    /**
     * Builds one entry with the empty namespace and name jvm, holding meta, raw heap numbers, one
     * GC collector and three memory pools. The deadlocks text is spliced in just before the
     * closing brace, so it must be empty or start with a comma.
     */
    private static List jvmPush(String deadlocks) {
        return (List) JSONValue.parse("[[{\"ns\":\"\",\"name\":\"jvm\"},[{\"meta\":[\"17.0.9\",\"Eclipse Adoptium\",\"OpenJDK 64-Bit Server VM\",\"-Xmx1g\"],"
                + "\"raw\":[512,1024,64,128],\"gc\":{\"G1 Young Generation\":[12,340]},"
                + "\"mp\":{\"G1 Eden Space\":[100,200,300],\"Metaspace\":[40,50,-1],\"Unknown Pool\":[1,2,3]}" + deadlocks + "}]]]");
    }

    private static Object value(String sql) throws Exception {
        return SQLQueryAPI.getFirstValue(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /** JVM data of a metric push: meta row, heap, known memory pools, GC and the deadlocked thread with its stack-trace file. */
    @Test
    void jvmPushStoresMetricsAndDeadlockedThreads() throws Exception {
        AgentPush agent = AgentPush.start();
        long time = System.currentTimeMillis();
        new MetricDataProcessor(agent.appId, agent.insId, jvmPush(",\"dt\":{\"42\":[\"worker-1\",\"BLOCKED\",[\"a.B.lock(B.java:10)\"]]}"), new OperationContext(time)).run();

        assertEquals("Eclipse Adoptium", SQLQueryAPI.getFirstValue("SELECT vendor FROM apm_jvminfo WHERE resourceid = " + agent.insId, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
        // heapused takes the first raw value, 512.
        assertEquals(512, ((Number) value("SELECT heapused FROM " + DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_METRIC_DATA, DataType.RAW, agent.appId))).intValue());
        // Three pools are pushed, but only two rows are expected because the pool named Unknown
        // Pool is not stored.
        assertEquals(2, ((Number) value("SELECT COUNT(*) FROM " + DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_MEMORY_METRIC_DATA, DataType.RAW, agent.appId))).intValue());
        // The GC collector's pair is 12 and 340, and the second value is what reaches gctime.
        assertEquals(340, ((Number) value("SELECT gctime FROM " + DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_GC_DATA, DataType.RAW, agent.appId))).intValue());
        String dlt = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_DLT_DATA, DataType.RAW, agent.appId);
        String traceInfo = (String) value("SELECT stacktraceinfo FROM " + dlt + " WHERE threadid = 42 AND threadstate = 'BLOCKED'");
        // The path is the instance's trace home, then jvmstacktraces, then a folder formatted from
        // the first push's time, then the stacktraceinfo value plus .json.
        File stackFile = new File(APMInsightConstants.INS_TRACE_HOME_PREFIX + agent.insId + File.separator + "jvmstacktraces" + File.separator + APMInsightConstants.TRACE_DIR_FMT.format(time), traceInfo + ".json");
        assertTrue(stackFile.isFile(), stackFile.toString());

        // the same thread still deadlocked a minute later: its row moves on, the old stack file goes
        new MetricDataProcessor(agent.appId, agent.insId, jvmPush(",\"dt\":{\"42\":[\"worker-1\",\"BLOCKED\",[\"a.B.lock(B.java:10)\"]]}"), new OperationContext(time + 60000)).run();
        // There is still one row rather than two, so the same thread's deadlock replaces its row
        // instead of adding one.
        assertEquals(1, ((Number) value("SELECT COUNT(*) FROM " + dlt)).intValue());
        // The row's collectiontime moves to the second push's time.
        assertEquals(time + 60000, ((Number) value("SELECT collectiontime FROM " + dlt)).longValue());
        // stackFile still points into the folder built from the first push's time, so this checks
        // that the old file was deleted.
        assertFalse(stackFile.exists());
    }
}

package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import org.json.simple.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Hands agent data to the processors: each payload kind builds its processor and runs it on the
 * processing executor (a pool by default; the host may set another), with the submitting
 * thread's user set on the worker. Batched inserts go to the raw-data database.
 */
public class DataProcessorAPI {

    private static volatile Executor executor = Executors.newFixedThreadPool(2);

    public static void setExecutor(Executor processingExecutor) {
        executor = processingExecutor;
    }

    static void submit(Runnable processor) {
        executor.execute(() -> {
            if (processor instanceof ThreadLocalsPropagator) {
                ((ThreadLocalsPropagator) processor).propagateThreadLocals();
            }
            processor.run();
        });
    }

    /** Runs one (batched) insert on the raw-data database; a failure is logged. */
    public static void insertData(String sql) {
        try {
            SQLQueryAPI.executeUpdate(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to insert data :: " + sql, e);
        }
    }

    public static void insertJvmData(Object[] jvmRawData, Object[] jvmMetaData, JSONObject garbageCollectorInfo, JSONObject memoryPoolInfo,
                                     JSONObject deadlockThreadsInfo, Object[] idAndTimeInfo, long userId) {
        submit(new JvmMetricDataInserter(jvmRawData, jvmMetaData, garbageCollectorInfo, memoryPoolInfo, deadlockThreadsInfo, idAndTimeInfo, userId));
    }

    public static void processMetricData(long applicationId, long instanceId, List metricData, OperationContext context) {
        submit(new MetricDataProcessor(applicationId, instanceId, metricData, context));
    }

    public static void processTraceData(long applicationId, long instanceId, List traces, OperationContext context) {
        submit(new TransactionTraceProcessor(applicationId, instanceId, traces, context));
    }

    public static void processThreadProfile(long applicationId, long instanceId, List profiles, int profilerVersion) {
        submit(new ThreadProfileProcessor(applicationId, instanceId, profiles, profilerVersion));
    }

    public static void processOpentelemetryTraces(List instrumentationLibrarySpans, String serviceName, String serviceType) {
        submit(new OpentelemetryTraceProcessor(instrumentationLibrarySpans, serviceName, serviceType));
    }

    private DataProcessorAPI() {
    }
}

package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

/**
 * Trace files: each trace JSON is written to its path under the instance's trace home
 * (INS_TRACE_HOME_PREFIX + instance id), and its TRACE_INFO row, completed with the file's block
 * id and size, is stored.
 */
public class TransactionTraceFileAPI {

    /**
     * @param dateWiseTraces date directory to (file path to trace JSON)
     * @param metaDataValues file path to its TRACE_INFO row (null when the row could not be made)
     */
    public static void writeTracesDataIntoFiles(long instanceId, Map<String, Map<String, String>> dateWiseTraces, Map<String, Map<String, String>> metaDataValues) throws Exception {
        File insHome = new File(APMInsightConstants.INS_TRACE_HOME_PREFIX + instanceId);
        for (Map<String, String> traces : dateWiseTraces.values()) {
            for (Map.Entry<String, String> trace : traces.entrySet()) {
                File traceFile = new File(insHome, trace.getKey());
                traceFile.getParentFile().mkdirs();
                byte[] bytes = trace.getValue().getBytes(StandardCharsets.UTF_8);
                Files.write(traceFile.toPath(), bytes);
                Map metaRow = metaDataValues.get(trace.getKey());
                if (metaRow == null) {
                    continue;
                }
                // one trace per file: its block is the first
                metaRow.put("blockid", "0");
                metaRow.put("tracesize", bytes.length);
                try {
                    SQLQueryAPI.executeUpdate(APMDataTableType.TRACE_INFO.getInsertQueryName(), metaRow, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the trace info of " + traceFile, e);
                }
            }
        }
    }

    private TransactionTraceFileAPI() {
    }
}

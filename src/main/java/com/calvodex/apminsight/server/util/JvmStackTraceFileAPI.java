package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.server.APMInsightConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stack traces of deadlocked threads, one file each under the instance's trace home:
 * I-&lt;id&gt;/jvmstacktraces/&lt;yyyy-MM-dd&gt;/&lt;traceId&gt;.json.
 */
public class JvmStackTraceFileAPI {

    static File getFile(long time, long traceId, long resourceId) {
        String dateDir;
        synchronized (APMInsightConstants.TRACE_DIR_FMT) {
            dateDir = APMInsightConstants.TRACE_DIR_FMT.format(time);
        }
        return new File(APMInsightConstants.INS_TRACE_HOME_PREFIX + resourceId + File.separator + "jvmstacktraces" + File.separator + dateDir, traceId + ".json");
    }

    public static void writeStackTraceDataIntoFile(long resourceId, long time, long traceId, String json) throws Exception {
        File file = getFile(time, traceId, resourceId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public static void deleteStoredTraceInfo(long time, long traceId, long resourceId) {
        getFile(time, traceId, resourceId).delete();
    }

    private JvmStackTraceFileAPI() {
    }
}

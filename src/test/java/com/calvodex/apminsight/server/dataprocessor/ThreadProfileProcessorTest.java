/*
 * Checks thread-profile and thread-dump processing. profilingAgent starts an agent and puts
 * in_progress and profile_start_time into the instance's profiler cache map, so the run finds a
 * profile in progress. After a run, the tests check the TRACE_INFO row in the application's meta
 * partition, the record in the s247apmtraces app logs with its parameters as a JSON string, and
 * that the profiler status has left the cache. ThreadDumpFileProcessor runs on a temporary dump
 * file, and its meta parameters are read back as a JSON string.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ThreadProfileProcessorTest {

    /** An agent whose instance has a profile in progress. */
    private static AgentPush profilingAgent() throws Exception {
        AgentPush agent = AgentPush.start();
        // The profiler map is keyed per instance through getCacheKeyWithId, so only this agent's
        // instance is marked as profiling.
        String profiler = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", agent.insId);
        APMInsightCacheAPI.addToMap(profiler, "in_progress", "60000");
        APMInsightCacheAPI.addToMap(profiler, "profile_start_time", "1000");
        return agent;
    }

    /** A finished profile (v2): trace file and TRACE_INFO row with the average CPU, pushed to app logs, profiler status cleared. */
    @Test
    void profileIsStoredAndProfilerStatusCleared() throws Exception {
        AgentPush agent = profilingAgent();
        List profile = (List) JSONValue.parse("[{\"top_n\":{\"n_value\":2,\"data\":[{\"name\":\"main\",\"cputime\":10,\"memalloc\":100},{\"name\":\"worker\",\"cputime\":30,\"memalloc\":300}]},"
                + "\"pTree\":{\"se\":\"Thread.run\",\"cpc\":100,\"child\":[{\"se\":\"Worker.work\",\"cpc\":80}]}}]");

        new ThreadProfileProcessor(agent.appId, agent.insId, profile, 2).run();

        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.META, agent.appId);
        // cputime 20 is the average of the two threads' 10 and 30, and the profile's row is the
        // one with transactionid 0.
        assertEquals(20, ((Number) SQLQueryAPI.getFirstValue("SELECT cputime FROM " + table + " WHERE transactionid = 0", SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())).intValue());
        List<JSONObject> pushed = agent.host.getInsightUtil().getAppLogs("s247apmtraces");
        assertEquals(1, pushed.size());
        // The run removes the profiler status, so reading it from cache gives null.
        assertNull(APMInsightUtil.getProfilerStatusFromCache(agent.insId));
        assertEquals(2L, ((JSONObject) JSONValue.parse((String) pushed.get(0).get("parameters"))).get("Count"));
    }

    /** The minimum CPU time and memory come from the threads that report them, not from a first thread without them. */
    @Test
    void minimumSkipsThreadsWithoutValues() throws Exception {
        AgentPush agent = profilingAgent();
        // The first thread, idle, has neither cputime nor memalloc. minCpu 10 and minMem 100 show
        // it is skipped rather than read as 0.
        List profile = (List) JSONValue.parse("[{\"top_n\":{\"n_value\":3,\"data\":[{\"name\":\"idle\"},{\"name\":\"main\",\"cputime\":10,\"memalloc\":100},{\"name\":\"worker\",\"cputime\":30,\"memalloc\":300}]},"
                + "\"pTree\":{\"se\":\"Thread.run\",\"cpc\":100}}]");

        new ThreadProfileProcessor(agent.appId, agent.insId, profile, 2).run();

        JSONObject parameters = (JSONObject) JSONValue.parse((String) agent.host.getInsightUtil().getAppLogs("s247apmtraces").get(0).get("parameters"));
        assertEquals(10L, parameters.get("minCpu"));
        assertEquals(100L, parameters.get("minMem"));
    }

    /** A thread dump file: its thread states counted into the meta parameters; a missing file counts nothing. */
    @Test
    void threadDumpStatesAreCounted() throws Exception {
        File dump = File.createTempFile("dump", ".txt");
        dump.deleteOnExit();
        // The four threads are one RUNNABLE, one BLOCKED and two TIMED_WAITING with different
        // bracketed reasons, none WAITING. Each state is the word after Thread.State:, and any
        // text after it is ignored.
        Files.write(dump.toPath(), ("\"main\" #1 prio=5\n   java.lang.Thread.State: RUNNABLE\n"
                + "\"w-1\" #2\n   java.lang.Thread.State: BLOCKED (on object monitor)\n"
                + "\"w-2\" #3\n   java.lang.Thread.State: TIMED_WAITING (sleeping)\n"
                + "\"w-3\" #4\n   java.lang.Thread.State: TIMED_WAITING (parking)\n").getBytes());
        ThreadDumpFileProcessor processor = new ThreadDumpFileProcessor(1, 2, dump, "manual", 1000L, "slow");
        processor.run();
        JSONObject meta = (JSONObject) JSONValue.parse(processor.getMetaParameters());
        assertEquals(1L, meta.get("RUNNABLE"));
        assertEquals(1L, meta.get("BLOCKED"));
        // WAITING is present with 0, and the two TIMED_WAITING threads are not counted toward it.
        assertEquals(0L, meta.get("WAITING"));
        assertEquals(2L, meta.get("TIMED_WAITING"));
        assertEquals("slow", meta.get("Reason"));

        // For a path that does not exist, run still completes and the meta parameters are the
        // empty JSON object.
        ThreadDumpFileProcessor missing = new ThreadDumpFileProcessor(1, 2, new File(dump.getPath() + ".gone"), "manual", 1000L, "slow");
        missing.run();
        assertEquals("{}", missing.getMetaParameters());
    }
}

/*
 * Turns one batch of thread profiler samples from an agent instance into a single trace with three
 * parts: a JSON file body keyed by date directory and path, a TRACE_INFO metadata map holding a
 * summary of counts and CPU and memory extremes, and, when application logs are enabled, a log
 * record. run chooses the version-1 or version-2 parser from profilerVersion. Each parser fills
 * the three instance collections. run then clears the instance's profiler status, hands the maps
 * to TransactionTraceFileAPI for writing and pushes the log records. The collections are never
 * cleared, so an instance suits one run call.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.HashCodeUtil;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ThreadProfileProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants, APMInsightConstants {

    private final long applicationId;
    private final long instanceId;
    /**
     * Raw agent entries. Each element is cast to Map, so an element of any other type throws
     * ClassCastException during processing.
     */
    private final List metricDataList;
    private final boolean isAppLogsEnabled;
    private final int profilerVersion;
    /**
     * Maps a date directory to an inner map of file path to serialized JSON body.
     * constructFilePath creates the inner map, and that must happen before a body is put.
     */
    private Map<String, Map<String, String>> dateWiseTracesMap = new HashMap<>();
    /**
     * Maps a file path to the TRACE_INFO map built for that file. run later reads the blockid for
     * log records from here, using the same path.
     */
    private Map<String, Map<String, String>> metaDataValues = new HashMap<>();
    /**
     * Log records, filled only when app logs are enabled. Each carries a temporary filePath entry
     * that run swaps for a blockid.
     */
    private List<Map<String, Object>> threadMetrics = new ArrayList<>();

    public ThreadProfileProcessor(long applicationId, long instanceId, List metricDataList, int profilerVersion) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.metricDataList = metricDataList;
        this.isAppLogsEnabled = InsightUtilApi.isAppLogsEnabled();
        this.profilerVersion = profilerVersion;
    }

    public void run() {

        // Any value other than 1 takes the version-2 path.
        if (profilerVersion == 1) {
            // Parsing sits outside the try below, so an exception thrown while parsing ends run
            // before the profiler status is removed and before anything is written.
            processThreadProfileInfo();
        } else {
            processThreadProfilerV2();
        }
        try {
            APMInsightUtil.removeProfilerStatusFromCache(instanceId);
            TransactionTraceFileAPI.writeTracesDataIntoFiles(instanceId, dateWiseTracesMap, metaDataValues);

            if (threadMetrics.size() > 0) {
                for (Map<String, Object> eachTraceMetric : threadMetrics) {
                    // filePath is removed so that it is not pushed with the record. It only serves
                    // to find the matching metadata map, whose blockid is read after
                    // writeTracesDataIntoFiles has been given that map.
                    String filePath = (String) eachTraceMetric.remove("filePath");
                    eachTraceMetric.put("blockid", metaDataValues.get(filePath).get("blockid"));
                }
                if (!APMInsightLogsAPI.pushTraceData(applicationId, threadMetrics, new HashMap<>())) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing thread profile data to logs failed.");
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "ThreadProfile Processor  ======> unable to store thread profile info", ex);
        }
    }

    /**
     * Version-1 input: every list element is one thread's map with optional cputime and memalloc
     * values, parsed with Long.parseLong on their string form, so a non-numeric value throws
     * NumberFormatException. threadCt counts every element, including ones that lack a value, so
     * averages divide by the full count. For example, entries {cputime 10} and {memalloc 4} give
     * threadCt 2, a cputime average of 5 and a memalloc average of 2. Maxima start at 0, so when
     * no value is present both the minimum and the maximum stay 0.
     */
    private void processThreadProfileInfo() {

        Long startTimeInMillis = System.currentTimeMillis();
        int listSize = metricDataList.size();
        Long totalCputime = 0L;
        Long totalMemalloc = 0L;
        Long minCputime = 0L;
        Long maxCputime = 0L;
        Long minMemalloc = 0L;
        Long maxMemalloc = 0L;
        boolean hasCputime = false, hasMemalloc = false;
        int threadCt = 0;
        JSONArray dataArray = new JSONArray();
        for (int i = 0; i < listSize; i++) {
            Map profileInfo = (Map) metricDataList.get(i);

            if (profileInfo.containsKey("cputime")) {
                Long cpuTime = Long.parseLong(profileInfo.get("cputime").toString());
                totalCputime = totalCputime + cpuTime;
                if (cpuTime > maxCputime) {
                    maxCputime = cpuTime;
                }
                // The minimum is seeded from the first entry that has cputime, rather than from a
                // sentinel.
                if (!hasCputime || cpuTime < minCputime) {
                    minCputime = cpuTime;
                }
                hasCputime = true;
            }

            if (profileInfo.containsKey("memalloc")) {
                Long memAlloc = Long.parseLong(profileInfo.get("memalloc").toString());
                totalMemalloc = totalMemalloc + memAlloc;
                if (memAlloc > maxMemalloc) {
                    maxMemalloc = memAlloc;
                }
                if (!hasMemalloc || memAlloc < minMemalloc) {
                    minMemalloc = memAlloc;
                }
                hasMemalloc = true;
            }

            threadCt++;
        }

        if (threadCt > 0) {
            JSONObject data = new JSONObject();
            data.put("threadDump", metricDataList);
            JSONObject threadDumpInfo = new JSONObject();
            threadDumpInfo.put("Count", threadCt);
            threadDumpInfo.put("minCpu", minCputime);
            threadDumpInfo.put("maxCpu", maxCputime);
            threadDumpInfo.put("minMem", minMemalloc);
            threadDumpInfo.put("maxMem", maxMemalloc);

            Map additional = new HashMap<>();
            // A Long divided by an int is integer division, so a total of 17 over 3 threads gives
            // 5.
            additional.put(RawTableSchema.Column.cputime.name(), totalCputime / threadCt);
            additional.put(RawTableSchema.Column.memalloc.name(), totalMemalloc / threadCt);

            // The trace time is the moment processing began, not a time taken from the samples. It
            // also names the file and picks the date directory.
            long traceInfo = HashCodeUtil.generateHashCode(instanceId, startTimeInMillis);
            String dateDir = TRACE_DIR_FMT.format(new Date(startTimeInMillis));
            String filePath = constructFilePath(startTimeInMillis, dateDir);
            dataArray.add(data);
            // The file body is a one-element JSON array holding the whole raw list under
            // threadDump. constructFilePath above guarantees the inner map exists.
            dateWiseTracesMap.get(dateDir).put(filePath, dataArray.toString());
            // The SQL-escaped summary JSON and the hash sit in fixed slots of the TRACE_INFO row,
            // alongside the instance id and start time. The zero slots are passed as constants.
            Object[] metrics = new Object[]{0L, instanceId, startTimeInMillis, 0, EscapeUtil.escSplCharsAsSQL(JSONObject.toJSONString(threadDumpInfo)), traceInfo, 0};
            Map mapData = APMDataTableType.TRACE_INFO.constructMap(DataType.META, applicationId, metrics, additional);
            metaDataValues.put(filePath, mapData);

            if (isAppLogsEnabled) {
                Map<String, Object> threadDetailsMap = new HashMap<>();
                threadDetailsMap.putAll(mapData);
                // The log copy keeps the summary as plain JSON text, unlike the escaped form
                // inside mapData.
                threadDetailsMap.put("parameters", threadDumpInfo.toJSONString());
                threadDetailsMap.put("filePath", filePath);
                threadMetrics.add(threadDetailsMap);
            }
        }
    }

    /**
     * Builds dateDir/instanceId_0_startTime.json and makes sure dateWiseTracesMap has a map for
     * dateDir. An existing map is reused, so several files in one directory share it.
     */
    private String constructFilePath(long startTimeInMillis, String dateDir) {
        String filePath = dateDir + File.separator + instanceId + "_0_" + startTimeInMillis + ".json";
        // Double every backslash in the path
        filePath = filePath.replaceAll("\\\\", "\\\\\\\\");

        if (!dateWiseTracesMap.containsKey(dateDir) || dateWiseTracesMap.get(dateDir) == null) {
            dateWiseTracesMap.put(dateDir, new HashMap<String, String>());
        }

        return filePath;
    }

    /**
     * Version-2 input: each list element holds a top_n map (a data list of thread JSON objects and
     * an n_value) and an optional pTree call tree. top_n must be present, because its get is
     * called unconditionally. n_value and pTree are overwritten for each element, so the last
     * element's n_value and the last non-empty tree win. Thread values, by contrast, accumulate
     * across all elements, and averages divide by the number of threads counted, not by the number
     * of elements.
     */
    private void processThreadProfilerV2() {

        Long startTimeInMillis = System.currentTimeMillis();
        Long totalCPUTime = 0L;
        Long totalMemory = 0L;
        Long minCPUTime = 0L, maxCPUTime = 0L;
        Long minMemory = 0L, maxMemory = 0L;
        int threadsCount = 0, nValue = 0;
        boolean hasCPUTime = false, hasMemory = false;

        JSONObject profiledTrace = new JSONObject();
        JSONArray threadsArray = new JSONArray();
        for (int i = 0; i < metricDataList.size(); i++) {
            Map eachProfile = (Map) metricDataList.get(i);
            Map<String, Object> topN = (Map) eachProfile.get("top_n");
            List<Map> topThreads = (List<Map>) topN.get("data");

            nValue = StringUtils.getAsInteger(topN.get("n_value"));
            Map profileTree = (Map) eachProfile.get("pTree");

            if (profileTree != null && !profileTree.isEmpty()) {
                // The tree is renamed in place before it is kept, so the stored profiledTrace uses
                // the keys name and children. A tree that is not a JSONObject throws
                // ClassCastException, which this method does not catch.
                modifyKeyNamesInStackTree((JSONObject) profileTree);
                profiledTrace = (JSONObject) profileTree;
            }

            if (topThreads != null && !topThreads.isEmpty()) {
                for (Object thread : topThreads) {
                    try {
                        JSONObject threadJson = (JSONObject) thread;
                        // The thread is added before its values are read. If reading them throws,
                        // the thread stays in the dump but is left out of threadsCount and of any
                        // total it had not yet been added to.
                        threadsArray.add(threadJson);

                        if (threadJson.containsKey("cputime")) {
                            Long cpuTime = StringUtils.getAsLong(threadJson.get("cputime"));
                            totalCPUTime = totalCPUTime + cpuTime;
                            if (cpuTime > maxCPUTime) {
                                maxCPUTime = cpuTime;
                            }
                            // The minimum is seeded from the first thread in the whole batch
                            // that has cputime.
                            if (!hasCPUTime || cpuTime < minCPUTime) {
                                minCPUTime = cpuTime;
                            }
                            hasCPUTime = true;
                        }

                        if (threadJson.containsKey("memalloc")) {
                            Long memory = StringUtils.getAsLong(threadJson.get("memalloc"));
                            totalMemory = totalMemory + memory;
                            if (memory > maxMemory) {
                                maxMemory = memory;
                            }
                            if (!hasMemory || memory < minMemory) {
                                minMemory = memory;
                            }
                            hasMemory = true;
                        }
                        threadsCount++;
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't parse the thread data.", e);
                    }
                }
            }
        }

        if (threadsCount > 0) {
            // Duration and start time come from the instance's INSID_VS_PROFILER cache map, with
            // in_progress used as the duration. This read happens before run removes the profiler
            // status.
            Map<String, String> threadProfileInfo = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId));
            Long profileDuration = StringUtils.getAsLong(threadProfileInfo.get("in_progress"));
            Long profileStartTime = StringUtils.getAsLong(threadProfileInfo.get("profile_start_time"));
            JSONObject threadData = new JSONObject();
            threadData.put("threadDump", threadsArray);
            // profiledTrace is an empty object when no element carried a non-empty tree.
            threadData.put("profiledTrace", profiledTrace);
            JSONObject threadDumpInfo = new JSONObject();
            threadDumpInfo.put("Count", threadsCount);
            threadDumpInfo.put("minCpu", minCPUTime);
            threadDumpInfo.put("maxCpu", maxCPUTime);
            threadDumpInfo.put("minMem", minMemory);
            threadDumpInfo.put("maxMem", maxMemory);
            threadDumpInfo.put("duration", profileDuration);
            threadDumpInfo.put("profilingStartTime", profileStartTime);
            threadDumpInfo.put("nValue", nValue);

            Map additionalMetrics = new HashMap<>();
            additionalMetrics.put(RawTableSchema.Column.cputime.name(), totalCPUTime / threadsCount);
            additionalMetrics.put(RawTableSchema.Column.memalloc.name(), totalMemory / threadsCount);

            long traceInfo = HashCodeUtil.generateHashCode(instanceId, startTimeInMillis);
            String dateDir = TRACE_DIR_FMT.format(new Date(startTimeInMillis));
            String filePath = constructFilePath(startTimeInMillis, dateDir);
            JSONArray fileData = new JSONArray();
            fileData.add(threadData);
            dateWiseTracesMap.get(dateDir).put(filePath, fileData.toString());
            Object[] metrics = new Object[]{0L, instanceId, startTimeInMillis, 0, EscapeUtil.escSplCharsAsSQL(JSONObject.toJSONString(threadDumpInfo)), traceInfo, 0};

            Map mapData = APMDataTableType.TRACE_INFO.constructMap(DataType.META, applicationId, metrics, additionalMetrics);
            metaDataValues.put(filePath, mapData);

            if (isAppLogsEnabled) {
                Map<String, Object> threadDetailsMap = new HashMap<>();
                threadDetailsMap.putAll(mapData);
                threadDetailsMap.put("parameters", threadDumpInfo.toJSONString());
                threadDetailsMap.put("filePath", filePath);
                threadMetrics.add(threadDetailsMap);
            }
        }
    }


    /**
     * Renames se to name and child to children on this node and then on every descendant, depth
     * first. A missing key yields a null value under the new name. The rename has to come before
     * the children are read, because the child key no longer exists afterwards.
     */
    private void modifyKeyNamesInStackTree(JSONObject child) {
        child.put("name", child.remove("se"));
        child.put("children", child.remove("child"));
        List<JSONObject> childElements = (List<JSONObject>) child.get("children");

        if (childElements != null && !childElements.isEmpty()) {
            for (JSONObject eachChild : childElements) {
                modifyKeyNamesInStackTree(eachChild);
            }
        }
    }

    /**
     * Flattens a tree that still uses the original se, child, line and cpc keys into a list of
     * rows. It therefore cannot read a tree already passed through modifyKeyNamesInStackTree. The
     * root row gets index 1, parent 0 and level 0.
     */
    private JSONArray processProfiledStackTrace(JSONObject profiledTrace) {
        JSONArray stackElementArray = new JSONArray();
        constructStackElementChild(stackElementArray, 1, 0, 0, profiledTrace);
        return stackElementArray;
    }

    /**
     * Adds one row for this node, with method_name, line and call_percent copied from se, line and
     * cpc, then recurses into each entry of the node's child list.
     */
    private void constructStackElementChild(JSONArray stackArray, Integer index, Integer parent, Integer level, JSONObject child) {
        JSONObject elementJson = new JSONObject();
        elementJson.put("index", index);
        elementJson.put("parent", parent);
        elementJson.put("level", level);
        elementJson.put("method_name", child.get("se"));
        elementJson.put("line", child.get("line"));
        elementJson.put("call_percent", child.get("cpc"));

        stackArray.add(elementJson);

        List<JSONObject> childElements = (List<JSONObject>) child.get("child");

        if (childElements != null && !childElements.isEmpty()) {
            for (JSONObject eachChild : childElements) {
                parent = index;
                constructStackElementChild(stackArray, ++index, parent, ++level, eachChild);
            }
        }
    }

}

/*
 * Turns one sampled transaction payload into a JSON array of flat span records, one per entry in
 * its "span_info" list. formTraceSpanObjects first stores the ids and resets the per-call instance
 * state. It then indexes log entries by span id, tallies external components and call counts from
 * "transaction_info", and looks up the application name and type. buildSpanLog then copies
 * transaction-level fields into every record and delegates to helpers for root, database,
 * external-call and error fields. These helpers read the instance fields filled earlier, so the
 * preparation steps must run before the span loop.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMTraceSpanProcessor {

    /**
     * Spans of the current payload, in payload order; the entry at index 0 is the one given the
     * root fields.
     */
    private JSONArray traceSpans = new JSONArray();
    /**
     * Transaction-level map from "transaction_info"; its values are repeated on every span record,
     * and the root record gets extra fields from it.
     */
    private Map txnDetails = new HashMap();
    private Long applicationId;
    private long instanceId;
    private String applicationName;
    private String applicationType;
    /**
     * Component names listed under "ext_components"; a span whose component is in this set can be
     * marked external.
     */
    private Set<String> extCompNames = new HashSet<>();
    /**
     * Sum of all per-component counts under "ext_components"; written only on the root record.
     */
    private int externalCallCount = 0;
    /**
     * Log entries keyed by the String.valueOf form of their span id, used to fill exception and
     * cause fields.
     */
    private Map<String, JSONObject> spanLogMap = new HashMap<>();
    private long transactionId;
    private String transactionName;

    /**
     * Returns one record per span that formats without an exception. A span that throws is logged
     * and skipped, so the result can be shorter than "span_info". The payload must hold both
     * "transaction_info" and "span_info", or the dereferences below fail before any span is built.
     */
    public JSONArray formTraceSpanObjects(long applicationId, long instanceId, Map<String, Object> traceMetric) {
        JSONArray traceSpanArray = new JSONArray();
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.traceSpans = (JSONArray) traceMetric.get("span_info");
        this.txnDetails = (Map) traceMetric.get("transaction_info");
        // These fields outlive a call, so they are emptied here; otherwise the previous payload's
        // logs, component names and counts would leak into this one.
        this.spanLogMap.clear();
        this.extCompNames.clear();
        this.externalCallCount = 0;
        transactionId = StringUtils.getAsLong(txnDetails.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
        // A payload without "loginfo" yields an empty map, so no span gets exception or cause
        // details from logs.
        List<JSONObject> logInfo = txnDetails.containsKey("loginfo") ? (List<JSONObject>) txnDetails.get("loginfo") : new ArrayList<>();
        formatSpanLogMap(logInfo);
        // Must run before the span loop, because insertExternalCallData reads extCompNames and
        // insertRootData reads externalCallCount.
        processExternalCallDetails();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        if (appInfo != null) {
            applicationName = appInfo.getApplicationName();
            applicationType = appInfo.getInstanceInfoById(instanceId).getiType().toString();
        }
        // A missing "t_name" becomes the text "null", which contains no transaction marker and so
        // passes through insertSplitter unchanged.
        transactionName = insertSplitter(String.valueOf(txnDetails.get("t_name")));
        for (int index = 0; index < traceSpans.size(); index++) {
            Object eachSpan = traceSpans.get(index);
            try {
                // Only the first span is flagged as root.
                JSONObject spanLog = buildSpanLog((JSONObject) eachSpan, index == 0);
                traceSpanArray.add(spanLog);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while formatting sampling span payload.", e);
            }
        }
        return traceSpanArray;
    }

    /**
     * Keys use String.valueOf, matching the lookup in insertExceptionsAndErrorsData; with
     * duplicate span ids the later entry wins.
     */
    private void formatSpanLogMap(List<JSONObject> logInfo) {
        for (JSONObject log : logInfo) {
            String spanId = String.valueOf(log.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getDisplayName()));
            this.spanLogMap.put(spanId, log);
        }
    }

    /**
     * Expects "ext_components" to map keys to inner maps of component name to count. For example
     * {"a":{"X":3,"Y":1}} adds X and Y and raises the count by 4. Values that are not maps are
     * skipped. An exception is logged, and whatever was gathered before it is kept.
     */
    private void processExternalCallDetails() {
        if (txnDetails.get("ext_components") != null) {
            try {
                Map extComp = (Map) txnDetails.get("ext_components");
                for (Object key : extComp.keySet()) {
                    Object value = extComp.get(key);
                    if (value instanceof Map) {
                        this.extCompNames.addAll(((Map) value).keySet());
                        for (Object val : ((Map) value).values()) {
                            this.externalCallCount += StringUtils.getAsInteger(val);
                        }
                    }
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while parsing external call details.", e);
            }
        }
    }

    /**
     * Record keys come from the ALLTRACES_APPLOGS_KEYS values. The collection time and the
     * timestamp both take the transaction's "s_time", and the transaction duration comes from
     * "r_time".
     */
    private JSONObject buildSpanLog(JSONObject eachSpan, boolean isRoot) {
        JSONObject spanLog = new JSONObject();
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(), applicationId);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), instanceId);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(), applicationName);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_TYPE.getValue(), applicationType);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(), txnDetails.get("trace_id"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(), eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue()));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(), eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_ID.getValue(), txnDetails.get("thread_id"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_NAME.getValue(), txnDetails.get("thread_name"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue(), txnDetails.get("exact_url"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(), transactionName);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue(), txnDetails.get("s_time"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), txnDetails.get("s_time"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(), txnDetails.get("r_time"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.START_TIME.getValue(), eachSpan.get("time"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.END_TIME.getValue(), eachSpan.get("et"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue(), eachSpan.get("total"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCLUSIVE_TIME.getValue(), eachSpan.get("exclusive"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue(), eachSpan.get("component"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), eachSpan.get("metric"));
        // This key comes from APM_APPLOG_KEYS rather than ALLTRACES_APPLOGS_KEYS, so it is named
        // differently from the other fields.
        spanLog.put(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(), transactionId);
        if (isRoot) {
            insertRootData(spanLog);
        }
        // The presence of a query string ("qs") is what marks a span as a database call.
        if (eachSpan.get("qs") != null) {
            insertDatabaseData(eachSpan, spanLog);
        }
        // Called for every span, so every record gets a span kind and peer host, port and ip
        // entries, even when those values are null.
        insertExternalCallData(eachSpan, spanLog);
        // Either stack key triggers the error fields; when both are present, "exception_st" is the
        // one used.
        if (eachSpan.get("exception_st") != null || eachSpan.get(APMInsightConstants.APM_APPLOG_KEYS.stacktrace.name()) != null) {
            insertExceptionsAndErrorsData(eachSpan, spanLog);
        }
        return spanLog;
    }

    /**
     * Marks a span "external" only when its component is one of the ext_components names and it
     * carries a non-empty host or ip; all other spans are "internal".
     */
    private void insertExternalCallData(JSONObject eachSpan, JSONObject spanLog) {
        if (extCompNames.contains(String.valueOf(eachSpan.get("component")))
                && (!StringUtils.isEmptyString(String.valueOf(eachSpan.get("host")))
                || !StringUtils.isEmptyString(String.valueOf(eachSpan.get("ip"))))) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "external");
        } else {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "internal");
        }
        // Header objects are turned into Key/Value lists by formatParams.
        if (eachSpan.get("req_headers") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_REQUEST_HEADER.getValue(), formatParams((JSONObject) eachSpan.get("req_headers")));
        }
        if (eachSpan.get("res_headers") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_RESPONSE_HEADER.getValue(), formatParams((JSONObject) eachSpan.get("res_headers")));
        }
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue(), eachSpan.get("host"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue(), eachSpan.get("port"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_IP.getValue(), eachSpan.get("ip"));
    }

    /**
     * The component name doubles as the database name.
     */
    private void insertDatabaseData(JSONObject eachSpan, JSONObject spanLog) {
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue(), eachSpan.get("qs"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue(), eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue()));
        if (eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue()) != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue(), eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue()));
        }
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue(), eachSpan.get("component"));

        // The metric is split on " - ". For example, "A - SELECT - users" gives the operation
        // "SELECT/users" and the function "SELECT". With fewer than three parts neither field is
        // set. A null or non-string metric throws, and the caller then skips this span.
        String[] methodParts = ((String) eachSpan.get("metric")).split(" - ");
        if (methodParts.length > 2) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DATABASE_OPERATIONS.getValue(), methodParts[1] + "/" + methodParts[2]);
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue(), methodParts[1]);
        }
    }

    /**
     * ERROR and EXCEPTION_COUNT are set even when the stack data yields no text.
     */
    private void insertExceptionsAndErrorsData(JSONObject eachSpan, JSONObject spanLog) {
        String stackTrace;
        if (eachSpan.get("exception_st") != null) {
            stackTrace = makeStackTraceFromData((JSONArray) eachSpan.get("exception_st"));
        } else {
            stackTrace = makeStackTraceFromData((JSONArray) eachSpan.get(APMInsightConstants.APM_APPLOG_KEYS.stacktrace.name()));
        }
        if (!StringUtils.isEmptyString(stackTrace)) {
            // Each frame line ends with a newline, and split drops trailing empty strings, so the
            // list holds exactly one element per frame.
            String[] stackTraceList = stackTrace.split("\n");
            List<String> arrayList = Arrays.asList(stackTraceList);
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STACK_TRACE.getValue(), arrayList);
        }
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR.getValue(), true);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(), 1);
        String spanId = String.valueOf(eachSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
        // When a log entry exists for this span, "err_clz" fills EXCEPTION and "str" fills
        // EXCEPTION_MESSAGE. Every entry, those two included, is also copied into CAUSE as a
        // Key/Value pair.
        if (spanLogMap.containsKey(spanId)) {
            JSONArray errorList = new JSONArray();
            JSONObject log = spanLogMap.get(spanId);
            for (Object key : log.keySet()) {
                JSONObject eachEntry = new JSONObject();
                if (key.equals("err_clz")) {
                    spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue(), log.get(key));
                } else if (key.equals("str")) {
                    spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_MESSAGE.getValue(), log.get(key));
                }
                eachEntry.put("Key", key);
                eachEntry.put("Value", log.get(key));
                errorList.add(eachEntry);
            }
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CAUSE.getValue(), errorList);
        }
    }

    /**
     * Fields written only on the first span of a transaction: request totals, HTTP details and
     * resource usage.
     */
    private void insertRootData(JSONObject spanLog) {
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROOT.getValue(), true);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue(), txnDetails.get("http_method_name"));
        if (txnDetails.get("http_headers") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue(), formatParams((JSONObject) txnDetails.get("http_headers")));
        }
        if (txnDetails.get("custom_params") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue(), formatParams((JSONObject) txnDetails.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getDisplayName())));
        }
        if (txnDetails.get("http_input_params") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue(), formatParams((JSONObject) txnDetails.get("http_input_params")));
        }
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue(), txnDetails.get("memalloc"));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue(), txnDetails.get(RawTableSchema.Column.cputime.name()));
        // containsKey is used, so a present "hbytesin" wins even when its value is null;
        // "hreqsize" is read only when "hbytesin" is absent entirely.
        Object bytesInValue = txnDetails.containsKey(RawTableSchema.Column.hbytesin.name()) ? txnDetails.get(RawTableSchema.Column.hbytesin.name()) :
                txnDetails.containsKey(RawTableSchema.Column.hreqsize.name()) ? txnDetails.get(RawTableSchema.Column.hreqsize.name()) : null;
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue(), bytesInValue);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue(), txnDetails.get(RawTableSchema.Column.hbytes.name()));
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue(), txnDetails.get("httpcode"));
        // A status of 404 sets ERROR_COUNT to 1; a status of 200 leaves the key absent.
        if (StringUtils.getAsInteger(txnDetails.get("httpcode")) >= 400) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue(), 1);
        }
        if (txnDetails.get("http_query_str") != null) {
            spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.RESOURCE_PARAMS.getValue(), txnDetails.get("http_query_str"));
        }

        // The root record always counts as exactly one request.
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.REQUEST_COUNT.getValue(), 1);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNALCALL_COUNT.getValue(), externalCallCount);
        spanLog.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.METHOD_COUNT.getValue(), txnDetails.get("method_count"));
    }

    /**
     * Each frame is an array of [class, function, file, line]. ["A","run","A.java",12] becomes
     * "(A)(run)(A.java:12)". With an empty class name it becomes "(run)(A.java:12)". An empty
     * input gives an empty string.
     */
    public static String makeStackTraceFromData(JSONArray stackTraceData) {
        StringBuilder stackTraceBuilder = new StringBuilder();
        for (Object stacks : stackTraceData) {
            JSONArray stack = (JSONArray) stacks;
            String className = String.valueOf(stack.get(0));
            String functionName = String.valueOf(stack.get(1));
            String fileName = String.valueOf(stack.get(2));
            long lineNumber = StringUtils.getAsLong(stack.get(3));
            if (!StringUtils.isEmptyString(className)) {
                stackTraceBuilder.append(String.format("(%s)(%s)(%s:%d)\n", className, functionName, fileName, lineNumber));
            } else {
                stackTraceBuilder.append(String.format("(%s)(%s:%d)\n", functionName, fileName, lineNumber));
            }
        }
        return stackTraceBuilder.toString();
    }

    /**
     * Values are stringified and the ["  and "] wrappers are removed, so a single-element array
     * ["v"] becomes v. A multi-valued ["a","b"] becomes a","b, because only the outer brackets and
     * quotes are removed. Entry order follows the map's iteration order.
     */
    public static JSONArray formatParams(Map<String, Object> paramsMapObject) {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Object> entry : paramsMapObject.entrySet()) {
            JSONObject eachEntry = new JSONObject();
            String value = String.valueOf(entry.getValue()).replace("[\"", "").replace("\"]", "");
            eachEntry.put("Key", entry.getKey());
            eachEntry.put("Value", value);
            result.add(eachEntry);
        }
        return result;
    }

    public static String insertSplitter(String value) {
        // The http marker is checked first; if it is absent, the background marker is searched for
        // instead.
        String txnType = value.contains("transaction/http/") ? "transaction/http/" : "transaction/bckgrnd/";
        int index = value.indexOf(txnType);

        if (index != -1) {
            int splitIndex = index + txnType.length();
            // Inserts an extra "/" right after the marker, for example "transaction/http/api/x"
            // becomes "transaction/http//api/x". A value with neither marker is returned
            // unchanged.
            return value.substring(0, splitIndex) + "/" + value.substring(splitIndex);
        }
        return value;
    }

}

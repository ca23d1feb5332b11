/*
 * Turns one batch of agent-reported transaction traces for one application instance into trace
 * files, per-trace metadata rows and, when application logs are on, log records. The constructor
 * loads the lookup maps (transactions, DB operations, exceptions, components) and the trace
 * settings once. run() walks the batch and hands each usable entry to processTraceData. That
 * method normalizes and groups the transaction name, resolves its id, and decides from the
 * threshold, error, log and synthetic-key rules whether to keep the trace. Kept traces fill three
 * collections keyed by date directory and file path. After the loop, run() writes the files,
 * copies each file's block id and size into its log record, builds span objects and pushes both
 * sets of records.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.FunctionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TransactionTraceProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants, APMInsightConstants {

    private final long applicationId;
    private final long instanceId;
    /**
     * Each element is expected to be a list whose first entry is the transaction details map and
     * whose second is the trace data list. The details maps are changed in place while they are
     * processed.
     */
    private final List traceList;
    private final OperationContext context;
    /**
     * Maps transaction name to id for web transactions; allBGTxnsInfo does the same for background
     * ones. Serverless processing adds newly created ids to them, so later traces with the same
     * name in this batch resolve without another creation call.
     */
    private Map allWebTxnsInfo;
    private Map allBGTxnsInfo;
    /**
     * Keyed by transaction id as a string; each value is the JSON form of a TransactionInfo and is
     * parsed only when a trace needs it.
     */
    private Map<String, String> allTxnsInfoMap;
    private AgentConfigInfo agentConfigInfo;
    private Map allDBOperationInfo;
    private Map allExceptions;
    private Map allComponentsInfo;

    /**
     * Holds one log record per kept trace and is filled only when application logs are supported.
     * Each record carries a filePath entry, which run() swaps for the block id and trace size.
     */
    private List<Map<String, Object>> traceMetrics = new ArrayList<>();
    /**
     * Maps each date directory to a map of file path to trace JSON, and is handed to the file
     * writer at the end of run().
     */
    private Map<String, Map<String, String>> dateWiseTracesMap = new HashMap<>();
    /**
     * Maps file path to the metadata row built for that trace. It shares its keys with the inner
     * maps of dateWiseTracesMap and with the filePath entries of traceMetrics, so all three must
     * use the same path string.
     */
    private Map<String, Map<String, String>> metaDataValues = new HashMap<>();

    /**
     * A pipe-separated list that getMethodCalls uses as a regex alternation. It is null when the
     * lookup fails, which turns method-name extraction off.
     */
    private String externalCallsRegex;
    private boolean isAppLogsSupported;

    /**
     * The skip pattern and the three grouping maps below are loaded by loadAgentConfigurations and
     * applied in checkTransactionConfig.
     */
    private String skipTxnPattern;
    private Map transactionGrouping;
    private Map transactionGroupingByPosition;
    private Map prefixMatching;

    private ResourceLimit limit;
    private boolean isServerless;
    private InstanceInfo insInfo;
    /**
     * Either empty or a negative lookahead built from configured keywords; it is spliced into the
     * digit-collapsing regex.
     */
    private String skipGroupingTxnPattern;

    private boolean isWebTraceEnabled = false;
    private boolean isBgTraceEnabled = false;
    /**
     * -1 means no limit, since any response time is at least -1. Real values are the configured
     * setting multiplied by 1000.
     */
    private float webTraceThreshold = -1;
    private float bgTraceThreshold = -1;

    private List<Long> monGroupIds;
    private Map<String, List<String>> txnIdVsGroupIds = new HashMap<String, List<String>>();
    private QueryEnvironment.DBType dbType;
    private List<APMRequestAttribute> attributes;
    private final RequestAttributeEvaluator requestAttributeEvaluator = new RequestAttributeEvaluator();
    /**
     * Also caches null results, so each key transaction is fetched at most once per processor.
     */
    private Map<Long, Map> txnConfigCache = new HashMap<Long, Map>();
    JSONArray tracespanMetrics = new JSONArray();

    /**
     * Every lookup runs here, against the database or the utility APIs, before any trace is
     * processed. isServerless must be set before loadAgentConfigurations, which skips the agent
     * trace settings for serverless apps. checkNull swaps missing lookup maps for empty ones so
     * the later containsKey, get and put calls have a map to work on.
     */
    public TransactionTraceProcessor(long applicationId, long instanceId, List metricDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.traceList = metricDataList;
        this.context = context;
        allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
        allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
        allTxnsInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        agentConfigInfo = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
        allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
        allComponentsInfo = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        externalCallsRegex = getExternalCallsRegex();
        isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
        isServerless = InsightUtilApi.getServerlessApplicationIds().contains(applicationId);
        txnIdVsGroupIds = APMInsightDBUtil.getAllTxnIdVsGroupIds(applicationId);
        limit = InsightUtilApi.getUserResourceLimit();
        dbType = SQLQueryAPI.getQueryEnvironment().getDBType();
        // Request attributes are loaded only when all traces are enabled for the user. Otherwise
        // attributes stays null and evaluation is skipped.
        boolean isAllTracesEnabled = InsightUtilApi.isAllTracesEnabledForUser(InsightUtilApi.getActualUserId());
        if (isAllTracesEnabled) {
            attributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
        }
        // Monitor group ids are used only in log records, so they are fetched only when
        // application logs are supported.
        if (isAppLogsSupported) {
            monGroupIds = InsightUtilApi.getMonitorGroupsIdsAssociatedToMonitors(new ArrayList<Long>() {{
                add(applicationId);
            }});
        }
        // A failure here leaves insInfo null, and getFailedComponentIdList then keeps loopback
        // hosts as reported.
        try {
            insInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting instance info for id : " + instanceId, e);
        }
        checkNull();
        loadAgentConfigurations();
    }

    @Override
    public void run() {
        // Without agent config, a non-serverless instance has no trace settings. In that case the
        // whole batch is skipped, including the file write.
        if (agentConfigInfo != null || isServerless) {
            for (List transactionTrace : (List<List>) traceList) {
                // Entries with fewer than two elements carry no trace data and are ignored without
                // a log line.
                if (transactionTrace.size() >= 2) {
                    Map transactionDetails = (Map) transactionTrace.get(0);
                    String transactionName = (String) transactionDetails.get("t_name");
                    // Names that carry the overflow marker, or that lie outside the web and
                    // background namespaces, are logged and dropped.
                    if (!transactionName.contains("0verf10w") && (transactionName.startsWith("transaction/http/") || transactionName.startsWith("transaction/bckgrnd/"))) {
                        if (!transactionName.startsWith("transaction/bckgrnd/") && !transactionName.startsWith("transaction/http/")) {
                            APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> txn name space missing for txn :: {0}, userId :: {1}", new Object[] {transactionName, InsightUtilApi.getActualUserId()});
                            continue;
                        }
                        List traceData = (List) transactionTrace.get(1);
                        // A trace data list with only one entry is not processed.
                        if (traceData.size() > 1) {
                            long processingStart = System.currentTimeMillis();
                            processTraceData(transactionName, transactionDetails, traceData);
                            APMInsightLogger.getLogger().log(Level.FINER, "TransactionTrace Processor  ======> time taken for each metric :: {0}", new Object[] {System.currentTimeMillis() - processingStart});
                        }
                    } else {
                        APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> Overflow occured for userId :: {0}", new Object[] {InsightUtilApi.getActualUserId()});
                    }
                }
            }
            try {
                // The file write comes first because blockid and tracesize are read below from the
                // same metaDataValues maps that are handed to it.
                TransactionTraceFileAPI.writeTracesDataIntoFiles(instanceId, dateWiseTracesMap, metaDataValues);
                if (traceMetrics.size() > 0) {
                    JSONArray dataToInsert = new JSONArray();
                    for (Map<String, Object> eachTraceMetric : traceMetrics) {
                        // filePath is only the key into metaDataValues, so it is removed to keep
                        // it out of the pushed record.
                        String filePath = (String) eachTraceMetric.remove("filePath");
                        eachTraceMetric.put("blockid", metaDataValues.get(filePath).get("blockid"));
                        eachTraceMetric.put("tracesize", metaDataValues.get(filePath).get("tracesize"));
                        // If building spans fails for one record, the error is logged and the loop
                        // goes on; the record itself is still pushed below.
                        try {
                            APMTraceSpanProcessor traceSpanProcessor = new APMTraceSpanProcessor();
                            JSONArray traceSpanArray = traceSpanProcessor.formTraceSpanObjects(applicationId, instanceId, eachTraceMetric);
                            dataToInsert.addAll(traceSpanArray);
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.WARNING, "TransactionTrace Processor  ======> exception while forming arhtrace span objects", e);
                        }
                    }
                    // Both pushes run even when the first fails, and a failure is only logged.
                    if (!APMInsightLogsAPI.pushTraceData(applicationId, traceMetrics, txnIdVsGroupIds)) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing trace data to logs failed.");
                    }
                    if (!APMInsightLogsAPI.pushTraceDataToSamplingAllTraces(applicationId, dataToInsert)) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing Arh Trace data to all trace sampling logs failed.");
                    }

                }
                if (InsightUtilApi.isAppLogsEnabled() && tracespanMetrics.size() > 0) {
                    InsightUtilApi.insertDataToAppLogs("s247apmsamplingtrace", tracespanMetrics);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "TransactionTrace Processor  ======> unable to store traces", e);
            }
        }
    }

    private void processTraceData(String transactionName, Map transactionDetails, List traceData) {
        // The type is taken from the raw name prefix, before any rewriting.
        TransactionType tType = transactionName.startsWith("transaction/bckgrnd/") ? TransactionType.BGT : TransactionType.HTTP;
        // The query string is cut off, so transaction/http/a?x=1 becomes transaction/http/a.
        if (transactionName.indexOf("?") > -1) {
            transactionName = transactionName.substring(0, transactionName.indexOf("?"));
        }
        // Collapse path segments containing digits into '*', except those matching the skip-grouping keywords
        transactionName = transactionName.replaceAll("(?<!^)(\\/)" + skipGroupingTxnPattern + "[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))", "$1*");
        // Strips the type's namespace prefix, so the grouping rules and the id lookup see the bare
        // name.
        transactionName = transactionName.substring(tType.getTxnNamePrefix().length());
        // Long names are truncated before the grouping rules run.
        transactionName = transactionName.length() > 150   ? transactionName.substring(0, 149)   : transactionName;
        // An empty result means the name matched the skip pattern, and the trace is dropped.
        transactionName = checkTransactionConfig(transactionName);
        if (StringUtils.isEmptyString(transactionName)) {
            return;
        }
        long transactionId = -1;
        // The cached map is checked first, and a -1 result falls back to a database lookup by
        // name. An exception during lookup leaves the id at -1.
        try {
            transactionId = tType.equals(TransactionType.HTTP)
                    ? StringUtils.getAsLong(allWebTxnsInfo.get(transactionName))
                    : StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
            if (transactionId == -1) {
                transactionId = APMInsightDBUtil.getTransactionIdByName(transactionName, applicationId, tType.name());
            }
        } catch (Exception ex) {
        	APMInsightLogger.getLogger().log(Level.WARNING, "Unable to fetch transaction id to process trace data.", ex);
        }
        // Serverless apps create unknown transactions on the spot. The new id goes into the
        // matching map, so the next trace with this name skips the creation call.
        if(transactionId == -1 && isServerless) {
            if(tType.equals(TransactionType.HTTP)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId,transactionName, TransactionType.HTTP.name(), Boolean.FALSE);
                allWebTxnsInfo.put(transactionName,String.valueOf(transactionId));
            }
            else if(tType.equals(TransactionType.BGT)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId,transactionName, TransactionType.BGT.name(), Boolean.FALSE);
                allBGTxnsInfo.put(transactionName,String.valueOf(transactionId));
            }
        }
        // Traces of unknown transactions are dropped for non-serverless apps, and also when
        // serverless creation returned -1.
        if (transactionId == -1) {
            return;
        }

        // Web settings are the default. Background settings replace them only for BGT transactions
        // when the agent config has the background tracking key.
        boolean isTraceEnabled = isWebTraceEnabled;
        float traceThreshold = webTraceThreshold;
        // The clone keeps every original key, including t_name, plus the resolved id, and is used
        // as the transaction_info of the log record. The original map is stripped step by step
        // from here on.
        Map<String, Object> transactionDetailsClone = new HashMap(transactionDetails);
        transactionDetailsClone.put(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(), transactionId);
        transactionDetails.remove("t_name");
        if (!isServerless) {
            TransactionInfo txnInfo = JSONConverter.getDataAsObject(allTxnsInfoMap.get(String.valueOf(transactionId)), TransactionInfo.class);
            if (txnInfo == null) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Transaction Info is null for application (transaction id) - " + applicationId + "(" + transactionId + "). So skipping this trace.");
                return;
            }
            // agentConfigInfo is set here, because run() reaches this point for a non-serverless
            // app only when it is non-null.
            if (txnInfo.getType().equals(TransactionType.BGT.name()) && agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.tracking.enabled")) {
                isTraceEnabled = isBgTraceEnabled;
                traceThreshold = bgTraceThreshold;
            }

            // For this collector, a transaction linked to a key transaction takes its trace flag
            // and threshold from that key transaction's config. Non-HTTP types that have
            // background tracking use the background keys; all others use the web keys. A
            // threshold of 1.5 becomes 1500.
            if(InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName()) && txnInfo.getKeyTransactionId() > 0) {
                Map txnConfig = getCachedTransactionConfig(applicationId, txnInfo.getKeyTransactionId());
                if (txnConfig != null) {
                    if( !txnInfo.getType().equals(TransactionType.HTTP.name())  && txnConfig.containsKey("bgtransaction.tracking.enabled")) {
                        isTraceEnabled = StringUtils.getAsBoolean(txnConfig.get("bgtransaction.trace.enabled"));
                        traceThreshold = StringUtils.getAsFloat(txnConfig.get("bgtransaction.trace.threshold"))*1000.0F;
                    }
                    else {
                        isTraceEnabled = StringUtils.getAsBoolean(txnConfig.get("transaction.trace.enabled"));
                        traceThreshold = StringUtils.getAsFloat(txnConfig.get("transaction.trace.threshold"))*1000.0F;
                    }
                }
                else{
                    APMInsightLogger.getLogger().log(Level.WARNING, "Transaction config is null for application (transaction id) - " + applicationId + "(" + transactionId + "). So using application threshold.");
                }
            }
        }

        // A trace counts as an error when it has an error stack, or when its httpcode is 400 or
        // more. So a 404 with no stack still marks the trace as an error.
        boolean isErrorTrace = Boolean.valueOf(transactionDetails.get("err_st") != null);
        isErrorTrace = !isErrorTrace && StringUtils.getAsLong(transactionDetails.get("httpcode")) >= 400 ? true : isErrorTrace;
        // r_time and s_time are unboxed directly, so both must be present as Long values. Removing
        // them keeps them out of the stored details JSON.
        long responseTime = (long) transactionDetails.remove("r_time");
        long startTimeInMillis = (long) transactionDetails.remove("s_time");
        List err_stacktrace = (List) transactionDetails.remove("err_st");
        Map additional = new HashMap();

        List<JSONObject> logInfo = transactionDetails.containsKey("loginfo") ? (List) transactionDetails.get("loginfo") : new ArrayList();
        Boolean hasSyntheticKey = false;
        // http_input_params is removed from the details, while bckgrnd_input_params is only read
        // and stays in the map for the later steps.
        Map customParams = transactionDetails.get("http_input_params") != null ? (Map) transactionDetails.remove("http_input_params") : ( transactionDetails.get("bckgrnd_input_params") != null ? (Map) transactionDetails.get("bckgrnd_input_params") : null );
        // This custom parameter key forces the trace to be kept whatever its response time.
        if (customParams != null && !customParams.isEmpty() && customParams.containsKey("Site24x7SyntheticKey")) {
            hasSyntheticKey = true;
        }

        // Serverless traces are always kept. Otherwise tracing must be on, and at least one of
        // these must hold: the response time reaches the threshold, the trace is an error, a log
        // info entry exists, or the synthetic key is present. With a threshold of 2000, an r_time
        // of 1800 and no error or logs, the trace is skipped.
        if (isServerless || (isTraceEnabled && ((responseTime >= traceThreshold) || isErrorTrace || logInfo.size() > 0 || hasSyntheticKey))) {

            String actualTxnName = (String) transactionDetails.get("exact_url");
            String traceId = transactionDetails.containsKey("trace_id") ? transactionDetails.get("trace_id").toString() : null;
            String path =  transactionDetails.containsKey("path") ?  transactionDetails.get("path").toString() : null;
            // Insertion order fixes the order of the formatted parameters, and formatParameters
            // below needs this map to be a LinkedHashMap.
            Map httpArgs = new LinkedHashMap();
            httpArgs.put("HTTP Method", transactionDetails.remove("http_method_name"));
            if (customParams != null && !customParams.isEmpty()) {
                httpArgs.put("Custom Parameters", customParams);
            }
            if (transactionDetails.containsKey("http_query_str") && transactionDetails.get("http_query_str") != null) {
                httpArgs.put("Query String", transactionDetails.remove("http_query_str"));
            }
            if ( transactionDetails.get("http_headers") != null ) {
                httpArgs.put("http_headers", (Map) transactionDetails.remove("http_headers"));
            }
            if ( transactionDetails.get("http_resp_headers") != null ) {
                httpArgs.put("http_resp_headers", (Map) transactionDetails.remove("http_resp_headers"));
            }
            if ( transactionDetails.get("ext_http_headers") != null) {
                httpArgs.put("ext_http_headers", (Map) transactionDetails.remove("ext_http_headers"));
            }

            if ( transactionDetails.get("ext_http_resp_headers") != null) {
                httpArgs.put("ext_http_resp_headers", (Map) transactionDetails.remove("ext_http_resp_headers"));
            }
            if ( transactionDetails.get("custom_params") != null) {
                httpArgs.put("appcode_params", (Map) transactionDetails.remove("custom_params"));
            }
            httpArgs.put("url", actualTxnName);
            httpArgs.put(RawTableSchema.Column.httpcode.name(), transactionDetails.get("httpcode"));
            StringBuilder exceptionNames = new StringBuilder();
            StringBuilder dbOperations = new StringBuilder();
            // Exception ids go into the stored column, and the matched names are collected in
            // exceptionNames for the log record. exccount counts every log info entry, matched or
            // not.
            additional.put(RawTableSchema.Column.exceptions.name(), processExceptions(logInfo, exceptionNames));
            additional.put(RawTableSchema.Column.exccount.name(), logInfo.size());
            List<APMRequestAttributeResult> requestAttributes = null;
            // Attributes are evaluated against the request arguments gathered so far. Any result
            // flagged as an error turns the whole trace into an error trace.
            if (attributes != null && !attributes.isEmpty()) {
                requestAttributes = requestAttributeEvaluator.evaluate(httpArgs, attributes);
                if (requestAttributes != null) {
                    boolean hasProcessingError = requestAttributes.stream().anyMatch(APMRequestAttributeResult::isError);
                    isErrorTrace = isErrorTrace || hasProcessingError;
                }
            }
            // db_opn is removed so it is not serialized with the details; its known operations
            // become the stored column and the name list.
            List dbOpn = transactionDetails.containsKey("db_opn") ? (List) transactionDetails.remove("db_opn") : new ArrayList();
            additional.put(RawTableSchema.Column.operations.name(), processDbOpns(dbOpn, dbOperations));
            // Moves every key that is not a MiMetrics key out of transactionDetails and into
            // additional. After this call, the details map holds only MiMetrics keys.
            additional.putAll(processAdditionalMetrics(transactionDetails));

            // The creator gets the details map in the state left by the removals above, and its
            // sqlTime is read right after the JSON is built.
            TransactionTraceDataCreator ttDataCreator = new TransactionTraceDataCreator(transactionDetails, traceData, err_stacktrace, startTimeInMillis, responseTime, httpArgs, externalCallsRegex);
            long traceInfo = 0;
            String traceJson = ttDataCreator.getTraceAsJSON();
            // The date directory of the trace start time; it is used both as the outer map key and
            // as the leading part of the file path.
            final String dateDir = TRACE_DIR_FMT.format(new Date(startTimeInMillis));
            additional.put(RawTableSchema.Column.sqltime.name(), ttDataCreator.sqlTime);
            // hbytesin is preferred over hreqsize. A missing value is stored as the literal
            // "DEFAULT", and the methodcount check below looks for that marker.
            Object bytesInValue = additional.containsKey("hbytesin") ? additional.remove("hbytesin") : additional.remove("hreqsize");
            additional.put(RawTableSchema.Column.bytesin.name(), (bytesInValue != null) ? bytesInValue : "DEFAULT");
            // Out-bytes, method count and distributed-trace count use the same DEFAULT marker when
            // no value exists.
            Object bytesOutValue = additional.remove("hbytes");
            additional.put(RawTableSchema.Column.bytesout.name(), (bytesOutValue != null) ? bytesOutValue : "DEFAULT");
            Object methodCount = additional.remove("method_count");
            additional.put(RawTableSchema.Column.methodcount.name(),(methodCount != null) ? methodCount : "DEFAULT");
            Object dtCount = additional.remove("dt_count");
            additional.put(RawTableSchema.Column.distributedtracecount.name(),(dtCount != null) ? dtCount : "DEFAULT");

            // formatParameters returns an object whose parameters entry is the string form. That
            // entry is removed, so only the remaining fields are merged into the log record
            // further down.
            JSONObject parameters = APMInsightLogsAPI.formatParameters((LinkedHashMap) httpArgs);
            final String parameterStr = (String) parameters.remove(APMInsightConstants.APM_APPLOG_KEYS.parameters.name());
            // Single quotes are escaped for the database in use: it's becomes it\'s on MySQL and
            // it''s on other databases.
            additional.put(RawTableSchema.Column.parameters.name(), parameterStr.replaceAll("'", (dbType.equals(QueryEnvironment.DBType.MYSQL)) ? "\\\\'" : "''"));
            // For instance 7, transaction 42 and start 5000, the name is 7_42_5000.json under the
            // date directory. Two traces with the same instance, transaction and start time share
            // one path, and the later trace replaces the earlier one in every map.
            String filePath = dateDir + File.separator + instanceId + "_" + transactionId + '_' + startTimeInMillis + ".json";
            // Double every backslash in the path (Windows separators)
            filePath = filePath.replaceAll("\\\\", "\\\\\\\\");
            try {
                // The inner map is created the first time each date directory is used.
                if (!dateWiseTracesMap.containsKey(dateDir) || dateWiseTracesMap.get(dateDir) == null) {
                    dateWiseTracesMap.put(dateDir, new HashMap<>());
                }
                dateWiseTracesMap.get(dateDir).put(filePath, traceJson);
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while generating trace json and writing it to a file.", ex);
                return;
            }

            // This runs before the details are serialized into the row, so whatever it removes is
            // not stored there.
            MiMetrics.removeProcessedMetrics(transactionDetails);
            // The details map, after all the removals above, is serialized to JSON and escaped for
            // SQL. traceInfo stays 0, and the error flag is stored as 1 or 0.
            Object[] metrics = { transactionId, instanceId, startTimeInMillis, responseTime, EscapeUtil.escSplCharsAsSQL(JSONObject.toJSONString(transactionDetails)), traceInfo, isErrorTrace ? 1 : 0 };
            Map mapData = APMDataTableType.TRACE_INFO.constructMap(DataType.META, applicationId, metrics, additional);
            // Keyed by the same escaped path that was used in dateWiseTracesMap, so run() can find
            // the row again.
            metaDataValues.put(filePath, mapData);

            if (isAppLogsSupported) {
                // The log record starts as a copy of the metadata row, then gains names,
                // parameters, component lists and spans.
                Map<String, Object> traceDetailsMap = new HashMap();
                traceDetailsMap.putAll(mapData);
                traceDetailsMap.put("complete_txnName", actualTxnName);
                traceDetailsMap.put(RawTableSchema.Column.exceptions.name(), exceptionNames.length() > 0 ? exceptionNames.toString() : null);
                traceDetailsMap.put(RawTableSchema.Column.operations.name(), dbOperations.length() > 0 ? dbOperations.toString() : null);
                traceDetailsMap.putAll(parameters);
                traceDetailsMap.put("txnName", transactionName);
                traceDetailsMap.put("filePath", filePath);
                // Four lists come back in a fixed order: external ids, failed ids, external names,
                // failed names.
                List<List> compIdList = getFailedComponentIdList(traceJson);
                traceDetailsMap.put("externalComponents", StringUtils.getAsCSV(compIdList.get(0), false));
                traceDetailsMap.put("failedComponents", StringUtils.getAsCSV(compIdList.get(1), false));
                traceDetailsMap.put("externalComponentNames", StringUtils.getAsCSV(compIdList.get(2), false));
                traceDetailsMap.put("failedComponentNames", StringUtils.getAsCSV(compIdList.get(3), false));
                // When the agent sent no method count, it is parsed from the second trace data
                // entry, and only when the list has more than two entries.
                if (traceDetailsMap.get(RawTableSchema.Column.methodcount.name()).equals("DEFAULT")) {
                    traceDetailsMap.put(RawTableSchema.Column.methodcount.name(), traceData.size() > 2 ? getMethodCallsCount((String) traceData.get(1)) : null);
                }
                traceDetailsMap.put("loginfo", logInfo);
                traceDetailsMap.put("message", getMethodCalls(traceJson));
                traceDetailsMap.put("trace_id", traceId);
                traceDetailsMap.put("path", path);
                if (requestAttributes != null && !requestAttributes.isEmpty()) {
                    traceDetailsMap.put("req_attr", requestAttributes);
                }
                // Serverless records get a child type from the function or app-logic lists that
                // contain this instance id. Other records get the monitor groups and the instance
                // short name.
                if (isServerless) {
                    ServerlessApplicationInfo appInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
                    if (appInfo != null) {
                        if (appInfo.getFunctionIds().contains(instanceId)) {
                            FunctionInfo funInfo = appInfo.getFunctionInfoById(instanceId);
                            traceDetailsMap.put("childType", funInfo.getSubType());
                        } else if (appInfo.getAppLogicIds().contains(instanceId)) {
                            traceDetailsMap.put("childType", "applogic");
                        }
                    }
                } else {
                    traceDetailsMap.put("s247mongroupids", monGroupIds);
                    traceDetailsMap.put("childType", ResourceType.INSTANCE.getShortName());
                }
                // Element 11 of the parsed trace JSON is the span array. If parsing fails, the
                // array stays empty and no span id is added.
                JSONArray spanArray =  new JSONArray();
                try{
                    JSONArray traceDataArray = (JSONArray) new JSONParser().parse(traceJson);
                     spanArray = (JSONArray)traceDataArray.get(11);
                }catch(Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces span array.", e);
                }
                // The first span's id becomes the span id of the record.
                String spanId = spanArray.isEmpty() ? "" : String.valueOf(((JSONObject)spanArray.get(0)).get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
                if(!StringUtils.isEmptyString(spanId)) {
                     traceDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.spanid.name(), spanId);
                }
                traceDetailsMap.put("queryspans", getQuerySpans(traceJson));
                traceDetailsMap.put("span_info", spanArray);
                traceDetailsMap.put("transaction_info", transactionDetailsClone);
                traceMetrics.add(traceDetailsMap);
            }
        } else {
            APMInsightLogger.getLogger().log(Level.INFO, "Skiping trace for txn :: " + traceThreshold);
        }
    }

    /**
     * Returns the extra columns for the metadata row. Each MiMetrics key is converted by its
     * processMetaData, which receives the whole details map, and the key stays in txnDetails.
     * Every other key is copied as it is and then removed through the iterator, so removal does
     * not break the running loop.
     */
    private Map processAdditionalMetrics(final Map txnDetails) {
        Map miData = new HashMap();
        Iterator<Map.Entry<String, Object>> itr = txnDetails.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Object> entry = itr.next();
            String key = entry.getKey();
            if (MiMetrics.contains(key)) {
                MiMetrics each = MiMetrics.valueOf(key);
                miData.put(each.getMetaColumn(), each.processMetaData(txnDetails));
            } else {
                miData.put(key, entry.getValue());
                itr.remove();
            }
        }
        return miData;
    }

    /**
     * Only operation names known to the application are kept, and the tree sets sort and
     * de-duplicate both names and ids. The names go into dbOpnStr as CSV, and at most 40 ids are
     * returned in the underscore format.
     */
    private String processDbOpns(List dbOpns, StringBuilder dbOpnStr) {
        TreeSet opnIds = new TreeSet<Long>();
        TreeSet opnNames = new TreeSet<String>();
        for (Object dbOpn : dbOpns) {
            String dbopn = (String) dbOpn;
            if (allDBOperationInfo.containsKey(dbopn)) {
                opnNames.add(dbOpn);
                Long opnId = StringUtils.getAsLong(allDBOperationInfo.get(dbopn));
                opnIds.add(opnId);
            }
        }
        if (!opnNames.isEmpty()) {
            dbOpnStr.append(StringUtils.getAsCSV(opnNames.toArray(), false));
        }
        return toMultiValueFormat(opnIds, 40L);
    }

    /**
     * Joins the first column of an external-components query, run for the ids 0 and applicationId,
     * with pipes. Any failure returns null.
     */
    private String getExternalCallsRegex() {
        try {
            String extComponentsQuery = SQLQueryAPI.getSQLString("get.extcomponents.byapp", new Object[] { StringUtils.getAsCSV(new Object[] { 0, applicationId }, false) });
            return SQLQueryAPI.getAsCSV(extComponentsQuery, 1, '|', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the exception class from err_clz in each log entry and ignores names that are missing
     * or unknown. Matched names go into excepStr as CSV, and at most 20 ids are returned in the
     * underscore format.
     */
    public String processExceptions(final List<JSONObject> logInfo, StringBuilder excepStr) {
        TreeSet<Long> excIds = new TreeSet<>();
        TreeSet<String> excNames = new TreeSet<>();
        for (JSONObject each : logInfo) {
            String excName = (String) each.get("err_clz");
            if (excName != null && allExceptions.containsKey(excName)) {
                excNames.add(excName);
                Long excId = StringUtils.getAsLong(allExceptions.get(excName));
                excIds.add(excId);
            }
        }
        if (!excNames.isEmpty()) {
            excepStr.append(StringUtils.getAsCSV(excNames.toArray(), false));
        }
        return toMultiValueFormat(excIds, 20L);
    }

    @SuppressWarnings("unchecked")
    public String toMultiValueFormat(TreeSet<Long> ts, Long limit) {
        StringBuilder sb = new StringBuilder();
        SortedSet sortSet = ts.size() > limit ? ts.headSet(new ArrayList<>(ts).get(limit.intValue())) : ts;
        Iterator<Long> itr = sortSet.iterator();
        while (itr.hasNext()) {
            sb.append("_").append(itr.next()).append("_");
        }
        return sortSet.size() > 0 ? sb.toString() : "";
    }

    /**
     * Replaces missing lookup maps with empty ones, so the lookups and the puts made during
     * processing have a map to use.
     */
    private void checkNull() {
        allWebTxnsInfo = allWebTxnsInfo != null ? allWebTxnsInfo : new ConcurrentHashMap<>();
        allBGTxnsInfo = allBGTxnsInfo != null ? allBGTxnsInfo : new ConcurrentHashMap<>();
        allDBOperationInfo = allDBOperationInfo != null ? allDBOperationInfo : new ConcurrentHashMap<>();
        allExceptions = allExceptions != null ? allExceptions : new ConcurrentHashMap<>();
    }

    /**
     * Parses element 0 of the trace JSON as a list of method entries and matches each one to the
     * application's components by a key made of component name, encrypted host and port. Only
     * external components are counted. A component also goes on the failed lists when its entry
     * has hasExcTrace set to true. Each list keeps first-seen order without duplicates, and all
     * four lists are returned even after a failure, so the caller's indexes 0 to 3 always exist.
     */
    private List getFailedComponentIdList(final String traceStr) {
        // Matches a host:port pair with up to four digits in each address part and up to five in
        // the port.
        String ipRegex = "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}:\\d{1,5}";
        Pattern ipPattern = Pattern.compile(ipRegex);
        List<List> result = new ArrayList();
        List<Long> compIdList = new ArrayList();
        List<Long> failedCompIdList = new ArrayList();
        List<String> extCompNames = new ArrayList();
        List<String> failedCompNames = new ArrayList();
        try {
            JSONArray traceDataArray = (JSONArray) new JSONParser().parse(traceStr);
            List<JSONObject> traceDataList = (List)traceDataArray.get(0);
            for (JSONObject traceJson : traceDataList) {
                String metric = (String) traceJson.get("metric");
                String compName = (String) traceJson.get("component");
                Matcher ipMatcher = ipPattern.matcher(metric);

                String key = "";
                try {
                    if (ipMatcher.find()) {
                        String[] hostDataArray = ipMatcher.group().split(":");
                        if (hostDataArray[0].matches("localhost|127.0.0.1|0.0.0.0") && insInfo != null) {
                            hostDataArray[0] = insInfo.getHost();
                        }
                        key = compName + '-' + InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1];
                    } else if (compName.equalsIgnoreCase("HTTP CALL")) {
                        String[] metricData = metric.split("- ");
                        String hostName = "";
                        String host = metricData[metricData.length - 1];
                        if (host.startsWith("http")) {
                            String[] metricSplit = metric.split("/");
                            hostName = metricSplit.length >= 3 ? metricSplit[2] : "unknown";
                        } else if(host.startsWith("/")){
                            hostName = host.split("/")[1];
                        } else {
                            hostName = host.split("/")[0];
                        }
                        key = compName + "-";
                        if (hostName.contains(":")) {
                            String[] hostDataArray = hostName.split(":");
                            key += hostDataArray.length >= 2 ? InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1] : InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]);
                        } else {
                            // Without a port, 443 is used when the metric starts with https: and
                            // 80 otherwise.
                            key += InsightUtilApi.getEncryptedValue(applicationId, hostName) + ":" + (metric.startsWith("https:") ? "443" : "80");
                        }
                    }
                    // Entries whose key is empty or not in the component map are skipped.
                    if (!StringUtils.isEmptyString(key) && allComponentsInfo.containsKey(key)) {
                        final ComponentInfo compInfo = JSONConverter.getDataAsObject((String) allComponentsInfo.get(key), ComponentInfo.class);
                        if (compInfo.isExtComponent()) {
                            Long compId = compInfo.getComponentId();
                            if (!compIdList.contains(compId)) {
                                compIdList.add(compInfo.getComponentId());
                                if (!extCompNames.contains(compInfo.getComponentName())) {
                                    extCompNames.add(compInfo.getComponentName());
                                }
                            }
                            if (!failedCompIdList.contains(compId) && traceJson.containsKey("hasExcTrace") && (boolean) traceJson.get("hasExcTrace")) {
                                failedCompIdList.add(compId);
                                if (!failedCompNames.contains(compInfo.getComponentName())) {
                                    failedCompNames.add(compInfo.getComponentName());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An error on one entry is logged, and the scan goes on with the next entry.
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting failed external component id : " + metric, e);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in getting component id list from trace data.", e);
        }
        result.add(compIdList);
        result.add(failedCompIdList);
        result.add(extCompNames);
        result.add(failedCompNames);
        return result;
    }

    /**
     * Total Calls: 57 splits on spaces into Total, Calls: and 57, so index 2 gives 57. Any other
     * text returns null.
     */
    private Integer getMethodCallsCount(String traceInfo) {
        if (!StringUtils.isEmptyString(traceInfo) && traceInfo.startsWith("Total Calls: ")) {
            return StringUtils.getAsInteger(traceInfo.split(" ")[2]);
        }
        return null;
    }

    /**
     * Returns element 1 of the parsed trace JSON, or null when parsing fails.
     */
    private JSONArray getQuerySpans(String traceStr) {
        try {
            JSONArray traceData = (JSONArray) new JSONParser().parse(traceStr);
            return (JSONArray)traceData.get(1);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting query span array.", e);
            return null;
        }
    }

    /**
     * Joins with commas the method metrics from element 0 of the trace JSON. It leaves out the
     * first entry, components that fully match the external calls regex, and metrics that start
     * with Un-Instrumented. It returns null when the trace or the regex is empty, when nothing
     * qualifies, or when parsing fails. Each call parses its own copy, so dropping entry 0 does
     * not affect other readers.
     */
    private String getMethodCalls(String traceStr) {
        if (!StringUtils.isEmptyString(traceStr) && !StringUtils.isEmptyString(externalCallsRegex)) {
            final StringBuilder methodCalls = new StringBuilder();
            try {
                JSONArray traceData = (JSONArray) new JSONParser().parse(traceStr);
                JSONArray methodsArray = (JSONArray)traceData.get(0);
                methodsArray.remove(0);
                for (Object eachMethodData : methodsArray) {
                    Map eachMethodMap = (Map)eachMethodData;
                    String metric = (String)eachMethodMap.get("metric");
                    String component = (String)eachMethodMap.get("component");
                    if (!Pattern.matches(externalCallsRegex, component) && !metric.startsWith("Un-Instrumented")) {
                        methodCalls.append(metric).append(",");
                    }
                }
                if (methodCalls.length() == 0)
                    return null;
                // Drops the trailing comma left by the loop.
                StringUtils.removeLastChar(methodCalls, ',');
                return methodCalls.toString();
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting method names from trace.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Applies the three rule sets in order, each to the result of the one before: full-regex
     * grouping, then prefix grouping, then grouping by path position. A name that then matches the
     * skip pattern becomes empty. On any exception, the name as it stood at that point is
     * returned.
     */
    private String checkTransactionConfig(String transactionName) {
        try {
            // The same collapsing regex as in processTraceData, applied again to names produced by
            // grouping so that digits in a mapped name also become a star.
            String normalizeRegex = "(?<!^)(\\/)" + skipGroupingTxnPattern + "[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
            if (transactionGrouping != null) {
                Set<String> keys = transactionGrouping.keySet();
                // The first key, in map iteration order, that matches the whole name replaces the
                // name entirely.
                for (String key : keys) {
                    if (Pattern.matches(key, transactionName)) {
                        transactionName = (String) transactionGrouping.get(key);
                        transactionName = transactionName.length() > 150   ? transactionName.substring(0, 149)   : transactionName;
                        transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                        break;
                    }
                }
            }
            if (prefixMatching != null) {
                Set<String> keys = prefixMatching.keySet();
                for (String key : keys) {
                    // Commas in a key become alternatives, so the key a/,b/ compiles to (a/)|(b/).
                    // Only a match that starts at index 0 counts, and its text is replaced by the
                    // mapped value: b/list with the value grp/ gives grp/list.
                    Pattern pattern = Pattern.compile("(" + key.replaceAll(",", ")|(") + ")");
                    Matcher matcher = pattern.matcher(transactionName);
                    while (matcher.find()) {
                        if (matcher.start() == 0) {
                            transactionName = (String) prefixMatching.get(key) + transactionName.substring(matcher.end());
                            transactionName = transactionName.length() > 150  ? transactionName.substring(0, 149)   : transactionName;
                            transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                            // This break leaves only the matcher loop, so later prefix keys are
                            // still tried on the rewritten name.
                            break;
                        }
                    }
                }
            }
            if (transactionGroupingByPosition != null) {
                Set<String> keys = transactionGroupingByPosition.keySet();
                for (String key : keys) {
                    if (Pattern.matches(key, transactionName)) {
                        String[] input = (String[]) transactionGroupingByPosition.get(key);
                        String[] txnNameParts = transactionName.split("/");
                        int position = Integer.parseInt(input[0]);
                        if (position < txnNameParts.length) {
                            txnNameParts[position] = input[1];
                            transactionName = String.join("/", txnNameParts);
                            break;
                        }
                    }
                }
            }

            // An empty result tells processTraceData to drop the trace.
            if (!StringUtils.isEmptyString(skipTxnPattern) && Pattern.matches(skipTxnPattern, transactionName)) {
                return "";
            }
            return transactionName;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking transaction config for txn" + transactionName, e);
            return transactionName;
        }
    }

    /**
     * Reads the grouping and skip rules for the application, then the web and background trace
     * settings. The trace settings apply only to non-serverless apps that have agent config.
     */
    private void loadAgentConfigurations() {
        transactionGrouping = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping", agentConfigInfo);
        transactionGroupingByPosition = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping.by.position", agentConfigInfo);
        prefixMatching = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.prefix.grouping", agentConfigInfo);
        skipTxnPattern = (String) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.skip.patterns", agentConfigInfo);
        if(agentConfigInfo != null) {
            skipGroupingTxnPattern = (String) agentConfigInfo.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
        }
        // Build a negative lookahead from the comma separated keywords that must not be grouped
        if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
            skipGroupingTxnPattern = "";
        } else {
            // The keywords api,v2 become (?!api(\/|\z)|v2(\/|\z)), so a path segment that is
            // exactly api or v2 is not collapsed.
            skipGroupingTxnPattern = skipGroupingTxnPattern + "(\\/|\\z)";
            skipGroupingTxnPattern = "(?!" + skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|") + ")";
        }
        if(!isServerless && agentConfigInfo != null) {
            isWebTraceEnabled = agentConfigInfo.isTraceEnabled();
            webTraceThreshold = agentConfigInfo.getTraceThreshold() * 1000.0F;
            // Without the background tracking key, background traces share the web settings. With
            // the key but no background threshold, bgTraceThreshold stays -1, so every background
            // trace passes the threshold test.
            if (agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.tracking.enabled")) {
                isBgTraceEnabled = StringUtils.getAsBoolean(agentConfigInfo.getAgentSpecificConfig().get("bgtransaction.trace.enabled"));
                if (agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.trace.threshold")) {
                    bgTraceThreshold = StringUtils.getAsFloat(agentConfigInfo.getAgentSpecificConfig().get("bgtransaction.trace.threshold")) * 1000.0F;
                }
            } else {
                isBgTraceEnabled = isWebTraceEnabled;
                bgTraceThreshold = webTraceThreshold;
            }
        }
    }

    /**
     * The containsKey check also returns cached nulls, so a key transaction without config is
     * queried only once per processor. The applicationId parameter shadows the field of the same
     * name.
     */
    private Map getCachedTransactionConfig(long applicationId, long keyTransactionId) {
        if (txnConfigCache.containsKey(keyTransactionId)) {
            return txnConfigCache.get(keyTransactionId);
        }
        Map txnConfig =  APMInsightDBUtil.getTransactionConfig(applicationId, keyTransactionId);
        txnConfigCache.put(keyTransactionId, txnConfig);
        return txnConfig;
    }
}

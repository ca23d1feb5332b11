/*
 * Turns exception rows, transaction trace maps and sampled query spans of one application into
 * JSON records, and hands them to InsightUtilApi.insertDataToAppLogs under fixed log type names.
 * Each push method builds its array with the matching form method and sends it. Only the
 * sampling-trace push splits large arrays into batches. In formExceptionObject and
 * formTraceObject, the application name, the instance name and the monitor key are resolved once
 * per call, using the instance id of the first row, and are stamped on every record. Private
 * helpers flatten log info into stack-trace text grouped by class, and flatten parameter maps into
 * key=value strings. Byte-size estimates are stored under _zl_value_size.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Has no fields, so every call works only on its arguments and on lookups made during that call.
 */
public class APMInsightLogsAPI {
    
    /**
     * Builds the records with formExceptionObject and sends them all in one insert. It returns
     * that insert's result, so true does not mean every row was sent: rows of the wrong length, or
     * rows that threw while being built, never reach the array.
     */
    public static boolean pushExceptionData(Long applicationId, List<Object[]> exceptionList, List<Long> monGroupIds, Map<String, List<String>> txnIdVsGroupIds){
        JSONArray dataToInsert = formExceptionObject(applicationId, exceptionList ,monGroupIds, txnIdVsGroupIds);
        return InsightUtilApi.insertDataToAppLogs("s247apmexceptions", dataToInsert); 
    }
    /**
     * Each row must hold exactly 8 elements: 0 exception id, 1 transaction id, 2 instance id, 3
     * time, 4 count, 5 HTTP-error flag, 6 exception name, 7 transaction name. Only row 0's
     * instance id is read, so all rows are taken to belong to that one instance.
     */
    public static JSONArray formExceptionObject(Long applicationId, List<Object[]> exceptionList, List<Long> monGroupIds, Map<String, List<String>> txnIdVsGroupIds){
        JSONArray exceptionArray = new JSONArray();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        // An empty list yields -1, which gives an empty instance name, and the loop below then
        // adds nothing.
        Long instanceId = exceptionList.size() > 0 ? StringUtils.getAsLong(exceptionList.get(0)[2]) : -1L;
        String appName;
        String instanceName;
        // When no regular application info exists, the serverless info is used instead. There the
        // id is looked up first as a function and then as an app-logic entry.
        if(appInfo != null) {
            appName = appInfo.getApplicationName();
            instanceName = (instanceId == -1) ? "" : appInfo.getInstanceInfoById(instanceId).getInstanceName();
        } else {
            ServerlessApplicationInfo serverAppInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
            appName = serverAppInfo.getApplicationName();
            // The function lookup runs twice. When it returns null, the app-logic entry's name is
            // used.
            instanceName = (instanceId == -1) ? "" : (serverAppInfo.getFunctionInfoById(instanceId) != null ?serverAppInfo.getFunctionInfoById(instanceId).getFunctionName(): serverAppInfo.getAppLogicInfoById(instanceId).getAppName());
        }
        // Resolved once per call and written into every record as the agent uid.
        String monitorKey = InsightUtilApi.getMappedKeyForInstanceId(applicationId);
        for (Object[] excepData : exceptionList) {
            // Rows of any other length are skipped without a log entry.
            if (excepData.length ==8) {
                try{
                    JSONObject excepJSON = new JSONObject();
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid,monitorKey);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid, applicationId);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname, appName);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid, instanceId);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionid,excepData[0]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.transactionid,excepData[1]);
                    // Element 3 feeds all three time keys, so they always hold the same value.
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS._zl_timestamp,excepData[3]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime,excepData[3]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime,excepData[3]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount,excepData[4]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.ishttperror,excepData[5]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionname,excepData[6]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname,excepData[7]);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.s247mongroupids,monGroupIds);
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.message,"");
                    // Group ids are keyed by the string form of the transaction id, for example
                    // Long 42 becomes "42". A transaction with no entry gets null here.
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.groupids,txnIdVsGroupIds.get(String.valueOf(excepData[1])));
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS.isalltraces,false);
                    // Computed over the fields already put, so the size key itself is not counted.
                    // The lists of group ids have no case of their own in getSizeOfValue and are
                    // measured by their toString text.
                    excepJSON.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,calculateSize(excepJSON));
                    exceptionArray.add(excepJSON);
                } catch(Exception e){
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while forming exception object.", e);
                }
            }
        }
        return exceptionArray; 
    }
   
    /**
     * Up to 100 records go in one insert. Above that they go in slices of getBatchSize. For
     * example, 250 records with a batch size of 100 are sent as [0,100), [100,200) and [200,250).
     * A failed slice sets the result to false, but later slices are still sent.
     */
    public static boolean pushTraceDataToSamplingAllTraces(Long applicationId, JSONArray dataToInsert){
        boolean result=true;
        // The 100 threshold is fixed and does not depend on the configured batch size. With a size
        // of 20 configured, 90 records still go in one call.
        if (dataToInsert.size() > 100) {
            int batchSize = getBatchSize();
            APMInsightLogger.getLogger().log(Level.WARNING,"pushTraceDataToSamplingAllTraces :: applicationId: "+applicationId+" totalSize: "+dataToInsert.size()+" batchSize: "+batchSize);
            for (int i = 0; i < dataToInsert.size(); i += batchSize) {
                // Math.min keeps the last slice inside the array when the total is not a multiple
                // of the batch size.
                int end = Math.min(i + batchSize, dataToInsert.size());
                JSONArray batch = new JSONArray();
                // Copies the subList view into its own JSONArray, so each insert gets a separate
                // array.
                batch.addAll(dataToInsert.subList(i, end));
                if (!InsightUtilApi.insertDataToAppLogs("s247apmsamplingtrace", batch)) {
                    result=false;
                }
            }
            return result;
        } else {
            return InsightUtilApi.insertDataToAppLogs("s247apmsamplingtrace", dataToInsert);
        }
    }

    /**
     * Makes one record per entry of the trace's "queryspans" array. Trace-level values (instance
     * id, trace id, transaction name, thread and response time) are copied onto every span. It
     * returns an empty array when there are no spans.
     */
    public static JSONArray formArhTraceSpanObject(Long applicationId, Map<String, Object> eachTraceMetric){
        JSONArray traceArray = new JSONArray();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        // The value must be a JSONArray or absent; any other type fails this cast outside the
        // per-span try.
        List<JSONObject> queryspan = (JSONArray)eachTraceMetric.get("queryspans");
        if(queryspan != null){
            for(JSONObject eachSpan : queryspan){
                try
                {
                    JSONObject spanMetrics = new JSONObject();
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), eachTraceMetric.get("instanceid"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(),applicationId);
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(),appInfo.getApplicationName());
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(),eachTraceMetric.get("trace_id"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.START_TIME.getValue(), eachSpan.get("st"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.END_TIME.getValue(), eachSpan.get("et"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(), eachTraceMetric.get("txnName"));
                    // Database fields are written only for spans that carry a query.
                    if(eachSpan.get("query") != null){
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue(),eachSpan.get("query"));
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue(),eachSpan.get("query_hash"));
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue(),eachSpan.get("exclusive"));
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue(),eachSpan.get("db_type"));
                        if(eachSpan.get("rows") != null){
                            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue(),eachSpan.get("rows"));
                        }
                        // "fn" is split on " - ". For example, "conn main - SELECT" gives db_n
                        // "conn", the first whitespace token before the dash, and db_ops "SELECT".
                        // A query span whose "fn" is missing throws here and is logged and
                        // skipped.
                        String[] methodParts = ((String)eachSpan.get("fn")).split(" - ");
                        if(methodParts.length>1){
                            spanMetrics.put("db_n",methodParts[0].trim().split("\\s+")[0]);
                            spanMetrics.put("db_ops",methodParts[1]);  
                        }
                    }
                    // A "dn" value replaces any db_n taken from "fn", and it is also written for
                    // spans without a query.
                    if(eachSpan.get("dn") != null){
                        spanMetrics.put("db_n",eachSpan.get("dn"));
                    }
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_ID.getValue(), eachTraceMetric.get("thread_id"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_NAME.getValue(), eachTraceMetric.get("thread_name"));
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(), eachTraceMetric.get("responsetime"));
                    // The full, unsplit "fn" text is always kept as the span name.
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), eachSpan.get("fn"));
                    if(eachSpan.get("hn") != null){
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HOST.getValue(), eachSpan.get("hn"));
                    }
                    if(eachSpan.get("ip") != null){
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.IP.getValue(), eachSpan.get("ip"));
                    }
                    if(eachSpan.get("pn") != null){
                        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PORT.getValue(), eachSpan.get("pn"));
                    }
                    traceArray.add(spanMetrics);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while forming Sample arh trace data object.", e);
                }
            }
        }
        return traceArray;
    }

    /**
     * Sends every trace record in a single insert, with no batching, and returns that insert's
     * result.
     */
    public static boolean pushTraceData(Long applicationId, List<Map<String,Object>> traceList, Map<String, List<String>> txnIdVsGroupIds){
        JSONArray dataToInsert = formTraceObject(applicationId, traceList, txnIdVsGroupIds);
        return InsightUtilApi.insertDataToAppLogs("s247apmtraces", dataToInsert); 
    }

    /**
     * Makes one record per trace map. Most values pass through replaceDefault, so "DEFAULT" and
     * empty strings are stored as null. As with exceptions, the instance id and instance name come
     * from the first map only.
     */
    public static JSONArray formTraceObject(Long applicationId, List<Map<String,Object>> traceList, Map<String, List<String>> txnIdVsGroupIds){
        JSONArray traceArray = new JSONArray();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        Long instanceId = traceList.size() > 0 ? StringUtils.getAsLong(traceList.get(0).get("instanceid")) : -1L;
        String appName;
        String instanceName;
        if(appInfo != null) {
            appName = appInfo.getApplicationName();
            // Same resolution as in formExceptionObject: regular instance first, then the
            // serverless function or app-logic name.
            instanceName = (instanceId == -1) ? "" : appInfo.getInstanceInfoById(instanceId).getInstanceName();
        } else {
            ServerlessApplicationInfo serverAppInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
            appName = serverAppInfo.getApplicationName();
            instanceName = (instanceId == -1) ? "" : (serverAppInfo.getFunctionInfoById(instanceId) != null ?serverAppInfo.getFunctionInfoById(instanceId).getFunctionName(): serverAppInfo.getAppLogicInfoById(instanceId).getAppName());
        }
        String monitorKey = InsightUtilApi.getMappedKeyForInstanceId(applicationId);
        for (Map<String,Object> eachTrace : traceList) {
            try{
                JSONObject traceJSON = new JSONObject();
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid,monitorKey);
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.s247mongroupids, eachTrace.get("s247mongroupids"));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid, applicationId);
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname, appName);
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid, instanceId);
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS._zl_timestamp,eachTrace.get(RawTableSchema.Column.collectiontime.name()));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime,eachTrace.get(RawTableSchema.Column.collectiontime.name()));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime,eachTrace.get(RawTableSchema.Column.collectiontime.name()));
                // The id goes through String.valueOf and then getAsLong, so both string and
                // numeric inputs end up in the same form. The group lookup below uses the same
                // string form.
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.transactionid,StringUtils.getAsLong(String.valueOf(eachTrace.get(RawTableSchema.Column.transactionid.name()))));
                // A null or empty group map gives an empty HashMap rather than null. Otherwise a
                // transaction with no entry gets null.
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.groupids,(txnIdVsGroupIds !=null && txnIdVsGroupIds.size() > 0) ? txnIdVsGroupIds.get(String.valueOf(eachTrace.get(RawTableSchema.Column.transactionid.name()))) : new HashMap<>());
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname,replaceDefault(eachTrace.get("txnName")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname,replaceDefault(eachTrace.get("complete_txnName")));
                // Response time, parameters, block id and method count are copied as they are,
                // without replaceDefault.
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.responsetime,eachTrace.get(RawTableSchema.Column.responsetime.name()));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.iserrortrace,replaceDefault(eachTrace.get(RawTableSchema.Column.iserrortrace.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.tracereason,replaceDefault(eachTrace.get(RawTableSchema.Column.trace_reason.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.cputime,replaceDefault(eachTrace.get(RawTableSchema.Column.cputime.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount,replaceDefault(eachTrace.get(RawTableSchema.Column.extcompcount.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount,replaceDefault(eachTrace.get(RawTableSchema.Column.exccount.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.exceptions,replaceDefault(eachTrace.get(RawTableSchema.Column.exceptions.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.sqltime,replaceDefault(eachTrace.get(RawTableSchema.Column.sqltime.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode,replaceDefault(eachTrace.get(RawTableSchema.Column.httpcode.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.bytesin,replaceDefault(eachTrace.get(RawTableSchema.Column.bytesin.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.bytesout,replaceDefault(eachTrace.get(RawTableSchema.Column.bytesout.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated,replaceDefault(eachTrace.get(RawTableSchema.Column.memalloc.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.internalcomponentcount,replaceDefault(eachTrace.get(RawTableSchema.Column.intcompcount.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.operations,replaceDefault(eachTrace.get(RawTableSchema.Column.operations.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.parameters,eachTrace.get(RawTableSchema.Column.parameters.name()));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.blockid,eachTrace.get(RawTableSchema.Column.blockid.name()));
                // "loginfo" must be a list of JSON objects or absent. processLogInfo turns an
                // absent list into "{}".
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.stacktrace,processLogInfo((List<JSONObject>)eachTrace.get("loginfo")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.message,replaceDefault(eachTrace.get("message")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents,replaceDefault(eachTrace.get("externalComponents")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.failedcomponents,replaceDefault(eachTrace.get("failedComponents")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.methodcallscount,eachTrace.get(RawTableSchema.Column.methodcount.name()));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount,replaceDefault(eachTrace.get(RawTableSchema.Column.distributedtracecount.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.childtype,replaceDefault(eachTrace.get("childType")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.externalcomponentnames,replaceDefault(eachTrace.get("externalComponentNames")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.failedcomponentnames,replaceDefault(eachTrace.get("failedComponentNames")));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.httpMethod,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.httpMethod.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.queryString,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.queryString.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.customParameters,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.customParameters.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.requestHeaders,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.requestHeaders.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.responseHeaders,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.responseHeaders.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.userIdentifier,replaceDefault(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.userIdentifier.name())));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.tracesize,replaceDefault(eachTrace.get("tracesize")));
                // Unlike the exception records, this size is summed over the raw input map, not
                // over the record being built.
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,calculateMapValueSize(eachTrace));
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.traceid,replaceDefault(eachTrace.get("trace_id")));

                // Each request attribute adds its own field. The iserrortrace key, as a string
                // name, is set to 1 or 0 for every attribute, so the last attribute in the list
                // decides its value.
                List<APMRequestAttributeResult> requestAttributes = (List<APMRequestAttributeResult>) eachTrace.get("req_attr");
                if(requestAttributes != null) {
	                for(APMRequestAttributeResult reqAttr : requestAttributes){
	                    traceJSON.put(reqAttr.getEsField(),reqAttr.getValue());
	                    traceJSON.put(RawTableSchema.Column.iserrortrace.name(),reqAttr.isError()?1:0);
	                }
                }
                traceJSON.put(APMInsightConstants.APM_APPLOG_KEYS.path,replaceDefault(eachTrace.get("path")));
                traceArray.add(traceJSON);
            } catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while forming trace data object.", e);
            }
        }
        return traceArray;
    }

    /**
     * Maps null, "DEFAULT" and "" to null and returns every other value unchanged, including 0 and
     * "0". Non-string values never equal "DEFAULT", so they pass through.
     */
    private static Object replaceDefault(Object value){
        return value == null || value.equals("DEFAULT") || (value instanceof String && value.equals("")) ? null : value;
    }
    /**
     * Groups log entries by their "err_clz" value. The result maps each class to a list of detail
     * objects holding "level", "str" and "st" when present, in input order. Two entries with the
     * same class add two details to one list.
     */
    private static String processLogInfo(List<JSONObject> logInfo){
        JSONObject excepJson = new JSONObject();
        if(logInfo != null){
            for(JSONObject eachJson : logInfo){
                String exception = (String)eachJson.get("err_clz");
                JSONObject exceptionDetailsJson = new JSONObject();
                if(!StringUtils.isEmptyString((String)eachJson.get("level"))){
                    exceptionDetailsJson.put("level", (String)eachJson.get("level"));
                }
                if(!StringUtils.isEmptyString((String)eachJson.get("str"))){
                    exceptionDetailsJson.put("str", (String)eachJson.get("str"));
                }
                // "st" is a list of frames. Each frame with at least 4 elements becomes one line;
                // for example, [A, b, C, 7] gives "A.b(C.7)" followed by a newline. Shorter frames
                // are skipped.
                if(eachJson.containsKey("st") && !((List)eachJson.get("st")).isEmpty()){
                    List<List> trace=(List)eachJson.get("st");
                    String stackTrace="";
                    for(List<Object> traceData : trace){
                        if(!traceData.isEmpty() && traceData.size()>=4){
                            stackTrace=stackTrace+traceData.get(0)+"."+traceData.get(1)+"("+traceData.get(2)+"."+traceData.get(3)+")"+"\n";
                        }
                    }
                    exceptionDetailsJson.put("st", stackTrace);
                }
                // An existing list for the class is reused and appended to, which keeps repeated
                // classes together.
                List<JSONObject> exceptionDetails = excepJson.containsKey(exception) ? (ArrayList)excepJson.get(exception) : new ArrayList<>();
                exceptionDetails.add(exceptionDetailsJson);
                excepJson.put(exception, exceptionDetails);
            }
        }
        // A null or empty input returns "{}".
        return excepJson.toJSONString();
    }
    /**
     * Reads five known keys. Parsed values go into the returned object under log key names, while
     * paramJson collects flattened strings. The result always holds "parameters", the paramJson
     * text, which is "{}" when nothing matched, for example for a null map.
     */
    public static JSONObject formatParameters(LinkedHashMap parameterData){
        JSONObject responseJson = new JSONObject();
        JSONObject paramJson = new JSONObject();
        if(parameterData!=null && !parameterData.isEmpty()){
            if(parameterData.containsKey("HTTP Method")) {
                String method = (String) parameterData.get("HTTP Method");
                // An empty method string is dropped from both outputs.
                if(!StringUtils.isEmptyString(method)) {
                    responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.httpMethod.name(), method);
                    paramJson.put("HTTP Method", method);
                }
            }
            if(parameterData.containsKey("appcode_params")) {
                Map appCode = (Map) parameterData.get("appcode_params");
                // The value must be a Map. A "_c_userid" entry inside it also becomes the user
                // identifier, in its String.valueOf form.
                if(!appCode.isEmpty()) {
                    responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.customParameters.name(), appCode);
                    paramJson.put("appcode_params", mapToString(appCode));
                    if(appCode.containsKey("_c_userid")) {
                        String userIdentifier =String.valueOf(appCode.get("_c_userid"));
                        if(!StringUtils.isEmptyString(userIdentifier)){
                            responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.userIdentifier.name(),userIdentifier);
                        }
                    }
                }
            }
            if(parameterData.containsKey("Custom Parameters")){
                Map customParams = (Map) parameterData.get("Custom Parameters");
                if(!customParams.isEmpty()) {
                    // Custom Parameters go into responseJson under the queryString name, and
                    // into paramJson under their own key.
                    responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.queryString.name(),customParams);
                    paramJson.put("Custom Parameters",mapToString(customParams));
                }
            }
            if(parameterData.containsKey("http_headers")) {
                Map headers = (Map) parameterData.get("http_headers");
                // Request and response headers follow the same pattern: the parsed map under a log
                // key, and the flattened string under the original key.
                if(!headers.isEmpty()) {
                    responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.requestHeaders.name(), headers);
                    paramJson.put("http_headers", mapToString(headers));
                }
            }
            if(parameterData.containsKey("http_resp_headers")) {
                Map headers = (Map) parameterData.get("http_resp_headers");
                if(!headers.isEmpty()) {
                    responseJson.put(APMInsightConstants.APM_APPLOG_KEYS.responseHeaders.name(), headers);
                    paramJson.put("http_resp_headers",mapToString(headers));
                }
            }
        }
        responseJson.put("parameters", paramJson.toString());
        return responseJson;
    }
    /**
     * Renders a map as key=value pairs joined by "&". Strings that look like JSON objects or
     * arrays are parsed first. Nested maps are written in parentheses without their own key, lists
     * go through listToString, and other values are cut to 100 characters. Any parse or cast
     * failure makes the whole result "". For example, {a=1, b="[\"x\",\"y\"]", c="{\"d\":\"e\"}"}
     * gives "a=1&b=x,y&(d=e)".
     */
    private static String mapToString(Map paramsMap){
        StringBuilder result = new StringBuilder();
        for (Object key : paramsMap.keySet()) {
            Object valueObj = paramsMap.get(key);
            // A null value is written as the text "null".
            String value = valueObj == null ? "null" : String.valueOf(valueObj);
            try{
                if(valueObj == null){
                    result.append(key).append("=null&");
                } else {
                    if(valueObj instanceof String) {
                        if (value.startsWith("{") && value.endsWith("}")) {
                            valueObj = (JSONObject) new JSONParser().parse(value);
                        } else if (value.startsWith("[") && value.endsWith("]")) {
                            valueObj = (JSONArray) new JSONParser().parse(value);
                        }
                    }
                    // The tests use the text form, so a non-string value whose toString starts
                    // with "{" or "[" is also cast to Map or List. "{}" and "[]" are only 2
                    // characters long and fall to the plain branch, for example "k={}".
                    if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
                        result.append(key).append("=").append(listToString( (List) valueObj)).append("&");
                    } else if (value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
                        result.append("(").append(mapToString( (Map)valueObj)).append(")&");
                    }else{
                        // Values longer than 100 characters are cut to their first 100, with no
                        // marker added.
                        String truncatedValue = value.length()>100?value.substring(0,100):value;
                        result.append(key).append("=").append(truncatedValue).append("&");
                    }
                }
            } catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in processing HTTP params - "+value,e);
                return "";
            }
        }
        String resultStr = result.toString();
        // Removes the trailing "&". An empty map gives "".
        return StringUtils.isEmptyString(resultStr)?resultStr:resultStr.substring(0,resultStr.length()-1);
    }
    /**
     * Joins list items with commas, using the same parse, nesting and 100-character rules as
     * mapToString. A nested list is flattened into the same comma run without brackets, so
     * [1,[2,3]] gives "1,2,3". Any failure returns "".
     */
    private static String listToString(List paramsList){
        StringBuilder result = new StringBuilder();
        for(Object obj:paramsList){
            String value = String.valueOf(obj);
            try {
                if (obj instanceof String) {
                    if (value.startsWith("{") && value.endsWith("}")) {
                        obj = (JSONObject) new JSONParser().parse(value);
                    } else if (value.startsWith("[") && value.endsWith("]")) {
                        obj = (JSONArray) new JSONParser().parse(value);
                    }
                }
                if (value.startsWith("{") && value.endsWith("}") && value.length()>2) {
                    result.append("(").append(mapToString( (Map)obj)).append("),");
                }else if(value.startsWith("[") && value.endsWith("]") && value.length()>2){
                    result.append(listToString((List) obj)).append(",");
                }else{
                    String truncatedValue = value.length()>100?value.substring(0,100):value;
                    result.append(truncatedValue).append(",");
                }
            } catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in processing HTTP params - "+value,e);
                return "";
            }
        }
        String resultStr = result.toString();
        return StringUtils.isEmptyString(resultStr)?resultStr:resultStr.substring(0,resultStr.length()-1);
    }

    /**
     * Sends the caller's array unchanged, under the log type the caller passes.
     */
    public static boolean pushMemoryLeakData(String logType, JSONArray leakData){
        return InsightUtilApi.insertDataToAppLogs(logType, leakData);
    }
    /**
     * Sums the sizes of the values only; keys add nothing. A map of {"a":"xy", "b":5L} gives 2 + 8
     * = 10.
     */
    public static int calculateMapValueSize(Map<String,Object> items){
        int size = 0;
        for(Object key : items.keySet()) {
            Object value = items.get(key);         
            size += getSizeOfValue(value);
        }
        return size;
    }
    /**
     * Same sum as calculateMapValueSize, taken over the keys of a JSON object.
     */
    public static int calculateSize(JSONObject jsonObject) {
        int size=0;

        for(Object key:jsonObject.keySet()) {
            Object value=jsonObject.get(key);
            size+=getSizeOfValue(value);
        }
        return size;
    }
    /**
     * A String counts its bytes in the platform default charset, so "héllo" is 6 bytes under
     * UTF-8. Boxed Integer, Long, Double and Float use their fixed widths (4, 8, 8, 4), Boolean
     * counts 1 and null counts 0. Everything else, including lists, maps, Short and Byte, is
     * measured by the bytes of its toString text.
     */
    private static int getSizeOfValue(Object value){
        if (value instanceof String) {
            return ((String) value).getBytes().length;
        } else if (value instanceof Integer) {
            return Integer.BYTES;
        } else if (value instanceof Long) {
            return Long.BYTES;
        } else if (value instanceof Double) {
            return Double.BYTES;
        } else if (value instanceof Float) {
            return Float.BYTES;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value == null) {
            return 0;
        } else {
            return value.toString().getBytes().length;
        }
    }

    /**
     * Reads the configured trace batch size. Any parsed value other than -1 is returned as it is;
     * -1 falls back to 100.
     */
    private static int getBatchSize(){
        int size = StringUtils.getAsInteger(APMInsightCacheAPI.getSystemValue("APM_TRACE_SAMPLE_BATCH_SIZE"));
        if(size != -1){
            return size;
        }
        return 100;
    }
}

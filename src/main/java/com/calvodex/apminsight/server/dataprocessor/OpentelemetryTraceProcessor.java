/*
 * Turns batches of OpenTelemetry spans, grouped by instrumentation library, into flat JSON rows
 * and pushes them as one batch to the "s247apmtracedata" app-logs table. run() walks each
 * library's span array and copies ids, timestamps, name, parent and kind into a row. It then
 * derives duration, root and error flags and a type, takes selected attributes flattened by
 * processKeyValue, and gathers exception details from span events. addCommonAttributes stamps each
 * row with the library's name and version plus the service fields from the constructor. All rows
 * collect in the shared data array and are inserted only after every library has been processed.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OpentelemetryTraceProcessor extends ThreadLocalsPropagator implements Runnable,MetricConstants, APMInsightConstants {
    /**
     * Each element is a JSON object holding a "spans" array and an "instrumentationLibrary" map;
     * run() only reads it.
     */
    private final List insLibSpans;
    private final String serviceName;
    private final String serviceType;
    private final String logSubType="Opentelemetry";
    /**
     * Rows from every library and span build up here across the whole run, so the insert at the
     * end sends them in a single call.
     */
    private JSONArray data = new JSONArray() ;

    public OpentelemetryTraceProcessor(List insLibspans,String serviceName,String serviceType){
        this.insLibSpans = insLibspans;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    @Override
    public void run() {
        for(int itr=0;itr< insLibSpans.size();itr++){
            JSONObject insSpan = (JSONObject) insLibSpans.get(itr);
            JSONArray spans = (JSONArray) insSpan.get("spans");
            Map<Object,Object>insLib  = (Map) insSpan.get("instrumentationLibrary");
            // The try covers one library's whole span loop: an exception in any span skips the
            // rest of that library's spans, keeps rows already added, and moves on to the next
            // library.
            try {
                for (int i = 0; i < spans.size(); i++) {
                    JSONObject span = (JSONObject) spans.get(i);
                    JSONObject row = new JSONObject();
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.span_id, span.get("spanId"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.trace_id, span.get("traceId"));

                    Long start_time = StringUtils.getAsLong(span.get("startTimeUnixNano"));
                    Long end_time= StringUtils.getAsLong(span.get("endTimeUnixNano"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.start_time, start_time);
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.end_time,end_time );
                    // Timestamps are in nanoseconds, so dividing the difference by 1,000,000 gives
                    // milliseconds; for example, start 1,000,000,000 and end 1,002,500,000 give
                    // 2,500,000 ns, stored as 2.5.
                    double diff = end_time-start_time;
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.duration, StringUtils.getAsDouble(diff/1000000));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.name, span.get("name"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.parent_id, span.get("parentSpanId"));
                    // A root span is one whose parentSpanId is missing or an empty string.
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.root, span.get("parentSpanId") == null || span.get("parentSpanId").toString().isEmpty());
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.span_kind, span.get("kind"));

                    // Stays false unless the status object carries an error code; the
                    // error.message attribute further down may still turn it true.
                    boolean error = false;
                    if (span.get("status") !=null ){
                        Map<String,Object>status = (Map)span.get("status");
                        // Matched by substring on the code's string form for a textual
                        // "STATUS_CODE_ERROR", or by the numeric error code 2.
                        if(status.get("code")!=null && (status.get("code").toString().contains("STATUS_CODE_ERROR") || status.get("code").toString().equals("2"))){
                            error = true;
                        }
                    }
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.error,error);


                    // The span's attribute list is flattened once into a key-to-value map, and
                    // every attribute lookup below reads from that map; a missing list gives an
                    // empty map, so those fields are stored as null.
                    JSONArray attributes = (JSONArray) span.get("attributes");
                    Map<String, Object> attr = processKeyValue(attributes);
                    // The check is case-sensitive: a span named "HTTP GET" gets type "http", while
                    // one named "SELECT orders" takes its type from db.system, which is null when
                    // that attribute is absent.
                    if(span.get("name").toString().contains("HTTP")) {
                        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.type, "http");
                    }
                    else{
                        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.type, attr.get("db.system"));
                    }
                    // When error.message is present, the exact value "ERROR" also marks an error;
                    // any other value keeps the status result.
                    if(attr.get("error.message")!=null) {
                        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.error, error || attr.get("error.message").equals("ERROR"));
                    }
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.url,attr.get("http.url"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.thread_id,attr.get("thread.id"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.thread_name,attr.get("thread.name"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.http_status_code, attr.get("http.status_code"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.http_method, attr.get("http.method"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.db_statement, attr.get("db.statement"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.host_ip, attr.get("net.peer.ip"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.host_name, attr.get("net.peer.name"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.host_port, attr.get("net.peer.port"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.connection_string, attr.get("db.connection_string"));
                    row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.db_name, attr.get("db.name"));

                    // These lists are created once per span and shared by all of its events, so
                    // exceptions from several events end up merged into the same three lists.
                    List<String> exceptionClass = new ArrayList<>();
                    List<String> exceptionMsg = new ArrayList<>();
                    List<String> st = new ArrayList<>();

                    if (span.get("events") != null) {
                        JSONArray events = (JSONArray) span.get("events");
                        for (int eventItr = 0; eventItr < events.size(); eventItr++) {
                            JSONObject event = (JSONObject) events.get(eventItr);
                            JSONArray eventAttr = (JSONArray) event.get("attributes");
                            for (int index = 0; eventAttr != null && index < eventAttr.size(); index++) {
                                JSONObject expObj = (JSONObject) eventAttr.get(index);
                                Map<Object, Object> value = (Map) expObj.get("value");
                                // Each value object holds one typed entry, and its first value is
                                // taken as text. A missing event attributes array is skipped.
                                String val = String.valueOf(value.values().toArray()[0]);
                                if (expObj.get("key").toString().equals("exception.type")) {
                                    exceptionClass.add(val);
                                } else if (expObj.get("key").toString().equals("exception.message")) {
                                    exceptionMsg.add(val);
                                } else if (expObj.get("key").toString().equals("exception.stacktrace")) {
                                    st.add(val);
                                }
                            }
                            // The same list objects are put again after each event, so the row
                            // ends up holding entries from every event; a span with no events, or
                            // an empty events array, never gets these keys.
                            row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.exception_message, exceptionMsg);
                            row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.exception_class, exceptionClass);
                            row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.stack_trace, st);
                        }
                    }

                    // Library and service fields are added last, after all span-specific fields,
                    // and only then is the row appended to the batch.
                    addCommonAttributes(row,insLib.get("version"),insLib.get("name"));
                    data.add(row);
                }
            }catch (Exception e){
                APMInsightLogger.getLogger().log(Level.WARNING,"Exception While retreiving application id from the instanceid",e);
            }
        }
        // Nothing is logged or inserted when no span produced a row; a false return from the
        // insert just skips the success message.
        if (!data.isEmpty()){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,data.toJSONString()); //No I18N
            if(InsightUtilApi.insertDataToAppLogs("s247apmtracedata",data)){
                APMInsightLogger.getClientLogger().log(Level.INFO,"Data pushed to applogs "); //No I18N
            }
        }
    }
    /**
     * Stamps the fixed "Opentelemetry" sub type, the instrumentation library's version and name,
     * and this processor's service name and type onto a row, overwriting any value already under
     * those keys.
     */
    public void addCommonAttributes(JSONObject row, Object instrumentationVersion, Object instrumentationName){
        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.log_sub_type, this.logSubType);
        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.instrumentation_version, instrumentationVersion);
        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.instrumentation_name, instrumentationName);
        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.service_name, serviceName);
        row.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.service_type,serviceType);
    }

    /**
     * Flattens an OTLP-style attribute list into a map. For example,
     * {"key":"http.method","value":{"stringValue":"GET"}} becomes "http.method" to "GET". A null
     * list gives an empty map, and a repeated key keeps its last value.
     */
    public static Map<String, Object> processKeyValue(JSONArray data) {
        Map<String, Object> mapData = new HashMap<>();
        if (data != null) {
            for (Object i : data) {
                Map<Object, Object> item = (Map) i;
                Map<Object, Object> value = (Map) item.get("value");
                // The value object is expected to hold a single typed entry, so whichever value
                // comes first is taken regardless of its type key.
                Object val = value.values().toArray()[0];
                mapData.put(item.get("key").toString(), val);
            }
        }
        return mapData;
    }
}

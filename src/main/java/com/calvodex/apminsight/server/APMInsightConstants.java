/*
 * Holds shared constants for an application performance monitoring server. They cover
 * trace-directory paths, a date format for trace directories, log-type names, millisecond spans
 * paired with render intervals and export file names, plus enums that map metric, log-field,
 * operator and thread-state names between their forms. Being on an interface, each field is
 * implicitly public, static and final and each nested enum implicitly static. Most values are
 * fixed, but the trace paths read a system property once at initialisation, and several enums
 * offer lookups that return null instead of throwing when nothing matches.
 */
package com.calvodex.apminsight.server;

import java.io.File;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

public interface APMInsightConstants {
    /**
     * SimpleDateFormat keeps mutable state while working, so this shared instance overrides the
     * two core format and parse methods as synchronized. The one-argument format(Date) and
     * parse(String) inherited from DateFormat route through these, so they are serialised too,
     * while setters such as setTimeZone are not. The pattern gives a four-digit year, two-digit
     * month and two-digit day joined by hyphens.
     */
    public static final SimpleDateFormat TRACE_DIR_FMT = new SimpleDateFormat("yyyy-MM-dd") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };
    public static final String TRANSACTION_LOG_TYPE = "s247metricsapmdata";
    public static final String DEFAULT_TRACE_DIR_HOME = "apminsight";
    /**
     * The default paths ignore the system property and always sit under the relative folder
     * apminsight; File.separatorChar matches the host, giving apminsight/traces on Unix-like
     * systems and apminsight\traces on Windows.
     */
    public static final String DEFAULT_TRACE_HOME = DEFAULT_TRACE_DIR_HOME + File.separatorChar +"traces";
    public static final String DEFAULT_INS_TRACE_HOME_PREFIX = DEFAULT_TRACE_HOME + File.separatorChar +"I-";
    /**
     * Read from the apminsight.tracesdir system property once, when the interface is first
     * initialised; setting the property later changes neither this nor the two paths built from
     * it. The method call keeps it from being a compile-time constant, so it is not copied into
     * callers, unlike the plain strings here.
     */
    public static final String TRACE_DIR_HOME = System.getProperty("apminsight.tracesdir", DEFAULT_TRACE_DIR_HOME);
    public static final String TRACE_HOME = TRACE_DIR_HOME + File.separatorChar +"traces";
    /**
     * Same shape as DEFAULT_INS_TRACE_HOME_PREFIX but rooted at the configurable TRACE_DIR_HOME;
     * with the property set to /data the result is /data/traces/I- on Unix-like systems.
     */
    public static final String INS_TRACE_HOME_PREFIX = TRACE_HOME + File.separatorChar +"I-";
    /**
     * 60 × 60 × 1000 gives 3,600,000; the L suffix makes the product long, and DAY_IN_MILLIS
     * multiplies that long to reach 86,400,000.
     */
    public static final long HOUR_IN_MILLIS = 60*60*1000L;
    public static final long DAY_IN_MILLIS = 24*HOUR_IN_MILLIS;

    /**
     * Log-type names used to tag or query stored records. As compile-time constants their values
     * are copied into every class that reads them, so changing one means recompiling those
     * classes.
     */
    public static final String EXCEPTION_LOG_TYPE = "s247apmexceptions";
    public static final String TRACE_LOG_TYPE = "s247apmtraces";
    public static final String LEAK_OBJECT_LOG_TYPE = "s247apmleakobjects";
    public static final String LEAK_OBJECT_GROWTH_LOG_TYPE = "s247apmleakobjgrowth";
    public static final String LEAK_SUMMARY_LOG_TYPE = "s247apmleaksummary";
    public static final String LEAK_TRACE_LOG_TYPE = "s247apmleaktraces";
    public static final String LEAK_EVENT_LOG_TYPE = "s247apmleakevents";
    public static final String INVULNERABLE_INSTANCE = "Invulnerable";

    /**
     * Codes 1 to 5 for how a business transaction was classified; they are plain ints, so stored
     * and compared values depend on these exact numbers.
     */
    public static final int BUSINESS_TXN_RULE_DETECTED = 1;
    public static final int BUSINESS_TXN_AUTO_DETECTED = 2;
    public static final int BUSINESS_TXN_RULE_DETECTED_MARKED = 3;
    public static final int BUSINESS_TXN_AUTO_DETECTED_MARKED = 4;
    public static final int BUSINESS_TXN_EXCLUDED = 5;
    /**
     * OPENTELEMETRY_LOG_TYPE, ALL_TRACES_LOG_TYPE and ALLTRACE_LOG_TYPE below all hold the same
     * string, so any of them selects the same records; changing just one would split them.
     */
    public static final String OPENTELEMETRY_LOG_TYPE = "s247apmtracedata";
    public static final String ALL_TRACES_LOG_TYPE = "s247apmtracedata";
    public static final String ALL_TRACES_SAMPLING_LOG_TYPE = "s247apmsamplingtrace";

    public static final String OT_LOG_SUB_TYPE = "ot";
    public static final String XRAY_LOG_SUB_TYPE = "x-ray";
    /**
     * Built from ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(), which is svc, giving and svc
     * CONTAINS with a trailing space, ready for a caller to append the search term. It follows any
     * change to that enum entry.
     */
    public static final String SERVICE_NAME_CONDITION = "and " + ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue() +" CONTAINS ";
    public static final String INSTANCE_NAME_PATTERN = "Instance_";


    public static final String APM_TRANSACTION_LIST_EXPORT_FILE_NAME = "APM_Transaction_List.csv";
    public static final String APM_DBOPERATION_LIST_EXPORT_FILE_NAME = "APM_DBOperation_List.csv";
    public static final String APM_TXN_RAW_DATA_EXPORT_FILE_NAME = "APM_Transaction_Raw_Data.csv";
    public static final String APM_DBO_RAW_DATA_EXPORT_FILE_NAME = "APM_DBOperation_Raw_Data.csv";
    public static final int APM_APPLOG_QUERY_RESOURCE_LIMIT = 200;

    public static final String APP_SERVER_COMP_TYPE = "APPLICATION";
    public static final String ALLTRACE_LOG_TYPE = "s247apmtracedata";
    public static final String CUSTOM_PARAM_USER_IDENTIFIER = "_c_userid";
    /**
     * Double-brace initialisation: an anonymous ArrayList subclass whose instance initialiser adds
     * the three names. The field is final but the list is not read-only, and contains() compares
     * case-sensitively, so a name must be upper case to match.
     */
    public static final List<String> HTTP_COMPONENT_NAMES = new ArrayList<String>(){{
        this.add("HTTP");
        this.add("HTTP CALL");
        this.add("WEBREQUEST");
    }};


    public static final String INSTANCE_BACKGROUND = "Instance_Background";

    /**
     * A boxed Integer, so it is not a compile-time constant and is read from the interface at run
     * time; compare it with equals() or by unboxing.
     */
    public static final Integer ACTIVE_MONITORS = 0;

    /**
     * Durations in milliseconds: SECOND is 1000, MINUTE 60,000, HOUR 3,600,000 and DAY 86,400,000.
     * They are long so the larger spans fit, for example DAY_30 is 2,592,000,000, past the int
     * maximum of 2,147,483,647.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60*SECOND;
    public static final long HOUR = 60*MINUTE;
    public static final long HOUR_2 = 2 *HOUR;
    public static final long HOUR_3 = 3 * HOUR;
    public static final long HOUR_10 = 10 * HOUR;
    public static final long HOUR_20 = 20 * HOUR;
    public static final long DAY = 24*HOUR;
    public static final long DAY_3 = 3*DAY;
    public static final long DAY_5 = 5*DAY;
    public static final long DAY_10 = 10*DAY;
    public static final long DAY_20 = 20*DAY;

    public static final long DAY_30 = 30*DAY;

    /**
     * Each interval pairs by name with a span above, rising with it from 1 for one hour to 1440
     * for DAY_30; a new span needs a matching entry here.
     */
    public static final int DAY_30_RENDER_TIME_INTERVAL = 1440;
    public static final int DAY_20_RENDER_TIME_INTERVAL = 360;
    public static final int DAY_10_RENDER_TIME_INTERVAL = 240;
    public static final int DAY_5_RENDER_TIME_INTERVAL = 120;
    public static final int DAY_3_RENDER_TIME_INTERVAL = 60;
    public static final int DAY_RENDER_TIME_INTERVAL = 30;
    public static final int HOUR_20_RENDER_TIME_INTERVAL = 15;
    public static final int HOUR_10_RENDER_TIME_INTERVAL = 10;
    public static final int HOUR_3_RENDER_TIME_INTERVAL = 5;
    public static final int HOUR_2_RENDER_TIME_INTERVAL = 2;
    public static final int HOUR_1_RENDER_TIME_INTERVAL = 1;

	public static final String MONITOR_GROUP = "monitor_group";
    public static final String TAGS = "tags";

    /**
     * Compile-time false, so code guarded by it is fixed when callers are compiled; flipping it
     * needs those callers recompiled.
     */
    public static final boolean AUTO_PROFILER_PROFILE_CREATION_ENABLED_FOR_USERS = false;
    public static final int AUTO_PROFILER_RULE_ASSOCIATION_PER_PROFILE_LIMIT = 50;

    public static final int PROCESS_DISCOVERY_DEFAULT_INTERVAL = 5;

    public static final String DFS = "DFS";

    public static final String CASSANDRA = "CASSANDRA";

    public static final int DC_TASK_SCHEDULE_DEFAULT_FREQUENCY = 5;

    /**
     * Gives each configuration kind the storage backends it is read from, written to and deleted
     * from, plus a type code; the four profiles use codes 1 to 4, one each.
     */
    public enum APMConfigProfiles{
        AUTO_PROFILER(Arrays.asList(CASSANDRA, DFS),Arrays.asList(CASSANDRA, DFS),Arrays.asList(CASSANDRA, DFS), 1),
        CUSTOM_INSTRUMENTATION(Arrays.asList(CASSANDRA, DFS), Arrays.asList(CASSANDRA, DFS),Arrays.asList(CASSANDRA, DFS), 2),
        AUTO_PROFILER_PROCESS_LIST(Arrays.asList(CASSANDRA),Arrays.asList(CASSANDRA),Arrays.asList(CASSANDRA),3),
        AUTO_PROFILER_K8_PROCESS_LIST(Arrays.asList(CASSANDRA),Arrays.asList(CASSANDRA),Arrays.asList(CASSANDRA),4);
        private final List<String> readLocations;
        private final List<String> writeLocations;
        private final List<String> deleteLocations;
        private final int configType;

        /**
         * Returns the first read location, so list order sets the preferred source: for
         * AUTO_PROFILER that is CASSANDRA, not DFS. An empty read list would make get(0) throw
         * IndexOutOfBoundsException; every profile here lists at least one.
         */
        public String readFrom(){
            return readLocations.get(0);
        }

        /**
         * Returns the list held by the constant itself; a list from Arrays.asList cannot grow or
         * shrink, but set() would change that profile's entry for every caller.
         */
        public List<String> getReadLocations(){
            return readLocations;
        }

        public List<String> getWriteLocations() {
            return writeLocations;
        }

        public List<String> getDeleteLocations() {
            return deleteLocations;
        }

        public int getConfigType() {
            return configType;
        }

        APMConfigProfiles(List<String> read, List<String> write, List<String> delete, int configType) {
            this.readLocations = read;
            this.writeLocations = write;
            this.deleteLocations = delete;
            this.configType = configType;
        }
    }
	
    /**
     * Pairs each script variable with its operator variable, which in every entry is the same name
     * plus _operator.
     */
    public static enum APM_LOOKOUT_VIEW_SCRIPT_VARIABLES {
       AVERAGE_RESPONSETIME("average_responsetime","average_responsetime_operator"),
       TOTAL_REQUESTCOUNT("total_requestcount","total_requestcount_operator"),
       TOTAL_ERRORCOUNT("total_errorcount","total_errorcount_operator"),
       TOTAL_BYTESINCOUNT("total_bytesincount","total_bytesincount_operator"),
       TOTAL_BYTESOUTCOUNT("total_bytesoutcount","total_bytesoutcount_operator"),
       ERRORCOUNT_PERCENTAGE("errorcount_percentage","errorcount_percentage_operator"),
       AVERAGE_APDEX("average_apdex","average_apdex_operator"),
       SUCCESSCOUNT_PERCENTAGE("successcount_percentage","successcount_percentage_operator");

        private final String name;
        private final String operatorName;

        APM_LOOKOUT_VIEW_SCRIPT_VARIABLES(String name, String operatorName) {
            this.name = name;
            this.operatorName = operatorName;
        }

        /**
         * Returns the stored field, not Enum.name(): AVERAGE_RESPONSETIME gives
         * average_responsetime while name() gives AVERAGE_RESPONSETIME.
         */
        public String getName(){
            return this.name;
        }

        public String getOperatorName(){
            return this.operatorName;
        }
    }

	/**
	 * Four spellings per metric: a display label, a short key, a bucket name and a script name.
	 * Bucket names mostly match the variable names in APM_LOOKOUT_VIEW_SCRIPT_VARIABLES but not
	 * always in case, for example errorCount_percentage here against errorcount_percentage there,
	 * so comparing them needs equalsIgnoreCase.
	 */
	public static enum LOOKOUT_VIEW_METRICS{
        RESPONSE_TIME("ResponseTime", "avgRT", "average_responsetime", "average_response_time"),
        REQUEST_COUNT("RequestCount", "reqCnt", "total_requestcount", "total_requestcount"),
        ERROR_COUNT("ErrorCount", "errCnt", "total_errorcount", "total_error_count"),
        BYTES_IN_COUNT("BytesInCount", "bytesIn", "total_bytesincount", "total_bytesin_count"),
        BYTES_OUT_COUNT("BytesOutCount", "bytesOut", "total_bytesoutcount", "total_bytesout_count"),
        ERROR_COUNT_PERCENTAGE("ErrorCountPercentage", "errPer", "errorCount_percentage", "error_count_percentage"),
        APDEX("Apdex", "apdex", "average_apdex", "average_apdex"),
        THROGHPUT("Throughput", "throughput", "throughput", "throughput"),
        SUCCESS_COUNT_PERCENTAGE("SuccessCountPercentage","successPer","successCount_percentage","success_count_percentage");

        private final String displayName;
        private final String trimmedName;
        private final String bucketName;
        private final String scriptName;


        LOOKOUT_VIEW_METRICS(String displayName, String trimmedName , String bucketName, String scriptName) {
            this.displayName = displayName;
            this.trimmedName = trimmedName;
            this.bucketName = bucketName;
            this.scriptName = scriptName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getTrimmedName(){ return trimmedName; }

        public String getBucketName() {
            return bucketName;
        }

        public String getScriptName(){
            return scriptName;
        }
    }

    /**
     * Keys are read through name(), so each constant is spelled exactly as the stored field,
     * including leading underscores and mixed case such as httpMethod; valueOf() matches
     * case-sensitively and throws IllegalArgumentException for an unknown key.
     */
    public enum APM_APPLOG_KEYS {
        applicationid,applicationname,instanceid,instancename,collectiontime,datacollectiontime,
        exceptionid,exceptionname,transactionid,transactionname,ishttperror,
        exceptioncount,message,responsetime,iserrortrace,tracereason,cputime,
        externalcomponentcount,exceptions,sqltime,httpstatuscode,
        memoryallocated,internalcomponentcount,operations,parameters,bytesin,bytesout,blockid,
        _zl_timestamp,externalcomponents,failedcomponents,s247agentuid,methodcallscount,stacktrace,
        distributedtracecount,childtype,exacttransactionname,updatetime,sizeinbytes,errorinfo,errorparams,classcount,classsize,memoryleakid,
        summary,type,dumpfilename,tracecount,tracedata,iskey,sessionid,objectid,objecttype,classname,capturetime,
        description,ispotentialleak,elementscount,summaryparams,externalcomponentnames,failedcomponentnames,traceid,
        maxresponsetime,minresponsetime,requestcount,errorcount,apdex,satisfied,tolerating,frustrated,errorresponsetime,
        warning,fatal,minbytesin,maxbytesin,bytesincount,minbytesout,maxbytesout,bytesoutcount,entityname,entityid,
        entitytype,parententityname,parententitytype,parententityid,entitymethod,fourxxcount,fivexxcount,serverid,httpMethod,
        requestHeaders,responseHeaders,queryString,customParameters,userIdentifier,tracesize,_zl_value_size,path,parentapp,
        async,s247mongroupids,iskeymetrics,avgresponsetime,avgerrorresponsetime,avgfourxxcount,avgfivexxcount,avgbytesin,avgbytesout,avgmemoryallocated,minvalue,maxvalue,totalvalue,valuecount,groupids,
        resourceid,host,port,totalsatisfied,count,errorcount5xx,mid,errorcount4xx,errorpercent,totalcputime,
        avgcputime,satisfiedpercent,totaltolerating,toleratingpercent,totalfrustrated,frustratedpercent,warningcount,
        fatalcount, isalltraces, spanid;
        }

    /**
     * Groups lower-case keywords by business area; matching text with contains() on these lists is
     * case-sensitive, so mixed-case input will not match as given.
     */
    public enum KeywordCategory {
        GENERAL_BUSINESS(Arrays.asList(
        "customer", "quote", "contract", "logistics", "revenue", "discount", "asset",
        "registration"
        )),
        CUSTOMER_INTERACTION(Arrays.asList(
                "feedback", "support", "ticket", "issue", "complaint", "review", "rating",
                "survey", "response", "engagement", "loyalty", "membership", "reward", "crm"
        )),
        FINANCIAL_ACCOUNT(Arrays.asList(
                "payment", "finance", "billing", "transaction", "refund", "credit", "debit",
                "payroll", "balance", "investment", "loan", "mortgage", "deposits"
        )),
        PRODUCT_SERVICE(Arrays.asList(
                "product", "service", "inventory", "stock", "catalog", "listing", "item",
                "goods", "availability", "pricing", "rate", "feature", "specification",
                "option", "selection"
        )),
        ORDER_PURCHASE(Arrays.asList(
                "order", "purchase", "cart", "checkout", "confirmation", "delivery", "shipping",
                "tracking", "status", "invoice", "receipt", "subscription", "reservation"
        )),
        USER_ACCOUNT_MANAGEMENT(Arrays.asList(
                "user", "profile", "account", "settings", "preferences", "security",
                "authentication", "authorization", "password", "email", "contact", "address"
        )),
        MARKETING_SALES(Arrays.asList(
                "campaign", "advertisement", "lead", "prospect", "sale", "promotion", "offer",
                "coupon", "newsletter", "webinar", "seminar", "exhibition"
        ));

        private final List<String> keywords;

        KeywordCategory(List<String> keywords) {
            this.keywords = keywords;
        }

        public List<String> getKeywords() {
            return keywords;
        }
    }

    /**
     * Pairs each serverless log field with the value used when a record lacks it. Defaults are
     * created once when the enum initialises: CollectionTime holds the clock reading at that
     * moment and never advances, and http and cloud_info each hold one JSONArray that every
     * getDefaultValue call returns, so adding to it changes the default for everyone.
     */
    public enum SERVERLESS_APPLOGS_KEYS {
        CollectionTime("CollectionTime", System.currentTimeMillis()),
        start_time("start_time", null),
        end_time("end_time", null),
        trace_id("trace_id", null),
        name("name", null),
        type("type", null),
        service_type("service_type", null),
        service_name("service_name", null),
        origin_name("origin_name", null),
        origin_type("origin_type", null),
        duration("duration", null),
        /**
         * root, fault, error and throttle default to false and url to a single slash, while most
         * other fields default to null, so a caller reading getDefaultValue has to allow for null.
         */
        root("root", false),
        http("http", new JSONArray()),
        cloud_info("cloud_info", new JSONArray()),
        fault("fault", false),
        error("error", false),
        throttle("throttle", false),
        user("user", null),
        resource_arn("resource_arn", null),
        cause("cause", null),
        url("url", "/"),
        resource_hash("resource_hash", null),
        origin_hash("origin_hash", null),
        span_id("span_id", null),
        parent_id("parent_id", null),
        /**
         * Defaults to XRAY_LOG_SUB_TYPE, so a record without a sub type is treated as x-ray rather
         * than ot.
         */
        log_sub_type("log_sub_type", XRAY_LOG_SUB_TYPE);

        private final String fieldName;
        private Object defaultValue;


        SERVERLESS_APPLOGS_KEYS(String fieldName, Object defaultValue) {
            this.fieldName = fieldName;
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the stored string, which in every entry here equals the constant's name().
         */
        public String getfieldName() {
            return fieldName;
        }

        public Object getDefaultValue(){
            return defaultValue;
        }
    }

    /**
     * Field names only, read through name(); they mostly match SERVERLESS_APPLOGS_KEYS, though
     * collection time is collectiontime here and CollectionTime there, and this set adds thread,
     * database, host and exception fields.
     */
    public enum OPENTELEMETRY_APPLOGS_KEYS {
        collectiontime,
        start_time,
        end_time,
        trace_id,
        name,
        type,
        service_type,
        service_name,
        origin_name,
        origin_type,
        duration,
        root,
        http,
        cloud_info,
        fault,
        error,
        throttle,
        user,
        resource_arn,
        cause,
        url,
        resource_hash,
        origin_hash,
        thread_id,
        thread_name,
        span_kind,
        http_status_code,
        http_method,
        instrumentation_name,
        instrumentation_version,
        custom_param,
        span_id,
        parent_id,
        instance_id,
        db_statement,
        host_ip,
        host_name,
        host_port,
        connection_string,
        db_name,
        exception_class,
        exception_message,
        stack_trace,
        application_id,
        server_monitor_id,
        log_sub_type,
        s247agentuid,
        cpu,
        bytes_out,
        bytes_in;
    }
    /**
     * Maps each trace field between its short stored key, from getValue, and a longer display
     * name, from getDisplayName; for example SERVICE_NAME stores svc and shows service_name.
     */
    public enum ALLTRACES_APPLOGS_KEYS {
        COLLECTION_TIME("ct", "collectiontime"),
        START_TIME("s_time", "start_time"),
        END_TIME("e_time", "end_time"),
        TRACE_ID("tr_id", "trace_id"),
        NAME("name", "name"),
        COMPONENT_TYPE("type", "type"),
        SERVICE_TYPE("styp", "service_type"),
        SERVICE_NAME("svc", "service_name"),
        ORIGIN_NAME("org", "origin_name"),
        DURATION("dur", "duration"),
        ROOT("root", "root"),
        FAULT("fault", "fault"),
        ERROR("err", "error"),
        USER("usr", "user"),
        URL("url", "url"),
        THREAD_ID("th_id", "thread_id"),
        THREAD_NAME("th_name", "thread_name"),
        SPAN_KIND("knd", "span_kind"),
        HTTP_METHOD("http_m", "http_method"),
        INSTRUMENTATION_NAME("instr", "instr"),
        INSTRUMENTATION_VERSION("instrver", "instrver"),
        CUSTOM_PARAM("c_param", "custom_params"),
        CUSTOM_PARAM_KEY("c_param.key", "c_param_key"),
        CUSTOM_PARAM_VALUE("c_param.value", "c_param_value"),
        ZLOGS_TIME_STAMP("_zl_timestamp", "_zl_timestamp"),
        SPAN_ID("sid", "span_id"),
        PARENT_SPAN_ID("psid", "parent_id"),
        INSTANCE_ID("ins_id", "instance_id"),
        STATUS("status", "http_status_code"),
        DB_STATEMENT("db_stmt", "db_statement"),
        DB_STATEMENT_HASH("db_stmt_hash", "db_statement_hash"),
        IP("ip", "host_ip"),
        HOST("host", "host_name"),
        PORT("port", "host_port"),
        DB_NAME("db_n", "database_name"),
        EXCEPTION("exp", "exception_class"),
        EXCEPTION_MESSAGE("exp_msg", "exception_message"),
        STACK_TRACE("s_tr", "stack_trace"),
        APPLICATION_ID("app_id", "app_id"),
        SERVER_MONITOR_ID("svrid", "svrid"),
        LOG_SUB_TYPE("lst", "lst"),
        RESOURCE_PARAMS("r_param", "request_params"),
        EXCLUSIVE_TIME("excl", "exclusive_time"),
        CPU("cpu", "cpu"),
        BYTES_IN("bin", "bytes_in"),
        BYTES_OUT("bout", "bytes_out"),
        DISTRIBUTED_COUNT("dt_cnt","dt_cnt"),
        HTTP_HEADERS("http_hdr", "http_headers"),
        HTTP_HEADERS_KEY("http_hdr.key", "http_hdr_key"),
        HTTP_HEADERS_VALUE("http_hdr.value", "http_hdr_value"),
        INPUT_PARAMS_KEY("in_prms.key", "in_param_key"),
        INPUT_PARAMS_VALUE("in_prms.value", "in_param_value"),
        INPUT_PARAMS("in_prms", "custom_params"),
        TXN_DURATION("txn_dur", "txn_duration"),
        DISTRIBUTED_DATA("dt_data","dt_data"),
        FUNCTION_NAME("fn_name", "function_name"),
        CAUSE("cause", "cause"),
        MEMORY_USAGE("mem_usg", "mem_usg"),
        PEER_INSTANCE_ID("peer_ins_id", "peer_ins_id"),
        EXCEPTION_VS_COUNT("exps","exps"),
        EXCEPTION_COUNT("exp_cnt", "exp_cnt"),
        TOTAL_EXCEPTION_COUNT("texp_cnt", "texp_cnt"),
        ERROR_COUNT("err_cnt", "err_cnt"),
        DATABASE_OPERATIONS("db_ops", "db_operation"),
        PEER_HOST("p_host", "p_host"),
        PEER_PORT("p_port", "p_port"),
        APPLICATION_NAME("ApplicationName", "application_name"),
        ROW_COUNT("row_count", "row_count"),
        EXTERNAL_REQUEST_HEADER("ext_hdr", "external_request_headers"),
        EXTERNAL_RESPONSE_HEADER("ext_rsp_hdr", "external_response_headers"),
        REQUEST_COUNT("req_cnt", "request_count"),
        EXTERNALCALL_COUNT("ext_cnt", "externalcall_count"),
        METHOD_COUNT("method_cnt","method_count"),
        PEER_IP("p_ip","peer_host_ip"),
        EXTERNAL_STATUS("ext_status","ext_status_code"),
        EXTERNAL_METHOD("ext_http_m","ext_http_method");

        private final String value;
        private final String displayName;

        /**
         * Filled by the static block, which runs after every constant exists, so values() is
         * complete. Display names are not all distinct: CUSTOM_PARAM and INPUT_PARAMS both use
         * custom_params, and because INPUT_PARAMS is put later it replaces the earlier entry.
         */
        private static final Map<String, ALLTRACES_APPLOGS_KEYS> DISPLAY_NAME_LOOKUP = new HashMap<>();
        static {
            for (ALLTRACES_APPLOGS_KEYS field : ALLTRACES_APPLOGS_KEYS.values()) {
                DISPLAY_NAME_LOOKUP.put(field.displayName, field);
            }
        }

        ALLTRACES_APPLOGS_KEYS(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public String getValue() { return value; }
        public String getDisplayName() { return displayName; }

        /**
         * Exact, case-sensitive match that returns null for an unknown or null name; so
         * fromDisplayName("custom_params") gives INPUT_PARAMS and fromDisplayName("Service_Name")
         * gives null.
         */
        public static ALLTRACES_APPLOGS_KEYS fromDisplayName(String displayName) {
            return DISPLAY_NAME_LOOKUP.get(displayName);
        }

        /**
         * True only for a display name held in the lookup, compared case-sensitively; null yields
         * false.
         */
        public static boolean isValidDisplayName(String displayName) {
            return DISPLAY_NAME_LOOKUP.containsKey(displayName);
        }
    }

    /**
     * Pairs a short attribute key with a bucket name. Some repeat: FATAL and FATAL_COUNT share
     * both attribute and bucket, and CPU and AVERAGE_CPU_TIME both map to average_cputime.
     */
    public enum APM_DATA_BY_ENTITYID_SCRIPT {
        AVERAGE_RESPONSE_TIME("avgrt", "average_responsetime"),
        APDEX("apdex", "average_apdex"),
        THROUGHPUT("throughput","total_txncount"),
        CPU("cpu","average_cputime"),
        FATAL("fatal", "total_fatal"),
        ERRORS("errors", "total_errorcount"),
        MIN_RESPONSE_TIME("minrt", "min_responsetime"),
        MAX_RESPONSE_TIME("maxrt", "max_responsetime"),
        TOTAL_RESPONSE_TIME("totalrt", "total_responsetime"),
        MIN_BYTES_IN("minbytesin", "min_bytesin"),
        MAX_BYTES_IN("maxbytesin", "max_bytesin"),
        MIN_BYTES_OUT("minbytesout", "min_bytesout"),
        MAX_BYTES_OUT("maxbytesout", "max_bytesout"),
        AVERAGE_BYTES_OUT("avgbytesout", "average_bytesout"),
        AVERAGE_BYTES_IN("avgbytesin", "average_bytesin"),
        TOTAL_BYTES_IN("totalbytesin", "total_bytesin"),
        TOTAL_BYTES_OUT("totalbytesout", "total_bytesout"),
        SUCCESS_COUNT("successcount", "success_count"),
        SATISFIED_COUNT("satisfied", "total_satisfied"),
        TOLERATING_COUNT("tolerating", "total_tolerating"),
        FRUSTRATED_COUNT("frustrated", "total_frustrated"),
        FATAL_COUNT("fatal", "total_fatal"),
        TOTAL_CPU_TIME("total_cpu","total_cputime"),
        AVERAGE_CPU_TIME("average_cpu","average_cputime"),
        TOTAL_REQUEST_COUNT("totalct", "total_requestcount");

        private final String attribute;
        private final String bucketName;

        APM_DATA_BY_ENTITYID_SCRIPT(String attribute, String bucketName) {
            this.attribute = attribute;
            this.bucketName = bucketName;
        }

        public String getAttribute() {
            return attribute;
        }

        public String getBucketName() {
            return bucketName;
        }

        /**
         * Scans the constants in declaration order and returns the first bucket whose attribute
         * matches ignoring case, so getFieldByKey("AvgRT") gives average_responsetime. A null key
         * never matches, since equalsIgnoreCase(null) is false, and any miss returns null, so
         * callers have to check the result.
         */
        public static String getFieldByKey(String key) {
            for (APM_DATA_BY_ENTITYID_SCRIPT metric : values()) {
                if (metric.attribute.equalsIgnoreCase(key)) {
                    return metric.bucketName;
                }
            }
            return null;
        }
    }

    /**
     * Maps short operator names to comparison symbols, such as gte to >=. The name field is
     * separate from Enum.name(): GREATER_THAN_OR_EQUALS.getName() is gte.
     */
    public enum OPERATORS_MAPPING {
        EQUALS("eq", "="),
        NOT_EQUALS("neq", "!="),
        GREATER_THAN("gt", ">"),
        LESS_THAN("lt", "<"),
        GREATER_THAN_OR_EQUALS("gte", ">="),
        LESS_THAN_OR_EQUALS("lte", "<=");

        private final String name;
        private final String symbol;

        OPERATORS_MAPPING(String name, String symbol) {
            this.name = name;
            this.symbol = symbol;
        }

        public String getName() {
            return name;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * The same six names as java.lang.Thread.State.
     */
    public enum THREAD_STATE{
        NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED;

        /**
         * Case-insensitive lookup, so timed_waiting gives TIMED_WAITING; unlike valueOf it returns
         * null instead of throwing for an unknown or null name, because equalsIgnoreCase(null) is
         * false.
         */
        public static THREAD_STATE getThreadState(String stateName)
        {
            for (THREAD_STATE state : THREAD_STATE.values())
            {
                if(state.name().equalsIgnoreCase(stateName))
                    return state;
            }
            return null;
        }
    }

    public static final String VULNERABLE_JARS_COUNT = "vulnerable_jars_count";

}

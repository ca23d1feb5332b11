/*
 * Processes one batch of agent metric data for a single application instance as a Runnable. The
 * constructor preloads the application's known transactions, DB operations, components,
 * exceptions, app parameters, grouping rules and resource caps. run then routes each metric entry
 * to a handler by namespace, metric name and path. Handlers resolve or create each named entity,
 * subject to the caps, and record names dropped at a cap in droppedResourcesMap. They queue
 * raw-table rows through addOrUpdateInsertQuery, which packs rows into multi-row insert statements
 * per query name, and they append JSON records to apmDataList or exceptionDataForLogs. Only after
 * every entry is handled does run execute the statements, push log and data-lake data and log
 * dropped names, and it does not clear this shared state afterwards.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMTransactionGroupDataAggregator;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.dao.DataLakeHistogramNumericData;
import com.calvodex.logs.server.dao.DataLakeNumericData;
import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The constructor does every lookup load up front and run consumes metricDataList once; the
 * handlers read and extend the maps loaded there, so an entity created by an early entry is found
 * by name for later entries of the same batch.
 */
public class MetricDataProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants{
    private final long applicationId;
    private final long instanceId;
    /**
     * Each element is expected to be a two-item list: a map with ns, name and optional path and
     * async keys, followed by the values; see run for the two value shapes.
     */
    private final List metricDataList;
    private final OperationContext context;
    /**
     * Name-to-id maps for web and background transactions, loaded with the true flag; the create
     * paths treat -1 from StringUtils.getAsLong on a lookup as an unknown name.
     */
    private Map allWebTxnsInfo;
    private Map allBGTxnsInfo;
    /**
     * Id-string-to-JSON maps of TransactionInfo for the same transactions, loaded with the false
     * flag; they supply the key transaction id used for business transaction checks and
     * communication-time updates.
     */
    private Map allWebTxnInfoMap;
    private Map allBGTxnInfoMap;
    /**
     * Name-keyed lookups for DB operations, components, exceptions and app parameters; handlers
     * add each entity they create, so later entries in the batch find it without another create
     * call.
     */
    private Map allDBOperationInfo;
    private Map allComponentsInfo;
    private Map allExceptions;
    private Map allAppParameters;
    /**
     * App parameter id, as a string, to the id of the monitor tracking it; a positive entry
     * triggers a communication-time update in updateAppParamLastCommunicationTime.
     */
    private Map allKeyParamIdMap;
    /**
     * Regex that a whole transaction name must match to be discarded; checkTransactionConfig
     * returns an empty name on a match, which the normalize methods turn into null.
     */
    private String skipTxnPattern;
    /**
     * Grouping rules from agent config: regex to replacement name for whole-name rewrites, regex
     * to String[]{position, segment} for one path segment, and comma-separated prefix regexes to a
     * replacement prefix; all are applied in checkTransactionConfig.
     */
    private Map transactionGrouping;
    private Map transactionGroupingByPosition;
    private Map prefixMatching;
    /**
     * Per-user caps on each resource kind; compared first against the preloaded map sizes and then
     * against cache map lengths before any entity is created.
     */
    private ResourceLimit limit;
    /**
     * Query name to a list whose element 0 is the running row count and whose later elements are
     * multi-row insert statements; built by addOrUpdateInsertQuery and executed from index 1 by
     * run.
     */
    private Map<String, List<Object>> insertQueries=new HashMap<>();
    /**
     * Rows for the exception log push, gathered from transaction-level exception and HTTP error
     * metrics and sent in one call at the end of run.
     */
    private List<Object[]> exceptionDataForLogs=new ArrayList<>();
    private boolean isAppLogsSupported;
    private boolean isDBOperationNormalizationEnabled;
    /**
     * Per-run memo of mapped instance key to instance id, so each distinct key reported by
     * components is resolved through InsightUtilApi once.
     */
    private Map<String,Long> agentKeyVsInsId=new HashMap<>();
    /**
     * Either empty or a negative lookahead built in the constructor; it is spliced after the slash
     * in the normalizing regex so listed keyword segments keep their digits.
     */
    private String skipGroupingTxnPattern;
    /**
     * Data-lake payloads for app parameters and components, filled by the process methods and
     * pushed from run when app logs are supported.
     */
    private List<DataLakePayload> appParamPayload;
    private List<DataLakePayload> componentPayload;
    private DataLakeCommonUtil datalakeCommonUtil;
    private ApplicationInfo appInfo;
    /**
     * Ids of web transactions reported with isBTxn true that have no key transaction yet; run
     * updates their partition flag in one statement.
     */
    private ArrayList<Long> businessTxnIds = new ArrayList<>();
    private InstanceInfo instanceInfo;
    private ServerlessApplicationInfo serverlessAppInfo;
    private String monitorKey;
    private boolean isJavaInstance = false;
    /**
     * JSON records for the APM data log, added by formatAPMData, formatDataBaseData and
     * processDataForAppParamAPMDataLogs and sent from run in one insert.
     */
    JSONArray apmDataList = new JSONArray();
    /**
     * The limit flags start from the preloaded sizes and are set to true when a cache length check
     * later hits the cap; none is reset, so after the first hit every new entity of that kind in
     * this run is dropped without another cache read.
     */
    private boolean iswebTxnsLimitExceeded;
    private boolean isBGTxnsLimitExceeded;
    private boolean isDBOperationLimitExceeded;
    private boolean isComponentsLimitExceeded;
    private boolean isExceptionsLimitExceeded;
    private boolean isAppParametersLimitExceeded;
    private boolean isZohoCorpUser;
    /**
     * Monitor group ids for this application, loaded only for the collector compared in the
     * constructor; otherwise both stay null and null is written into the log records and the
     * exception push.
     */
    private String groupIdsCSV;
    private List<Long> monGroupIds;
    /**
     * Set when handleComponentMetrics creates a component, so run calls notifyADDM once after all
     * entries.
     */
    private boolean isNewComponentAdded = false;
    /**
     * Transaction id string to its monitor group ids, copied into each transaction log record and
     * passed with the exception push.
     */
    private Map<String, List<String>> txnIdVsGroupIds = new HashMap<>();
    /**
     * Resource display name to the names dropped at a cap in this run; logged by
     * printDroppedResourceNames.
     */
    private Map<String, List<String>> droppedResourcesMap;

    /**
     * Loads every lookup map and rule for applicationId before any metric is handled; the limit
     * flags depend on checkNull having replaced missing maps first.
     */
    public MetricDataProcessor(long applicationId,long instanceId,List metricDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.metricDataList = metricDataList;
        this.context = context;
        this.limit = InsightUtilApi.getUserResourceLimit();
        this.allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
        this.allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
        this.allWebTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
        this.allBGTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
        this.allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
        this.allComponentsInfo = APMInsightDBUtil.getComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        this.allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
        this.allAppParameters = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_NAME_VS_ID");
        this.allKeyParamIdMap = APMInsightDBUtil.getAllKeyAppParamIdsMap(applicationId);
        this.isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
        this.appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        this.appParamPayload = new ArrayList<>();
        this.componentPayload = new ArrayList<>();
        this.datalakeCommonUtil = new DataLakeCommonUtil();
        this.monitorKey = InsightUtilApi.getMappedKeyForInstanceId(this.applicationId);
        this.txnIdVsGroupIds = APMInsightDBUtil.getAllTxnIdVsGroupIds(applicationId);
        
        // Agent config feeds the skip, grouping, prefix and by-position rules and the DB operation
        // normalization switch; the keyword skip list is read only when the config exists.
        AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
        this.skipTxnPattern = (String)APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.skip.patterns",agentConfig);
        this.transactionGrouping = (Map)APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping",agentConfig);
        this.transactionGroupingByPosition = (Map) APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.grouping.by.position",agentConfig);
        this.prefixMatching = (Map)APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.prefix.grouping",agentConfig);

        this.isDBOperationNormalizationEnabled = APMInsightDBUtil.getDBOperationNormalizationConfig(agentConfig);
        
        if(agentConfig != null) {
        	this.skipGroupingTxnPattern = (String) agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
        }
        
        // Without ApplicationInfo the serverless info is loaded instead, and formatAPMData then
        // takes application and instance names from it.
        if (appInfo == null){
            serverlessAppInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
        } else {
            try {
                this.instanceInfo = appInfo.getInstanceInfoById(instanceId);
                if(this.instanceInfo != null) {
                    // Instance types whose enum name starts with JAVA mark the instance as Java,
                    // which makes handleDBOperationMetric keep only the allowed DB operations; a
                    // lookup failure is logged and leaves the flag false.
                    this.isJavaInstance = this.instanceInfo.getiType().name().startsWith(InstanceType.JAVA.name());
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE,"An exception occurred while verifying the agent type of the instance.",e);
            }
        }
        // Turns a comma list of keywords into a negative lookahead. For 'v1,api' the suffix gives
        // 'v1,api(\/|\z)', then each comma becomes '(\/|\z)|' (the doubled escapes yield a literal
        // backslash in the replacement), giving '(?!v1(\/|\z)|api(\/|\z))', which stops a segment
        // equal to either keyword from becoming '*'.
        if(StringUtils.isEmptyString(this.skipGroupingTxnPattern)){
        	this.skipGroupingTxnPattern = "";
        }else{
        	this.skipGroupingTxnPattern = this.skipGroupingTxnPattern+"(\\/|\\z)";
        	this.skipGroupingTxnPattern  = "(?!"+this.skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|")+")";
        }

        // Must run before the size comparisons below, since any of these lookups that came back
        // null is replaced by an empty map here.
        checkNull();
        // A preloaded map already at or above its cap sets the flag now; with 500 known web
        // transactions and a cap of 500, every new web transaction name in this run is dropped.
        this.iswebTxnsLimitExceeded = (allWebTxnsInfo.size() >= limit.getWebTxnLimit());
        this.isBGTxnsLimitExceeded = (allBGTxnsInfo.size() >= limit.getBgTxnLimit());
        this.isComponentsLimitExceeded = (allComponentsInfo.size() >= limit.getCompLimit());
        this.isDBOperationLimitExceeded = (allDBOperationInfo.size() >= limit.getDbOpnsLimit());
        this.isExceptionsLimitExceeded = (allExceptions.size() >= limit.getExcLimit());
        this.isAppParametersLimitExceeded = (allAppParameters.size() >= limit.getAppParamLimit());
        this.isZohoCorpUser = InsightUtilApi.isZohoCorpUser();
        // Monitor group ids are fetched only for the collector constant compared here; the
        // anonymous list holds just this application id.
        if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
            this.monGroupIds = InsightUtilApi.getMonitorGroupsIdsAssociatedToMonitors(new ArrayList<Long>(){{add(applicationId);}});
            this.groupIdsCSV = StringUtils.getAsCSV(monGroupIds,false);
        }
        this.droppedResourcesMap = new HashMap<>();
    }
    
    /**
     * Handles every entry first, then flushes in a fixed order: batched inserts, exception log
     * push, APM data log, app parameter and component data-lake payloads, the business transaction
     * update, dropped-name logging and one notify when components were added. A null metric list
     * skips all of it.
     */
    @Override
    public void run() {
        if(this.metricDataList != null){
            for(Object metric : this.metricDataList){
                List metricEntry = (List)metric;
                // Entries with fewer than two items or with a null name map or value are skipped
                // without logging.
                if(metricEntry == null || metricEntry.size()<2 || metricEntry.get(0)==null || metricEntry.get(1)==null){
                    continue;
                }
                Map metricNameInfo = (Map)metricEntry.get(0);
                List eachMetricDataList = (List)metricEntry.get(1);
                List metricData ;
                Map additionalMetrics = null ;
                // Values come in two shapes: a flat list such as [900, 100, 400, 3, ...], or a
                // list whose first item is that flat list; a second item, read only when the list
                // has exactly two, is the map of additional metrics (components, logmetric,
                // httpcode, bytes_in and so on).
                if(eachMetricDataList.get(0) instanceof List){
                    metricData = (List)eachMetricDataList.get(0);
                    if(eachMetricDataList.size()==2){
                        additionalMetrics = (Map)eachMetricDataList.get(1);
                    }
                }else{    
                    metricData = eachMetricDataList;
                }
                String metricNameSpace = (String)metricNameInfo.get("ns");
                String metricName = (String)metricNameInfo.get("name");
                // path and async are only present on path metrics; async stays null when absent
                // and is copied into log records as null.
                String path = (metricNameInfo.get("path") != null) ? ((String)metricNameInfo.get("path")) : null;
                Boolean async= (metricNameInfo.get("async") != null) ? StringUtils.getAsBoolean(metricNameInfo.get("async")) : null;
                processMetricData(metricName,metricNameSpace,metricData,additionalMetrics,path,async);
            }
            // Index 0 of each list is the row count, so statements start at index 1 and a list
            // holding only the count runs nothing.
            for(Map.Entry<String,List<Object>> eachQuery : insertQueries.entrySet()){
                if(eachQuery.getValue().size()>1){
                    for(Object insertQuery : eachQuery.getValue().subList(1,eachQuery.getValue().size())){
                        DataProcessorAPI.insertData(insertQuery.toString());
                    }
                }
            }
            // A failed push is only logged; the collected rows are not retried.
            if(!exceptionDataForLogs.isEmpty()){
                if(!APMInsightLogsAPI.pushExceptionData(applicationId,exceptionDataForLogs, monGroupIds, txnIdVsGroupIds)){
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Pushing exception data to logs failed.");
                }
            }

            // All JSON records of this run go in one insert to the named log type.
            if(isAppLogsSupported && apmDataList.size() > 0){		    		
                InsightUtilApi.insertTxnDataToAppLogs("s247metricsapmdata", apmDataList);
            }
            // App parameter payloads are pushed only for the collector compared here and when the
            // user flag read in the constructor is set, and only if the data-lake service instance
            // exists; the app key is fetched per push.
            if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) && isZohoCorpUser) {
                if(isAppLogsSupported && !appParamPayload.isEmpty()) { 
                    if(DataLakeLogsUtilService.getInstance() != null) {
                        String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "APP_PARAM_DATA_LAKE_","App Param Data Lake");
                        DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, appParamPayload);
                    }
                }	
            }
            // Component payloads need only the collector check, not the user flag used above.
            if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
                if(isAppLogsSupported && !componentPayload.isEmpty()) { 
                    if(DataLakeLogsUtilService.getInstance() != null) {
                        String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "COMPONENT_DATA_LAKE_","Component Data Lake");
                        DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, componentPayload);
                    }
                }
            }
            // The ids are joined as CSV into one partition update; a failure is logged as a
            // warning and the list is not retried.
            if(businessTxnIds.size()>0) {
                try {
                    String query = SQLQueryAPI.getSQLString("update.business.transaction.partition", new Object[]{1, StringUtils.getAsCSV(businessTxnIds, false)});
                    SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                }catch(Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING,"Exception Occured While updating business txn"+e);
                }
            }
            printDroppedResourceNames();
            // isNewComponentAdded is set whenever handleComponentMetrics creates a component, so
            // one notify covers all new components of the batch.
            if(isNewComponentAdded) {
                InsightUtilApi.notifyADDM(applicationId);
            }
        }    
    }
    
    /**
     * Routes one metric by the first matching test: a namespace with a path, a path with no
     * namespace, an empty namespace (instance level), a transaction/http/ or transaction/bckgrnd/
     * prefix, the overflow namespace, and an appparam prefix; anything else is ignored. For
     * example ns 'transaction/http/api/users?id=1' with no path reaches the web branch as
     * 'transaction/http/api/users'.
     */
    private void processMetricData(String metricName,String metricNameSpace,List metricData,Map additionalMetrics,String path,Boolean isAsync){
        if(isTransactionPathMetrics(metricNameSpace,metricName,path)){
            handleTransactionPathMetrics(metricName,metricNameSpace,metricData,additionalMetrics,path,isAsync);
        }else if(isPathMetrics(metricNameSpace,metricName,path)){
            handlePathMetrics(metricName,metricNameSpace,metricData,additionalMetrics,path,isAsync);
        }else if(isInstanceMetric(metricNameSpace,metricName)){
            handleInstanceMetric(metricName,metricNameSpace,metricData,additionalMetrics);
        }else if(isWebTransactionMetric(metricNameSpace,metricName)){
        	// Everything from the first '?' on is cut, so query strings do not produce separate
        	// transaction names.
        	if(metricNameSpace.indexOf("?")>-1) {
        		metricNameSpace = metricNameSpace.substring(0, metricNameSpace.indexOf("?"));
        	}
            handleWebTransactionMetric(metricName,metricNameSpace,metricData,additionalMetrics);    
        }else if(isBGTxnMetric(metricNameSpace,metricName)){
        	if(metricNameSpace.indexOf("?")>-1){
        		metricNameSpace = metricNameSpace.substring(0, metricNameSpace.indexOf("?"));
        	}
            handleBGTxnMetric(metricName,metricNameSpace,metricData,additionalMetrics);    
        }else if(isOverflowMetric(metricNameSpace,metricName)) {
            APMInsightLogger.getLogger().log(Level.INFO,"Overflow metric occured for userid :: "+InsightUtilApi.getActualUserId());
        }else if(isAppParameter(metricNameSpace)) {
            handleAppParameterMetrics(metricData,metricName);
        }
    }
    
    /**
     * Path metrics without a transaction only feed the APM data log, as an INSTANCE record
     * carrying the path; nothing is queued for the raw tables.
     */
    private void handlePathMetrics(String metricName,String metricNameSpace,List metricData,Map additionalMetrics,String path,Boolean isAsync){
        formatAPMData("",metricName,metricData,additionalMetrics,ResourceType.INSTANCE,path,isAsync);   
    }

    /**
     * The namespace is normalized and created like an ordinary transaction, then only written to
     * the APM data log as a path record; a skipped or dropped name returns without output.
     */
    private void handleTransactionPathMetrics(String metricName,String metricNameSpace,List metricData,Map additionalMetrics,String path,Boolean isAsync){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling transaction path level metric");
        // A background namespace names a background transaction.
        boolean isBgTxn = isBGTxnMetric(metricNameSpace,metricName);
        String transactionName = isBgTxn ? normalizeCheckAndCreateBGTransaction(metricNameSpace) : normalizeCheckAndCreateTransaction(metricNameSpace);
        if(transactionName == null) {
            return;
        }
        formatAPMData(transactionName,metricName,metricData,additionalMetrics,isBgTxn ? ResourceType.BG_TRANSACTION : ResourceType.TRANSACTION,path,isAsync);   
    }

    /**
     * Dispatches an empty-namespace metric by name: apdex, jvm, bckgrnd or db/... Additional
     * metrics are then handled at instance level with transaction id -1 for bckgrnd and 0
     * otherwise, using metricData.get(0) as the response time for the OTHERS component residual.
     */
    private void handleInstanceMetric(String metricName,String metricNameSpace,List metricData,Map additionalMetrics){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling instance level metric");

        if(metricName.equals("apdex")){
            // When the cached app collection time is set (above -1) and this batch ends earlier,
            // the cache is moved back to this batch's end time floored to the minute; long
            // division does the flooring, so 125000 ms gives 125000/60000 = 2, then 2*60*1000 =
            // 120000.
            long lastConfDCPersistanceForApp = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT",applicationId)));
            if(lastConfDCPersistanceForApp > -1 && context.getEndTime() < lastConfDCPersistanceForApp){
                    Long maxCt = (long)Math.floor(context.getEndTime() /(1000l*60) * 60 * 1000);
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT",applicationId),maxCt);
            }
            // Same rewind for the instance-level collection time key.
            long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT",instanceId)));
            if(lastConfDCPersistanceForInstance > -1 && context.getEndTime() < lastConfDCPersistanceForInstance){
                    Long maxCt = (long)Math.floor(context.getEndTime() /(1000l*60) * 60 * 1000);
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT",instanceId),maxCt);
            }
            // Apdex moves the archiving marks keyed by the application id, while jvm below keys
            // them by the actual user id.
            updateLastArchivingTime(applicationId,context.getEndTime());
            handleApdexMetric(instanceId,applicationId,ResourceType.INSTANCE,metricData,additionalMetrics);
        }else if(metricName.equals("jvm")){
            updateLastArchivingTime(InsightUtilApi.getActualUserId(),context.getEndTime());
            handleJvmMetric(instanceId,applicationId,ResourceType.INSTANCE,metricData);
        }else if(metricName.equals("bckgrnd")){
            // Instance-level background totals go through handleBGTxnMetric with an empty
            // namespace.
            handleBGTxnMetric(metricName,metricNameSpace,metricData,additionalMetrics);    
        }else if(isDBOperationMetric(metricNameSpace,metricName)){
            handleDBOperationMetric(instanceId,0l,applicationId,ResourceType.INSTANCE,metricName,metricNameSpace,metricData);
        }
        if(additionalMetrics != null && additionalMetrics.size()>0){
            long transactionId = metricName.equals("bckgrnd") ? -1 : 0;
            handleAdditionalMetrics(transactionId,ResourceType.INSTANCE,additionalMetrics,StringUtils.getAsLong(metricData.get(0)));
        }
    }

    /**
     * Resolves the transaction, records business transaction candidates, stores apdex or DB
     * operation data, then handles additional metrics; returns early when the name is skipped or
     * dropped.
     */
    private void handleWebTransactionMetric(String metricName,String metricNameSpace,List metricData,Map additionalMetrics){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling transaction level metric");
        String transactionName = normalizeCheckAndCreateTransaction(metricNameSpace);
        if(transactionName == null) {
            return;
        }
        // The name was just found or created by normalizeCheckAndCreateTransaction, so this lookup
        // yields its id; the JSON info comes from the preloaded map, with a database read as
        // fallback that is cached back as JSON for later entries.
        Long transactionId = StringUtils.getAsLong(allWebTxnsInfo.get(transactionName));
        String txnInfoStr = (String) allWebTxnInfoMap.get(transactionId.toString());
        TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoStr,TransactionInfo.class);
        if(txnInfo == null){
            txnInfo = APMInsightDBUtil.getTxnInfoById(transactionId.toString(), applicationId);
            if(txnInfo != null){
                allWebTxnInfoMap.put(transactionId.toString(), txnInfo.toJSONString());
            }
        }
        // A transaction counts as a business transaction candidate only when the agent reports
        // isBTxn true and its key transaction id is below 1.
        if(txnInfo != null && additionalMetrics != null && additionalMetrics.containsKey("isBTxn")){
            if(StringUtils.getAsBoolean(additionalMetrics.get("isBTxn")) && txnInfo.getKeyTransactionId()<1){
                businessTxnIds.add(transactionId);
            }
        }
        // handleApdexMetric pads or trims metricData in place before formatAPMData sees it, and
        // both read the warning and fatal log counts before handleAdditionalMetrics removes them
        // from the logmetric map.
        if (metricName.equals("apdex")){
            handleApdexMetric(transactionId,instanceId,ResourceType.TRANSACTION,metricData,additionalMetrics);
            formatAPMData(transactionName,metricName,metricData,additionalMetrics,ResourceType.TRANSACTION,null,null);
        } else if (isDBOperationMetric(metricNameSpace, metricName)) {
            handleDBOperationMetric(instanceId,transactionId,applicationId,ResourceType.TRANSACTION,metricName, metricNameSpace,metricData);
        }
        if(additionalMetrics != null && additionalMetrics.size()>0){
            // transaction_name is added to the map in place so the exception and error rows built
            // in handleAdditionalMetrics carry the name.
            additionalMetrics.put("transaction_name",transactionName);
            handleAdditionalMetrics(transactionId,ResourceType.TRANSACTION,additionalMetrics,StringUtils.getAsLong(metricData.get(0)));
        }
    }

    private String normalizeCheckAndCreateTransaction(String metricNameSpace) {
        String transactionName = handleAlphaNumeric(metricNameSpace, "(?<!^)(\\/)"+ skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
        transactionName = transactionName.substring("transaction/http/".length());
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
        if(StringUtils.isEmptyString(transactionName) || isEscapePresent(transactionName)) {
            return null;
        }
        transactionName = checkTransactionConfig(transactionName); 
        if(StringUtils.isEmptyString(transactionName)) {
            return null;
        }		
        // check txn exists
        Long transactionId = StringUtils.getAsLong(allWebTxnsInfo.get(transactionName));
        // An unknown name is created only if both the local flag and the cache length are under
        // the web transaction cap; the cache length is read fresh because it can differ from the
        // preloaded size.
        if(transactionId==-1l){
            if(this.iswebTxnsLimitExceeded) {
                addResourceToDroppedMap(ResourceType.TRANSACTION,transactionName);
                APMInsightLogger.getLogger().log(Level.FINE, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.",new Object[]{transactionName,applicationId});
                return null;
            }
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID",applicationId));
            if(size>=limit.getWebTxnLimit()){
                this.iswebTxnsLimitExceeded = true;
                addResourceToDroppedMap(ResourceType.TRANSACTION,transactionName);
                APMInsightLogger.getLogger().log(Level.FINE, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.",new Object[]{transactionName,applicationId});
                return null;
            }
            // The new id is stored as a string so the getAsLong lookups read it back for later
            // entries.
            transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.HTTP.name(),false);
            allWebTxnsInfo.put(transactionName,String.valueOf(transactionId));
        } else {
            // Known names refresh the key transaction's communication time through
            // updateLastCommunicationTime.
            updateLastCommunicationTime(transactionId,false);
        }
        return transactionName;
    }
    
    /**
     * Returns the id for the exception name, cut to 149 characters when over 150: the cached id if
     * known, a newly created id while under the cap, or null when the cap is reached. If anything
     * throws, the value held at that point is returned, -1 unless the lookup had already
     * succeeded.
     */
    private Long handleExceptionMetric(String exceptionName,String transactionName){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling Exception metric");
        Long exceptionId = -1l;
        try{
        	exceptionName = exceptionName.length()>150 ? exceptionName.substring(0, 149) : exceptionName;
            exceptionId = StringUtils.getAsLong(allExceptions.get(exceptionName));
            if(exceptionId != -1l) {
                return exceptionId;
            }
            if(!isExceptionsLimitExceeded){
                // The cache length check catches the cap even when the preloaded map was under it;
                // hitting it sets the flag so later names skip this read.
                Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",applicationId));
                if(size>=limit.getExcLimit()){
                    this.isExceptionsLimitExceeded = true;
                    addResourceToDroppedMap(ResourceType.EXCEPTION,exceptionName);
                    return null;
                }
                exceptionId = ApmInsightMOCreater.checkAndCreateException(applicationId, exceptionName, transactionName, instanceId, context.getEndTime());
                allExceptions.put(exceptionName, exceptionId.toString());
                return exceptionId;
            }
            addResourceToDroppedMap(ResourceType.EXCEPTION,exceptionName);
            return null;
        } catch(Exception e){
             APMInsightLogger.getLogger().log(Level.WARNING,"Exception Occured in HandleExceptionMetric"+e);
        }
        return exceptionId;
    }

    /**
     * Returns the background transaction's name, created if new, or null if the name is skipped
     * or dropped at the limit.
     */
    private String normalizeCheckAndCreateBGTransaction(String metricNameSpace) {
        String transactionName= handleAlphaNumeric(metricNameSpace, "(?<!^)(\\/)"+ skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
        transactionName = transactionName.substring("transaction/bckgrnd/".length());
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
        if(StringUtils.isEmptyString(transactionName) || isEscapePresent(transactionName)) {
            return null;
        }	
        transactionName = checkTransactionConfig(transactionName);
        if(StringUtils.isEmptyString(transactionName)) {
            return null;
        }
        // Unknown names are checked against the background cap, first by flag then by cache
        // length, and created as BGT; known ones refresh the key transaction's communication time
        // through the background info map.
        Long transactionId = StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
        if(transactionId == -1l) { //check limit
            if(this.isBGTxnsLimitExceeded) {
                addResourceToDroppedMap(ResourceType.BG_TRANSACTION,transactionName);
                return null;
            }
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID",applicationId));
            if(size>=limit.getBgTxnLimit()){
                this.isBGTxnsLimitExceeded = true;
                addResourceToDroppedMap(ResourceType.BG_TRANSACTION,transactionName);
                return null;
            }
            transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName,TransactionType.BGT.name(),false);
            allBGTxnsInfo.put(transactionName, transactionId.toString());
        } else {
            updateLastCommunicationTime(transactionId,true);
        }
        return transactionName;
    }

    /**
     * An empty namespace means the instance-level bckgrnd total: no transaction is resolved, the
     * id becomes 0 and the log record is typed INSTANCE. Otherwise the background transaction is
     * resolved and a dropped name returns early. Additional metrics are skipped for the empty
     * namespace because handleInstanceMetric handles them with id -1.
     */
    private void handleBGTxnMetric(String metricName,String metricNameSpace,List metricData,Map additionalMetrics){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling background transaction level metric");
        String transactionName = "";
        if(!metricNameSpace.isEmpty()){ 
            transactionName = normalizeCheckAndCreateBGTransaction(metricNameSpace);
            if(transactionName == null) {
                return;
            }
        }
        // check txn exists
        Long transactionId = StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
        if(isInstanceMetric(metricNameSpace,metricName) && metricName.equals("bckgrnd")){
            transactionId = 0l;
        }
        if (metricName.equals("bckgrnd")){
            formatAPMData(transactionName,metricName,metricData,additionalMetrics,metricNameSpace.isEmpty() ? ResourceType.INSTANCE : ResourceType.BG_TRANSACTION,null,null);
            // This is the only call to handleRTMetric and it passes BG_TRANSACTION, so these rows
            // go to the background time table even for the instance total, with resource id 0.
            handleRTMetric(transactionId,instanceId,ResourceType.BG_TRANSACTION,metricData,additionalMetrics);            
        }else if (isDBOperationMetric(metricNameSpace, metricName)) {
            handleDBOperationMetric(instanceId,transactionId,applicationId,ResourceType.BG_TRANSACTION,metricName, metricNameSpace,metricData);
        }
        if(additionalMetrics != null && additionalMetrics.size()>0 && !isInstanceMetric(metricNameSpace,metricName)){
            additionalMetrics.put("transaction_name",transactionName);
            handleAdditionalMetrics(transactionId,ResourceType.BG_TRANSACTION,additionalMetrics,StringUtils.getAsLong(metricData.get(0)));
        }
    }

    /**
     * Builds one JSON record for the APM data log from a transaction, background transaction or
     * instance metric when app logs are supported. Values are read by position: 0 total response
     * time, 1 min, 2 max, 3 request count, 4 apdex or error count, 5 to 7 satisfied, tolerating
     * and frustrated, 8 error request count. Any exception is logged and the record is dropped.
     */
    private void formatAPMData(String entityname,String metricName,List<Number> metricData,Map additionalMetrics,ResourceType resourceType,String path,Boolean isAsync){
        try {
            if (isAppLogsSupported && (resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.BG_TRANSACTION) || resourceType.equals(ResourceType.INSTANCE))) {
                JSONObject txnDetailsMap = new JSONObject();
                Long requestCount = 0l;
                Long errorReqCount = 0l;
                InstanceInfo insInfo = appInfo != null ? appInfo.getInstanceInfoById(instanceId) : null;
                
                if(insInfo != null && resourceType.equals(ResourceType.INSTANCE)) {
                	entityname = insInfo.getInstanceName();
                }
                // The average response time divides the total by the request count in long
                // arithmetic, so 900 over 3 requests gives 300; with no requests no average is
                // written.
                if(StringUtils.getAsLong(metricData.get(3)) > 0){
                    requestCount = StringUtils.getAsLong(metricData.get(3));
                }
                // The error request count is read from index 8 only when the list has more than
                // five values; totalReqCnt adds it to the request count and is the divisor for the
                // 4xx, 5xx and memory averages.
                if(metricData.size() > 5 && StringUtils.getAsLong(metricData.get(8)) > 0){
                    errorReqCount = StringUtils.getAsLong(metricData.get(8));
                }
                Long totalReqCnt = errorReqCount + requestCount;
                Long txnId = 0l;

                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid,monitorKey);
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,instanceId);
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,applicationId);
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityname,entityname);
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, context.getEndTime());
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS._zl_timestamp, context.getEndTime());
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.responsetime, metricData.get(0));
                if(requestCount > 0){
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgresponsetime, StringUtils.getAsLong(metricData.get(0)) / requestCount);
                }
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minresponsetime, metricData.get(1));
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxresponsetime, metricData.get(2));
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.requestcount, requestCount);
                // The instance background total is typed Instance_Background and uses index 4 for
                // both error count and apdex, with the application as parent.
                if(resourceType.equals(ResourceType.INSTANCE) && metricName.equals("bckgrnd")) {
                	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype,"Instance_Background");
                	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, metricData.get(4));
                	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid, instanceId);
                	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parententityid,applicationId);
                	Long apdex = metricData.get(4).longValue();
                	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.apdex,apdex);
                }else if(resourceType.equals(ResourceType.BG_TRANSACTION)) {
        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype,StringUtils.isEmptyString(path) ? "BG_TRANSACTION" : "TXN_PATH");
        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, metricData.get(4));
                    if(!StringUtils.isEmptyString(path)) {
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.path,path);
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.async,isAsync);
                    }

        			txnId = StringUtils.getAsLong(allBGTxnsInfo.get(entityname));
        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid,txnId);
        		}else if(resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.INSTANCE)) {
                    if(!StringUtils.isEmptyString(path)) {
        				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype,resourceType.equals(ResourceType.TRANSACTION) ? "TXN_PATH" : "PATH");
        				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.path,path);
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.async,isAsync);
        				String[] apps = path.split(";");
        				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parentapp,apps[apps.length-1]);
                    }else {
        				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype,resourceType.equals(ResourceType.TRANSACTION) ? "TRANSACTIONS" : resourceType.getDisplayName());
                    }
        			Long entityid = resourceType.equals(ResourceType.TRANSACTION) ?  StringUtils.getAsLong(allWebTxnsInfo.get(entityname)) : instanceId;
        			txnId = resourceType.equals(ResourceType.TRANSACTION) ? entityid : txnId;
        			Long apdex = metricData.get(4).longValue();
        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid, entityid);
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parententityid,resourceType.equals(ResourceType.INSTANCE) ? applicationId : "");
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.apdex,apdex);
        			if(metricData.size() > 5){
	        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.satisfied, metricData.get(5));
	        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.tolerating, metricData.get(6));
	        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.frustrated, metricData.get(7));
	        			txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, errorReqCount);
        			}
        		}
                
                // Key metric status comes from the cached transaction-to-key-transaction map; the
                // database is queried for this transaction only when that map is absent. A hit
                // sets iskeymetrics true and resourceid from the cached value or the first query
                // result.
                if(resourceType.equals(ResourceType.BG_TRANSACTION) || resourceType.equals(ResourceType.TRANSACTION)){
                    String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
                    Map<String,String> txnIdMap = APMInsightCacheAPI.getMap(cacheKey);
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.groupids, txnIdVsGroupIds.get(String.valueOf(txnId)));
                    String query="";
                    String queryKey = "";
                    List result =new ArrayList();
                    if(txnIdMap == null){
                        queryKey = "get.transaction.iskeymetrics";
                        Object[] params = {txnId};
                        query = SQLQueryAPI.getSQLString(queryKey,params);
                        result = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                    }
                    if((txnIdMap != null && txnIdMap.get(txnId.toString()) != null) || (result!=null && result.size()>0)){
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.iskeymetrics, Boolean.TRUE);
                        if(txnIdMap!=null){
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.resourceid,StringUtils.getAsLong(txnIdMap.get(txnId.toString())));
                        }else{
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.resourceid,StringUtils.getAsLong(result.get(0)));
                        }
                    }else{
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.iskeymetrics, Boolean.FALSE);
                    }
                }

        		// The additional fields are optional; bytes_in and bytes_out are written only when
        		// they hold exactly four values, read as total, min, max and count.
        		if(additionalMetrics != null && additionalMetrics.size()>0){
                    List<Object> bytes_out = additionalMetrics.containsKey("bytes_out") ? (ArrayList<Object>) additionalMetrics.get("bytes_out") : new ArrayList<>();
                    List<Object> bytes_in = additionalMetrics.containsKey("bytes_in") ? (ArrayList<Object>) additionalMetrics.get("bytes_in") : new ArrayList<>();
	        		txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.cputime, additionalMetrics.get("cputime"));
                    Map<String, Long> httpcode = (Map<String, Long>)additionalMetrics.get("httpcode");
                    if(httpcode != null && httpcode.size()>0){
                        long fivexxcount=0l;
                        long fourxxcount=0l;
                        // Status keys are grouped by their first digit: for {'404':2, '500':1,
                        // '503':3} fourxxcount is 2 and fivexxcount is 4; other codes are not
                        // counted here.
                        for (String key:httpcode.keySet()) {
                            if (key.startsWith("5") || key.startsWith("4")) {
                                fivexxcount = key.startsWith("5") ? fivexxcount + httpcode.get(key) : fivexxcount;
                                fourxxcount = key.startsWith("4") ? fourxxcount + httpcode.get(key) : fourxxcount;
                            }
                        }
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fivexxcount, fivexxcount);
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fourxxcount, fourxxcount);
                        if(totalReqCnt > 0){
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgfivexxcount, fivexxcount/totalReqCnt);
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgfourxxcount, fourxxcount/totalReqCnt);
                        }
                    }
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorresponsetime, additionalMetrics.get("error_rt"));
                    if(errorReqCount > 0){
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgerrorresponsetime, StringUtils.getAsLong(additionalMetrics.get("error_rt")) / errorReqCount);
                    }
                    if(additionalMetrics.containsKey("logmetric")){
                        Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
                        if(exceptionMetrics != null){
                            Long warning = StringUtils.getAsLong(exceptionMetrics.get("warning"),0l);
                            Long fatal = StringUtils.getAsLong(exceptionMetrics.get("fatal"),0l);
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.warning, warning);
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fatal, fatal);
                            txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount, (warning + fatal));
                        }
                    }

                    if(bytes_in.size() == 4){
                        Long bytesInCount = StringUtils.getAsLong(bytes_in.get(3),0l);
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesin, bytes_in.get(0));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minbytesin, bytes_in.get(1));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxbytesin, bytes_in.get(2));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesincount, bytes_in.get(3));
                        if(bytesInCount > 0){
        				    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgbytesin, StringUtils.getAsLong(bytes_in.get(0),0l) / bytesInCount);
                        }
                    }
                    if(bytes_out.size() == 4){
                        Long bytesOutCount = StringUtils.getAsLong(bytes_out.get(3),0l);
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesout, bytes_out.get(0));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minbytesout, bytes_out.get(1));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxbytesout, bytes_out.get(2));
                        txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesoutcount, bytes_out.get(3));
                        if(bytesOutCount > 0){
        				    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgbytesout, StringUtils.getAsLong(bytes_out.get(0),0l) / bytesOutCount);
                        }
                    }
                    if(additionalMetrics.containsKey("memalloc")){
        	        	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated, StringUtils.getAsLong(additionalMetrics.get("memalloc")));                        
        	        	if(totalReqCnt > 0){
        	        		txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.avgmemoryallocated,StringUtils.getAsLong(additionalMetrics.get("memalloc"),0l) / totalReqCnt);
        	        	}
                    }
                }
                // Names come from ApplicationInfo when present, with serverid -1 when the instance
                // is unknown; for serverless apps the instance name is the function name, or the
                // app logic name when no function matches instanceId.
                String instanceName = "";
                if (appInfo != null) {
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname, appInfo.getApplicationName());
                    if (insInfo != null) {
                        instanceName = insInfo.getInstanceName();
                    }
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
                    Long serverid = insInfo != null ? insInfo.getServerId() : -1l;
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.serverid, serverid);

                } else if (serverlessAppInfo != null) {
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,serverlessAppInfo.getApplicationName());
                    instanceName = (serverlessAppInfo.getFunctionInfoById(instanceId) != null) ? serverlessAppInfo.getFunctionInfoById(instanceId).getFunctionName() : (serverlessAppInfo.getAppLogicInfoById(instanceId).getAppName());
                    txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
                }
	        	// The size is computed before monGroupIds is added, so it does not include that
	        	// field.
	        	txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,APMInsightLogsAPI.calculateSize(txnDetailsMap));
                txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247mongroupids,this.monGroupIds);
	        	apmDataList.add(txnDetailsMap);
        	}
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.WARNING,"Exception while pushing "+resourceType.getDisplayName()+"data to APM DATA logs",e);
        }
    }
    
    /**
     * Processes the optional components, logmetric and httpcode parts of one metric for a
     * transaction or instance. Components with isExt 1 are external and keyed by name, encrypted
     * host and port; isExt 0 are mandatory internal components keyed as 'name-:-1'; any other
     * value only adds to the counts folded into the OTHERS component.
     */
    private void handleAdditionalMetrics(long transactionId,ResourceType rType,Map additionalMetrics,Long txnRespTime) {
        if(additionalMetrics.containsKey("components")) {
            Long internalCompCount=0l;
            Long internalCompFailedCount=0l;
            Long externalCompRespTime=0l;
            Long mandatoryInternalCompRespTime = 0l;
            Long txnErrorRt = 0l;
            List<Map> componentList = (List<Map>) additionalMetrics.get("components");
            // error_rt is cast straight to long, so when present it must be a Long.
            txnErrorRt = additionalMetrics.containsKey("error_rt") ? (long) additionalMetrics.get("error_rt") : 0l;
            if(componentList!=null && (!componentList.isEmpty())){
                boolean isComponentInfoUpdated = false;
                for(Map componentMap : componentList){
                    Number isExt = (Number)componentMap.get("isExt");
                    String compName = (String)componentMap.get("name");
                    Long compCt = (Long)componentMap.get("ct");
                    Long failedCompCt = (Long) (componentMap.containsKey("error") && componentMap.get("error")!=null ? componentMap.get("error") : 0l);
                    String mappedInstanceKey = (String) componentMap.get("instance_id");
                    Long mappedInstanceId = -1l;
                    if(!StringUtils.isEmptyString(mappedInstanceKey)){
                        if(agentKeyVsInsId.containsKey(mappedInstanceKey)){
                            mappedInstanceId = agentKeyVsInsId.get(mappedInstanceKey);
                        }else{
                            mappedInstanceId = InsightUtilApi.getInstanceIdFromMappedKey(mappedInstanceKey);
                            agentKeyVsInsId.put(mappedInstanceKey, mappedInstanceId);
                        }
                    }
                    // External host choice: HTTP CALL prefers the host name and falls back to the
                    // IP; other components prefer the IP. A loopback value is replaced by the
                    // instance host, and a failure there is logged and keeps the loopback value.
                    if(isExt.intValue()==1){
                        Long compRt = (Long)componentMap.get("rt");
                        String ip = (String)(componentMap.containsKey("ip") && componentMap.get("ip")!=null ? componentMap.get("ip") : "");
                        String hostName = (String)(componentMap.containsKey("host") && componentMap.get("host")!=null ? componentMap.get("host") : "");
                        Long port = (Long)(componentMap.containsKey("port") && componentMap.get("port")!=null ? componentMap.get("port") : -1l);
                        String host = "";
                        String rawHost = "";
                        if(compName.equals("HTTP CALL")) {
            				host = StringUtils.isEmptyString(hostName) ? ip : hostName;
                        } else {
            				host = StringUtils.isEmptyString(ip) ? hostName : ip; 
                        }
                        if(host.matches("localhost|127.0.0.1|0.0.0.0")) {
                            try {
                                host = instanceInfo.getHost();
                            } catch(Exception e) {
                                APMInsightLogger.getLogger().log(Level.SEVERE," Exception while getting instance host name from instance info {0} for Component - {1}",new Object[]{instanceId,host});
                            }
                        }
                        rawHost=host;
                        // The host is encrypted for the key, but the existence test also tries the
                        // raw host, so components stored under either form are found.
                        host = InsightUtilApi.getEncryptedValue(applicationId, host);
                        String key = compName+"-"+host+":"+port;
                        // Response time is only subtracted from the transaction time for
                        // components that exist or still fit under the cap; time of components
                        // about to be dropped stays in the OTHERS residual.
                        if( allComponentsInfo.containsKey(key) || allComponentsInfo.containsKey(key.replace(host, rawHost)) || (allComponentsInfo.size() < limit.getCompLimit()) ) {
                            externalCompRespTime+=compRt;
                        }
                        if(handleComponentMetrics(compName,isExt,host,port,transactionId,mappedInstanceId,rType,new Object[]{compRt,compCt,failedCompCt},rawHost)) {
                            isComponentInfoUpdated = true;
                        }
                    }else if(isExt.intValue()==0){
                        Long compRt = (Long)componentMap.get("rt");
                        String key = compName+"-:-1";
                        if( allComponentsInfo.containsKey(key) || (allComponentsInfo.size() < limit.getCompLimit()) ) {
                            mandatoryInternalCompRespTime+=compRt;
                        }
                        if(handleComponentMetrics(compName,isExt,"",-1l,transactionId,mappedInstanceId,rType,new Object[]{compRt,compCt,failedCompCt},"")) {
                            isComponentInfoUpdated = true;
                        }
                    }else{
                        internalCompCount+=compCt;
                        internalCompFailedCount+=failedCompCt;	
                    }					
                }
                // A meta change on any component invalidates the component cache keys for the
                // application once, after the loop.
                if(isComponentInfoUpdated) {
                    ResourceType.COMPONENT.removeRelevantCacheKeys(applicationId);
                }	
            }
            // OTHERS gets the time the listed components do not explain: with response time 500,
            // error_rt 100, external 250 and internal 150 it records 200 with count
            // internalCompCount + 1. Nothing is recorded when the components account for all of
            // it.
            if(txnRespTime+txnErrorRt > externalCompRespTime+mandatoryInternalCompRespTime){
                Long internalCompRt = txnRespTime+txnErrorRt -(externalCompRespTime+mandatoryInternalCompRespTime);
                handleComponentMetrics("OTHERS",0,"",-1l,transactionId,-1l,rType,new Object[]{internalCompRt,internalCompCount+1l,internalCompFailedCount},"");
            }
        }
        
        // warning and fatal are totals, not exception names, so they are removed before the
        // remaining keys are treated as exception names; this mutates the shared map, so the apdex
        // and log formatting must read them earlier.
        if(additionalMetrics.containsKey("logmetric")){
            Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
            if(exceptionMetrics != null){
            	exceptionMetrics.remove("warning");
            	exceptionMetrics.remove("fatal");
            	handleExceptionsMetric(transactionId,(additionalMetrics.containsKey("transaction_name") ? (String)additionalMetrics.get("transaction_name") : ""),rType,instanceId,exceptionMetrics);
            }
        }

        // httpcode keys are status codes, each written as an error row.
        if(additionalMetrics.containsKey("httpcode")){
            Map errorMetrics = (Map) additionalMetrics.get("httpcode");
            handleErrorsMetric(transactionId,(additionalMetrics.containsKey("transaction_name") ? (String)additionalMetrics.get("transaction_name") : ""),rType,instanceId,errorMetrics);
        }
    }

    /**
     * Resolves or creates the component keyed 'name-host:port' and queues one COMPONENTDETAILS row
     * laid out as [transactionId, instanceId, endTime, componentId, responseTime, count,
     * failedCount]. Returns true only when an existing component's external flag or mapped
     * instance differs from the report and its meta info was updated; keys with an apostrophe, and
     * components dropped at the cap, queue nothing.
     */
    private boolean handleComponentMetrics(String componentName,Number isExtComponent,String host,Long port,Long transactionId,Long mappedInsId,ResourceType rType,Object[] compData,String rawHost){
        Long compId = 0l;
        String key = componentName+"-"+host+":"+port;
        boolean isComponentInfoUpdated = false;
        if(isEscapePresent(key)) {
            return isComponentInfoUpdated;
        }
        // An existing entry's stored JSON gives its id; a differing external flag or mapped
        // instance id is written back through updateComponentMetaInfo.
        if(compId==0l && allComponentsInfo.containsKey(key)){ //check istxn ext
            String jsonString = (String) allComponentsInfo.get(key);
            ComponentInfo existingCompInfo = JSONConverter.getDataAsObject(jsonString,ComponentInfo.class);
            compId = existingCompInfo.getComponentId();
            boolean isExt = (isExtComponent.intValue()==0)?false:true;
            if(isExt != existingCompInfo.isExtComponent() || mappedInsId.longValue() != existingCompInfo.getMappedInstanceId()){//update the stored meta info when it differs from the reported one
                APMInsightUtil.updateComponentMetaInfo(compId,applicationId,isExtComponent,mappedInsId,false);
                isComponentInfoUpdated = true;
            }
        }
        // New components are created with the raw host, stored under the encrypted-host key, and
        // set isNewComponentAdded for the notify in run.
        if(compId == 0l) {
            if(isComponentsLimitExceeded) {
                addResourceToDroppedMap(ResourceType.COMPONENT,componentName);
                return isComponentInfoUpdated;
            }
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT",applicationId));
            if(size>=limit.getCompLimit()){
                this.isComponentsLimitExceeded = true;
                addResourceToDroppedMap(ResourceType.COMPONENT,componentName);
                return isComponentInfoUpdated;
            }
            ComponentInfo compInfo = ApmInsightMOCreater.checkAndCreateComponent(applicationId, componentName,isExtComponent,rawHost,port,instanceId,context.getEndTime());
            compId = compInfo.getComponentId();
            allComponentsInfo.put(key, compInfo.toJSONString());
            isNewComponentAdded = true;
        } 
        Object idAndTimeInfo[] = new Object[]{transactionId,instanceId,context.getEndTime(),compId};
        Object[] rtData = new Object[idAndTimeInfo.length + compData.length];
        System.arraycopy(idAndTimeInfo, 0, rtData, 0, idAndTimeInfo.length);
        System.arraycopy(compData, 0, rtData, idAndTimeInfo.length, compData.length);

        // processDataForComponentDataLake reads rtData by position, so this layout and that method
        // must change together.
        if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
            if(isAppLogsSupported) {
                String componentObject = (String) allComponentsInfo.get(key);
                ComponentInfo componentInfo = JSONConverter.getDataAsObject(componentObject,ComponentInfo.class);
                processDataForComponentDataLake(componentName,rtData,rawHost,port,componentInfo);
            }
        }
        addOrUpdateInsertQuery(APMDataTableType.COMPONENTDETAILS_DATA, rtData);
        return isComponentInfoUpdated;
    }
    
    /**
     * Builds an apdex row as [resourceId, parentId, endTime] followed by nine metric values: an
     * eight-value list gets a 0 appended and a ten-value list loses its tenth. With additional
     * metrics it then appends warning, fatal, cputime and error_rt, each 'DEFAULT' when missing,
     * then four bytes_out and four bytes_in values, zeros when missing. Rows with no requests and
     * no errors are not queued.
     */
    private void handleApdexMetric(long resourceId,long parentId,ResourceType rType, List metricData,Map additionalMetrics){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling apdex metric");
        Object[] idAndTimeInfo = new Object[]{resourceId,parentId,context.getEndTime()};
        if(metricData.size() == 8) { // pad with a zero value
            metricData.add(0);
        }
        if(metricData.size() == 10) { // drop the tenth value
            metricData.remove(9);
        }
        Object[] metricDataArray = metricData.toArray();
        Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        DataTableType dtType = rType.equals(ResourceType.INSTANCE)?APMDataTableType.INS_APDEX_DATA:APMDataTableType.WT_APDEX_DATA;
        if(additionalMetrics != null){
            Map logMetrics = (Map) additionalMetrics.get("logmetric");
            logMetrics = logMetrics != null ? logMetrics : new HashMap<>();
            Object defaultWarning = logMetrics.containsKey("warning") ? (Long) logMetrics.get("warning") : "DEFAULT";
            Object defaultFatal = logMetrics.containsKey("fatal") ? (Long) logMetrics.get("fatal") : "DEFAULT";
            Object cpu = additionalMetrics.containsKey("cputime") ? (Long) additionalMetrics.get("cputime") : "DEFAULT";
            Object errorRt = additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT";
            List<Object> bytes_out = (ArrayList<Object>)additionalMetrics.getOrDefault("bytes_out",new ArrayList<>(Arrays.asList(0,0,0,0)));
            List<Object> bytes_in = (ArrayList<Object>)additionalMetrics.getOrDefault("bytes_in",new ArrayList<>(Arrays.asList(0,0,0,0)));
            Object[] bytesData = Utils.mergeArrays(bytes_out.toArray(),bytes_in.toArray());
            rtData = Utils.mergeArrays(rtData, new Object[]{defaultWarning, defaultFatal,cpu,errorRt});
            if(bytesData.length > 0){
                rtData = Utils.mergeArrays(rtData, bytesData);
            }
        }
        // Instance apdex is logged here; web transaction apdex is logged by its caller after this
        // method has padded the list.
        if(rType.equals(ResourceType.INSTANCE)){
            formatAPMData("", "apdex", metricData, additionalMetrics, ResourceType.INSTANCE,null,null);
        }
        // hasRequestCount reads count and errorcount from the constructed map, so a row with 0 for
        // both is not queued.
        Map data = dtType.constructMap(DataType.RAW,applicationId,rtData,null);
        if(data != null && hasRequestCount(data)){
            addOrUpdateInsertQuery(dtType, data);
        }
    }

    /**
     * Returns the id for a parameter name and type, trying the keys 'name-type' and 'name - type'.
     * An unknown one is created as 'name - type' with type code 1 for sum, 2 for average and 0
     * otherwise, or -1 is returned when the cap is reached. A known id refreshes its monitor's
     * communication time.
     */
    private int handleAppParameter(String parameterName,String parameterType){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling App Parameter");
        int parameterId = -1;
        if(allAppParameters!=null){
            parameterId = StringUtils.getAsInteger(allAppParameters.get(parameterName+"-"+parameterType));
            parameterId = parameterId > 0 ? parameterId : StringUtils.getAsInteger(allAppParameters.get(parameterName+" - "+parameterType));
        }
        if(parameterId == -1){
            parameterId = StringUtils.getAsInteger(allAppParameters.get(parameterName+"-"+parameterType));
            parameterId = parameterId > 0 ? parameterId : StringUtils.getAsInteger(allAppParameters.get(parameterName+" - "+parameterType));
            if(parameterId==-1 && allAppParameters!=null){
                if(isAppParametersLimitExceeded) {
                    addResourceToDroppedMap(ResourceType.APPPARAM,parameterName+" - "+parameterType);
                    return -1;
                }
                Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID",applicationId));
                if(size>=limit.getAppParamLimit()){
                    this.isAppParametersLimitExceeded = true;
                    addResourceToDroppedMap(ResourceType.APPPARAM,parameterName+" - "+parameterType);
                    return -1;
                }
                int type = 0;
                if(parameterType.equals("sum")){
                    type=1;
                }else if(parameterType.equals("average")){
                    type=2;
                }
                parameterId = ApmInsightMOCreater.checkAndCreateAppParameter(parameterName+" - "+parameterType,type,applicationId);
            }
        } else {
            updateAppParamLastCommunicationTime(parameterId);
        }
        return parameterId;
    }

    /**
     * metricData.get(0) maps parameter names to values: a single number for sum, or a four-item
     * list for average. Each accepted parameter yields [instanceId, endTime, parameterId] plus
     * four values that the log formatter reads as total, min, max and value count; for sum the
     * first three are 0 and the value fills the last slot.
     */
    private void handleAppParameterMetrics(List metricData,String parameterType) {
        List<Object[]> appParamsData = new ArrayList<>();
        APMInsightLogger.getLogger().log(Level.FINE,"Handling App Parameter Metrics");
        Map appParams = (Map) metricData.get(0);
        DataTableType dtType = APMDataTableType.INS_PARAM_DATA;
        if("sum".equals(parameterType)){
            for(Object paramKey :  appParams.keySet()){
                if(isEscapePresent(paramKey+"-"+parameterType)) {
                    continue;
                }
                int parameterId = StringUtils.getAsInteger(handleAppParameter((String)paramKey,parameterType));
                if(parameterId <= 0) {
                    continue;
                }
                Object[] paramInfo = new Object[]{instanceId,context.getEndTime(),parameterId,0,0,0,appParams.get(paramKey)};
                // A copy with the parameter name at index 7 is kept for the APM data log, while
                // the raw row passed to constructMap has no name.
                Object[] paramInfoWithName = new Object[paramInfo.length+1];
                System.arraycopy(paramInfo, 0, paramInfoWithName, 0,paramInfo.length);
                paramInfoWithName[paramInfo.length] = paramKey;
                appParamsData.add(paramInfoWithName);
                Map data = dtType.constructMap(DataType.RAW,applicationId,paramInfo,null);               
                addOrUpdateInsertQuery(dtType, data);
                if(isZohoCorpUser) {
                    processDataForAppParamDataLake(paramKey,data);
                }
            }
        }else if("average".equals(parameterType)){
            for(Object paramKey :  appParams.keySet()){
                if(isEscapePresent(paramKey+"-"+parameterType)) {
                    continue;
                }
                int parameterId = StringUtils.getAsInteger(handleAppParameter((String)paramKey,parameterType));
                if(parameterId <= 0) {
                    continue;
                }
                List paramList =(List) appParams.get(paramKey);
                Object[] paramInfo = new Object[]{instanceId,context.getEndTime(),parameterId,paramList.get(0),paramList.get(1),paramList.get(2),paramList.get(3)};
                Object[] paramInfoWithName = new Object[paramInfo.length+1];
                System.arraycopy(paramInfo, 0, paramInfoWithName, 0,paramInfo.length);
                paramInfoWithName[paramInfo.length] = paramKey;
                appParamsData.add(paramInfoWithName);
                Map data = dtType.constructMap(DataType.RAW,applicationId,paramInfo,null);
                addOrUpdateInsertQuery(dtType, data);
                if(isZohoCorpUser) {
                    processDataForAppParamDataLake(paramKey,data);
                }
            }
        }
        if(appParamsData.size()>0) { 
            processDataForAppParamAPMDataLogs(appParamsData);
        }
    }


    /**
     * Turns one constructed app parameter row into a data-lake payload with Total, Min, Max and a
     * count metric, reading count as a Double or Long and 0 otherwise. Tag building stops silently
     * at the first failure, for example when instanceInfo is null, so a payload can carry only
     * some tags.
     */
    @SuppressWarnings("unchecked")
    private void processDataForAppParamDataLake(Object paramKey,Map data) {

        int count = 0;
        if(data.get("count") != null) {
            if(data.get("count") instanceof Double) {
                count = ((Double) data.get("count")).intValue();
            } else if(data.get("count") instanceof Long){
                count = ((Long) data.get("count")).intValue();
            }
        }

        List<DataLakeNumericData> numericData = new ArrayList<>();
        numericData.add(new DataLakeNumericData("Total",count,data.get("total")!=null?Double.parseDouble(data.get("total").toString()):0));
        numericData.add(new DataLakeNumericData("Min",1,data.get("minvalue")!=null?Double.parseDouble(data.get("minvalue").toString()):0));
        numericData.add(new DataLakeNumericData("Max",1,data.get("maxvalue")!=null?Double.parseDouble(data.get("maxvalue").toString()):0));
        numericData.add(new DataLakeNumericData("AppParam Count",1,count));

        Map<String, String> tagsMap = new HashMap<>();
        try {
            tagsMap.put("Application ID",String.valueOf(applicationId));
            tagsMap.put("Instance ID",String.valueOf(instanceId));
            tagsMap.put("Application Name",instanceInfo.getApplicationName()+"("+instanceInfo.getiType()+")");
            tagsMap.put("Instance Name",instanceInfo.getInstanceName()+"("+instanceInfo.getiType()+")");
            tagsMap.put("App Param",paramKey.toString());
            tagsMap.put("App Param ID",data.get("paramid").toString());
        }catch(Exception e) {} 

        appParamPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(),tagsMap));
    }

    /**
     * Turns one component row into a data-lake payload: the response time at index 4 fills every
     * percentile of a histogram whose count is index 5, and index 6 is the failed count. Tags add
     * the mapped instance and its application when the component has one, and names from
     * ApplicationInfo when present.
     */
    @SuppressWarnings("unchecked")
    private void processDataForComponentDataLake(String componentName,Object[] rtData,String host,Long port,ComponentInfo componentInfo) {
        List<DataLakeNumericData> numericData = new ArrayList<>();

        double responseTime = Double.parseDouble(String.valueOf(rtData[4]));
        double totalComponentCount = Double.parseDouble(String.valueOf(rtData[5]));
        DataLakeHistogramNumericData responseTimeHistogramData = new DataLakeHistogramNumericData.DataLakeHistogramNumericDataBuilder("Response Time",Double.valueOf(totalComponentCount).intValue(),responseTime).setP0(responseTime).setP50(responseTime).setP95(responseTime).setP99(responseTime).setP100(responseTime).build();

        numericData.add(responseTimeHistogramData);
        numericData.add(new DataLakeNumericData("Component Count",1,totalComponentCount));
        numericData.add(new DataLakeNumericData("Failed Count",1,Double.parseDouble(String.valueOf(rtData[6]))));

        String instanceIdStr = String.valueOf(rtData[1]);

        Map<String, String> tagsMap = new HashMap<String, String>();
        tagsMap.put("Transaction ID",String.valueOf(rtData[0]));
        tagsMap.put("Instance ID",instanceIdStr);
        tagsMap.put("Component Id",String.valueOf(rtData[3]));
        tagsMap.put("Application Id",String.valueOf(applicationId));
        tagsMap.put("Component Name",componentName);
        tagsMap.put("Monitor Group Id", this.groupIdsCSV);
        
        if(componentInfo.getMappedInstanceId() > 0){
            long appIdForInsId = 0;
            try {
                appIdForInsId = APMInsightDBUtil.getAppIdForInsId(componentInfo.getMappedInstanceId());
                tagsMap.put("Mapped Instance Id",String.valueOf(componentInfo.getMappedInstanceId()));
                tagsMap.put("Mapped Application Id",String.valueOf(appIdForInsId));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING,"Exception while fetching applicationId for instanceId {0}",new Object[]{componentInfo.getMappedInstanceId()});
            }
        }
        if(appInfo != null) {
            tagsMap.put("Application Name",appInfo.getApplicationName()+" ("+appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getiType()+")");
            tagsMap.put("Instance Name",appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getInstanceName());
        }
        tagsMap.put("Host Name",host+(port>-1 ? (":"+port) : ""));

        componentPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(),tagsMap));
    }

    /**
     * Queues one ERRORS_RAW row [exceptionId, transactionId, instanceId, endTime, count] per
     * exception name with a positive id; names with an apostrophe or without an id are skipped.
     * For the log push each row is extended with 0, the exception name and the transaction name,
     * and instance-level rows are not pushed.
     */
    private void handleExceptionsMetric(long transactionId,String transactionName,ResourceType rType,long instanceId,Map exceptionMetric){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling exception metric");
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        List<Object[]> exceptionDataList = new ArrayList<>();
        for(Object exceptionName : exceptionMetric.keySet()){
            String excName = (String)exceptionName;
            if(isEscapePresent(excName)) {
                continue;
            }
            long exceptionId = StringUtils.getAsLong(handleExceptionMetric(excName,transactionName));
            if(exceptionId <= 0) {
                continue;
            }
            Object count = exceptionMetric.get(exceptionName);
            Object[] excData = new Object[]{exceptionId,transactionId,instanceId,context.getEndTime(),count};
            Map data = dtType.constructMap(DataType.RAW,applicationId,excData,null);
            addOrUpdateInsertQuery(dtType, data);
            Object[] exceptionData = new Object[excData.length+3];
            System.arraycopy(excData,0,exceptionData,0,excData.length);
            exceptionData[excData.length] = 0;
            exceptionData[excData.length+1] = excName;
            exceptionData[excData.length+2] = transactionName;
            exceptionDataList.add(exceptionData);
        }
		if(isAppLogsSupported && (!rType.equals(ResourceType.INSTANCE))){
            exceptionDataForLogs.addAll(exceptionDataList);
        }
    }

    /**
     * HTTP error codes go to the same ERRORS_RAW table as exceptions, with the code in the id slot
     * and a trailing 1 after the count; the log copy appends the code and the transaction name.
     * Instance-level rows are not pushed to logs.
     */
    private void handleErrorsMetric(long transactionId,String transactionName,ResourceType rType,long instanceId,Map errorMetric){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling exception metric");
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        List<Object[]> errorDataList = new ArrayList<>();
        for(Object errorCode : errorMetric.keySet()){
            if(isEscapePresent(""+errorCode)) {
                continue;
            }
            Object count = errorMetric.get(errorCode);
            Object[] excData = new Object[]{errorCode,transactionId,instanceId,context.getEndTime(),count,1};
            Map data = dtType.constructMap(DataType.RAW,applicationId,excData,null);
            addOrUpdateInsertQuery(dtType, data);
            Object[] errorsData = new Object[excData.length+2];
            System.arraycopy(excData,0,errorsData,0,excData.length);
            errorsData[excData.length] = errorCode;
            errorsData[excData.length+1] = transactionName;
            errorDataList.add(errorsData);
        }
		if(isAppLogsSupported && (!rType.equals(ResourceType.INSTANCE))){
            exceptionDataForLogs.addAll(errorDataList);
        }
    }
    
    /**
     * The jvm value is a map with meta and raw lists and gc, mp and dt JSON objects; all go
     * straight to DataProcessorAPI.insertJvmData with the actual user id, outside the batched
     * inserts.
     */
    private void handleJvmMetric(long resourceId,long parentId,ResourceType rType,List metricData){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling jvm metric");
        Map jvmMetric = (Map)metricData.get(0);
        List jvmMetaInfoList = (List)jvmMetric.get("meta");
        Object[] jvmMetaData = jvmMetaInfoList.toArray();
        List jvmRawDataList = (List)jvmMetric.get("raw");
        Object[] jvmRawData = jvmRawDataList.toArray();
        JSONObject garbageCollectorInfo = (JSONObject) jvmMetric.get("gc");
        JSONObject memoryPoolInfo = (JSONObject) jvmMetric.get("mp");
        JSONObject deadlockThreadsInfo = (JSONObject) jvmMetric.get("dt");
        Object[] idAndTimeInfo = new Object[]{resourceId,parentId,context.getEndTime()};
        DataProcessorAPI.insertJvmData(jvmRawData, jvmMetaData, garbageCollectorInfo, memoryPoolInfo, deadlockThreadsInfo, idAndTimeInfo,InsightUtilApi.getActualUserId());
    }

    /**
     * Background response time row: [resourceId, parentId, endTime] plus the values, padded from
     * four to five with a 0; cputime and error_rt go in a partial map, as 'DEFAULT' when absent.
     */
    private void handleRTMetric(long resourceId,long parentId,ResourceType rType,List metricData,Map additionalMetrics){
        APMInsightLogger.getLogger().log(Level.FINE,"Handling response time metric");
        Map partial = null;
        Object[] idAndTimeInfo = new Object[]{resourceId,parentId,context.getEndTime()};
        if(metricData.size()==4){// pad with a zero value
            metricData.add(0);
        }
        Object[] metricDataArray = metricData.toArray();
        Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        DataTableType dtType = rType.equals(ResourceType.INSTANCE)?APMDataTableType.INS_APDEX_DATA:APMDataTableType.BGT_TIME_DATA;
        if(additionalMetrics != null){
            partial = new HashMap<>();
            partial.put(RawTableSchema.Column.cputime.name(),additionalMetrics.containsKey("cputime") ? additionalMetrics.get("cputime") : "DEFAULT");
            partial.put(RawTableSchema.Column.errorresponsetime.name(),additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT");
        }
        Map data = dtType.constructMap(DataType.RAW,applicationId,rtData,partial);
        addOrUpdateInsertQuery(dtType, data);
    }
    
    /**
     * Handles a 'db/<operation>/<table>' metric. The operation is cut to 24 characters when over
     * 25 and the table to 64 when over 65; table suffixes after '_' that contain digits become
     * '*', so 'orders_42' becomes 'orders_*'. Operation 'all' uses id 0 without lookup, a table of
     * 'all' goes to the instance DB table, and every queued row is also sent to the APM data log.
     */
    private void handleDBOperationMetric(long parentId,long transactionId,long applicationId,ResourceType rType,String metricName,String metricNameSpace,List metricData){
    	        	
        APMInsightLogger.getLogger().log(Level.FINE,"Handling dboperation metric");
        DataTableType dtType = APMDataTableType.DBO_TIME_DATA;
        
        String[] dbOperationInfo = getDBOperationInfo(metricName);
        
        String operationName = (dbOperationInfo[0].length() > 25) ? dbOperationInfo[0].substring(0,24) : dbOperationInfo[0];
        String actualTableName = dbOperationInfo[1].length() > 65 ? dbOperationInfo[1].substring(0,64) :dbOperationInfo[1];
        String tableName = handleAlphaNumeric(actualTableName, "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))");

        if (isEscapePresent(tableName) || StringUtils.isEmptyString(tableName) || StringUtils.isEmptyString(operationName)) {
            return;
        }
        try {
            // The allow-list applies when the parsed service version is not -1.0 and below 1.5, or
            // for Java instances; the upper-cased operation must match one listed name as a whole
            // string. A failure in this check is logged and the metric is kept.
            String allowedDbOperations = "ALL|SELECT|CREATE|DELETE|UPDATE|INSERT|ALTER|DROP|CALL|EXECUTE|FIND|INSERTONE|INSERTMANY|DELETEONE|DELETEMANY|UPDATEONE|UPDATEMANY|REPLACEONE|COUNTDOCUMENTS|DISTINCT|REMOVE";
			Double currVersion = StringUtils.getAsDouble(StringUtils.extractBaseVersion(InsightUtilApi.getServiceCurrentVersion()));
			if((currVersion!=-1.0 && currVersion < 1.5) || isJavaInstance){ 	// only the allowed operations are kept for older service versions and Java instances
				if(!(operationName.toUpperCase().matches("" + allowedDbOperations + ""))) {
					return;
		    	}
        	}
        } catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"An exception occurred while verifying whether the instance belongs to the PHP agent",e);
        }
        Long operationId = 0l;
        Object idAndTimeInfo[] = null;
        if (!operationName.equals("all")) {
            // The lookup tries the normalized table first, then the raw one; a new operation is
            // created with the normalized or raw table according to the normalization config, but
            // is cached under the normalized key.
            operationId = StringUtils.getAsLong(allDBOperationInfo.get(operationName + "/" + tableName));
            if (operationId == -1) {
                operationId = StringUtils.getAsLong(allDBOperationInfo.get(operationName + "/" + actualTableName));
            }
            if (operationId == -1){
                if(isDBOperationLimitExceeded) {
                    addResourceToDroppedMap(ResourceType.DBOPERATION,operationName+"/"+tableName);
                    return;
                }
                Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID",applicationId));
                if(size>=limit.getDbOpnsLimit()){
                    this.isDBOperationLimitExceeded = true;
                    addResourceToDroppedMap(ResourceType.DBOPERATION,operationName+"/"+tableName);
                    return;
                }
                if (operationId == null || operationId == -1l || operationId == 0l) {
                    operationId = ApmInsightMOCreater.checkAndCreateDBOperation(applicationId, operationName, ((isDBOperationNormalizationEnabled) ? tableName : actualTableName));
                    allDBOperationInfo.put(operationName + "/" + tableName,operationId);
                }
            }
        }
        // The two layouts differ: a table of 'all' gives [parentId, applicationId, operationId,
        // endTime], others give [operationId, parentId, transactionId, endTime];
        // formatDataBaseData reads indices 0 and 2 as entity and parent ids for both.
        if (tableName.equals("all")) {
            dtType = APMDataTableType.INS_DB_TIME_DATA;
            idAndTimeInfo = new Object[]{parentId,applicationId,operationId,context.getEndTime()};
        } else {
            idAndTimeInfo = new Object[]{operationId,parentId,transactionId,context.getEndTime()};
        }
        // Four values get a 0 appended so the row holds five values after the ids, which
        // formatDataBaseData reads at indices 4 to 8.
        if (metricData.size() == 4) {
            metricData.add(0);
        }
        Object metricDataArray[] = metricData.toArray();
        Object dbTimeData[] = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        addOrUpdateInsertQuery(dtType, dbTimeData);
        formatDataBaseData(dbTimeData, (operationName+"-"+tableName),metricNameSpace);
    }

    /**
     * A namespace equal to this literal is treated as overflow and only logged by
     * processMetricData.
     */
    private boolean isOverflowMetric(String nameSpace, String metricName) {
        return nameSpace.equals("0verf10w");
    }
    
    /**
     * Only the namespace decides: an empty one makes the metric instance level.
     */
    private boolean isInstanceMetric(String nameSpace, String name){
        return StringUtils.isEmptyString(nameSpace);
    }
    
    private boolean isWebTransactionMetric(String nameSpace, String name){
        return (nameSpace.startsWith("transaction/http/"));
    }
    
    private boolean isBGTxnMetric(String nameSpace, String name){
        return (nameSpace.startsWith("transaction/bckgrnd/"));
    }
    
    private boolean isDBOperationMetric(String nameSpace, String name){
        return (name.startsWith("db/"));
    }

    /**
     * The path tests come first in processMetricData, so a non-empty path decides between
     * transaction path and instance path handling whatever the namespace prefix.
     */
    private boolean isTransactionPathMetrics(String nameSpace, String name, String path){
        return (!StringUtils.isEmptyString(nameSpace) && !StringUtils.isEmptyString(path));
    }
    private boolean isPathMetrics(String nameSpace, String name, String path){
        return (StringUtils.isEmptyString(nameSpace) && !StringUtils.isEmptyString(path));
    }
    
    /**
     * Strips 'db/' and splits on '/', so 'db/select/users' gives ['select', 'users'].
     */
    private String[] getDBOperationInfo(String metricName) {
        String chippedName = metricName.substring("db/".length());
        return chippedName.split("/");
    }
    
    /**
     * Replaces each regex match with its first group followed by '*', keeping the separator;
     * callers pass patterns whose group 1 is the leading '/' or '_'.
     */
    private String handleAlphaNumeric(String name, String regex) {
        return name.replaceAll(regex, "$1*");
    }
    
    /**
     * Names containing a single quote are skipped by every caller before any lookup or insert.
     */
    private boolean isEscapePresent(String inputStr){
        return inputStr.contains("'");
    }
    
    public boolean isAppParameter(String nameSpace) {
        return nameSpace.startsWith("appparam");
    }

    /**
     * True when count plus errorcount in the constructed row is above zero.
     */
    private boolean hasRequestCount(Map data){
        long count = StringUtils.getAsLong(data.get(RawTableSchema.Column.count.name()));
        long errorCount = StringUtils.getAsLong(data.get(RawTableSchema.Column.errorcount.name()));
        return (count+errorCount)>0;
    }

    /**
     * Appends one row to the batched insert for the table's query name. Index 0 holds the row
     * count; when it is a multiple of INSERT_QUERY_MAXIMUM_ROW_COUNT a new empty statement is
     * started, otherwise the row is appended to the last one as ', ' plus the valuesonly form.
     * With a maximum of 3, rows 1 to 3 share one statement and row 4 starts another. Map rows use
     * named SQL; array rows get the current partition table name prepended.
     */
    private void addOrUpdateInsertQuery(DataTableType dtType,Object metricData) {
        String queryName = dtType.getInsertQueryName();
        try {
            if (metricData == null) {
                return;
            }
            if(!insertQueries.containsKey(queryName)){
                insertQueries.put(queryName, new ArrayList<>() );
                insertQueries.get(queryName).add(0);// this is value count
            }

            String finalQuery = "";
            // 0 modulo the maximum is 0, so the first row for a query name also starts a
            // statement.
            if(StringUtils.getAsInteger(insertQueries.get(queryName).get(0)) % APMTransactionGroupDataAggregator.INSERT_QUERY_MAXIMUM_ROW_COUNT !=0 ){
                finalQuery = (insertQueries.get(queryName).get(insertQueries.get(queryName).size()-1)).toString();
            }else{
                insertQueries.get(queryName).add("");
            }
            
            if (metricData instanceof Map) {
                Map metricMap = (Map) metricData;
                if(StringUtils.isEmptyString(finalQuery)){
                    finalQuery = SQLQueryAPI.getSQLString(queryName, metricMap);
                } else {
                    finalQuery += ", " + SQLQueryAPI.getSQLString(queryName+".valuesonly", metricMap);
                }
            } else if (metricData instanceof Object[]) {
                Object[] metricArray = (Object[]) metricData;
                if(StringUtils.isEmptyString(finalQuery)){
                    Object[] data = new Object[metricArray.length + 1];
                    String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
                    String tableName = DefaultPartitionHandler.getCurrentPartitionTable(dtType, DataType.RAW, applicationId);
                    // Without a partition table the empty statement just added is removed and the
                    // count stays unchanged, so the next row starts a statement again.
                    if (tableName == null) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for lookup" + lookupInfo);
                        insertQueries.get(queryName).remove(insertQueries.get(queryName).size()-1);
                        return;
                    }
                    data[0] = tableName;
                    System.arraycopy(metricArray, 0, data, 1, metricArray.length);
                    finalQuery = SQLQueryAPI.getSQLString(queryName, data);
                } else {
                    finalQuery += ", " + SQLQueryAPI.getSQLString(queryName+".valuesonly", metricArray);
                }
            }
            // Only a non-empty statement is stored and counted.
            if(!StringUtils.isEmptyString(finalQuery)){
                insertQueries.get(queryName).set(insertQueries.get(queryName).size()-1, finalQuery);
                int count = StringUtils.getAsInteger(insertQueries.get(queryName).get(0));
                insertQueries.get(queryName).set(0,++count);// this is value count
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while inserting metric data for the query name " + queryName + " with the data " + String.valueOf(metricData), ex);
        }
    }
    
    /**
     * Replaces null lookup maps with empty concurrent maps so the size checks and gets in the
     * constructor and handlers work for applications with no stored entities.
     */
    private void checkNull(){
        allWebTxnsInfo = allWebTxnsInfo != null ? allWebTxnsInfo : new ConcurrentHashMap<>();
        allBGTxnsInfo = allBGTxnsInfo != null ? allBGTxnsInfo : new ConcurrentHashMap<>();
        allDBOperationInfo = allDBOperationInfo != null ? allDBOperationInfo : new ConcurrentHashMap<>();
        allComponentsInfo = allComponentsInfo != null ? allComponentsInfo : new ConcurrentHashMap<>();
        allExceptions = allExceptions != null ? allExceptions : new ConcurrentHashMap<>();
        allAppParameters = allAppParameters != null ? allAppParameters : new ConcurrentHashMap<>();
    }
    
    /**
     * Lowers the hourly and daily last-collection marks to communicationTime when it is earlier: a
     * batch ending at 1000 moves a mark of 5000 back to 1000, while a later time leaves the marks
     * alone.
     */
    private void updateLastArchivingTime(Long idValue,Long communicationTime) {
        long lastHourlyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME",idValue)));
        if(communicationTime < lastHourlyArchivingTime ){
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME",idValue),communicationTime);
        }
        long lastDailyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME",idValue)));
        if(communicationTime < lastDailyArchivingTime ){
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME",idValue),communicationTime);
        }
    }
    
    /**
     * Applies the agent's transaction rules in order: the first whole-name regex match in the
     * grouping map replaces the name, each prefix entry may replace a leading match, the first
     * by-position match replaces one segment, and a full match of the skip pattern returns an
     * empty name. Each rewrite is cut to 149 characters when over 150 and normalized again. An
     * exception is logged and the name as rewritten so far is returned.
     */
    private String checkTransactionConfig(String transactionName) {
        try {
            String normalizeRegex= "(?<!^)(\\/)"+ skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
            if (transactionGrouping != null) {
                Set<String> keys = transactionGrouping.keySet();
                for (String key : keys) {
                    if (Pattern.matches(key, transactionName)) {
                        transactionName = (String) transactionGrouping.get(key);
                        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                        transactionName= handleAlphaNumeric(transactionName, normalizeRegex);
                        break;
                    }
                }
            }
            if(prefixMatching != null){
                Set<String> keys = prefixMatching.keySet();
                for (String key : keys) {
                    // Comma-separated prefixes become alternatives, so key 'api,rest' compiles to
                    // '(api)|(rest)'. Only a match starting at index 0 replaces the prefix: with
                    // value 'svc', 'rest/users' becomes 'svc/users'. The break only ends the find
                    // loop, so later keys still run on the rewritten name.
                    Pattern p = Pattern.compile("(" + key.replaceAll(",", ")|(") + ")");
                    Matcher m = p.matcher(transactionName);
                    while (m.find()) {
                        if (m.start() == 0) {
                            transactionName = (String) prefixMatching.get(key) + transactionName.substring(m.end()); //replace the matched prefix with the configured one
                            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                            transactionName= handleAlphaNumeric(transactionName, normalizeRegex);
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
                        if(position < txnNameParts.length) {
                            txnNameParts[position] = input[1];
                            transactionName = String.join("/", txnNameParts);
                            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                            transactionName= handleAlphaNumeric(transactionName, normalizeRegex);
                            break;
                        }
                    }
                }
            }

            if (!StringUtils.isEmptyString(skipTxnPattern) && Pattern.matches(skipTxnPattern, transactionName)) {
                return "";
            }

        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking transaction config for txn" + transactionName, e);
        }
        return transactionName;
    }

    /**
     * Only transactions with a positive key transaction id in the preloaded JSON get their
     * communication time set to this batch's end time.
     */
    private void updateLastCommunicationTime(Long transactionId,boolean isBgTxn) {
        String txnInfoStr = (String) (isBgTxn ? allBGTxnInfoMap.get(transactionId.toString()) : allWebTxnInfoMap.get(transactionId.toString()));
        TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoStr,TransactionInfo.class);
        if (txnInfo != null && txnInfo.getKeyTransactionId()>0) {
            AttributeAndThresholdAPI.updateAgentCommunicationTime(txnInfo.getKeyTransactionId(), context.getEndTime());
        }
    }

    /**
     * Refreshes the tracking monitor's communication time only when the parameter maps to a
     * positive monitor id.
     */
    private void updateAppParamLastCommunicationTime(int appParamId) {
        Long monId = StringUtils.getAsLong(allKeyParamIdMap.get(String.valueOf(appParamId)));
        if (monId > 0) {
            AttributeAndThresholdAPI.updateAgentCommunicationTime(monId, context.getEndTime());
        }
    }

    /**
     * Each array is [instanceId, endTime, parameterId, total, min, max, count, name] from
     * handleAppParameterMetrics, and its positions become the app parameter log fields. A failure
     * on any record, such as a null instanceInfo, stops the remaining records and is logged.
     */
    private void processDataForAppParamAPMDataLogs(List<Object[]> appParamsData) {
        try {
            for (Object[] appParams : appParamsData) {
                JSONObject appParamsMap = new JSONObject();
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid,monitorKey);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,instanceId);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,applicationId);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,instanceInfo.getApplicationName());
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instancename,instanceInfo.getInstanceName());
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, appParams[1]);
	            appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime, appParams[1]);
	            appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS._zl_timestamp, context.getEndTime());
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype,ResourceType.APPPARAM.name());
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid,appParams[2]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.totalvalue, appParams[3]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minvalue, appParams[4]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxvalue, appParams[5]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.valuecount, appParams[6]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityname, appParams[7]);
                appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247mongroupids, this.monGroupIds);
		        appParamsMap.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,APMInsightLogsAPI.calculateSize(appParamsMap));
		        apmDataList.add(appParamsMap);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING,"Exception while formatting app params data for applogs",e);
        }
    }
    
    /**
     * Builds a DB operation log record from a DB time row by position: 3 is the time, 0 the entity
     * id, 2 the parent id, and 4 to 8 response time, min, max, request count and error count. An
     * empty namespace types it as instance-level DB data.
     */
    private void formatDataBaseData(Object[] dbData,String entityName,String parentEntityName) {
        try {
            JSONObject dbDetailsMap = new JSONObject();
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid, monitorKey);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247mongroupids, this.monGroupIds);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid, instanceId);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid, applicationId);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, dbData[3]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime, dbData[3]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS._zl_timestamp, dbData[3]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid, dbData[0]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityname, entityName);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype, (StringUtils.isEmptyString(parentEntityName)) ? APMDataTableType.INS_DB_TIME_DATA.name() : APMDataTableType.DBO_TIME_DATA.name());
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parententityid, dbData[2]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.responsetime, dbData[4]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minresponsetime, dbData[5]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxresponsetime, dbData[6]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.requestcount, dbData[7]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, dbData[8]);
            dbDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parententityname, parentEntityName);
            apmDataList.add(dbDetailsMap);
        } catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while formating database data for APM DATA logs", e);
        }
    }

    /**
     * Groups dropped names by resource display name; duplicates are kept, so a name dropped by
     * several entries is counted each time.
     */
    private void addResourceToDroppedMap(ResourceType resourceType,String resourceName) {
        if(!droppedResourcesMap.containsKey(resourceType.getDisplayName())) {
            droppedResourcesMap.put(resourceType.getDisplayName(), new ArrayList<>());
        }
        droppedResourcesMap.get(resourceType.getDisplayName()).add(resourceName);
    }

    /**
     * Logs one count line per resource kind as a warning, and the full name list as a warning for
     * the compared collector or at FINE otherwise.
     */
    private void printDroppedResourceNames() {
        for(String resource: droppedResourcesMap.keySet()) {
            List<String> droppedResources = droppedResourcesMap.get(resource);
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add {0} {1}(s) for application - {2}",new Object[]{droppedResources.size(),resource,applicationId});
            APMInsightLogger.getLogger().log( (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) ? Level.WARNING : Level.FINE), "Unable to add the following {0}(s) for application - {1} : {2}",new Object[]{resource,applicationId,StringUtils.getAsCSV(droppedResourcesMap.get(resource),false)});
        }
    }
}

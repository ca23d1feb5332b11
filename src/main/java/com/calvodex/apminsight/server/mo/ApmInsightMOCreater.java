/*
 * Registers monitored entities on first sight and returns the ids of those that already exist. It
 * covers applications, instances, hosts, transactions, exceptions, DB operations, components, app
 * parameters, key monitors, memory-leak records and request attributes. Most methods follow one
 * path: look the entity up by name, and if the lookup reports -1 or null, insert a row, read back
 * the auto-increment id and write the new record into two cache maps keyed per application (id to
 * JSON object, and name to id). Application and instance creation first clean and truncate the
 * names in the caller's connectInfo map, then use a short-lived cache counter to reject a second
 * concurrent creation. Key-transaction setup chains transaction creation, group creation and
 * monitor creation, then notifies every agent instance of the application.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.MemoryLeakInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * Holds only static methods and no fields of its own; all shared state lives in the cache and
 * database reached through the helper APIs, so calls from different threads meet only there.
 */
public class ApmInsightMOCreater implements APMInsightCacheKeys, APMInsightConstants, AgentServiceConstants {

    /**
     * Cleans the application name in place in connectInfo and then asks whether it already exists,
     * returning that id or whatever isApplicationExist reports for an unknown name (-1 is what
     * checkAndCreateApplication treats as "absent").
     */
    public static long isExistingApplication(Map connectInfo) throws IllegalArgumentException {
        // A null or empty map fails at once with IllegalArgumentException, before any key is read.
        if (connectInfo == null || connectInfo.isEmpty()) {
            APMInsightLogger.getLogger().warning("connectInfo cannot be null");
            throw new IllegalArgumentException("agentInfo passed by agent cannot be null");
        }
        String applicationName = ((String) connectInfo.get("application.name")).trim();
        // Keeps only letters, digits, space and the characters . - : @ _ | \ / ( ) +; for example
        // "shop#api!" becomes "shopapi".
        applicationName = applicationName.replaceAll("[^a-zA-Z0-9.\\-:@_|\\\\/()+ ]", "");
        // The cleaned name is written back so later steps, including createApplication, see the
        // same value used for the lookup.
        connectInfo.put("application.name",applicationName);
        // This check runs after stripping, so a name made only of disallowed characters is
        // rejected here.
        if (StringUtils.isEmptyString(applicationName)) {
            APMInsightLogger.getLogger().warning("Application name cannot be null");
            throw new IllegalArgumentException("Application name cannot be null");
        }
        // A name longer than 75 characters is cut to its first 74 characters, and the shortened
        // form replaces the map entry before the lookup.
        if(applicationName.length() > 75) {
            applicationName = applicationName.substring(0,74);
            connectInfo.put("application.name",applicationName);
        }
        return ApmInsightAgentManagerAPI.isApplicationExist(applicationName, (String) connectInfo.get("application.type"));
    }

    public static JSONObject readInstrumentedPackages(long instanceId) {
        return ApmInsightAgentManagerAPI.readInstrumentedPackages(instanceId);
    }

    public static JSONObject readBusinessTxnRules(long applicationId) {
        return ApmInsightAgentManagerAPI.readBusinessTxnRules(applicationId);
    }

    /**
     * Returns the existing application id, or creates the application under a per-user, per-name
     * cache counter and returns the new id; it returns -1 without creating anything in the PHP
     * case below.
     */
    public static long checkAndCreateApplication(Map connectInfo) throws Exception {
        long applicationId = isExistingApplication(connectInfo);
        if (applicationId == -1L) {
            String appName = (String) connectInfo.get("application.name");
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APMINSIGHT_APP_CREATION");
            try {
                // The name has already been cleaned by isExistingApplication, so this step only
                // strips again when APP_NAME_PATTERN still rejects it, and it stores the result
                // back into connectInfo.
                Matcher appNameMatcher = MetricConstants.APP_NAME_PATTERN.matcher(appName);
                if(!appNameMatcher.matches()){
                    appName = appName.replaceAll("[^a-zA-Z0-9.\\-:@_|\\\\/()+ ]", "");
                    connectInfo.put("application.name",appName);
                }
                // Cached counter guards against concurrent creation of the same application
                long value = StringUtils.getAsLong(APMInsightCacheAPI.incrAndGetValueInMap(cacheKey, appName, 1L));
                // The counter map's lifetime is reset to 60 on every attempt, so a counter left
                // behind by a crashed caller cannot block creation indefinitely.
                APMInsightCacheAPI.setExpire(cacheKey, 60);
                // A value above 1 means the counter was already raised for this name, so this call
                // gives up rather than creating a duplicate.
                if (value > 1L) {
                    throw new RuntimeException("Application creation in progress ::" + appName);
                }
                String agentVersion = (String) connectInfo.get("agent.version");
                String agentType = (String) connectInfo.get("application.type");

                // PHP agents whose version parses below 4 and whose name is all digits are not
                // registered; for example version "3.2" with name "12345" returns -1. The
                // agent.version and application.type entries must be present here, or the parse
                // and equals calls fail and surface as a RuntimeException.
                if (agentType.equals(InstanceType.PHP.name()) && (StringUtils.getAsFloat(agentVersion) < 4) && appName.matches("[0-9]+")) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Application created skipped for PHP application with all number application name: {0} , agent version {1}", new String[]{appName, agentVersion});
                    return -1l;
                }
                applicationId = ApmInsightAgentManagerAPI.createApplication(connectInfo);
                InsightUtilApi.checkAndEnableApplogs();
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while creation application MO.", e);
                throw new RuntimeException(e);
            } finally {
                // Undoes this caller's increment whenever no id was obtained: after the
                // in-progress rejection, the PHP skip or a failed create. The counter then drops
                // back and a later retry is not blocked. After a successful create the counter is
                // left raised until the map expires.
                if (applicationId == -1L) {
                    APMInsightCacheAPI.incrAndGetValueInMap(cacheKey, appName, -1L);
                }
            }
        }
        return applicationId;
    }
 /**
  * Validates and normalises hostname and port in connectInfo, then looks up the instance; it
  * throws IllegalArgumentException for application id -1, a null or empty map, an empty hostname
  * or a negative port.
  */
 public static long isExistingInstance(long applicationId, Map connectInfo)
    {
        if(applicationId != -1L && connectInfo != null && !connectInfo.isEmpty())
        {
            String hostName      = (String)connectInfo.get( "hostname" );
            int    port          = StringUtils.getAsInteger(connectInfo.get("port"));
            // Counts the digits of the port, for example 8080 gives 4 and 0 gives 1; a negative
            // port gives 0, which fails the check below.
            int    portLength = port >= 0 ? new Integer(port).toString().length() : 0;
            
            if(!StringUtils.isEmptyString(hostName) && portLength > 0)
            {
                  // Caps the hostname at 75 minus the port's digit count, so with port 8080 a
                  // hostname keeps at most 71 characters. Truncation happens before stripping, so
                  // the stored name can end up shorter still.
                  if(hostName.length() > 75 - portLength)
                  {
                      hostName = hostName.substring(0,75-portLength);
                  }
                  hostName = hostName.replaceAll("[^a-zA-Z0-9.\\-:@_|\\\\/()+ ]", "");
                  
                  // The cleaned hostname replaces the map entry; checkAndCreateInstance builds its
                  // "host:port" key from this updated value.
                  connectInfo.put("hostname",hostName);
                  return ApmInsightAgentManagerAPI.isInstanceExist(applicationId, connectInfo);
            }
            APMInsightLogger.getLogger().log(Level.WARNING,"Invalid arguments passed to create instane");
            throw new IllegalArgumentException("Invalid arguments passed to create instane");
        }
        APMInsightLogger.getLogger().log(Level.WARNING,"Invalid arguments passed to create instane");
            throw new IllegalArgumentException("Invalid arguments passed to create instane");
    }

    /**
     * Returns the instance id for this host and port, creating the instance if it is absent.
     * Creation is guarded by a per-application counter keyed "host:port", for example
     * "web01:8080", and a second concurrent attempt fails.
     */
    public static long checkAndCreateInstance(long applicationId, Map connectInfo, long hostId, boolean applyHostLicense, boolean isDocker)
        {
            long instanceId = isExistingInstance(applicationId, connectInfo);
            if (instanceId == -1L)
            {
                try {
                    String insName = connectInfo.get("hostname") + ":" + connectInfo.get("port");
                    String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APMINSIGHT_INS_CREATION",applicationId);
                    long cacheValue =  StringUtils.getAsLong(APMInsightCacheAPI.incrAndGetValueInMap(cacheKey, insName, 1L));
                    APMInsightCacheAPI.setExpire(cacheKey,60);
                    if(cacheValue > 1L) {
                        throw new RuntimeException("Instance creation in progress : " + insName);
                    }
                    instanceId = ApmInsightAgentManagerAPI.createInstance(applicationId, connectInfo, hostId, applyHostLicense);
                }  catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while creating instance MO."  , e);
                    throw  new RuntimeException(e);
                }
                finally{
                    APMInsightCacheAPI.addToCache("INSID_VS_APPID_"+instanceId, applicationId);
                    String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
                    APMInsightCacheAPI.removeFromMap(appInfoCacheKey, applicationId);
                    APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", applicationId));
                    if(instanceId!=-1)
                    {
                        // The host license is updated only when the caller asked for it; the same
                        // flag is passed on to createInstance above.
                        if(applyHostLicense)
                        {
                            InsightUtilApi.updateHostLicense( instanceId , hostId , applyHostLicense );
                        }
                        String cloudId = (String)connectInfo.get("cloud.instance.id");
                        String uuid = (String)connectInfo.get("uuid");
                        String fqdn = (String)connectInfo.get("fqdn");
                        // Passes the agent-supplied server monitor key and identifiers (uuid,
                        // fqdn, cloud instance id) so the instance can be linked to a server
                        // monitor; any of these may be absent from the map and are passed as they
                        // are.
                        InsightUtilApi.mapServerMonitor(applicationId, instanceId , (String)connectInfo.get("server.monitor.key") , isDocker, uuid, fqdn, cloudId);
                    }
                }
            }
            return instanceId;
        }
    
    /**
     * Returns a host id usable for a new instance, or null when neither the given id nor the host
     * name passes the license check; callers must handle the null.
     */
    public static Long checkAndCreateHost(String hostName,Long hostId,boolean isDocker) throws Exception
    {
        // Normalises the incoming id through getAsLong, and only a positive id is checked against
        // its license.
        hostId = StringUtils.getAsLong(hostId);
        // An existing host is reused only if its license still allows another instance; otherwise
        // the method falls through and may create a new host by name.
        if(hostId > 0L && InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostId.longValue()) == ResponseCode.LICENSE_OK)
        {
            return hostId;
        }
        // For Docker agents, the name used for the license check and creation comes from
        // getServerNameForDocker rather than the raw hostname.
        hostName = isDocker ? InsightUtilApi.getServerNameForDocker(hostName) : hostName;
        if(!StringUtils.isEmptyString(hostName) && InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostName) == ResponseCode.LICENSE_OK)
        {
            return ApmInsightAgentManagerAPI.createHost(hostName);
        }
        return null;
    }
    
    /**
     * Returns the id of a transaction by name, application and type, inserting it if absent. On
     * insert it fills both type-specific cache maps and, for non-group callers, attaches the
     * transaction to every group whose regex matches its name.
     */
    public static long checkAndCreateTransaction(long applicationId,String transactionName, String txnType, Boolean isGroupTxn)
    {
        // A name longer than 150 characters is cut to its first 149 before both the lookup and the
        // insert, so repeated calls with the same long name resolve to the same row.
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
        long transactionId = APMInsightDBUtil.getTransactionIdByName(transactionName,applicationId, txnType);
        try
        {
            if(transactionId == -1L)
            {
                // Only the HTTP_GROUP and BGT_GROUP types are stored with the group flag 1; every
                // other type gets 0.
                boolean isTxnGroup = (txnType.equals(TransactionType.HTTP_GROUP.name()) || txnType.equals(TransactionType.BGT_GROUP.name())) ;
                String addTransactionSql = SQLQueryAPI.getSQLString( "add.transaction" , new Object[]{transactionName, applicationId, txnType, isTxnGroup ? 1 : 0 } );
                transactionId = SQLQueryAPI.executeUpdateReturnAutoIncValue(addTransactionSql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                TransactionInfo txnInfo = new TransactionInfo(new Object[] {transactionId,transactionName,applicationId, txnType, isTxnGroup ? 1 : 0});
                String txnIdString = String.valueOf(transactionId);
                APMInsightLogger.getLogger().log(Level.INFO,"APM Debug checkAndCreateTransaction applicationId : "+ applicationId + " transaction name : "+transactionName);
                // The name-to-id and id-to-object maps use the cache namespaces of the given type,
                // so HTTP and background transactions with the same name stay apart.
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getNameVsIdMappingKey(),applicationId), transactionName, txnIdString);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getCacheKeyNS(),applicationId), txnIdString, txnInfo.toJSONString());
                // Callers pass TRUE when they create transactions as part of key-transaction or
                // group setup, which skips regex group matching; isGroupTxn is unboxed here, so it
                // must not be null.
                if (!isGroupTxn) {
                    updatingGroupsTxnIds(applicationId, txnInfo);
                }
            }
            return transactionId;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new transaction",e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the exception id for this name in the application, inserting and caching it on first
     * sight; the transaction, instance and time arguments are used only for the index event pushed
     * when a new exception is created.
     */
    public static long checkAndCreateException(long applicationId, String exceptionName, String transactionName,long instanceId, long eventTime)
    {
        // Names longer than 150 characters are cut to 149 characters before the lookup, as with
        // transactions.
        exceptionName = exceptionName.length() > 150 ? exceptionName.substring(0,149) : exceptionName;
        long exceptionId = APMInsightDBUtil.getExceptionIdByName(exceptionName, applicationId);
        try
        {
            if(exceptionId == -1L)
            {
                String addExceptionSql = SQLQueryAPI.getSQLString( "add.exception" , new Object[]{exceptionName,applicationId} );
                exceptionId = SQLQueryAPI.executeUpdateReturnAutoIncValue(addExceptionSql,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                // The event is pushed only on first creation; later occurrences of the same
                // exception return the cached id without an event.
                InsightUtilApi.pushOneIndexExceptionEvent(exceptionName,transactionName,instanceId,eventTime);
                ExceptionInfo excInfo = new ExceptionInfo(new Object[] {exceptionId,exceptionName,applicationId});
                String excIdStr = String.valueOf(exceptionId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT",applicationId), excIdStr, excInfo.toJSONString());
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",applicationId), exceptionName, excIdStr);
            }
            return exceptionId;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new exception",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the id of an operation/table pair for the application, inserting it if absent.
     */
    public static long checkAndCreateDBOperation(long applicationId,String operationName, String tableName)
    {
        // Operation names longer than 25 characters keep their first 24, and table names longer
        // than 65 keep their first 64, before both the lookup and the insert.
        operationName = operationName.length() > 25 ? operationName.substring(0,24) : operationName;
        tableName = tableName.length() > 65 ? tableName.substring(0,64) : tableName;
        long dbOperationId = APMInsightDBUtil.getOperationIdByName(operationName,tableName,applicationId);
        try
        {
            if(dbOperationId == -1L) {
                String addDBOperationSql = SQLQueryAPI.getSQLString("add.dboperation", new Object[]{operationName, tableName, applicationId});
                dbOperationId = SQLQueryAPI.executeUpdateReturnAutoIncValue(addDBOperationSql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                String dbOpnStr = String.valueOf(dbOperationId);
                DBOperationInfo dbInfo = new DBOperationInfo(new Object[]{dbOperationId,operationName,tableName,applicationId});
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT",applicationId), dbOpnStr, dbInfo.toJSONString());
                // The name-to-id key joins both parts with a slash, for example "SELECT/orders".
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID",applicationId), operationName+"/"+tableName, dbOpnStr);
            }
            return dbOperationId;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new db operation",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the component matching name, host and port in the application, creating it if
     * absent; the result is the cached object, or the freshly built ComponentInfo.
     */
    public static ComponentInfo checkAndCreateComponent(Long applicationId,String componentName,Number isExtComponent,String host,Long port,Long mappedInsId,Long dataReqTime)
    {
        ComponentInfo compInfo  =  APMInsightDBUtil.getComponentInfoByName(componentName,host,port,applicationId);
        try
        {
            if(compInfo == null)
            {

                Object[] params = {componentName, applicationId, isExtComponent.intValue(), host, port, mappedInsId};
                // A positive mapped instance id links the application to that instance's smart
                // groups before the row is written; mappedInsId is unboxed here and must not be
                // null.
                if(mappedInsId > 0){
                    InsightUtilApi.mapApplicationDownstreamToSmartGroups(applicationId, mappedInsId);
                }
                String addComponentSql = SQLQueryAPI.getSQLString( "add.componentdetails", params);
                long componentId = SQLQueryAPI.executeUpdateReturnAutoIncValue(addComponentSql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                String compIdStr = String.valueOf(componentId);
                compInfo = new ComponentInfo(new Object[]{componentId, componentName, applicationId, isExtComponent.intValue(), host, port, mappedInsId});
                String compInfoStr = compInfo.toJSONString();
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT",applicationId), compIdStr, compInfoStr);
                // The lookup key combines name, host and port, for example "MYSQL-db1:3306", so
                // the same component type on different hosts gets separate entries.
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT",applicationId), componentName+"-"+host+":"+port, compInfoStr);
                // The one-index event is sent only for newly created components, after both cache
                // maps are written.
                InsightUtilApi.pushNewComponentEventToOneIndex(compInfo,applicationId, mappedInsId,dataReqTime);
                APMInsightLogger.getLogger().log(Level.INFO, "component added ::"+componentName);
            }
            return compInfo;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new db operation",e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Builds "host:port" for an instance from its stored row; it returns null when no row is found
     * and "i-" plus the id, for example "i-42", when any step throws.
     */
    public static String constructInstanceName( long instanceId , int port )
    {
        String instanceName = null;
        try
        {
            String  sql                 = SQLQueryAPI.getSQLString( "get.instance" , new Object[]{instanceId} );
            Map     instanceData        = new HashMap();
            SQLQueryAPI.fillFirstResultInMap(sql, instanceData, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            if(!instanceData.isEmpty())
            {
                // The stored host is decrypted with the owning application's id; a port below 1
                // falls back to the stored PORT column, so passing 0 gives the recorded port.
                instanceName = InsightUtilApi.getDecryptedValue(APMInsightDBUtil.getAppIdForInsId(instanceId), (String)instanceData.get("HOST")) + ":" + ( port < 1 ? instanceData.get("PORT") : port );
            }
        }
        catch(Exception e)
        {
            instanceName    = new StringBuilder("i-").append(instanceId).toString();
            APMInsightLogger.getLogger().log( Level.WARNING , "Exception while constructing instance name");
        }
        return instanceName;
    }
    
    /**
     * Returns the app parameter id for the name, inserting and caching it if absent. Note that the
     * lookup uses only name and application, so a second call with a different type returns the
     * first row.
     */
    public static int checkAndCreateAppParameter(String parameterName, int parameterType, long applicationId)
    {
        int paramId = APMInsightDBUtil.getAppParameterIdByName(parameterName,applicationId);
        try
        {
            if(paramId == -1)
            {
                String addAppParamSql = SQLQueryAPI.getSQLString( "add.app.param" , new Object[]{parameterName, parameterType, applicationId} );
                // The auto-increment value is narrowed to int; ids beyond the int range would
                // wrap.
                paramId = (int)SQLQueryAPI.executeUpdateReturnAutoIncValue(addAppParamSql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                AppParameterInfo appParamInfo = new AppParameterInfo(new Object[]{paramId,parameterName,parameterType,applicationId});
                String appParamIdStr = String.valueOf(paramId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT",applicationId), appParamIdStr, appParamInfo.toJSONString());
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID",applicationId), parameterName, appParamIdStr);
            }
            return paramId;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new app parameter",e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the view id for the name, inserting it with the given details if absent. The details
     * are passed as a JSON object to the SQL template and cached as a JSON string; an existing
     * view keeps its old details.
     */
    public static int checkAndCreateAppParameterView(String viewName, long applicationId, JSONObject appParameterDetails)
    {
        int viewId = APMInsightDBUtil.getAppParameterViewIdByName(viewName,applicationId);
        try
        {
            if(viewId == -1)
            {
                String addAppParamViewSql = SQLQueryAPI.getSQLString( "add.app.param.view" , new Object[]{viewName, applicationId, appParameterDetails} );
                viewId = (int)SQLQueryAPI.executeUpdateReturnAutoIncValue(addAppParamViewSql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                AppParameterViewInfo appParamViewInfo = new AppParameterViewInfo(new Object[]{viewId,viewName,applicationId,appParameterDetails.toJSONString()});
                String viewIdStr = String.valueOf(viewId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT",applicationId), viewIdStr, appParamViewInfo.toJSONString());
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID",applicationId), viewName, viewIdStr);
            }
            return viewId;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to add new app parameter",e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Marks transactions as key transactions, or groups them, for one application. IDs come either
     * from transactionIds or, when inputParams holds "transactionsName", from names, with missing
     * names created first. A group request builds one group monitor over the collected and
     * regex-matched ids; otherwise each id not already key gets its own monitor and every instance
     * of the application is told its config changed.
     */
    public static void checkAndCreateKeyTransactionMonitor(List<Object> transactionIds, long applicationId, HashMap<String,Object> inputParams) throws Exception{
        // Both maps are loaded before any transaction is created below, so they reflect the state
        // at entry.
        Map<String,String> txnIdMap     = APMInsightDBUtil.getAllKeyTxnId(applicationId);
        Map<String,String> txnInfoMap   = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        if(inputParams.containsKey("transactionsName")){
            transactionIds  = new ArrayList<>();
            try{
                // Removing the entry changes the caller's map, so the later monitor creation does
                // not receive the raw name list.
                List<String> input                  = (List)inputParams.remove("transactionsName");
                HashMap<String, String> txnNameVsType = new HashMap<>();
                input.forEach(txn -> {
                    // A name containing "//" keeps only the part after the first "//", and a name
                    // containing "transaction/http/" is typed HTTP, otherwise BGT; duplicate short
                    // names collapse to one entry.
                    txnNameVsType.put(txn.contains("//") ? txn.split("//")[1] : txn,txn.contains("transaction/http/") ? TransactionType.HTTP.name() : TransactionType.BGT.name());
                });
                String result = StringUtils.getAsCSV(new ArrayList(txnNameVsType.keySet()),true);
                String query                        = SQLQueryAPI.getSQLString("get.alltransactions.namevsid.info",new Object[]{applicationId,result});
                List<Object[]> rows                 = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                
                for(Object[] row : rows){
                    // Each name found in the database is dropped from the pending map and its id
                    // collected, so only names with no row remain for creation.
                    txnNameVsType.remove(row[1]);
                    transactionIds.add(row[0]);
                }

                if(!txnNameVsType.isEmpty()){
                    Iterator<Map.Entry<String, String>> keyIterator  = txnNameVsType.entrySet().iterator();
                    while(keyIterator.hasNext()){
                        Map.Entry<String,String> keyPair = keyIterator.next();
                        // Missing names are created with isGroupTxn TRUE, which skips regex group
                        // matching for them.
                        long txnId = checkAndCreateTransaction(applicationId,keyPair.getKey(), keyPair.getValue(),Boolean.TRUE);
                        if (txnId > -1L) {
                            transactionIds.add(txnId);
                        }
                    }
                }
                
            }catch(Exception e){
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception in creating keytxn monitor",e);
            }
        }
        boolean isTxnGroup   = StringUtils.getAsBoolean(inputParams.get("isGroup"));
        if(isTxnGroup){
            String regexForGroupingTransactions = String.valueOf(inputParams.get("regex"));
            // Ids are converted through their string form, so both numeric database values and
            // created longs become Long.
            List<Long> txnIds   = transactionIds.stream().map( o -> Long.valueOf(o.toString())).collect(Collectors.toList());
            if(!StringUtils.isEmptyString(regexForGroupingTransactions))
            {
                // A non-empty regex lets fetchTxnMatchesRegex add matching transactions of the
                // chosen type (HTTP when isWebTxn is true, otherwise BGT) to the id list.
                APMInsightDBUtil.fetchTxnMatchesRegex(applicationId,regexForGroupingTransactions,txnIds,txnInfoMap,StringUtils.getAsBoolean(inputParams.get("isWebTxn")) ? TransactionType.HTTP : TransactionType.BGT);
            }
            // A group needs at least one member, so an empty list after matching is rejected.
            if(txnIds.isEmpty()){
                throw new IllegalArgumentException("Matching transactions not found");
            }
            checkAndCreateTransactionGroup(txnIds,applicationId,inputParams);
        }else{
            String redisKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
            for(Object txnIdObj : transactionIds){
                String txnIdStr              = String.valueOf(txnIdObj);
                Long   txnId                 = StringUtils.getAsLong(txnIdObj);
                // Transactions already present in the key-transaction map are skipped, so
                // repeating the call does not create duplicate monitors.
                if(!txnIdMap.containsKey(txnIdStr)){
                    TransactionInfo             txnInfo             = JSONConverter.getDataAsObject(txnInfoMap.get(txnIdStr), TransactionInfo.class);
                    Long resourceId     = ApmInsightAgentManagerAPI.createTransactionMonitor(applicationId,txnInfo,inputParams);
                    APMInsightCacheAPI.addToMap( redisKey, txnIdStr, String.valueOf(resourceId));
                    APMInsightDBUtil.updateTxnKeyValue(applicationId,txnIdStr,1);
                    KeyTransactionInfo keyTxnInfo  = new KeyTransactionInfo( resourceId, txnId, applicationId);
                    APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP",applicationId), String.valueOf(resourceId), keyTxnInfo.toJSONString());
                    txnInfo.setKeytransaction(1);
                    txnInfo.setKeyTransactionId(resourceId);
                    // The cached transaction object is rewritten with the key flag and monitor id
                    // so readers of the id-to-object map see it as a key transaction.
                    APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnInfo.getType()).getCacheKeyNS(),applicationId), txnIdStr, txnInfo.toJSONString());
                }
            } 
            // Queues a config-updated response for every instance of the application; this happens
            // only in the non-group branch.
            for(Long insId : APMInsightDBUtil.getInstanceIdsForAppId(applicationId)){
                AgentResponseQueue.add(insId,ResponseCode.AGENT_COFIG_UPDATED);
            }            
        }
    }

    /**
     * Creates a group transaction named by inputParams, a monitor for it, and the cache entries
     * and member rows that tie the given transaction ids to that monitor.
     */
    public static void checkAndCreateTransactionGroup(List<Long> transactionIds, long applicationId, HashMap<String,Object> inputParams) throws Exception{
        String groupName         = String.valueOf(inputParams.get("groupName"));
        // isWebTxn true gives HTTP_GROUP, anything else gives BGT_GROUP; the type decides the
        // group flag and the cache namespaces used below.
        String txnType           = StringUtils.getAsBoolean(String.valueOf(inputParams.get("isWebTxn"))) ? TransactionType.HTTP_GROUP.name() : TransactionType.BGT_GROUP.name();
        long  transactionId       = checkAndCreateTransaction(applicationId,groupName,txnType,Boolean.TRUE);
        String txnIdStr              = String.valueOf(transactionId);
        // The transaction map is read after the group transaction exists, and the group's cached
        // object is taken from it to build the monitor.
        Map<String,String> txnInfoMap   = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        TransactionInfo             txnInfo             = JSONConverter.getDataAsObject(txnInfoMap.get(txnIdStr), TransactionInfo.class);
        long txnGroupId       = ApmInsightAgentManagerAPI.createTransactionMonitor(applicationId, txnInfo, inputParams);
        txnInfo.setKeyTransactionId(txnGroupId);
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId), txnIdStr, String.valueOf(txnGroupId));
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getCacheKeyNS(), applicationId), txnIdStr, txnInfo.toJSONString());
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getNameVsIdMappingKey(), applicationId), groupName, txnIdStr);
        String regexForGroupingTransactions = String.valueOf(inputParams.get("regex"));
        // The group's key-transaction record keeps the regex, so it is available with the group's
        // monitor id in the key-transaction map.
        KeyTransactionInfo keyTxnInfo  = new KeyTransactionInfo( txnGroupId, transactionId, applicationId, regexForGroupingTransactions);
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP",applicationId), String.valueOf(txnGroupId), keyTxnInfo.toJSONString());
        // Member rows are inserted last, after the monitor and cache entries exist.
        APMInsightDBUtil.insertTxnsToTxnGroup(transactionIds, applicationId, txnGroupId);
    }
    
    /**
     * Adds a newly created transaction to every group whose regex matches its name, writing one
     * membership row per group and then updating the transaction-to-group cache; it does nothing
     * when no group matches.
     */
    public static void updatingGroupsTxnIds(long applicationId, TransactionInfo txnInfo) throws Exception{
        Long transactionId = txnInfo.getTransactionId();
        ArrayList<Long> targetGroups = getRegexMatchingGroupIdsForTxn(applicationId,txnInfo.getTransactionName());
        if(targetGroups.isEmpty()){
            return;
        }
        List<String> sqlList = new ArrayList<>();
        for(Long eachTxnGroupId:targetGroups){
            sqlList.add(SQLQueryAPI.getSQLString("add.transaction.group",new Object[]{eachTxnGroupId,applicationId,transactionId}));
        }
        // The membership inserts run as a non-transactional batch against the raw data database.
        SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightDBUtil.updateTransactionVsGroupIDCache(Arrays.asList(transactionId), applicationId,new HashSet<>(targetGroups),Boolean.FALSE);
    }
    
    /**
     * Returns the ids of all groups in the application whose regex matches the whole transaction
     * name. Each row supplies the group id in column 0 and the regex in column 1.
     */
    public static ArrayList<Long> getRegexMatchingGroupIdsForTxn(long applicationId, String transactionName){
        ArrayList<Long> targetGroups  = new ArrayList<>();
        try{
            String query = SQLQueryAPI.getSQLString("get.transaction.group.byappId",new Object[]{applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachResult : queryResult){
                Pattern pattern = Pattern.compile(String.valueOf(eachResult[1]));
                // matches() requires a full match, so "/api/.*" matches "/api/users" but not
                // "v1/api/users".
                if(pattern.matcher(transactionName).matches()){
                    targetGroups.add(StringUtils.getAsLong(eachResult[0]));
                }
            }
            return targetGroups;
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to fetch transaction group details",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a monitor for an app parameter unless it already has one, then records the
     * parameter-to-monitor mapping and the key parameter object keyed by monitor id.
     */
    public static void checkAndCreateKeyAppParamMonitor(int paramId, long applicationId, HashMap<String,Object> inputParams) throws Exception
    {
        Map<String,String> keyparamIdMap = APMInsightDBUtil.getAllKeyAppParamIdsMap(applicationId);
        Map<String,String> appParamInfoMap = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
        String redisKey = APMInsightCacheAPI.getCacheKeyWithId("APPPARAMID_VS_KEYPARAMID",applicationId);
        String paramIdStr = String.valueOf(paramId);
        if(!keyparamIdMap.containsKey(paramIdStr))
        {
            // The parameter's details come from the id-to-object cache map; the parameter must
            // already have been created through checkAndCreateAppParameter.
            AppParameterInfo appParamInfo = JSONConverter.getDataAsObject(appParamInfoMap.get(paramIdStr), AppParameterInfo.class);
            Long resourceId         = ApmInsightAgentManagerAPI.createAppParamMonitor(applicationId,appParamInfo,inputParams);
            APMInsightCacheAPI.addToMap( redisKey, paramIdStr, String.valueOf(resourceId));
            AppParameterInfo keyParamInfo  = new AppParameterInfo( paramId, appParamInfo.getAppParameterName(), appParamInfo.getAppParameterType(), applicationId, resourceId);
            APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("KEYAPPPARAM_INFO_MAP",applicationId), String.valueOf(resourceId), keyParamInfo.toJSONString());
        }
    }
    
    /**
     * Builds the leak record and appends its object id to the instance's cached list of leak ids,
     * returning the record.
     */
    public static MemoryLeakInfo createMemLeakObject(Long applicationId, Long instanceId, Long objectId, String objectType, String className, String description, Long captureTime)
    {
        try
        {
            // The class name is escaped for SQL before it is stored in the record.
            className = EscapeUtil.escSplCharsAsSQL(className);
            APMInsightLogger.getLogger().log(Level.SEVERE,"New memory leak object found : " + objectId);
            MemoryLeakInfo leakInfo = new MemoryLeakInfo(objectId, objectType, className, applicationId, instanceId, description, captureTime, false);
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID",applicationId);
            String cacheValue = APMInsightCacheAPI.getMapValue(cacheKey, instanceId);
            
            // Leak ids are kept as a comma-delimited list, e.g. ",1,2,"
            if( StringUtils.isEmptyString(cacheValue))
            {
                // The list starts and ends with a comma, for example ",7,", so appending 8 gives
                // ",7,8," and every id is wrapped in commas for lookups.
                cacheValue = new StringBuilder(",").append(leakInfo.getObjectId()).append(",").toString();
            }
            else
            {
                cacheValue += leakInfo.getObjectId() + ",";
            }
            APMInsightLogger.getLogger().log(Level.SEVERE,"Memleak :: insid_vs_leakid " + cacheValue);
            APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(instanceId), cacheValue);
            return leakInfo;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to update memory leak object to redis",e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Delegates source creation, rethrowing any failure as a RuntimeException that carries only
     * the message, not the original cause.
     */
    public static void createRequestAttributeSource(APMRequestAttributeSource source)
    {
            try
            {
                ApmInsightAgentManagerAPI.createRequestAttributeSource(source);
            }
            catch(Exception e)
            {
                APMInsightLogger.getLogger().log(Level.WARNING, "Unable to create request attribute source",e);
                throw new RuntimeException(e.getMessage());
            }
        
    }
    
    /**
     * Returns false when creation reports -1, leaving nothing cached. Otherwise it stamps the new
     * id on the attribute and each of its sources, creates the sources, and caches the attribute
     * under the owning user.
     */
    public static boolean createRequestAttribute(APMRequestAttribute attribute, Object criteria)
    {
        try
        {
            Long attributeId = ApmInsightAgentManagerAPI.createRequestAttribute(attribute,criteria);
            if(attributeId == -1L)
            {
                return false;
            }
            else
            {
                APMInsightLogger.getLogger().log(Level.WARNING, "request attribute created with id : " + attributeId);
                attribute.setRequestAttributeId(attributeId);
                for (APMRequestAttributeSource source : attribute.getSources())
                {
                    // The source needs the parent id before creation so it is stored against the
                    // right attribute; a failing source aborts the loop with a RuntimeException,
                    // and the attribute is then not cached.
                    source.setRequestAttributeId(attributeId);
                    ApmInsightMOCreater.createRequestAttributeSource(source);
                }
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("REQUEST_ATTRIBUTES_MAP",attribute.getUserId());
                APMInsightCacheAPI.addToMap(cacheKey,String.valueOf(attributeId),attribute.toJSON().toString());
            }
            return true;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to create request attribute",e);
            throw new RuntimeException(e.getMessage());
        }
    }
}

/*
 * Reads and writes the server's application metadata through a key-value cache, with relational
 * queries behind it. Most lookups build a cache key from a namespace plus an id and return the
 * cached value when it is present and non-empty. On a miss they run a named SQL query, either on
 * the default adapter or on the raw-data adapter, and write what they load back into the cache.
 * Bulk loads go through getInfoMap and updateInfoMapToCache, which turn result rows into
 * per-application id-vs-JSON maps and name-vs-id maps, cache both, and hand one back. The write
 * helpers change key-transaction flags, transaction groups, agent configuration and memory-leak
 * state. They update the database first and then bring the matching cache entries into line, so
 * callers must go through them for both stores to stay consistent.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.MemoryLeakInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Has no fields and every method is static, so all shared state lives in the cache and the two
 * databases that SQLQueryAPI reaches.
 */
public class APMInsightDBUtil implements APMInsightCacheKeys
{

    /**
     * Resolves an instance to its application with a cache-aside lookup, querying the default
     * adapter only when the cache gives nothing usable.
     */
    public static long getAppIdForInsId(long instanceId) throws Exception
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId);
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        // Any cached value that is missing or not positive counts as a miss and falls through to
        // the database.
        if(applicationId > 0)
        {
            return applicationId;
        }
        String query = SQLQueryAPI.getSQLString("get.application.byinsId", new Object[]{instanceId});
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from instanceId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // Stores the id as a string under the same key, so the next call for this instance returns
        // from the cache.
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }
    
    public static long getAppIdForFunId(long funId) throws Exception
    {
        return getAppIdForChildId(funId, ResourceType.FUNCTION.getName());
    }
    
    public static long getAppIdForAppLogicId(long appLogicId) throws Exception
    {
        return getAppIdForChildId(appLogicId, ResourceType.APPLOGIC.getName());
    }
    
    /**
     * Serverless functions and app-logic children share one lookup; type picks the table the named
     * query reads from.
     */
    public static long getAppIdForChildId(long childId, String type) throws Exception
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", childId);
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if(applicationId > 0)
        {
            return applicationId;
        }
        // Any type string other than the app-logic name, including an unknown one, selects the
        // function table.
        String tableName = type.equals(ResourceType.APPLOGIC.getName()) ? "apm_serverless_application" : "apm_serverless_function";
        String query = SQLQueryAPI.getSQLString("get.application.bychildId", new Object[]{tableName, childId});
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from childId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }

    /**
     * Two-step lookup: instance id to application id, then the cached or loaded ApplicationInfo
     * for that id.
     */
    public static ApplicationInfo getApplicationInfoForInsId(long instanceId) throws Exception
    {
        return getApplicationInfo(getAppIdForInsId(instanceId));
    }

    /**
     * Returns null when the application cannot be resolved; otherwise the ApplicationInfo decides
     * whether it knows the instance.
     */
    public static InstanceInfo getInstanceInfoForInsId(long instanceId) throws Exception
    {
        ApplicationInfo appInfo = getApplicationInfoForInsId(instanceId);
        return (appInfo != null) ? appInfo.getInstanceInfoById(instanceId) : null;
    }

    /**
     * Returns null for ids of zero or below. For positive ids it tries the per-application cached
     * JSON string first.
     */
    public static ApplicationInfo getApplicationInfo(long applicationId)
    {
        if (applicationId > 0)
        {
            String appDataStr = (String) APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", applicationId));
            ApplicationInfo appInfo = ApplicationInfo.parseAppDataString(appDataStr);
            // When the single cached entry is missing or cannot be parsed, this falls back to
            // loading every application id the account has and then picks this one, so a miss here
            // is much more costly than a hit.
            return appInfo == null ? getAllApplicationInfo().get(applicationId) : appInfo;
        }
        return null;
    }

    /**
     * Has no per-id path: it always goes through the map of every serverless application, and
     * returns null when the id is not among them.
     */
    public static ServerlessApplicationInfo getServerlessApplicationInfo(long applicationId)
    {
        return getAllServerlessApplicationInfo().get(applicationId);
    }

    /**
     * Returns an empty array rather than null for an unknown application, so callers can iterate
     * the result directly.
     */
    public static Long[] getInstanceIdsForAppId(long applicationId)
    {
        ApplicationInfo appInfo = getApplicationInfo(applicationId);
        if (appInfo == null)
        {
            return new Long[]{};
        }
        return appInfo.getInstanceIds();
    }

    /**
     * Errors are logged and turned into an empty list, so an empty result can mean either no rows
     * or a failed query.
     */
    public static List<Long> getInstanceResourceIdsByType(String type)
    {
        try
        {
            String query = SQLQueryAPI.getSQLString("get.instance.resourceids.by.type", new Object[]{type});
            APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch instance resourceIds by type is \n" + query);
            return SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching instance resourceIds by type :: " + type, e);
        }
        return new ArrayList<>();
    }

    /**
     * Splits the account's serverless application ids into ids with a usable cached entry and ids
     * to fetch in one bulk call, then merges the two groups into the result.
     */
    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo()
    {
        Map<Long, ServerlessApplicationInfo> infoMap = new HashMap<>();

        List<Long> applicationIdsToFetch = new ArrayList<>();
        List<Long> applicationIds = InsightUtilApi.getServerlessApplicationIds();
        // With no ids known there is nothing to look up, and the cache is not touched.
        if (applicationIds == null || applicationIds.size() == 0)
        {
            return infoMap;
        }

        // The cache holds a single account-scoped hash whose fields are application ids in string
        // form and whose values are serialized info strings.
        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey);

        if (allAppInfo != null && allAppInfo.size() != 0)
        {
            for (Long appId : applicationIds)
            {
                String appIdStr = String.valueOf(appId);
                // An id is fetched again when its field is missing or its string does not parse.
                // For example, with ids 10, 11 and 12, where 10 parses, 11 is absent and 12 is
                // unreadable, 10 comes from the cache and 11 and 12 are fetched.
                if (allAppInfo.containsKey(appIdStr))
                {
                    ServerlessApplicationInfo appInfo = ServerlessApplicationInfo.parseAppDataString(allAppInfo.get(appIdStr));
                    if (appInfo != null)
                    {
                        infoMap.put(appId, appInfo);
                        continue;
                    }
                }
                applicationIdsToFetch.add(appId);
            }
        }
        else
        {
            // An empty or missing hash sends every id to the bulk fetch. This method writes
            // nothing back to the cache itself.
            applicationIdsToFetch = applicationIds;
        }
        if (applicationIdsToFetch.size() > 0)
        {
            infoMap.putAll(InsightUtilApi.getAllServerlessApplicationInfo(applicationIdsToFetch));
        }
        return infoMap;
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo()
    {
        return getAllApplicationInfo(InsightUtilApi.getAllApplicationIds());
    }

    /**
     * Works the same way as the serverless variant, over the account-scoped application hash. Ids
     * that are not cached, or whose cached entry does not parse, are loaded in one InsightUtilApi
     * call.
     */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds)
    {
        Map<Long, ApplicationInfo> infoMap = new HashMap<>();

        List<Long> applicationIdsToFetch = new ArrayList<>();
        if (applicationIds == null || applicationIds.size() == 0)
        {
            return infoMap;
        }

        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey);

        if (allAppInfo != null && allAppInfo.size() != 0)
        {
            for (Long appId : applicationIds)
            {
                String appIdStr = String.valueOf(appId);
                if (allAppInfo.containsKey(appIdStr))
                {
                    ApplicationInfo appInfo = ApplicationInfo.parseAppDataString(allAppInfo.get(appIdStr));
                    if (appInfo != null)
                    {
                        infoMap.put(appId, appInfo);
                        continue;
                    }
                }
                applicationIdsToFetch.add(appId);
            }
        }
        else
        {
            applicationIdsToFetch = applicationIds;
        }
        if (applicationIdsToFetch.size() > 0)
        {
            infoMap.putAll(InsightUtilApi.getAllApplicationInfo(applicationIdsToFetch));
        }
        return infoMap;
    }

    /**
     * Returns agent configs keyed by their full per-instance cache key, not by the bare instance
     * id. Hits and misses both use getCacheKeyWithId("INSTANCE_CONFIG_INFO", id), so keys from
     * both sources line up.
     */
    public static Map<String, AgentConfigInfo> getAllInstanceConfig(Long[] specificIds)
    {
        Map<String, AgentConfigInfo> infoMap = new HashMap<>();

        String instanceIdsToFetch = "";
        AgentConfigInfo configInfo = null;
        for (long instanceId : specificIds)
        {
            configInfo = null;
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);
            try
            {
                // A cache read or an AgentConfigInfo construction that throws is treated as a
                // miss, so one bad entry does not stop the other instances.
                Map config = APMInsightCacheAPI.getMap(cacheKey); // No I18N
                if (config != null && !config.isEmpty())
                {
                    configInfo = new AgentConfigInfo(config);
                    infoMap.put(cacheKey, configInfo);
                    continue;
                }
            }
            catch (Exception ex)
            {
                configInfo = null;
            }
            if (configInfo == null)
            {
                // Misses are collected into a comma-separated string. For ids 5, 7 and 9 with only
                // 5 cached, the string becomes "7,9".
                instanceIdsToFetch = instanceIdsToFetch + (StringUtils.isEmptyString(instanceIdsToFetch) ? "" : ",") + instanceId;
            }
        }
        if (!StringUtils.isEmptyString(instanceIdsToFetch))
        {
            // The namespace passed as the cache key makes updateInfoMapToCache take its
            // instance-config branch. That branch reads from the default adapter, caches each
            // config map, and returns AgentConfigInfo objects under the same per-instance keys as
            // the hits.
            infoMap.putAll(getInfoMap("INSTANCE_CONFIG_INFO", "get.agentconfig.byinstanceid", StringUtils.getAsLongArrayFromCSV(instanceIdsToFetch))); //NO I18N
        }
        return infoMap;
    }

    /**
     * Uncached lookup against the raw-data adapter. Unlike most lookups here, a failure is logged
     * and then rethrown unchecked rather than swallowed, so callers see query errors.
     */
    public static Long getTransactionIdByName(String transactionName, long applicationId, String txnType)
    {
        Long id = -1L;
        try
        {
            String sql = SQLQueryAPI.getSQLString("get.transaction.byname", new Object[]{transactionName, applicationId, txnType}); //No I18N
            // The -1 column index with a column name makes the result come from the TRANSACTIONID
            // column.
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "TRANSACTIONID", long.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())); //No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB TRANSACTIONID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }
    
    /**
     * The cache key is the given prefix with the user id appended. A miss asks the data lake
     * service and caches the answer only when one comes back.
     */
    public static String getAppKeyForDataLake(Long userId, String cacheKey, String monitorName)
    {
        String datalakeAppKey = (String) APMInsightCacheAPI.getSimpleValue(cacheKey + userId);
        if (datalakeAppKey == null)
        {
            datalakeAppKey = DataLakeLogsUtilService.getInstance().getAppKeyForDataLake(monitorName);
            if(datalakeAppKey == null)
            {
                // A null app key is reported as an exception and is not cached, so the next call
                // asks the service again.
                throw new RuntimeException("App key is null");
            }
            APMInsightCacheAPI.addToCache(cacheKey + userId, datalakeAppKey);
        }
        return datalakeAppKey;
    }
    
    /**
     * Same contract as getTransactionIdByName: no cache, raw-data adapter, and query failures
     * rethrown as RuntimeException.
     */
    public static Long getExceptionIdByName(String exceptionName, long applicationId)
    {
        Long id = -1L;
        try
        {
            String sql = SQLQueryAPI.getSQLString("get.exception.byname", new Object[]{exceptionName, applicationId}); //No I18N
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "EXCEPTIONID", long.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())); //No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB EXCEPTIONID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }
    
    public static ExceptionInfo getExceptionInfoById(long excId, long applicationId)
    {
        return getExceptionInfoById(String.valueOf(excId), applicationId);
    }
    
    /**
     * Reads one exception row by id. When found, it writes the name-to-id and id-to-JSON entries
     * for the application, so later cache-based lookups find it. Errors are logged and give null.
     */
    public static ExceptionInfo getExceptionInfoById(String excId, long applicationId)
    {
        ExceptionInfo excInfo = null;
        try
        {
            String query = SQLQueryAPI.getSQLString("get.exception.info.byexcid", new Object[]{excId, applicationId}); // No I18N
            Object[] excDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (excDetails != null)
            {
                excInfo = new ExceptionInfo(excDetails);
                // The id is stored in the caller's string form, so the caller must pass a plain
                // decimal id to match the keys the bulk loader writes.
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID", applicationId), excInfo.getExceptionName(), excId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT", applicationId), excId, excInfo.toJSONString());
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching exception information for application " + applicationId, e);
        }
        return excInfo;
    }

    public static Map getAllTransactionsByApp(Long applicationId)
    {
        return getAllTransactionsByApp(applicationId, false);
    }

    /**
     * Merges the four transaction kinds (HTTP, background, and their groups) into one map. With
     * nameVsIdMapping the keys are names, so a name present in several kinds keeps the value from
     * the kind merged last, in the order HTTP, BGT, HTTP_GROUP, BGT_GROUP.
     */
    public static Map getAllTransactionsByApp(Long applicationId, boolean nameVsIdMapping)
    {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> maps = Arrays.asList(getAllTransactionsByApp(applicationId, TransactionType.HTTP, nameVsIdMapping), getAllTransactionsByApp(applicationId, TransactionType.BGT, nameVsIdMapping), getAllTransactionsByApp(applicationId, TransactionType.HTTP_GROUP, nameVsIdMapping), getAllTransactionsByApp(applicationId, TransactionType.BGT_GROUP, nameVsIdMapping));
        for (Map<String, Object> map : maps)
        {
            // A kind whose lookup gave null is skipped rather than breaking the merge.
            if (map != null)
                result.putAll(map);
        }
        return result;
    }

    /**
     * Cache-aside load of one transaction kind for an application. onlyMapping selects the
     * name-to-id namespace instead of the id-to-JSON namespace, and that choice also decides which
     * of the two maps updateInfoMapToCache returns.
     */
    public static Map getAllTransactionsByApp(Long applicationId, TransactionType tType, boolean onlyMapping)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(onlyMapping ? tType.getNameVsIdMappingKey() : tType.getCacheKeyNS(), applicationId);
        Map allTransactionsInfoMap = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Fetching all transactions for applicationId :: " + applicationId + " and transaction type :: " + tType.name() + " with cache key :: " + cacheKey + " and the map size from cache is :: " + (allTransactionsInfoMap != null ? allTransactionsInfoMap.size() : 0));
        // A cached map is used only when it is non-empty, so an application with no transactions
        // is queried again on every call.
        if (allTransactionsInfoMap != null && allTransactionsInfoMap.size() > 0)
        {
            return allTransactionsInfoMap;
        }
        String query = "";
        try
        {
            query = SQLQueryAPI.getSQLString("get.alltransactions.info", new Object[]{applicationId, tType.name()}); // No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.alltransactions.info", e); // No I18N
        }
        // getInfoMap returns maps keyed by full cache keys; taking this application's key picks
        // out its inner map. Rows are parsed only if the namespace starts with one of the
        // transaction prefixes that updateInfoMapToCache recognises.
        allTransactionsInfoMap = (Map) getInfoMap(query, cacheKey).get(cacheKey); // No I18N
        // When the query could not be built, or matched nothing, the lookup gives null and the
        // caller receives a fresh empty map instead.
        return (allTransactionsInfoMap != null) ? allTransactionsInfoMap : new ConcurrentHashMap();
    }
    
    /**
     * Uncached raw-data query that maps column 1 to column 0, both as strings. Failures are logged
     * and give an empty map.
     */
    public static Map getAllNonKeyTransactionsByApp(Long applicationId)
    {
        Map allTransactionsMap = new HashMap();
        try
        {
            String query = SQLQueryAPI.getSQLString("get.all.non.excluded.and.non.key.transaction", new Object[]{applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : queryResult)
            {
                allTransactionsMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp", e); // No I18N
        }
        return allTransactionsMap;
    }
    
    /**
     * Same row shape and failure handling as getAllNonKeyTransactionsByApp, over the
     * excluded-transaction query.
     */
    public static Map getAllExcludedTransactionsByApp(Long applicationId)
    {
        Map excludedTransactionsMap = new HashMap();
        try
        {
            String query = SQLQueryAPI.getSQLString("get.all.excluded.transaction", new Object[]{applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : queryResult)
            {
                excludedTransactionsMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp", e); // No I18N
        }
        return excludedTransactionsMap;
    }
    
    /**
     * Groups every application's rows of business-transaction type 5 into application id, then
     * column 1 to column 0. For example, rows (t1,"a",3) and (t2,"b",3) give {3:{a:t1, b:t2}}.
     */
    public static Map getAllExcludedTransactions()
    {
        HashMap<Long, Map<String,String>> excludedTransactionsMap = new HashMap<Long, Map<String,String>>();
        try
        {
            String query = SQLQueryAPI.getSQLString("get.business.txn.basedon.type.id", new Object[]{5});
            List<Object[]> excludedTransactionDetails = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachResult : excludedTransactionDetails) {
                Long appId = StringUtils.getAsLong(eachResult[2]);
                Map excludedTxnMap;
                // The inner map is shared by reference, so adding to it updates the entry for that
                // application in place.
                if(excludedTransactionsMap.containsKey(appId)) {
                    excludedTxnMap = excludedTransactionsMap.get(appId);
                    excludedTxnMap.put(eachResult[1].toString(), eachResult[0].toString());
                    excludedTransactionsMap.put(appId, excludedTxnMap);
                }
                else {
                    excludedTxnMap = new HashMap<String,String>();
                    excludedTxnMap.put(eachResult[1].toString(), eachResult[0].toString());
                    excludedTransactionsMap.put(appId, excludedTxnMap);
                }
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp", e); // No I18N
        }
        return excludedTransactionsMap;
    }

    /**
     * Cache-aside load of an application's exceptions under the namespace the caller chooses.
     * Unlike the transaction loader, this returns null when nothing is cached and nothing is
     * loaded.
     */
    public static Map getAllExceptionsByApp(Long applicationId, String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId); // No I18N
        Map exceptionsInfoMap = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        if (exceptionsInfoMap != null && exceptionsInfoMap.size() > 0)
        {
            return exceptionsInfoMap;
        }
        String query = "";
        try
        {
            query = SQLQueryAPI.getSQLString("get.all.exc.byapp", new Object[]{applicationId});
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.exc.byapp", e); // No I18N
        }
        return (Map) getInfoMap(query, cacheKey).get(cacheKey); // No I18N
    }

    /**
     * Removes from the caller's list every application whose map is already cached, so the list
     * must be modifiable and will come back holding only the ids that were queried.
     */
    public static Map getAllExceptionsForAllApp(List<Long> applicationIds, String cacheKeyIndex)
    {
        try
        {
            Map exceptionInfo = new HashMap();
            Iterator iter = applicationIds.iterator();
            while (iter.hasNext())
            {
                long appId = StringUtils.getAsLong(iter.next());
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, appId); 
                // The result is keyed by full per-application cache keys, the same shape that
                // getInfoMap produces for the ids queried below.
                if (!APMInsightCacheAPI.getMap(cacheKey).isEmpty())
                {
                    exceptionInfo.put(cacheKey, APMInsightCacheAPI.getMap(cacheKey));
                    iter.remove();
                }
            }
            if (applicationIds.size() > 0)
            {
                // All remaining applications are loaded in one query over their comma-separated
                // ids. Passing the bare namespace as the cache key lets each row be filed under
                // its own application.
                String query = SQLQueryAPI.getSQLString("get.all.exc.byapp", new Object[] { StringUtils.getAsCSV(applicationIds, false) });
                Map exceptionInfoMap = getInfoMap(query, cacheKeyIndex);
                if (exceptionInfoMap != null)
                {
                    exceptionInfo.putAll(exceptionInfoMap);
                }
            }
            return exceptionInfo;
        }
        catch (Exception ex)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all exceptionInfo for All Applications ", ex);
            // Any failure, including one from the list iterator, discards partial results and
            // returns an empty map.
            return new HashMap();
        }
    }
    
    public static DBOperationInfo getOperationInfo(long operationId, long applicationId)
    {
        String opnIdString = String.valueOf(operationId);
        return getOperationInfo(opnIdString, applicationId);
    }
    
    /**
     * Looks in the application's id-to-JSON operation map first, which may itself load all
     * operations, then falls back to a single-row query that also fills the cache.
     */
    public static DBOperationInfo getOperationInfo(String operationId, long applicationId)
    {
        Map dbOperations = getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_ID_VS_OBJECT"); // NO I18N
        String jsonStr = (dbOperations != null) ? (String) dbOperations.get(operationId) : null;
        DBOperationInfo infoObj = JSONConverter.getDataAsObject(jsonStr, DBOperationInfo.class);
        return infoObj != null ? infoObj : getDBOpnInfoById(operationId, applicationId);
    }
    
    public static DBOperationInfo getDBOpnInfoById(long dbOpnId, long applicationId)
    {
        return getDBOpnInfoById(String.valueOf(dbOpnId), applicationId);
    }
    
    /**
     * Reads one DB operation row. The name key is "operation/table", for example "SELECT/orders"
     * mapped to the id, which matches the key the bulk loader uses.
     */
    public static DBOperationInfo getDBOpnInfoById(String dbOpnId, long applicationId)
    {
        DBOperationInfo dbOpnInfo = null;
        try
        {
            String query = SQLQueryAPI.getSQLString("get.dboperations.info.bydbopnid", new Object[]{dbOpnId, applicationId}); // No I18N
            Object[] dbOpnDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (dbOpnDetails != null)
            {
                dbOpnInfo = new DBOperationInfo(dbOpnDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId), dbOpnInfo.getOperationName()+"/"+dbOpnInfo.getTableName(), dbOpnId); // No I18N
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", applicationId), dbOpnId, dbOpnInfo.toJSONString()); // No I18N
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching db operation information for application " + applicationId, e);
        }
        return dbOpnInfo;
    }
    
    /**
     * Uncached lookup by the operation and table pair, with query failures rethrown unchecked.
     */
    public static Long getOperationIdByName(String operationName, String tableName, long applicationId)
    {
        Long id = -1L;
        try
        {
            String sql = SQLQueryAPI.getSQLString("get.dboperation.byname", new Object[]{operationName, tableName, applicationId}); // No I18N
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "OPERATIONID", long.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())); // No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB OPERATIONID by name", e); // No I18N
            throw new RuntimeException(e);
        }
        return id;
    }

    /**
     * On a miss this passes the bare namespace to the three-argument getInfoMap, which queries
     * this one application, and then picks this application's inner map. It returns null when
     * nothing is found.
     */
    public static Map getAllDBOperationsByApp(Long applicationId, String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId); // No I18N
        Map allDBOperationsInfoMap = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        return (allDBOperationsInfoMap != null && allDBOperationsInfoMap.size() > 0) ? allDBOperationsInfoMap : (Map) getInfoMap(cacheKeyIndex, "get.all.db.byapp", new Long[]{applicationId}).get(cacheKey); // NO I18N
    }

    public static TransactionInfo getTransactionInfo(long transactionId, long applicationId, TransactionType tType)
    {
        String txnIdString = String.valueOf(transactionId);
        return getTransactionInfo(txnIdString, applicationId, tType);
    }

    /**
     * A null type searches the merged map of all four transaction kinds; otherwise only that kind
     * is searched. Either way, an entry that is missing or does not parse leads to a single-row
     * query.
     */
    public static TransactionInfo getTransactionInfo(String transactionId, long applicationId, TransactionType tType)
    {
        TransactionInfo infoObj = null;
        String jsonString = null;
        
        if(tType != null) {
            jsonString = (String) getAllTransactionsByApp(applicationId, tType, false).get(transactionId); //No I18N
            infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
        }
        else {
            jsonString = (String) getAllTransactionsByApp(applicationId).get(transactionId); //No I18N
            infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
        }
        return infoObj != null ? infoObj : getTxnInfoById(transactionId, applicationId);
    }

    public static TransactionInfo getTxnInfoById(long transactionId, long applicationId)
    {
        return getTxnInfoById(String.valueOf(transactionId), applicationId);
    }

    /**
     * Loads one transaction row. Its own type column, not the caller's, decides which kind's name
     * and object maps receive it.
     */
    public static TransactionInfo getTxnInfoById(String transactionId, long applicationId)
    {
        TransactionInfo txnInfo = null;
        try
        {
            String query = SQLQueryAPI.getSQLString("get.transaction.info.bytxnid", new Object[]{transactionId, applicationId}); // No I18N
            Object[] txnDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (txnDetails != null)
            {
                txnInfo = new TransactionInfo(txnDetails);
                // For rows flagged as key transactions, the key-transaction monitor id is resolved
                // here regardless of collector. The bulk loader does this only for one collector.
                if(txnInfo.getKeytransaction()>0) {
                    txnInfo.setKeyTransactionId(getKeyTxnMonIdForTxnId(StringUtils.getAsLong(transactionId), applicationId));
                }
                String txnType = txnInfo.getType();
                APMInsightLogger.getLogger().log(Level.INFO, "APM Debug for traces getTxnInfoById - " + applicationId + " and transactionId :: " + transactionId + " and txnType :: " + txnType); // No I18N
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getNameVsIdMappingKey(), applicationId), txnInfo.getTransactionName(), transactionId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getCacheKeyNS(), applicationId), transactionId, txnInfo.toJSONString());
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching txn information for application " + applicationId, e);
        }
        return txnInfo;
    }
    
	/**
	 * Returns -1 when no component matches the name, host, port and application.
	 */
	public static Long getComponentIdByName(String componentName, String host, Long port, Long applicationId)
	{
		host = InsightUtilApi.getDecryptedValue(applicationId, host);
		ComponentInfo compInfo = getComponentInfoByName(componentName, host, port, applicationId);
		return (compInfo != null) ? compInfo.getComponentId() : -1L;
	}
	
	/**
	 * Passes the host both as given and in decrypted form to the named query. A failure is logged
	 * and rethrown unchecked, and no row gives null.
	 */
	public static ComponentInfo getComponentInfoByName(String componentName, String host, Long port, Long applicationId)
	{
		ComponentInfo info = null;
		try
		{
			String rawHost = InsightUtilApi.getDecryptedValue(applicationId, host);

			String sql = SQLQueryAPI.getSQLString("get.componentdetails.byname.byencrypthost", new Object[] { componentName, host, rawHost, port, applicationId }); // No I18N
			Object[] components = SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()); // No I18N
			info = (components!=null) ? new ComponentInfo(components) : null;
		}
		catch (Exception e)
		{
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB OPERATIONID by name", e); // No I18N
			throw new RuntimeException(e);
		}
		return info;
	}
    
   	public static ComponentInfo getComponentInfoById(long compId, long applicationId)
    {
        return getComponentInfoById(String.valueOf(compId), applicationId);
    }

	/**
	 * Reads one component row and caches it twice: by id, and by a "name-host:port" key such as
	 * "MYSQL-db1:3306". Both entries hold the component JSON, not the id, unlike the name maps of
	 * the other resource types.
	 */
	public static ComponentInfo getComponentInfoById(String compIdString, long applicationId)
	{
		ComponentInfo comInfo = null;
		try
		{
			String query = SQLQueryAPI.getSQLString("get.componentsdetails.bycompid", new Object[] { compIdString, applicationId }); // No I18N
			Object[] compDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if (compDetails != null)
			{
				comInfo = new ComponentInfo(compDetails);
				String compInfoStr = comInfo.toJSONString();
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId), compIdString, compInfoStr);
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId), comInfo.getComponentName() + "-" + comInfo.getHost() + ":" + comInfo.getPort(), compInfoStr);
			}
		}
		catch (Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching txn information for application " + applicationId, e);
		}
		return comInfo;
	}

	/**
	 * Pure cache read with no database fallback, so the result can be empty or null until
	 * something has loaded the map.
	 */
	public static Map getComponentInfoMapById(long applicationId)
	{
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId);
		return APMInsightCacheAPI.getMap(cacheKey);
	}
	
    /**
     * Merges the account-wide default components into this application's components. On a clash of
     * ids the default entry wins, because it is merged last.
     */
    public static Map getAllComponentsInfoByApp(Long applicationId, String cacheKeyIndex)
    {
        Map defaultComp = getDefaultComponentsInfo(cacheKeyIndex);
        Map appComp = getComponentsInfoByApp(applicationId, cacheKeyIndex);
        defaultComp = (defaultComp != null) ? defaultComp : new HashMap();
        appComp = (appComp != null) ? appComp : new HashMap();
        appComp.putAll(defaultComp);
        return appComp;
    }

    /**
     * Same contract as getAllExceptionsForAllApp: cached applications are removed from the
     * caller's list, and the rest are loaded in one CSV query and filed per application under full
     * cache keys.
     */
    public static Map getAllComponentsInfoforAllApp(List<Long> applicationIds, String cacheKeyIndex)
    {
        try
        {
            Map appComponentsList = new HashMap();
            Iterator iter = applicationIds.iterator();
            while (iter.hasNext())
            {
                long appId = StringUtils.getAsLong(iter.next());
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, appId); // No I18N
                if (!APMInsightCacheAPI.getMap(cacheKey).isEmpty())
                {
                    appComponentsList.put(cacheKey, APMInsightCacheAPI.getMap(cacheKey));
                    iter.remove();
                }
            }
            if (applicationIds.size() > 0)
            {
                String query = SQLQueryAPI.getSQLString("get.all.comp.byapp", new Object[]{StringUtils.getAsCSV(applicationIds, false)});
                // getInfoMap never returns null, so putAll here is safe even when the query
                // matched nothing.
                appComponentsList.putAll(getInfoMap(query, cacheKeyIndex));
            }
            return appComponentsList;
        }
        catch (Exception ex)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all compInfo for All Applications ", ex);
            return new HashMap();
        }
    }
    
    /**
     * Flattens per-application maps into one map keyed by the inner keys. When two applications
     * share an inner key, the one iterated last wins.
     */
    public static Map getComponentInfoMapper(Map<String, Map> compDetails)
    {
        Map compIdVsCompInfo = new HashMap();
        for ( String cacheKey : compDetails.keySet() )
        {
            compIdVsCompInfo.putAll(compDetails.get(cacheKey));
        }
        return compIdVsCompInfo;
    }

    /**
     * The account-wide components are loaded with application id 0. updateInfoMapToCache then
     * derives the account-level keys from a first row whose application id is 0, which is the key
     * looked up afterwards.
     */
    public static Map getDefaultComponentsInfo(String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithApmUserName(cacheKeyIndex); // No I18N
        return getComponentsInfo(cacheKey, 0l);
    }
    
    public static Map getComponentsInfoByApp(Long applicationId, String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId); // No I18N
        return getComponentsInfo(cacheKey, applicationId);
    }
    
    /**
     * On a miss the given full key is passed as the cache key. It is not one of the two exact
     * namespace names, so updateInfoMapToCache files every row under the first row's application
     * id.
     */
    public static Map getComponentsInfo(String cacheKey, Long applicationId)
    {
        Map appComponentsList = APMInsightCacheAPI.getMap(cacheKey);
        return ((appComponentsList != null && appComponentsList.size() > 0) ? appComponentsList : (Map) getInfoMap(cacheKey, "get.all.comp.byapp", new Long[]{applicationId}).get(cacheKey)); //No I18N
    }
    
    /**
     * Uses only the merged default and application map, with no single-row fallback, so an id
     * missing from both gives whatever JSONConverter makes of null.
     */
    public static ComponentInfo getComponentInfo(long applicationId, long componentId)
    {
        String compIdString = String.valueOf(componentId);
        String jsonStr = (String) getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compIdString);
        return JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
    }

    /**
     * Only the first id of the comma-separated list of components with this name is used, so with
     * several matches the result depends on the order in the CSV.
     */
    public static ComponentInfo getComponentInfoByType(long applicationId, String compType)
    {
        String[] compId = getComponentIdsForType(applicationId, compType).split(",", 0);
        String jsonStr = (String) getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compId[0]);
        return JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
    }

    /**
     * Builds the named query from the ids joined as CSV and delegates. Note the argument order
     * (cacheKey, sql, ids) against the two-argument overload's (sql, cacheKey). Failures give an
     * empty map rather than null.
     */
    private static Map getInfoMap(String cacheKey, String sqlToFetch, Object[] applicationIdsToFetch)
    {
        APMInsightLogger.getLogger().log(Level.FINE, "Unable to find infoMap for the cacheKey " + cacheKey); // No I18N
        try
        {
            String query = SQLQueryAPI.getSQLString(sqlToFetch, new Object[]{StringUtils.getAsCSV(applicationIdsToFetch, false)});
            return getInfoMap(query, cacheKey);
        }
        catch (Exception ex)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all information details for cachekey " + cacheKey, ex);
            return new ConcurrentHashMap();
        }
    }

    /**
     * Runs an already-built query and caches its rows. An empty query string returns an empty map
     * at once and leaves the cache untouched.
     */
    private static Map getInfoMap(String sqlToFetch, String cacheKey)
    {
        if (StringUtils.isEmptyString(sqlToFetch))
        {
            return new ConcurrentHashMap();
        }
        List<Object[]> rows = null;
        try
        {
            APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch infoMap for cacheKey {0} is \n {1}", new String[]{cacheKey, sqlToFetch});
            // Instance-config rows come from the default adapter; every other resource type is
            // read through the raw-data adapter.
            rows = SQLQueryAPI.getAsListOfArray(sqlToFetch, cacheKey.startsWith("INSTANCE_CONFIG_INFO") ? SQLQueryAPI.getQueryEnvironment().getDefaultAdapter() : SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        catch (Exception ex)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all information details for cachekey " + cacheKey, ex);
        }
        // A failed query leaves rows null, which updateInfoMapToCache turns into an empty map with
        // no cache writes.
        Map infoMap = updateInfoMapToCache(cacheKey, rows);
        APMInsightLogger.getLogger().log(Level.FINE, "infoMap for the cacheKey {0} is = {1}", new Object[]{cacheKey, infoMap});
        return infoMap;
    }

    /**
     * Turns rows into two maps keyed by full cache keys: infoMaps, whose inner maps are id to JSON
     * (or the cacheable config maps), and tempMap, whose inner maps are name to id (or
     * AgentConfigInfo objects). The prefix of cacheKey picks the row type. Null or empty rows, or
     * an unknown prefix, give an empty map and no cache writes.
     */
    @SuppressWarnings("unchecked")
    private static Map updateInfoMapToCache(String cacheKey, List<Object[]> rows)
    {
        Map infoMaps = new ConcurrentHashMap();
        Map tempMap = new ConcurrentHashMap();
        if (rows != null && rows.size() > 0)
        {
            // For config rows only the cacheable maps are stored, and the live objects are
            // returned directly, so the NAME_VS rule at the end does not apply to these two
            // branches.
            if (cacheKey.startsWith("INSTANCE_CONFIG_INFO"))
            {
                for (Object[] row : rows)
                {
                    long id = StringUtils.getAsLong(row[0].toString());
                    String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", id);
                    AgentConfigInfo configInfo = new AgentConfigInfo(row);
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                addToCache(infoMaps, cacheKey);
                return tempMap;
            }
            else if (cacheKey.startsWith("APPLICATION_CONFIG_INFO"))
            {
                for (Object[] row : rows)
                {
                    long id = StringUtils.getAsLong(row[0].toString());
                    String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", id);
                    AgentConfigInfo configInfo = new AgentConfigInfo(row);
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                addToCache(infoMaps, cacheKey);
                return tempMap;
            }
            else if (cacheKey.startsWith("TRANSACTION_INFO_MAP") || cacheKey.startsWith("BG_TRANSACTION_INFO_MAP") || cacheKey.startsWith("BG_TRANSACTION_GROUP_INFO_MAP") || cacheKey.startsWith("TRANSACTION_GROUP_INFO_MAP"))
            {
                for (Object[] row : rows)
                {
                    // Each row has its own try block, so one bad row is logged and skipped while
                    // the rest still load.
                    try {
                        TransactionInfo transaction = new TransactionInfo(row);
                        // The key-transaction monitor id is attached only when the collector is
                        // the one named in InsightUtil, and only for flagged rows.
                        if (transaction.getKeytransaction() > 0 && InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
                            transaction.setKeyTransactionId(getKeyTxnMonIdForTxnId(transaction.getTransactionId(), transaction.getApplicationId()));
                        }
                        String transactionInfoMapKey = null;
                        String transactionIdVsNameMapKey = null;
                        if (transaction.getType().equals(TransactionType.BGT.name())) {
                            transactionInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId()); // No I18N
                            transactionIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID", transaction.getApplicationId()); // No I18N
                        }
                        else if (transaction.getType().equals(TransactionType.BGT_GROUP.name())) {
                            transactionInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
                            transactionIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());
                        }
                        else if (transaction.getType().equals(TransactionType.HTTP_GROUP.name())) {
                            transactionInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
                            transactionIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());
                        }
                        else {
                            transactionInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId()); // No I18N
                            transactionIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", transaction.getApplicationId()); // No I18N
                        }
                        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Adding transaction info to map with key :: " + transactionInfoMapKey + " and transaction id :: " + transaction.getTransactionId()); // No I18N
                        appendToExistingMap(infoMaps, transactionInfoMapKey, String.valueOf(transaction.getTransactionId()), transaction.toJSONString());
                        appendToExistingMap(tempMap, transactionIdVsNameMapKey, transaction.getTransactionName(), String.valueOf(transaction.getTransactionId()));

                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Exception while processing transaction info for cache key :: " + cacheKey, e); // No I18N
                    }
                }
                
            }
            else if (cacheKey.startsWith("DBOPERATION_INFO_MAP"))
            {
                // Unlike the transaction branch, a failing row here propagates out and aborts the
                // whole load. The inner maps are ConcurrentHashMaps, which refuse null keys and
                // values, so a null name or table throws.
                for (Object[] row : rows)
                {
                    DBOperationInfo dbOperation = new DBOperationInfo(row);
                    String dbOperationInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", dbOperation.getApplicationId());
                    String dbOpnIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", dbOperation.getApplicationId());
                    appendToExistingMap(infoMaps, dbOperationInfoMapKey, String.valueOf(dbOperation.getOperationId()), dbOperation.toJSONString());
                    appendToExistingMap(tempMap, dbOpnIdVsNameMapKey, dbOperation.getOperationName()+"/"+dbOperation.getTableName(), String.valueOf(dbOperation.getOperationId()));
                }
            }
            else if (cacheKey.startsWith("APPLICATION_COMP_LIST"))
            {
                // The exact, id-less namespace names come from bulk loads over many applications,
                // so each row is filed under its own application id.
                if (cacheKey.equals("APPLICATION_COMP_LIST_ID_VS_OBJECT") || cacheKey.equals("APPLICATION_COMP_LIST_NAME_VS_OBJECT"))
                {
                    for (Object[] row : rows)
                    {
                        ComponentInfo componentInfo = new ComponentInfo(row);
                        String[] keys = getComponentCacheKeys(componentInfo.getApplicationId());
                        String appComponentsInfoKey = keys[0];
                        String appComponentsNameVsIdKey = keys[1];
                        appendToExistingMap(infoMaps, appComponentsInfoKey, String.valueOf(componentInfo.getComponentId()), componentInfo.toJSONString());
                        // The component name map holds JSON under "name-host:port", matching
                        // getComponentInfoById, rather than a name-to-id mapping.
                        appendToExistingMap(tempMap, appComponentsNameVsIdKey, componentInfo.getComponentName() + "-" + componentInfo.getHost() + ":" + componentInfo.getPort(), componentInfo.toJSONString());
                    }
                }
                else
                {
                    // A per-application key was passed in, so all rows are filed under the first
                    // row's application. An id of 0 maps to the account-wide keys through
                    // getComponentCacheKeys.
                    Long applicationId = null;
                    if (rows != null && !rows.isEmpty())
                    {
                        Object[] firstRow = rows.iterator().next();
                        ComponentInfo firstComponent = new ComponentInfo(firstRow);
                        applicationId = firstComponent.getApplicationId();

                    }
                    String[] keys = getComponentCacheKeys(applicationId);
                    String appComponentsInfoKey = keys[0];
                    String appComponentsNameVsIdKey = keys[1];
                    for (Object[] row : rows)
                    {
                        ComponentInfo componentInfo = new ComponentInfo(row);
                        appendToExistingMap(infoMaps, appComponentsInfoKey, String.valueOf(componentInfo.getComponentId()), componentInfo.toJSONString());
                        appendToExistingMap(tempMap, appComponentsNameVsIdKey, componentInfo.getComponentName() + "-" + componentInfo.getHost() + ":" + componentInfo.getPort(), componentInfo.toJSONString());
                    }
                }
            }
            else if (cacheKey.startsWith("EXCEPTION_INFO_MAP"))
            {
                for (Object[] row : rows)
                {
                    ExceptionInfo excInfo = new ExceptionInfo(row);
                    String excInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT", excInfo.getApplicationId());
                    String excInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID", excInfo.getApplicationId());
                    appendToExistingMap(infoMaps, excInfoMapKey, String.valueOf(excInfo.getExceptionId()), excInfo.toJSONString());
                    appendToExistingMap(tempMap, excInfoNameVsIdKey, excInfo.getExceptionName(), String.valueOf(excInfo.getExceptionId()));
                }
            }
            else if (cacheKey.startsWith("APP_PARAMETER_INFO_MAP"))
            {
                for (Object[] row : rows)
                {
                    AppParameterInfo appParamInfo = new AppParameterInfo(row);
                    String appParamInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", appParamInfo.getApplicationId());
                    String appParamInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", appParamInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamInfoMapKey, String.valueOf(appParamInfo.getAppParameterId()), appParamInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamInfoNameVsIdKey, appParamInfo.getAppParameterName(), String.valueOf(appParamInfo.getAppParameterId()));
                }
            }
            else if (cacheKey.startsWith("APP_PARAMETER_VIEW_INFO_MAP"))
            {
                for (Object[] row : rows)
                {
                    AppParameterViewInfo appParamViewInfo = new AppParameterViewInfo(row);
                    String appParamViewInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", appParamViewInfo.getApplicationId());
                    String appParamViewInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID", appParamViewInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamViewInfoMapKey, String.valueOf(appParamViewInfo.getViewId()), appParamViewInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamViewInfoNameVsIdKey, appParamViewInfo.getViewName(), String.valueOf(appParamViewInfo.getViewId()));
                }
            }
            
            
            // Both maps are cached, so one load fills the id and name namespaces together,
            // whichever one the caller asked for.
            addToCache(infoMaps, cacheKey);
            addToCache(tempMap, cacheKey);
        }
        // The caller's key chooses the result: a key containing "NAME_VS" gets the name maps and
        // any other key gets the id-to-object maps. For example, "EXCEPTION_INFO_MAP_NAME_VS_ID"
        // returns tempMap.
        return cacheKey.contains("NAME_VS") ? tempMap : infoMaps; // No I18N
    }

	/**
	 * Application id 0 stands for the account-wide component set, stored under user-name-scoped
	 * keys; any other id uses per-application keys. Element 0 is the id map and element 1 the name
	 * map.
	 */
	@SuppressWarnings("unchecked")
	private static String[] getComponentCacheKeys(Long applicationId)
	{
		String appComponentsInfoKey;
		String appComponentsNameVsIdKey;
		if (applicationId == 0)
		{
			appComponentsInfoKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_ID_VS_OBJECT"); // No I18N
			appComponentsNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_NAME_VS_OBJECT"); // No I18N
		}
		else
		{
			appComponentsInfoKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId); // No I18N
			appComponentsNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId); // No I18N
		}
		return new String[] { appComponentsInfoKey, appComponentsNameVsIdKey };
	}

	@SuppressWarnings("unchecked")
	private static void addToCache(Map infoMaps, String cacheKey)
	{
		for (Object key : infoMaps.keySet())
		{
			Object infoMapValueObj = infoMaps.get(key);
			if (infoMapValueObj != null)
			{
				if (infoMapValueObj instanceof Map)
				{
					Map infoMapValueAsMap = (Map) infoMapValueObj;
					APMInsightCacheAPI.addToCache((String) key, infoMapValueAsMap);
				}
				else
				{
					APMInsightCacheAPI.addToCache((String) key, infoMapValueObj);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void appendToExistingMap(Map infoMaps, String globalKey, Object key, Object value)
	{
		Map infoMap = (Map)infoMaps.get(globalKey);
		infoMap = (infoMap == null) ? new ConcurrentHashMap() : infoMap;
		infoMap.put(key, value);
		infoMaps.put(globalKey, infoMap);
	}

	@SuppressWarnings({ "unchecked", "deprecation" }) 
	public static JSONObject isAllTracesEnabled(ApplicationInfo appInfo, RequestInfo requestInfo, AgentConfigInfo agentConfig)
	{
		JSONObject obj = new JSONObject();
		if (agentConfig != null)
		{
			JSONObject agentSpecificInfo = agentConfig.getAgentSpecificInfo().getConfigDetails();
			List<Long> insIds = appInfo.getInstanceIdsAsList();
			String message = "";
			List<Object> insName = new ArrayList<>();
			// A missing "capture.all.traces" entry counts as false; a present value must be a
			// Boolean or the cast fails.
			Boolean isAllTracesEnabled = (agentSpecificInfo.get("capture.all.traces") == null ? Boolean.FALSE : (Boolean) agentSpecificInfo.get("capture.all.traces")); // No I18N
			Boolean isLowerAgentVersion = Boolean.FALSE;
			Boolean allowedApp = Boolean.FALSE;
			int insCount = 0;
			long id;
			List<Object> eachinsName;
			InstanceInfo insInfo;
			for (Long l : insIds)
			{
				id = l;
				eachinsName = new ArrayList<>();
				insInfo = appInfo.getInstanceInfoById(id);
				// This is reassigned on every pass, so after the loop it reflects only the last
				// instance in the list.
				allowedApp = (insInfo.getiType().isJava() || insInfo.getiType().isDotnet() || insInfo.getiType().isPhp());

				// Minimum versions are 7.1 for Java, 6.9 for .NET and 4.0 for PHP; an instance of
				// any other kind is never counted as too old.
				if ((insInfo.getiType().isJava() && insInfo.getAgentVersion() < 7.1f) || (insInfo.getiType().isDotnet() && insInfo.getAgentVersion() < 6.9f) || (insInfo.getiType().isPhp() && insInfo.getAgentVersion() < 4.0f))
				{
					isLowerAgentVersion = Boolean.TRUE;
					insCount++;
					eachinsName.add(insInfo.getInstanceName());
					eachinsName.add(id);
					eachinsName.add("ins");
					insName.add(eachinsName);
				}
			}
			// If every instance is too old the message says "all instances"; otherwise it gives
			// the count, for example "1 instance" or "3 instances".
			if (isLowerAgentVersion && (insCount == insIds.size()))
			{
				message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level", new Object[] { "all instances" });
			}
			else if (isLowerAgentVersion)
			{
				message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level", new Object[] { insCount == 1 ? insCount + " instance" : insCount + " instances" });
			}
			// The flag is forced to false when all instances are too old and the last one is of a
			// supported kind, or when the last one is unsupported. An empty instance list leaves
			// allowedApp false and so also forces false.
			if ((isAllTracesEnabled && insCount == insIds.size() && allowedApp) || !allowedApp)
			{
				isAllTracesEnabled = Boolean.FALSE;
			}
			obj.put("message", message);
			obj.put("instances_details", insName);
			obj.put("isAllTracesEnabled", isAllTracesEnabled);
			obj.put("isRootTrackerEnabled", StringUtils.getAsBoolean(agentSpecificInfo.get("capture.root.trackers")));
		}
		return obj;
	}
	
	/**
	 * A cached value of -1 is treated as a miss and fetched from the attribute store. Only a real,
	 * non -1 stored time is cached, so -1 is returned when neither source has a time.
	 */
	public static long getAgentLastCommunicatedTime(Long resourceId)
	{
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId);	
		Long lastCommunication = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
		APMInsightLogger.getLogger().log(Level.INFO, "Agent with id {0} last communicated time is ::{1}.",new Object[]{resourceId,lastCommunication});
		if(lastCommunication == -1)
		{
			Long lastCommunicationTimeFromDB = AttributeAndThresholdAPI.getAgentCommunicationTime(String.valueOf(resourceId));
			if(lastCommunicationTimeFromDB != null && lastCommunicationTimeFromDB != -1)
			{
				lastCommunication = lastCommunicationTimeFromDB;
				APMInsightCacheAPI.addToCache(cacheKey,lastCommunicationTimeFromDB);
			}
		}
		return lastCommunication;
	}
	
	/**
	 * Reads cached times in batches of 100 keys per multi-get, with no database fallback,
	 * appending results in input order. For example, 250 ids need three reads of 100, 100 and 50
	 * keys.
	 */
	public static List<String> getAgentLastCommunicatedTime(List<Long> resourceIds)
	{	
		List<String> lastCommunicationTimeList = new ArrayList<>();
		int batchSize = 100;
	    List<String> cacheKeys = new ArrayList<>();
	    for (int i = 0; i < resourceIds.size(); i += batchSize) 
	    {
	        int endIdx = Math.min(i + batchSize, resourceIds.size());
	        for (Long resourceId : resourceIds.subList(i, endIdx)) 
	        {
	            cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId.longValue()));
	        }
			lastCommunicationTimeList.addAll(APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()])));	
			// The key list is reused across batches and must be cleared, or each read would repeat
			// the keys of earlier batches.
			cacheKeys.clear();
	    }
		return lastCommunicationTimeList;
	}
	
	/**
	 * The query name comes from the resource type, for example COMPONENT gives
	 * "get.component.byapp". Rows are keyed by their first column, and errors give an empty map.
	 */
	public static Map getResourceDetails(long applicationId, ResourceType rType) 
	{
		try {
			String queryName = "get."+rType.name().toLowerCase()+".byapp";
			String query = SQLQueryAPI.getSQLString(queryName, new Object[] {applicationId});
			Map resourceDetails = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // For components, element 1 of each row is replaced in place by its decrypted form
            // before the map is returned.
            if(rType.equals(ResourceType.COMPONENT))
			{
				for (Object key : resourceDetails.keySet()) 
				{
					Object[] value = (Object[]) resourceDetails.get(key);
					value[1] = InsightUtilApi.getDecryptedValue(applicationId, value[1].toString());
					resourceDetails.put(key,value);
				}
			}
			return resourceDetails;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching resource details of application ::"+applicationId+" for resource ::"+rType.name(), e);
			return new HashMap();
		}
	}

	/**
	 * Groups column 1 by column 0 into lists without duplicates. For example, rows
	 * (1,"MYSQL"),(1,"MYSQL"),(2,"REDIS") give {1:[MYSQL], 2:[REDIS]}. Errors give an empty map.
	 */
	public static Map getUniqueComponentsForApplicationIds(List<Long> applicationIds)
	{
		try {
			String queryName = "get.distinct.component.byapp";
			String applications = StringUtils.getAsCSV(applicationIds,false);
			String query = SQLQueryAPI.getSQLString(queryName, new Object[] {applications});
			ArrayList<Object[]> uniqueComponents = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			Map componentsByApp = new HashMap();
            for (Object[] component : uniqueComponents) 
            {
				if (componentsByApp.containsKey(component[0])) 
				{
					List v = (List) componentsByApp.get(component[0]);
					if(!v.contains(component[1]))
					{
						v.add(component[1]);
					}
					componentsByApp.put(component[0], v);
				}
				else 
				{
					componentsByApp.put(component[0], new ArrayList<Object>() {{ add(component[1]); }});
				}
			}
			return componentsByApp;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
			return new HashMap();
		}
	}
	
	/**
	 * Builds application to component to count from rows (app, component, count). When a component
	 * repeats for an application, the first count seen is kept.
	 */
	public static Map getUniqueComponentsAndNodeCountForApplicationIds(List<Long> applicationIds)
	{
		try {
			String queryName = "get.distinct.component.count.byapp";
			String applications = StringUtils.getAsCSV(applicationIds,false);
			String query = SQLQueryAPI.getSQLString(queryName, new Object[] {applications});
			ArrayList<Object[]> uniqueComponents = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			Map componentsByApp = new HashMap();
            for (Object[] component : uniqueComponents) 
            {
				if (componentsByApp.containsKey(component[0])) 
				{
					Map v = (Map) componentsByApp.get(component[0]);
					if(!v.containsKey(component[1]))
					{
					    v.put(component[1],component[2]);
					}
					componentsByApp.put(component[0], v);
				}
				else 
				{
					componentsByApp.put(component[0], new HashMap<Object,Object>() {{ put(component[1],component[2]); }});
				}
			}
			return componentsByApp;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
			return new HashMap();
		}
	}

	/**
	 * A null resIds means all of the account's applications. The query name comes from the type's
	 * short name, and the result is keyed by the first column.
	 */
	public static Map getResourceUsage(Object[] resIds, ResourceType rType)
	{
		try {
			String queryName = "get.apps.by."+rType.getShortName().toLowerCase()+".usage";
			resIds = (resIds!=null) ? resIds : InsightUtilApi.getAllApplicationIds().toArray();
			String query = SQLQueryAPI.getSQLString(queryName, new Object[] {StringUtils.getAsCSV(resIds,false),0});
			return SQLQueryAPI.getAsMapForColumnKey(query, 1, false,  SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching usage of ::"+rType.name(), e);
			return new HashMap();
		}
	}
	
	/**
	 * Cache-aside load of an application's parameters under the caller's namespace. It can return
	 * null when nothing is cached or loaded.
	 */
	public static Map getAllAppParametersByApp(Long applicationId, String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId); // No I18N
        Map appParametersMap = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        if (appParametersMap != null && appParametersMap.size() > 0)
        {
            return appParametersMap;
        }
        String query = "";
        try
        {
            query = SQLQueryAPI.getSQLString("get.all.app.param.by.app", new Object[]{applicationId});
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.app.param.by.app", e); // No I18N
        }
        return (Map) getInfoMap(query, cacheKey).get(cacheKey); // No I18N
    }
	
	/**
	 * Turns the comma-separated glob list into an alternation regex, for example "a*,b" becomes
	 * "(a.*)|(b)". Other regex characters pass through unescaped, and an unset or empty setting
	 * gives "".
	 */
	public static String getSkipTxnPattern(Long applicationId)
	{
		AgentConfigInfo appConfig = getAgentConfigForApplicationId(applicationId);
		if (appConfig != null && !appConfig.getAgentSpecificConfig().isEmpty() && appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns"))
		{
			String txnSkipPattern = appConfig.getAgentSpecificConfig().get("transaction.skip.patterns").toString();
			if (!txnSkipPattern.isEmpty())
			{
				txnSkipPattern = txnSkipPattern.replaceAll(",", ")|(");
				txnSkipPattern = txnSkipPattern.replaceAll("\\*", ".*");
				txnSkipPattern = "(" + txnSkipPattern + ")";
				return txnSkipPattern;
			}
		}
		return "";
	}
	
	public static Object getTransactionConfigByConfigName(Long appId, String configName)
	{
		AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
		return getTransactionConfig(appId, configName, agentConfig);
	}
	
	/**
	 * The type of the result depends on configName: a regex string for skip patterns, a map of key
	 * to [position, group] for positional grouping, and a pattern-to-name map for any other key. A
	 * missing config or key, or any error, gives null, so callers must cast to match the name they
	 * ask for.
	 */
	public static Object getTransactionConfig(Long applicationId, String configName, AgentConfigInfo appConfig)
    {
		try {
			if (appConfig == null || appConfig.getAgentSpecificConfig().isEmpty()) {
				return null;
			}
			if (configName.contentEquals("transaction.skip.patterns") && appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns"))
			{
				String txnSkipPattern = appConfig.getAgentSpecificConfig().get("transaction.skip.patterns").toString();
				if (!txnSkipPattern.isEmpty()) {
					txnSkipPattern = txnSkipPattern.replaceAll(",", ")|(");
					txnSkipPattern = txnSkipPattern.replaceAll("\\*", ".*");
					txnSkipPattern = "(" + txnSkipPattern + ")";
					return txnSkipPattern;
				}
				return null;
			}
			else if (!appConfig.getAgentSpecificConfig().containsKey(configName)) {
				return null;
			}
			else if (appConfig.getAgentSpecificConfig().containsKey(configName) && configName.equals("transaction.grouping.by.position")) {
				// Each line must be "key:position:group" with non-empty key and position;
				// "/api:2:users" gives "/api" to ["2","users"]. Lines with any other number of
				// parts are skipped.
				String[] txnGrouping = appConfig.getAgentSpecificConfig().get(configName).toString().split("\n");
				Map<String, String[]> grouping = new HashMap<>();
				if (txnGrouping.length>0) {
					for (int i=0;i<txnGrouping.length;i++) {
						String[] pattern = txnGrouping[i].split(":");
						String[] positionGrpName = new String[2];
						if (pattern.length==3 && pattern[0].length() > 0 && pattern[1].length() > 0) {
							positionGrpName[0] = pattern[1];
							positionGrpName[1] = pattern[2];
							grouping.put(pattern[0], positionGrpName);
						}
					}
					return grouping;
				} else {
					return null;
				}
			}
			else {
				// Each line is "pattern=name". Lines with no "=" or an empty pattern are skipped,
				// and a third part after a second "=" is ignored.
				String[] txnGrouping = appConfig.getAgentSpecificConfig().get(configName).toString().split("\n");
				Map<String, String> grouping = new HashMap<>();
				if (txnGrouping.length > 0) {
					for (int i = 0; i < txnGrouping.length; i++) {
						String[] pattern = txnGrouping[i].split("=");
						if (pattern.length > 1 && !pattern[0].isEmpty()) {
							pattern[0] = pattern[0].replaceAll("(\\.\\*)|(\\*)", ".*");
							grouping.put(pattern[0], pattern[1]);
						}
					}
					return grouping;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching tansaction config  of ::"+configName+ " for application id"+applicationId, e);
			return null;
		}
    }
	
	/**
	 * Uncached lookup by parameter name returning an int id, with query failures logged and
	 * rethrown unchecked.
	 */
	public static int getAppParameterIdByName(String appParameterName, long applicationId)
    {
        int id = -1;
        try
        {
            
            String sql = SQLQueryAPI.getSQLString("get.app.param.id.by.name", new Object[]{appParameterName, applicationId}); //No I18N
            id = StringUtils.getAsInteger(SQLQueryAPI.getResultFromColumn(sql, -1, "PARAMID", int.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())); //No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB PARAMID by name", e); //No I18N
            throw new RuntimeException(e);
        }
        return id;
    }
	
	public static AppParameterInfo getAppParameterInfoById(int appParamId, long applicationId)
    {
        return getAppParameterInfoById(String.valueOf(appParamId), applicationId);
    }
    
    /**
     * Reads one parameter row and writes both its name-to-id and id-to-JSON cache entries, keyed
     * by the caller's string id. Errors are logged and give null.
     */
    public static AppParameterInfo getAppParameterInfoById(String appParamId, long applicationId)
    {
        AppParameterInfo appParamInfo = null;
        try
        {
            String query = SQLQueryAPI.getSQLString("get.app.param.info.by.paramid", new Object[]{appParamId, applicationId}); // No I18N
            Object[] appParamDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamDetails != null)
            {
                appParamInfo = new AppParameterInfo(appParamDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId), appParamInfo.getAppParameterName(), appParamId); // No I18N
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", applicationId), appParamId, appParamInfo.toJSONString()); // No I18N
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter information for application " + applicationId, e);
        }
        return appParamInfo;
    }
    
    /**
     * Cache-aside load of parameter views under the caller's namespace, with the same null result
     * on a miss that finds nothing.
     */
    public static Map getAllAppParameterViewsByApp(Long applicationId, String cacheKeyIndex)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId); // No I18N
        Map appParameterViewsMap = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        if (appParameterViewsMap != null && appParameterViewsMap.size() > 0)
        {
            return appParameterViewsMap;
        }
        String query = "";
        try
        {
            query = SQLQueryAPI.getSQLString("get.all.app.param.view.by.app", new Object[]{applicationId});
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.app.param.view.by.app", e); // No I18N
        }
        return (Map) getInfoMap(query, cacheKey).get(cacheKey); // No I18N
    }
    
    /**
     * Uncached view-id lookup with the same rethrow-on-failure contract as
     * getAppParameterIdByName.
     */
    public static int getAppParameterViewIdByName(String viewName, long applicationId)
    {
        int id = -1;
        try
        {
            String sql = SQLQueryAPI.getSQLString("get.app.param.view.id.by.name", new Object[]{viewName, applicationId}); //No I18N
            id = StringUtils.getAsInteger(SQLQueryAPI.getResultFromColumn(sql, -1, "VIEWID", int.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())); //No I18N
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB VIEW by name", e); //No I18N
            throw new RuntimeException(e);
        }
        return id;
    }
    
    public static AppParameterViewInfo getAppParameterViewInfoById(int viewId, long applicationId)
    {
        return getAppParameterViewInfoById(String.valueOf(viewId), applicationId);
    }
    
    /**
     * Single-row view lookup that fills both view cache maps when found and gives null on error.
     */
    public static AppParameterViewInfo getAppParameterViewInfoById(String viewId, long applicationId)
    {
        AppParameterViewInfo appParamViewInfo = null;
        try
        {
            String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.viewid", new Object[]{viewId, applicationId}); // No I18N
            Object[] appParamViewDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamViewDetails != null)
            {
                appParamViewInfo = new AppParameterViewInfo(appParamViewDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID", applicationId), appParamViewInfo.getViewName(), viewId); // No I18N
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", applicationId), viewId, appParamViewInfo.toJSONString()); // No I18N
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter view information for application " + applicationId, e);
        }
        return appParamViewInfo;
    }
  
    /**
     * Returns the raw first row for a view, with no cache; null means no row or a failed query.
     */
    public static Object[] getViewInfo(int viewId)
    {
        try
        {
        	String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.id", new Object[] { viewId });
            return SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        catch(Exception e)
        {
        	APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching view info for view id ::" + viewId, e);
        	return null;
        }
    }
    
	/**
	 * Tries the merged default and application components, then the default components again. It
	 * returns null when neither has the id.
	 */
	public static String getComponentNameById(Long applicationId, Long componentId) {
		ComponentInfo compInfo = getComponentInfo(applicationId, componentId);
		if (compInfo != null) {
			return compInfo.getComponentName();
		}
		Map defaultComponents = getDefaultComponentsInfo("APPLICATION_COMP_LIST_ID_VS_OBJECT");
		if (defaultComponents != null && defaultComponents.containsKey(String.valueOf(componentId))) {
			String jsonStr = (String) defaultComponents.get(String.valueOf(componentId));
			compInfo = JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
		}
		return compInfo != null ? compInfo.getComponentName() : null;
	}
    
    /**
     * Returns the ids of components with this name as CSV. Cached or loaded component maps are
     * searched first, then the database is queried when none match; any failure gives null rather
     * than an empty string.
     */
    public static String getComponentIdsForType(Long applicationId, String componentName)
	{
		try
		{ // Get all components with this componentName related to this application.
			Map compInfo = getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
			String compIdsCsv = getComponentIdsByName(componentName, compInfo);
			if (!compIdsCsv.isEmpty())
			{
				return compIdsCsv;
			}
			String query = SQLQueryAPI.getSQLString("get.componentids.by.componentname", new Object[] { componentName, applicationId });
			List<String> compIds = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			return StringUtils.getAsCSV(compIds, false);

		}
		catch (Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component ids based on type " + applicationId, e);
			return null;
		}
	}
    
    /**
     * Scans every entry and keeps ids whose component name equals the argument exactly. An entry
     * that fails to parse or has no name is logged and skipped.
     */
    public static String getComponentIdsByName(String componentName, Map compInfo)
	{
		List<String> compIds = new ArrayList<String>();
		for (Object entry : compInfo.keySet())
		{
			Object compInfoObj = null;
			ComponentInfo componentInfo = null;
			try
			{
				compInfoObj = compInfo.get(entry.toString());
				componentInfo = JSONConverter.getDataAsObject(compInfoObj.toString(), ComponentInfo.class); // No I18N
				if (componentInfo.getComponentName().equals(componentName))
				{
					compIds.add(String.valueOf(componentInfo.getComponentId()));
				}
			}
			catch (Exception e)
			{
				APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Exception in getting component ids for component name - " + componentName, e);
				APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Component details - comp info obj is " + (compInfoObj == null ? "null" : compInfoObj.toString() + " ; comp info map is " + (componentInfo == null ? null : componentInfo.toJSONString())));
			}
		}
		return StringUtils.getAsCSV(compIds, false);
	}
    
	@SuppressWarnings("unchecked")
	public static void updateTxnKeyValue(long applicationId, String txnId, int keyValue)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("update.key.transactions", new Object[] { keyValue, applicationId, txnId });
			SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction key value ", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void updateTxnKeyValueOnDelete(String keyTxnIds, String txnIds)
	{
		try 
		{
			List<String> deleteQuery = new ArrayList();
			deleteQuery.add(SQLQueryAPI.getSQLString("delete.apm_keytransaction.by_resourceid", new Object[] { keyTxnIds }));
			SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			String updateQuery = SQLQueryAPI.getSQLString("update.key.transaction.bytxnid", new Object[] {0,txnIds });
			SQLQueryAPI.executeUpdate(updateQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in updating key txn value after monitor deletion", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void updateApplicationConfig(ApplicationInfo appInfo, AgentConfigInfo newConfig)
	{
		Long appId = appInfo.getApplicationId();
		try
		{
		    if (newConfig != null)
		    {
				AgentConfigInfo oldConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
				// An insert is used when no config exists yet for the application; otherwise the
				// existing config is customized.
				String queryName = oldConfig == null ? "insert.agentconfig" : "customize.agentconfig";
				InsightUtilApi.writeConfigDataToMultiple(appInfo, appInfo.getInstanceIds(), queryName, newConfig, true);
				
				// Add config to redis
				String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
				APMInsightCacheAPI.addToCache(cacheKey, newConfig.getConfigAsMapForCache());

				// Prepare agent response and add to response queue.
				Long[] instanceIds = appInfo.getInstanceIds();
				for (Long instanceId : instanceIds)
				{
					AgentResponseQueue.add(instanceId, ResponseCode.AGENT_COFIG_UPDATED);
					APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId.longValue()), newConfig.getConfigAsMapForCache());
				}
		    }
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating application config ", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void markKeyTxns(Long appId, List<Long> newKeyTxnList)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("reset.key.transactions", new Object[] { appId });
			SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if (newKeyTxnList.size() > 0)
			{
				String newKeyTxns = StringUtils.getAsCSV(newKeyTxnList, false);
				String updateQuery = SQLQueryAPI.getSQLString("update.key.transactions", new Object[] { 1, appId, newKeyTxns });
				SQLQueryAPI.executeUpdate(updateQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating keyTransactions in db", e);
		}
	}
			
	/**
	 * Returns an empty list rather than null when the query fails or yields nothing.
	 */
	public static List getkeyMonIds(Long applicationId)
	{
		List keyTxnIds = null;
		try 
		{
			String query = SQLQueryAPI.getSQLString("get.key.txnmon.ids.byapp", new Object[]{applicationId});
			keyTxnIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());	
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransaction monitor ids in db", e);
		}
		return keyTxnIds != null ? keyTxnIds : new ArrayList();
	}
	
	/**
	 * Removes the given ids from the HTTP and background id-to-object cache maps only; group maps
	 * and name-to-id maps keep their entries.
	 */
	public static void updateTransactionList(List<Long> txnIds, Long applicationId)
	{
		APMInsightLogger.getLogger().log(Level.INFO, "APM Debug Print : Delete transaction list in cache for application id - " + applicationId);
		String cacheKeyHttp = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.HTTP.getCacheKeyNS(), applicationId);
		String cacheKeyBgt = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.BGT.getCacheKeyNS(), applicationId);
		String[] keysArray = txnIds.stream().map(String::valueOf).toArray(String[]::new);
		APMInsightCacheAPI.removeFromMap(cacheKeyHttp, keysArray);
		APMInsightCacheAPI.removeFromMap(cacheKeyBgt, keysArray);
	}
	
	/**
	 * Maps each key of getAllKeyTxnInfoByApp back to its application. Those keys come from column
	 * 0 of the key-transaction query, the column getAllKeyTransactions reads as the key
	 * transaction id.
	 */
	public static HashMap<Long, Long> getKeyTxnIdsForApplicationIds(List<Long> applicationIds) {
        
        HashMap<Long,Long> txnIdVsAppId = new HashMap<Long,Long>();
        for(Long appId : applicationIds) {
            Map keyTxnInfoMap = APMInsightDBUtil.getAllKeyTxnInfoByApp(appId);
            if(!keyTxnInfoMap.isEmpty()) {
                List<String> txnIdList = new ArrayList<>(keyTxnInfoMap.keySet());
                for(String txnid : txnIdList) {
                    txnIdVsAppId.put(StringUtils.getAsLong(txnid), appId);
                }
            }
        }
        return txnIdVsAppId;
    }

	public static List<Long> getKeyTxnIds(Long applicationId)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("get.key.transactions", new Object[]{applicationId});
			return SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions list in db", e);
			return new ArrayList();
		}
	}
	
	/**
	 * Returns raw rows from the default store; the two methods below read column 1 and column 0 of
	 * them.
	 */
	public static List<Object[]> getKeyAppParams(Long applicationId)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[]{applicationId});
			return SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
			return new ArrayList();
		}
	}
	
    public static List<Long> getKeyAppParams(List<Long> applicationIds)
    {
        try
        {
            String appIds = StringUtils.getAsCSV(applicationIds, false);
            String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[] { appIds });
            List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Long> keyParams = new ArrayList<Long>();
            for (Object[] eachAppParam : result) {
                // Column 0 must already be a Long; any other type makes the cast fail, and the
                // whole call then returns an empty list.
                keyParams.add((Long) eachAppParam[0]);
            }
            return keyParams;
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
            return new ArrayList();
        }
    }
	
    public static List<Long> getKeyAppParamIds(Long applicationId)
    {
        List<Object[]> result = getKeyAppParams(applicationId);
        List<Long> keyParams = new ArrayList<Long>();
        for (Object[] eachAppParam : result) {
            keyParams.add((Long) eachAppParam[1]);
        }
        return keyParams;
    }
    
    public static List<Long> getKeyAppParamMonIds(Long applicationId)
    {
        List<Object[]> result = getKeyAppParams(applicationId);
        List<Long> keyParams = new ArrayList<Long>();
        for (Object[] eachAppParam : result) {
            keyParams.add((Long) eachAppParam[0]);
        }
        return keyParams;
    }
    
    /**
     * Returns an empty map unless InsightUtilApi's account check passes. Otherwise it gives cached
     * column 1 to column 0 strings, loading them from the database when the cache is empty.
     */
    public static Map getAllKeyAppParamIdsMap(Long applicationId)
    {   
        if(!InsightUtilApi.isZohoCorpUser()) {
            return new HashMap();
        }
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPPARAMID_VS_KEYPARAMID", applicationId);
        Map appParamIdMap = APMInsightCacheAPI.getMap(cacheKey);
        if(appParamIdMap == null) {
            appParamIdMap = new HashMap();
        }
        if(appParamIdMap.isEmpty())
        {
            try {
                List<Object[]> queryResult = getKeyAppParams(applicationId);
                for (Object[] eachResult : queryResult) {
                    appParamIdMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
                }
                // Only non-empty results are cached, so an application without key parameters is
                // queried on every call.
                if(!appParamIdMap.isEmpty()) {
                    APMInsightCacheAPI.addToCache(cacheKey, appParamIdMap); 
                }
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all the key app param ids for application - " + applicationId, e);
            }
        }
        return appParamIdMap;
    }
    
    
	/**
	 * Joins the names from the key-transaction name query into one comma-separated string, or ""
	 * on failure.
	 */
	public static String getKeyTxnList(Long applicationId)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", new Object[]{applicationId});
			List<String> keyTxns = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			return StringUtils.getAsCSV(keyTxns,false);
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions names in db", e);
			return "";
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Map getKeyTxnNameVsId(Long applicationId)
	{
		try 
		{
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", new Object[]{applicationId});
			ArrayList<Object[]> keyTxns = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			Map<String,Long> map = new HashMap();
			Map allTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
			for(Object[] arr : keyTxns) {
				String jsonStr = (String) allTxnsInfo.get(String.valueOf(arr[1]));
				TransactionInfo transactionInfo = JSONConverter.getDataAsObject(jsonStr, TransactionInfo.class);
				if (transactionInfo != null) {
					map.put((String) arr[0], transactionInfo.getKeyTransactionId());
				}
			}
			return map;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions names in db", e);
			return new HashMap();
		}
	}
	
	/**
	 * Every key must have a non-null ApplicationInfo, since each value is dereferenced.
	 */
	public static List<Long> getAllInstanceIds(Map<Long, ApplicationInfo> applicationInfoMap)
	{
		List<Long> instanceIds = new ArrayList<>();
		for(long appId : applicationInfoMap.keySet())
		{
			instanceIds.addAll(applicationInfoMap.get(appId).getInstanceIdsAsList());
		}
		return instanceIds;
	}
	
	/**
	 * Inverts application-to-instances into instance-to-application; an instance listed under two
	 * applications ends up with whichever is iterated last.
	 */
	public static Map<Long,Long> getAppIdByInsId(Map<Long, ApplicationInfo> applicationInfoMap)
	{
		Map<Long,Long> appIdByInsId = new HashMap<Long,Long>();
		for(long appId : applicationInfoMap.keySet())
		{
			List<Long> insIds = applicationInfoMap.get(appId).getInstanceIdsAsList();
			for(long insId : insIds)
			{
				appIdByInsId.put(insId, appId);
			}
		}
		return appIdByInsId;
			
	}
	
	/**
	 * Per-instance config lookup. The instance's application is resolved first because the
	 * write-back path needs it, and any failure gives null.
	 */
	public static AgentConfigInfo getAgentConfigForInstanceId(long instanceId)
	{
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);
		try
		{
			return getAgentConfig(instanceId, cacheKey, getApplicationInfoForInsId(instanceId));
		}
		catch (Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while getting agent config for instance", e);
		}
		return null;
	}
	
	public static AgentConfigInfo getAgentConfigForApplicationId(long appId)
	{
	    String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
		 return getAgentConfig(appId, cacheKey, getApplicationInfo(appId));
	}
	
	/**
	 * Skips the application lookup when the caller already has the ApplicationInfo.
	 */
	public static AgentConfigInfo getAgentConfigForApplicationId(long appId, ApplicationInfo applicationInfo)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
         return APMInsightDBUtil.getAgentConfig(appId, cacheKey, applicationInfo);
    }

    /**
     * Queries in batches of 4000 ids to keep each IN list bounded. The flag column may arrive as a
     * Boolean or as a number, where any non-zero number counts as true. Failures give whatever
     * batches were gathered before them.
     */
    public static Map<Long, Boolean> getShowInstancePortNumberForResIds(List<Long> resIds)
    {
        Map<Long, Boolean> resultMap = new HashMap<Long, Boolean>();
        if(resIds == null || resIds.isEmpty()) {
            return resultMap;
        }
        try {
            List<Object[]> resultSet = new ArrayList<Object[]>();
            int batchSize = 4000;
            for (int i = 0; i < resIds.size(); i += batchSize) {
                int endIdx = Math.min(i + batchSize, resIds.size());
                String query = SQLQueryAPI.getSQLString("get.show_instance_port_number.byresourceid", new Object[] { StringUtils.getAsCSV(resIds.subList(i, endIdx), false) });
                resultSet.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
            }
            for (Object[] eachResult : resultSet) {
                Long applicationId = StringUtils.getAsLong(eachResult[0]);
                Boolean showInstancePortNumber = eachResult[1] instanceof Boolean ? (Boolean)eachResult[1] : (StringUtils.getAsInteger(eachResult[1]) != 0);
                resultMap.put(applicationId, showInstancePortNumber);
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching agents config details for appids " + resIds, e);
        }
        return resultMap;
    }
	
	/**
	 * Profile configs have no owning application, so null is passed and the profile write path is
	 * taken.
	 */
	public static AgentConfigInfo getAgentConfigForAgentConfigProfileId(long profileId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("PROFILEID_VS_CONFIG_INFO", profileId);
		return getAgentConfig(profileId, cacheKey, null);
	}
	
    /**
     * Cache-aside config lookup shared by the instance, application and profile variants. A cached
     * config flagged by isInCache is first persisted with "customize.agentconfig" and re-cached. A
     * persist failure is logged and the cached config is still returned; a database miss gives
     * null.
     */
    public static AgentConfigInfo getAgentConfig(long resourceId, String cacheKey, ApplicationInfo appInfo)
    {
        AgentConfigInfo configInfo = null;
        Map config = APMInsightCacheAPI.getMap(cacheKey); // No I18N
        if (config != null && !config.isEmpty())
        {
            configInfo = new AgentConfigInfo(config);
            if (configInfo.isInCache())
            {
                try
                {
                	// The cache key's namespace, not the arguments, decides which writeConfigData
                	// overload runs.
                	if(cacheKey.startsWith("PROFILEID_VS_CONFIG_INFO"))
                	{
                		InsightUtilApi.writeConfigData(resourceId, "customize.agentconfig", configInfo);
                	}
					else {
                		InsightUtilApi.writeConfigData(appInfo, resourceId, "customize.agentconfig", configInfo);
                	}
                    APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
                }
                catch (Exception e)
                {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating agent config details", e); // No I18N
                }
            }
            return configInfo;
        }
        try
        {
            String query = SQLQueryAPI.getSQLString("get.agentconfig.byresourceid", new Object[] { resourceId });
            Object[] configData = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            if (configData != null)
            {
                configInfo = new AgentConfigInfo(configData);
                APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching agents config details for cachekey " + cacheKey, e);
        }
        return configInfo;
    }
    
    /**
     * Returns null rather than an empty list when no function matches. The returned list is
     * fixed-size, backed by the parsed array.
     */
    public static List<Long> getFunctionIdsBySubType(String subType, long applicationId) throws Exception
    {
    	String query = SQLQueryAPI.getSQLString("get.function.by.subtype", new Object[]{subType, applicationId});
    	APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch functionIds from subType is \n"+query);
    	String funIds = SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    	if(funIds.isEmpty()) {
    	    return null;
    	}
    	return Arrays.asList(StringUtils.getAsLongArrayFromCSV(funIds));
    }
    
    /**
     * Maps transaction id (column 1) to key-transaction id (column 0) as strings. As with key
     * parameters, only non-empty results are cached.
     */
    public static Map getAllKeyTxnId(Long applicationId)
    {   
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
        Map txnIdMap = APMInsightCacheAPI.getMap(cacheKey);
        if(txnIdMap == null) {
            txnIdMap = new HashMap();
        }
        if(txnIdMap.isEmpty()) {
            try {
                String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid", new Object[]{applicationId});
                List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                for (Object[] eachResult : queryResult) {
                    txnIdMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
                }
                if(!txnIdMap.isEmpty()) {
                    APMInsightCacheAPI.addToCache(cacheKey, txnIdMap);
                }
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all the key txn ids for application - " + applicationId, e); 
            }
        }
        return txnIdMap;
    }
    
    /**
     * Groups rows (keyTxnId, txnId, appId) per application into JSON with "key_transactions" and
     * "transaction_ids" lists, and adds entry -1 listing every key-transaction id. Rows (7,70,1)
     * and (8,80,1) give 1 to two entries with ids [70,80], and -1 to [7,8].
     */
    public static Map<Long, Object> getAllKeyTransactions(List<Long> applicationIds)
    {
        Map<Long,Object> resultMap = new HashMap<Long,Object>();
        try {
            String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid", new Object[]{StringUtils.getAsCSV(applicationIds, false)});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Long> keyTxnIdsList = new ArrayList<Long>();
            for(Object[] eachResult : resultSet) {
                Long applicationId = StringUtils.getAsLong(eachResult[2]);
                Long txnId = StringUtils.getAsLong(eachResult[1]);
                Long keyTxnId = StringUtils.getAsLong(eachResult[0]);
                keyTxnIdsList.add(keyTxnId);
                JSONObject json = resultMap.containsKey(applicationId) ? (JSONObject)resultMap.get(applicationId) : new JSONObject();
                List<JSONObject> keyTxnJsonList = json.containsKey("key_transactions") ? (ArrayList)json.get("key_transactions") : new ArrayList<JSONObject>();
                List<Long> txnIdList = json.containsKey("transaction_ids") ? (ArrayList)json.get("transaction_ids") : new ArrayList<Long>();
                JSONObject keyTxnJson = new JSONObject();
                keyTxnJson.put("id",keyTxnId);
                keyTxnJson.put("transaction_id",txnId);
                keyTxnJson.put("application_id",applicationId);
                keyTxnJsonList.add(keyTxnJson);
                txnIdList.add(txnId);
                JSONObject appJson = new JSONObject();
                appJson.put("key_transactions",keyTxnJsonList);
                appJson.put("transaction_ids",txnIdList);
                // Each row wraps the same growing lists in a fresh JSON object, so the last put
                // for an application holds all of its rows.
                resultMap.put(applicationId, appJson); 
            }
            // The -1 entry is added only after every row succeeds; on a failure the caller gets
            // the applications processed so far without it.
            resultMap.put(-1L, keyTxnIdsList); 
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key transactions", e);
        }
        return resultMap;
    }
    
    
    /**
     * Cache-aside application lookup for a key-transaction monitor. Non-positive cached values
     * count as misses, and failures return -1.
     */
    public static Long getAppIdForKeyTxnId(Long txnMonId)
    {
        Long applicationId = -1L;
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_APPID", txnMonId);
            applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
            if(applicationId > 0) {
                return applicationId;
            }
            String query = SQLQueryAPI.getSQLString("get.app.id.for.keytxn.id", new Object[]{txnMonId});
            applicationId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            APMInsightCacheAPI.addToCache(cacheKey, applicationId);
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting Application id for transaction id : " + txnMonId, e);
        }
        return applicationId;
    }
    
    /**
     * Uncached counterpart of getAppIdForKeyTxnId for key parameters, returning -1 on failure.
     */
    public static Long getAppIdForKeyParamId(Long paramMonId)
    {
        Long applicationId = -1L;
        try {
            String query = SQLQueryAPI.getSQLString("get.app.id.for.keyparam.id", new Object[]{paramMonId});
            applicationId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting Application id for paramId : " + paramMonId, e);
        }
        return applicationId;
    }

	/**
	 * Keeps only applications whose parameter map is non-null and non-empty.
	 */
	public static Map getAllAppParamInfoByApp(List<Long> applicationIdList) {
		Map<Long, Map> appIdVsAppParamInfo = new HashMap();
		for (Long appId : applicationIdList) {
			Map appParamInfo = getAllAppParametersByApp(appId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
			if (appParamInfo != null && !appParamInfo.isEmpty()) {
				appIdVsAppParamInfo.put(appId, appParamInfo);
			}
		}
		return appIdVsAppParamInfo;
	}
    
    /**
     * Cache-aside mapping from key-transaction monitor to transaction id, using the same miss rule
     * as getAppIdForKeyTxnId.
     */
    public static Long getTxnIdForKeyTxnMon(Long keyTxnId)
    {
        Long txnId = -1L;
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_TXNID", keyTxnId);
            txnId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
            if(txnId > 0) {
                return txnId;
            }
            String query = SQLQueryAPI.getSQLString("get.txn.id.for.keytxn.id", new Object[]{keyTxnId});
            txnId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            APMInsightCacheAPI.addToCache(cacheKey, txnId);

        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction id for Key transaction monitor : " + keyTxnId, e);
        }
        return txnId;
    }
    
    /**
     * One uncached query for all ids, mapping column 0 to column 1. An empty input list skips the
     * query.
     */
    public static Map<Long, Long> getTxnIdMapForKeyTxnMon(List<Long> keyTxnIds) {
        Map<Long, Long> txnIdMap = new HashMap<>();
        if(!keyTxnIds.isEmpty()) {
            try {
                String query = SQLQueryAPI.getSQLString("get.txn.ids.for.keytxn.ids", new Object[] {StringUtils.getAsCSV(keyTxnIds, false)});
                List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if(!queryResult.isEmpty()) {
                    for(Object[] eachTxn:queryResult) {
                        txnIdMap.put(StringUtils.getAsLong(eachTxn[0]), StringUtils.getAsLong(eachTxn[1]));
                    }
                }
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction ids for Key transaction monitors : " + keyTxnIds, e);
            }
        }
        return txnIdMap;
    }
    
    /**
     * The cache is a per-application hash keyed by transaction id. Only positive results are
     * stored, so a transaction that is not a key transaction reaches the database on every call.
     */
    public static Long getKeyTxnMonIdForTxnId(Long txnId, Long applicationId) {
        Long keyTxnId = -1L;
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID",applicationId);
            keyTxnId = StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, txnId));
            if(keyTxnId > 0) {
                return (keyTxnId);
            }
            String query = SQLQueryAPI.getSQLString("get.keytxn.id.by.txnid", new Object[] {txnId});
            keyTxnId = StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
            if(keyTxnId > 0) {
                APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(txnId), String.valueOf(keyTxnId));
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key transaction monitor id for transaction id : " + txnId, e);
        }
        return keyTxnId;
    }
    
    /**
     * Intersects a copy of the list with the valid ids, so the caller's list is not changed.
     */
    public static Map<Long, Map> getAllKeyTxnInfoByApp(List<Long> applicationIdList, List<Long> validAppIds) {
        List<Long> appIds = new ArrayList(applicationIdList);
        appIds.retainAll(validAppIds);
        return getAllKeyTxnInfoByApp(appIds);
    }
    
    public static Map<Long, Map> getAllKeyTxnInfoByApp(List<Long> applicationIdList) {
        Map<Long, Map> appIdVsKeyTxnInfo = new HashMap<>();
        for(Long appId : applicationIdList) {
            Map keyTxnInfoMap = getAllKeyTxnInfoByApp(appId);
            if(!keyTxnInfoMap.isEmpty()) {
                appIdVsKeyTxnInfo.put(appId, keyTxnInfoMap);
            }
        }
        return appIdVsKeyTxnInfo;
    }
    
    /**
     * Maps column 0 of each key-transaction row to its JSON and caches the map only when rows
     * exist.
     */
    public static Map getAllKeyTxnInfoByApp(Long applicationId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId);
        Map<String, String> keyTxnInfoMap = APMInsightCacheAPI.getMap(cacheKey);
        if(keyTxnInfoMap == null || keyTxnInfoMap.isEmpty()) {
            keyTxnInfoMap = new HashMap<>();
            try {
                String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid", new Object[]{applicationId});
                List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if(!result.isEmpty()) {
                    for(Object[] eachTxn:result) {
                        KeyTransactionInfo info = new KeyTransactionInfo(eachTxn);
                        keyTxnInfoMap.put(String.valueOf(eachTxn[0]), info.toJSONString());
                    }
                    APMInsightCacheAPI.addToCache(cacheKey, keyTxnInfoMap);
                }
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all key transactions of application - " + applicationId, e);
            }
        }
        return keyTxnInfoMap;
    }
    
    /**
     * Looks in the application's key-transaction map when applicationId is positive. Otherwise, or
     * on a miss, it loads the row by id and caches it under the application id read from the row,
     * so it works with 0 or -1 as the application.
     */
    public static KeyTransactionInfo getKeyTxnInfo(Long keyTxnId, Long applicationId) {
        APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_TXNID", keyTxnId);
        String cacheKey = null;
        KeyTransactionInfo info = null;
        if(applicationId > 0) {
            cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId);
            info = JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(cacheKey, String.valueOf(keyTxnId)), KeyTransactionInfo.class);
        }
        if(info == null) {
            try {
                String query = SQLQueryAPI.getSQLString("get.key.txn.by.id", new Object[] {keyTxnId});
                Object[] result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                info = new KeyTransactionInfo(result);
                cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", info.getApplicationId());
                APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(keyTxnId), info.toJSONString());
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting key txn info - " + keyTxnId, e);
            }
        }
        return info;
    }
    
    /**
     * A positive profile id means the config comes from that shared profile; otherwise the
     * per-key-transaction configuration's "keytxn_config" entry is used.
     */
    public static Map getTransactionConfig(Long applicationId, Long keyTxnMonId)
    {
        Long profileId = getTransactionConfigProfileId(applicationId, keyTxnMonId);
        if(profileId > 0) {
            return getTransactionConfigByProfileId(profileId).getConfigDetails();
        }
        else {
            return (Map) InsightUtilApi.getTransactionConfiguration(keyTxnMonId).get("keytxn_config"); 
        }
    }
    
    /**
     * Cache-only lookup; a non-positive result means no profile is assigned.
     */
    public static Long getTransactionConfigProfileId(Long applicationId, Long keyTransactionId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_ID_VS_CONFIG_PROFILE_ID", applicationId);
        return StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, keyTransactionId.toString()));
    }
    
    /**
     * Cache-aside load of a profile's transaction config. In the cache it is a hash holding a
     * "transaction_config" JSON string and an optional "inCache" flag that marks it as not yet
     * persisted. Any failure gives null.
     */
    public static TransactionConfigInfo getTransactionConfigByProfileId(long profileId) {
        TransactionConfigInfo configInfo = null;
        try
        {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_PROFILEID_VS_CONFIG_INFO", profileId);
            Map config = APMInsightCacheAPI.getMap(cacheKey);
            if (config != null && !config.isEmpty())
            {
                // The flag is taken out of the local copy before parsing. Boolean.valueOf reads
                // "true" in any letter case as true, and a missing flag as false.
                boolean inCache = Boolean.valueOf((String) config.remove("inCache"));
                configInfo = new TransactionConfigInfo((JSONObject) new JSONParser().parse((String) config.get("transaction_config")));
                if (inCache)
                {
                    try
                    {
                        // Persists the stored data, saves the returned details with the profile
                        // and re-caches the config; a failure here still returns the parsed
                        // config.
                        JSONObject configDetails = InsightUtilApi.writeKeyTxnConfigData(profileId, configInfo);
                        String query = SQLQueryAPI.getSQLString("customize.keytxn.config", new Object[]{configDetails.toJSONString(), profileId});
                        SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                        APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
                    }
                    catch (Exception e)
                    {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating keytxn config details", e); // No I18N
                    }
                }
            }
            else {
                // The database holds a JSON pointer with "filePath" and "blockID", not the config
                // itself. The config is read from that stored block, parsed and cached.
                String query = SQLQueryAPI.getSQLString("get.keytxn.config.details",new Object[]{profileId});
                String configData = (String) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if(!StringUtils.isEmptyString(configData)) {
                    try {
                        JSONObject configDetails = (JSONObject) new JSONParser().parse(configData);
                        String configStr = InsightUtilApi.readStoredDateFromFile(configDetails.get("filePath").toString(),configDetails.get("blockID").toString(), true);
                        configInfo = new TransactionConfigInfo((JSONObject) new JSONParser().parse(configStr));
                        APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
                    }
                    catch (Exception e){
                        APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in updating keytxn configuration in redis.", e); 
                    }
                }
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching keytxn configuration.", e); // No I18N
        }
        return configInfo;
    }
    
    /**
     * Groups an application's key transactions by config profile and returns one entry per profile
     * with its config and transaction names. The profile order is unspecified because a HashMap is
     * used.
     */
    public static List getAllTxnConfigForApp(Long applicationId, InstanceInfo iInfo)
    {
        List<JSONObject> txnConfig = new ArrayList<>();
        try
        {
            String query = SQLQueryAPI.getSQLString("get.keytxn.profile.byapp", new Object[]{applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            if(queryResult != null) {
                Map<Long,List<String>> profileIdMap = new HashMap<>();
                Map<String,String> txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
                for(Object[] eachRow:queryResult) {
                    Long txnId = StringUtils.getAsLong(eachRow[0]);
                    Long profileId = StringUtils.getAsLong(eachRow[1]);
                    // Transactions missing from the merged transaction map are left out of their
                    // profile's name list.
                    TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoMap.get(txnId.toString()), TransactionInfo.class);
                    if(txnInfo != null)
                    {
                        List<String> txnNameList = profileIdMap.containsKey(profileId) ? profileIdMap.get(profileId) : new ArrayList<String>();
                        txnNameList.add(txnInfo.getTransactionName());
                        profileIdMap.put(profileId, txnNameList);
                    }
                }
                for(Long profileId:profileIdMap.keySet()) {
                    Map config = APMInsightDBUtil.getTransactionConfigByProfileId(profileId).getConfigDetails();
                    // Java agents also get "transaction.all.traces.enabled", copied from
                    // "capture.all.traces".
                    if(iInfo.getiType().isJava()) {
                        config.put("transaction.all.traces.enabled", config.get("capture.all.traces"));
                    }
                    JSONObject configJson = new JSONObject();
                    configJson.put("config_info", config);
                    configJson.put("transactions", profileIdMap.get(profileId));
                    txnConfig.add(configJson);
                }
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting the transactions config of application - " + applicationId, e);
        }
        return txnConfig;
    }
    
    /**
     * Cache-aside per-instance lookup in an application-scoped hash. Only non-empty results are
     * cached, and failures give null.
     */
    public static String getVulnerableJarsForInstance(Long applicationId, Long instanceId)
    {
            try {
                String insVsVulnerableJarsKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_VS_VULNERABLEJARS", applicationId);
                String vulnerableJar =  APMInsightCacheAPI.getMapValue(insVsVulnerableJarsKey, instanceId.toString());
                if(vulnerableJar == null)
                {
                    String query = SQLQueryAPI.getSQLString("get.vulnerable.jar.instance", new Object[]{instanceId});
                    vulnerableJar = (String)SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                    if(!StringUtils.isEmptyString(vulnerableJar))
                    {
                        APMInsightCacheAPI.addToMap(insVsVulnerableJarsKey, instanceId.toString(), vulnerableJar);
                    }
                }
                return vulnerableJar;
            }catch(Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting vulnerable version of instance - " + instanceId); 
            } 
            return null;
    }

    /**
     * Maps instance id to its value, skipping null values and the "Invulnerable" marker; a failure
     * gives an empty map.
     */
    public static Map<String,String> getAllVulnerableJars(List<Long> allInstanceIds)
    {
        Map<String,String> insVsVulnerableJarList = new HashMap<>();
        try
        { 
            String constructQuery = SQLQueryAPI.getSQLString("get.vulnerable.version.instances", new Object[] {StringUtils.getAsCSV(allInstanceIds, false)});
            @SuppressWarnings("unchecked")
            ArrayList<Object[]> insVsVulnerableJarDbList = SQLQueryAPI.getAsListOfArray(constructQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            for(Object[] vulnerablejar : insVsVulnerableJarDbList)
            {
                if(vulnerablejar[1] != null && !vulnerablejar[1].toString().equals("Invulnerable")) {
                    insVsVulnerableJarList.put(vulnerablejar[0].toString(),vulnerablejar[1].toString()); 
                }            
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting vulnerable versions of all instances - " + allInstanceIds, e);  
            insVsVulnerableJarList.clear();
        }
        return insVsVulnerableJarList;   
    }
    
    /**
     * Reads cached counts in batches of 100 keys. It relies on the multi-get returning one value
     * per key in key order, because i serves both as the batch start and as the index of the
     * application each value belongs to.
     */
    public static Map<Long, Integer> getVulnerableJarsCount(List<Long> applicationIds)
    {
            Map<Long , Integer> vulnerableJarsCountByApp = new HashMap<>();
            int batchSize = 100;
            List<String> cacheKeys = new ArrayList<>();
            List<Long> filteredAppIds = new ArrayList<>();
            int i = 0;
            while(i <(applicationIds.size()))
            {
                // For 150 ids, the first batch covers indices 0–99 and the second 100–149.
                int endIdx = Math.min(i+batchSize, applicationIds.size());
                for(Long resourceId : applicationIds.subList(i, endIdx))
                {
                    cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT",resourceId.longValue()));
                }
                List<String> values = APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()])); 
                for(String value : values)
                {
                    int count = StringUtils.getAsInteger(value);
                    // -1 marks an uncached application, which is queried below.
                    if(count != -1)
                    {
                        vulnerableJarsCountByApp.put(applicationIds.get(i), count);
                    }
                    else
                    {
                        filteredAppIds.add(applicationIds.get(i));
                    }
                    i++;
                }
                cacheKeys.clear();
            }
            
            try { 
                if(!filteredAppIds.isEmpty()) {
                    String query = SQLQueryAPI.getSQLString("get.vulnerable.count.applications", new Object[] {StringUtils.getAsCSV(filteredAppIds, false), "Invulnerable"});
                    List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                    for(Object[] result: resultSet) {
                        long appId = StringUtils.getAsLong(result[0]);
                        vulnerableJarsCountByApp.put(appId, StringUtils.getAsInteger(result[1]));
                        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT",appId), result[1]);
                        // appId is a primitive long, so this resolves to remove(Object) with a
                        // boxed Long, not remove(int index); changing its type to int would remove
                        // by position.
                        filteredAppIds.remove(appId);
                    }
                    // Applications with no row are cached as "0" but left out of the returned map;
                    // later calls then read 0 from the cache.
                    for(long appId: filteredAppIds)
                    {
                        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT",appId), "0");
                    }
                }
            }
            catch(Exception e)
            {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting the instance count with vulnerable jars in application - " + applicationIds, e);  
            }
            return vulnerableJarsCountByApp;
    }
    
    /**
     * Cache-aside count for one application, queried over its instances' CSV on a miss; -1 on
     * failure.
     */
    public static Long getVulnerableJarsCount(Long applicationId,Long[] instanceIds)
    {
        try
        {
            String appVsVulnerableKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT",applicationId);
            Long vulnerableJarCount = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(appVsVulnerableKey));
            if(vulnerableJarCount == -1)
            {
                String query = SQLQueryAPI.getSQLString("get.vulnerable.count.application", new Object[] {StringUtils.getAsCSV(instanceIds, false), "Invulnerable"});
                vulnerableJarCount = StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
                APMInsightCacheAPI.addToCache(appVsVulnerableKey, vulnerableJarCount);
            }
            return vulnerableJarCount;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting the instance count with vulnerable jars in application - " + applicationId, e);  
            return -1L;
        }
    }
    
    
    /**
     * Runs the given named update on the default store and caches the context string for the
     * instance only after the update succeeds.
     */
    public static void setEnvironment(String query, Object[] params, String contextRedis, long instanceId)
    {
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING",instanceId);
            query = SQLQueryAPI.getSQLString(query, params);
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            APMInsightCacheAPI.addToCache(cacheKey, contextRedis);
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in setting the environment for instance - " + instanceId, e);  
        }
        
    }
    
    /**
     * Invalidates an application's cached info for one resource type once and then sets a flag, so
     * later calls skip the work until the flag key is removed.
     */
    public static void checkAndDeleteInfoCacheKeys(Long applicationId, ResourceType resourceType)
    {
    	try {
            String isUpdatedAppKey = APMInsightCacheAPI.getCacheKeyWithId("APMINSIGHT_INFO_OBJECT_UPDATED",applicationId);
            String isUpdated = (String)APMInsightCacheAPI.getSimpleValue(isUpdatedAppKey);
            if(StringUtils.isEmptyString(isUpdated))
            {
                resourceType.removeRelevantCacheKeys(applicationId);
                
                APMInsightCacheAPI.addToCache(isUpdatedAppKey, "true");
				// Component lists also exist at account level, so a second, account-wide flag
				// guards clearing them once.
				if (resourceType.equals(ResourceType.COMPONENT))
				{
					String isUpdatedClusterKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APMINSIGHT_INFO_OBJECT_UPDATED");
					isUpdated = (String) APMInsightCacheAPI.getSimpleValue(isUpdatedClusterKey);
					if (StringUtils.isEmptyString(isUpdated))
					{
						APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_ID_VS_OBJECT"));
						APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_NAME_VS_OBJECT"));
						APMInsightCacheAPI.addToCache(isUpdatedClusterKey, "true");
					}
				}
            }
    	}
    	catch(Exception e)
    	{
    		APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't clear the info cache keys for - "+applicationId, e);
    	}
    }
    
    /**
     * Fetches leak objects for the given ids from the app-log store and marks each as removed when
     * a removal event mentions it. Null or empty input, no leak rows, or a failure give an empty
     * or partial map.
     */
    public static Map<Long, MemoryLeakInfo> getMemoryLeakInfoForIds(List<Long> resourceIds, Long appId)
    {
    	Map<Long, MemoryLeakInfo> leakInfoMap = new HashMap<>();
    	if (resourceIds == null || resourceIds.isEmpty()) {
			return leakInfoMap;
		}
    	
    	try {
			String objIdCondition = "(";
			String leakIdCondition = "(";
			// Ids [1,2] give "(objectid=1 or objectid=2)" and the matching memoryleakid condition;
			// the last " or " is cut off below.
			for (Long resId : resourceIds) {
				objIdCondition += APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + resId + " or ";
				leakIdCondition += APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name() + "=" + resId + " or ";
			}
			objIdCondition = objIdCondition.substring(0,objIdCondition.lastIndexOf(" or ")) + ")";
			leakIdCondition = leakIdCondition.substring(0,leakIdCondition.lastIndexOf(" or ")) + ")";
			Long currTime = System.currentTimeMillis();
			String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", appId, objIdCondition});
			// The window ends now and starts two Week units earlier, newest first, with the row
			// limit equal to the number of ids.
			JSONArray logResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjects", query, new Long[] {currTime - (2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue()), currTime}, "DESC", resourceIds.size());
			if(logResult != null && logResult.size() > 0) {
				APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj info : " + logResult);
				String objRemovedEventQuery = SQLQueryAPI.getSQLString("logs.get.object.removed.event", new Object[] { "s247apmleakevents", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), appId, "apminsight.memoryleak.object.removed", leakIdCondition });
				JSONArray objRemovedResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakevents", objRemovedEventQuery, new Long[] { currTime - (2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue()), currTime }, "DESC", resourceIds.size());
				APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj removed event : " + objRemovedResult);
				List<Long> removedObjs = new ArrayList<>();
				for(Object eventObj : objRemovedResult) {
					JSONObject eventJson = (JSONObject) eventObj;
					removedObjs.add(StringUtils.getAsLong(eventJson.get(APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name())));
				}
				
				for(Object eachLeakObj : logResult) {
					JSONObject leakJson = (JSONObject) eachLeakObj;
					Long objId = StringUtils.getAsLong(leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.objectid.name()));
					// Field order must match what the MemoryLeakInfo constructor expects, with the
					// removed flag as 1 or 0 in the last slot.
					Object[] leakData = new Object[] {
							objId, 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.objecttype.name()), 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.classname.name()), 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.applicationid.name()), 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()), 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.description.name()), 
							leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.capturetime.name()), 
							removedObjs.contains(objId) ? 1 : 0
					};
					
					MemoryLeakInfo info = new MemoryLeakInfo(leakData);
					APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: leak info : " + info.getDataAsJSON());
					leakInfoMap.put(objId, info);
				}
			}
			else {
				APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: Empty response while fetching object info : " + StringUtils.getAsCSV(resourceIds, false) +" for application : " + appId);
			}
		} 
    	catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info for application - " + appId + ". Leak ids - " + StringUtils.getAsCSV(resourceIds, false), e);
		}
    	return leakInfoMap;
    }
    
    public static MemoryLeakInfo getMemoryLeakInfoById(Long resourceId, Long applicationId) {
        MemoryLeakInfo memInfo = null;
        try {
            memInfo = getMemoryLeakInfoById(String.valueOf(resourceId), applicationId);
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
        }
        return memInfo;
    }

    /**
     * Single-id version of getMemoryLeakInfoForIds. The object counts as removed when any removal
     * event for it exists in the same window, and null means no object row or a failure.
     */
    public static MemoryLeakInfo getMemoryLeakInfoById(String resourceId, Long applicationId)
    {
        try {
            Long currTime = System.currentTimeMillis();
            String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", applicationId, APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + StringUtils.getAsLong(resourceId)});
            JSONArray logResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjects", query, new Long[] {currTime - (2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue()), currTime}, "DESC", 1);
            if(logResult != null && logResult.size() > 0) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "APM memleak obj :: " + logResult);

                String objRemovedEventQuery = SQLQueryAPI.getSQLString("logs.get.object.removed.event", new Object[] { "s247apmleakevents", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), applicationId, "apminsight.memoryleak.object.removed", APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name() + "=" + StringUtils.getAsLong(resourceId) });
                JSONArray objRemovedResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakevents", objRemovedEventQuery, new Long[] { currTime - (2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue()), currTime }, "DESC", 1);
                JSONObject objJson = (JSONObject) logResult.get(0);
                Object objId = objJson.get(APMInsightConstants.APM_APPLOG_KEYS.objectid.name());
                Object[] leakData = new Object[] {
                        objId, 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.objecttype.name()), 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.classname.name()), 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.applicationid.name()), 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()), 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.description.name()), 
                        objJson.get(APMInsightConstants.APM_APPLOG_KEYS.capturetime.name()), 
                        objRemovedResult != null && !objRemovedResult.isEmpty() ? 1 : 0
                };
                return new MemoryLeakInfo(leakData);
            }
            APMInsightLogger.getLogger().log(Level.SEVERE, "No obj info for id : " +resourceId);
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
        }
        return null;
    }
    
    /**
     * Removes the instance from the application's enabled set, drops the profiler maps for both
     * the instance and the application keys, then updates the leak metadata.
     */
    public static void disableMemleakProfiling(long appId, long insId)
    {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", appId), String.valueOf(insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", appId));
        APMInsightUtil.updateMemoryLeakMeta(appId, insId); 
    }
    
    /**
     * Sets the objects' user-action state to 0, records them as removed in the metadata with
     * updatedTime, then removes them from the application's status map.
     */
    public static void updateMemleakObjAsRemoved(Long appId, Long insId, List<Long> objIdList, Long updatedTime)
    {
        APMInsightUtil.updateEnabledUserActionList(insId, objIdList, 0);
        APMInsightUtil.updateMemoryLeakMeta(appId, insId, objIdList.toArray(new Long[objIdList.size()]), updatedTime);
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_OBJ_VS_STATUS", appId.longValue()), objIdList.stream().map(String::valueOf).toArray(String[]::new));
    }
    
    /**
     * Normalization is on by default: a null config or an absent key gives true.
     */
    public static boolean getDBOperationNormalizationConfig(AgentConfigInfo agentConfig)
	{
    	if (agentConfig != null) {
			return agentConfig.getAgentSpecificConfig().containsKey("normalize.dboperation") ? StringUtils.getAsBoolean(agentConfig.getAgentSpecificConfig().get("normalize.dboperation")) : true;
		}
    	return true;
	}
    
    /**
     * Returns the highest n among instance names of the form "Instance_n", for example 7 for
     * "Instance_3", "Instance_7" and "web". The value is cached, and 0 is returned when no name
     * matches.
     */
    public static int getInstanceCountWithNewNamePattern(Long applicationId)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        Integer count = StringUtils.getAsInteger(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if (count == -1)
        {
            ApplicationInfo appInfo = getApplicationInfo(applicationId);
            if (appInfo != null && appInfo.getInstances() != null)
            {
                for (InstanceInfo iInfo : appInfo.getInstances())
                {
                    if (iInfo.getInstanceName().startsWith("Instance_"))
                    {
                        int n = StringUtils.getAsInteger(iInfo.getInstanceName().split("_")[1]);
                        // count starts at the -1 miss value, so any parsed n of 0 or more replaces
                        // it.
                        count = n > count ? n : count;
                    }
                }
                APMInsightCacheAPI.addToCache(cacheKey, count);
            }
        }
        return count == -1 ? 0 : count;
    }
    
    /**
     * Moves the cached counter that getInstanceCountWithNewNamePattern seeds, so the two stay in
     * step only while the counter stays cached.
     */
    public static void incrInstanceNameCount(Long applicationId)
    {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        APMInsightCacheAPI.incrementValue(cacheKey);
    }
    
    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds)
    {
    	return getAllComponentsForApplicationIds(applicationIds, true);
    }
    /**
     * With isHttpRequired the exclusion list is just "-1"; otherwise the HTTP component names are
     * excluded. The result maps column 0, the component id, to its whole row.
     */
    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds, boolean isHttpRequired)
    {
        try {
            String queryName = "get.component.byapp.without.ext";
            String applications = StringUtils.getAsCSV(applicationIds,false);
            List<String> excludedComponents = isHttpRequired ? new ArrayList() {{ add("-1");}} : APMInsightConstants.HTTP_COMPONENT_NAMES;
            String query = SQLQueryAPI.getSQLString(queryName, new Object[] {applications,StringUtils.getAsCSV(excludedComponents.toArray(new String[excludedComponents.size()]),true)});
            ArrayList<Object[]> componentInfo = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map componentsById = new HashMap();
            for (Object[] component : componentInfo) {
                componentsById.put(component[0], component);
            }
            return componentsById;
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
            return new HashMap();
        }
    }
    
    /**
     * Queries the application's raw partition tables within the time window and groups component
     * ids by instance, keeping duplicates. allPartitionInfo must hold an entry for appId, and
     * errors propagate to the caller.
     */
    public static Map<Long, List<Long>> getInstanceVsComponentsList(Long[] timeWindow, Map<Long, List<String>> allPartitionInfo, DataTableType dtType, Long appId) throws Exception {
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, appId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        List<String> tableNames = allPartitionInfo.get(appId);
        String query = qC.constructQuery("get.all.components.for.instance", tableNames.toArray(new String[tableNames.size()]), new Object[] {null,timeWindow[0], timeWindow[1]}, 0, new String[] {null});
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<Long, List<Long>> instanceVsComponentsList = new HashMap<Long, List<Long>>();
        for(Object[] instanceIdVsComponentId : rows)
        {
            Long instanceId = Long.valueOf(instanceIdVsComponentId[0].toString());
            Long componentId = Long.valueOf(instanceIdVsComponentId[1].toString());
            if (instanceVsComponentsList.containsKey(instanceId)) {
                List<Long> list = instanceVsComponentsList.get(instanceId);
                list.add(componentId);
                instanceVsComponentsList.put(instanceId, list);
            } else {
                instanceVsComponentsList.put(instanceId, new ArrayList<Long>() {{add(componentId);}});
            }
        }
        return instanceVsComponentsList;
    }
    
    @SuppressWarnings("unchecked")
    public static void updateGroupName(long applicationId, long transactionId, String updatedDisplayName) {
        try
        {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.name", new Object[] { updatedDisplayName, applicationId, transactionId });
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction group name value ", e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static void updateTxnGroupRegexPattern(long applicationId, long keyTransactionId, String updatedRegexPattern) {
        try
        {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.regex", new Object[] { updatedRegexPattern, applicationId, keyTransactionId });
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction group regex value ", e);
        }
    }
    
    /**
     * Adds to the caller's transactionIds each transaction of the given kind whose whole name
     * matches the regex, skipping ids already present. For example, "/api/.*" matches "/api/users"
     * but not "/v1/api/x".
     */
    public static void fetchTxnMatchesRegex(long applicationId, String regexForGroupingTransactions, List<Long> transactionIds, Map<String, String> txnInfoMap, TransactionType txnType) {
        
        Map<String , String> txnNameVsId = APMInsightDBUtil.getAllTransactionsByApp(applicationId, true);
        List<String> transactionList = new ArrayList<>(txnNameVsId.keySet());
        try {
            Pattern pattern = Pattern.compile(regexForGroupingTransactions);
            for(String transaction : transactionList) {
                Long txnId = StringUtils.getAsLong(txnNameVsId.get(transaction));
                // Type information comes from the caller's txnInfoMap, so names absent from it are
                // skipped even when they match.
                TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoMap.get(String.valueOf(txnId)), TransactionInfo.class);
                if((txnInfo != null) && (txnInfo.getType().equals(String.valueOf(txnType)))) {
                    if((pattern.matcher(transaction).matches()) && (!transactionIds.contains(txnId))) {
                        transactionIds.add(txnId);
                    }
                }
            }
        }
        catch (PatternSyntaxException e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occurs while compiling the regex - malformed regex", e);
            // The exception is rethrown with the pattern and index -1, so callers can report the
            // bad regex.
            throw new PatternSyntaxException(e.getMessage(), regexForGroupingTransactions, -1);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getTxnsAssociatedWithGroup (Long transactionsGroupId) {
        ArrayList<String> txnIdLists = new ArrayList<>();
        try {
            String query = SQLQueryAPI.getSQLString("get.transaction.group.bygroupId", new Object[] {transactionsGroupId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachResult: queryResult) {
                txnIdLists.add(String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while retrieving individual transaction ids using transaction group id ", e);
        }
        return txnIdLists;
    }
    
    @SuppressWarnings("unchecked")
    public static Map getAllTxnIdVsGroupIds(Long applicationId) {
        Map<String,List> txnIdVsGroupIds = new HashMap<>();
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS",applicationId);
        Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
        txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, List.class);
        if(!txnIdVsGroupIds.isEmpty()) {
            return txnIdVsGroupIds;
        }
        try {
            String query = SQLQueryAPI.getSQLString("get.transaction.group.data.byappId", new Object[] {applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachResult:queryResult) {
                txnIdVsGroupIds.computeIfAbsent(String.valueOf(eachResult[0]), k->new ArrayList<>()).add(String.valueOf(eachResult[1]));
            }
            APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds);
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in constructing txnid vs groupids map", e);
        }
        return txnIdVsGroupIds;
    }

    @SuppressWarnings("unchecked")
    public static void insertTxnsToTxnGroup (List<Long> transactionIds, long applicationId, long txnGroupId) {
        try {
            List<String> sqlList = new ArrayList<>();
            for(Object eachTransactionId : transactionIds) {
                sqlList.add(SQLQueryAPI.getSQLString("add.transaction.group", new Object[] {txnGroupId, applicationId, StringUtils.getAsLong(eachTransactionId)}));
            }
            SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            updateTransactionVsGroupIDCache(transactionIds, applicationId, new HashSet<>(Collections.singleton(txnGroupId)), Boolean.FALSE);
        }
        catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in inserting txns to txn group", e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static void deleteTxnsFromTxnGroup (List<Object> transactionIds, long applicationId, long txnGroupId) {
        try {
            List<String> sqlList = new ArrayList<>();
            for(Object eachTransactionId : transactionIds) {
                sqlList.add(SQLQueryAPI.getSQLString("delete.txn.fromtransaction.group", new Object[] {txnGroupId, applicationId, StringUtils.getAsLong(eachTransactionId)}));
            }
            SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in deleting a txns in a group", e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static void updateTxnGroupKeyValueOnDelete(String keyTxnIds, String txnIds)
    {
        try      
        {
            List<String> deleteQuery = new ArrayList();
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group", new Object[] { keyTxnIds }));
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group.fromwebtxn", new Object[] { txnIds }));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            deleteQuery.clear();
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.apm_keytransaction.by_resourceid", new Object[] { keyTxnIds }));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in deleting txn Group", e);
        }
    }

    /**
     * Rewrites an application's cached transaction-to-groups map. toClean removes the given groups
     * and drops transactions left with none; otherwise the groups are added. For example, txn 10
     * with {3,4} cleaned of {3} keeps {4}, and cleaned of {4} is dropped.
     */
    public static void updateTransactionVsGroupIDCache (List<Long> transactionIds, long applicationId, Set<Long> txnGroupId, Boolean toClean) {
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS",applicationId);
            Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
            Map<String, Set> txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, Set.class);
            APMInsightLogger.getLogger().log(Level.INFO, "Fetching all groupids for applicationId :: " + applicationId + " with cache key :: TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS and the map size from cache is :: " + (txnIdVsGroupIds != null ? txnIdVsGroupIds.size() : 0)); // No I18N
            if ( transactionIds != null && !transactionIds.isEmpty()) {
                for(Long txnId:transactionIds) {
                    // computeIfAbsent creates an empty set even when cleaning; it is then dropped
                    // by the empty check below.
                    Set groupSet = txnIdVsGroupIds.computeIfAbsent(String.valueOf(txnId), k-> new LinkedHashSet());
                    if(toClean) {
                        if ( txnGroupId != null ){
                            groupSet.removeAll(txnGroupId);
                        }
                        if(groupSet.isEmpty()) {
                            txnIdVsGroupIds.remove(String.valueOf(txnId));
                        }
                    }
                    else {
                        if(txnGroupId != null && !txnGroupId.isEmpty()) {
                            groupSet.addAll(txnGroupId);
                        }
                    }
                }
            }
            APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds); 
        } 
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in updating txnid vs groupids map", e);
        } 
    }
    
    /**
     * Strips the given groups from every transaction of each application and drops transactions
     * left with none. A failure for one application is logged without stopping the others.
     */
    public static void removeGroupIdsFromTxnIdVsGroupIdsCache(Map<Long, Set<Long>> appIdVsGroupIds) {
        for (Map.Entry<Long, Set<Long>> entry : appIdVsGroupIds.entrySet()) {
            Long applicationId = entry.getKey();
            try {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
                Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
                Map<String, Set> txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, Set.class);
                APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Fetching all groupids for applicationId :: " + applicationId + " with cache key :: TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS and the map size from cache is :: " + (txnIdVsGroupIds != null ? txnIdVsGroupIds.size() : 0)); // No I18N
                if (txnIdVsGroupIds == null || txnIdVsGroupIds.isEmpty()) {
                    continue;
                }
                Set<Long> groupIds = entry.getValue();
                Iterator<Map.Entry<String, Set>> iterator = txnIdVsGroupIds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Set> groupEntry = iterator.next();
                    groupEntry.getValue().removeAll(groupIds);
                    if (groupEntry.getValue().isEmpty()) {
                        iterator.remove();
                    }
                }
                APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception in updating txnid vs groupids map", e);
            }
        }
    }
    
    /**
     * Defaults to true: a null or -1 id, or a failed query, reports the instance as added via the
     * auto profiler. Otherwise the result is true only when the rule query returns rows.
     */
    public static boolean isInstanceAddedViaAutoProfiler(Long instanceId) {
        boolean addedViaAutoProfiler = true;
        try {
            if(instanceId != null && instanceId != -1) {
                String insIdString = "(" + instanceId +  ")";
                String query = SQLQueryAPI.getSQLString("get.rule.names.and.puids.of.instances", new Object[] { insIdString });
                List rows = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                addedViaAutoProfiler = (rows != null && !rows.isEmpty());
            }
        }    
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while checking whether the instance is added via auto profiler. insId :: " + instanceId, e);
        }
        return addedViaAutoProfiler;
    }

}

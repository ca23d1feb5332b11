/*
 * Deletes stored monitoring data for applications, instances or other resource kinds, and evicts
 * related cache entries. A constructor fixes the resource kind, and delete() picks the matching
 * query builder. Each builder returns a map that holds metadata SQL and raw-data SQL under two
 * fixed keys. dropData then runs the raw-data statements on the raw-data adapter and the metadata
 * statements on the default adapter, in that order. While building, the application and instance
 * builders also delete agent configuration and extend configFileMatchRegex, which delete()
 * consumes in its finally block. The static helpers drop user-level partition tables and clear
 * cache entries without using any object state.
 */
package com.calvodex.apminsight.server.datamanager;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Each object carries state for a single deletion run: the ids set by its constructor, plus a
 * config-file regex that grows each time a builder runs.
 */
public final class ApmInsightDataDeletor implements APMInsightCacheKeys {
    private Long[] instanceIds;
    private Long[] applicationIds;
    private Long[] resourceIds;
    private ResourceType resourceType;
    /**
     * This key and RAW_DATA_QUERIES are the only keys that the builders write and that dropData
     * and removeUserPartitionInfo read.
     */
    private static final String META_DATA_QUERIES = "META_DATA_QUERIES";
    private static final String RAW_DATA_QUERIES = "RAW_DATA_QUERIES";
    // Pattern of agent config files to remove once deletion is done
    private String configFileMatchRegex = new String();
    private Set<String> appNames = new HashSet<>();


    /**
     * Sets only applicationIds, so instanceIds and resourceIds stay null and delete() takes the
     * APPLICATION branch.
     */
    public ApmInsightDataDeletor(Long[] applicationIds) {
        this.applicationIds = applicationIds;
        this.resourceType = ResourceType.APPLICATION;
    }

    /**
     * delete() takes the INSTANCE branch, and instanceIds choose both the rows and the config
     * files that are removed.
     */
    public ApmInsightDataDeletor(Long[] instanceIds, Long[] applicationIds) {
        this.instanceIds = instanceIds;
        this.applicationIds = applicationIds;
        this.resourceType = ResourceType.INSTANCE;
    }

    /**
     * delete() sends any kind other than APPLICATION or INSTANCE to the child-monitor branch,
     * which deletes key transactions by these ids.
     */
    public ApmInsightDataDeletor(Long[] childMonIds, ResourceType resourceType) {
        this.resourceType = resourceType;
        this.resourceIds = childMonIds;
    }

    /**
     * delete() catches and logs any exception instead of rethrowing it. Even when building or
     * running SQL fails, the finally block removes config files matching whatever regex was built
     * before the failure.
     */
    public void delete() {
        try {
            String resourceIdsString;
            if (ResourceType.APPLICATION.equals(resourceType)) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(applicationIds, false)});
                dropData(getAppDeleteQueries(applicationIds));
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(applicationIds, false)});
            } else if (ResourceType.INSTANCE.equals(resourceType)) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(instanceIds, false)});
                dropData(getInstanceDeleteQueries(instanceIds, applicationIds));
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(instanceIds, false)});
            } else {
                // The CSV is built once here and reused in both log lines of this branch.
                resourceIdsString = StringUtils.getAsCSV(resourceIds, false);
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), resourceIdsString});
                dropData(getChildMonitorDeleteQueries());
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), resourceIdsString});
            }
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while data deletion for " + resourceType.getDisplayName(), ex);
        } finally {
            // The child-monitor builder never sets the regex, so that branch removes no config
            // files.
            if (!StringUtils.isEmptyString(configFileMatchRegex)) {
                InsightUtilApi.removeConfigFile(configFileMatchRegex);
            }
        }
    }

    /**
     * Missing or empty lists are skipped. The child-monitor map has no raw-data entry, so get
     * returns null for it. Raw-data statements always run before metadata statements, and a
     * raw-data failure throws before any metadata statement runs.
     */
    private void dropData(Map<String, List<String>> dropQueriesListMap) throws Exception {
        List<String> metaDataDeleteQueries = dropQueriesListMap.get(META_DATA_QUERIES);
        List<String> rawDataDeleteQueries = dropQueriesListMap.get(RAW_DATA_QUERIES);

        if(rawDataDeleteQueries != null && !rawDataDeleteQueries.isEmpty()) {
            SQLQueryAPI.executeUpdateSQLsInNONTxn(rawDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        if(metaDataDeleteQueries != null && !metaDataDeleteQueries.isEmpty()) {
            SQLQueryAPI.executeUpdateSQLsInNONTxn(metaDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
    }

    /**
     * The agent configuration is deleted right here, while the queries are being built, so it
     * happens before any SQL statement from this map has run. The applicationIds parameter is not
     * read.
     */
    private Map<String, List<String>> getInstanceDeleteQueries(Long[] instanceIds, Long[] applicationIds) throws Exception {
        List<String> instanceMetaDataDeleteQueries = new ArrayList<>();
        List<String> instanceRawDataDeleteQueries = new ArrayList<>();

        String instanceIdsString = StringUtils.getAsCSV(instanceIds, false);
        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_instances.by_resourceid", new Object[]{instanceIdsString}));
        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", new Object[]{instanceIdsString}));

        instanceRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_jvminfo.by_instanceid", new Object[]{instanceIdsString}));

        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_agentconfighistory.byinstanceid",
                new Object[]{instanceIdsString}));

        InsightUtilApi.deleteAgentConfiguration(instanceIdsString, "INSTANCE_CONFIG_INFO");

        // For instances 5 and 12 the regex becomes ".*_5.json|.*_12.json": the first id starts the
        // pattern, and each later id is added after a "|".
        for (long instanceId : instanceIds) {
            configFileMatchRegex = StringUtils.isEmptyString(configFileMatchRegex) ? ".*_" + instanceId + ".json" : configFileMatchRegex + "|.*_" + instanceId + ".json";
        }

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, instanceMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, instanceRawDataDeleteQueries);
        return queriesListMap;
    }

    /**
     * Builds only a metadata list holding one key-transaction delete for all resource ids, and
     * puts no raw-data entry in the map.
     */
    private Map<String, List<String>> getChildMonitorDeleteQueries() throws Exception {
        List<String> txnMetaDataDeleteQueries = new ArrayList<>();
        String resourceIdsString = StringUtils.getAsCSV(resourceIds, false);
        String queryKey = "delete.apm_keytransactions.by.resourceid";
        txnMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryKey, new Object[]{resourceIdsString}));
        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, txnMetaDataDeleteQueries);
        return queriesListMap;
    }

    /**
     * Collects the application, instance, component, transaction, exception and parameter deletes
     * for all applications in one CSV. The key-transaction delete is added only when the collector
     * is SITE24X7. The per-application loop then adds partition-table drops, partition-info
     * deletes, regex parts and the ids of the applications' instances. Instance ids are read here,
     * before dropData runs the instance-row delete, so those rows still exist when they are read.
     */
    private Map<String, List<String>> getAppDeleteQueries(Long[] applicationIds) throws Exception {
        List<String> appMetaDataDeleteQueries = new ArrayList<>();
        List<String> appRawDataDeleteQueries = new ArrayList<>();
        String applicationIdsString = StringUtils.getAsCSV(applicationIds, false);
        String instanceIdsString = "";
        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", new Object[]{applicationIdsString}));
        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applications.by_applicationid", new Object[]{applicationIdsString}));
        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_instances.by_applicationid", new Object[]{applicationIdsString}));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_componentsinfo.by_applicationid", new Object[]{applicationIdsString}));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_dboperations.by_applicationid", new Object[]{applicationIdsString}));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_webtransactions.by_applicationid", new Object[]{applicationIdsString}));

        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_exceptions.by_applicationid", new Object[]{applicationIdsString}));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_app_parameters.by_applicationid", new Object[]{applicationIdsString}));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_app_param_view.by_applicationid", new Object[]{applicationIdsString}));
        if(InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
            appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_keytransactions.by_applicationid", new Object[]{applicationIdsString}));
        }

        InsightUtilApi.deleteAgentConfiguration(applicationIdsString, "APPLICATION_CONFIG_INFO");
        // The MSSQL plain drop form is chosen for MSSQL, and every other database type uses the
        // if-exists form. The choice is made once for all drops in this run.
        String queryName = SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL) ? "drop.table" : "drop.table.ifexists";
        for (long applicationId : applicationIds) {
            // Each combination of data table type and supported data type contributes at most one
            // drop statement, which names all of that combination's partition tables for this
            // application as one CSV.
            for (DataTableType dtType : APMDataTableType.values()) {
                for (DataType dType : dtType.getSupportedDataTypes()) {
                    String[] allPartitionTableNames = DefaultPartitionHandler.getTables(dtType, dType, applicationId);
                    String tableNamesStr = StringUtils.getAsCSV(allPartitionTableNames, false);
                    // A combination with no partition tables produces an empty CSV and adds no
                    // statement.
                    if (!StringUtils.isEmptyString(tableNamesStr)) {
                        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryName, new Object[]{tableNamesStr}));
                    }
                }
            }

            // Inserting at index 0 makes the partition-info deletes run before every other
            // metadata statement. With applications 3 then 8, the order becomes 8's delete, then
            // 3's, then the rest.
            appMetaDataDeleteQueries.add(0, SQLQueryAPI.getSQLString("delete.apm_partitioninfo.by_appid", new Object[]{applicationId}));

            // Application 3 gives "3(\D.*)?.json", and a later application 8 turns it into
            // "3(\D.*)?.json|8(\D.*)?.json". The id must not be followed by another digit.
            configFileMatchRegex = StringUtils.isEmptyString(configFileMatchRegex) ? applicationId + "(\\D.*)?.json" : configFileMatchRegex + "|" + applicationId + "(\\D.*)?.json";

            // getInstanceIds returns null after a logged failure, and then this application's
            // instances are left out of the instance deletes.
            List instanceIds = getInstanceIds(applicationId);
            if(instanceIds != null && instanceIds.size() > 0){
                // The CSVs from each application are joined with commas. Application 3 with
                // instances 10 and 11, then application 8 with instance 20, gives "10,11,20".
                instanceIdsString = (StringUtils.isEmptyString(instanceIdsString) ? instanceIdsString : instanceIdsString+",") + StringUtils.getAsCSV(instanceIds.toArray(),false);
            }
        }
        // These deletes are added only if at least one instance was found across all the
        // applications.
        if(!StringUtils.isEmptyString(instanceIdsString)){
            appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_jvminfo.by_instanceid", new Object[]{instanceIdsString}));
            appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", new Object[]{instanceIdsString}));
            appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_agentconfighistory.byinstanceid",
                    new Object[]{instanceIdsString}));
            InsightUtilApi.deleteAgentConfiguration(instanceIdsString, "INSTANCE_CONFIG_INFO");
        }

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, appMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, appRawDataDeleteQueries);
        return queriesListMap;
    }

    /**
     * Runs the same raw-then-metadata sequence as dropData, but for the current user's partitions.
     * The user's partition-map cache entry is evicted only after both lists succeed, because an
     * exception skips that step.
     */
    public static void removeUserPartitionInfo() throws Exception {
        Map<String, List<String>> dropQueriesListMap = getUserDeleteQueries();
        List<String> metaDataDeleteQueries = dropQueriesListMap.get(META_DATA_QUERIES);
        List<String> rawDataDeleteQueries = dropQueriesListMap.get(RAW_DATA_QUERIES);

        if(rawDataDeleteQueries != null && !rawDataDeleteQueries.isEmpty()) {
            SQLQueryAPI.executeUpdateSQLsInNONTxn(rawDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        if(metaDataDeleteQueries != null && !metaDataDeleteQueries.isEmpty()) {
            SQLQueryAPI.executeUpdateSQLsInNONTxn(metaDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithUserId("AVAILABLE_USER_PARTITION_MAP"));
    }

    /**
     * Covers only the data types that each table type partitions at user level. Unlike the
     * application path, it adds one drop per table name. Each lookup-info delete goes to index 0,
     * so the last matching type's delete runs first.
     */
    private static Map<String, List<String>> getUserDeleteQueries() throws Exception {
        long userId = InsightUtilApi.getActualUserId();
        List<String> userRawDataDeleteQueries = new ArrayList<>();
        List<String> userMetaDataDeleteQueries = new ArrayList<>();
        String queryName = SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL) ? "drop.table" : "drop.table.ifexists";

        for (APMDataTableType cdtType : APMDataTableType.values()) {
            for (DataType dType : cdtType.getSupportedDataTypes()) {
                if (cdtType.isPartitionAtUserLevel(dType)) {
                    // The lookup info is computed from the same type pair and user id as the table
                    // lookup below, and it keys that pair's partition-info delete.
                    String lookupInfo = cdtType.getLookupInfo(dType,userId);
                    String[] allUserPartitionTableNames = DefaultPartitionHandler.getTables(cdtType, dType, userId);
                    for(String tableName : allUserPartitionTableNames) {
                        userRawDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryName, new Object[]{tableName}));
                    }
                    userMetaDataDeleteQueries.add(0,SQLQueryAPI.getSQLString("delete.apm_user_partitioninfo.by_lookupinfo",new Object[]{lookupInfo}));
                }
            }
        }

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, userMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, userRawDataDeleteQueries);
        return queriesListMap;
    }

    /**
     * Reads the instance ids of one application through the default adapter. Any exception is
     * logged and null is returned, so callers must check for null.
     */
    private static List getInstanceIds(long applicationId){
        List insIds = null;
        try{
            String query = SQLQueryAPI.getSQLString("get.instance.byapp",new Object[]{applicationId});
            insIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while fetching instance Ids of application ::"+applicationId,e);
        }
        return insIds;
    }

    /**
     * Clears the instance's keys through ResourceType.INSTANCE, then three per-instance
     * memory-leak profiler entries, then the instance's entries in user-scoped maps.
     */
    public static void clearMemCacheEntriesOfInstance(Long instanceId) {
        ResourceType.INSTANCE.removeRelevantCacheKeys(instanceId);
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_USER_ACTION_LIST", instanceId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", instanceId));
        clearInsDataInUserKeys(instanceId);
    }

    /**
     * Because the application id is passed to every ResourceType, each type removes whatever keys
     * it relates to that id. The user-scoped application entries are cleared afterwards.
     */
    public static void clearMemCacheEntriesOfApplication(Long appId) {
        for (ResourceType rType : EnumSet.allOf(ResourceType.class)) {
            rType.removeRelevantCacheKeys(appId);
        }
        clearAppDataInUserKeys(appId);
    }

    /**
     * Removes the application id from two user-scoped maps and drops the per-application info
     * object entry.
     */
    public static void clearAppDataInUserKeys(Long applicationId) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP"), applicationId);
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), applicationId);
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", applicationId));
    }

    /**
     * Removes the instance id from the user's auto-suspended-instances map and from its
     * TLS-version-warning map.
     */
    public static void clearInsDataInUserKeys(Long instanceId) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"), instanceId);
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"), instanceId);
    }
}

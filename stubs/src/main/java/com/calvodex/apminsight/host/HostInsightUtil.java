/*
 * Stand-in for the central server's host adapter (InsightUtil): the part of the host APM Insight
 * calls back into. Users, applications and instances come from the database the host shares with
 * the area; the app-logs store is kept in memory (rows per log type, queried with the app-logs
 * filter language); the request attributes are kept in memory (HostMOManager creates, updates and
 * deletes them). Which collector the host is and whether its user is a corp user are settings
 * (system properties apminsight.collector and apminsight.corpuser). Host-only features (monitor
 * groups, site-only paths) are not done and throw.
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.partition.PartitionInfo;
import com.calvodex.apminsight.framework.partition.PartitionParams;
import com.calvodex.apminsight.framework.partition.Partitioner;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HostInsightUtil implements InsightUtil {

    private final ThreadLocal<Long> currentUser = ThreadLocal.withInitial(() -> 1L);
    private final File home;
    private final ResourceLimit resourceLimit;
    private final Map<String, List<JSONObject>> appLogs = new ConcurrentHashMap<>();
    /** The request attributes the user defined (the host's attribute settings), kept by HostMOManager. */
    final List<APMRequestAttribute> requestAttributes = new CopyOnWriteArrayList<>();
    private final Map<Long, String> serverMonitorKeys = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;

    /**
     * @param home the host's data folder (config files)
     * @param resourceLimit the user's plan limits
     */
    public HostInsightUtil(File home, ResourceLimit resourceLimit) {
        this.home = home;
        this.resourceLimit = resourceLimit;
    }

    /** Every row stored under the log type. */
    public List<JSONObject> getAppLogs(String logType) {
        return appLogs.getOrDefault(logType, new ArrayList<>());
    }

    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    public String getAPMInsightHome() {
        return home.getPath();
    }

    /** The setting apminsight.collector, the name of a COLLECTORNAME constant (APM when unset). */
    public InsightUtil.COLLECTORNAME getCollectorName() {
        return COLLECTORNAME.valueOf(System.getProperty("apminsight.collector", COLLECTORNAME.APM.name()));
    }

    public long getActualUserId() {
        return currentUser.get();
    }

    /** The api key of this stand-in is the user id written out. */
    public void initializeThreadLocals(String apiKey) {
        currentUser.set(Long.valueOf(apiKey));
    }

    public String getMappedApmInsightUserName() {
        return "user-" + getActualUserId();
    }

    public List<Long> getAllApplicationIds() {
        return getResourceIdsAsListForTypesInternal("get.all.applications");
    }

    private List<Long> getResourceIdsAsListForTypesInternal(String query) {
        try {
            List ids = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString(query), 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Long> result = new ArrayList<>();
            ids.forEach(id -> result.add(((Number) id).longValue()));
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Long> instanceIds() {
        List<Long> ids = new ArrayList<>();
        getAllApplicationInfo(getAllApplicationIds()).values().forEach(app -> ids.addAll(app.getInstanceIdsAsList()));
        return ids;
    }

    public List<Long> getResourceIdsAsListForTypes(String[] rTypes) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (String type : rTypes) {
            if (ResourceType.APPLICATION.getName().equals(type)) {
                ids.addAll(getAllApplicationIds());
            } else if (ResourceType.INSTANCE.getName().equals(type)) {
                ids.addAll(instanceIds());
            }
        }
        return ids;
    }

    public List<Long> getResourceIdsAsListForTypes(String[] rTypes, Integer monitorStatus) throws Exception {
        return getResourceIdsAsListForTypes(rTypes);
    }

    /** The ids of the given (comma separated) that are resources of the types. */
    public Long[] getResourceIdsForTypes(String[] rTypes, String resourceIds) throws Exception {
        List<Long> known = getResourceIdsAsListForTypes(rTypes);
        List<Long> result = new ArrayList<>();
        for (Long id : StringUtils.getAsLongArrayFromCSV(resourceIds)) {
            if (known.contains(id)) {
                result.add(id);
            }
        }
        return result.toArray(new Long[0]);
    }

    public boolean isApminsightMonitor(long monitorId, ResourceType resourceType) throws Exception {
        return getResourceIdsAsListForTypes(new String[]{resourceType.getName()}).contains(monitorId);
    }

    /** Null when the monitor never existed; false while it exists. */
    public Boolean isMonitorDeleted(long agentId) {
        return instanceIds().contains(agentId) || getAllApplicationIds().contains(agentId) ? Boolean.FALSE : null;
    }

    /** Read from the database; each application served is also put in the user's APPLICATION_INFO_MAP cache. */
    public Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> appIds) {
        Map<Long, ApplicationInfo> result = new HashMap<>();
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        try {
            String csv = StringUtils.getAsCSV(appIds, false);
            List<Object[]> apps = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("get.all.applications"), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Object[]> instances = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("get.instances.info", new Object[]{csv}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            for (Object[] app : apps) {
                long appId = ((Number) app[0]).longValue();
                if (!appIds.contains(appId)) {
                    continue;
                }
                InstanceType type = InstanceType.valueOf((String) app[2]);
                List<InstanceInfo> infos = new ArrayList<>();
                for (Object[] ins : instances) {
                    if (((Number) ins[1]).longValue() == appId) {
                        infos.add(new InstanceInfo(((Number) ins[0]).longValue(), getDecryptedValue(appId, (String) ins[2]), (String) app[1], getDecryptedValue(appId, (String) ins[3]),
                                ins[7] == null ? null : ((Number) ins[7]).longValue(), StringUtils.getAsFloat(ins[5]), (String) ins[6], type,
                                !StringUtils.isEmptyString((String) ins[8])));
                    }
                }
                result.put(appId, new ApplicationInfo(appId, (String) app[1], (String) app[2], infos.toArray(new InstanceInfo[0])));
                // the host keeps what it served in the user's application cache (read there first next time)
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP"), String.valueOf(appId), result.get(appId).toJSONString());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public String getResourceName(long resourceId) throws Exception {
        for (ApplicationInfo app : getAllApplicationInfo(getAllApplicationIds()).values()) {
            if (app.getApplicationId() == resourceId) {
                return app.getApplicationName();
            }
            InstanceInfo ins = app.getInstanceInfoById(resourceId);
            if (ins != null) {
                return ins.getInstanceName();
            }
        }
        return null;
    }

    public boolean isUnManaged(Long resourceId) {
        try {
            Object managed = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("get.instance.managed", new Object[]{resourceId}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return managed != null && ((Number) managed).intValue() == 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host keeps no copy of the managed states; the database is read on every isUnManaged. */
    public void updateUnManagedNodes() {
    }

    public long getResourceIdRange() {
        return 0;
    }

    public ResourceLimit getUserResourceLimit() {
        return resourceLimit;
    }

    public String getServiceCurrentVersion() {
        return "1.5";
    }

    public boolean isAgentUpdateAllowed(Long instanceId) {
        return !isUnManaged(instanceId);
    }

    public List<Long> getServerlessApplicationIds() {
        return new ArrayList<>();
    }

    public Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> applicationIds) {
        return new HashMap<>();
    }

    public Long getAssociatedAPMAgentConfigProfileId(Long monitorId) {
        return -1L;
    }

    public List<Long> getApplicationsAssociatedWithAPMAgentConfigProfile(Long apmAgentConfigProfileId) {
        return new ArrayList<>();
    }

    public JSONObject getTransactionConfiguration(Long keyTransactionId) {
        return new JSONObject();
    }

    /** Per application, AES with a key derived from the application (secret) id; null stays null. */
    public String getEncryptedValue(Long secretId, String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(secretId));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of a value from getEncryptedValue; a value that is not one is returned as is. */
    public String getDecryptedValue(Long secretId, String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(secretId));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
    }

    private SecretKeySpec key(Long secretId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("apminsight-host-" + secretId).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public String getMappedKeyForInstanceId(Long instanceId) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(instanceId).getBytes(StandardCharsets.UTF_8));
    }

    public Long getInstanceIdFromMappedKey(String instanceIdKey) {
        return Long.valueOf(new String(Base64.getUrlDecoder().decode(instanceIdKey), StandardCharsets.UTF_8));
    }

    /** The instance is mapped to the server monitor of the key (when the agent sent one); the key is answered. */
    public String mapServerMonitor(long applicationId, long instanceId, String monitorKey, boolean isDockerInstance, String inputKeyHash, String fqdnHost, String fullyQualifiedDomainName) {
        if (!StringUtils.isEmptyString(monitorKey)) {
            serverMonitorKeys.put(instanceId, monitorKey);
        }
        return serverMonitorKeys.get(instanceId);
    }

    /** The key of the server monitor the instance is mapped to, null when it is not mapped. */
    public String getMappedServerMonitorKey(long instanceId) {
        return serverMonitorKeys.get(instanceId);
    }

    public void updateHostLicense(long instanceId, Long hostId, boolean isHostLicense) {
    }

    public String getServerNameForDocker(String containerId) {
        return containerId;
    }

    /** Ends the current partitions of every application once a day. */
    public synchronized void schedulePartitionTablesSwapperTask() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                for (Long appId : getAllApplicationIds()) {
                    try {
                        DefaultPartitionHandler.swapPartitionTables(appId, System.currentTimeMillis());
                    } catch (Exception e) {
                        java.util.logging.Logger.getLogger("apminsight").log(java.util.logging.Level.WARNING, "Partition swap failed for " + appId, e);
                    }
                }
            }, 1, 1, TimeUnit.DAYS);
        }
    }

    public void scheduleAPMSanityCheckTask() {
    }

    /** Stores the configuration row (the query is insert.agentconfig or customize.agentconfig). */
    public void writeConfigData(ApplicationInfo appInfo, long instanceId, String query, AgentConfigInfo config) throws Exception {
        writeConfigData(instanceId, query, config);
    }

    public void writeConfigData(Long resourceId, String query, AgentConfigInfo config) throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("resourceId", resourceId);
        values.put("config", config.toJSONString());
        values.put("lastModifiedTime", config.getLastModifiedTime());
        SQLQueryAPI.executeUpdate(query, values, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    public void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String fileName, AgentConfigInfo agentConfigInfo, boolean apply) throws Exception {
        for (Long instanceId : instanceIds) {
            writeConfigData(instanceId, "customize.agentconfig", agentConfigInfo);
        }
    }

    /** Writes the configuration file and returns where it is (filePath, blockID) for the database row. */
    public JSONObject writeKeyTxnConfigData(Long agentConfigProfileId, TransactionConfigInfo transactionConfigInfo) throws Exception {
        String path = "keytxn_" + agentConfigProfileId + ".json";
        Hashtable written = writeDataIntoFile(path, transactionConfigInfo.getConfigDetails().toJSONString(), false);
        JSONObject details = new JSONObject();
        details.put("filePath", path);
        details.put("blockID", written.get("blockID"));
        return details;
    }

    public Hashtable writeDataIntoFile(String filePath, String content, boolean isEncrypted) {
        return writeDataIntoFile(filePath, content, "0", isEncrypted);
    }

    public Hashtable writeDataIntoFile(String filePath, String content, String blockId, boolean isEncrypted) {
        try {
            File file = new File(home, filePath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            Hashtable result = new Hashtable();
            result.put("filePath", filePath);
            result.put("blockID", blockId);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String readStoredDateFromFile(String filePath, String blockId, boolean isCluster) {
        try {
            return new String(Files.readAllBytes(new File(home, filePath).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the configuration rows of the resources (CSV) and their cache entries under the key base. */
    public boolean deleteAgentConfiguration(String resourceIds, String configCacheKey) {
        try {
            Long[] ids = StringUtils.getAsLongArrayFromCSV(resourceIds);
            SQLQueryAPI.executeUpdate("delete.agentconfig.byresourceids", new Object[]{ids}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            for (Long id : ids) {
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(configCacheKey, id));
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the files in the host's folder whose names match the regex. */
    public void removeConfigFile(String configPath) {
        File[] files = home.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches(configPath)) {
                    file.delete();
                }
            }
        }
    }

    public boolean isAppLogsEnabled() {
        return true;
    }

    public boolean checkAndEnableApplogs() {
        return true;
    }

    public Boolean isAllTracesEnabledForUser(Long userId) {
        return true;
    }

    public boolean getUserProperty(String feature) {
        return false;
    }

    /** userId: TransactionTraceProcessor passes the user id in this place. */
    public List<APMRequestAttribute> getRequestAttributesForApplication(Long applicationId, Long userId) {
        List<APMRequestAttribute> result = new ArrayList<>();
        for (APMRequestAttribute each : requestAttributes) {
            if (each.getUserId() == null || each.getUserId().equals(userId)) {
                result.add(each);
            }
        }
        return result;
    }

    /** Appends the rows, each stamped with its log type and, if missing, the time it arrived. */
    public boolean insertDataToAppLogs(String eventType, JSONArray content) {
        List<JSONObject> rows = appLogs.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
        for (Object each : content) {
            // the store receives the rows as JSON text
            JSONObject row = (JSONObject) JSONValue.parse(JSONValue.toJSONString(each));
            row.putIfAbsent("_zl_timestamp", row.getOrDefault("collectiontime", System.currentTimeMillis()));
            row.put("logtype", eventType);
            rows.add(row);
        }
        return true;
    }

    public boolean insertTxnDataToAppLogs(String logType, JSONArray metricDataArray) {
        return insertDataToAppLogs(logType, metricDataArray);
    }

    /** (type, window, sort order, query): the callers pass these in this order. */
    public JSONArray queryDataFromAppLogs(String eventType, Long[] timeWindow, String sortOrder, String query) {
        return AppLogsQuery.run(getAppLogs(eventType), timeWindow, sortOrder, null, query);
    }

    /** (type, window, sort order, range "from-to", query): the callers pass these in this order. */
    public JSONArray queryDataFromAppLogs(String eventType, Long[] timeWindow, String sortOrder, String range, String query) {
        return AppLogsQuery.run(getAppLogs(eventType), timeWindow, sortOrder, range, query);
    }

    public JSONArray queryDataFromAppLogs(String eventType, Long[] timeWindow, String orderBy, String query, Boolean isSearchRumApi) {
        return AppLogsQuery.run(getAppLogs(eventType), timeWindow, orderBy, null, query);
    }

    public JSONObject queryDataFromAppLogsWithMatchedCount(String eventType, Long[] timeWindow, String sortOrder, String range, String query) {
        JSONArray all = AppLogsQuery.run(getAppLogs(eventType), timeWindow, sortOrder, null, query);
        JSONObject result = new JSONObject();
        result.put("values", AppLogsQuery.slice(all, range));
        result.put("matched_count", all.size());
        return result;
    }

    public void pushOneIndexExceptionEvent(String excName, String traceMessage, Long applicationId, Long collectionTime) throws Exception {
        JSONObject event = new JSONObject();
        event.put("eventname", "exception");
        event.put("exceptionname", excName);
        event.put("message", traceMessage);
        event.put("applicationid", applicationId);
        event.put("collectiontime", collectionTime);
        JSONArray rows = new JSONArray();
        rows.add(event);
        insertDataToAppLogs("s247oneindex", rows);
    }

    public void pushNewComponentEventToOneIndex(ComponentInfo compInfo, Long monitorId, Long instanceId, long collectedTime) {
        JSONObject event = new JSONObject();
        event.put("eventname", "newcomponent");
        event.put("componentname", compInfo.getComponentName());
        event.put("applicationid", monitorId);
        event.put("instanceid", instanceId);
        event.put("collectiontime", collectedTime);
        JSONArray rows = new JSONArray();
        rows.add(event);
        insertDataToAppLogs("s247oneindex", rows);
    }

    /** No dependency maps here. */
    public void mapDownstreamDependencyForApplication(Long applicationId, Long totalInstances) {
    }

    /** No discovery service here. */
    public void notifyADDM(Long applicationId) {
    }

    public void updateInstanceNames(long instanceId, String instanceName, String hostName, String process) {
    }

    public void auditData(String resourceID, String resourceName, String url, String message, String jsonInput) {
        java.util.logging.Logger.getLogger("apminsight.audit").info(resourceID + " " + resourceName + " " + message);
    }

    /** The setting apminsight.corpuser (true or false; false when unset). */
    public boolean isZohoCorpUser() {
        return Boolean.getBoolean("apminsight.corpuser");
    }

        public boolean checkOperatorPermission(HttpServletRequest request) throws Exception  {
        throw new UnsupportedOperationException("checkOperatorPermission: not done by the host stand-in");
    }

    public HashMap<Long,Long> getMonitorStatus(List<Long> resIds)  {
        throw new UnsupportedOperationException("getMonitorStatus: not done by the host stand-in");
    }

    public boolean isUnderMaintenance(Long resourceId)  {
        throw new UnsupportedOperationException("isUnderMaintenance: not done by the host stand-in");
    }

    public boolean isUnderScheduledMaintenance(Long resourceId)  {
        throw new UnsupportedOperationException("isUnderScheduledMaintenance: not done by the host stand-in");
    }

    public void insertParentChildMapper(Long parentId, Long childId)  {
        throw new UnsupportedOperationException("insertParentChildMapper: not done by the host stand-in");
    }

    public Boolean isMonitorActive(Long resourceId)  {
        throw new UnsupportedOperationException("isMonitorActive: not done by the host stand-in");
    }

    public String getUserApiKey(String userName)  {
        throw new UnsupportedOperationException("getUserApiKey: not done by the host stand-in");
    }

    public void scheduleUserPartitionTablesSwapperTask()  {
        throw new UnsupportedOperationException("scheduleUserPartitionTablesSwapperTask: not done by the host stand-in");
    }

    public Partitioner getPartitioner(PartitionParams pParams)  {
        throw new UnsupportedOperationException("getPartitioner: not done by the host stand-in");
    }

    public int getRawDataRetentionPeriod()  {
        throw new UnsupportedOperationException("getRawDataRetentionPeriod: not done by the host stand-in");
    }

    public String getZaaId(String apiKey)  {
        throw new UnsupportedOperationException("getZaaId: not done by the host stand-in");
    }

    public void setCassandraThreadLocal(Long userid)  {
        throw new UnsupportedOperationException("setCassandraThreadLocal: not done by the host stand-in");
    }

    public void cleanCassandraThreadLocal()  {
        throw new UnsupportedOperationException("cleanCassandraThreadLocal: not done by the host stand-in");
    }

    public String convertHtmlToPDF(String content, String filename) throws Exception  {
        throw new UnsupportedOperationException("convertHtmlToPDF: not done by the host stand-in");
    }

    public InputStream getNewAgentInputStream(long agentIdLong, String agentType)  {
        throw new UnsupportedOperationException("getNewAgentInputStream: not done by the host stand-in");
    }

    public String getNewAgentDownloadUrl(long agentIdLong, String agentType, String osType, String cLibType, String archType)  {
        throw new UnsupportedOperationException("getNewAgentDownloadUrl: not done by the host stand-in");
    }

    public JSONObject getMappedRUMApplication(Long applicationId)  {
        throw new UnsupportedOperationException("getMappedRUMApplication: not done by the host stand-in");
    }

    public JSONObject getMappedRUMApplication(Long applicationId, boolean createAndMap, boolean isNodeGroupMonitor)  {
        throw new UnsupportedOperationException("getMappedRUMApplication: not done by the host stand-in");
    }

    public Map<Long, JSONObject> getMappedRUMApplications(List<Long> applicationIds)  {
        throw new UnsupportedOperationException("getMappedRUMApplications: not done by the host stand-in");
    }

    public Object getIisDetails(RequestInfo requestInfo)  {
        throw new UnsupportedOperationException("getIisDetails: not done by the host stand-in");
    }

    public void mapIISMonitor(RequestInfo requestInfo)  {
        throw new UnsupportedOperationException("mapIISMonitor: not done by the host stand-in");
    }

    public boolean isTraceUnderMaintenance()  {
        throw new UnsupportedOperationException("isTraceUnderMaintenance: not done by the host stand-in");
    }

    public boolean isTraceUnderMaintenanceForUser(Long userId)  {
        throw new UnsupportedOperationException("isTraceUnderMaintenanceForUser: not done by the host stand-in");
    }

    public boolean isTraceBlockedForUser(Long userId)  {
        throw new UnsupportedOperationException("isTraceBlockedForUser: not done by the host stand-in");
    }

    public boolean isMigrationInProgress()  {
        throw new UnsupportedOperationException("isMigrationInProgress: not done by the host stand-in");
    }

    public void getAppIdVsKeyTransactionIdsForAppIds(List<Long> appIds, Map<Long,Set<Long>> appIdVsKeyTxnIds, Set<Long> keyTransactionIds, Boolean isAllMonitors, String pattern)  {
        throw new UnsupportedOperationException("getAppIdVsKeyTransactionIdsForAppIds: not done by the host stand-in");
    }

    public void getAppIdVsKeyTransactionIdsForTxnIds(List<Long> txnIds, Map<Long,Set<Long>> appIdVsKeyTxnIds, Set<Long> keyTransactionIds, Boolean isAllMonitors, String pattern)  {
        throw new UnsupportedOperationException("getAppIdVsKeyTransactionIdsForTxnIds: not done by the host stand-in");
    }

    public void getAllAppIdsWithKeyTxn(List<Long> appIds)  {
        throw new UnsupportedOperationException("getAllAppIdsWithKeyTxn: not done by the host stand-in");
    }

    public Boolean isAllMonitors()  {
        throw new UnsupportedOperationException("isAllMonitors: not done by the host stand-in");
    }

    public void checkandUpdateEnv(long instanceId, String envName)  {
        throw new UnsupportedOperationException("checkandUpdateEnv: not done by the host stand-in");
    }

    public boolean isCloudApp(long applicationId)  {
        throw new UnsupportedOperationException("isCloudApp: not done by the host stand-in");
    }

    public Map<Long,Boolean> isCloudApps(Map<Long,ApplicationInfo> appInfoMapper)  {
        throw new UnsupportedOperationException("isCloudApps: not done by the host stand-in");
    }

    public boolean isAutoScaleSupported(long applicationId, String type)  {
        throw new UnsupportedOperationException("isAutoScaleSupported: not done by the host stand-in");
    }

    public List<Long> getActiveCloudInstances(Long applicationId)  {
        throw new UnsupportedOperationException("getActiveCloudInstances: not done by the host stand-in");
    }

    public List<Long> getActiveHosts(long userId, List<Long> applicationIds) throws Exception  {
        throw new UnsupportedOperationException("getActiveHosts: not done by the host stand-in");
    }

    public void markEvent(long resourceId, long timeStamp, com.calvodex.apminsight.server.util.APMInsightUtil.APMEvent event)  {
        throw new UnsupportedOperationException("markEvent: not done by the host stand-in");
    }

    public ApplicationConfig getAppConfig(long applicationId)  {
        throw new UnsupportedOperationException("getAppConfig: not done by the host stand-in");
    }

    public Map<Long, ApplicationConfig> getAppConfigs(List<Long> applicationIds)  {
        throw new UnsupportedOperationException("getAppConfigs: not done by the host stand-in");
    }

    public ApplicationConfig updateAppConfig(long applicationId, JSONObject requestConfig)  {
        throw new UnsupportedOperationException("updateAppConfig: not done by the host stand-in");
    }

    public void checkAndScheduleStrayEntriesRemovalTask(boolean isSuperUser)  {
        throw new UnsupportedOperationException("checkAndScheduleStrayEntriesRemovalTask: not done by the host stand-in");
    }

    public void checkAndSuspendHost(long hostId)  {
        throw new UnsupportedOperationException("checkAndSuspendHost: not done by the host stand-in");
    }

    public Map<Long, String> getHostNameForDockerInstances(List<Long> resourceIds)  {
        throw new UnsupportedOperationException("getHostNameForDockerInstances: not done by the host stand-in");
    }

    public Properties getHostLicenseDetails()  {
        throw new UnsupportedOperationException("getHostLicenseDetails: not done by the host stand-in");
    }

    public Long getHostIdByName(String hostName) throws Exception  {
        throw new UnsupportedOperationException("getHostIdByName: not done by the host stand-in");
    }

    public Set<String> getAllUniqueHosts(long userId) throws Exception  {
        throw new UnsupportedOperationException("getAllUniqueHosts: not done by the host stand-in");
    }

    public List<InstanceInfo> getAllActiveInstancesInfoByHostName(long userId, String hostName)  {
        throw new UnsupportedOperationException("getAllActiveInstancesInfoByHostName: not done by the host stand-in");
    }

    public List<Long> getAllInstancesByHostName(String hostName) throws Exception {
        throw new UnsupportedOperationException("getAllInstancesByHostName: not done by the host stand-in");
    }

    public List<Long> getActiveInstancesByHostId(long hostId) throws Exception  {
        throw new UnsupportedOperationException("getActiveInstancesByHostId: not done by the host stand-in");
    }

    public List<Long> getAllDockerInstances()  {
        throw new UnsupportedOperationException("getAllDockerInstances: not done by the host stand-in");
    }

    public JSONArray getAPMGroupInfo(boolean sendOnlyGroupIds)  {
        throw new UnsupportedOperationException("getAPMGroupInfo: not done by the host stand-in");
    }

    public JSONObject getAPMGroupData(long appGroupId) throws Exception  {
        throw new UnsupportedOperationException("getAPMGroupData: not done by the host stand-in");
    }

    public List<Properties> getCassandraData(Long groupId, Integer period, Integer collectionTime, List<Long> instanceIds, String dataTabName, String selectColumns, String tableNameSuffix)  {
        throw new UnsupportedOperationException("getCassandraData: not done by the host stand-in");
    }

    public List<List<Properties>> getCassandraData(Long groupId, Integer period, Integer collectionTime, List<Long> instanceIds, String tx_metric_type, String selectColumns)  {
        throw new UnsupportedOperationException("getCassandraData: not done by the host stand-in");
    }

    public List<Properties> getGroupsData(long appGroupId, int period, boolean isSystem, String metricType, String monitorType, List<Long> applicationIds)  {
        throw new UnsupportedOperationException("getGroupsData: not done by the host stand-in");
    }

    public void addAutoMonitorGroupsTags(List<String> tagnames, JSONObject response, long appId)  {
        throw new UnsupportedOperationException("addAutoMonitorGroupsTags: not done by the host stand-in");
    }

    public String getMonitorGroupNamesForAppId(long applicationId)  {
        throw new UnsupportedOperationException("getMonitorGroupNamesForAppId: not done by the host stand-in");
    }

    public String getAssociatedTagNames(long applicationId)  {
        throw new UnsupportedOperationException("getAssociatedTagNames: not done by the host stand-in");
    }

    public String getUserEmailId()  {
        throw new UnsupportedOperationException("getUserEmailId: not done by the host stand-in");
    }

    public void storeAppStartTimeInAppLog(Long instanceId, Map map, Map connectInfoMap)  {
        throw new UnsupportedOperationException("storeAppStartTimeInAppLog: not done by the host stand-in");
    }

    public void checkAndCreateAPMAgentConfigProfileForExistingApplication(Long applicationId)  {
        throw new UnsupportedOperationException("checkAndCreateAPMAgentConfigProfileForExistingApplication: not done by the host stand-in");
    }

    public long getHostIdByInstanceId(long instanceId) throws Exception {
        throw new UnsupportedOperationException("getHostIdByInstanceId: not done by the host stand-in");
    }

    public boolean isDockerApp(long instanceId) throws Exception  {
        throw new UnsupportedOperationException("isDockerApp: not done by the host stand-in");
    }

    public void updateMonitorStatusInCass(Long appId, Long monitorId, ResourceType resourceType, Long collectedTime, boolean periodicInterval)  {
        throw new UnsupportedOperationException("updateMonitorStatusInCass: not done by the host stand-in");
    }

    public Integer getMonitorCurrentStatusFromRedis(Long monitorId)  {
        throw new UnsupportedOperationException("getMonitorCurrentStatusFromRedis: not done by the host stand-in");
    }

    public JSONObject getMilestoneDetailsList(Long monitorId, Integer downSessionIndex, Long[] timeRange, Long downTooltiptime)  {
        throw new UnsupportedOperationException("getMilestoneDetailsList: not done by the host stand-in");
    }

    public Long getNextMilestoneTime(Long monitorId, Long lastMilestoneTime)  {
        throw new UnsupportedOperationException("getNextMilestoneTime: not done by the host stand-in");
    }

    public long getMappedServerMonitor(long instanceId)  {
        throw new UnsupportedOperationException("getMappedServerMonitor: not done by the host stand-in");
    }

    public Map<String, Double> getDataMapFromCasResult(RequestInfo requestInfo, String attr)  {
        throw new UnsupportedOperationException("getDataMapFromCasResult: not done by the host stand-in");
    }

    public List<Map<String, Double>> getDataMapListFromCasResult(RequestInfo requestInfo, String[] attrs)  {
        throw new UnsupportedOperationException("getDataMapListFromCasResult: not done by the host stand-in");
    }

    public void getUserSpecificApplicationsProperties(String[] rTypes, List<Long> applicationIds, List<Long> userSpecificApplicationIds, Map<Long,Integer> applications, Map<Long,List<String>> applicationTagMapper, Map<Long,Boolean> showInstancePort, int checkSanity)  {
        throw new UnsupportedOperationException("getUserSpecificApplicationsProperties: not done by the host stand-in");
    }

    public boolean isValidMonitor(long applicationId) throws Exception  {
        throw new UnsupportedOperationException("isValidMonitor: not done by the host stand-in");
    }

    public Long getIdFromMappedKey(String serverMonitorKey)  {
        throw new UnsupportedOperationException("getIdFromMappedKey: not done by the host stand-in");
    }

    public String getZaaId()  {
        throw new UnsupportedOperationException("getZaaId: not done by the host stand-in");
    }

    public String getMonitorType(Long monitorId)  {
        throw new UnsupportedOperationException("getMonitorType: not done by the host stand-in");
    }

    public String getAPIKey(String zaaid)  {
        throw new UnsupportedOperationException("getAPIKey: not done by the host stand-in");
    }

    public float getCurrentAgentVersion(InstanceType instanceType)  {
        throw new UnsupportedOperationException("getCurrentAgentVersion: not done by the host stand-in");
    }

    public Long getMonitorIdForComp(String compName, String monType)  {
        throw new UnsupportedOperationException("getMonitorIdForComp: not done by the host stand-in");
    }

    public Map<String,Object> getTopBand(Long angId, TimeWindow timeWindow, String metricType, String monType)  {
        throw new UnsupportedOperationException("getTopBand: not done by the host stand-in");
    }

    public List<Long> getServerIdsForIns(Long angId)  {
        throw new UnsupportedOperationException("getServerIdsForIns: not done by the host stand-in");
    }

    public Map<String,Object> getServerIdsForComp(Long angId)  {
        throw new UnsupportedOperationException("getServerIdsForComp: not done by the host stand-in");
    }

    public Map<Long, Properties> getServerDetailsForServerIds(List<Long> serverIds, TimeWindow timeWindow, String componentId, String constraint)  {
        throw new UnsupportedOperationException("getServerDetailsForServerIds: not done by the host stand-in");
    }

    public Map<Long, Object[]> getMonitorNameWithStatus(List<Long> instanceIds)  {
        throw new UnsupportedOperationException("getMonitorNameWithStatus: not done by the host stand-in");
    }

    public boolean isHttpComponent(String compName)  {
        throw new UnsupportedOperationException("isHttpComponent: not done by the host stand-in");
    }

    public Map<String, Map<String, Object>> getServerMetricsForMappedComponents(Long instanceId, List<Object[]> componentDetailsList, int resourceType)  {
        throw new UnsupportedOperationException("getServerMetricsForMappedComponents: not done by the host stand-in");
    }

    public JSONObject getServerDetailsForServerId(Long serverId)  {
        throw new UnsupportedOperationException("getServerDetailsForServerId: not done by the host stand-in");
    }

    public boolean enableOtelLogs() throws Exception  {
        throw new UnsupportedOperationException("enableOtelLogs: not done by the host stand-in");
    }

    public Map<String,String> getExistingSerivceWithMonitor(Long userId)  {
        throw new UnsupportedOperationException("getExistingSerivceWithMonitor: not done by the host stand-in");
    }

    public List<Long> getAzureIdsForIns(Long instanceId, String componentName)  {
        throw new UnsupportedOperationException("getAzureIdsForIns: not done by the host stand-in");
    }

    public Map<Long, Properties> getAzureDetailsForAzureIds(List<Long> azureIds, String applicationName)  {
        throw new UnsupportedOperationException("getAzureDetailsForAzureIds: not done by the host stand-in");
    }

    public Long getThresholdForOtel(Long monitorId)  {
        throw new UnsupportedOperationException("getThresholdForOtel: not done by the host stand-in");
    }

    public boolean isAPMInsightDataArchived()  {
        throw new UnsupportedOperationException("isAPMInsightDataArchived: not done by the host stand-in");
    }

    public String getAgentCheckSumUrl(String apiKey, String hashedId, String fileName, String userName)  {
        throw new UnsupportedOperationException("getAgentCheckSumUrl: not done by the host stand-in");
    }

    public boolean storeThreadDumpFile(HttpServletRequest request, Long scopeId, Long incrementedIncrementedId, String filename)  {
        throw new UnsupportedOperationException("storeThreadDumpFile: not done by the host stand-in");
    }

    public String getMappedRumScript(Long parentMonitorId)  {
        throw new UnsupportedOperationException("getMappedRumScript: not done by the host stand-in");
    }

    public JSONObject updateInstanceConfig(long appId, JSONObject jsonObject)  {
        throw new UnsupportedOperationException("updateInstanceConfig: not done by the host stand-in");
    }

    public JSONObject getInstanceConfig(long appId)  {
        throw new UnsupportedOperationException("getInstanceConfig: not done by the host stand-in");
    }

    public JSONObject storeAnalysedThreadDumpFile(RequestInfo requestInfo, Object[] rowContent)  {
        throw new UnsupportedOperationException("storeAnalysedThreadDumpFile: not done by the host stand-in");
    }

    public void pushMemleakToOneIndex(Long applicationId, Long instanceId, Long curId, Long recordedTime)  {
        throw new UnsupportedOperationException("pushMemleakToOneIndex: not done by the host stand-in");
    }

    public String unescapeHTMLContent(String value)  {
        throw new UnsupportedOperationException("unescapeHTMLContent: not done by the host stand-in");
    }

    public List<Long> getFilteredAppIdForFlowMap(JSONObject requestJson)  {
        throw new UnsupportedOperationException("getFilteredAppIdForFlowMap: not done by the host stand-in");
    }

    public Map getInstanceCountByState(List<ApplicationInfo> applicationInfoList)  {
        throw new UnsupportedOperationException("getInstanceCountByState: not done by the host stand-in");
    }

    public Map<Long,Integer[]> getInstanceCountByStateFromAppIds(List<Long> appIds)  {
        throw new UnsupportedOperationException("getInstanceCountByStateFromAppIds: not done by the host stand-in");
    }

    public void syncNewTableName(PartitionInfo partitionInfo)  {
        throw new UnsupportedOperationException("syncNewTableName: not done by the host stand-in");
    }

    public List<Long> getAutoSuspendedInstanceListFromDB()  {
        throw new UnsupportedOperationException("getAutoSuspendedInstanceListFromDB: not done by the host stand-in");
    }

    public List<Long> getAutoSuspendedInstanceListFromDB(Long appId)  {
        throw new UnsupportedOperationException("getAutoSuspendedInstanceListFromDB: not done by the host stand-in");
    }

    public Long getMonitorGrpIdForFlowMapBasedOnMaxCount()  {
        throw new UnsupportedOperationException("getMonitorGrpIdForFlowMapBasedOnMaxCount: not done by the host stand-in");
    }

    public List<Long> getAutoSuspendedApplicationListFromDB()  {
        throw new UnsupportedOperationException("getAutoSuspendedApplicationListFromDB: not done by the host stand-in");
    }

    public List<Long> getResourceIdsForStatus(int state, List<Long> userResIds)  {
        throw new UnsupportedOperationException("getResourceIdsForStatus: not done by the host stand-in");
    }

    public JSONObject getMonitorsCountForAllStatus(List<Long> userResIds)  {
        throw new UnsupportedOperationException("getMonitorsCountForAllStatus: not done by the host stand-in");
    }

    public List<Long> getResourceIdsWithName(String[] types, String resourceIds, String displayName, Boolean includeHost) throws Exception  {
        throw new UnsupportedOperationException("getResourceIdsWithName: not done by the host stand-in");
    }

    public List<Long> getInstanceListByTimeWindow(Object[] instanceIds, Long[] downTimePeriodOfHost)  {
        throw new UnsupportedOperationException("getInstanceListByTimeWindow: not done by the host stand-in");
    }

    public JSONObject getProfileIdForApplication(long appId)  {
        throw new UnsupportedOperationException("getProfileIdForApplication: not done by the host stand-in");
    }

    public void removeServerMapping(Long applicationId)  {
        throw new UnsupportedOperationException("removeServerMapping: not done by the host stand-in");
    }

    public Long getAutoSuspendedInstanceForActivation(Long sanityScore, Long applistId)  {
        throw new UnsupportedOperationException("getAutoSuspendedInstanceForActivation: not done by the host stand-in");
    }

    /** This host keeps no monitor groups: no monitor belongs to one. */
    public List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> selectedMonitors)  {
        return new ArrayList<>();
    }

    public List<Map<String, Object>> getIISApplicationDetails()  {
        throw new UnsupportedOperationException("getIISApplicationDetails: not done by the host stand-in");
    }

    public String getAgentUpdateKbUrl(InstanceInfo instanceInfo)  {
        throw new UnsupportedOperationException("getAgentUpdateKbUrl: not done by the host stand-in");
    }

    public boolean updateOneAgentVersionForServerMonitor(String serverMonitorKey, float currentVersion, String OneAgentVersionInfo)  {
        throw new UnsupportedOperationException("updateOneAgentVersionForServerMonitor: not done by the host stand-in");
    }

    public void mapAllServerMonitorsForAPMInstances(Long applicationId)  {
        throw new UnsupportedOperationException("mapAllServerMonitorsForAPMInstances: not done by the host stand-in");
    }

    public void updateConnectInfo(Long instanceId, boolean checkIsDocker, String cloudId, String serverMonitorKey, String inputKeyHash, String fqdnHost, String processUID, String processStartTime, String processName, String javaApiVersion)  {
        throw new UnsupportedOperationException("updateConnectInfo: not done by the host stand-in");
    }

    public void setCustomUserIdentifierForAccessLogs(HttpServletRequest request, long instanceId)  {
        throw new UnsupportedOperationException("setCustomUserIdentifierForAccessLogs: not done by the host stand-in");
    }

    public JSONObject getAgentDetailsForProfiler(String operationType, String arch, String osType)  {
        throw new UnsupportedOperationException("getAgentDetailsForProfiler: not done by the host stand-in");
    }

    public JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String selectedTab, String incFilters, String filterValue, String query, String aggQuery, long[] timestamp, int[] duration, int[] usage, String startDate, String endDate, String topOpt, String filterByOpt, String filterByValue)  {
        throw new UnsupportedOperationException("getApplogsScriptResponseData: not done by the host stand-in");
    }

    public JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String selectedTab, String incFilters, String filterValue, String query, String aggQuery, long[] timestamp, int[] duration, int[] usage, String startDate, String endDate, String topOpt, String filterByOpt, String filterByValue, Map<String,String> cyclicSessionIDs)  {
        throw new UnsupportedOperationException("getApplogsScriptResponseData: not done by the host stand-in");
    }

    public int getWebmonClusterId()  {
        throw new UnsupportedOperationException("getWebmonClusterId: not done by the host stand-in");
    }

    public void updateThreadProfileDetails(Long applicationId, Long instanceId, Long methId, Long timestamp, String sessionId, String iFilename, String fileName)  {
        throw new UnsupportedOperationException("updateThreadProfileDetails: not done by the host stand-in");
    }

    public String getCustomPercentile()  {
        throw new UnsupportedOperationException("getCustomPercentile: not done by the host stand-in");
    }

    public org.json.JSONObject getIISInsightEnabledApplications(String serverMonitorKey, boolean isPeriodicRequest)  {
        throw new UnsupportedOperationException("getIISInsightEnabledApplications: not done by the host stand-in");
    }

    public org.json.JSONObject mapIISServer(String iisMonitorKey, String fqdnCanonicalHostName, Map<String,Object> serverMapData)  {
        throw new UnsupportedOperationException("mapIISServer: not done by the host stand-in");
    }

    public Long[] getSasRangeForSite24x7User()  {
        throw new UnsupportedOperationException("getSasRangeForSite24x7User: not done by the host stand-in");
    }

    public Map<String,String> getMappingForMonitorGroupNameVsId()  {
        throw new UnsupportedOperationException("getMappingForMonitorGroupNameVsId: not done by the host stand-in");
    }

    public Map<String,Map<String,String>> getMappingForTagIdVsName()  {
        throw new UnsupportedOperationException("getMappingForTagIdVsName: not done by the host stand-in");
    }

}

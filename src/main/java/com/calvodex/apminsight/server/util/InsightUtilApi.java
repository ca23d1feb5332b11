/*
 * Static facade that gives server code one shared InsightUtil implementation and one license
 * handler, both installed by init. Nearly every method passes its arguments unchanged to that
 * delegate and returns its result, so the real behaviour lives in the delegate. A few methods do
 * their own work. One reads a possibly gzipped request body under a size cap. One renames
 * instances with a single SQL update and then evicts cache entries. One builds audit labels.
 * Others decide feature flags from cached values, falling back to user properties or the database.
 * init must run before any forwarding call, because the delegate field starts null.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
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
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.license.APMInsightLicenseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InsightUtilApi {

    /**
     * Every forwarding method reads this field. It is null until init runs, so any call made
     * earlier throws NullPointerException when the field is dereferenced.
     */
    private static InsightUtil insightUtil  = null;
    /**
     * Set together with insightUtil in init and read only through getLicenseHandler.
     */
    private static APMInsightLicenseHandler apmInsightLicenseHandler ;


    /**
     * Replaces both static delegates without synchronization or null checks. It belongs in startup
     * code that runs before request threads use this class. A later call swaps the delegate for
     * every caller at once.
     */
    public static void init(InsightUtil apmInsightUtil,APMInsightLicenseHandler insightLicenseHandler) {
        insightUtil = apmInsightUtil;
        apmInsightLicenseHandler = insightLicenseHandler;
    }

    public static String getAPMInsightHome() {
        return insightUtil.getAPMInsightHome();
    }

    /**
     * The returned enum is nested in InsightUtil, so callers compare the result against
     * InsightUtil.COLLECTORNAME constants.
     */
    public static InsightUtil.COLLECTORNAME getCollectorName() {
        return insightUtil.getCollectorName();
    }

    /**
     * An exception thrown by the delegate reaches the caller; it is not turned into a false answer
     * here.
     */
    public static boolean checkOperatorPermission(HttpServletRequest request) throws Exception {
        return insightUtil.checkOperatorPermission(request);
    }

    /**
     * Reads the whole request body as text. Returns null when operation is null or when an
     * IOException occurs; that failure is logged, not thrown. The limit comes from
     * operation.getMaxSize(), and -1 turns it off. Passing the limit throws APMException with
     * message MORE_THAN_MAX_LENGTH. The finally block closes the reader on every path.
     */
    public static String getStreamData(HttpServletRequest request, Operation operation) throws APMException {
        if(operation != null) {
            // The limit counts decoded characters, not bytes on the wire, because sizes are taken
            // from what the reader returns after decoding and, for gzip, decompressing.
            long maxLen = operation.getMaxSize();
            int read = 0;
            StringBuilder content = new StringBuilder();
            long streamSize = 0;
            char [] buffer = new char[1024];
            Reader reader = null;
            try {
                // Matching uses contains, so values such as "gzip" or "x-gzip" select
                // decompression. The test is case-sensitive, so "GZIP" is read as plain text.
                String requestEncoding = request.getHeader("content-encoding");
                if (requestEncoding != null && requestEncoding.contains("gzip")) {
                    // No charset is given to InputStreamReader, so bytes are decoded with the
                    // platform default charset.
                    reader = new InputStreamReader(new GZIPInputStream(request.getInputStream()));
                } else {
                    reader = new InputStreamReader(request.getInputStream());
                }
                // Loops until read returns -1. Example with maxLen 2048 and a 3000-character body,
                // when each read fills the buffer: 1024 plus 1024 reaches 2048, which is not above
                // the limit. The next read of 952 brings the total to 3000, and the exception is
                // thrown before the end of the stream.
                do {
                    read = reader.read(buffer, 0, buffer.length);
                    // read may return 0, or -1 at the end, so only positive counts append
                    // characters.
                    if (read > 0) {
                        content.append(buffer,0, read);
                    }
                    streamSize += read;
                    // The check runs after appending, so text gathered so far is thrown away with
                    // the exception rather than returned cut short.
                    if (maxLen != -1 && streamSize > maxLen) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Inputstream exceed the maximum allowable length " + maxLen, "MORE_THAN_MAX_LENGTH");
                        throw new APMException("MORE_THAN_MAX_LENGTH");
                    }
                } while (read >= 0);
                // Leading and trailing whitespace is removed, so an all-whitespace body gives an
                // empty string, not null.
                return content.toString().trim();
            } catch (IOException io) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while reading input stream reason UNABLE_TO_READ_INPUTSTREAM", io);
            } finally {
                // A failure while closing is logged at INFO and swallowed, so it never replaces
                // the method's result or its exception.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    APMInsightLogger.getLogger().log(Level.INFO, "Unable to close inputstream reader", ex);
                }

            }
        }
        return null;
    }

    /**
     * Never returns null. A failed lookup is logged at INFO and gives an empty ArrayList, so
     * callers cannot tell "no applications" apart from "lookup failed".
     */
    public static  List<Long> getAllApplicationIds() {
        List<Long> applicationIds = null;
        try {
            // Uses the one-argument list overload with the APPLICATION type name as the only type.
            applicationIds = getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()});
        }catch (Exception e){
            APMInsightLogger.getLogger().log(Level.INFO,"Unable to fetch all apminsight application ids",e);
        }
        // The null check also covers a delegate that returns null without throwing.
        return applicationIds == null?new ArrayList<Long>():applicationIds;
    }

    /**
     * Two overloads; the second only adds a monitorStatus argument, passed straight to the
     * delegate.
     */
    public static List<Long> getResourceIdsAsListForTypes(String[] rTypes) throws Exception {
        return insightUtil.getResourceIdsAsListForTypes(rTypes);
    }

    public static List<Long> getResourceIdsAsListForTypes(String[] rTypes,Integer monitorStatus) throws Exception {
        return insightUtil.getResourceIdsAsListForTypes(rTypes,monitorStatus);
    }

    /**
     * Wraps the array from the two-argument overload, called with null as the id string.
     * Arrays.asList gives a fixed-size list backed by that array: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    public static List<Long> getResourceIdsForTypes(String[] rTypes)throws Exception {
        return Arrays.asList(getResourceIdsForTypes(rTypes, null));
    }

    /**
     * editDisplayNames passes a CSV id string built by StringUtils.getAsCSV here. It treats a null
     * or empty array as nothing to update.
     */
    public static Long[] getResourceIdsForTypes(String[] rTypes, String resourceIds) throws Exception {
        return insightUtil.getResourceIdsForTypes(rTypes, resourceIds);
    }

    public static List<Long> getResourceIdsForTypes(String[] rTypes, String resourceIds, Integer monitorStatus) throws Exception {
        return insightUtil.getResourceIdsAsListForTypes(rTypes,monitorStatus);
    }

    public static boolean isApminsightMonitor(long monitorId, ResourceType resourceType) throws Exception {
        return insightUtil.isApminsightMonitor(monitorId, resourceType);
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> appIds) {
        return insightUtil.getAllApplicationInfo(appIds);
    }

    public static String getResourceName(long resourceId) throws Exception {
        return insightUtil.getResourceName(resourceId);
    }

    /**
     * Takes a boxed Long. A null is forwarded unchanged, and how it is handled is up to the
     * delegate.
     */
    public static boolean isUnManaged(Long resourceId) {
        return insightUtil.isUnManaged(resourceId);
    }

    public static HashMap<Long,Long> getMonitorStatus(List<Long> resIds){return insightUtil.getMonitorStatus(resIds);}

    public static void updateUnManagedNodes(){insightUtil.updateUnManagedNodes();}

    public static boolean isUnderMaintenance(Long resourceId) {
        return insightUtil.isUnderMaintenance(resourceId);
    }

    public static boolean isUnderScheduledMaintenance(Long resourceId) {
        return insightUtil.isUnderScheduledMaintenance(resourceId);
    }

    public static String getMappedApmInsightUserName(){
        return insightUtil.getMappedApmInsightUserName();}

    public static void insertParentChildMapper(Long parentId,Long childId){insightUtil.insertParentChildMapper(parentId,childId);}

    /**
     * Returns a boxed Boolean. Assigning it to a primitive boolean throws NullPointerException if
     * the delegate returns null; the same holds for isMonitorActive.
     */
    public static Boolean isMonitorDeleted(long agentId) {
        return insightUtil.isMonitorDeleted(agentId);
    }

    public static Boolean isMonitorActive(Long resourceId) {
        return insightUtil.isMonitorActive(resourceId);
    }
    
    /**
     * Renames instances with one SQL statement. It reads "resids" as a comma-separated id list.
     * For each id, the new display name comes from the request parameter whose name is that id.
     * Only ids returned by the INSTANCE-type lookup are renamed and have their cache entries
     * evicted.
     */
    public static void editDisplayNames(HttpServletRequest request) throws  Exception{
        String resIds = request.getParameter("resids");

        // Splits the raw parameter and joins it again through StringUtils. The resulting string is
        // used both for the type lookup and as the id list of the update query.
        String resIdsString = StringUtils.getAsCSV(StringUtils.getAsArrayFromCSV(resIds), false);
        Long[] apmInsightIds = getResourceIdsForTypes(new String[]{ResourceType.INSTANCE.getName()},resIdsString);

        // A null or empty lookup result means no SQL is run and no cache entry is touched.
        if(apmInsightIds != null && apmInsightIds.length > 0){
            // builds the CASE branches of the update query; names are quoted SQL literals
            StringBuilder queryParam = new StringBuilder();
            for(Long insightId:apmInsightIds){
                // Single quotes inside a name are doubled so the name stays one SQL string
                // literal. Example: ids 5 and 7 with names "Web" and "O'Neil" build " WHEN 5 THEN
                // 'Web' WHEN 7 THEN 'O''Neil'", and END is appended after the loop.
                queryParam.append(" WHEN ").append(insightId).append(" THEN '").append(String.valueOf(request.getParameter(insightId.toString())).replace("'", "''")).append('\'');
            }
            queryParam.append(" END");
            // The fragment has no CASE keyword of its own. It is the first template argument, and
            // resIdsString is the second.
            String query = SQLQueryAPI.getSQLString("update.instance.names", new Object[]{queryParam, resIdsString});
            // Runs on the default adapter of the current query environment. The cache eviction
            // below runs only after this returns, so if the update throws, cached application info
            // is left as it was.
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

            // For each renamed instance, the entry for its application is removed from the
            // user-scoped APPLICATION_INFO_MAP cache. Instances of the same application remove the
            // same entry more than once.
            for(Long insightId:apmInsightIds) {
                // The key does not depend on the loop variable, so it is identical on every pass.
                String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
                APMInsightCacheAPI.removeFromMap(appInfoCacheKey, APMInsightDBUtil.getAppIdForInsId(insightId));
            }
        }
    }
    
    public static String getUserApiKey(String userName){
        return insightUtil.getUserApiKey(userName);
    }

    public static long getResourceIdRange(){
        return insightUtil.getResourceIdRange();
    }

    /**
     * Exposes the delegate itself, so callers can reach methods this facade does not wrap. It is
     * null before init.
     */
    public static InsightUtil getInsightUtilInstance() {
       return insightUtil;
    }
    public static APMInsightLicenseHandler getLicenseHandler() {
        return apmInsightLicenseHandler;
    }

    /**
     * Only asks the delegate to schedule the task. Nothing here guards against calling it twice;
     * any such check is up to the delegate.
     */
    public static void schedulePartitionTablesSwapperTask() {
        insightUtil.schedulePartitionTablesSwapperTask();
    }

    public static void scheduleUserPartitionTablesSwapperTask() {
        insightUtil.scheduleUserPartitionTablesSwapperTask();
    }

    /**
     * Nothing is cached here, so each call asks the delegate again for the given parameters.
     */
    public static Partitioner getPartitioner( PartitionParams pParams) {
        return insightUtil.getPartitioner(pParams);
    }

    public static Long getInstanceIdFromMappedKey(String instanceIdKey) {
        return insightUtil.getInstanceIdFromMappedKey(instanceIdKey);
    }

    public static String getMappedKeyForInstanceId(Long instanceId) {
        return insightUtil.getMappedKeyForInstanceId(instanceId);
    }

    public static int getRawDataRetentionPeriod() {
        return insightUtil.getRawDataRetentionPeriod();
    }

    public static long getActualUserId() {
        return insightUtil.getActualUserId();
    }

    /**
     * One of two overloads: this one takes an API key, and the no-argument form further down takes
     * none.
     */
    public static String getZaaId(String apiKey) {
        return insightUtil.getZaaId(apiKey);
    }

    /**
     * Setting and clearing are separate calls, and nothing in this class ties them together. A
     * caller that sets the value must call cleanCassandraThreadLocal itself, for example in a
     * finally block.
     */
    public static void setCassandraThreadLocal(Long userid) {
        insightUtil.setCassandraThreadLocal(userid);
    }

    public static void cleanCassandraThreadLocal() {
        insightUtil.cleanCassandraThreadLocal();
    }

    public static String convertHtmlToPDF(String content, String filename) throws Exception {
        return insightUtil.convertHtmlToPDF(content, filename);
    }

    /**
     * Returns the delegate's stream as is. Closing it is left to the caller, because nothing here
     * reads or closes it.
     */
    public static InputStream getNewAgentInputStream(long agentIdLong, String agentType) {
        return insightUtil.getNewAgentInputStream(agentIdLong, agentType);
    }
    public static String getNewAgentDownloadUrl(long agentIdLong, String agentType, String osType, String cLibType, String archType)
    {
        return insightUtil.getNewAgentDownloadUrl(agentIdLong, agentType, osType, cLibType, archType);
    }

    /**
     * The one-argument overload is its own delegate call, not a shortcut to the three-argument
     * form with fixed flags.
     */
    public static JSONObject getMappedRUMApplication(Long applicationId) {
        return insightUtil.getMappedRUMApplication(applicationId);
    }

    public static JSONObject getMappedRUMApplication(Long applicationId, boolean createAndMap, boolean isNodeGroupMonitor) {
        return insightUtil.getMappedRUMApplication(applicationId, createAndMap, isNodeGroupMonitor);
    }

    /**
     * The batch form returns a map rather than calling the single-id form once per id here.
     */
    public static Map<Long, JSONObject> getMappedRUMApplications(List<Long> applicationIds) {
        return insightUtil.getMappedRUMApplications(applicationIds);
    }

    public static Object getIisDetails(RequestInfo requestInfo){
        return insightUtil.getIisDetails(requestInfo);
    }

    public static void mapIISMonitor(RequestInfo requestInfo){
         insightUtil.mapIISMonitor(requestInfo);
    }

    public static void initializeThreadLocals(String apiKey){
        insightUtil.initializeThreadLocals(apiKey);
    }

    public static boolean isTraceUnderMaintenance() {
        return insightUtil.isTraceUnderMaintenance();
    }

    public static boolean isTraceUnderMaintenanceForUser(Long userId) {
        return insightUtil.isTraceUnderMaintenanceForUser(userId);
    }

    public static boolean isTraceBlockedForUser(Long userId) {
        return insightUtil.isTraceBlockedForUser(userId);
    }

    public static boolean isMigrationInProgress() {
        return insightUtil.isMigrationInProgress();
    }

    public static String readStoredDateFromFile(String filePath, String blockId,boolean isCluster) {
        return insightUtil.readStoredDateFromFile(filePath,blockId,isCluster);
    }

    /**
     * The two writeConfigData overloads differ in their target. This one takes application info
     * plus an instance id; the other takes an agent configuration profile id.
     */
    public static void writeConfigData(ApplicationInfo appInfo, long instanceId, String query, AgentConfigInfo config) throws Exception {
        insightUtil.writeConfigData(appInfo, instanceId, query, config);
    }

    /**
     * The four-argument overload adds a blockId. Both return a raw Hashtable whose contents the
     * delegate decides.
     */
    public static Hashtable writeDataIntoFile(String filePath,String content, boolean isEncrypted) {
        return insightUtil.writeDataIntoFile(filePath,content,isEncrypted);
    }

    public static Hashtable writeDataIntoFile(String filePath,String content, String blockId, boolean isEncrypted) {
        return insightUtil.writeDataIntoFile(filePath,content,blockId,isEncrypted);
    }

    public static void writeConfigData(Long agentConfigProfileId, String query, AgentConfigInfo config) throws Exception{
        insightUtil.writeConfigData(agentConfigProfileId, query, config);
    }

    /**
     * Takes an array of instance ids and an apply flag, both passed unchanged.
     */
    public static void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String fileName, AgentConfigInfo agentConfigInfo,boolean apply) throws Exception {
        insightUtil.writeConfigDataToMultiple(appInfo, instanceIds, fileName, agentConfigInfo,apply);
    }

    public static JSONObject writeKeyTxnConfigData(Long agentConfigProfileId, TransactionConfigInfo transactionConfigInfo) throws Exception{
        return insightUtil.writeKeyTxnConfigData(agentConfigProfileId, transactionConfigInfo);
    }
    
    /**
     * Returns nothing, so any result reaches the caller only through the map and set passed in;
     * callers pass collections that can be changed.
     */
    public static void getAppIdVsKeyTransactionIdsForAppIds(List<Long> appIds,Map<Long,Set<Long>> appIdVsKeyTxnIds,Set<Long> keyTransactionIds,Boolean isAllMonitors,String pattern) {
        insightUtil.getAppIdVsKeyTransactionIdsForAppIds(appIds, appIdVsKeyTxnIds, keyTransactionIds, isAllMonitors, pattern);
    }
    
    /**
     * Same argument shape as the application-id form, but the first list holds transaction ids.
     */
    public static void getAppIdVsKeyTransactionIdsForTxnIds(List<Long> txnIds,Map<Long,Set<Long>> appIdVsKeyTxnIds,Set<Long> keyTransactionIds,Boolean isAllMonitors,String pattern) {
        insightUtil.getAppIdVsKeyTransactionIdsForTxnIds(txnIds, appIdVsKeyTxnIds, keyTransactionIds, isAllMonitors, pattern);
    }

    /**
     * Void with a list argument, so any result can reach the caller only through appIds.
     */
    public static void getAllAppIdsWithKeyTxn(List<Long> appIds){
        insightUtil.getAllAppIdsWithKeyTxn(appIds);
    }
    
    public static Boolean isAllMonitors(){
        return insightUtil.isAllMonitors();
    }
    
    public static void removeConfigFile(String configPath) {
        insightUtil.removeConfigFile(configPath);
    }

    public static void checkandUpdateEnv(long instanceId,String envName) {
        insightUtil.checkandUpdateEnv(instanceId,envName);
    }

    public static boolean isCloudApp(long applicationId) {
        return insightUtil.isCloudApp(applicationId);
    }
    /**
     * The batch form takes a map of application info, not a list of ids.
     */
    public static Map<Long,Boolean> isCloudApps(Map<Long,ApplicationInfo> appInfoMapper){
        return insightUtil.isCloudApps(appInfoMapper);
    }

    public static boolean isAutoScaleSupported(long applicationId, String type) {
        return insightUtil.isAutoScaleSupported(applicationId, type);
    }

    public static List<Long> getActiveCloudInstances(Long applicationId) {
        return insightUtil.getActiveCloudInstances(applicationId);
    }

    public static List<Long> getActiveHosts(long userId,List<Long> applicationIds) throws Exception {
        return insightUtil.getActiveHosts(userId,applicationIds);
    }

    /**
     * The event type is nested in APMInsightUtil, a different class from the InsightUtil delegate.
     */
    public static void markEvent(long resourceId,long timeStamp,APMInsightUtil.APMEvent event) {
        insightUtil.markEvent(resourceId,timeStamp,event);
    }

    public static ApplicationConfig getAppConfig(long applicationId) {
        return insightUtil.getAppConfig(applicationId);
    }

    public static Map<Long, ApplicationConfig> getAppConfigs(List<Long> applicationIds) {
        return insightUtil.getAppConfigs(applicationIds);
    }

    /**
     * The request configuration goes through as a JSON object, and the updated ApplicationConfig
     * is whatever the delegate returns.
     */
    public static ApplicationConfig updateAppConfig(long applicationId,JSONObject requestConfig) {
        return insightUtil.updateAppConfig(applicationId,requestConfig);
    }

    public static void updateHostLicense(long instanceId, Long hostId, boolean isHostLicense) {
        insightUtil.updateHostLicense(instanceId,hostId,isHostLicense);
    }

    public static ResourceLimit getUserResourceLimit() {
        return insightUtil.getUserResourceLimit();
    }


    /**
     * Builds an audit entry for a request's scope and records it through the five-argument
     * overload. APPLICATION becomes "Application", BUSINESS_TRANSACTION uses the scope's own name,
     * and every other scope becomes "Instance". Any failure, including in the name lookup, is
     * logged as SEVERE to the client logger and not rethrown.
     */
    public static void auditData(RequestInfo rInfo, String operation, String message) throws Exception{
       try {
           long scopeId = rInfo.getScopeId();
           String resourceName = getResourceName(scopeId);
           // Example: scope APPLICATION with id 42 and operation "edit" gives type "Apminsight,
           // Application, edit" and last argument "Application_id=42".
           String resourceType = rInfo.getScope().equals(ResourceType.APPLICATION) ? "Application" : rInfo.getScope().equals(ResourceType.BUSINESS_TRANSACTION) ? rInfo.getScope().getName() : "Instance";
           String type = "Apminsight, " + resourceType + ", " + operation;
           auditData(String.valueOf(scopeId), resourceName, type, message, resourceType + "_id=" + scopeId);
       }catch (Exception e){
           APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while audit",e);
       }
    }

     /**
      * The third parameter is named url, but the overload above passes its composed type label in
      * that position.
      */
     public static void auditData(String resourceID, String resourceName, String url, String message, String jsonInput) {
         insightUtil.auditData(resourceID ,resourceName, url, message, jsonInput);
    }

    public static void checkAndScheduleStrayEntriesRemovalTask(boolean isSuperUser) {
        insightUtil.checkAndScheduleStrayEntriesRemovalTask(isSuperUser);
    }

    public static void checkAndSuspendHost(long hostId) {
        insightUtil.checkAndSuspendHost(hostId);
    }

    public static String getServerNameForDocker(String containerId) {
        return insightUtil.getServerNameForDocker(containerId);
    }

    public static Map<Long, String> getHostNameForDockerInstances(List<Long> resourceIds){
        return insightUtil.getHostNameForDockerInstances(resourceIds);
    }

    public static Properties getHostLicenseDetails()
    {
        return insightUtil.getHostLicenseDetails();
    }

    public static Long getHostIdByName(String hostName) throws Exception {
        return insightUtil.getHostIdByName(hostName);
    }

    /**
     * Returns a set, so a host reported more than once by the delegate appears only once.
     */
    public static Set<String> getAllUniqueHosts(long userId) throws Exception {
        return insightUtil.getAllUniqueHosts(userId);
    }

    public static List<InstanceInfo> getAllActiveInstancesInfoByHostName(long userId,  String hostName) {
        return insightUtil.getAllActiveInstancesInfoByHostName(userId, hostName);
    }

    public static List<Long> getAllInstancesByHostId(String hostName) throws Exception{
        return insightUtil.getAllInstancesByHostName(hostName);
    }

    public static List<Long> getActiveInstancesByHostId(long hostId) throws Exception {
        return insightUtil.getActiveInstancesByHostId(hostId);
    }

    public static List<Long> getAllDockerInstances(){
        return insightUtil.getAllDockerInstances();
    }

    /**
     * The result is cached per user. A missing or empty cache value means the flag has not been
     * computed yet, so it is read from user property APM_ACCOUNT_LEVEL_AUTOSCALING_ENABLED and
     * stored. A cached value counts as enabled only if it is exactly "true".
     */
    public static boolean isAccountLevelAutoscaleEnabled() {
        boolean isAccountLevelAutoScale;
        String key = APMInsightCacheAPI.getCacheKeyWithUserId("APM_ACCOUNT_LEVEL_AUTO_SCALE_ENABLED");
        String accountLevelScale = (String) APMInsightCacheAPI.getSimpleValue(key);
        if (StringUtils.isEmptyString(accountLevelScale)) {
            isAccountLevelAutoScale = getUserProperty("APM_ACCOUNT_LEVEL_AUTOSCALING_ENABLED");
            APMInsightCacheAPI.addToCache(key, isAccountLevelAutoScale);
        } else {
            isAccountLevelAutoScale = accountLevelScale.equals("true");
        }
        return isAccountLevelAutoScale;
    }

    /**
     * The system value is a list of user ids that have archiving enabled. While it is empty, the
     * current user's property decides. Once it holds any id, users not in it get false without
     * their property being read.
     */
    public static boolean isDataArchivingEnabled() {
        boolean isArchivingEnabled;
        String key = "APM_ARCHIVING_SUPPORTED_USER_LIST";
        String dataArchivingSupportedUsersStr = APMInsightCacheAPI.getSystemValue(key);
        if (StringUtils.isEmptyString(dataArchivingSupportedUsersStr)) {
            isArchivingEnabled = getUserProperty("APM_DATA_ARCHIVING_ENABLED");
            // Only a true result is written back, and it holds just this user's id. A user with
            // archiving disabled leaves the list empty, so the property is read again on the next
            // call.
            if (isArchivingEnabled) {
                APMInsightCacheAPI.setSystemValue(key, String.valueOf(getActualUserId()));
            }
        } else {
            // Splitting on runs of non-digits accepts any separator, so "12, 34;56" gives 12, 34
            // and 56, and user 34 matches. The comparison is on decimal text.
            isArchivingEnabled = Arrays.asList(dataArchivingSupportedUsersStr.split("\\D+")).contains("" + getActualUserId());
        }
        return isArchivingEnabled;
    }

    public static String getEncryptedValue(Long secretId,String data){
        return insightUtil.getEncryptedValue(secretId,data);
    }

    public static String getDecryptedValue(Long secretId,String plainText){
        return insightUtil.getDecryptedValue(secretId,plainText);
    }

    public static JSONArray getAPMGroupInfo(boolean sendOnlyGroupIds) {
        return insightUtil.getAPMGroupInfo(sendOnlyGroupIds);
    }

    public static JSONObject getAPMGroupData(long appGroupId) throws Exception {
        return insightUtil.getAPMGroupData(appGroupId);
    }

    /**
     * The overloads differ in arity and return type. Seven arguments, ending in a table name and
     * suffix, give one list of Properties. Six arguments, ending in a metric type, give a list of
     * lists.
     */
    public static List<Properties> getCassandraData(Long groupId, Integer period, Integer collectionTime, List<Long> instanceIds, String dataTabName, String selectColumns, String tableNameSuffix) {
        return insightUtil.getCassandraData(groupId, period,collectionTime,instanceIds, dataTabName, selectColumns, tableNameSuffix);
    }

    public static List<List<Properties>> getCassandraData(Long groupId, Integer period, Integer collectionTime,List<Long> instanceIds, String tx_metric_type, String selectColumns) {
        return insightUtil.getCassandraData(groupId, period,collectionTime, instanceIds, tx_metric_type,selectColumns);
    }

    public static List<Properties> getGroupsData(long appGroupId, int period, boolean isSystem, String metricType,String monitorType,List<Long> applicationIds) {
        return insightUtil.getGroupsData(appGroupId,period, isSystem, metricType,monitorType,applicationIds);
    }

    public static void addAutoMonitorGroupsTags(List<String> tagnames, JSONObject response, long appId) {
        insightUtil.addAutoMonitorGroupsTags(tagnames, response, appId);
    }

    public static String getMonitorGroupNamesForAppId(long applicationId) {
        return insightUtil.getMonitorGroupNamesForAppId(applicationId);
    }

    public static void updateInstanceNames(long instanceId, String instanceName, String hostName, String process) {
        insightUtil.updateInstanceNames(instanceId, instanceName, hostName, process);
    }

    public static String getAssociatedTagNames(long applicationId) {
        return insightUtil.getAssociatedTagNames(applicationId);
    }

    public static String getUserEmailId(){
        return insightUtil.getUserEmailId();
    }

    public static boolean insertDataToAppLogs(String eventType,JSONArray content){
        return insightUtil.insertDataToAppLogs(eventType,content);
    }

    /**
     * The three query overloads differ in their fourth and fifth parameters. The two five-argument
     * forms are told apart only by the type of the last argument, String or Boolean, so a literal
     * null there does not compile without a cast.
     */
    public static JSONArray queryDataFromAppLogs(String eventType,Long[] timeWindow,String startDate,String endDate){
        return insightUtil.queryDataFromAppLogs(eventType,timeWindow,startDate, endDate);
    }

    public static JSONArray queryDataFromAppLogs(String eventType,Long[] timeWindow,String startDate,String endDate,String query){
        return insightUtil.queryDataFromAppLogs(eventType,timeWindow,startDate, endDate,query);
    }

    public static JSONArray queryDataFromAppLogs(String eventType,Long[] timeWindow,String orderBy,String query,Boolean isSearchRumApi){
        return insightUtil.queryDataFromAppLogs(eventType,timeWindow,orderBy,query,isSearchRumApi);
    }

    /**
     * Returns a JSONObject instead of the JSONArray the plain query forms give, so the delegate
     * can add a match count next to the rows.
     */
    public static JSONObject queryDataFromAppLogsWithMatchedCount(String eventType,Long[] timeWindow,String startDate,String endDate,String query){
        return insightUtil.queryDataFromAppLogsWithMatchedCount(eventType,timeWindow,startDate, endDate,query);
    }

    /**
     * App logs count as enabled only if the delegate says so and the system flag
     * APM_APPLOGS_MAINTENANCE is absent or not true according to StringUtils.getAsBoolean. The
     * delegate is asked even when the flag already forces false.
     */
    public static boolean isAppLogsEnabled(){
        boolean isApplogsEnable;
        String APMApplogMigrationScheduledStr = APMInsightCacheAPI.getSystemValue("APM_APPLOGS_MAINTENANCE");
        isApplogsEnable = insightUtil.isAppLogsEnabled();
        boolean isMigrationScheduled = APMApplogMigrationScheduledStr!=null && StringUtils.getAsBoolean(APMApplogMigrationScheduledStr);
        return isApplogsEnable && !isMigrationScheduled;
    }

    public static boolean checkAndEnableApplogs(){
        return insightUtil.checkAndEnableApplogs();
    }

    public static void storeAppStartTimeInAppLog(Long instanceId, Map map, Map connectInfoMap) {
        insightUtil.storeAppStartTimeInAppLog(instanceId, map, connectInfoMap);
    }

    /**
     * The fallback source for the cached flags above when their cache value is empty.
     */
    public static boolean getUserProperty(String feature) {
        return insightUtil.getUserProperty(feature);
    }

    public static void checkAndCreateAPMAgentConfigProfileForExistingApplication(Long applicationId) {
        insightUtil.checkAndCreateAPMAgentConfigProfileForExistingApplication(applicationId);
    }

    /**
     * The boxed Long may be null when no profile is associated, depending on the delegate.
     */
    public static Long getAssociatedAPMAgentConfigProfileId(Long monitorId) {
            return insightUtil.getAssociatedAPMAgentConfigProfileId(monitorId);
    }

    public static List<Long> getApplicationsAssociatedWithAPMAgentConfigProfile(Long apmAgentConfigProfileId) {
        return insightUtil.getApplicationsAssociatedWithAPMAgentConfigProfile(apmAgentConfigProfileId);
    }

    public static boolean deleteAgentConfiguration(String agentConfigProfileIds,String agentConfigFilePath) {
        return insightUtil.deleteAgentConfiguration(agentConfigProfileIds,agentConfigFilePath);
    }

    public static void pushOneIndexExceptionEvent(String excName, String traceMessage, Long applicationId,Long collectionTime) throws Exception {
        insightUtil.pushOneIndexExceptionEvent(excName, traceMessage, applicationId,collectionTime);
    }

    public static long getHostIdByInstanceId(long instanceId) throws Exception{
        return insightUtil.getHostIdByInstanceId(instanceId);
    }


    public static boolean isDockerApp(long instanceId) throws Exception {
        return insightUtil.isDockerApp(instanceId);
    }

    public static void updateMonitorStatusInCass(Long appId, Long monitorId, ResourceType resourceType, Long collectedTime, boolean periodicInterval) {
        insightUtil.updateMonitorStatusInCass(appId,monitorId,resourceType,collectedTime,periodicInterval);
    }
    /**
     * Boxed Integer: unboxing a null result into an int throws NullPointerException.
     */
    public static Integer getMonitorCurrentStatusFromRedis(Long monitorId) {
       return insightUtil.getMonitorCurrentStatusFromRedis(monitorId);

    }

    public static JSONObject getMilestoneDetailsList(Long monitorId, Integer downSessionIndex, Long[] timeRange, Long downTooltiptime) {
        return insightUtil.getMilestoneDetailsList(monitorId,downSessionIndex,timeRange,downTooltiptime);
    }

    public static Long getNextMilestoneTime(Long monitorId, Long lastMilestoneTime) {
        return insightUtil.getNextMilestoneTime(monitorId,lastMilestoneTime);
    }

    public static boolean isZohoCorpUser(){
        return insightUtil.isZohoCorpUser();
    }

    /**
     * Seven positional arguments, with adjacent String parameters, so swapping two of them still
     * compiles.
     */
    public static String mapServerMonitor(long applicationId, long instanceId, String monitorKey, boolean isDockerInstance, String inputKeyHash, String fqdnHost, String fullyQualifiedDomainName) {
        return insightUtil.mapServerMonitor(applicationId,instanceId,monitorKey,isDockerInstance,inputKeyHash,fqdnHost,fullyQualifiedDomainName);
    }

    public static long getMappedServerMonitor(long instanceId) {

        return insightUtil.getMappedServerMonitor(instanceId);
    }

    /**
     * Short-circuits: the suspension check, with its cache and database access, runs only for
     * applications the delegate reports as cloud apps.
     */
    public static boolean isSuspendedCloudApp(long applicationId) {
        return isCloudApp(applicationId) && isManuallySuspendedApp(applicationId);
    }

    /**
     * Tells whether an unmanaged application was suspended by hand rather than automatically;
     * managed applications always give false. A per-user cache map keyed by application id marks
     * auto-suspended applications with "true", and "false" marks a manual one. On a cache miss,
     * the database list of auto-suspended applications decides: an application absent from it
     * counts as manual.
     */
    public  static boolean isManuallySuspendedApp(long applicationId) {
        boolean isManuallySuspended = false;
        if(isUnManaged(applicationId)) {
            String key = APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS");
            String suspendedInstance = APMInsightCacheAPI.getMapValue(key, applicationId);
            // The cached text is compared exactly, so any value other than "false" means not
            // suspended by hand.
            if (!StringUtils.isEmptyString(suspendedInstance)){
                isManuallySuspended = suspendedInstance.equals("false");
            }else{
                List<Long> autoSuspendApplications = getAutoSuspendedApplicationListFromDB();
                isManuallySuspended = autoSuspendApplications.contains(applicationId) ? false : true;
                // Only auto-suspended ids are written back, each as "true". An application found
                // absent is not cached as "false", so the next call for it reads the database list
                // again.
                Map<String, String> updateCacheData = new HashMap<>();
                if(autoSuspendApplications!=null){
                    for (Long autoSuspendedAppId : autoSuspendApplications) {
                        updateCacheData.put(String.valueOf(autoSuspendedAppId), String.valueOf(true));
                    }
                    // The key is rebuilt from the same name as the lookup above, so this map is
                    // the one read on the next call.
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"),updateCacheData);
                }
            }
        }
        return isManuallySuspended;
    }

    public static Map<String, Double> getDataMapFromCasResult(RequestInfo requestInfo, String attr) {
        return insightUtil.getDataMapFromCasResult(requestInfo, attr);
    }

    public static List<Map<String, Double>> getDataMapListFromCasResult(RequestInfo requestInfo, String[] attrs) {
        return insightUtil.getDataMapListFromCasResult(requestInfo, attrs);
    }

    public static List<Long> getServerlessApplicationIds(){
        return insightUtil.getServerlessApplicationIds();
    }

    /**
     * Void; results reach the caller only through the collections passed in, so they must be
     * created before the call.
     */
    public static void getUserSpecificApplicationsProperties(String[] rTypes, List<Long> applicationIds, List<Long> userSpecificApplicationIds, Map<Long,Integer> applications, Map<Long,List<String>> applicationTagMapper, Map<Long,Boolean> showInstancePort,int checkSanity) {
        insightUtil.getUserSpecificApplicationsProperties(rTypes,applicationIds,userSpecificApplicationIds,applications,applicationTagMapper,showInstancePort,checkSanity);
    }

    public static boolean isValidMonitor(long applicationId) throws Exception {
        return insightUtil.isValidMonitor(applicationId);
    }

    public static Map<Long,ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> applicationIds) {
        return insightUtil.getAllServerlessApplicationInfo(applicationIds);
    }

    public static Long getIdFromMappedKey(String serverMonitorKey) {
        return insightUtil.getIdFromMappedKey(serverMonitorKey);
    }

    public static String getZaaId() {
        return insightUtil.getZaaId();
    }
    public static String getMonitorType(Long monitorId){
       return insightUtil.getMonitorType(monitorId);
    }
    public static String getAPIKey(String zaaid) {
        return insightUtil.getAPIKey(zaaid);
    }

    public static JSONObject getTransactionConfiguration(Long KeyTransactionId) {
       return insightUtil.getTransactionConfiguration(KeyTransactionId);
    }

    public static boolean isAgentUpdateAllowed(Long instanceId) {
        return insightUtil.isAgentUpdateAllowed(instanceId);
    }

    /**
     * The version comes back as a float.
     */
    public static float getCurrentAgentVersion(InstanceType instanceType) {
        return insightUtil.getCurrentAgentVersion(instanceType);
    }

    public static Long getMonitorIdForComp(String compName, String monType) {
      return insightUtil.getMonitorIdForComp(compName,monType);
    }

    public static Map<String,Object> getTopBand(Long angId, TimeWindow timeWindow, String metricType, String monType) {
       return insightUtil.getTopBand(angId,timeWindow,metricType,monType);
    }

    public static List<Long> getServerIdsForIns(Long angId) {
       return insightUtil.getServerIdsForIns(angId);
    }

    public static Map<String,Object> getServerIdsForComp(Long angId) {
       return insightUtil.getServerIdsForComp(angId);
    }

    public static Map<Long, Properties> getServerDetailsForServerIds(List<Long> serverIds, TimeWindow timeWindow, String componentId, String constraint) {
        return insightUtil.getServerDetailsForServerIds(serverIds,timeWindow,componentId,constraint);
    }

    public static Map<Long, Object[]> getMonitorNameWithStatus(List<Long> instanceIds)
    {
        return insightUtil.getMonitorNameWithStatus(instanceIds);
    }

    public static boolean isHttpComponent(String compName) {
         return insightUtil.isHttpComponent(compName);
    }
    /**
     * The integer resourceType here is a different parameter from the ResourceType enum used
     * elsewhere in this class.
     */
    public static Map<String, Map<String, Object>> getServerMetricsForMappedComponents(Long instanceId, List<Object[]> componentDetailsList,int resourceType) {
      return insightUtil.getServerMetricsForMappedComponents(instanceId,componentDetailsList,resourceType);
    }

    public static JSONObject getServerDetailsForServerId(Long serverId) {
        return insightUtil.getServerDetailsForServerId(serverId);
    }

    public static boolean enableOtelLogs() throws Exception {
        return insightUtil.enableOtelLogs();
    }

    public static Map<String,String> getExistingSerivceWithMonitor(Long userId) {
        return insightUtil.getExistingSerivceWithMonitor(userId);
    }

    public static List<Long> getAzureIdsForIns(Long instanceId, String componentName) {
        return insightUtil.getAzureIdsForIns(instanceId,componentName);
    }
    public static Map<Long, Properties> getAzureDetailsForAzureIds(List<Long> azureIds, String applicationName) {
        return insightUtil.getAzureDetailsForAzureIds(azureIds,applicationName);
    }

    public static Long getThresholdForOtel(Long monitorId) {
        return insightUtil.getThresholdForOtel(monitorId);
    }

    public static boolean isAPMInsightDataArchived() {
        return insightUtil.isAPMInsightDataArchived();
    }

    public static String getAgentCheckSumUrl(String apiKey,String hashedId, String fileName, String userName) {
        return insightUtil.getAgentCheckSumUrl(apiKey,hashedId,fileName,userName);
    }

    public static boolean storeThreadDumpFile(HttpServletRequest request, Long scopeId, Long incrementedIncrementedId, String filename) {
       return insightUtil.storeThreadDumpFile(request,scopeId,incrementedIncrementedId,filename);
    }

    public static String getMappedRumScript(Long parentMonitorId) {
       return insightUtil.getMappedRumScript(parentMonitorId);
    }

    public static JSONObject  updateInstanceConfig(long appId, JSONObject jsonObject) {
        return insightUtil.updateInstanceConfig(appId,jsonObject);
    }

    public static JSONObject getInstanceConfig(long appId) {
        return insightUtil.getInstanceConfig(appId);
    }

    public static JSONObject storeAnalysedThreadDumpFile(RequestInfo requestInfo, Object[] rowContent){
        return insightUtil.storeAnalysedThreadDumpFile(requestInfo,rowContent);
    }

    public static void pushMemleakToOneIndex(Long applicationId,Long instanceId,Long curId,Long recordedTime){
        insightUtil.pushMemleakToOneIndex(applicationId,instanceId,curId,recordedTime);
    }

    public static String unescapeHTMLContent(String value){
     return    insightUtil.unescapeHTMLContent(value);
    }
    public static List<Long> getFilteredAppIdForFlowMap(JSONObject requestJson) {
       return insightUtil.getFilteredAppIdForFlowMap(requestJson);
    }
    /**
     * Returns a raw Map, so callers must cast its keys and values themselves.
     */
    public static Map getInstanceCountByState(List<ApplicationInfo> applicationInfoList){
        return insightUtil.getInstanceCountByState(applicationInfoList);
    }

    public static Map<Long,Integer[]> getInstanceCountByStateFromAppIds(List<Long> appIds) {
       return insightUtil.getInstanceCountByStateFromAppIds(appIds);
    }

    public static void syncNewTableName(PartitionInfo partitionInfo) {
       insightUtil.syncNewTableName(partitionInfo);
    }

    public static String getServiceCurrentVersion() {
        return insightUtil.getServiceCurrentVersion();
    }

    public static void pushNewComponentEventToOneIndex(ComponentInfo compInfo,Long monitorId,Long instanceId,long collectedTime) {
        insightUtil.pushNewComponentEventToOneIndex(compInfo,monitorId,instanceId,collectedTime);
    }

    public static boolean insertTxnDataToAppLogs(String txnId, JSONArray metricDataArray) {
        return insightUtil.insertTxnDataToAppLogs(txnId,metricDataArray);
    }

    /**
     * Two overloads: the no-argument form covers the whole account, and the other takes an
     * application id.
     */
    public static List<Long> getAutoSuspendedInstanceListFromDB() {
        return insightUtil.getAutoSuspendedInstanceListFromDB();
    }

    public static  List<Long> getAutoSuspendedInstanceListFromDB(Long appId) {
        return insightUtil.getAutoSuspendedInstanceListFromDB(appId);
    }

    public static Long getMonitorGrpIdForFlowMapBasedOnMaxCount() {
        return insightUtil.getMonitorGrpIdForFlowMapBasedOnMaxCount();
    }

    public static List<Long> getAutoSuspendedApplicationListFromDB() {
        return insightUtil.getAutoSuspendedApplicationListFromDB();
    }

    public static List<Long> getResourceIdsForStatus(int state, List<Long> userResIds) {
        return insightUtil.getResourceIdsForStatus(state,userResIds);
    }

    public static JSONObject getMonitorsCountForAllStatus(List<Long> userResIds) {
        return insightUtil.getMonitorsCountForAllStatus(userResIds);
    }

    /**
     * includeHost is a boxed Boolean, so a null can reach the delegate.
     */
    public static List<Long> getResourceIdsWithName(String[] types, String resourceIds, String displayName,Boolean includeHost) throws Exception {
        return insightUtil.getResourceIdsWithName(types,resourceIds,displayName,includeHost);
    }

    /**
     * Instance ids come as Object[] rather than a typed list, so any element type compiles.
     */
    public static List<Long> getInstanceListByTimeWindow(Object[] instanceIds, Long[] downTimePeriodOfHost) {
        return insightUtil.getInstanceListByTimeWindow(instanceIds,downTimePeriodOfHost);
    }

    public static JSONObject getProfileIdForApplication(long appId) {
        return insightUtil.getProfileIdForApplication(appId);
    }

    public static void removeServerMapping(Long applicationId) {
        insightUtil.removeServerMapping(applicationId);
    }

    public static Long getAutoSuspendedInstanceForActivation(Long sanityScore, Long applistId) {
        return insightUtil.getAutoSuspendedInstanceForActivation(sanityScore,applistId);
    }

    public static List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> selectedMonitors) {
        return insightUtil.getMonitorGroupsIdsAssociatedToMonitors(selectedMonitors);
    }

    public static List<Map<String, Object>> getIISApplicationDetails(){
        return insightUtil.getIISApplicationDetails();
    }

    public static String getAgentUpdateKbUrl(InstanceInfo instanceInfo) {
        return insightUtil.getAgentUpdateKbUrl(instanceInfo);
    }

    public static boolean updateOneAgentVersionForServerMonitor(String serverMonitorKey, float currentVersion, String OneAgentVersionInfo) {
        return insightUtil.updateOneAgentVersionForServerMonitor(serverMonitorKey,currentVersion, OneAgentVersionInfo);
    }

    public static void mapAllServerMonitorsForAPMInstances(Long applicationId){
        insightUtil.mapAllServerMonitorsForAPMInstances(applicationId);
    }

    public static void scheduleAPMSanityCheckTask() {
        insightUtil.scheduleAPMSanityCheckTask();
    }

    /**
     * All ten connection details pass through in the same order. Most are Strings, so swapping two
     * adjacent ones still compiles.
     */
    public static void updateConnectInfo(Long instanceId, boolean checkIsDocker, String cloudId, String serverMonitorKey, String inputKeyHash, String fqdnHost, String processUID, String processStartTime, String processName, String javaApiVersion) {
    insightUtil.updateConnectInfo(instanceId,checkIsDocker,cloudId,serverMonitorKey,inputKeyHash,fqdnHost,processUID,processStartTime,processName,javaApiVersion);
    }

    public static void setCustomUserIdentifierForAccessLogs(HttpServletRequest request,long instanceId) {
        insightUtil.setCustomUserIdentifierForAccessLogs(request, instanceId);
    }

    public static JSONObject getAgentDetailsForProfiler(String operationType, String arch, String osType) {
        return insightUtil.getAgentDetailsForProfiler(operationType,arch,osType);
    }

    /**
     * The second overload only adds cyclicSessionIDs. The other fourteen arguments pass through in
     * the same order, and many neighbours share a type, so a misordered call still compiles.
     */
    public static JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String selectedTab, String incFilters, String filterValue, String query, String aggQuery, long[] timestamp, int[] duration, int[] usage, String startDate, String endDate, String topOpt, String filterByOpt, String filterByValue) {
        return  insightUtil.getApplogsScriptResponseData(requestInfo, selectedTab, incFilters,filterValue,query,aggQuery,timestamp,duration,usage,startDate,endDate,topOpt,filterByOpt,filterByValue);
    }

    public static JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String selectedTab, String incFilters, String filterValue, String query, String aggQuery, long[] timestamp, int[] duration, int[] usage, String startDate, String endDate, String topOpt, String filterByOpt, String filterByValue,Map<String,String> cyclicSessionIDs) {
        return  insightUtil.getApplogsScriptResponseData(requestInfo, selectedTab, incFilters,filterValue,query,aggQuery,timestamp,duration,usage,startDate,endDate,topOpt,filterByOpt,filterByValue,cyclicSessionIDs);
    }

    public static int getWebmonClusterId() {
        return insightUtil.getWebmonClusterId();
    }

    public static void updateThreadProfileDetails(Long applicationId, Long instanceId, Long methId, Long timestamp, String sessionId, String iFilename, String fileName) {
        insightUtil.updateThreadProfileDetails(applicationId,instanceId,methId,timestamp,sessionId,iFilename,fileName);
    }

    public static String getCustomPercentile() {
        return  insightUtil.getCustomPercentile();
    }

    /**
     * These two return org.json.JSONObject, a different class from the org.json.simple JSONObject
     * used elsewhere in this file; the results cannot be used interchangeably.
     */
    public static org.json.JSONObject getIISInsightEnabledApplications(String serverMonitorKey, boolean isPeriodicRequest){
        return insightUtil.getIISInsightEnabledApplications(serverMonitorKey,isPeriodicRequest);
    }

    public static org.json.JSONObject mapIISServer(String iisMonitorKey, String fqdnCanonicalHostName, Map<String,Object> serverMapData){
        return insightUtil.mapIISServer(iisMonitorKey,fqdnCanonicalHostName,serverMapData);
    }

    public static List<APMRequestAttribute> getRequestAttributesForApplication(Long applicationId,Long startTime){
        return  insightUtil.getRequestAttributesForApplication(applicationId,startTime);
    }

    public static void notifyADDM(Long applicationId){
        insightUtil.notifyADDM(applicationId);
    }

    /**
     * The public name differs from the delegate method it calls,
     * mapDownstreamDependencyForApplication. Search for both names when tracing callers.
     */
    public static void mapApplicationDownstreamToSmartGroups(Long applicationId,Long totalInstances) {
        insightUtil.mapDownstreamDependencyForApplication(applicationId, totalInstances);
    }

    /**
     * Also calls a delegate method whose name differs from this one.
     */
    public static Long[] getSasRangeForS24x7User() {
        return insightUtil.getSasRangeForSite24x7User();
    }

    public static Map<String,String> getMappingForMonitorGroupNameVsId() {
        return insightUtil.getMappingForMonitorGroupNameVsId();
    }

    public static Map<String,Map<String,String>> getMappingForTagIdVsName() {
        return insightUtil.getMappingForTagIdVsName();
    }

    /**
     * Boxed Boolean: unboxing a null result throws NullPointerException.
     */
    public static Boolean isAllTracesEnabledForUser(Long userId) {
        return insightUtil.isAllTracesEnabledForUser(userId);
    }
}

/*
 * Server-side helpers for agent-managed monitors, built mostly on the shared cache and named SQL
 * queries. Agent upgrade state lives in the cache as one JSON status per instance:
 * checkForAgentUpdate decides whether to mark it UPDATE_AVAILABLE, and the save, get and clear
 * helpers read and write that same entry, with a separate key for IIS status. Agent configuration
 * flows from request maps through isRecent, updateConfigValues and getUpdatedConfig or
 * getUpdatedConfigForProfile. It is then written, cached per instance, application or profile, and
 * for profiles pushed to the associated applications and their instances. Other methods clear
 * profiler and memory-leak cache entries at instance and application level, update instance
 * details and state-change modes, and convert application ids to and from a base-62 string.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.attributes.Attribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AgentSpecificInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.MemoryLeakInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.notify.NotificationManagerAPI;

import java.io.File;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds only static methods. Each cache key is a fixed prefix plus an id, so methods that use the
 * same prefix share entries: for example, INSID_VS_UPGRADESTATUS is written by
 * saveUpgradeStatusInCache and read by checkForAgentUpdate, blockAutoupgradeField and
 * isUpdateScheduled.
 */
public class APMInsightUtil {
    /**
     * Event like creation, deletion, manage, unmanage.
     */
    public static enum APMEvent {
        NEW_INSTANCE, UNMANAGE, MANAGE, DELETE
    };

    /**
     * Joins the ids into a CSV for the named query and maps rows by their first column. Returns
     * null instead of throwing when the query fails, so callers must handle null.
     */
    public static HashMap<Long, Number> getApplicationIdsForInsIds(Long[] instanceIds) {
        HashMap<Long, Number> appIdsInsCount = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.appids.frominsids", new Object[] { StringUtils.getAsCSV(instanceIds, false) });
            APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch the applicationIds for given instanceIds is " + query);
            appIdsInsCount = (HashMap<Long, Number>) SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching the applicationIds for given instanceIds", ex);
        }

        return appIdsInsCount;
    }

    /**
     * Reads the cached or stored agent environment JSON and allows an update only when its "Class
     * Version" value is at least 52; for example 52.0 passes and 51 does not. Any failure, such as
     * an empty or unparsable environment, is logged and yields false.
     */
    public static boolean isJavaAgentUpdateAllowed(Long instanceId) {
        try {
            String env = APMInsightUtil.getAgentEnvironment(instanceId);
            JSONObject envJson = (JSONObject) new JSONParser().parse(env);
            return StringUtils.getAsFloat(envJson.get("Class Version")) >= 52 ? true : false;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in fetching Agent environment for " + instanceId, e);
        }
        return false;
    }

    /**
     * Marks the cached upgrade status UPDATE_AVAILABLE only when every gate passes: application,
     * instance and agent config are found; the instance was not added via the auto profiler; Java
     * agents pass the class-version check; InsightUtilApi allows updates; the agent is older than
     * its type's current version; auto-upgrade is enabled; and the instance is managed. An
     * existing cached status can still suppress the write. Exceptions are logged as warnings and
     * nothing is saved.
     */
    public static void checkForAgentUpdate(long instanceId) {
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfoForInsId(instanceId);
            if (appInfo == null) {
                return;
            }

            InstanceInfo iInfo = appInfo.getInstanceInfoById(instanceId);
            AgentConfigInfo agentConfigInfo = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);

            if (iInfo == null || agentConfigInfo == null) {
                return;
            }

            // checking if the instance is added via auto profiler
            if (APMInsightDBUtil.isInstanceAddedViaAutoProfiler(instanceId)) {
                return;
            }

            float currentAgentVersion = iInfo.getiType().getCurrentAgentVersion();
            boolean allowUpdate;
            // Only Java agents go through the environment check; other instance types pass this
            // gate directly.
            if (iInfo.getiType().isJava()) {
                allowUpdate = APMInsightUtil.isJavaAgentUpdateAllowed(instanceId);
            } else {
                allowUpdate = true;
            }
            // Example: an agent at 4.2 with current version 4.5, auto-upgrade on and a managed
            // instance passes. An agent already at 4.5 stops here whatever the cache holds.
            if (allowUpdate && InsightUtilApi.isAgentUpdateAllowed(instanceId) && iInfo.getAgentVersion() < currentAgentVersion && agentConfigInfo.isAutoupgradeEnabled() && !InsightUtilApi.isUnManaged(instanceId)) {
                boolean sendUpdateResponse = true;

                // With nothing cached the status is null and sendUpdateResponse stays true, so the
                // first qualifying check for an instance records UPDATE_AVAILABLE.
                AgentUpgradeStatus upgradeStatus = getUpgradeStatusFromCache(instanceId);
                if (upgradeStatus != null) {
                    AgentUpgradeStatusCode upgradeStatusCode = upgradeStatus.getAgentUpgradeStatusCode();
                    float agentVersion = upgradeStatus.getAgentVersion();

                    // Scheduled, errored and agent-requested upgrades keep their status.
                    // DOWNLOAD_SUCCESS is kept only when it was for the current version, so a
                    // download of an older target gets replaced. Any other code is overwritten.
                    switch (upgradeStatusCode) {
                        case UPDATE_SCHEDULED:
                        case ERROR_INVALID_SCHEDULE:
                        case ERROR_OCCURRED:
                        case AGENT_REQUEST:
                            sendUpdateResponse = false;
                            break;
                        case DOWNLOAD_SUCCESS:
                            if (agentVersion == currentAgentVersion) {
                                sendUpdateResponse = false;
                            }
                            break;
                        default:
                            sendUpdateResponse = true;
                    }
                }
                if (sendUpdateResponse) {
                    // The message is null. For an existing status, saveUpgradeStatusInCache keeps
                    // its stored target version and changes only the code and message.
                    saveUpgradeStatusInCache(instanceId, AgentUpgradeStatusCode.UPDATE_AVAILABLE, null);
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while reading instanceInfo.", ex);
        }
    }

    /**
     * This method is used to updates agent version in database when the agent is
     * upgraded in client end.
     * 
     * @param instanceId
     * @param agentVersion
     */
    public static void updateAgentVersion(long instanceId, String agentVersion) {
        // Compares the reported version string with the stored float rendered by String.valueOf.
        // On a change it writes the DB, notifies the upgrade tracker, and drops both the per-user
        // application map entry and the application object from the cache. Any exception,
        // including a null application info, is logged with its stack trace and swallowed.
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(APMInsightDBUtil.getAppIdForInsId(instanceId));
            InstanceInfo iInfo = appInfo.getInstanceInfoById(instanceId);
            // Example: "4.5" against a stored 4.5 renders equal and nothing happens. "4.50"
            // differs as text and triggers the update even though the number is the same.
            if (iInfo != null && !agentVersion.equals(String.valueOf(iInfo.getAgentVersion()))) {
                SQLQueryAPI.executeUpdate("update.agent.version", new Object[] { agentVersion, instanceId }, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                NotificationManagerAPI.trackAgentUpgrade(iInfo, agentVersion);

                // Both cached forms are cleared; clearing only one would leave an ApplicationInfo
                // with the old agent version readable from the other.
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
                APMInsightCacheAPI.removeFromMap(cacheKey, appInfo.getApplicationId());
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", appInfo.getApplicationId()));

                APMInsightLogger.getLogger().log(Level.INFO, "Updated agent version of the instance :: {0} to version :: {1}", new Object[] { instanceId, agentVersion });
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update agent version of the instance :: {0} to version :: {1}", new Object[] { instanceId, agentVersion });
            APMInsightLogger.logStackTrace(Level.WARNING, e.getStackTrace());
        }
    }

    /**
     * Method to update the instance details(hostname, port, agentVersion and
     * agentVersionInfo) on receiving request from the agent
     *
     * @param instanceId
     * @param hostname
     * @param port
     * @param agentVersionStr
     * @param agentVersionInfo
     * @param actualVMHost
     */
    public static void updateInstanceDetails(long instanceId, String hostname, String port
            , String agentVersionStr, String agentVersionInfo, String actualVMHost, String ipAddress, String serviceVersion) {
        // Renames the instance and stores host, port, versions, VM host, IP and service version in
        // one update. A cloud instance whose name does not yet start with "Instance_" has the
        // application's name counter incremented and is named "Instance_" plus the new count. A
        // non-cloud instance is always named hostname:port, for example "web1:8080". A cloud
        // instance already named "Instance_..." keeps its name. Failures are logged and swallowed.
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(APMInsightDBUtil.getAppIdForInsId(instanceId));
            InstanceInfo iInfo = appInfo.getInstanceInfoById(instanceId);
            if (iInfo != null) {
                String insName = iInfo.getInstanceName();
                if (iInfo.isCloudIns() && !insName.startsWith("Instance_")) {
                    APMInsightDBUtil.incrInstanceNameCount(appInfo.getApplicationId());
                    insName = "Instance_" + APMInsightDBUtil.getInstanceCountWithNewNamePattern(appInfo.getApplicationId());
                } else if (!iInfo.isCloudIns()) {
                    insName = hostname + ":" + port;
                }
                // The name is stored encrypted per instance, and an empty agentVersionInfo is
                // written as 0 rather than as the empty string.
                SQLQueryAPI.executeUpdate("update.instance.details",
                        new Object[]{InsightUtilApi.getEncryptedValue(instanceId, insName), hostname, port, agentVersionStr, actualVMHost, ipAddress, serviceVersion, StringUtils.isEmptyString(agentVersionInfo) ? 0 : agentVersionInfo, instanceId},
                        SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

                // Runs after the DB write. A NumberFormatException from a non-numeric version
                // string skips the notification, the cache clearing and the name propagation
                // below, while the row stays updated.
                Float agentVersion = Float.valueOf(agentVersionStr);
                if (agentVersion.floatValue() != iInfo.getAgentVersion()) {
                    NotificationManagerAPI.trackAgentUpgrade(iInfo, agentVersionStr);
                }

                String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
                APMInsightCacheAPI.removeFromMap(cacheKey, appInfo.getApplicationId());
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", appInfo.getApplicationId()));

                // Compares with the name read before the update. An empty name is passed when it
                // is unchanged, otherwise the new name; host and port are passed either way.
                InsightUtilApi.updateInstanceNames(instanceId, iInfo.getInstanceName().equals(insName) ? "" : insName, hostname, port);

                APMInsightLogger.getLogger().log(Level.INFO, "Updated agent version of the instance :: {0} to version :: {1}", new Object[] { instanceId, agentVersionStr });
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update agent version of the instance :: {0} to version :: {1}", new Object[] { instanceId, agentVersionStr });
            APMInsightLogger.logStackTrace(Level.WARNING, e.getStackTrace());
        }
    }

    /**
     * Clear the {@code AgentUpgradeStatus} for the given instanceID in the cache.
     *
     * @param instanceId - ID of the instance.
     */
    public static void clearAgentUpgradeStatus(long instanceId) {
        // Clears only the regular upgrade status key. The IIS status under its own key stays until
        // clearIISAgentUpgradeStatus is called.
        removeUpgradeStatusFromCache(instanceId);
    }

    public static void clearIISAgentUpgradeStatus(long instanceId) {
        removeIISUpgradeStatusFromCache(instanceId);
    }


    /**
     * Scans each application's instances and groups them by instance type name. An instance is
     * included when its agent is older than its type's current version, or when its service needs
     * an update. The service check runs only for a non-empty service version other than "0.0", and
     * isServiceUpdateAvailable also excludes bundled services. Types with no candidates get no
     * key, so an empty map means nothing to upgrade.
     */
    public static Map<String, List<InstanceInfo>> getInstanceNameToUpgrade() {
        Map<String, List<InstanceInfo>> instancesTobeUpgraded = new HashMap<>();
        Map<Long, ApplicationInfo> allApps = APMInsightDBUtil.getAllApplicationInfo();
        for (Map.Entry<Long, ApplicationInfo> entry : allApps.entrySet()) {
            ApplicationInfo appInfo = entry.getValue();
            InstanceInfo[] allInstancesOfApp = appInfo.getInstances();
            for (InstanceInfo iInfo : allInstancesOfApp) {
                if (iInfo.getAgentVersion() < iInfo.getiType().getCurrentAgentVersion() || (!StringUtils.isEmptyString(iInfo.getServiceVersion()) && !iInfo.getServiceVersion().equals("0.0") && isServiceUpdateAvailable(iInfo))) {
                    // The list is created on the first candidate of a type; later candidates of
                    // that type are appended to it.
                    if (instancesTobeUpgraded.get(iInfo.getiType().name()) == null) {
                        instancesTobeUpgraded.put(iInfo.getiType().name(), new ArrayList<>());
                    }

                    instancesTobeUpgraded.get(iInfo.getiType().name()).add(iInfo);
                }
            }

        }
        return instancesTobeUpgraded;
    }

    /**
     * Read-modify-write of the cached JSON status. A new status takes the instance type's current
     * agent version as its target. An existing one keeps its target version and gets only the new
     * code and message. Lookup failures are logged, and the cache write below still runs with
     * whatever status was read.
     */
    public static void saveUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode agentUpgradeStatusCode, String statusMessage) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_UPGRADESTATUS", instanceId);
        AgentUpgradeStatus agentUpgradeStatus = getUpgradeStatusFromCache(instanceId);
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfoForInsId(instanceId);
            InstanceInfo iInfo = appInfo.getInstanceInfoById(instanceId);
            if (agentUpgradeStatus == null) {
                agentUpgradeStatus = new AgentUpgradeStatus(agentUpgradeStatusCode, iInfo.getiType().getCurrentAgentVersion(), statusMessage);
            } else {
                agentUpgradeStatus.setAgentUpgradeStatusCode(agentUpgradeStatusCode);
                agentUpgradeStatus.setStatusMessage(statusMessage);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while saving the agent upgrade status.", ex);
        }
        // Stored as a JSON string so that getUpgradeStatusFromCache can rebuild it through
        // JSONConverter as an AgentUpgradeStatus.
        APMInsightCacheAPI.addToCache(cacheKey, JSONConverter.getDataAsJSON(agentUpgradeStatus).toJSONString());
    }

    /**
     * Returns whatever JSONConverter builds from the cached string for this id. Callers in this
     * class treat a null result as no status.
     */
    public static AgentUpgradeStatus getUpgradeStatusFromCache(long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_UPGRADESTATUS", resourceId);
        String upgradeStatusStr = (String) APMInsightCacheAPI.getSimpleValue(cacheKey);
        return JSONConverter.getDataAsObject(upgradeStatusStr, AgentUpgradeStatus.class);
    }

    /**
     * Same pattern as getUpgradeStatusFromCache, but on the separate IIS key, so IIS and regular
     * upgrade states never overwrite each other.
     */
    public static AgentUpgradeStatus getIISUpgradeStatusFromCache(long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTID_VS_IIS_UPGRADESTATUS", resourceId);
        String upgradeStatusStr = (String) APMInsightCacheAPI.getSimpleValue(cacheKey);
        return JSONConverter.getDataAsObject(upgradeStatusStr, AgentUpgradeStatus.class);
    }

    public static void removeIISUpgradeStatusFromCache(long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTID_VS_IIS_UPGRADESTATUS", resourceId);
        APMInsightCacheAPI.removeFromCache(cacheKey);
    }

    public static void removeUpgradeStatusFromCache(long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_UPGRADESTATUS", resourceId);
        APMInsightCacheAPI.removeFromCache(cacheKey);
    }

    /**
     * Stores the schedule time exactly as given, without parsing; getUpdateScheduleTimeFromCache
     * returns it from the same key.
     */
    public static void saveUpdateScheduleTimeInCache(long resourceId, String scheduledTime) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_SCHEDULETIME", resourceId);
        APMInsightCacheAPI.addToCache(cacheKey, scheduledTime);
    }

    public static String getUpdateScheduleTimeFromCache(long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_SCHEDULETIME", resourceId);
        return (String) APMInsightCacheAPI.getSimpleValue(cacheKey);
    }

    /**
     * Profiler state for an instance lives in one cache map with fields such as duration,
     * in_progress, enabletime and n_value; each getter reads one field.
     */
    public static Object getProfilerDurationFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        return APMInsightCacheAPI.getMapValue(cacheKey, "duration");
    }

    /**
     * Removes the field from the instance map and, through removeAppProfilerInfoFromCache, from
     * the application's map under the same prefix, keeping both levels in step.
     */
    public static void removeProfilerDurationFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        APMInsightCacheAPI.removeFromMap(cacheKey, "duration");
        removeAppProfilerInfoFromCache("duration", instanceId);
    }

    public static String getProfilerStatusFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        return APMInsightCacheAPI.getMapValue(cacheKey, "in_progress");
    }

    public static void removeProfilerStatusFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        APMInsightCacheAPI.removeFromMap(cacheKey, "in_progress");
        removeAppProfilerInfoFromCache("in_progress", instanceId);
    }

    public static Object getProfilerEnableTimeFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        return APMInsightCacheAPI.getMapValue(cacheKey, "enabletime");
    }

    public static void removeProfilerEnableTimeFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        APMInsightCacheAPI.removeFromMap(cacheKey, "enabletime");
        removeAppProfilerInfoFromCache("enabletime", instanceId);
    }

    /**
     * The application-level profiler map uses the same INSID_VS_PROFILER prefix, keyed by
     * application id. A null application id skips the removal. Lookup failures are logged rather
     * than thrown, so the instance-level removal the caller already did still stands.
     */
    private static void removeAppProfilerInfoFromCache(String mapKey, Long instanceId) {
        try {
            Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            if (applicationId != null) {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", applicationId);
                APMInsightCacheAPI.removeFromMap(cacheKey, mapKey);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while clearing application profiler's info for mapkey : " + mapKey + "_" + instanceId, ex);
        }
    }

    /**
     * Reads n_value from the instance map only. In this class that field is dropped only with the
     * whole map by clearProfilerCacheEntries.
     */
    public static Object getNValueFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        return APMInsightCacheAPI.getMapValue(cacheKey, "n_value");
    }

    /**
     * Drops the whole instance profiler map first and then the application's map, so the instance
     * entry is gone even if the application lookup fails.
     */
    public static void clearProfilerCacheEntries(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId);
        APMInsightCacheAPI.removeFromCache(cacheKey);
        try {
            Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            if (applicationId != null) {
                cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", applicationId);
                APMInsightCacheAPI.removeFromCache(cacheKey);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while clearing application profiler's info for instance ID :" + instanceId, ex);
        }
    }


    /**
     * This method returns whether the autoupgrade Config field is supposed to be blocked,
     * i.e. whether the cached upgrade status of the instance is DOWNLOAD_SUCCESS.
     *
     * @param instanceId
     * @return true - if field need to blocked, false - otherwise
     */
    public static boolean blockAutoupgradeField(long instanceId) {
        // With no cached status the field is never blocked.
        AgentUpgradeStatus agentUpgradeStatus = getUpgradeStatusFromCache(instanceId);
        if (agentUpgradeStatus != null) {
            return agentUpgradeStatus.getAgentUpgradeStatusCode().equals(AgentUpgradeStatusCode.DOWNLOAD_SUCCESS);
        }
        return false;
    }

    /**
     * Returns whether an update has been scheduled for an instance.
     *
     * @param instanceId
     * @return
     */
    public static boolean isUpdateScheduled(long instanceId) {
        // With no cached status this reports false, the same as any code other than
        // UPDATE_SCHEDULED.
        AgentUpgradeStatus agentUpgradeStatus = getUpgradeStatusFromCache(instanceId);
        if (agentUpgradeStatus != null) {
            return agentUpgradeStatus.getAgentUpgradeStatusCode().equals(AgentUpgradeStatusCode.UPDATE_SCHEDULED);
        }
        return false;
    }

    /**
     * This method appends the upgrade related Agent config properties which are missing
     * in the given config values, with their default values.
     *
     * @param agentConfigValues
     */
    public static void checkAndAppendUpgradeProperties(Map agentConfigValues) {
        // Adds autoupgrade.enabled as 0L only when the key is absent; a present value, even null,
        // is kept. The caller's map is changed in place and must accept new entries.
        if (!agentConfigValues.containsKey("autoupgrade.enabled")) {
            agentConfigValues.put("autoupgrade.enabled", 0L);
        }
    }

    /**
     * Method to update custom instrumentation for the given monitor
     *
     * @param monitorId
     */
    public static void createCustomInstrumentation(Long monitorId, JSONObject inputParams) {
        // Builds a config JSON holding time and custom_instrumentation, writes it to
        // userId/custom_<monitorId>.json, and stores the returned file info, the monitor id and
        // the instrumentation type through update.custom.instrumentation. inputParams must hold
        // custom_instrumentation and a numeric instrumentation_type, otherwise toString or
        // parseLong throws before anything is written. Nothing is stored when the file info lacks
        // filePath or blockID.
        Long userId = InsightUtilApi.getActualUserId();
        Long time = System.currentTimeMillis();
        JSONObject fileInfoJson = new JSONObject();
        String queryName = "update.custom.instrumentation";
        Map<String, String> configParams = new HashMap<>();
        if (inputParams.containsKey("time")) { // keep the given time when present
            configParams.put("time", inputParams.get("time").toString());
        } else {
            configParams.put("time", time.toString());
        }
        configParams.put("custom_instrumentation", inputParams.get("custom_instrumentation").toString());
        Long instrumentationType = Long.parseLong(inputParams.get("instrumentation_type").toString());
        JSONObject config = new JSONObject();
        config.putAll(configParams);
        // Example: user 42 and monitor 7 give "42/custom_7.json" where File.separator is a slash.
        String filePath = (userId.toString() + File.separator + "custom_" + monitorId + ".json");
        Hashtable fileInfo = InsightUtilApi.writeDataIntoFile(filePath, config.toJSONString(), false);
        if (fileInfo != null && fileInfo.containsKey("filePath") && fileInfo.containsKey("blockID")) {
            fileInfoJson.putAll(fileInfo);
            JSONObject customInstrument = new JSONObject();
            // The whole file info map goes in as one JSON string under a single key.
            customInstrument.put("custom.instrumentation", fileInfoJson.toJSONString());
            customInstrument.put("resourceid", monitorId.toString());
            customInstrument.put("instrumentation.type", instrumentationType.toString());
            try {
                SQLQueryAPI.executeUpdate(queryName, customInstrument, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update custom instrumentation for the monitor :: " + monitorId, e);
            }
        }
    }

    /**
     * Method to create an agent configuration for the specified resource ID.
     *
     * @param resourceId
     * @param defaultConfigValues
     * @param agentSpecificValues
     */
    public static AgentConfigInfo createAgentConfig(long resourceId, Map defaultConfigValues, Map agentSpecificValues, boolean isApp) {
        // Builds and stores an initial config for an application or an instance. A positive
        // associated profile id reuses that profile's config as it is. Otherwise a default config
        // is built for the instance type, and an application uses the type of its first instance
        // id. The config is cached under the application or instance key chosen by isApp. Any
        // failure is logged, and the method returns whatever config was built so far, possibly
        // null.
        AgentConfigInfo config = null;
        try {
            String queryName = "insert.agentconfig";
            ApplicationInfo appInfo = null;
            String cacheKey = null;
            if (isApp) {
                appInfo = APMInsightDBUtil.getApplicationInfo(resourceId);
                cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", resourceId);
            } else {
                appInfo = APMInsightDBUtil.getApplicationInfoForInsId(resourceId);
                cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", resourceId);
            }

            Long associatedAPMAgentConfigProfileId = InsightUtilApi.getAssociatedAPMAgentConfigProfileId(resourceId);
            if (associatedAPMAgentConfigProfileId > 0) {
                config = APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(associatedAPMAgentConfigProfileId);
            } else {
                // update is false here, so getUpdatedConfig ignores defaultConfigValues and
                // agentSpecificValues and returns a fresh AgentConfigInfo for the type.
                config = APMInsightUtil.getUpdatedConfig(appInfo, isApp ? appInfo.getInstanceIds()[0] : resourceId, null, defaultConfigValues, agentSpecificValues, false);
            }

            InsightUtilApi.writeConfigData(appInfo, resourceId, queryName, config);

            APMInsightCacheAPI.addToCache(cacheKey, config.getConfigAsMapForCache());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create agent configuration for the monitor :: " + resourceId, e);
        }


        return config;
    }

    /**
     * For an instance linked to a profile, the change is applied to the profile, which then
     * updates its associated applications. Otherwise the instance's own config is merged and saved
     * only when the request is newer than the stored config; it is then cached and any apdex
     * change is recorded. Returns null for a stale request or on failure.
     */
    public static AgentConfigInfo customizeAgentConfig(long instanceId, Map defaultConfigValues, Map agentSpecificValues)  {
        AgentConfigInfo config = null;
        try {

        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfoForInsId(instanceId);

        Long associatedAPMAgentConfigProfileId = InsightUtilApi.getAssociatedAPMAgentConfigProfileId(instanceId);
            if (associatedAPMAgentConfigProfileId > 0) {
            InstanceType iType = appInfo.getInstanceInfoById(instanceId).getiType();
            config = APMInsightUtil.customizeAgentConfigurationOfProfile(associatedAPMAgentConfigProfileId, iType, defaultConfigValues, agentSpecificValues, true);
        } else {
            AgentConfigInfo oldConfig = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
            String queryName = "customize.agentconfig";

            // A stale request, whose last.modified.time is not later than the stored one, is
            // dropped silently and the method returns null.
            if (isRecent(oldConfig, defaultConfigValues, agentSpecificValues)) {
            config = APMInsightUtil.getUpdatedConfig(appInfo, instanceId, oldConfig, defaultConfigValues, agentSpecificValues, true);

            InsightUtilApi.writeConfigData(appInfo, instanceId, queryName, config);

                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);
            APMInsightCacheAPI.addToCache(cacheKey, config.getConfigAsMapForCache());

            // Adds a history row only when the apdex threshold differs between the old and the
            // merged config.
            updateApdexChanges(instanceId, oldConfig, config);

            }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update agent configuration for the instanceId :: " + instanceId, e);
        }
        return config;
    }

    /**
     * With update true, the stored profile config is the base and the result is pushed to the
     * applications that use the profile. With update false there is no old config, so isRecent
     * always passes and a new profile config is inserted. Returns null for a stale request or on
     * failure.
     */
    public static AgentConfigInfo customizeAgentConfigurationOfProfile(long agentConfigProfileId, InstanceType iType, Map defaultConfigValues, Map agentSpecificValues, boolean update) {

        AgentConfigInfo oldConfig = null;
        String queryName = null;
        AgentConfigInfo config = null;
        try {
        if (update) {
            oldConfig = APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(agentConfigProfileId);
            queryName = "customize.agentconfig";
        } else {
            queryName = "insert.agentconfig";
        }

        if (!isRecent(oldConfig, defaultConfigValues, agentSpecificValues)) {
                return config;
        }
        config = APMInsightUtil.getUpdatedConfigForProfile(agentConfigProfileId, oldConfig, defaultConfigValues, agentSpecificValues, iType, update);
        InsightUtilApi.writeConfigData(agentConfigProfileId, queryName, config);

        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("PROFILEID_VS_CONFIG_INFO", agentConfigProfileId);
        // The profile's own cache entry is replaced before the associated monitors are updated.
        APMInsightCacheAPI.addToCache(cacheKey, config.getConfigAsMapForCache());

        if (update) {
            // Only the update path updates associated applications; an insert writes and caches
            // the profile alone.
            List<Long> appIdList = InsightUtilApi.getApplicationsAssociatedWithAPMAgentConfigProfile(agentConfigProfileId);
            APMInsightUtil.customizeAssociatedMonitorsAgentConfiguration(appIdList, agentConfigProfileId, queryName, config);
        }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update agent configuration for the profile :: " + agentConfigProfileId, e);
        }
        return config;

    }

    /**
     * This method updates all the instance's agent configuration (related to the profile) which are corresponding to the given
     * application id.
     *
     * @param appIdList
     * @param apmAgentConfigProfileId
     * @param queryName
     */
    public static void customizeAssociatedMonitorsAgentConfiguration(List<Long> appIdList, Long apmAgentConfigProfileId, String queryName, AgentConfigInfo newConfig) {
        // For each application, writes the profile config to all its instances, caches it under
        // the application key and each instance key, records apdex changes, and queues
        // AGENT_COFIG_UPDATED for each instance. A null newConfig is loaded from the profile
        // first. A failure for one application is logged and the loop continues, so applications
        // already handled stay updated.
        if (newConfig == null) {
        newConfig = APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(apmAgentConfigProfileId);
        }

        for (Long appId : appIdList) {
            try {
                AgentConfigInfo oldConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
                ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(appId);
                InsightUtilApi.writeConfigDataToMultiple(appInfo, appInfo.getInstanceIds(), queryName, newConfig, true);

                // Updating cache entry
                String appCacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
                APMInsightCacheAPI.addToCache(appCacheKey, newConfig.getConfigAsMapForCache());

                // The application id is passed where updateApdexChanges takes an instance id, so
                // this history row is keyed by the application.
                updateApdexChanges(appId, oldConfig, newConfig);

                for (Long instanceId : appInfo.getInstanceIds()) {
                    String insCacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);
                    APMInsightCacheAPI.addToCache(insCacheKey, newConfig.getConfigAsMapForCache());
                    // Each instance's cache entry is written before its response code is queued.
                    AgentResponseQueue.add(instanceId, ResponseCode.AGENT_COFIG_UPDATED);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in updating agent configuration for monitor - " + appId, e);
            }
        }
    }

    /**
     * Method to check using last modified time, whether the config requesting is latest or
     * whether an old request is being processed.
     *
     * @param existingConfig
     * @param configValues
     * @param agentSpecific
     */
    private static boolean isRecent(AgentConfigInfo existingConfig, Map configValues, Map agentSpecific) {
        // A null existing config counts as recent. The request time comes from configValues, then
        // agentSpecific, then the current clock, and it must be strictly later than the stored
        // time. Example: with stored 1000, a request of 900 or 1000 gives false and 1001 gives
        // true. With no time supplied, the current clock is used and is almost always later.
        if (existingConfig == null) {
            return true;
        }
        Object modifiedTime = null;
        if (configValues != null && configValues.containsKey("last.modified.time")) {
            modifiedTime = configValues.get("last.modified.time");
        } else {
            modifiedTime = (agentSpecific != null && agentSpecific.containsKey("last.modified.time")) ? agentSpecific.get("last.modified.time") : System.currentTimeMillis();
        }
        long updatedTime = StringUtils.getAsLong(modifiedTime);
        if (existingConfig.getLastModifiedTime() < updatedTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to get the updated and full agent configuration by retriveing the existing config and
     * updating the changes based on the new config values obtained.
     *
     * @param appInfo
     * @param instanceId
     * @param defaultConfigValues
     * @param agentSpecificValues
     */
    public static AgentConfigInfo getUpdatedConfig(ApplicationInfo appInfo, long instanceId, AgentConfigInfo oldConfig, Map defaultConfigValues, Map agentSpecificValues, boolean update) throws Exception {
        // Looks up missing application and instance info from the DB and returns null when either
        // cannot be found. With update true it starts from oldConfig or the instance's stored
        // config, applies addNewConfig for the type, and merges the supplied values through
        // updateConfigValues into a new AgentConfigInfo. With update false it returns a default
        // config for the type and does not use the supplied maps.
        Map configValues = null;
        AgentConfigInfo config = null;
        appInfo = appInfo != null ? appInfo : APMInsightDBUtil.getApplicationInfoForInsId(instanceId);
        if (appInfo != null) {
        InstanceInfo insInfo = appInfo.getInstanceInfoById(instanceId);
            insInfo = insInfo == null ? APMInsightDBUtil.getInstanceInfoForInsId(instanceId) : insInfo;

            if (insInfo != null) {
        InstanceType iType = insInfo.getiType();
        if (update) {
            config = oldConfig == null ? APMInsightDBUtil.getAgentConfigForInstanceId(instanceId) : oldConfig;
            config.addNewConfig(iType);

                    configValues = APMInsightUtil.updateConfigValues(config, iType, defaultConfigValues, agentSpecificValues);
            config = new AgentConfigInfo(configValues);
        } else {
            config = new AgentConfigInfo(iType);
        }
            }
        }

        return config;
    }

    /**
     * Same flow as getUpdatedConfig, but for a profile and with the instance type passed in.
     * Unlike getUpdatedConfig, the supplied values are merged for inserts too, on top of a default
     * config for the type.
     */
    public static AgentConfigInfo getUpdatedConfigForProfile(Long agentConfigProfileId, AgentConfigInfo oldConfig, Map defaultConfigValues, Map agentSpecificValues, InstanceType iType, boolean update) {
        AgentConfigInfo config = null;

        if (update) {
            config = oldConfig == null ? APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(agentConfigProfileId) : oldConfig;
            config.addNewConfig(iType);
        } else {
            config = new AgentConfigInfo(iType);
        }

        Map configValues = updateConfigValues(config, iType, defaultConfigValues, agentSpecificValues);

        config = new AgentConfigInfo(configValues);
        return config;
    }

    /**
     * Common method to merge the config values obtaining from the config and updating with the values obtained
     * through the parameters.
     *
     * @param config
     * @param iType
     * @param defaultConfigValues
     * @param agentSpecificValues
     */
    public static Map updateConfigValues(AgentConfigInfo config, InstanceType iType, Map defaultConfigValues, Map agentSpecificValues) {
        // Merge order matters. Stored values come first, then defaultConfigValues overwrite them,
        // then for Java agents any agentSpecificValues key already in the map overwrites again.
        // The remaining specific values go into the agent-specific info, which is stored as a JSON
        // string under agent_specific_info. last.modified.time is set only when absent, and
        // block_id is put back last so neither input map can change it.
        Object modifiedTime = null;
        Map configValues = config.getConfigAsMap();

        // Captured before the merges. String.valueOf turns a missing block_id into the text
        // "null", and that text is what gets put back.
        String blockId = String.valueOf(configValues.get("block_id"));

        if (defaultConfigValues != null) {
            configValues.putAll(defaultConfigValues);
        }


        // For Java agents, agent specific values override the matching config keys
        if (iType.equals(InstanceType.JAVA) && agentSpecificValues != null) {
            // Only keys already present in the config are taken from agentSpecificValues; new keys
            // are not added at this step.
            for (Object eachKey : configValues.keySet()) {
                if (agentSpecificValues.containsKey(eachKey)) {
                    configValues.put(eachKey, agentSpecificValues.get(eachKey));
                }
            }
        }

        AgentSpecificInfo agentSpecificInfo = config.getAgentSpecificInfo() != null ? config.getAgentSpecificInfo() : new AgentSpecificInfo(iType);
        if (agentSpecificValues != null) {
            // remove takes the time out of the caller's agentSpecificValues map, so the caller's
            // map is changed and the time is not passed to updateConfigValue.
            modifiedTime = agentSpecificValues.containsKey("last.modified.time") ? agentSpecificValues.remove("last.modified.time") : null;
            agentSpecificInfo.updateConfigValue(iType, agentSpecificValues);
        }

        configValues.put("agent_specific_info", agentSpecificInfo.getConfigDetails().toJSONString());

        // A time already present, from the stored config or from defaultConfigValues, wins over
        // the agent-specific time and the clock.
        if (!configValues.containsKey("last.modified.time")) {
            configValues.put("last.modified.time", modifiedTime != null ? modifiedTime : System.currentTimeMillis());
        }
        configValues.put("block_id", blockId);
        return configValues;
    }

    /**
     * Method to store the changes in Apdex threshold into the history table
     * which would then be utilized in computing apdex values properly over a time range.
     *
     * @param instanceId
     * @param existingConfig
     * @param customizedConfig
     * @throws Exception
     */
    public static void updateApdexChanges(long instanceId, AgentConfigInfo existingConfig, AgentConfigInfo customizedConfig) throws Exception {
        // Adds a history row only when an existing config is given and its apdex threshold differs
        // from the new one, so a first-time config records nothing. The row holds the new config's
        // last modified time and threshold under the "apdex" key.
        if (existingConfig != null && existingConfig.getApdexThreshold() != customizedConfig.getApdexThreshold()) {
            SQLQueryAPI.executeUpdate("add.configchanges.tohistory", new Object[]{instanceId, customizedConfig.getLastModifiedTime(), "apdex", customizedConfig.getApdexThreshold()}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
    }

    /**
     * Returns one of three values. It is null when there is no positive actual user id or when the
     * deleted state is unknown, true for a known instance monitor, and otherwise the inverse of
     * the deleted flag. Lookup failures are logged and rethrown as RuntimeException, unlike most
     * methods here.
     */
    public static Boolean isValidAgent(long agentId) {
        if (StringUtils.getAsLong(InsightUtilApi.getActualUserId()) <= 0) {
            return null;
        }

        try {
            if (InsightUtilApi.isApminsightMonitor(agentId, ResourceType.INSTANCE)) {
                return true;
            }

            Boolean isDeleted = InsightUtilApi.isMonitorDeleted(agentId);
            if (isDeleted == null) {//keeping 3 status with null.
                return null;
            }
            return !isDeleted;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while validating agent.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only ids of the two APM Insight resource types from the given id string; returns null
     * when the lookup fails.
     */
    public static Long[] filterAPMInsightResourceIds(String resIds) {
        Long[] filteredIds = null;

        try {
            filteredIds = InsightUtilApi.getResourceIdsForTypes(new String[] { "APM-Insight-Instance", "APM-Insight-Application" }, resIds);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while filtering apminsight resourceids.", e);
        }

        return filteredIds;
    }

    /**
     * Builds a query over the raw instance apdex data table in the application's partition and
     * returns the first row. APDEX and RESPONSE_TIME use different named queries. For response
     * time, the window length in seconds comes first, so 3,600,000 ms gives 3600. Any other
     * attribute leaves the query as the empty string.
     */
    public static Object[] getInstanceAverage(Long instanceId, Long applicationId, Attribute attribute, long startTime, long endTime) throws Exception {
        PartitionContext pContext = new PartitionContext(applicationId);
        pContext.setDataTableType(APMDataTableType.INS_APDEX_DATA);

        String lookupInfo = pContext.getDataTableType().getLookupInfo(DataType.RAW, pContext.getApplicationId());
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { startTime, endTime });


        String query = "";

        if (Attribute.APDEX.equals(attribute)) {
            String queryName = "get.apdexvalues.byid";
            Object[] queryParams = new Object[] { null, pContext.getDataTableType().getIdColumnName(), instanceId, applicationId, startTime, endTime };//apdex
            query = qC.constructQuery(queryName, pContext, queryParams);
        } else if (Attribute.RESPONSE_TIME.equals(attribute)) {
            String queryName = "get.rtvalues.byid";
            // Integer division by 1000 drops any partial second before the value is narrowed to
            // int.
            int timeInterval = (int) ((endTime - startTime) / 1000L);
            Object[] queryParams = new Object[] { timeInterval, null, pContext.getDataTableType().getIdColumnName(), instanceId, applicationId, startTime, endTime };//rt
            query = qC.constructQuery(queryName, pContext, queryParams, 1);
        }

        return SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }


    /**
     * Fetches all the components registered for the application in the DB
     *
     * @param applicationId
     * @return
     * @throws Exception
     */
    public static List<String> getComponentsArray(long applicationId) throws Exception {
        // Passing null selects the get.components query, which takes only the application id.
        return getMatchedComponents(applicationId, null);
    }

    /**
     * A null or empty list fetches all components; otherwise the names are joined as a quoted CSV
     * for get.matched.components. Runs on the raw-data DB adapter, not the default one, and
     * returns the first column of each row.
     */
    public static List<String> getMatchedComponents(long applicationId, List<String> componentNames) throws Exception {
        boolean isComponentsEmpty = componentNames == null || componentNames.isEmpty();
        String queryKey = isComponentsEmpty ? "get.components" : "get.matched.components";
        Object[] queryParams = isComponentsEmpty ? new Object[]{applicationId} : new Object[]{applicationId, StringUtils.getAsCSV(componentNames.toArray(new String[componentNames.size()]), true)};

        String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
        APMInsightLogger.getLogger().log(Level.INFO, "get.components query = " + query);
        return SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * A positive mappedInsId first maps the application's downstream to smart groups; zero or less
     * skips that. isExtComponent is stored as an int. When updateCache is set, both the id-keyed
     * and the name-keyed component list caches are dropped. Failures are logged without the
     * exception.
     */
    public static void updateComponentMetaInfo(Long compId, Long applicationId, Number isExtComponent, long mappedInsId, boolean updateCache) {
        try{
        if (mappedInsId > 0) {
            InsightUtilApi.mapApplicationDownstreamToSmartGroups(applicationId, mappedInsId);
        }

        String queryKey = "update.componentdetails.byid";
        Object[] queryParams = new Object[]{isExtComponent.intValue(), mappedInsId, compId};
        SQLQueryAPI.executeUpdate(queryKey, queryParams, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

        if (updateCache) {
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId));
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId));
        }
        APMInsightLogger.getLogger().log(Level.INFO, "Meta info updated for component with ID :" + compId);
        }catch(Exception ex){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating components meta info");
        }

    }

    /**
     * Same read-modify-write as saveUpgradeStatusInCache, against the IIS key. A new status
     * targets the instance type's current agent version.
     */
    public static void saveIISUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode agentUpgradeStatusCode, String statusMessage) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTID_VS_IIS_UPGRADESTATUS", instanceId);
        AgentUpgradeStatus agentUpgradeStatus = getIISUpgradeStatusFromCache(instanceId);
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfoForInsId(instanceId);
            InstanceInfo iInfo = appInfo.getInstanceInfoById(instanceId);
            if (agentUpgradeStatus == null) {
                agentUpgradeStatus = new AgentUpgradeStatus(agentUpgradeStatusCode, iInfo.getiType().getCurrentAgentVersion(), statusMessage);
            } else {
                agentUpgradeStatus.setAgentUpgradeStatusCode(agentUpgradeStatusCode);
                agentUpgradeStatus.setStatusMessage(statusMessage);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while saving the agent upgrade status.", ex);
        }
        APMInsightCacheAPI.addToCache(cacheKey, JSONConverter.getDataAsJSON(agentUpgradeStatus).toJSONString());
    }

    /**
     * Returns the cached environment when it is non-empty. Otherwise it reads the value from the
     * DB, reading a Clob in full from position 1 (JDBC positions start at 1), and decrypts it per
     * instance. The result is cached only when non-empty, so an empty result is fetched again on
     * the next call.
     */
    public static String getAgentEnvironment(long instanceId) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING", instanceId);
        String agentEnvironment = (String)APMInsightCacheAPI.getSimpleValue(cacheKey);
        if(!StringUtils.isEmptyString(agentEnvironment)){
            return agentEnvironment;
        }

        String query = SQLQueryAPI.getSQLString("get.environment.byins", new Object[]{instanceId});
        Object environmentObj = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        if(environmentObj instanceof Clob){
            agentEnvironment = ((Clob)environmentObj).getSubString(1, new Long(((Clob)environmentObj).length()).intValue());
        }
        else{
            agentEnvironment = (String)environmentObj;
        }
        agentEnvironment = InsightUtilApi.getDecryptedValue(instanceId, agentEnvironment);


        if(!StringUtils.isEmptyString(agentEnvironment)) {
            APMInsightCacheAPI.addToCache(cacheKey, agentEnvironment);
        }
        return agentEnvironment;
    }

    /**
     * Method to check whether the instance is docker container.
     *
     * @param instanceId
     * @return
     * @throws Exception
     */
    public static boolean isDocker(long instanceId) throws Exception {
        // A plain substring match on the exact text "container":"docker" with no spaces; the same
        // data serialized with spaces would not match.
        String agentEnvironment = APMInsightUtil.getAgentEnvironment(instanceId);
        if(StringUtils.isEmptyString(agentEnvironment)){
            return false;
        } else {
            return agentEnvironment.contains("\"container\":\"docker\"");
        }
    }

    /**
     * Method to get number of active instance.
     *
     * @return
     */
    public static Long getActiveInstancesCount() {
        // Rounds the current time down to the minute and steps back one minute, giving the start
        // of the last complete minute. Example: at 125,000 ms, 125000/60000 is 2, giving 120,000,
        // and minus 60,000 gives 60,000. It then counts that minute's sorted-set entries from 1.0,
        // with no upper bound passed, under the current user's key.
        long time = (long)((Math.floor(System.currentTimeMillis() / 60000L)) * 60D * 1000D) - 60 * 1000L;
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithUserId("APM_ACTIVE_ARH_DATA_COUNT_MAP"),time);
        return APMInsightCacheAPI.countByRangeInSortedSet(cacheKey, 1.0, null);
    }

    /**
     * Same minute arithmetic as the no-argument version, but the key is built from the given user
     * id rather than the current user.
     */
    public static Long getActiveInstancesCount(Long userId){
        long time = (long)((Math.floor(System.currentTimeMillis() / 60000L)) * 60D * 1000D) - 60 * 1000L;
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithId("APM_ACTIVE_ARH_DATA_COUNT_MAP",userId),time);
        return APMInsightCacheAPI.countByRangeInSortedSet(cacheKey, 1.0, null);
    }
    /**
     * The cached value is a comma-wrapped list such as ",5,7,"; substring(1) drops the leading
     * comma before parsing. Each listed leak is then marked as removed at the current time.
     */
    public static void updateMemoryLeakMeta(Long appId, Long insId) {
        String activeLeakIds = APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithId("MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID", appId), insId);
        if(!StringUtils.isEmptyString(activeLeakIds)) {
            Long[] leakIds = StringUtils.getAsLongArrayFromCSV(activeLeakIds.substring(1));
            APMInsightUtil.updateMemoryLeakMeta(appId, insId, leakIds, System.currentTimeMillis());
        }
    }

    /**
     * For each id, cuts it out of the instance's active-leak list and builds one removal event
     * with application, instance, agent key, times and the leak's class name, or the id when no
     * info is found. Events are pushed in one batch. The list is then stored back, or the
     * instance's field is removed when only a comma is left. Any failure is logged.
     */
    public static void updateMemoryLeakMeta(Long applicationId, Long instanceId, Long[] resourceIds, Long updatedTime) {
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            String instanceName = appInfo.getInstanceInfoById(instanceId).getInstanceName();

            JSONArray eventsList = new JSONArray();

            String activeIdsCacheKey = APMInsightCacheAPI.getCacheKeyWithId("MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID", applicationId);
            String activeLeakIds = APMInsightCacheAPI.getMapValue(activeIdsCacheKey, instanceId);
            String monitorKey = InsightUtilApi.getMappedKeyForInstanceId(instanceId);
            Map<Long, MemoryLeakInfo> leakInfoMap = APMInsightDBUtil.getMemoryLeakInfoForIds(Arrays.asList(resourceIds), applicationId);
            for(Long resourceId : resourceIds) {
                // Example: removing 5 from ",5,7," finds ",5," at index 0 and keeps everything
                // from index 2, giving ",7,". Removing 7 next gives ",", whose length of 1 leads
                // to removal below.
                int index = activeLeakIds.indexOf("," + resourceId + ",");
                activeLeakIds = activeLeakIds.substring(0, index) + activeLeakIds.substring(index + ("," + resourceId).length());
                MemoryLeakInfo leakInfo = leakInfoMap.get(resourceId);

                JSONObject eventJson = new JSONObject();

                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), applicationId);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname.name(), appInfo.getApplicationName());
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name(), instanceId);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.instancename.name(), instanceName);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid.name(), monitorKey);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime.name(), updatedTime);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), updatedTime);
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.summary.name(), "apminsight.memoryleak.object.removed");
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.summaryparams.name(), leakInfo != null ? leakInfo.getClassName() : String.valueOf(resourceId));
                eventJson.put(APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name(), resourceId);

                eventsList.add(eventJson);

            }
            // The cache is changed only after the events are pushed, and only when at least one
            // event was built.
            if (eventsList.size() > 0) {
                APMInsightLogsAPI.pushMemoryLeakData("s247apmleakevents", eventsList);
                if(activeLeakIds.length() > 1) {
                    APMInsightCacheAPI.addToMap(activeIdsCacheKey, instanceId.toString(), activeLeakIds);
                } else {
                    APMInsightCacheAPI.removeFromMap(activeIdsCacheKey, instanceId.toString());
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating memory leak object as removed.", e);
        }
    }

    /**
     * For an instance, the application id is looked up first. The map under the application is
     * then read with the resource id itself as the field, so one map holds flags for both the
     * application and its instances. Returns null on failure.
     */
    public static String isMemoryLeakDetectionEnabled(long resourceId, boolean isIns){
        try{
        Long appId = resourceId;
            if(isIns){
                appId = APMInsightDBUtil.getAppIdForInsId(resourceId);
            }
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", appId);
            return APMInsightCacheAPI.getMapValue(cacheKey, resourceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in checking memory leak status for instance : " + resourceId, e);
        }
        return null;
    }

    public static Map getMemoryLeakDetectionDataFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId);
        return APMInsightCacheAPI.getMap(cacheKey);
    }

    public static String getMemoryLeakProfilerStatusFromCache(long instanceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId);
        return APMInsightCacheAPI.getMapValue(cacheKey, "in_progress");
    }

    /**
     * Removes the field from the instance's memory leak profiler map, then from the application's
     * map. An application lookup failure is logged after the instance field is already gone.
     */
    public static void removeInsMemoryLeakProfilerFromCache(long instanceId, String mapKey) {
        try {
            APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId), mapKey);
            Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            if(applicationId != null){
                APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", applicationId), mapKey);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in clearing memory leak profiler duration of instance : " + instanceId, e);
        }
    }

    /**
     * Same two-level removal as clearProfilerCacheEntries, applied to the memory leak profiler
     * maps.
     */
    public static void clearMemoryLeakProfilerCacheEntries(long instanceId) {
        try {
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId));
            Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            if (applicationId != null) {
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", applicationId));
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while clearing memory leak profiler info for instance ID :" + instanceId, ex);
        }
    }

    public static List getMemoryLeakUserActionDataFromCache(long instanceId){
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_USER_ACTION_LIST", instanceId);
        return  APMInsightCacheAPI.getFromList(cacheKey, 0 , -1);
    }

    public static void removeMemoryLeakUserActionFromCache(long instanceId){
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_USER_ACTION_LIST", instanceId));
    }

    /**
     * Wraps the single leak id in a list and delegates to the list version.
     */
    public static void updateEnabledUserActionList(Long instanceId, Long leakId, int userAction){
        List<Long> memleakIds = new ArrayList<>();
        memleakIds.add(leakId);
        updateEnabledUserActionList(instanceId, memleakIds, userAction);
    }

    /**
     * The cached map goes from a user action code to a comma-wrapped id list such as ",3,4,".
     * Action 0 removes the given leak ids from every action entry and drops entries left empty.
     * Any other action removes them only from that action's entry, dropping it when it becomes
     * empty. Nothing is written when the cached map is null or empty; otherwise the whole map is
     * written back.
     */
    public static void updateEnabledUserActionList(Long instanceId, List<Long> leakIds, int userAction){
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", instanceId);
        Map<String, String> cacheValue = APMInsightCacheAPI.getMap(cacheKey);
        if( cacheValue != null && !cacheValue.isEmpty()) {
            Map<String, String> userActionMap = new HashMap<>();
            if (userAction == 0) {
                for (Iterator<Map.Entry<String, String>> itr = cacheValue.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry<String, String> entry = itr.next();
                    List<Long> newUserActionIds = new ArrayList<>();
                    for (String eachLeakIdStr : entry.getValue().split(",")) {
                        Long eachLeakId = StringUtils.getAsLong(eachLeakIdStr);
                        // Only positive parsed ids are kept, so non-positive values from the split
                        // pieces are discarded.
                        if (eachLeakId > 0 && !leakIds.contains(eachLeakId)) {
                            newUserActionIds.add(eachLeakId);
                        }
                    }

                    if (!newUserActionIds.isEmpty()) {
                        // Re-wraps the ids in commas, so [4] becomes ",4,", keeping the format
                        // that comma-delimited lookups expect.
                        userActionMap.put(entry.getKey(), "," + StringUtils.getAsCSV(newUserActionIds, false) + ",");
                    }
                }
            } else {
                // This branch edits the map returned by the cache lookup directly and writes that
                // same map back.
                userActionMap = cacheValue;
                String actionType = String.valueOf(userAction);
                if (cacheValue.containsKey(actionType)) {
                    List<Long> newUserActionIds = new ArrayList<>();
                    for (String eachLeakIdStr : cacheValue.get(actionType).split(",")) {
                        Long eachLeakId = StringUtils.getAsLong(eachLeakIdStr);
                        if (eachLeakId > 0 && !leakIds.contains(eachLeakId)) {
                            newUserActionIds.add(eachLeakId);
                        }
                    }
                    if (!newUserActionIds.isEmpty()) {
                        userActionMap.put(actionType, "," + StringUtils.getAsCSV(newUserActionIds, false) + ",");
                    } else {
                        userActionMap.remove(actionType);
                    }
                }
            }
            APMInsightCacheAPI.addToCache(cacheKey, userActionMap);
        }
    }



    /**
     * A bundled service never reports an update. Otherwise the dotted versions are compared part
     * by part as integers, with missing parts counted as 0. Example: old "1.2" against new "1.10"
     * has equal first parts and 2 < 10, giving true; "2.0" against "2" is equal and gives false. A
     * non-numeric part makes parseInt throw.
     */
    public static boolean isServiceUpdateAvailable(InstanceInfo iInfo) {
        
        if (isServiceBundledWithAgent(iInfo)) {
          return false;
        }
		String oldVersion = iInfo.getServiceVersion();
        String newVersion = InsightUtilApi.getServiceCurrentVersion();

        String[] v1Str = oldVersion.split("\\.");
        String[] v2Str = newVersion.split("\\.");

        int max = Math.max(v1Str.length, v2Str.length);

        for (int i = 0; i<max; i++) {
            // compare each version part numerically, missing parts count as 0
            int v1 = i >= v1Str.length ? 0 : Integer.parseInt(v1Str[i]);
            int v2 = i >= v2Str.length ? 0 : Integer.parseInt(v2Str[i]);

            if (v1 < v2) {
              
              return true;
            } else if (v1 > v2) {
              return false;
            }
        }

        return false;
    }
    
    /**
     * DOTNET_CORE counts as bundled only when the host OS equals WINDOWS, ignoring case. Other
     * types for which isDotnet is true are always bundled. Null info and all remaining types are
     * not bundled.
     */
    public static boolean isServiceBundledWithAgent(InstanceInfo iInfo) {
      boolean isServiceBundledWithAgent = false;
      if (iInfo != null) {
        if (iInfo.getiType().equals(InstanceType.DOTNET_CORE)) {
          String os = APMInsightUtil.getHostOS(iInfo.getInstanceId());
          isServiceBundledWithAgent = (os != null && os.equalsIgnoreCase("WINDOWS")) ? true : false;
        } else if (iInfo.getiType().isDotnet()) {
          isServiceBundledWithAgent = true;
        }
      }

      return isServiceBundledWithAgent;
    }
    /**
     * Parses the agent environment JSON and returns its OS value as a string. Returns null when
     * the key is missing or when the environment cannot be read or parsed.
     */
    public static String getHostOS (Long instanceId) {
        JSONObject envJson = null;
        try {
            envJson = (JSONObject) new JSONParser().parse(APMInsightUtil.getAgentEnvironment(instanceId));
            if (envJson == null || !envJson.containsKey("OS")) {
                return null;
            }
            return String.valueOf(envJson.get("OS"));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching Host OS of instanceId :: " + instanceId, e);
        }
        return null;
    }

    /**
     * Update the manual state change mode in the DB for the given monitor id
     *
     * @param monitorId
     * @param isManualStateChange
     * @param isApp
     */
    public static void updateMonitorStateChangeMode(Long monitorId, boolean isManualStateChange, boolean isApp) {
        // Writes 1 for manual and 0 otherwise to the application or instance table chosen by
        // isApp; failures are logged.
        try {
            String queryName = isApp ? "update.application.statechange.mode" : "update.instances.statechange.mode";
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString(queryName, new Object[]{(isManualStateChange ? 1 : 0), monitorId}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't update the instance status change mode", e);
        }
    }

    /**
     * Update the manual state change mode in the DB for the given monitor id
     *
     * @param monitorIds
     * @param isManualStateChange
     * @param isApp
     */
    public static void updateMonitorStateChangeMode(Long[] monitorIds, boolean isManualStateChange, boolean isApp) {
        // For applications, sets the mode on the applications by resource id and then on all their
        // instances by application id. For instances, it sets it only on the instances by resource
        // id. If the second application update fails, the first stays applied and the error is
        // logged.
        try {
            if (isApp) {
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("update.application.statechange.mode.multi", new Object[]{(isManualStateChange ? 1 : 0), "resourceid", StringUtils.getAsCSV(monitorIds, false)}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("update.instance.statechange.mode.multi", new Object[]{(isManualStateChange ? 1 : 0), "applicationid", StringUtils.getAsCSV(monitorIds, false)}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            } else {
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("update.instance.statechange.mode.multi", new Object[]{(isManualStateChange ? 1 : 0), "resourceid", StringUtils.getAsCSV(monitorIds, false)}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't update the monitors status change mode", e);
        }
    }

    /**
     * To get the Base62 converted string of the application id
     *
     * @param appId
     * @return
     */
    public static String getBaseConvertedApplicationId(Long appId) {
        // Reads the per-user map from id to base-62 string, and on a miss computes the string,
        // which also stores it.
        Map appIdVsBase = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APPID_VS_BASE62_APPID"));
        return appIdVsBase.get(String.valueOf(appId)) != null ? appIdVsBase.get(String.valueOf(appId)).toString() : convertApplicationIdToBase62(appId);
    }

    /**
     * To convert this application id to Base62 string.
     * @param appId
     * @return
     */
    private static String convertApplicationIdToBase62(Long appId) {
        // Uses repeated division by 62, prepending the character at each remainder's position.
        // Example: 125 gives remainder 1 ('1') and then 2 ('2'), so "21", and 62 gives "10". The
        // result is added to the per-user map.
        if (appId == 0) {
            return "0";
        }
        Long originalAppId = appId;
        StringBuilder result = new StringBuilder();
        while (appId > 0) {
            int remainder = (int) (appId % 62);
            result.insert(0, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(remainder));
            appId /= 62;
        }
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithUserId("APPID_VS_BASE62_APPID"), String.valueOf(originalAppId), result.toString());
        return result.toString();
    }

    /**
     * To convert the base 62 string to long
     * @param base62
     * @return
     */
    public static Long getApplicationIdFromBaseString(String base62) {
        // Reverses convertApplicationIdToBase62: for each character, the running value is
        // multiplied by 62 and the character's position in the same alphabet is added. For
        // example, "21" gives 2*62+1 = 125. An empty string returns 0.
        Long num = 0L;
        for (char c : base62.toCharArray()) {
            num = num * 62 + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(c);
        }
        return num;
    }

    /**
     * This method returns the hash String value for the given input
     * @param input
     * @return hashValue
     */
    public static String generateHashValue(String input) {
        // Polynomial hash with multiplier 31 over the characters, wrapping on long overflow.
        // Long.toHexString prints the result as unsigned hex, so a negative hash yields 16 hex
        // digits. An empty input returns the starting value in hex.
        long hash = 1125899906842597L; // prime number
        for (int i = 0; i < input.length(); i++) {
            hash = 31 * hash + input.charAt(i);
        }
        return Long.toHexString(hash);
    }
}

/*
 * Exercises APMInsightUtil and InsightUtilApi against a database that ApmTestHost starts empty.
 * One application with two instances is created once in start() and shared by every test. Results
 * are read back three ways: raw SQL on the default adapter, APMInsightDBUtil lookups, and
 * APMInsightCacheAPI maps. That lets each check cover both the stored rows and the cache. The
 * tests change the shared instance rows and cache entries in place, so a change made in one test
 * can reach another.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.mo.ApmRequests;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class APMInsightUtilTest {

    /**
     * Kept so memoryLeakSettings can read the application logs through getInsightUtil().
     */
    static ApmInsightHost host;
    /**
     * Set once by start(): appId is the checkout application, and insId and otherId are its
     * instances on co-1 and co-2.
     */
    static long appId, insId, otherId;

    @BeforeAll
    static void start() throws Exception {
        host = ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "checkout");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "5.2");
        connect.put("hostname", "co-1");
        connect.put("port", 8443);
        // The application must exist first, because checkAndCreateInstance takes its id.
        appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        // Reusing the same map and changing only the hostname gives a second instance under the
        // same application, with the same type, agent version and port.
        connect.put("hostname", "co-2");
        otherId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
    }

    /**
     * Adapter used for the raw SQL reads and updates that check or prepare rows directly.
     */
    static Adapter db() {
        return SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
    }

    /**
     * Builds a map from alternating key and value arguments, so values("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    static Map<String, Object> values(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A new configuration is stored and cached; a later change is applied and its apdex recorded; an older one is ignored. */
    @Test
    void agentConfigurationIsCreatedAndCustomized() throws Exception {
        // Uses a fresh instance on co-3, so it starts with no configuration. This local insId
        // shadows the shared field.
        Map<String, Object> connect = values("application.name", "checkout", "application.type", "JAVA", "hostname", "co-3", "port", 8443);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        AgentConfigInfo created = APMInsightUtil.createAgentConfig(insId, null, null, false);
        assertNotNull(created);
        // A matching last-modified time shows that the returned object is the row that was stored.
        assertEquals(created.getLastModifiedTime(), APMInsightDBUtil.getAgentConfigForInstanceId(insId).getLastModifiedTime());
        assertNotNull(APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", insId)));

        // later is 1000 ms past the stored time, so the change counts as newer and is applied.
        long later = created.getLastModifiedTime() + 1000;
        AgentConfigInfo customized = APMInsightUtil.customizeAgentConfig(insId, values("apdex.threshold", 0.9, "last.modified.time", later), null);
        assertEquals(0.9, customized.getApdexThreshold(), 0.0001);
        // The stored time is the one sent in the request, not the clock time.
        assertEquals(later, ((Number) SQLQueryAPI.getFirstValue("SELECT lastmodifiedtime FROM apm_agentconfig WHERE resourceid = " + insId, db())).longValue());
        // The history row keeps the threshold as the string "0.9".
        assertEquals("0.9", SQLQueryAPI.getFirstValue("SELECT configvalue FROM apm_agentconfighistory WHERE instanceid = " + insId, db()));

        // The same time as the last change is not newer, so the call returns null and the
        // threshold stays at 0.9.
        assertNull(APMInsightUtil.customizeAgentConfig(insId, values("apdex.threshold", 0.1, "last.modified.time", later), null));
        assertEquals(0.9, APMInsightDBUtil.getAgentConfigForInstanceId(insId).getApdexThreshold(), 0.0001);
        // For an id with no instance, the call returns null.
        assertNull(APMInsightUtil.customizeAgentConfig(987654321L, values("apdex.threshold", 0.1), null));
    }

    /**
     * An old Java agent with auto-upgrade on is offered the update; a scheduled upgrade is kept; an
     * instance an auto-profiler rule added, an unmanaged one and an unknown id are offered nothing.
     */
    @Test
    void upgradeIsOfferedByTheRules() throws Exception {
        // Both shared instances get the same environment JSON before the upgrade rules are
        // checked.
        SQLQueryAPI.executeUpdate("UPDATE apm_instances SET environment = '{\"Class Version\":\"55\"}' WHERE resourceid IN (" + insId + "," + otherId + ")", db());
        for (long id : new long[]{insId, otherId}) {
            APMInsightUtil.createAgentConfig(id, null, null, false);
            // The time is 5 s ahead of the clock, so it is newer than the configuration just
            // created and auto-upgrade is turned on.
            APMInsightUtil.customizeAgentConfig(id, values("autoupgrade.enabled", 1L, "last.modified.time", System.currentTimeMillis() + 5000), null);
        }
        APMInsightUtil.checkForAgentUpdate(insId);
        assertEquals(AgentUpgradeStatusCode.UPDATE_AVAILABLE, APMInsightUtil.getUpgradeStatusFromCache(insId).getAgentUpgradeStatusCode());
        // Once a scheduled status is saved, a later check keeps it rather than replacing it with
        // UPDATE_AVAILABLE.
        APMInsightUtil.saveUpgradeStatusInCache(insId, AgentUpgradeStatusCode.UPDATE_SCHEDULED, "tonight");
        APMInsightUtil.checkForAgentUpdate(insId);
        assertTrue(APMInsightUtil.isUpdateScheduled(insId));

        // An auto-profiler rule row for otherId blocks the offer. The row is deleted next, so the
        // following checks test the managed flag alone.
        SQLQueryAPI.executeUpdate("INSERT INTO apm_autoprofiler_rules (rulename, puid, instanceid) VALUES ('jvm', 'p-1', " + otherId + ")", db());
        APMInsightUtil.checkForAgentUpdate(otherId);
        assertNull(APMInsightUtil.getUpgradeStatusFromCache(otherId));
        SQLQueryAPI.executeUpdate("DELETE FROM apm_autoprofiler_rules WHERE instanceid = " + otherId, db());
        // Runs the named query with the managed value first and the id as a string. 0 marks
        // otherId unmanaged, so it is still offered nothing.
        SQLQueryAPI.executeUpdate("update.instances.managed", new Object[]{0, String.valueOf(otherId)}, db());
        APMInsightUtil.checkForAgentUpdate(otherId);
        assertNull(APMInsightUtil.getUpgradeStatusFromCache(otherId));
        // After the rule row is gone and managed is back to 1, otherId gets the same offer as
        // insId.
        SQLQueryAPI.executeUpdate("update.instances.managed", new Object[]{1, String.valueOf(otherId)}, db());
        APMInsightUtil.checkForAgentUpdate(otherId);
        assertEquals(AgentUpgradeStatusCode.UPDATE_AVAILABLE, APMInsightUtil.getUpgradeStatusFromCache(otherId).getAgentUpgradeStatusCode());

        // An unknown id throws nothing and leaves no cache entry.
        APMInsightUtil.checkForAgentUpdate(987654321L);
        assertNull(APMInsightUtil.getUpgradeStatusFromCache(987654321L));
    }

    /** Leak detection is read per instance from its application's map; removing leaks pushes events and shrinks the active list. */
    @Test
    void memoryLeakSettings() throws Exception {
        // The flag is read from the map keyed by the application, under the instance id as a
        // string. otherId has no entry, so it reads null.
        APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", appId), String.valueOf(insId), "true");
        assertEquals("true", APMInsightUtil.isMemoryLeakDetectionEnabled(insId, true));
        assertNull(APMInsightUtil.isMemoryLeakDetectionEnabled(otherId, true));

        String userActions = APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", insId);
        // Values are comma-wrapped id lists. Removing 9 turns ",4,9," into ",4," and drops key "2"
        // entirely, leaving only {1=",4,"}.
        APMInsightCacheAPI.addToMap(userActions, "1", ",4,9,");
        APMInsightCacheAPI.addToMap(userActions, "2", ",9,");
        APMInsightUtil.updateEnabledUserActionList(insId, 9L, 0);
        assertEquals(Map.of("1", ",4,"), APMInsightCacheAPI.getMap(userActions));

        String active = APMInsightCacheAPI.getCacheKeyWithId("MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID", appId);
        APMInsightCacheAPI.addToMap(active, String.valueOf(insId), ",5,15,");
        // Removing leak 5 from ",5,15," leaves ",15," and writes one event to the
        // s247apmleakevents log.
        APMInsightUtil.updateMemoryLeakMeta(appId, insId, new Long[]{5L}, 1000L);
        assertEquals(",15,", APMInsightCacheAPI.getMapValue(active, insId));
        List events = host.getInsightUtil().getAppLogs("s247apmleakevents");
        assertEquals(1, events.size());
        // Without leak ids, the instance's whole entry is removed.
        APMInsightUtil.updateMemoryLeakMeta(appId, insId);
        assertNull(APMInsightCacheAPI.getMapValue(active, insId));
    }

    /** A manual state change marks the application and all its instances, or only the instance given. */
    @Test
    void stateChangeModeOfApplicationsAndInstances() throws Exception {
        // For the application, statechangemode becomes 1, and no instance under it keeps 0.
        APMInsightUtil.updateMonitorStateChangeMode(new Long[]{appId}, true, true);
        assertEquals(1, ((Number) SQLQueryAPI.getFirstValue("SELECT statechangemode FROM apm_applications WHERE applicationid = " + appId, db())).intValue());
        assertEquals(0L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM apm_instances WHERE applicationid = " + appId + " AND statechangemode = 0", db())).longValue());
        // Only otherId is set to 0. insId keeps the 1 from the previous call.
        APMInsightUtil.updateMonitorStateChangeMode(otherId, false, false);
        assertEquals(0, ((Number) SQLQueryAPI.getFirstValue("SELECT statechangemode FROM apm_instances WHERE resourceid = " + otherId, db())).intValue());
        assertEquals(1, ((Number) SQLQueryAPI.getFirstValue("SELECT statechangemode FROM apm_instances WHERE resourceid = " + insId, db())).intValue());
    }

    /** The rename request renames the instances it lists; an id that is no instance is left out. */
    @Test
    void instanceIsRenamedFromARequest() throws Exception {
        // Loads the application info before the rename, so the read after it must show the new
        // name on information that was already loaded.
        APMInsightDBUtil.getApplicationInfo(appId);
        // resids lists the ids to rename, each followed by an id and name pair. 987654321 has no
        // instance, so "ghost" is stored nowhere.
        InsightUtilApi.editDisplayNames(ApmRequests.request("resids", otherId + ",987654321", String.valueOf(otherId), "Bob's node", "987654321", "ghost"));
        assertEquals("Bob's node", APMInsightDBUtil.getApplicationInfo(appId).getInstanceInfoById(otherId).getInstanceName());
        assertEquals(0L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM apm_instances WHERE displayname = 'ghost'", db())).longValue());
    }
}

/*
 * Tests the look-ups of APMInsightDBUtil against one application and one instance created once for
 * the class. Each look-up is checked three ways: it answers from a planted cache entry, it falls
 * back to the database once that entry is removed, and it writes what it read back into the cache.
 * Application info has two cache layers, a per-id JSON object and a per-user map, and a database
 * change shows only after both are cleared. A second test covers ids that do not exist.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class APMInsightDBUtilTest {

    /**
     * Set once in start and shared by both tests, so the tests see the same rows.
     */
    static long appId, insId;

    @BeforeAll
    static void start() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "inventory");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "5.2");
        connect.put("hostname", "inv-1");
        connect.put("port", 9090);
        appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
    }

    /** Look-ups answer from the cache when it holds the entry, else from the database, and keep what they read. */
    @Test
    void lookupsReadTheCacheFirstThenTheDatabase() throws Exception {
        String key = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheKeys.INSID_VS_APPID, insId);
        // A value no database row holds proves that the next look-up came from the cache.
        APMInsightCacheAPI.addToCache(key, "777");
        assertEquals(777L, APMInsightDBUtil.getAppIdForInsId(insId));
        APMInsightCacheAPI.removeFromCache(key);
        assertEquals(appId, APMInsightDBUtil.getAppIdForInsId(insId));
        // The database answer is stored back under the same key as a string.
        assertEquals(String.valueOf(appId), APMInsightCacheAPI.getSimpleValue(key));

        ApplicationInfo info = APMInsightDBUtil.getApplicationInfo(appId);
        assertEquals("inventory", info.getApplicationName());
        assertArrayEquals(new Long[]{insId}, info.getInstanceIds());
        String object = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheKeys.APPLICATION_INFO_OBJECT, appId);
        // The cached JSON carries a different name so that a cache hit can be told apart from a
        // database read.
        APMInsightCacheAPI.addToCache(object, new ApplicationInfo(appId, "cached", "JAVA", info.getInstances()).toJSONString());
        assertEquals("cached", APMInsightDBUtil.getApplicationInfo(appId).getApplicationName());
        APMInsightCacheAPI.removeFromCache(object);
        SQLQueryAPI.executeUpdate("rename.application", new Object[]{"renamed", appId}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // Still "inventory" after the rename, because the per-user APPLICATION_INFO_MAP holds the
        // entry; only removing appId from that map makes the next look-up read "renamed".
        assertEquals("inventory", APMInsightDBUtil.getApplicationInfo(appId).getApplicationName());
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId(APMInsightCacheKeys.APPLICATION_INFO_MAP), appId);
        assertEquals("renamed", APMInsightDBUtil.getApplicationInfo(appId).getApplicationName());

        SQLQueryAPI.executeUpdate("insert.agentconfig", new Object[]{insId, "{\"apdex.threshold\":0.7,\"last.modified.time\":5}", 5L}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // The last-modified time 5 comes from the inserted row, and reading it fills the
        // INSID_VS_CONFIG_INFO map checked next.
        assertEquals(5L, APMInsightDBUtil.getAgentConfigForInstanceId(insId).getLastModifiedTime());
        assertNotNull(APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheKeys.INSID_VS_CONFIG_INFO, insId)));
    }

    /** Ids that do not exist: no application, no transaction, no configuration; the instance look-up fails. */
    @Test
    void unknownIds() {
        assertNull(APMInsightDBUtil.getApplicationInfo(987654321L));
        // Id 0 gives null just as a missing positive id does.
        assertNull(APMInsightDBUtil.getApplicationInfo(0));
        assertEquals(-1L, APMInsightDBUtil.getTransactionIdByName("missing", appId, "HTTP"));
        AgentConfigInfo config = APMInsightDBUtil.getAgentConfigForInstanceId(987654321L);
        assertNull(config);
        // Unlike the other look-ups, an unknown instance makes this one throw rather than return a
        // marker value.
        assertThrows(Exception.class, () -> APMInsightDBUtil.getAppIdForInsId(987654321L));
        assertFalse(APMInsightDBUtil.isInstanceAddedViaAutoProfiler(insId));
        // An instance created through checkAndCreateInstance is not counted as auto-profiled, yet
        // the id -1 is.
        assertTrue(APMInsightDBUtil.isInstanceAddedViaAutoProfiler(-1L));
    }
}

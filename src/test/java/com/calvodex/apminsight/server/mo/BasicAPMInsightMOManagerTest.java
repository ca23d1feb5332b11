/*
 * Tests managing, unmanaging and deleting APM Insight monitors through the request-based API,
 * against one host started on an empty database for the class. Each test creates its own
 * application with distinct names, so the tests do not share monitors. State is checked directly
 * in the database: instance rows, whether a partition table exists, and partition lookups.
 * HostScope opens up the host manager's choice of which ids a request touches, and the licence
 * test sets the evaluation end into the past and then back.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.license.ApmInsightLicenseType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calvodex.apminsight.server.mo.ApmInsightMOCreaterTest.connectInfo;
import static org.junit.jupiter.api.Assertions.*;

class BasicAPMInsightMOManagerTest {

    static ApmInsightHost host;

    @BeforeAll
    static void start() throws Exception {
        host = ApmTestHost.startOnEmptyDatabase();
    }

    /**
     * Lists the instance ids stored for the application by a direct query, bypassing the caches.
     */
    static List instancesOf(long appId) throws Exception {
        return SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("get.instance.byapp", new Object[]{appId}), 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    static boolean tableExists(String table) throws Exception {
        // PostgreSQL's to_regclass gives null for a name with no relation, so a non-null text
        // means the table exists.
        return SQLQueryAPI.getFirstValue("SELECT to_regclass('" + table + "')::text", SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) != null;
    }

    /** One instance of two is unmanaged, managed again and deleted; deleting the application takes the rest and its partitions. */
    @Test
    void instancesAreUnmanagedManagedAndDeletedFromRequests() throws Exception {
        Map<String, Object> first = connectInfo("orders", "JAVA", "6.0", "ord-1", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(first);
        long ins1 = ApmInsightMOCreater.checkAndCreateInstance(appId, first, -1L, false, false);
        long ins2 = ApmInsightMOCreater.checkAndCreateInstance(appId, connectInfo("orders", "JAVA", "6.0", "ord-2", 8080), -1L, false, false);

        // Only ins1 is unmanaged; ins2 stays managed.
        assertTrue(ApmInsightAgentManagerAPI.unManageAgents(ApmRequests.request("resourceId", String.valueOf(ins1))));
        assertTrue(InsightUtilApi.isUnManaged(ins1));
        assertFalse(InsightUtilApi.isUnManaged(ins2));
        assertTrue(ApmInsightAgentManagerAPI.manageAgents(ApmRequests.request("resourceId", String.valueOf(ins1))));
        assertFalse(InsightUtilApi.isUnManaged(ins1));

        ApmInsightAgentManagerAPI.deleteAgents(ApmRequests.request("resourceId", String.valueOf(ins1)));
        assertEquals(List.of(ins2), instancesOf(appId));
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId);
        // Deleting one instance leaves the application's partitions in place.
        assertTrue(tableExists(table));

        ApmInsightAgentManagerAPI.deleteApplications(ApmRequests.request("resourceId", String.valueOf(appId)));
        assertEquals(-1L, ApmInsightAgentManagerAPI.isApplicationExist("orders", "JAVA"));
        assertTrue(instancesOf(appId).isEmpty());
        // Deleting the application drops its partition tables, clears their lookup and removes its
        // info.
        assertFalse(tableExists(table));
        assertNull(DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId));
        assertNull(com.calvodex.apminsight.server.db.APMInsightDBUtil.getApplicationInfo(appId));
    }

    /** Unmanaging the last managed instance takes its application along; managing one instance always does. */
    @Test
    void scopeOfAnInstanceRequest() throws Exception {
        Map<String, Object> first = connectInfo("stock", "JAVA", "6.0", "st-1", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(first);
        long ins1 = ApmInsightMOCreater.checkAndCreateInstance(appId, first, -1L, false, false);
        long ins2 = ApmInsightMOCreater.checkAndCreateInstance(appId, connectInfo("stock", "JAVA", "6.0", "st-2", 8080), -1L, false, false);
        HostScope manager = new HostScope();
        // ins2 is still managed, so unmanaging ins1 touches only ins1.
        assertArrayEquals(new Long[]{ins1}, manager.ids(ins1, ResponseCode.UNMANAGE_AGENT));
        // Managing an instance also lists its application, whatever state that application is in.
        assertArrayEquals(new Long[]{ins1, appId}, manager.ids(ins1, ResponseCode.MANAGE_AGENT));
        assertArrayEquals(new Long[]{ins1}, manager.ids(ins1, ResponseCode.DELETE_AGENT));
        ApmInsightAgentManagerAPI.unManageAgents(ApmRequests.request("resourceId", String.valueOf(ins2)));
        // Once ins2 is unmanaged, ins1 is the last managed instance, so unmanaging it also lists
        // the application.
        assertArrayEquals(new Long[]{ins1, appId}, manager.ids(ins1, ResponseCode.UNMANAGE_AGENT));
        // With isApplication set, the application comes first, followed by its instances in
        // creation order.
        assertArrayEquals(new Long[]{appId, ins1, ins2}, manager.ids(appId, null));
    }

    /** The request scope as the host's manager reads it. */
    static class HostScope extends com.calvodex.apminsight.host.HostMOManager {
        /**
         * A null operation marks the request as concerning an application and then uses
         * MANAGE_AGENT.
         */
        Long[] ids(long resourceId, ResponseCode operation) throws Exception {
            javax.servlet.http.HttpServletRequest request = ApmRequests.request("resourceId", String.valueOf(resourceId));
            if (operation == null) {
                request.setAttribute("isApplication", true);
                operation = ResponseCode.MANAGE_AGENT;
            }
            return getIdsToProcess(request, operation);
        }
    }

    /** Data pushed after the evaluation has ended is refused as expired, and the expired instance is deleted with its application. */
    @Test
    void expiredLicenceDeletesTheMonitors() throws Exception {
        Map<String, Object> connect = connectInfo("legacy", "JAVA", "6.0", "leg-1", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        // An evaluation that ended 31 days ago makes any data push count as expired.
        ApmInsightLicenseType.JAVA.setEvaluationEndTime(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        try {
            // An empty metric batch is enough, since the licence check decides the answer.
            assertEquals(ResponseCode.LICENSE_EXPIRED, host.receiveData(ApmRequests.request(new HashMap<>(), "[]"), "metric", appId, insId, "JAVA"));
        } finally {
            // Runs even if the assertion fails, so the past end time does not carry into other
            // tests.
            ApmInsightLicenseType.JAVA.setEvaluationEndTime(System.currentTimeMillis());
        }
        assertEquals(-1L, ApmInsightAgentManagerAPI.isApplicationExist("legacy", "JAVA"));
        assertTrue(instancesOf(appId).isEmpty());
    }

    /** An id that is no APM Insight monitor is returned as given and nothing is deleted. */
    @Test
    void unknownIdChangesNothing() throws Exception {
        Long[] unknown = {987654321L};
        // assertSame checks that the very array passed in is returned when the id is no APM
        // Insight monitor.
        assertSame(unknown, BasicAPMInsightMOManager.updateApmInsightMOState(unknown, ResponseCode.DELETE_AGENT));
        assertArrayEquals(unknown, ApmInsightMODeletor.deleteMonitors(unknown));
        // Unlike the lower-level calls, the request API throws for an unknown id.
        assertThrows(Exception.class, () -> ApmInsightAgentManagerAPI.unManageAgents(ApmRequests.request("resourceId", "987654321")));
    }
}

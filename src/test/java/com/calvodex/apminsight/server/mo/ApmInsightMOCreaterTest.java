package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ApmInsightMOCreaterTest {

    static ApmInsightHost host;

    @BeforeAll
    static void start() throws Exception {
        host = ApmTestHost.startOnEmptyDatabase();
    }

    static Map<String, Object> connectInfo(String application, String type, String version, String hostname, int port) {
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", application);
        connect.put("application.type", type);
        connect.put("agent.version", version);
        connect.put("hostname", hostname);
        connect.put("port", port);
        return connect;
    }

    /** The host turns the agent away; behind the licence the application and instance are made once, with their partitions. */
    @Test
    void applicationAndInstanceAreCreatedBehindTheLicence() throws Exception {
        Map<String, Object> connect = connectInfo("shop", "JAVA", "6.0", "app-1", 8080);
        connect.put("cloud.instance.id", "i-0abc");
        connect.put("server.monitor.key", "srv-key-1");
        assertEquals("LICENSE_INSTANCES_EXCEEDED", host.connect(ApmRequests.request(new HashMap<>(), JSONValue.toJSONString(connect))).get("response"));
        assertEquals(-1L, ApmInsightAgentManagerAPI.isApplicationExist("shop", "JAVA"));

        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        assertEquals(appId, ApmInsightMOCreater.checkAndCreateApplication(connect));
        assertEquals(insId, ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false));
        for (APMDataTableType type : APMDataTableType.values()) {
            for (DataType dataType : type.getSupportedDataTypes()) {
                assertNotNull(DefaultPartitionHandler.getCurrentPartitionTable(type, dataType, appId), type.name());
            }
        }
        // the instance is mapped to the server monitor of its key, not to its cloud id
        assertEquals("srv-key-1", host.getInsightUtil().getMappedServerMonitorKey(insId));
    }

    /** PHP agents below 4 with an all-digit application name are skipped; from 4 on they are created. */
    @Test
    void oldPhpAgentWithNumericNameIsSkipped() throws Exception {
        Map<String, Object> connect = connectInfo("2024", "PHP", "3.2", "php-1", 80);
        assertEquals(-1L, ApmInsightMOCreater.checkAndCreateApplication(connect));
        assertEquals(-1L, ApmInsightAgentManagerAPI.isApplicationExist("2024", "PHP"));
        connect.put("agent.version", "4.1");
        assertTrue(ApmInsightMOCreater.checkAndCreateApplication(connect) > 0);
    }

    /** The cache counter refuses a second creation of a name in progress; the refused caller undoes its own count. */
    @Test
    void creationInProgressIsRefused() {
        String key = APMInsightCacheAPI.getCacheKeyWithUserId(APMInsightCacheKeys.APMINSIGHT_APP_CREATION);
        assertEquals(APMInsightCacheKeys.APMINSIGHT_APP_CREATION + "_1", key);
        APMInsightCacheAPI.incrAndGetValueInMap(key, "billing", 1L);
        assertThrows(RuntimeException.class, () -> ApmInsightMOCreater.checkAndCreateApplication(connectInfo("billing", "JAVA", "6.0", "b-1", 80)));
        assertEquals("1", APMInsightCacheAPI.getMapValue(key, "billing"));
        assertEquals(-1L, ApmInsightAgentManagerAPI.isApplicationExist("billing", "JAVA"));
    }

    /** A new transaction goes into its type's name-to-id and id-to-object maps, which the metric processor reads first. */
    @Test
    void transactionsAreCachedByType() throws Exception {
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo("cart", "JAVA", "6.0", "c-1", 80));
        long web = ApmInsightMOCreater.checkAndCreateTransaction(appId, "api/cart", "HTTP", false);
        long background = ApmInsightMOCreater.checkAndCreateTransaction(appId, "nightly", "BGT", false);
        String webNames = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheKeys.TRANSACTION_INFO_MAP_NAME_VS_ID, appId);
        assertEquals(String.valueOf(web), APMInsightCacheAPI.getMapValue(webNames, "api/cart"));
        assertNull(APMInsightCacheAPI.getMapValue(webNames, "nightly"));
        assertEquals(String.valueOf(background), APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheKeys.BG_TRANSACTION_INFO_MAP_NAME_VS_ID, appId), "nightly"));
        assertEquals("api/cart", APMInsightDBUtil.getTxnInfoById(web, appId).getTransactionName());
        assertEquals(web, ApmInsightMOCreater.checkAndCreateTransaction(appId, "api/cart", "HTTP", false));
        // names are cut to 149 characters, so two long names differing only after that share one transaction
        String name = "x".repeat(149);
        assertEquals(ApmInsightMOCreater.checkAndCreateTransaction(appId, name + "a" + "b", "HTTP", false),
                ApmInsightMOCreater.checkAndCreateTransaction(appId, name + "a" + "c", "HTTP", false));
    }

    /** The licence refuses, so no host is created, new or known. */
    @Test
    void hostCreationIsRefusedByTheLicence() throws Exception {
        assertNull(ApmInsightMOCreater.checkAndCreateHost("build-01", -1L, false));
        assertNull(ApmInsightMOCreater.checkAndCreateHost("build-01", 5L, false));
    }

    /** A request attribute and a source added later get new ids from the host, by which the deletor takes them off the attributes that traces get. */
    @Test
    void requestAttributesAreKeptAndDeletedByTheirIds() {
        APMRequestAttribute tenant = APMRequestAttribute.fromJSON("{\"name\":\"Tenant\",\"data_type\":1,\"es_field\":\"tenant\",\"criteria\":\"[]\",\"condition\":\"AND\",\"is_sensitve\":false,\"data_sources\":[]}");
        tenant.setUserId(1L);
        assertTrue(ApmInsightMOCreater.createRequestAttribute(tenant, "[]"));
        APMRequestAttributeSource header = APMRequestAttributeSource.fromJSON((JSONObject) JSONValue.parse("{\"request_attribute_id\":" + tenant.getRequestAttributeId()
                + ",\"source_type\":3,\"parameter_name\":\"x-tenant\",\"priority\":1,\"processing\":[]}"));
        ApmInsightMOCreater.createRequestAttributeSource(header);
        assertEquals(List.of(tenant), host.getInsightUtil().getRequestAttributesForApplication(1L, 1L));
        assertEquals(List.of(header), tenant.getSources());

        ApmInsightMODeletor.deleteRequestAttributeSource(header.getSourceId());
        assertTrue(tenant.getSources().isEmpty());
        ApmInsightMODeletor.deleteRequestAttribute(tenant.getRequestAttributeId());
        assertTrue(host.getInsightUtil().getRequestAttributesForApplication(1L, 1L).isEmpty());
    }
}

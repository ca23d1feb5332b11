package com.calvodex.logs.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.stubs.DataLakeClientUtilStandIn;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataLakeCommonUtilTest {

    private static InsightUtil.COLLECTORNAME collector;
    private static long userId;

    @BeforeAll
    static void init() {
        // the host's InsightUtil, answering only what the gates ask: collector and current user
        InsightUtil insightUtil = (InsightUtil) Proxy.newProxyInstance(InsightUtil.class.getClassLoader(), new Class<?>[] {InsightUtil.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getCollectorName" -> collector;
                    case "getActualUserId" -> userId;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        InsightUtilApi.init(insightUtil, null);
        Properties settings = System.getProperties();
        settings.setProperty("INTERNAL_DATA_LAKE_BETA_USERS", "41,42");
        settings.setProperty("COMPONENT_DATA_LAKE_ENABLED_USERS", "42");
        settings.setProperty("DATA_CENTER_LOCATION", "EU");
        DataLakeClientUtilService.init(new DataLakeClientUtilStandIn(settings));
    }

    @Test
    void gatesFollowTheUserListsOnTheSite24x7Collector() {
        collector = InsightUtil.COLLECTORNAME.SITE24X7;
        userId = 42;
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertTrue(util.isDataLakeBetaUser());
        assertTrue(util.isComponentDataLakeEnabled());
        assertEquals("EU", util.getDataCenterLocation());

        userId = 41;
        assertTrue(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        userId = 7;
        assertFalse(util.isDataLakeBetaUser());
    }

    @Test
    void otherCollectorsAreNeverGated() {
        collector = InsightUtil.COLLECTORNAME.APM;
        userId = 42;
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertFalse(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        assertEquals("", util.getDataCenterLocation());
    }
}

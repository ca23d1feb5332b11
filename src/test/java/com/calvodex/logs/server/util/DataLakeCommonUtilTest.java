/*
 * Checks how DataLakeCommonUtil gates data lake features by user id and by collector. init wires
 * InsightUtilApi to a HostInsightUtil and gives DataLakeClientUtilService a
 * DataLakeClientUtilStandIn built on the system properties, which hold the two user-id lists and
 * the data center location. Each test then chooses the collector through the
 * "apminsight.collector" property and the current user through initializeThreadLocals before
 * asking the gates.
 */
package com.calvodex.logs.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.host.HostInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.stubs.DataLakeClientUtilStandIn;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataLakeCommonUtilTest {

    /**
     * Shared by both tests; initializeThreadLocals on it sets the current user id that the gates
     * read.
     */
    private static final HostInsightUtil host = new HostInsightUtil(new File("target"), null);

    @BeforeAll
    static void init() {
        // the host's InsightUtil: the gates ask it for the collector (its setting) and the current user
        InsightUtilApi.init(host, null);
        // The live system properties object, so the lists set here are what the util service
        // reads, in the same place where the tests set the collector.
        Properties settings = System.getProperties();
        // User 41 is a beta user only, while 42 is both a beta user and component-enabled; any
        // other id, such as 7, is neither.
        settings.setProperty("INTERNAL_DATA_LAKE_BETA_USERS", "41,42");
        settings.setProperty("COMPONENT_DATA_LAKE_ENABLED_USERS", "42");
        settings.setProperty("DATA_CENTER_LOCATION", "EU");
        DataLakeClientUtilService.init(new DataLakeClientUtilStandIn(settings));
    }

    @AfterAll
    static void clear() {
        // Clears only the collector setting, so later tests in the same JVM do not inherit the
        // value set in the first test.
        System.clearProperty("apminsight.collector");
    }

    @Test
    void gatesFollowTheUserListsOnTheSite24x7Collector() {
        System.setProperty("apminsight.collector", InsightUtil.COLLECTORNAME.SITE24X7.name());
        host.initializeThreadLocals("42");
        // One instance serves several users in turn, so the gates read the thread-local user at
        // each call rather than at construction.
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertTrue(util.isDataLakeBetaUser());
        assertTrue(util.isComponentDataLakeEnabled());
        assertEquals("EU", util.getDataCenterLocation());

        host.initializeThreadLocals("41");
        assertTrue(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        host.initializeThreadLocals("7");
        assertFalse(util.isDataLakeBetaUser());
    }

    @Test
    void otherCollectorsAreNeverGated() {
        System.clearProperty("apminsight.collector");   // unset: the APM collector
        host.initializeThreadLocals("42");
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertFalse(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        // Away from the gated collector the location is an empty string even though "EU" is
        // configured.
        assertEquals("", util.getDataCenterLocation());
    }
}

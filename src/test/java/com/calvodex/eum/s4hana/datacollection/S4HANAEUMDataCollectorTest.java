package com.calvodex.eum.s4hana.datacollection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.rdbms.S4HanaSoapStandIn;

class S4HANAEUMDataCollectorTest {

    static S4HanaSoapStandIn s4;
    static S4HanaSoapStandIn ecc;
    static int s4Port;
    static int eccPort;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startHosts() throws Exception {
        s4Port = freePort();
        s4 = S4HanaSoapStandIn.start(s4Port, "MONUSER", "Init1234", false);
        eccPort = freePort();
        // Only the final flag differs from the first start, and it makes this host answer as ECC.
        ecc = S4HanaSoapStandIn.start(eccPort, "MONUSER", "Init1234", true);
    }

    @AfterAll
    static void stopHosts() {
        s4.stop();
        ecc.stop();
    }

    static Properties config(int port, String password, Properties components) {
        Properties p = new Properties();
        p.put("mt", "S4HANA");
        p.put("mid", "1003");
        p.put("resourceid", "1003");
        p.put("host", "localhost");
        p.put("port", String.valueOf(port));
        p.put("client", "100");
        p.put("username", "MONUSER");
        p.put("password", password);
        p.put("SSL", "false");
        p.put("timeout", "5000");
        // DCComponents is a nested Properties object, not a string, and its switches are stored as
        // Boolean values.
        p.put("DCComponents", components);
        return p;
    }

    static String run(Properties config) {
        HashMap result = ObjectHolder.getDCInstance("S4HANA").startDatacollection(config);
        // Whitespace between tags is removed so that assertions can match adjacent elements; for
        // example "<Value>A</Value>\n  <Value>B</Value>" becomes
        // "<Value>A</Value><Value>B</Value>".
        return ((String) result.get("xmlResponse")).replaceAll(">\\s+<", "><");
    }

    @Test
    void collectsCcmsCountersAndTables() {
        String xml = run(config(s4Port, "Init1234", new Properties()));
        assertTrue(xml.contains("script_availability=\"0\""), xml);
        assertTrue(xml.contains("SystemId=\"S4H\""), xml);
        assertTrue(xml.contains("SystemType=\"SAP S/4HANA\""), xml);
        // CCMS counters measured on the host: this session, its two background work processes, one busy with a long job
        assertTrue(xml.contains("UsersLoggedIn=\"1\""), xml);
        assertTrue(xml.contains("NumberOfWpBTC=\"2\""), xml);
        assertTrue(xml.contains("RunningBgWP=\"1\"") || xml.contains("RunningBgWP=\"2\""), xml);
        assertTrue(xml.contains("<Value>MONUSER</Value><Value>E</Value><Value>TBTCO</Value><Value>100Z_INVENTORY_RECALC"), xml);
        assertTrue(xml.contains("<Value>AbortedJobs</Value><Value>Critical</Value><Value>Job Z_MATERIAL_IMPORT"), xml);
        assertTrue(xml.contains("<Value>Z_MATERIAL_IMPORT</Value><Value>Aborted</Value>"), xml);
        assertTrue(xml.contains("<Row><Value>CSA_ORDER_4711</Value><Value>Outbound</Value><Value>CRM_PROD</Value><Value>SYSFAIL</Value>"), xml);
        assertTrue(xml.contains("<Value>000000381001</Value><Value>Dialog work item</Value><Value>Ready</Value>"), xml);
    }

    @Test
    void wrongPasswordIsReportedDown() {
        String xml = run(config(s4Port, "wrong", new Properties()));
        assertTrue(xml.contains("script_availability=\"1\""), xml);
        assertTrue(xml.contains("custom_dc_error_message=\"am.s4hana.error.authenticationFailed\""), xml);
    }

    @Test
    void eccSystemIsRefused() {
        String xml = run(config(eccPort, "Init1234", new Properties()));
        assertTrue(xml.contains("custom_dc_error_message=\"am.s4hana.error.notS4Hana\""), xml);
        // No tableName attribute in the report means that no table was collected after the
        // refusal.
        assertFalse(xml.contains("tableName="), xml);
    }

    @Test
    void componentsSwitchedOffAreNotCollected() {
        Properties components = new Properties();
        // Boolean.FALSE switches these two tables off, while WorkProcesses, which is not listed,
        // is still collected.
        components.put("LockEntries", Boolean.FALSE);
        components.put("BackgroundJobs", Boolean.FALSE);
        String xml = run(config(s4Port, "Init1234", components));
        assertTrue(xml.contains("script_availability=\"0\""), xml);
        assertFalse(xml.contains("tableName=\"LockEntries\""), xml);
        assertFalse(xml.contains("tableName=\"BackgroundJobs\""), xml);
        assertTrue(xml.contains("tableName=\"WorkProcesses\""), xml);
    }
}

/*
 * Checks the "IBMACE" node monitor and the "IBMACEServer" integration server monitor against an
 * AppServerHttpStandIn server in its "ace" profile, which accepts only aceadmin/acepass. config
 * fills the common connection properties and stores the monitor type under "mt"; run looks the
 * collector up by that same entry and wraps the result map in DCReport, whose attr reads scalar
 * attributes and whose table returns rows as maps. Node tests choose how child servers are handled
 * with AddContainers. Server tests link to the node by setting PARENTRESID to the node's
 * resourceid "8001" and name the server through displayname.
 */
package com.calvodex.ibmace.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.appservers.AppServerHttpStandIn;
import com.calvodex.eum.stubs.appservers.DCReport;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IBM ACE node and integration server monitors against the node's admin REST stand-in (aceadmin/acepass). */
class IBMACEEUMDataCollectorTest {

    static AppServerHttpStandIn node;

    @BeforeAll
    static void start() throws Exception {
        // Started once on port 0 for all tests; getPort supplies the port actually used to every
        // config.
        node = new AppServerHttpStandIn("ace", 0, "aceadmin", "acepass").start();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    static Properties config(String mt, String password) {
        Properties p = new Properties();
        p.put("mt", mt);
        // The node's resource id; server tests repeat this value as PARENTRESID.
        p.put("resourceid", "8001");
        p.put("HostName", "127.0.0.1");
        p.put("Port", String.valueOf(node.getPort()));
        p.put("UserName", "aceadmin");
        p.put("Password", password);
        p.put("IsSSLEnabled", "false");
        // Event collection is switched on with a limit of 20 entries, which is what fills the
        // EventLog table checked in the first test.
        p.put("EventLog", "true");
        p.put("eventLimit", "20");
        return p;
    }

    static DCReport run(Properties p) throws Exception {
        // The collector is chosen by the "mt" entry of the same properties, so a config without
        // "mt" gives no monitor type to look up.
        return new DCReport(ObjectHolder.getDCInstance(p.getProperty("mt")).startDatacollection(p));
    }

    @Test
    void nodeReportsServersAsChildResourcesAndSummaries() throws Exception {
        Properties p = config("IBMACE", "acepass");
        p.put("AddContainers", "2");
        DCReport r = run(p);
        assertEquals("0", r.attr("script_availability"));
        assertEquals("EUMNODE", r.attr("NodeName"));
        // The reported connector port echoes the port the test connected to.
        assertEquals(String.valueOf(node.getPort()), r.attr("HTTPConnectorPort"));
        assertEquals("1", r.attr("TotalNumberOfServersStarted"));
        assertEquals("2", r.attr("TotalApplications"));
        List<Map<String, String>> servers = r.table("IBMAppConnectEnterpriseServers");
        assertEquals("Running", servers.get(0).get("@Argument-ServerStatus"));
        // With AddContainers "2" each server row is marked for monitoring; with "1" in the next
        // test the same column is "false".
        assertEquals("true", servers.get(0).get("Monitor VMS"));
        assertEquals("BIP2155I", r.table("EventLog").get(0).get("EventId"));
    }

    @Test
    void childResourceModesAndDiscoveryFilter() throws Exception {
        // "0": counted only; a filter keeps the matching servers; a bad filter fails the check
        Properties p = config("IBMACE", "acepass");
        // Mode "0" still counts both servers in TotalNumberOfServers but leaves the server table
        // empty.
        p.put("AddContainers", "0");
        DCReport r = run(p);
        assertEquals("2", r.attr("TotalNumberOfServers"));
        assertTrue(r.table("IBMAppConnectEnterpriseServers").isEmpty());

        p.put("AddContainers", "1");
        // The filter matches on the INTEGRATIONSERVER_STATUS field, so of the two servers only
        // "default", which is Running, stays in the table.
        p.put("DiscoveryFilterRegex", "INTEGRATIONSERVER_STATUS=Running");
        r = run(p);
        assertEquals(List.of("default"), r.table("IBMAppConnectEnterpriseServers").stream().map(s -> s.get("Resource Name")).toList());
        assertEquals("false", r.table("IBMAppConnectEnterpriseServers").get(0).get("Monitor VMS"));

        // The properties keep AddContainers "1"; a filter that matches nothing reports
        // custom_dc_error_code "error" instead of an empty table.
        p.put("DiscoveryFilterRegex", "SERVER=x");
        assertEquals("error", run(p).attr("custom_dc_error_code"));
    }

    @Test
    void integrationServerReportsItsDeployablesFlowsAndJvm() throws Exception {
        Properties p = config("IBMACEServer", "acepass");
        // Links this integration server to the node created by config's resourceid, and
        // displayname selects the server "default".
        p.put("PARENTRESID", "8001");
        p.put("displayname", "default");
        DCReport r = run(p);
        assertEquals("Running", r.attr("ServerStatus"));
        assertEquals("Allowed", r.attr("AllowBARRegeneration"));
        assertTrue(Integer.parseInt(r.attr("JvmMaxHeapSize")) > 0);
        // Compares lists, so the applications must come back in this order.
        assertEquals(List.of("OrderApp", "BillingApp"), r.table("ApplicationDetails").stream().map(a -> a.get("ApplicationName")).toList());
        assertEquals("3", r.table("PolicyDetails").get(0).get("PolicyDaysSinceLastDeployed"));
        assertEquals("Running", r.table("RestMessageFlowDetails").get(0).get("MessageFlowStatus"));
        assertEquals(1, r.table("MessageFlowsServices").size());
        // every message flow of an application is reported, not only its last one
        assertEquals(Set.of("OrderAppFlow", "OrderAppRetryFlow", "BillingAppFlow"),
                r.table("AppMessageFlowDetails").stream().map(f -> f.get("AppMessageFlowName")).collect(Collectors.toSet()));
    }

    @Test
    void wrongPasswordForNodeAndServer() throws Exception {
        Properties p = config("IBMACE", "wrong");
        p.put("AddContainers", "2");
        // The node and the server monitors report different message keys on a failed login, and
        // the server monitor also sets ServerStatus to "Exited".
        assertEquals("am.webclient.ibmace.errormsg", run(p).attr("custom_dc_error_message"));
        p = config("IBMACEServer", "wrong");
        p.put("PARENTRESID", "8001");
        p.put("displayname", "default");
        DCReport r = run(p);
        assertEquals("am.webclient.ibmace.server.errormsg", r.attr("custom_dc_error_message"));
        assertEquals("Exited", r.attr("ServerStatus"));
    }
}

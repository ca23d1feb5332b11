/*
 * Runs the Tomcat collector against a live Tomcat with the manager application on localhost:8080.
 * If nothing listens there, the class is skipped, or it fails when the CI environment variable is
 * set. Most tests build the property set with config, make a first agent run through
 * DCReport.agentRun with COMPONENTS, and read the report as header-keyed row maps. Two tests call
 * TomcatEUMDataCollector directly: one for its authentication check and one for its connection
 * details.
 */
package com.calvodex.eum.tomcat.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.appservers.DCReport;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Debian tomcat10 that .ci/run starts on localhost:8080, with the manager
 * application, users eummanager and eumprobe (password eumsecret, roles manager-jmx, manager-status;
 * eumprobe takes the wrong passwords, since the manager locks a user out after five) and the web application
 * /eumdb holding the data source jdbc/eumdb.
 */
class TomcatEUMDataCollectorTest {

    /**
     * These are the component names sent with both agentRun tests; each name matches a table that
     * the run test reads back.
     */
    static final String[] COMPONENTS = {"MEMORYPOOL", "WEBAPP", "SERVLET", "GLOBALREQUESTPROCESSOR", "JDBC", "THREAD", "STUCKTHREADS", "GCINFO"};

    @BeforeAll
    static void tomcatRunning() {
        // This runs before any test; requireService opens a socket to the port and either fails or
        // aborts the class when the connection is refused.
        DCReport.requireService("tomcat10", 8080);
    }

    static Properties config(String version, String password) {
        // The two-argument form defaults the user to eummanager, and the wrong-password test
        // passes eumprobe explicitly.
        return config(version, "eummanager", password);
    }

    static Properties config(String version, String user, String password) {
        Properties p = new Properties();
        p.put("mt", "Tomcat");
        p.put("resourceid", "701");
        p.put("host", "localhost");
        p.put("port", "8080");
        // The version picks how the collector reaches the server; agentVersionsNeedTheAgentServlet
        // shows that 4 fails without the agent servlet while 7 passes.
        p.put("version", version);
        p.put("tomcatmanagerurl", "/manager");
        p.put("sslenabled", "false");
        p.put("username", user);
        p.put("password", password);
        return p;
    }

    @Test
    void collectsServerJvmWebAppsAndConnectors() throws Exception {
        DCReport r = DCReport.agentRun(config("10", "eumsecret"), COMPONENTS);
        // A successful run has no custom_dc_error_code attribute at all, so hasAttribute rather
        // than an empty value is checked.
        assertFalse(r.root.hasAttribute("custom_dc_error_code"), r.root.getAttributes().toString());
        assertTrue(r.attr("Tomcat_Version").startsWith("Apache Tomcat/10"), r.attr("Tomcat_Version"));
        assertTrue(Long.parseLong(r.attr("Used_Bytes")) > 0);
        assertTrue(Integer.parseInt(r.attr("ThreadCount")) > 0);
        assertTrue(r.table("MemoryUsage").size() > 1);
        // a pool without a maximum (Metaspace, max -1) has its free bytes taken against committed, never negative
        assertTrue(r.table("MemoryUsage").stream().anyMatch(m -> "-1".equals(m.get("MaximumBytes"))), r.rows("MemoryUsage").toString());
        assertTrue(r.table("MemoryUsage").stream().allMatch(m -> Long.parseLong(m.get("BytesFree")) >= 0), r.rows("MemoryUsage").toString());
        assertTrue(r.table("Thread").stream().anyMatch(t -> t.get("Name").startsWith("http-nio-8080")));
        List<Map<String, String>> apps = r.table("WEBAPP");
        assertTrue(apps.stream().anyMatch(a -> "/manager".equals(a.get("Context")) && "STARTED".equals(a.get("Status"))), apps.toString());
        assertTrue(r.table("Servlet").stream().anyMatch(s -> "/manager".equals(s.get("Context"))));
        assertTrue(r.table("WEB").stream().anyMatch(w -> w.get("Name").startsWith("http-nio-8080") && Long.parseLong(w.get("RequestCount")) > 0));
        assertFalse(r.table("GCINFO").isEmpty());
        // The JDBC Name joins the resource name and the context path with an underscore:
        // jdbc/eumdb on /eumdb gives jdbc/eumdb_/eumdb.
        assertEquals("jdbc/eumdb_/eumdb", r.table("JDBC").get(0).get("Name"));
    }

    @Test
    void wrongManagerPasswordFailsAuthentication() throws Exception {
        DCReport r = DCReport.agentRun(config("10", "eumprobe", "wrong"), COMPONENTS);
        // A failed login still returns a report, with custom_dc_error_code "error" and a message
        // key instead of data tables.
        assertEquals("error", r.attr("custom_dc_error_code"));
        assertEquals("am.webclient.discovery.tomcat.checkauthentication.text", r.attr("custom_dc_error_message"));
    }

    @Test
    void agentVersionsNeedTheAgentServlet() {
        // versions 3 and 4 read the agent servlet, which this Tomcat does not have
        Properties auth = new TomcatEUMDataCollector().CheckAuthentication(config("4", "eumsecret"));
        assertEquals("failed", auth.get("authentication"));
        assertEquals("am.webclient.discovery.tomcat.deploytheagent.text", auth.get("error"));
        assertEquals("passed", new TomcatEUMDataCollector().CheckAuthentication(config("7", "eumsecret")).get("authentication"));
    }

    @Test
    void connectionDetailsListTheDataSourceUrls() {
        // The result nests by section and then by resource type, as in CONNECTION_DETAILS, then
        // JDBC, then a list of row maps, and the first JDBC row is read.
        Map<String, Map<String, List<Map<String, String>>>> details = new TomcatEUMDataCollector().getConnectionDetails(config("10", "eumsecret"));
        Map<String, String> jdbc = details.get("CONNECTION_DETAILS").get("JDBC").get(0);
        assertEquals("postgresql", jdbc.get("DB_TYPE"));
        assertEquals("localhost", jdbc.get("destinationIp"));
        assertEquals("5432", jdbc.get("destinationPort"));
        assertEquals("eumdb", jdbc.get("DATABASE"));
        // sourcePort is the Tomcat port from the config, while the type, host, port and database
        // fields describe the data source URL, here postgresql on localhost:5432 with database
        // eumdb.
        assertEquals("8080", jdbc.get("sourcePort"));
    }
}

/*
 * Runs the WebSphere collector through a full agent run against a local admin connector server
 * that accepts wasadmin/waspass in BASE mode. A good login must produce the node and server names,
 * memory and transaction counters, and the PMI module tables. A wrong password and a port with no
 * listener must each give their own error message. Every run uses its own resource id.
 */
package com.calvodex.eum.websphere.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.appservers.DCReport;
import com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WebSphere monitor against the admin connector stand-in of a base server (user wasadmin/waspass). */
class WebSphereDataCollectorTest {

    static int port;
    static WebSphereAdminStandIn was;

    @BeforeAll
    static void start() throws Exception {
        // The port freed here is the one the local server then binds.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        was = new WebSphereAdminStandIn(port, "wasadmin", "waspass");
    }

    @AfterAll
    static void stop() throws Exception {
        was.stop();
    }

    static Properties config(int port, String password, String resourceId) {
        Properties p = new Properties();
        p.put("mt", "WebSphere");
        p.put("resourceid", resourceId);
        p.put("host", "127.0.0.1");
        p.put("port", String.valueOf(port));
        p.put("username", "wasadmin");
        p.put("password", password);
        p.put("mode", "BASE");
        return p;
    }

    static DCReport run(Properties p) throws Exception {
        // Every run requests the SERVLET, JCA and JCAPOOL components along with the base report.
        return DCReport.agentRun(p, "SERVLET", "JCA", "JCAPOOL");
    }

    @Test
    void collectsPmiModulesOfTheBaseServer() throws Exception {
        DCReport r = run(config(port, "waspass", "6001"));
        // Availability 0 marks a successful run in these reports, while the refused port below
        // gives 1.
        assertEquals("0", r.attr("script_availability"), r.root.getAttributes().toString());
        assertEquals(WebSphereAdminStandIn.NODE, r.attr("NodeName"));
        assertEquals(WebSphereAdminStandIn.SERVER, r.attr("ServerName"));
        assertTrue(Long.parseLong(r.attr("UsedMemory")) > 0);
        assertTrue(Long.parseLong(r.attr("GlobalTransCommitted")) > 0);
        Map<String, String> bean = r.table("beanModule").get(0);
        assertEquals("HelloBean", bean.get("BeanName"));
        assertEquals("am.webclient.websphere.ejb.stateless", bean.get("BeanType"));
        // Only queue rows with a non-empty QueueDepth are considered, and the first of them must
        // be EUMQueue.
        assertEquals("EUMQueue", r.table("jmsModule").stream().filter(q -> q.containsKey("QueueDepth") && !q.get("QueueDepth").isEmpty()).findFirst().orElseThrow().get("name"));
        assertEquals("jdbc/eumds", r.table("connectionPoolModule").get(0).get("PoolName"));
        // create count of the data source itself, not of its JDBC provider
        assertEquals("1", r.table("connectionPoolModule").get(0).get("NumCreates"), r.table("connectionPoolModule").toString());
        // Two thread pool rows are expected.
        assertEquals(2, r.table("threadPoolModule").size());
        assertEquals("HelloServlet", r.table("servletMetrics").get(0).get("Name"));
        assertEquals("eum.war", r.table("servletSessionsModule").get(0).get("WarName"));
        assertEquals("jms/eumcf", r.table("jcaPoolMetrics").get(0).get("Name"));
        // the collector raised the instrumentation level of what it reads
        assertTrue(was.getLevels().containsKey("threadPoolModule"));
    }

    @Test
    void wrongPasswordAndRefusedPort() throws Exception {
        // The wrong password must surface as the authentication failure message in the report
        // rather than as an exception.
        DCReport r = run(config(port, "wrong", "6002"));
        assertEquals("am.webclient.websphere.auth.failure.text", r.attr("custom_dc_error_message"));
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        // Nothing listens on the freed port, so the server is reported as down, with availability
        // 1 and its own message.
        r = run(config(free, "waspass", "6003"));
        assertEquals("1", r.attr("script_availability"));
        assertEquals("am.webclient.websphere.down", r.attr("custom_dc_error_message"));
    }
}

/*
 * Runs the JBoss7 collector through DCReport.agentRun against an AppServerHttpStandIn that serves
 * the jboss profile with basic authentication on a free port. Before any test, start sends three
 * authenticated GETs to /app/hello so that the request, session and invocation counters are
 * nonzero; several assertions expect exactly 3. Results are read as root attributes with attr and
 * as rows keyed by column name with table. The password test also calls CheckAuthentication
 * directly, since that call tells a refused login apart.
 */
package com.calvodex.eum.jboss.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.appservers.AppServerHttpStandIn;
import com.calvodex.eum.stubs.appservers.DCReport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the WildFly management stand-in (user admin/secret) serving app.war at /app/hello. */
class JBoss7EUMDataCollectorTest {

    static AppServerHttpStandIn wildfly;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back.
        wildfly = new AppServerHttpStandIn("jboss", 0, "admin", "secret").start();
        // The header carries the same user and password the server was started with.
        HttpRequest hello = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + wildfly.getPort() + "/app/hello"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes())).build();
        // Three requests line up with the Commited, Created and InvocationTotalCount values of 3
        // asserted below. RequestCount is only bounded from below.
        for (int i = 0; i < 3; i++) {
            HttpClient.newHttpClient().send(hello, HttpResponse.BodyHandlers.discarding());
        }
    }

    @AfterAll
    static void stop() {
        wildfly.stop();
    }

    static Properties config(String password, String launchType) {
        Properties p = new Properties();
        p.put("mt", "JBoss7");
        p.put("host", "127.0.0.1");
        p.put("port", String.valueOf(wildfly.getPort()));
        p.put("sslenabled", "false");
        p.put("username", "admin");
        p.put("password", password);
        // LaunchType is passed through as given; both tests use False.
        p.put("LaunchType", launchType);
        return p;
    }

    static DCReport run(Properties p) throws Exception {
        return DCReport.agentRun(p, "EJB", "SERVLET");
    }

    @Test
    void collectsServerJvmWebJdbcJmsAndDeployments() throws Exception {
        DCReport r = run(config("secret", "False"));
        assertEquals("0", r.attr("script_availability"));
        assertEquals("WildFly", r.attr("ProductName"));
        assertEquals("running", r.attr("ServerState"));
        assertEquals("4447", r.attr("JMXPort"));
        assertEquals("3", r.attr("Commited"));
        assertTrue(Integer.parseInt(r.attr("LiveThreadCount")) > 0);
        assertEquals("Heap", r.table("MemoryUsage").get(0).get("Type"));
        assertTrue(Long.parseLong(r.table("WEB").get(0).get("RequestCount")) >= 3);
        assertEquals("ExampleDS", r.table("JDBC").get(0).get("Name"));
        assertEquals("3", r.table("JMSQueue").get(0).get("MessagesAdded"));
        // The first WEBAPP row is the deployment at context /app that the setup requests reached.
        Map<String, String> app = r.table("WEBAPP").get(0);
        assertEquals("/app", app.get("Context"));
        assertEquals("3", app.get("Created"));
        assertEquals("3", r.table("SERVLET").get(0).get("InvocationTotalCount"));
        assertEquals("1", r.table("EJB").get(0).get("CreateCount"));
        // every bean of the deployment gets its row, labelled with its own bean type
        assertEquals(2, r.table("EJB").size(), r.rows("EJB").toString());
        assertEquals("Message Driven Bean", r.table("EJB").get(1).get("Type"));
        // the slowest query is null until one ran
        assertEquals("-", r.table("JPA").get(0).get("SlowQuery"));
    }

    @Test
    void wrongPassword() throws Exception {
        // the status check reads the refusal's body as the launch type, so a run reports "not the configured launch type"
        DCReport r = run(config("wrong", "False"));
        assertEquals("1", r.attr("script_availability"));
        assertEquals("error", r.attr("custom_dc_error_code"));
        // adding the monitor tells the refused login apart
        assertEquals("jboss.datacollection.failed.reason.7", new JBoss7EUMDataCollector().CheckAuthentication(config("wrong", "False")).get("error"));
        assertEquals("passed", new JBoss7EUMDataCollector().CheckAuthentication(config("secret", "False")).get("authentication"));
    }
}

/*
 * Exercises the HAProxy collector and discovery, both looked up by name in ObjectHolder, against a
 * live haproxy stats page on the loopback port. haproxyRunning probes the port once before all
 * tests. Under CI a closed port fails the run; elsewhere the tests are skipped. Each test builds
 * settings with config, runs startDatacollection, parses the result with DCXml.root, and asserts
 * on root attributes and on row counts of named tables. The restart test collects twice and feeds
 * the pid from the first run back as previousPID.
 */
package com.calvodex.eum.haproxy.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.DCXml;

import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Runs against Debian's haproxy started by .ci/run: stats page on 127.0.0.1:8404 at "/haproxy?stats" with
 * "stats auth admin:secret", a frontend "web" on 8405 and a backend "app" with one server.
 */
class HAProxyEUMDataCollectorTest {

    static final int PORT = 8404;

    @BeforeAll
    static void haproxyRunning() {
        boolean up;
        // Opening and closing a plain socket only shows that something listens on the port; it
        // doesn't check that it is haproxy.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            up = true;
        } catch (Exception e) {
            up = false;
        }
        // CI is only tested for presence, so any value, even an empty one, turns a missing server
        // into a failure instead of a skip.
        if (System.getenv("CI") != null) {
            assertTrue(up, "haproxy stats page on 127.0.0.1:" + PORT + " (started by .ci/run)");
        }
        // When up is false, assumeTrue aborts the whole class as skipped.
        assumeTrue(up, "haproxy is not running on 127.0.0.1:" + PORT);
    }

    /**
     * Only the password varies, so the tests get a good login and a refused one from otherwise
     * identical settings.
     */
    static Properties config(String password) {
        Properties c = new Properties();
        c.put("mid", "1501");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(PORT));
        c.put("ssl", "false");
        c.put("haproxystatusurl", "haproxy?stats");
        c.put("UserName", "admin");
        c.put("Password", password);
        c.put("pollintervalinmin", "5");
        return c;
    }

    /**
     * The minus one leaves out the header row that DCXml.rows counts. For example, a header plus
     * two proxy rows gives 2, and a header-only table gives 0.
     */
    static int rows(Element root, String table) {
        return DCXml.rows(root, table).size() - 1;
    }

    @Test
    void collectsProcessValuesAndProxyTables() throws Exception {
        Element root = root(ObjectHolder.getDCInstance("HAProxy").startDatacollection(config("secret")));
        assertEquals("0", root.getAttribute("script_availability"));
        assertTrue(root.getAttribute("version").startsWith("2."), root.getAttribute("version"));
        assertTrue(Integer.parseInt(root.getAttribute("pid")) > 0);
        assertEquals("256", root.getAttribute("maxConnection"));
        assertTrue(Integer.parseInt(root.getAttribute("maxFileDescriptors")) > 0, "ulimit-n");
        assertFalse(root.getAttribute("serverStartTime").isEmpty());
        assertEquals(2, rows(root, "frontendDetails"));
        assertEquals(2, rows(root, "backendDetails"));
        assertEquals(1, rows(root, "serverDetails"));
        assertEquals(1, rows(root, "listenerDetails"));
    }

    @Test
    void wrongPasswordIs401AndDiscoveryFails() throws Exception {
        // A refused login still yields XML: availability becomes 1 and the error message names the
        // 401 status.
        Element root = root(ObjectHolder.getDCInstance("HAProxy").startDatacollection(config("wrong")));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("am.webclient.apache.server.errorcode.401", root.getAttribute("custom_dc_error_message"));

        // Discovery reports the same refusal as a map with authentication and responsecode keys.
        HashMap d = ObjectHolder.getDiscoveryInstance("HAProxy").discover(config("wrong"));
        assertEquals("failed", d.get("authentication"));
        assertEquals("401", d.get("responsecode"));
    }

    @Test
    void restartWithinPollIntervalRaisesHealthAlert() throws Exception {
        Properties c = config("secret");
        // A very large interval means any detected restart falls inside it.
        c.put("pollintervalinmin", "100000");
        c.put("alertOnRestart", "true");
        // A pid of -2 can't match the running pid, which the first test asserts is positive, so
        // this run counts as a restart.
        c.put("previousPID", "-2");
        Element root = root(ObjectHolder.getDCInstance("HAProxy").startDatacollection(c));
        assertEquals("am.webclient.haproxy.HAProxyisRestarted", root.getAttribute("script_health_message"));

        // Feeding back the pid just read means no restart is seen, and the health message goes
        // back to empty.
        c.put("previousPID", root.getAttribute("pid"));
        root = root(ObjectHolder.getDCInstance("HAProxy").startDatacollection(c));
        assertEquals("", root.getAttribute("script_health_message"));
    }
}

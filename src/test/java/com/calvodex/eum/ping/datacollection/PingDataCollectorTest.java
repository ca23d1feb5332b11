/*
 * Runs the PING collector from ObjectHolder with a Hashtable configuration and reads the returned
 * DC element. A class-level check needs an executable /bin/ping: when the CI environment variable
 * is set its absence fails the run, and elsewhere the tests are skipped. Tests cover loopback over
 * IPv4 and IPv6, and an empty host with and without the useJNI system property.
 */
package com.calvodex.eum.ping.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The PING collector as the agent runs it, against this machine's loopback addresses. */
class PingDataCollectorTest {

    @BeforeAll
    static void requirePing() {
        boolean present = new File("/bin/ping").canExecute();
        // The assertion comes before the assumption so that in CI a missing binary is a failure,
        // not a silent skip.
        if (System.getenv("CI") != null) {
            assertTrue(present, "iputils-ping (/bin/ping) is missing");
        }
        // Outside CI, assumeTrue aborts the class's tests as skipped when ping is absent.
        assumeTrue(present, "iputils-ping not installed");
    }

    /** The <DC> element the collector returns for a configuration as the agent holds it. */
    private static Element ping(String mid, String host, String count) throws Exception {
        // A raw Hashtable matches the shape the agent passes to collectors.
        Hashtable config = new Hashtable();
        config.put("mid", mid);
        config.put("locid", "1");
        config.put("mt", "PING");
        config.put("a", host);
        // pc is the packet count, expected back unchanged as both pack_send and pack_received.
        config.put("pc", count);
        config.put("t", "5");
        return root(ObjectHolder.getDCInstance("PING").startDatacollection(config));
    }

    @Test
    void loopbackAnswersOverIPv4AndIPv6() throws Exception {
        // Each pair is a host and a packet count. For example, {"::1", "2"} expects pack_send and
        // pack_received of "2" from the IPv6 loopback.
        for (String[] hostCount : new String[][] {{"127.0.0.1", "10"}, {"::1", "2"}}) {
            String host = hostCount[0];
            Element dc = ping("6001", host, hostCount[1]);
            assertEquals("1", dc.getAttribute("availability"), host);
            assertEquals("0", dc.getAttribute("script_availability"), host);
            assertEquals(hostCount[1], dc.getAttribute("pack_send"), host);
            assertEquals(hostCount[1], dc.getAttribute("pack_received"), host);
            // Every check passes the host as its message, so a failure shows which address it came
            // from.
            assertTrue(Long.parseLong(dc.getAttribute("response_time")) > 0, host);
        }
    }

    @Test
    void anEmptyHostIsReportedUnavailableUnderItsMonitor() throws Exception {
        // Even with no host the response keeps its mid and locid and reports the monitor
        // unavailable.
        Element dc = ping("6002", "", "2");
        assertEquals("6002", dc.getAttribute("mid"));
        assertEquals("1", dc.getAttribute("locid"));
        assertEquals("0", dc.getAttribute("availability"));
        assertEquals("1", dc.getAttribute("script_availability"));
    }

    @Test
    void anEmptyHostWithRawOutputRequestedStillGetsAResponse() throws Exception {
        // setProperty returns the earlier value, which finally restores or clears so later tests
        // do not inherit useJNI.
        String useJNI = System.setProperty("useJNI", "true");
        try {
            Element dc = ping("6003", "", "2");
            assertEquals("6003", dc.getAttribute("mid"));
            assertEquals("0", dc.getAttribute("availability"));
            // With raw output requested for an empty host, the output attribute is present but
            // empty.
            assertEquals("", dc.getAttribute("output"));
        } finally {
            if (useJNI == null) {
                System.clearProperty("useJNI");
            } else {
                System.setProperty("useJNI", useJNI);
            }
        }
    }
}

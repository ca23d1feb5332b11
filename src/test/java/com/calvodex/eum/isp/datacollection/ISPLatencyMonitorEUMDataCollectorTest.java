/*
 * Drives the TRACEROUTE collector from ObjectHolder, which runs executeISPTraceroute.sh under the
 * eum.home directory, toward the loopback address. It reads availability, hop, latency and error
 * attributes from the xmlResponse. agentHome sets eum.home before any test. One test points
 * eum.home at a temporary home whose script exits with chosen codes, then restores the earlier
 * value.
 */
package com.calvodex.eum.isp.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ISP latency monitor: the agent home's executeISPTraceroute.sh over Debian traceroute, then
 * /bin/ping, to 127.0.0.1.
 */
class ISPLatencyMonitorEUMDataCollectorTest {

    @BeforeAll
    static void agentHome() {
        // The agent sets eum.home to the working directory when it is not given.
        if (System.getProperty("eum.home") == null) {
            System.setProperty("eum.home", ".");
        }
    }

    /**
     * Limits the trace to five ICMP hops for the given host.
     */
    private static Hashtable<String, String> config(String host) {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("mid", "404");
        config.put("locid", "1");
        config.put("host", host);
        config.put("ispProtocol", "icmp");
        config.put("max_hop", "5");
        return config;
    }

    @Test
    void tracerouteToLoopback() {
        // Outside CI, a missing traceroute binary ends the test early and it passes. Under CI it
        // always runs, so a missing binary fails it.
        boolean installed = new File("/usr/bin/traceroute").exists() || new File("/usr/sbin/traceroute").exists();
        if (System.getenv("CI") == null && !installed) {
            return;
        }
        String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config("127.0.0.1")).get("xmlResponse");
        assertTrue(xml.contains(" availability=\"1\""), xml);
        assertTrue(xml.contains(" hopCount=\"1\""), xml);
        // packetLoss must be exactly 0.0, while latency and jitter only need to be numbers because
        // timings vary between runs.
        assertTrue(xml.matches("(?s).* latency=\"[0-9.]+\" .* jitter=\"[0-9.]+\" packetLoss=\"0.0\".*"), xml);
        assertTrue(xml.contains("ISP Path Nodes"), xml);
    }

    @Test
    void unresolvableHost() {
        // An unclosed IPv6 bracket can't be resolved as a host; the collector reports availability
        // 0 with error_code 5401.
        String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config("[::1")).get("xmlResponse");
        assertTrue(xml.contains(" availability=\"0\""), xml);
        assertTrue(xml.contains(" error_code=\"5401\""), xml);
    }

    @Test
    void scriptExitCodesMapToCommandErrors() throws Exception {
        File home = Files.createTempDirectory("isphome").toFile();
        // The script sits at the relative path the collector looks for under eum.home.
        File script = new File(home, "eumresources/isp/linux/executeISPTraceroute.sh");
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(), "#!/bin/sh\nexit 11\n");
        // Without the execute bit the script couldn't be started, and its exit code would never
        // reach the collector.
        script.setExecutable(true);
        String previous = System.getProperty("eum.home");
        System.setProperty("eum.home", home.getPath());
        try {
            String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config("127.0.0.1")).get("xmlResponse");
            assertTrue(xml.contains(" error_code=\"6302\""), xml);
            // Rewriting the same file changes only the exit code for the second run: exit 11 maps
            // to 6302 and exit 3 to 6303.
            Files.writeString(script.toPath(), "#!/bin/sh\nexit 3\n");
            xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config("127.0.0.1")).get("xmlResponse");
            assertTrue(xml.contains(" error_code=\"6303\""), xml);
        } finally {
            // previous isn't null here because agentHome set eum.home before all tests, and
            // System.setProperty rejects a null value.
            System.setProperty("eum.home", previous);
        }
    }
}

/*
 * Runs the Linux ping collector against the loopback address using the system ping binary. A
 * normal run must return ping's own output, and a command that would run far past the timeout must
 * be cut short. The tests are skipped where /bin/ping is missing, except when a CI variable is
 * set, in which case its absence fails them.
 */
package com.calvodex.eum.util.ping;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinuxPingCollectorTest {

    @BeforeAll
    static void requirePing() {
        boolean present = new File("/bin/ping").canExecute();
        // With CI set, a missing binary fails the class instead of silently skipping every test.
        if (System.getenv("CI") != null) {
            assertTrue(present, "iputils-ping (/bin/ping) is missing");
        }
        assumeTrue(present, "iputils-ping not installed");
    }

    private static Properties props(String timeoutSec) {
        Properties props = new Properties();
        props.setProperty(PingProperties.MID, "5001");
        props.setProperty(PingProperties.HOST, "127.0.0.1");
        props.setProperty(PingProperties.PROBE_COUNT, "2");
        props.setProperty(PingProperties.TIMEOUT_SEC, timeoutSec);
        return props;
    }

    @Test
    void pingOutputIsReturned() {
        AbstractPingCollector collector = PingCollectorFactory.getCollector(props("5"));
        collector.runPing();
        assertTrue(collector.getPingOutput().contains("2 received"), collector.getPingOutput());
    }

    @Test
    void aPingOutlivingItsTimeoutIsStopped() {
        // The override command has no deadline of its own: 100 probes would take 20 s.
        System.setProperty("pingcommand", "/bin/ping -c 100 -i 0.2");
        try {
            AbstractPingCollector collector = PingCollectorFactory.getCollector(props("1"));
            long start = System.currentTimeMillis();
            collector.runPing();
            long took = System.currentTimeMillis() - start;
            // With a 1 s timeout, the 12 s bound still lies well under the 20 s the uncut command
            // would need.
            assertTrue(took < 12000, "took " + took + " ms");
        } finally {
            // The override is a JVM-wide property, so it is cleared even when the assertion fails.
            System.clearProperty("pingcommand");
        }
    }
}

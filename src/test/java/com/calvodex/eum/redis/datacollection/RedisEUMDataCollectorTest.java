/*
 * Checks the Redis collector and its discovery against a local server. A one-time setup empties
 * the server, writes three keys with one of them expiring, makes one hit and two misses, and adds
 * an ACL user. Each test runs the collector with properties built by config and parses the
 * returned XML with DCXml. The cases cover info metrics and keyspace rows, ACL and default
 * authentication, a closed port, and a replica started for one test to give discovery and slave
 * rows.
 */
package com.calvodex.eum.redis.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import redis.clients.jedis.Jedis;

/** Runs against the redis-server that .ci/run starts on localhost:6379. */
class RedisEUMDataCollectorTest {

    static final int PORT = 6379;

    @BeforeAll
    static void redisRunning() {
        try (Jedis j = new Jedis("localhost", PORT)) {
            j.ping();
            // flushAll leaves db0 with only the keys written here, so TotalKeys is 3.
            j.flushAll();
            j.set("k1", "v1");
            j.set("k2", "v2");
            // k3 is the one key with a time to live, which the DBDetails row reports as 1 under
            // ExpiredKeys.
            j.setex("k3", 600, "v3");
            // The percentages below are 1/3 = 33.33 and 2/3 = 66.67, rounded to two decimals.
            j.get("k1");
            j.get("missing1");
            j.get("missing2");
            // User eumtest is enabled with password secret, all commands and all keys.
            j.aclSetUser("eumtest", "on", ">secret", "+@all", "~*");
        } catch (Exception e) {
            // Under CI a missing server fails the class; elsewhere the tests are aborted as
            // skipped.
            if (System.getenv("CI") != null) {
                fail("redis-server on localhost:" + PORT + " is needed: " + e);
            }
            Assumptions.abort("no redis-server on localhost:" + PORT);
        }
    }

    /**
     * The port is passed as a string, so tests can point the collector at a closed port or at the
     * replica.
     */
    static Properties config(String port) {
        Properties p = new Properties();
        p.put("mid", "101");
        p.put("mt", "Redis");
        p.put("ct", "1700000000000");
        p.put("hostname", "localhost");
        p.put("port", port);
        return p;
    }

    static Element run(Properties p) throws Exception {
        // root parses what startDatacollection returns and gives its root element, whose
        // attributes the tests read.
        return root(ObjectHolder.getDCInstance("Redis").startDatacollection(p));
    }

    @Test
    void collectsInfoMetricsAndKeyspaceRows() throws Exception {
        Element root = run(config(String.valueOf(PORT)));
        assertEquals("1", root.getAttribute("availability"));
        assertEquals("master", root.getAttribute("Role"));
        assertTrue(root.getAttribute("Version").matches("\\d+\\.\\d+.*"));
        assertEquals("true", root.getAttribute("LastBGSaveStatus"));
        // 1 hit, 2 misses
        assertEquals("33.33", root.getAttribute("KeyspaceHitsPerc"));
        assertEquals("66.67", root.getAttribute("KeyspaceMissesPerc"));
        List<List<String>> db = rows(root, "DBDetails");
        // Row 0 of DBDetails is the header.
        assertEquals(List.of("DBName", "TotalKeys", "ExpiredKeys"), db.get(0));
        assertEquals(List.of("db0", "3", "1"), db.get(1));
    }

    @Test
    void aclAuthenticationTypes() throws Exception {
        Properties p = config(String.valueOf(PORT));
        p.put("AuthenticationType", RedisEUMDataCollector.ACL_AUTH);
        p.put("username", "eumtest");
        p.put("password", "wrong");
        Element root = run(p);
        // A rejected ACL login gives error 12000 with the invalid-login message key.
        assertEquals("12000", root.getAttribute("error_code"));
        assertEquals("am.webclient.api.invalid.login", root.getAttribute("custom_dc_error_message"));

        p.put("password", "secret");
        assertEquals("1", run(p).getAttribute("availability"));

        // a password for the default user, which has none
        p.put("AuthenticationType", RedisEUMDataCollector.DEFAULT_AUTH);
        // Switching to DEFAULT_AUTH with the same password gives its own message key.
        assertEquals("am.webclient.discovery.redis.error4", run(p).getAttribute("custom_dc_error_message"));
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        // Closing the socket frees the port and leaves nothing listening, so the run sees a
        // refused connection: availability 0 and error 12001.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(String.valueOf(free)));
        assertEquals("0", root.getAttribute("availability"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));
        assertEquals("12001", root.getAttribute("error_code"));
    }

    @Test
    void discoveryAndSlaveRowsOfAReplica() throws Exception {
        int replicaPort;
        try (ServerSocket s = new ServerSocket(0)) {
            replicaPort = s.getLocalPort();
        }
        // --save "" turns off snapshots, and --replicaof makes the new server a replica of the one
        // on PORT.
        Process replica = new ProcessBuilder("redis-server", "--port", String.valueOf(replicaPort), "--bind", "127.0.0.1",
                "--save", "", "--replicaof", "127.0.0.1", String.valueOf(PORT)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (Jedis master = new Jedis("localhost", PORT)) {
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 seconds for the master to list the replica online; on timeout the
            // assertions below still run and fail.
            while (!master.info("replication").contains("state=online") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            HashMap disc = ObjectHolder.getDiscoveryInstance("Redis").discover(config(String.valueOf(PORT)));
            assertEquals("passed", disc.get("authentication"));
            assertEquals("master", disc.get("role"));
            assertEquals("true", disc.get("discovery"));
            // The Slaves list holds the replica as host:port.
            assertEquals(List.of("127.0.0.1:" + replicaPort), disc.get("Slaves"));

            List<List<String>> slaves = rows(run(config(String.valueOf(PORT))), "SlaveDetails");
            // Row 1 is the first replica after the header: name, address, port and state.
            assertEquals(List.of("slave0", "127.0.0.1", String.valueOf(replicaPort), "online"), slaves.get(1));

            HashMap replicaDisc = ObjectHolder.getDiscoveryInstance("Redis").discover(config(String.valueOf(replicaPort)));
            assertEquals("slave", replicaDisc.get("role"));
            assertEquals(String.valueOf(PORT), replicaDisc.get("MasterPort"));
        } finally {
            // The replica is stopped and awaited even when an assertion fails, so its process and
            // port do not outlive the test.
            replica.destroy();
            replica.waitFor();
        }
    }
}

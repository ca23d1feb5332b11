package com.calvodex.eum.couchbase.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.datastores.DatastoreHttpStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the Couchbase profile of the HTTP stand-in, holding one bucket of two documents. */
class CouchbaseEUMDataCollectorTest {

    /**
     * Shared by both tests; created in start and stopped in stop.
     */
    static DatastoreHttpStandIn cluster;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for an ephemeral port, so tests read the bound port back with getPort
        // instead of assuming one.
        cluster = new DatastoreHttpStandIn("couchbase", 0);
        // Both documents are stored before start, so the bucket is already populated when the
        // collector first queries it.
        cluster.store("travel").put("a", "{\"x\":1}");
        cluster.store("travel").put("b", "{\"x\":2}");
        cluster.start();
    }

    @AfterAll
    static void stop() {
        cluster.stop();
    }

    static Properties config(int port) {
        Properties c = new Properties();
        c.put("mid", "401");
        c.put("mt", "Couchbase");
        c.put("hostname", "127.0.0.1");
        c.put("port", String.valueOf(port));
        c.put("username", "admin");
        c.put("password", "pw");
        // nodeDetails holds a list object, not a string, so this Properties carries a non-string
        // value.
        c.put("nodeDetails", new ArrayList<String>());
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("Couchbase").startDatacollection(p));
    }

    @Test
    void collectsClusterNodeAndBucketRows() throws Exception {
        Element root = run(config(cluster.getPort()));
        assertEquals("0", root.getAttribute("script_availability"));
        // The expected quota is the test JVM's own max memory, so it is computed at run time
        // rather than written as a constant.
        assertEquals(String.valueOf(Runtime.getRuntime().maxMemory()), root.getAttribute("QuotaPerNode"));
        // Row 0 of each table is its header row, so data rows start at index 1.
        List<List<String>> nodes = rows(root, "CouchbaseNode");
        assertEquals(List.of("127.0.0.1", String.valueOf(cluster.getPort())), nodes.get(1).subList(0, 2));
        assertEquals("Active", nodes.get(1).get(10));
        assertEquals("1", nodes.get(1).get(13));
        List<List<String>> buckets = rows(root, "CouchbaseBuckets");
        // The header row of the bucket table has 29 columns.
        assertEquals(29, buckets.get(0).size());
        assertEquals(List.of("travel", "membase", "1", "2"), buckets.get(1).subList(0, 4));
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the collector's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(free));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("couchbase.datacollection.failed.reason", root.getAttribute("custom_dc_error_message"));
    }
}

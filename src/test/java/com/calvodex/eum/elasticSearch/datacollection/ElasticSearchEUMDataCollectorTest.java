package com.calvodex.eum.elasticSearch.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.datastores.DatastoreHttpStandIn;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the Elasticsearch profile of the HTTP stand-in. */
class ElasticSearchEUMDataCollectorTest {

    static DatastoreHttpStandIn node;

    @BeforeAll
    static void start() throws Exception {
        node = new DatastoreHttpStandIn("elasticsearch", 0).start();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    static Properties config(int port) {
        Properties c = new Properties();
        c.put("mid", "501");
        c.put("mt", "ElasticSearchNode");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("ElasticSearchNode").startDatacollection(p));
    }

    @Test
    void collectsNodeMetricsAndTables() throws Exception {
        Element root = run(config(node.getPort()));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("stand-in-cluster", root.getAttribute("clusterName"));
        // The node roles are expected as one comma-separated attribute, in the order Master, Data,
        // Ingest.
        assertEquals("Master,Data,Ingest", root.getAttribute("nodeType"));
        // The expected Java version is the test JVM's own, read from the system property.
        assertEquals(System.getProperty("java.version"), root.getAttribute("javaVersion"));
        assertTrue(Float.parseFloat(root.getAttribute("usedHeapPercent")) > 0);
        // httpTotal is only bounded below, at 4, not checked for an exact value.
        assertTrue(Float.parseFloat(root.getAttribute("httpTotal")) >= 4);
        assertEquals("http", rows(root, "thread").get(1).get(0));
        // Row 0 of a table is its header, here the three column names of the cache table.
        assertEquals(List.of("cacheName", "totalSize", "evictions"), rows(root, "cache").get(0));
        // Four rows means the header plus three breaker rows.
        assertEquals(4, rows(root, "breaker").size());
    }

    @Test
    void wrongPasswordIsReported401() throws Exception {
        DatastoreHttpStandIn secured = new DatastoreHttpStandIn("elasticsearch", 0).credentials("elastic:pw").start();
        try {
            Properties c = config(secured.getPort());
            c.put("UserName", "elastic");
            c.put("Password", "bad");
            Element root = run(c);
            assertEquals("1", root.getAttribute("script_availability"));
            // The failure reason is reported as a message key, not as readable text.
            assertEquals("am.webclient.apache.server.errorcode.401", root.getAttribute("custom_dc_error_message"));
        } finally {
            secured.stop();
        }
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        // Binding and closing an ephemeral port leaves a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(free));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("am.webclient.discovery.server.connectivity.error", root.getAttribute("custom_dc_error_message"));
    }
}

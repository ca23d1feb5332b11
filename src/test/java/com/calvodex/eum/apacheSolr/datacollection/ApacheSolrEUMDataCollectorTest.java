/*
 * Runs the ApacheSolr collector from ObjectHolder against a DatastoreHttpStandIn started with the
 * solr profile, holding one core, books, with one document. Each returned XML is parsed with
 * DCXml. The tests cover core metrics and tables, the CPU percentage over two runs, and a port
 * where nothing listens.
 */
package com.calvodex.eum.apacheSolr.datacollection;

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

/** Runs against the Solr profile of the HTTP stand-in. */
class ApacheSolrEUMDataCollectorTest {

    /**
     * One server is shared by all tests in the class; it starts once before them and stops after
     * the last.
     */
    static DatastoreHttpStandIn node;

    @BeforeAll
    static void start() throws Exception {
        node = new DatastoreHttpStandIn("solr", 0); node.store("books").put("1", "{\"title\":\"a\"}"); node.start();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    /**
     * Sets mid and resourceid 601 plus the HTTP address; a test that needs separate state
     * overrides resourceid.
     */
    static Properties config(int port) {
        Properties c = new Properties();
        c.put("mid", "601");
        c.put("resourceid", "601");
        c.put("mt", "ApacheSolr");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("ApacheSolr").startDatacollection(p));
    }

    @Test
    void collectsCoreMetricsAndTables() throws Exception {
        Element root = run(config(node.getPort()));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("1", root.getAttribute("totalCore"));
        assertEquals("std", root.getAttribute("deployementMode"));
        // Maximum must equal this JVM's maxMemory, the same process that answers on node's port.
        assertEquals(String.valueOf(Runtime.getRuntime().maxMemory()), root.getAttribute("Maximum"));
        assertTrue(Integer.parseInt(root.getAttribute("currentThread")) > 0);
        List<List<String>> cores = rows(root, "cores");
        // Row 0 of cores holds the headers; row 1 is books, whose first seven cells are compared.
        assertEquals(List.of("books", "127.0.0.1", "1", "1", "0", "active", "true"), cores.get(1).subList(0, 7));
        assertEquals(List.of("coreName", "cacheName", "coreCacheName"), rows(root, "cache").get(0).subList(0, 3));
    }

    @Test
    void cpuPercentageComesFromTwoSamples() throws Exception {
        Properties p = config(node.getPort());
        // No other test uses 602, so the first run here is the first sample for this resourceid.
        p.put("resourceid", "602");
        run(p);
        Thread.sleep(200);
        // Only the second run's value is read, after 200 ms have passed since the first.
        float cpu = Float.parseFloat(run(p).getAttribute("cpuUtilizationPer"));
        // the process CPU time grown between the two runs, not the lifetime total
        assertTrue(cpu <= 103, "cpuUtilizationPer=" + cpu);
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(free));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("am.webclient.discovery.server.connectivity.error", root.getAttribute("custom_dc_error_message"));
    }
}

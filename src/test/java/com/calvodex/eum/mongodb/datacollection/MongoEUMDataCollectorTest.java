/*
 * Starts an in-memory mongo-java-server once and seeds database "shop" with two orders and "crm"
 * with one person. The Mongo collector and discovery from ObjectHolder then run against it, and
 * the XML is parsed with DCXml.root and rows. The backend's server status is patched so uptime is
 * a double and the network counters grow with every status request. The probe test relies on that
 * growth to see a non-zero traffic rate. The last two tests point at a closed port or leave out
 * the password to check the error codes reported.
 */
package com.calvodex.eum.mongodb.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against an in-process mongo-java-server holding two databases. */
class MongoEUMDataCollectorTest {

    /**
     * Created and bound in start, shut down in stop; port holds the number it was bound to.
     */
    static MongoServer server;
    /**
     * Counts status requests from every test, so absolute traffic values depend on how many runs
     * came before. The probe test compares only two runs against each other.
     */
    static final java.util.concurrent.atomic.AtomicLong statusRequests = new java.util.concurrent.atomic.AtomicLong();
    static int port;

    @BeforeAll
    static void start() {
        // A real server reports uptime as a double; mongo-java-server gives an int.
        server = new MongoServer(new MemoryBackend() {
            // Overriding the status lets the test shape uptime and network the way a real server
            // reports them.
            @Override
            public de.bwaldvogel.mongo.bson.Document getServerStatus() {
                de.bwaldvogel.mongo.bson.Document status = super.getServerStatus();
                status.put("uptime", ((Number) status.get("uptime")).doubleValue());
                // A real server also counts its network traffic; here each status request stands for 10 KB in and 20 KB out.
                long requests = statusRequests.incrementAndGet();
                // Each request adds 10240 to bytesIn and 20480 to bytesOut. On the third request,
                // for example, they are 30720 and 61440, so bytesOut always stays exactly twice
                // bytesIn.
                status.put("network", new de.bwaldvogel.mongo.bson.Document("bytesIn", requests * 10240).append("bytesOut", requests * 20480).append("numRequests", requests));
                return status;
            }
        });
        // bind() with no address chooses a free port, which the tests read back through port.
        InetSocketAddress addr = server.bind();
        port = addr.getPort();
        try (MongoClient c = MongoClients.create("mongodb://localhost:" + port)) {
            // The DBStatistics rows later show these as ("shop", "1", "2") and ("crm", "1", "1")
            // in their first three columns.
            c.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("n", 1), new Document("n", 2)));
            c.getDatabase("crm").getCollection("people").insertOne(new Document("name", "a"));
        }
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    static Properties config(int p) {
        Properties c = new Properties();
        c.put("mid", "201");
        c.put("mt", "Mongo");
        // ct is the collection time in milliseconds. The probe test advances it by 60000 to
        // simulate a run one minute later.
        c.put("ct", String.valueOf(System.currentTimeMillis()));
        c.put("hostname", "localhost");
        c.put("port", String.valueOf(p));
        c.put("authreq", "No");
        return c;
    }

    static Element run(Properties p) throws Exception {
        // The map from startDatacollection is turned into the root XML element so tests can read
        // attributes directly.
        return root(ObjectHolder.getDCInstance("Mongo").startDatacollection(p));
    }

    @Test
    void collectsServerStatusAndDatabaseStats() throws Exception {
        Element root = run(config(port));
        assertEquals("1", root.getAttribute("availability"));
        assertEquals("201", root.getAttribute("mid"));
        assertEquals(String.valueOf(ProcessHandle.current().pid()), root.getAttribute("pid"));
        assertEquals("0", root.getAttribute("listShardCount"));
        List<List<String>> dbs = rows(root, "DBStatistics");
        // Row 0 is the header. Data rows follow with crm before shop, as the next two assertions
        // expect.
        assertEquals("Database Name", dbs.get(0).get(0));
        assertEquals(List.of("crm", "1", "1"), dbs.get(1).subList(0, 3));
        assertEquals(List.of("shop", "1", "2"), dbs.get(2).subList(0, 3));
    }

    /** A probe (-Dagent.probe=true) turns the traffic counters into rates against its previous run. */
    @Test
    void secondProbeRunTurnsCountersIntoRates() throws Exception {
        Properties c = config(port);
        c.put("mid", "202");
        // Probe mode is global state in ObjectHolder, so it is switched off again in finally to
        // keep other tests from running as a probe.
        ObjectHolder.setProbe(true);
        Element root;
        try {
            // The first run only records counters as the baseline for the second.
            run(c);
            c.put("ct", String.valueOf(Long.parseLong((String) c.get("ct")) + 60000));
            root = run(c);
        } finally {
            ObjectHolder.setProbe(false);
        }
        // Between the two runs bytesIn rises by 10240 per status request and bytesOut by 20480.
        // Whatever the number of requests, the bytesOut rate is therefore exactly twice the
        // bytesIn rate. For example, two requests over 60 s give 20480 against 40960 bytes.
        assertEquals(2 * Double.parseDouble(root.getAttribute("bytesIn")), Double.parseDouble(root.getAttribute("bytesOut")));
        assertTrue(Double.parseDouble(root.getAttribute("bytesIn")) > 0);
    }

    @Test
    void discovery() {
        Properties config = config(port);
        config.put("discoverchildren", "Yes");
        // With discoverchildren "Yes", discovery reports authentication, availability and the raw
        // server status as a JSON string, which must contain the uptime field.
        HashMap res = ObjectHolder.getDiscoveryInstance("Mongo").discover(config);
        assertEquals("passed", res.get("authentication"));
        assertEquals("1", res.get("availability"));
        assertTrue(((String) res.get("serverStatus")).contains("\"uptime\""));
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        // Binding port 0 yields a free port. Closing the socket at once leaves nothing listening
        // there, so the collector's connection is refused, giving error 12400.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(free));
        assertEquals("0", root.getAttribute("availability"));
        assertEquals("12400", root.getAttribute("error_code"));
    }

    @Test
    void authenticationWithoutPasswordIsReportedDown() throws Exception {
        Properties c = config(port);
        c.put("authreq", "Yes");
        // Authentication is requested with a user name but no password, which must be reported as
        // down with error 12401.
        c.put("username", "admin");
        Element root = run(c);
        assertEquals("0", root.getAttribute("availability"));
        assertEquals("12401", root.getAttribute("error_code"));
    }
}

/*
 * Boots an embedded Neo4j with authentication on and a Bolt connector on a free localhost port. It
 * sets the neo4j user's password and creates two linked Item nodes. config builds the collector's
 * properties around a chosen password, and run returns the parsed root element of the XML. One
 * test checks version, mode, JVM figures and the Databases table, and the other expects an
 * authentication error for a wrong password.
 */
package com.calvodex.eum.neo4j.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.w3c.dom.Element;

/** Runs against an embedded Neo4j with its Bolt connector on a free localhost port. */
class Neo4jEUMDataCollectorTest {

    /**
     * Started in start and shut down in stop. It must be running for any test, since each test
     * connects over Bolt on port.
     */
    static DatabaseManagementService dbms;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // The socket only finds a free port number and is closed at once, leaving the port for
        // Neo4j's Bolt connector to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A fresh temporary directory serves as the database home, so no earlier data carries into
        // the run.
        Path home = Files.createTempDirectory("neo4j-test");
        dbms = new DatabaseManagementServiceBuilder(home)
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .setConfig(BoltConnector.advertised_address, new SocketAddress("localhost", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, true)
                .build();
        // CHANGE NOT REQUIRED stops the server from demanding a new password at first login, so
        // the collector can use "secret123" directly.
        dbms.database("system").executeTransactionally("ALTER USER neo4j SET PASSWORD 'secret123' CHANGE NOT REQUIRED");
        dbms.database("neo4j").executeTransactionally("CREATE (:Item {n: 1})-[:NEXT]->(:Item {n: 2})");
    }

    @AfterAll
    static void stop() {
        dbms.shutdown();
    }

    static Properties config(String password) {
        Properties c = new Properties();
        c.put("mid", "301");
        c.put("mt", "Neo4j");
        c.put("resourceid", "301");
        c.put("HostName", "localhost");
        c.put("Port", String.valueOf(port));
        c.put("UserName", "neo4j");
        c.put("Password", password);
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("Neo4j").startDatacollection(p));
    }

    @Test
    void collectsVersionModeJvmAndDatabases() throws Exception {
        Element root = run(config("secret123"));
        // "0" marks a successful run here.
        assertEquals("0", root.getAttribute("script_availability"));
        assertTrue(root.getAttribute("version").startsWith("5.26."));
        // latestVersion is expected to be "true" for the embedded 5.26 release.
        assertEquals("true", root.getAttribute("latestVersion"));
        assertEquals("SINGLE", root.getAttribute("mode"));
        assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
        assertTrue(Long.parseLong(root.getAttribute("HeapMemoryUsage_used")) > 0);
        List<List<String>> dbs = rows(root, "Databases");
        // Row 0 is the header and must match Neo4jConstants.DATABASE_DETAILS exactly.
        assertEquals(List.of(Neo4jConstants.DATABASE_DETAILS), dbs.get(0));
        assertEquals(List.of("neo4j", "primary", "read-write", "online"), dbs.get(1).subList(0, 4));
        // The header plus two data rows: the neo4j database checked above and one more, the system
        // database used in start being the other one present.
        assertEquals(3, dbs.size());
    }

    @Test
    void wrongPasswordIsAnAuthenticationError() throws Exception {
        Element root = run(config("wrong"));
        // A failed login is reported through the custom error attributes, with the message key and
        // the code "error".
        assertEquals("am.neo4j.authentication.message1", root.getAttribute("custom_dc_error_message"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));
    }
}

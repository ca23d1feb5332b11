/*
 * Integration tests running the gaussdb monitor type through the agent's ObjectHolder against a
 * live PostgreSQL, with user and database eumgauss on localhost:5432. Before each test the
 * registry's cached template for the type is invalidated and the database is probed; the test is
 * skipped if the database cannot be reached, or fails when the CI variable is set. config builds
 * the agent-side configuration from a monitors reply, and DCXml.root turns each collection
 * response into a DOM element. The tests cover collection, discovery with right and wrong
 * passwords, and refusal of a template that no longer matches its checksum.
 */
package com.calvodex.eum.gaussdb.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.framework.DeclarativeDC.parser.MonitorTypeDataCollectorRegistry;
import com.calvodex.eum.util.XMLParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** GaussDB through the agent's join, against the PostgreSQL that .ci/run starts (user/db eumgauss). */
class GaussDBEUMDataCollectorTest {

    /**
     * This key serves both for the registry cache and for the ObjectHolder lookups.
     */
    private static final String MT = "gaussdb";

    @BeforeEach
    void requirePostgreSQL() {
        // Invalidating first stops a template cached by an earlier test, including the altered
        // one, from carrying over.
        MonitorTypeDataCollectorRegistry.invalidate(MT);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/eumgauss", "eumgauss", "eumgauss")) {
            // reachable
        } catch (Exception e) {
            // Under CI an unreachable database fails the test; elsewhere Assumptions.abort marks
            // it skipped.
            if (System.getenv("CI") != null) {
                fail("PostgreSQL (user/db eumgauss on localhost:5432) is not reachable: " + e);
            }
            Assumptions.abort("PostgreSQL is not reachable: " + e);
        }
    }

    /** The configuration as the agent holds it for a gaussdb monitor of the central server's monitors reply. */
    private static Hashtable config(String password) {
        // XMLParser.parse gives a list of entries for the monitors reply. The first entry's
        // configuration table is copied, then its properties are merged in, and putAll makes
        // properties win on any shared key.
        HashMap entry = (HashMap) XMLParser.parse("<MONITORS><UC mid=\"8001\" mt=\"gaussdb\" locid=\"1\" pollinterval=\"5\">"
                + "<GaussDB applicationName=\"AppManager\" resourceid=\"8001\" host=\"localhost\" port=\"5432\""
                + " databasename=\"eumgauss\" username=\"eumgauss\" password=\"" + password + "\"/></UC></MONITORS>").get(0);
        Hashtable config = new Hashtable((Hashtable) entry.get("configuration"));
        config.putAll((Hashtable) entry.get("properties"));
        return config;
    }

    @Test
    void collectsServerDetailsAndDatabasesFromPostgreSQL() throws Exception {
        Element dc = root(ObjectHolder.getDCInstance(MT).startDatacollection(config("eumgauss")));
        // "0" is the success value here, and script_message is passed as the assertion message so
        // a failure shows the reason.
        assertEquals("0", dc.getAttribute("script_availability"), dc.getAttribute("script_message"));
        assertTrue(dc.getAttribute("version").startsWith("PostgreSQL"));
        assertTrue(Integer.parseInt(dc.getAttribute("total_connections")) >= 1);
        Element table = (Element) dc.getElementsByTagName("TABULAR").item(0);
        assertEquals("DatabaseDetails", table.getAttribute("tableName"));
        assertEquals("DatabaseName", table.getElementsByTagName("Value").item(0).getTextContent());
        NodeList rows = table.getElementsByTagName("Row");
        Element ours = null;
        // The loop starts at 1 because the table's first Row holds the column headings, whose
        // first Value is DatabaseName as checked above. It looks for the row whose first cell is
        // eumgauss.
        for (int i = 1; i < rows.getLength(); i++) {
            if ("eumgauss".equals(((Element) rows.item(i)).getElementsByTagName("Value").item(0).getTextContent())) {
                ours = (Element) rows.item(i);
            }
        }
        assertNotNull(ours, "no row of the database eumgauss");
        // The second cell of that row must parse as an int of at least 1.
        assertTrue(Integer.parseInt(ours.getElementsByTagName("Value").item(1).getTextContent()) >= 1);
    }

    @Test
    void discoveryPassesWithTheRightPasswordAndNamesTheErrorOtherwise() {
        // Discovery returns a map: authentication is passed or failed, and on failure error
        // carries a message key.
        assertEquals("passed", ObjectHolder.getDiscoveryInstance(MT).discover(config("eumgauss")).get("authentication"));
        HashMap failed = ObjectHolder.getDiscoveryInstance(MT).discover(config("wrong"));
        assertEquals("failed", failed.get("authentication"));
        assertEquals("am.webclient.gaussdb.errmsg.wrong.password", failed.get("error"));
    }

    @Test
    void aChangedTemplateIsRefused(@TempDir Path home) throws Exception {
        // Builds a root directory holding the real checksum file beside a copy of gaussdb.xml with
        // one ORDER BY changed. webnms.rootdir is pointed there, so the template no longer matches
        // its checksum and collection reports script_availability 1.
        Path dir = Files.createDirectories(home.resolve("conf/DataCollection"));
        Files.copy(Paths.get("conf/DataCollection/checksums.sha256"), dir.resolve("checksums.sha256"));
        String template = new String(Files.readAllBytes(Paths.get("conf/DataCollection/gaussdb.xml")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("gaussdb.xml"), template.replace("ORDER BY datname", "ORDER BY 1").getBytes(StandardCharsets.UTF_8));
        System.setProperty("webnms.rootdir", home.toString());
        try {
            Element dc = root(ObjectHolder.getDCInstance(MT).startDatacollection(config("eumgauss")));
            assertEquals("1", dc.getAttribute("script_availability"));
            assertTrue(dc.getAttribute("script_message").contains("failed its integrity check"), dc.getAttribute("script_message"));
        } finally {
            // Clearing the property and invalidating again keeps the altered template out of later
            // tests.
            System.clearProperty("webnms.rootdir");
            MonitorTypeDataCollectorRegistry.invalidate(MT);
        }
    }
}

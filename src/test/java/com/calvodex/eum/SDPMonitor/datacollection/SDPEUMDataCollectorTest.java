/*
 * Runs the SDP data collector against a VirtHttpStandIn in its "sdp" profile, started once for the
 * class and accepting technician key "key-1". Each test sets the server's database error, backup
 * error or non-heap maximum before it runs, because the server is shared. Each run builds
 * Properties, starts collection through ObjectHolder, and reads the root element of the result.
 * The tests cover healthy output, failure messages taken from the response body, odd non-heap
 * maxima, a wrong key, and a server without the SDP page.
 */
package com.calvodex.eum.SDPMonitor.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the SDP health profile of the HTTP stand-in, whose technician key is "key-1". */
class SDPEUMDataCollectorTest {

    static VirtHttpStandIn sdp;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a port, which config reads back through getPort().
        sdp = new VirtHttpStandIn("sdp", 0).credentials("technician", "key-1").start();
    }

    @AfterAll
    static void stop() {
        sdp.stop();
    }

    /**
     * Builds a plain-HTTP configuration ("ssl" set to "no") for the shared server. Only the REST
     * API key varies.
     */
    static Properties config(String key) {
        Properties c = new Properties();
        c.put("resourceid", "2701");
        c.put("hostname", "127.0.0.1");
        c.put("port", String.valueOf(sdp.getPort()));
        c.put("restapiKey", key);
        c.put("ssl", "no");
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("SDP").startDatacollection(p));
    }

    @Test
    void collectsHealthMemoryThreadsAndMailFetch() throws Exception {
        // An empty database error and a null backup error both mean no failure. They are reset
        // here because another test leaves errors set.
        sdp.setSdpDatabaseError("");
        sdp.setSdpBackupError(null);
        Element root = run(config("key-1"));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("SUCCESS", root.getAttribute("DATABASECONSTATUS"));
        assertEquals("SUCCESS", root.getAttribute("BACKUPSCHEDULE"));
        assertEquals("ENABLED", root.getAttribute("BACKUPSCHEDULESTATUS"));
        assertEquals("false", root.getAttribute("MultiplePortalsPresent"));
        assertTrue(Long.parseLong(root.getAttribute("threadCount")) > 1);
        // With no failures, script_health stays empty.
        assertEquals("", root.getAttribute("script_health"));
        String xml = root.getOwnerDocument().getDocumentElement().getTextContent();
        assertTrue(root.getElementsByTagName("TABULAR").getLength() == 2, "MailFetch and MemoryUsage");
        assertTrue(xml.contains("Heap Memory") && xml.contains("RUNNING"), xml);
        // maximum, used and free memory in one unit
        java.util.List<String> heap = rows(root, "MemoryUsage").get(1);
        // Row 1 is the heap row. Maximum must equal used plus free, within 1 to allow for
        // rounding.
        assertEquals(Long.parseLong(heap.get(1)), Long.parseLong(heap.get(2)) + Long.parseLong(heap.get(3)), 1, heap.toString());
    }

    @Test
    void failuresInTheBodyBecomeHealthMessages() throws Exception {
        sdp.setSdpDatabaseError("");
        // The backup error text becomes a health message and marks BACKUPSCHEDULE as FAILED.
        sdp.setSdpBackupError("disk full");
        Element root = run(config("key-1"));
        assertEquals("1", root.getAttribute("script_health"));
        assertEquals("FAILED", root.getAttribute("BACKUPSCHEDULE"));
        assertEquals("disk full", root.getAttribute("script_hmessage_list"));

        sdp.setSdpDatabaseError("Connection refused by database");
        root = run(config("key-1"));
        assertEquals("1", root.getAttribute("script_health"));
        // Messages are joined with "||", the database error first, and availability stays "0".
        assertEquals("Connection refused by database||disk full", root.getAttribute("script_hmessage_list"));
        assertEquals("0", root.getAttribute("script_availability"));
    }

    @Test
    void undefinedOrZeroNonHeapMaximumKeepsTheCollection() throws Exception {
        sdp.setSdpDatabaseError("");
        sdp.setSdpBackupError(null);
        try {
            // A zero maximum must not set an error code or stop the thread data from being
            // collected.
            sdp.setSdpNonHeapMax(0L);
            Element root = run(config("key-1"));
            assertEquals("", root.getAttribute("custom_dc_error_code"));
            assertTrue(Long.parseLong(root.getAttribute("threadCount")) > 1);

            // With a maximum of -1, the used and free values of the Non Heap Memory row, at
            // positions 4 and 5, must stay between 0 and 100.
            sdp.setSdpNonHeapMax(-1L);
            root = run(config("key-1"));
            org.w3c.dom.NodeList rows = root.getElementsByTagName("Row");
            boolean found = false;
            for (int i = 0; i < rows.getLength(); i++) {
                org.w3c.dom.NodeList v = ((Element) rows.item(i)).getElementsByTagName("Value");
                if ("Non Heap Memory".equals(v.item(0).getTextContent())) {
                    long used = Long.parseLong(v.item(4).getTextContent());
                    long free = Long.parseLong(v.item(5).getTextContent());
                    assertTrue(used >= 0 && used <= 100 && free >= 0 && free <= 100, used + "/" + free);
                    found = true;
                }
            }
            assertTrue(found, "Non Heap Memory row");
        } finally {
            // null restores the profile's own maximum for the tests that follow.
            sdp.setSdpNonHeapMax(null);
        }
    }

    @Test
    void invalidKeyAndMissingPage() throws Exception {
        // A key other than "key-1" gives the invalid key health message and the "error" code.
        Element root = run(config("other"));
        assertEquals("ServiceDeskConfiguration.invalidRestAPIKey", root.getAttribute("script_health_message"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));

        // A server with the "nginxplus" profile has no SDP page, so the collector gets a 404. That
        // shows as the error404 message and availability "1".
        VirtHttpStandIn other = new VirtHttpStandIn("nginxplus", 0).start();
        try {
            Properties c = config("key-1");
            c.put("port", String.valueOf(other.getPort()));
            root = run(c);
            assertEquals("1", root.getAttribute("script_availability"));
            assertEquals("am.webclient.discovery.sdp.error404", root.getAttribute("custom_dc_error_message"));
        } finally {
            other.stop();
        }
    }
}

/*
 * Runs the Informix collector, looked up by name in ObjectHolder, against an InformixStandIn
 * server. startHost opens it on a free port with a fixed user and password, and stopHost shuts it
 * after all tests. Every test builds settings with config and calls run, which returns the
 * xmlResponse with whitespace between tags removed, then checks attributes or adjacent Value runs
 * with contains. The cases are a full collection, a refused login, a closed port, and command
 * output given through the settings.
 */
package com.calvodex.eum.informix.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.rdbms.InformixStandIn;

class InformixEUMDataCollectorTest {

    static InformixStandIn host;
    static int port;

    @BeforeAll
    static void startHost() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed again so that the
        // server started next can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host = InformixStandIn.start(port, "informix", "in4mix");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /**
     * The password is the only parameter, so the same settings serve both the good and the refused
     * login.
     */
    static Properties config(String password) {
        Properties p = new Properties();
        p.put("mt", "Informix");
        p.put("mid", "1001");
        p.put("hostname", "localhost");
        p.put("port", String.valueOf(port));
        p.put("informixserver", "ol_standin");
        p.put("username", "informix");
        p.put("password", password);
        return p;
    }

    /**
     * Takes xmlResponse from the raw result map and collapses whitespace between tags, so tests
     * can match sequences such as "</Value><Value>" regardless of indentation.
     */
    static String run(Properties config) {
        HashMap result = ObjectHolder.getDCInstance("Informix").startDatacollection(config);
        return ((String) result.get("xmlResponse")).replaceAll(">\\s+<", "><");
    }

    @Test
    void collectsServerMetricsAndTables() {
        String xml = run(config("in4mix"));
        // Availability 0 here means the collection succeeded; the refused login below gives 1.
        assertTrue(xml.contains("script_availability=\"0\""), xml);
        assertTrue(xml.contains("InformixVersion=\"14.1\""), xml);
        assertTrue(xml.contains("RootPath=\"/opt/informix/chunks/rootdbs\""), xml);
        assertTrue(xml.contains("<Value>stores_demo</Value>"), xml);
        assertTrue(xml.contains("<Value>/opt/informix/chunks/datadbs.1</Value>"), xml);
        // 3 logs of 5120 pages of 2 KB (4 chunks): 30 MB in all, session 1 uses 2 MB of it
        assertTrue(xml.contains("<Value>3400</Value><Value>2.00</Value><Value>30.00</Value><Value>96.77</Value><Value>6.67</Value>"), xml);
    }

    @Test
    void wrongPasswordIsReportedDown() {
        String xml = run(config("wrong"));
        assertTrue(xml.contains("script_availability=\"1\""), xml);
        assertTrue(xml.contains("custom_dc_error_code=\"error\""), xml);
    }

    @Test
    void refusedPortGivesHostPortError() throws Exception {
        Properties config = config("in4mix");
        // The socket is closed before the run, so nothing listens on that port and the collector's
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            config.put("port", String.valueOf(s.getLocalPort()));
        }
        String xml = run(config);
        assertTrue(xml.contains("custom_dc_error_message=\"am.webclient.discovery.informix.hostporterror\""), xml);
    }

    @Test
    void commandOutputRowsFollowTheServerVersionLayout() {
        Properties config = config("in4mix");
        // Monitoring mode together with the informix.cmd.ipc.message.queues value supplies a
        // message-queue listing. Its one data line is expected back as a single row.
        config.put("monitoringModeEnabled", "Yes");
        config.put("informix.cmd.ipc.message.queues", "------ Message Queues --------\n"
                + "key        msqid      owner      perms      used-bytes   messages\n"
                + "0x52564801 32768      informix   660        16           2\n");
        String xml = run(config);
        // 14.10 is past 11.00: key, id, owner, perms, bytes, messages
        assertTrue(xml.contains("<Row><Value>0x52564801</Value><Value>32768</Value><Value>informix</Value>"
                + "<Value>660</Value><Value>16</Value><Value>2</Value></Row>"), xml);
    }
}

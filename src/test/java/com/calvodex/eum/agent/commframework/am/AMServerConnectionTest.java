/*
 * Runs AMServerConnection against a CentralServerStub on a free port. The stub serves monitors.xml
 * from a temporary directory, writes uploaded reports to reports.xml and records in its methods
 * list each method the agent calls. The tests cover a full cycle of start, monitor runs, upload
 * and shutdown, a server given a different key, and a configuration poll that must not loop.
 */
package com.calvodex.eum.agent.commframework.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.stubs.CentralServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's loop against the central server's stand-in: registration, monitor configuration,
 * the monitors' runs, the report upload and the shutdown notification; and a refused key.
 */
class AMServerConnectionTest {

    static final String KEY = "standinagentkey00000000000000000001";

    @TempDir
    Path dir;

    /**
     * On a CI machine, marked by a CI environment variable, a missing /bin/ping fails the test;
     * elsewhere the assumption skips it.
     */
    static void requirePing() {
        boolean present = new File("/bin/ping").canExecute();
        if (System.getenv("CI") != null) {
            assertTrue(present, "iputils-ping (/bin/ping) is missing");
        }
        assumeTrue(present, "iputils-ping not installed");
    }

    private CentralServerStub startStandIn(String key, String monitors) throws Exception {
        Files.write(dir.resolve("monitors.xml"), monitors.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which connection reads back through getPort.
        CentralServerStub standIn = new CentralServerStub(0, dir.resolve("monitors.xml").toFile(), dir.resolve("reports.xml").toFile(), key);
        standIn.start();
        return standIn;
    }

    private AMServerConnection connection(CentralServerStub standIn) {
        Hashtable props = new Hashtable();
        props.put("host", "localhost");
        props.put("port", "" + standIn.getPort());
        // The agent gets the server address, a pollingtime of 1000 and KEY as apiKey; the
        // refused-key test starts its server with a different key.
        props.put("pollingtime", "1000");
        props.put("apiKey", KEY);
        AMServerConnection con = new AMServerConnection();
        con.setProperties(props);
        return con;
    }

    @Test
    void monitorsAreRunAndReportedUntilShutdown() throws Exception {
        requirePing();
        CentralServerStub standIn = startStandIn(KEY, "<MONITORS>"
                + "<UC mid=\"7001\" mt=\"PING\" locid=\"1\" pollinterval=\"1\" dctimeout=\"30\" ut=\"1\"><Ping a=\"127.0.0.1\" pc=\"2\" t=\"5\"/></UC>"
                + "<UC mid=\"7002\" mt=\"PING\" locid=\"1\" pollinterval=\"1\" dctimeout=\"30\" ut=\"1\"><Ping a=\"\" t=\"5\"/></UC>"
                + "</MONITORS>");
        AMServerConnection con = connection(standIn);
        try {
            con.startAgent();
            File reports = dir.resolve("reports.xml").toFile();
            String text = "";
            // Polls up to 60 times, 500 ms apart, so both monitors' reports have 30 seconds to
            // reach reports.xml.
            for (int i = 0; i < 60 && !(text.contains("mid=\"7001\"") && text.contains("mid=\"7002\"")); i++) {
                Thread.sleep(500);
                text = reports.exists() ? new String(Files.readAllBytes(reports.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue(text.contains("<DC  mid=\"7001\" locid=\"1\" availability=\"1\""), text);
            assertTrue(text.contains("<DC  mid=\"7002\" locid=\"1\" availability=\"0\""), text);
            assertTrue(standIn.methods.contains("updateagent"));
        } finally {
            // stop comes before sendShutdownNotification, and the server stops last, so
            // shutdownagent is recorded before the check below.
            con.stop();
            con.sendShutdownNotification();
            standIn.stop();
        }
        assertTrue(standIn.methods.contains("shutdownagent"));
    }

    @Test
    void anInvalidKeyStopsRegistration() throws Exception {
        CentralServerStub standIn = startStandIn("anotherkey000000000000000000000000", "<MONITORS/>");
        try {
            // Returns at once: the version check is answered INVALID KEY, so no registration follows.
            AMServerConnection con = connection(standIn);
            con.startAgent();
            // The stop of an agent that never registered still reaches the server.
            con.stop();
            con.sendShutdownNotification();
        } finally {
            standIn.stop();
        }
        // Only two calls reach the server, the version check and then shutdownagent, with no
        // updateagent between them.
        assertEquals(2, standIn.methods.size());
        assertFalse(standIn.methods.contains("updateagent"));
        assertEquals("shutdownagent", standIn.methods.get(1));
    }

    @Test
    void configurationThatNeverParsesIsAskedForOnce() throws Exception {
        // This UC has neither a child configuration element nor a dctimeout.
        CentralServerStub standIn = startStandIn(KEY, "<MONITORS><UC mid=\"7003\" mt=\"PING\" locid=\"1\" pollinterval=\"1\" ut=\"1\"/></MONITORS>");
        try {
            AMServerConnection con = connection(standIn);
            HashMap config = new HashMap();
            config.put("host", "localhost");
            config.put("port", "" + standIn.getPort());
            config.put("apiKey", KEY);
            // getDetails runs on its own thread, so a retry loop would leave the thread alive
            // after the 20-second join instead of hanging the test.
            Thread poll = new Thread(() -> con.getDetails(new URLConnector(config, "AGENT", "DATATHREAD"), "method=checkforupdate", false));
            poll.start();
            poll.join(20000);
            assertFalse(poll.isAlive());
        } finally {
            standIn.stop();
        }
        // Exactly one getconfig follows checkforupdate, so the unparsable reply is not requested
        // again.
        assertEquals(List.of("checkforupdate", "getconfig"), standIn.methods);
    }
}

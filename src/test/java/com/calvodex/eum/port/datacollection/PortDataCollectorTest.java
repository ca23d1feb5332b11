/*
 * Checks the Port collector against a loopback ServerSocket while it is open. After closing it,
 * the test reuses the same port number to check that MAIL discovery reports a refused connection,
 * and a malformed host name is shown to give error 5401.
 */
package com.calvodex.eum.port.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** TCP port check on its own (mt Port) and as the mail monitor's discovery step. */
class PortDataCollectorTest {

    @Test
    void openAndClosedPort() throws Exception {
        int closedPort;
        // Port 0 on the loopback address gives a free port with a backlog of 1, enough for the
        // single check.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Hashtable<String, String> config = new Hashtable<>();
            config.put("host", "127.0.0.1");
            config.put("port", "" + server.getLocalPort());
            HashMap open = ObjectHolder.getDCInstance("Port").startDatacollection(config);
            assertEquals("1", open.get("availability"));
            assertEquals("0", open.get("error_code"));
            // The number is kept so that, once try closes the socket, the same port has nothing
            // listening for the discovery step.
            closedPort = server.getLocalPort();
        }
        Hashtable<String, String> mail = new Hashtable<>();
        mail.put("a", "127.0.0.1");
        mail.put("port", "" + closedPort);
        // MAIL discovery reads its host from "a" and gives error code 5309 with the matching
        // message key "eum.dc.errorcode.5309".
        HashMap closed = ObjectHolder.getDiscoveryInstance("MAIL").discover(mail);
        assertEquals("failed", closed.get("authentication"));
        assertEquals("5309", closed.get("error_code"));
        assertEquals("eum.dc.errorcode.5309", closed.get("error"));
    }

    @Test
    void unknownHost() {
        Hashtable<String, String> config = new Hashtable<>();
        // "[::1" has an unclosed bracket, so it cannot be resolved as a host and the collector
        // returns error 5401.
        config.put("hostname", "[::1");
        config.put("port", "80");
        assertEquals("5401", new PortDataCollector().startDatacollection(config).get("error_code"));
    }
}

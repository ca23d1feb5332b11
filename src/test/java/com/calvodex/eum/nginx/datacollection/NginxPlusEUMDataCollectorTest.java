/*
 * Runs the NginxPlus collector against VirtHttpStandIn in its nginxplus profile, and separately
 * against a port with nothing listening. tables sums up every TABULAR element as its name plus
 * data-row count, so one list holds all the zone tables for checking. The refused case expects no
 * metric attributes and no tables at all.
 */
package com.calvodex.eum.nginx.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs against the NGINX Plus API profile of the HTTP stand-in. */
class NginxPlusEUMDataCollectorTest {

    static Properties config(int port) {
        Properties c = new Properties();
        c.put("mid", "1401");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        c.put("ssl", "false");
        c.put("UserName", "admin");
        c.put("Password", "pw");
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("NginxPlus").startDatacollection(p));
    }

    /**
     * Returns entries such as "Server Zones:1", one per table in document order.
     */
    static List<String> tables(Element root) {
        List<String> out = new ArrayList<>();
        NodeList tabs = root.getElementsByTagName("TABULAR");
        for (int i = 0; i < tabs.getLength(); i++) {
            Element t = (Element) tabs.item(i);
            // One Row is subtracted for the header, so a table with a header and one zone row
            // gives 1.
            out.add(t.getAttribute("tableName") + ":" + (t.getElementsByTagName("Row").getLength() - 1));
        }
        return out;
    }

    @Test
    void collectsConnectionsRequestsAndZoneTables() throws Exception {
        VirtHttpStandIn nginx = new VirtHttpStandIn("nginxplus", 0).start();
        try {
            Element root = run(config(nginx.getPort()));
            assertEquals("0", root.getAttribute("script_availability"));
            assertTrue(Long.parseLong(root.getAttribute("connectionsAcceptedTotal")) >= 1);
            assertTrue(Long.parseLong(root.getAttribute("httpRequestsTotal")) >= 3);
            assertEquals("0", root.getAttribute("sslHandshakesFailedTotal"));
            List<String> t = tables(root);
            // Each name carries the expected data-row count, so a table that is present but empty
            // or with extra rows also fails.
            for (String name : new String[] {"Server Zones:1", "Upstream Zones:1", "Upstream Servers:1", "Cache:1",
                    "TCP UDP Server Zones:1", "TCP UDP Upstream Zone:1", "TCP UDP Upstream Server:1"}) {
                assertTrue(t.contains(name), name + " in " + t);
            }
        } finally {
            nginx.stop();
        }
    }

    @Test
    void refusedPortGivesNoMetrics() throws Exception {
        // The port is taken from a socket that is closed at once, so connections to it are
        // refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Element root = run(config(closed));
        // getAttribute returns an empty string for an absent attribute, so "" means the collector
        // wrote no connection count.
        assertEquals("", root.getAttribute("connectionsAcceptedTotal"));
        assertTrue(tables(root).isEmpty());
    }
}

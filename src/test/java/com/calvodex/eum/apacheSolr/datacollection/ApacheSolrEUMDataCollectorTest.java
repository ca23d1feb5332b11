package com.calvodex.eum.apacheSolr.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.datastores.DatastoreHttpStandIn;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs against the Solr profile of the HTTP stand-in. */
class ApacheSolrEUMDataCollectorTest {

    static DatastoreHttpStandIn node;

    @BeforeAll
    static void start() throws Exception {
        node = new DatastoreHttpStandIn("solr", 0); node.store("books").put("1", "{\"title\":\"a\"}"); node.start();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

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
        HashMap res = ObjectHolder.getDCInstance("ApacheSolr").startDatacollection(p);
        String xml = (String) res.get("xmlResponse");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static List<List<String>> rows(Element root, String table) {
        List<List<String>> out = new ArrayList<>();
        NodeList tabs = root.getElementsByTagName("TABULAR");
        for (int i = 0; i < tabs.getLength(); i++) {
            Element t = (Element) tabs.item(i);
            if (!table.equals(t.getAttribute("tableName"))) continue;
            NodeList rs = t.getElementsByTagName("Row");
            for (int r = 0; r < rs.getLength(); r++) {
                List<String> vals = new ArrayList<>();
                NodeList vs = ((Element) rs.item(r)).getElementsByTagName("Value");
                for (int v = 0; v < vs.getLength(); v++) vals.add(vs.item(v).getTextContent());
                out.add(vals);
            }
        }
        return out;
    }

    @Test
    void collectsCoreMetricsAndTables() throws Exception {
        Element root = run(config(node.getPort()));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("1", root.getAttribute("totalCore"));
        assertEquals("std", root.getAttribute("deployementMode"));
        assertEquals(String.valueOf(Runtime.getRuntime().maxMemory()), root.getAttribute("Maximum"));
        assertTrue(Integer.parseInt(root.getAttribute("currentThread")) > 0);
        List<List<String>> cores = rows(root, "cores");
        assertEquals(List.of("books", "127.0.0.1", "1", "1", "0", "active", "true"), cores.get(1).subList(0, 7));
        assertEquals(List.of("coreName", "cacheName", "coreCacheName"), rows(root, "cache").get(0).subList(0, 3));
    }

    @Test
    void refusedPortIsReportedDown() throws Exception {
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Element root = run(config(free));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("am.webclient.discovery.server.connectivity.error", root.getAttribute("custom_dc_error_message"));
    }
}

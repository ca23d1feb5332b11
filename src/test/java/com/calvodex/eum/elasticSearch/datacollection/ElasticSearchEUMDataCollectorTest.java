package com.calvodex.eum.elasticSearch.datacollection;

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

/** Runs against the Elasticsearch profile of the HTTP stand-in. */
class ElasticSearchEUMDataCollectorTest {

    static DatastoreHttpStandIn node;

    @BeforeAll
    static void start() throws Exception {
        node = new DatastoreHttpStandIn("elasticsearch", 0).start();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    static Properties config(int port) {
        Properties c = new Properties();
        c.put("mid", "501");
        c.put("mt", "ElasticSearchNode");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        return c;
    }

    static Element run(Properties p) throws Exception {
        HashMap res = ObjectHolder.getDCInstance("ElasticSearchNode").startDatacollection(p);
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
    void collectsNodeMetricsAndTables() throws Exception {
        Element root = run(config(node.getPort()));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("stand-in-cluster", root.getAttribute("clusterName"));
        assertEquals("Master,Data,Ingest", root.getAttribute("nodeType"));
        assertEquals(System.getProperty("java.version"), root.getAttribute("javaVersion"));
        assertTrue(Float.parseFloat(root.getAttribute("usedHeapPercent")) > 0);
        assertTrue(Float.parseFloat(root.getAttribute("httpTotal")) >= 4);
        assertEquals("http", rows(root, "thread").get(1).get(0));
        assertEquals(List.of("cacheName", "totalSize", "evictions"), rows(root, "cache").get(0));
        assertEquals(4, rows(root, "breaker").size());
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

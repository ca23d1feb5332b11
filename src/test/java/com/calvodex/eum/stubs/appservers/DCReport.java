package com.calvodex.eum.stubs.appservers;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Assumptions;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The appservers tests' view of a collector's report: the DC root and its TABULAR rows. */
public final class DCReport {

    public final Element root;

    public DCReport(HashMap result) throws Exception {
        String xml = (String) result.get("xmlResponse");
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    public String attr(String name) {
        return root.getAttribute(name);
    }

    /** Rows of the named table (header row first), each as column -> value when header is set. */
    public List<List<String>> rows(String table) {
        List<List<String>> out = new ArrayList<>();
        NodeList tabs = root.getElementsByTagName("TABULAR");
        for (int i = 0; i < tabs.getLength(); i++) {
            Element t = (Element) tabs.item(i);
            if (!table.equals(t.getAttribute("tableName"))) continue;
            NodeList rs = t.getChildNodes();
            for (int r = 0; r < rs.getLength(); r++) {
                if (!(rs.item(r) instanceof Element)) continue;
                List<String> vals = new ArrayList<>();
                NodeList vs = ((Element) rs.item(r)).getElementsByTagName("Value");
                for (int v = 0; v < vs.getLength(); v++) vals.add(vs.item(v).getTextContent());
                out.add(vals);
            }
        }
        return out;
    }

    /** Data rows of a table as header -> value maps. */
    public List<Map<String, String>> table(String table) {
        List<List<String>> rows = rows(table);
        List<Map<String, String>> out = new ArrayList<>();
        for (int r = 1; r < rows.size(); r++) {
            Map<String, String> m = new HashMap<>();
            for (int c = 0; c < rows.get(0).size() && c < rows.get(r).size(); c++) m.put(rows.get(0).get(c), rows.get(r).get(c));
            out.add(m);
        }
        return out;
    }

    /** DCComponents as the agent builds it: every named component on. */
    public static Properties components(String... names) {
        Properties p = new Properties();
        for (String n : names) p.put(n, Boolean.TRUE);
        return p;
    }

    /** A service .ci/run starts: fails under CI when it is not listening, else skips. */
    public static void requireService(String what, int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return;
        } catch (Exception e) {
            if (System.getenv("CI") != null) fail(what + " on localhost:" + port + " is needed: " + e);
            Assumptions.abort("no " + what + " on localhost:" + port);
        }
    }
}

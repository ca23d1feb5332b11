package com.calvodex.eum.stubs.appservers;

import static org.junit.jupiter.api.Assertions.fail;

import com.calvodex.eum.util.DCXml;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.w3c.dom.Element;

/** The appservers tests' view of a collector's report: the DC root and its TABULAR rows. */
public final class DCReport {

    public final Element root;

    public DCReport(HashMap result) throws Exception {
        root = DCXml.root(result);
    }

    public DCReport(Element root) {
        this.root = root;
    }

    /** The first run of a monitor as the agent makes it, sent with the named components (DCXml.agentRun). */
    public static DCReport agentRun(Properties config, String... components) throws Exception {
        return new DCReport(DCXml.agentRun(config, components));
    }

    public String attr(String name) {
        return root.getAttribute(name);
    }

    /** Rows of the named table (header row first), each as column -> value when header is set. */
    public List<List<String>> rows(String table) {
        return DCXml.rows(root, table);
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

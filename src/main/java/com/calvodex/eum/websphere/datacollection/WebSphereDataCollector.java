/*
 * Runs one collection in a fixed order: builds the collector, checks authentication, and only when
 * that passes asks for data. A failed check returns an error document at once, and any exception
 * along the way yields the down error instead of partial data. NodeName and ServerName are root
 * attributes rewritten for each node-server key, so with several keys the last one iterated stays.
 * flatten and appendTable turn each module's nested maps and lists into rows and then into one
 * TABULAR element.
 */
package com.calvodex.eum.websphere.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WebSphere monitor as the agent runs it: builds a WASJMXDataCollector from the monitor configuration (host,
 * port = SOAP port, username, password, mode BASE or ND, node, server, resourceid, DCComponents) and writes its
 * result as the DC document. Flat modules (JVM, transactions) become root attributes; every other module becomes a
 * TABULAR whose rows are its innermost property sets, with a first column Resource naming the keys that lead to them.
 */
public class WebSphereDataCollector implements DataCollectorInterface {

    @Override
    public HashMap startDatacollection(Hashtable config) {
        // DCComponents is read with get below, because getProperty returns only String values.
        Properties props = (Properties) config;
        HashMap<String, String> result = new HashMap<>();
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // A parser setup failure is thrown rather than reported as an error document.
            throw new IllegalStateException(e);
        }
        Element root = doc.createElement("DC");
        doc.appendChild(root);
        try {
            // A missing or non-numeric port throws NumberFormatException, caught below as the down
            // error; mode defaults to BASE and resourceid to -1.
            WASJMXDataCollector was = new WASJMXDataCollector(props.getProperty("host"), Integer.parseInt(props.getProperty("port")),
                    props.getProperty("username"), props.getProperty("password"), props.getProperty("mode", "BASE"), props.getProperty("node"),
                    props.getProperty("server"), Integer.parseInt(props.getProperty("resourceid", "-1")), false, true,
                    (Properties) props.get("DCComponents"));
            Properties auth = was.CheckAuthentication();
            // Fails unless authentication is "passed" and no error is set; missing availability
            // and time default to "0" and "-1".
            if (!"passed".equals(auth.get("authentication")) || auth.getProperty("error") != null) {
                Util.setErrorMsg(root, auth.getProperty("availability", "0"), auth.getProperty("ConnectionTime", "-1"), auth.getProperty("error"),
                        auth.getProperty("error"), "error");
                return Util.getReponseInMap(doc, result);
            }
            // Here "0" marks success; the catch below writes "1" for the down case.
            root.setAttribute("script_availability", "0");
            root.setAttribute("script_responsetime", auth.getProperty("ConnectionTime"));
            Properties data = was.startDatacollection();
            for (Object nodeServer : data.keySet()) {
                // A limit of 2 keeps later colons in the server part: "n1:s1:x" gives node "n1"
                // and server "s1:x"; a key with no colon gives an empty server name.
                String[] ns = String.valueOf(nodeServer).split(":", 2);
                root.setAttribute("NodeName", ns[0]);
                root.setAttribute("ServerName", ns.length > 1 ? ns[1] : "");
                Properties modules = (Properties) data.get(nodeServer);
                // Sorting the module names fixes the order of attributes and tables between runs.
                for (Object m : new TreeSet<>(modules.keySet())) {
                    String module = String.valueOf(m);
                    List<Map<String, Object>> rows = new ArrayList<>();
                    flatten(modules.get(module), "", rows);
                    // A single row with an empty Resource means the module value was itself a leaf
                    // map, such as {HeapSize=512, Used=200}, so its entries become root
                    // attributes.
                    if (rows.size() == 1 && "".equals(rows.get(0).get("Resource"))) {
                        rows.get(0).forEach((k, v) -> { if (!"Resource".equals(k)) root.setAttribute(k, String.valueOf(v)); });
                    } else {
                        appendTable(doc, root, module, rows);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("WebSphereDataCollector : startDatacollection : " + e);
            Util.setErrorMsg(root, "1", "-1", "am.webclient.websphere.down", "am.webclient.websphere.down", "error");
        }
        return Util.getReponseInMap(doc, result);
    }

    /** Collects the innermost property sets of a module's value as rows, each named by the keys that lead to it. */
    private static void flatten(Object value, String name, List<Map<String, Object>> rows) {
        // List items keep the same name, so several rows can share one Resource; values that are
        // neither list nor map add no row.
        if (value instanceof List) {
            for (Object item : (List) value) {
                flatten(item, name, rows);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A map is a leaf when none of its values nest further; an empty map counts as a leaf
            // and yields a row with only Resource.
            boolean leaf = map.values().stream().noneMatch(v -> v instanceof Map || v instanceof List);
            if (leaf) {
                Map<String, Object> row = new HashMap<>();
                map.forEach((k, v) -> row.put(String.valueOf(k), v));
                // Put after the copy, so it replaces any entry that is itself named Resource.
                row.put("Resource", name);
                rows.add(row);
            } else {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // Keys join with "#": {pool1={conn={a=1}}} gives one row named "pool1#conn".
                    flatten(e.getValue(), name.isEmpty() ? String.valueOf(e.getKey()) : name + "#" + e.getKey(), rows);
                }
            }
        }
    }

    private static void appendTable(Document doc, Element root, String module, List<Map<String, Object>> rows) {
        // The columns are the sorted union of every row's keys, so rows with different keys still
        // line up under one header.
        TreeSet<String> columns = new TreeSet<>();
        rows.forEach(r -> columns.addAll(r.keySet()));
        columns.remove("Resource");
        Element table = doc.createElement("TABULAR");
        table.setAttribute("tableName", module);
        Element header = doc.createElement("Row");
        Util.addRowElement(doc, header, "Resource");
        columns.forEach(c -> Util.addRowElement(doc, header, c));
        table.appendChild(header);
        for (Map<String, Object> r : rows) {
            Element row = doc.createElement("Row");
            Util.addRowElement(doc, row, String.valueOf(r.get("Resource")));
            // A row lacking a column gets an empty cell, keeping every row as wide as the header.
            columns.forEach(c -> Util.addRowElement(doc, row, r.containsKey(c) ? String.valueOf(r.get(c)) : ""));
            table.appendChild(row);
        }
        root.appendChild(table);
    }
}

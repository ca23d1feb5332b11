package com.calvodex.eum.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The tests' reader of a collector's report: the root of its xmlResponse and the rows of its TABULAR tables. */
public final class DCXml {

    private DCXml() {
    }

    /** The root element of an XML text. */
    public static Element root(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The root element (the DC) of a collector result's xmlResponse. */
    public static Element root(Map result) throws Exception {
        return root((String) result.get("xmlResponse"));
    }

    /** Rows (header row first) of every TABULAR named table, each as its Value texts; empty when there is none. */
    public static List<List<String>> rows(Element root, String table) {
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
}

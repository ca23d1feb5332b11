package com.calvodex.eum.util;

import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.MonitorConfDetails;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The tests' reader of a collector's report: the root of its xmlResponse and the rows of its TABULAR tables. */
public final class DCXml {

    private static final AtomicInteger mids = new AtomicInteger(7000);

    private DCXml() {
    }

    /** The root element of an XML text. */
    public static Element root(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * A monitor's first run as the agent makes it: MonitorConfDetails caches the <UC> (its
     * configuration, and its components as DCCOMPONENTS) and schedules it; returns the <DC> report of
     * that run and forgets the monitor.
     */
    public static Element agentRun(String uc) throws Exception {
        return agentRun(uc, true);
    }

    /** As agentRun(uc); with forget false the monitor stays cached and scheduled. */
    public static Element agentRun(String uc, boolean forget) throws Exception {
        MonitorConfDetails details = ObjectHolder.getInstance().getMonitorConfDetails();
        String mid = root(uc).getAttribute("mid");
        // another test's monitor of the same id would be taken as unchanged
        details.removeCacheEntry(mid);
        details.checkAndUpdateMonitor(uc, "test", "agentrun", "APPSERVER", new ArrayList());
        try {
            for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                String queued = ReportCollector.getInstance().getReportForHost("APPSERVER", "test");
                NodeList reports = queued.isEmpty() ? null : root(queued).getChildNodes();
                for (int i = 0; reports != null && i < reports.getLength(); i++) {
                    Node dc = reports.item(i);
                    if (dc instanceof Element && mid.equals(((Element) dc).getAttribute("mid"))) {
                        return (Element) dc;
                    }
                }
            }
            throw new AssertionError("no report of monitor " + mid);
        } finally {
            if (forget) {
                details.removeCacheEntry(mid);
            }
        }
    }

    /**
     * agentRun of a monitor of a new mid: its configuration (mt included) as the child element of its
     * <UC>, sent with the named components.
     */
    public static Element agentRun(Properties config, String... components) throws Exception {
        StringBuilder uc = new StringBuilder("<UC mid=\"" + mids.incrementAndGet() + "\" mt=\"" + config.get("mt") + "\" locid=\"1\" pollinterval=\"60\" dctimeout=\"120\" ut=\"1\"><C");
        config.forEach((k, v) -> uc.append(' ').append(k).append("=\"").append(v).append('"'));
        uc.append("/><DCCOMPONENTS>");
        for (String c : components) {
            uc.append("<COMPONENT name=\"").append(c).append("\" DefaultPollInterval=\"1\"/>");
        }
        return agentRun(uc.append("</DCCOMPONENTS></UC>").toString());
    }

    /** The cached configuration of a monitor (what its runs are handed). */
    public static Hashtable cached(String mid) {
        return (Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get(mid);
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

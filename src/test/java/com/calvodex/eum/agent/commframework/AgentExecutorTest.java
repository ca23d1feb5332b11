/*
 * Drives AgentExecutor through runs for monitor ids cached in the MonitorConfDetails held by
 * ObjectHolder, then reads back what each run queued in ReportCollector. The cache helper seeds
 * the tables a run reads by mid, setID picks the mid, and run or a scheduled task produces the
 * report that report parses out of the queued XML. Each test uses its own mid, from 8101 to 8106,
 * because cache entries are removed only in the poll-interval test.
 */
package com.calvodex.eum.agent.commframework;

import static com.calvodex.eum.util.DCXml.agentRun;
import static com.calvodex.eum.util.DCXml.cached;
import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.AMScheduleManager;
import com.calvodex.eum.agent.util.MonitorConfDetails;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class AgentExecutorTest {

    /**
     * Fills the two per-mid tables a run reads: properties with mid, mt, locid 1 and dctimeout as
     * a string, and a configuration whose only key is an empty host a.
     */
    private static void cache(String mid, String mt, String dctimeout) {
        MonitorConfDetails details = ObjectHolder.getInstance().getMonitorConfDetails();
        Hashtable props = new Hashtable();
        props.put("mid", mid);
        props.put("mt", mt);
        props.put("locid", "1");
        props.put("dctimeout", dctimeout);
        Hashtable conf = new Hashtable();
        conf.put("a", "");
        details.getCacheProperties().put(mid, props);
        details.getCacheConfiguration().put(mid, conf);
    }

    /** The queued <DC> element of mid, read as XML. */
    private static Element report(String mid) throws Exception {
        // All queued reports for host APPSERVER_0 come back as one XML document; an empty string
        // means nothing is queued yet, which the timeout test relies on while it polls.
        String all = ReportCollector.getInstance().getReportForHost("APPSERVER_0", "test");
        if (all.isEmpty()) {
            throw new AssertionError("no report queued");
        }
        Element app = root(all);
        for (int i = 0; i < app.getElementsByTagName("DC").getLength(); i++) {
            Element dc = (Element) app.getElementsByTagName("DC").item(i);
            if (mid.equals(dc.getAttribute("mid"))) {
                return dc;
            }
        }
        throw new AssertionError("no report for " + mid + " in " + all);
    }

    @Test
    void availabilityIsTakenFromTheResult() {
        HashMap plain = new HashMap();
        plain.put("availability", "1");
        plain.put("script_availability", "1");
        // With availability present the result follows it, so 1 is returned; the next two cases
        // show that neither script_availability nor the DC inside an xmlResponse decides it.
        assertEquals(1, AgentExecutor.fetchAvailability(plain));
        HashMap script = new HashMap();
        script.put("script_availability", "1");
        assertEquals(0, AgentExecutor.fetchAvailability(script));
        HashMap xml = new HashMap();
        xml.put("xmlResponse", "<DC script_availability=\"0\"/>");
        assertEquals(1, AgentExecutor.fetchAvailability(xml));
    }

    @Test
    void aSequenceReportCarriesItsSummaryAndStepsUnderItsMid() throws Exception {
        // The RESTAPISequence result: each step under its child id, the summary under the parent's mid.
        HashMap step = new HashMap();
        step.put("availability", 1);
        step.put("stepName", "login");
        step.put("data", new byte[1]);
        HashMap summary = new HashMap();
        summary.put("script_availability", 0);
        summary.put("TransactionTime", 12L);
        HashMap result = new java.util.LinkedHashMap();
        result.put("8105_1", step);
        result.put("8105", summary);
        AgentExecutor executor = new AgentExecutor();
        // The executor's id must match the summary key 8105, whose values become the parent DC's
        // attributes while the 8105_1 entry becomes a nested DC.
        executor.setID("8105");
        ReportCollector.updateReport("8105", executor.fetchXMLResponseFromDCResult(result));
        Element dc = report("8105");
        assertEquals("0", dc.getAttribute("script_availability"));
        assertEquals("12", dc.getAttribute("TransactionTime"));
        assertTrue(dc.hasAttribute("ct"));
        Element child = (Element) dc.getElementsByTagName("DC").item(0);
        assertEquals("8105_1", child.getAttribute("mid"));
        assertEquals("1", child.getAttribute("availability"));
        assertEquals("login", child.getAttribute("stepName"));
    }

    @Test
    void aComponentIsSkippedUntilItsPollIntervalHasPassed() throws Exception {
        // Slow has a DefaultPollInterval of 60 and Fast one of 0, both inside one PING monitor
        // whose Ping host is empty.
        String uc = "<UC mid=\"8106\" mt=\"PING\" locid=\"1\" pollinterval=\"60\" dctimeout=\"30\" ut=\"1\"><Ping a=\"\" pc=\"1\" t=\"5\"/>"
                + "<DCCOMPONENTS><COMPONENT name=\"Fast\" DefaultPollInterval=\"0\"/><COMPONENT name=\"Slow\" DefaultPollInterval=\"60\"/></DCCOMPONENTS></UC>";
        try {
            agentRun(uc, false);
            // After the first run, the cached configuration holds DCCOMPONENTS, a map from
            // component name to Properties carrying LastDCTime, and DCComponents, a Properties of
            // Boolean flags per component.
            Hashtable conf = cached("8106");
            Map<String, Properties> components = (Map<String, Properties>) conf.get("DCCOMPONENTS");
            String firstRun = components.get("Slow").getProperty("LastDCTime");
            assertEquals(Boolean.TRUE, ((Properties) conf.get("DCComponents")).get("Slow"));
            AgentExecutor executor = new AgentExecutor();
            executor.setID("8106");
            // An immediate second run flags Fast TRUE but Slow FALSE and leaves Slow's LastDCTime
            // at the first run's value, because its interval has not yet passed.
            executor.run();
            assertEquals(Boolean.TRUE, ((Properties) conf.get("DCComponents")).get("Fast"));
            assertEquals(Boolean.FALSE, ((Properties) conf.get("DCComponents")).get("Slow"));
            assertEquals(firstRun, components.get("Slow").getProperty("LastDCTime"));
        } finally {
            ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry("8106");
        }
    }

    @Test
    void monitorTypeIsRemappedAndDctimeoutTurnedIntoMilliseconds() throws Exception {
        cache("8101", "PingMonitor", "7");
        AgentExecutor executor = new AgentExecutor();
        executor.setID("8101");
        executor.run();
        Hashtable conf = (Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("8101");
        assertEquals("PING", conf.get("mt"));
        // The stored dctimeout is the seconds value times 1000, kept as a string: 7 becomes 7000,
        // and getTimeout returns the same number.
        assertEquals("7000", conf.get("dctimeout"));
        assertEquals(7000, executor.getTimeout());
        // The PING collector ran: an empty host is reported unavailable under its monitor id.
        assertEquals("0", report("8101").getAttribute("availability"));
    }

    @Test
    void aFailingRunSendsAnErrorReport() throws Exception {
        // Without a monitor type the run fails (a NullPointerException whose message has quotes).
        cache("8102", "PING", "30");
        ((Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get("8102")).remove("mt");
        AgentExecutor executor = new AgentExecutor();
        executor.setID("8102");
        executor.run();
        Element dc = report("8102");
        assertEquals("0", dc.getAttribute("availability"));
        // The error report carries availability 0, error_code 3002 and script_availability 1, and
        // the double quote from the exception message survives into the parsed error_msg
        // attribute.
        assertEquals("3002", dc.getAttribute("error_code"));
        assertEquals("1", dc.getAttribute("script_availability"));
        assertTrue(dc.getAttribute("error_msg").contains("\""), dc.getAttribute("error_msg"));

        // A collector that fails (here: no collector for the type) is reported as an error too.
        cache("8104", "NoSuchType", "30");
        executor = new AgentExecutor();
        executor.setID("8104");
        executor.run();
        dc = report("8104");
        assertEquals("3002", dc.getAttribute("error_code"));
        // The message names NoSuchType, so a failed collector lookup is reported with the same
        // 3002 code.
        assertTrue(dc.getAttribute("error_msg").contains("NoSuchType"), dc.getAttribute("error_msg"));
    }

    @Test
    void aRunLongerThanDctimeoutIsReportedAsTimeout() throws Exception {
        // A dctimeout of 1 becomes 1000 milliseconds; the ping settings below are set so the run
        // lasts longer than that.
        cache("8103", "PING", "1");
        Hashtable conf = (Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("8103");
        conf.put("a", "127.0.0.1");
        conf.put("pc", "12");
        conf.put("t", "30");
        AMScheduleManager manager = new AMScheduleManager("timeouttest");
        AgentExecutor executor = new AgentExecutor();
        executor.setID("8103");
        try {
            manager.scheduleTask(executor, 0, 0);
            Element dc = null;
            // Up to 20 checks 500 ms apart give the report 10 seconds to appear, and report throws
            // AssertionError while nothing for 8103 is queued.
            for (int i = 0; i < 20 && dc == null; i++) {
                Thread.sleep(500);
                try {
                    dc = report("8103");
                } catch (AssertionError notYet) {
                    // not reported yet
                }
            }
            assertEquals("3002", dc.getAttribute("error_code"));
            assertEquals("0", dc.getAttribute("availability"));
        } finally {
            // Stops the threads of the manager created for this test, whether or not the run has
            // finished.
            manager.shutDownAllThreads();
        }
    }
}

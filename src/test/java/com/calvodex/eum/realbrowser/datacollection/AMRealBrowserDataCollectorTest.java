/*
 * Runs the REALBROWSER collector end to end. start serves three HTML pages on a local port and
 * starts a CentralServerStub on the port read from conf/AppServer.xml. Each test calls play with
 * its own monitor id and script. The collector fetches that script, plays it in the browser, and
 * returns availability and an XML response. The tests check step rows, error codes, message
 * arguments and the calls the stub received. stop shuts the browser agent down and waits for its
 * port to close before stopping both servers.
 */
package com.calvodex.eum.realbrowser.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.play.RBMAgentController;
import com.calvodex.eum.stubs.CentralServerStub;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.XMLParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REALBROWSER monitor as the agent runs it: the recorded script comes from the central
 * server's stand-in (getSeleniumScript), RBMAgentController starts the browser agent with
 * RealBrowser/startRealBrowserAgent.sh, the agent plays the script in headless Chromium against
 * pages served here, and the screenshots go back to the stand-in (imgFileUpload). The browser
 * agent is stopped at the end as the agent stops its modules.
 */
class AMRealBrowserDataCollectorTest {

    @TempDir
    static Path dir;

    static HttpServer pages;
    static CentralServerStub standIn;
    static String base;

    static void requireChromium() {
        // Both the browser and its driver must be executable at these fixed paths.
        boolean present = new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute();
        // Under CI a missing browser fails the class; elsewhere assumeTrue skips it.
        if (System.getenv("CI") != null) {
            assertTrue(present, "chromium / chromium-driver are missing");
        }
        assumeTrue(present, "chromium / chromium-driver not installed");
    }

    @BeforeAll
    static void start() throws Exception {
        requireChromium();
        if (System.getProperty("eum.home") == null) {
            System.setProperty("eum.home", ".");
        }
        // Port 0 binds a free loopback port, and base is then built from the port actually bound.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = 200;
            String body;
            if ("/".equals(path)) {
                body = "<html><head><title>Home</title></head><body><a id=\"next\" href=\"/next\">Next</a></body></html>";
            } else if ("/form".equals(path)) {
                body = "<html><head><title>Form</title></head><body><input type=\"checkbox\" id=\"agree\"> Agree"
                        + "<input type=\"checkbox\" id=\"news\" checked> News</body></html>";
            } else if ("/next".equals(path)) {
                body = "<html><head><title>Next</title></head><body>Second page</body></html>";
            } else {
                // Any other path, such as /missing, gets 404 with an HTML body, which the 5404
                // test relies on.
                code = 404;
                body = "<html><body>Not here</body></html>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html");
            // The exact byte length is given, so the body is sent with a fixed length that matches
            // the single write below.
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        pages.start();
        base = "http://127.0.0.1:" + pages.getAddress().getPort();
        // The collector talks to the server named in conf/AppServer.xml.
        Hashtable server = (Hashtable) XMLParser.parseAPPServer("conf" + File.separator + "AppServer.xml").values().iterator().next();
        // The stub listens on the port of the first server entry in AppServer.xml, since the
        // collector connects there. Its monitors.xml, reports.xml and uploads live in the
        // temporary directory.
        standIn = new CentralServerStub(Integer.parseInt(String.valueOf(server.get("port"))), dir.resolve("monitors.xml").toFile(),
                dir.resolve("reports.xml").toFile(), null);
        standIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // standIn stays null when start ended early, for example when the browser check skipped
        // the class, and then there is nothing to stop.
        if (standIn == null) {
            return;
        }
        try {
            // What Starter does with its modules when the agent stops.
            new RBMAgentController().shutDown();
            boolean stopped = false;
            // Polls up to 40 times at 250 ms, about 10 seconds, until a connection to the browser
            // agent's port is refused.
            for (int i = 0; i < 40 && !stopped; i++) {
                Thread.sleep(250);
                try (Socket s = new Socket("localhost", Constants.rbmPort)) {
                    stopped = false;
                } catch (Exception e) {
                    stopped = true;
                }
            }
            assertTrue(stopped, "the browser agent still listens on " + Constants.rbmPort);
        } finally {
            // The stub and the page server are stopped in finally, so they are released even when
            // the browser agent did not stop.
            standIn.stop();
            pages.stop(0);
        }
    }

    private static Map play(String mid, String script) throws Exception {
        // The script is stored URL-encoded as <mid>.script in the temporary directory shared with
        // the CentralServerStub. The collector fetches it through getSeleniumScript.
        Files.write(dir.resolve(mid + ".script"), URLEncoder.encode(script, "UTF-8").getBytes(StandardCharsets.UTF_8));
        long updated = System.currentTimeMillis();
        Properties config = new Properties();
        config.put("mid", mid);
        config.put("resourcename", "rbmtest" + mid);
        config.put("thinkTime", "0");
        config.put("pageLoadTime", "30");
        config.put("isScreenShot", "true");
        config.put("browserType", "2");
        config.put("updatedTime", "" + updated);
        config.put("agentid", "1");
        config.put("locid", "7");
        try {
            return ObjectHolder.getDCInstance("REALBROWSER").startDatacollection(config);
        } finally {
            // Files the run leaves under RealBrowser/scripts start with the resource name and an
            // underscore, and screenshots start with the monitor id and an underscore. Each test
            // uses its own id, so this removes only that run's files.
            for (File f : new File("RealBrowser" + File.separator + "scripts").listFiles((d, n) -> n.startsWith("rbmtest" + mid + "_"))) {
                f.delete();
            }
            // the uploaded screenshot zip stays behind in the agent
            for (File f : new File("RealBrowser" + File.separator + "ScreenShots").listFiles((d, n) -> n.startsWith(mid + "_"))) {
                f.delete();
            }
        }
    }

    @Test
    void twoStepScriptGivesStepTimesAndAvailability() throws Exception {
        Map result = play("3101", "begin_step(\"Home\")\n"
                + "load_page(\"" + base + "/\")\n"
                + "wait_for_page_to_load()\n"
                + "begin_step(\"Next\")\n"
                + "click_element_by_id(\"next\",\"Next link\",\"\")\n"
                + "wait_for_page_to_load()\n"
                + "verify_page_load_status()\n");
        String xml = (String) result.get("xmlResponse");
        // The XML is passed as the failure message, so a failing run shows the whole report.
        assertEquals(1, result.get("availability"), xml);
        assertTrue(xml.contains("error_code=\"0\"") && xml.contains("script_availability=\"0\"") && xml.contains("locid=\"7\""), xml);
        // Each step row holds the step name, a response time in digits, 1, the status text and the
        // step number, in script order. The second row closes the table.
        assertTrue(xml.matches("(?s).*<Row><Value>Home</Value><Value>\\d+</Value><Value>1</Value><Value>Step Available.</Value><Value>1</Value></Row>"
                + "<Row><Value>Next</Value><Value>\\d+</Value><Value>1</Value><Value>Step Available.</Value><Value>2</Value></Row></TABULAR>.*"), xml);
        assertTrue(standIn.methods.contains("getSeleniumScript"));
        assertTrue(standIn.methods.contains("imgFileUpload"));
        // The uploaded screenshots land in the stub's uploads folder inside the temporary
        // directory.
        assertTrue(new File(dir.toFile(), "uploads").list().length > 0);
    }

    @Test
    void missingElementFailsItsStepWith5408() throws Exception {
        // setElementTimeOut("1") shortens the wait for the element that is not on the page.
        Map result = play("3102", "setElementTimeOut(\"1\")\n"
                + "begin_step(\"Home\")\n"
                + "load_page(\"" + base + "/\")\n"
                + "begin_step(\"Go on\")\n"
                + "click_element_by_id(\"nothere\",\"Missing link\",\"\")\n");
        String xml = (String) result.get("xmlResponse");
        assertEquals(0, result.get("availability"), xml);
        assertTrue(xml.contains("error_code=\"5408\""), xml);
        // The 5408 arguments start with the element's label, its locator and the failing step's
        // name.
        assertTrue(xml.contains("script_message=\"eum.dc.errorcode.5408\"") && xml.contains("script_message_args=\"Missing link,id=nothere,Go on,"), xml);
        // fSId is the id marshalled into the second begin_step, the step that failed.
        assertTrue(xml.contains("fSId=\"10000000000000002\""), xml);
    }

    @Test
    void checkAndUncheckFindTheirBoxes() throws Exception {
        // On /form the box agree starts unchecked and news starts checked, so each action has
        // something to change.
        Map result = play("3104", "setElementTimeOut(\"1\")\n"
                + "begin_step(\"Form\")\n"
                + "load_page(\"" + base + "/form\")\n"
                + "wait_for_page_to_load()\n"
                + "check_by_id(\"agree\",\"Agree\",\"\")\n"
                + "uncheck_by_id(\"news\",\"News\",\"\")\n");
        String xml = (String) result.get("xmlResponse");
        assertEquals(1, result.get("availability"), xml);
        assertTrue(xml.contains("error_code=\"0\""), xml);
    }

    @Test
    void notFoundPageGives5404() throws Exception {
        Map result = play("3103", "begin_step(\"Missing page\")\n"
                + "load_page(\"" + base + "/missing\")\n"
                + "wait_for_page_to_load()\n"
                + "verify_page_load_status()\n");
        String xml = (String) result.get("xmlResponse");
        assertEquals(0, result.get("availability"), xml);
        assertTrue(xml.contains("error_code=\"5404\""), xml);
        assertTrue(xml.contains("script_message_args=\"" + base + "/missing\""), xml);
        // The failed step gets no row in the table.
        assertFalse(xml.contains("<Row><Value>Missing page"), xml);
    }
}

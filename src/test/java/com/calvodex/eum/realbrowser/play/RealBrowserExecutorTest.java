package com.calvodex.eum.realbrowser.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.util.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The row of the recorded script that a script error is reported against (searchrowcount), with
 * the generated header above the script's lines and blank lines in it. No browser is started: the
 * browser type given has no set_browser line. The cases given browser type 2 play a local page in
 * the headless browser that conf/geckoprops.conf names.
 */
class RealBrowserExecutorTest {

    static final File SCRIPT = new File("RealBrowser" + File.separator + "scripts" + File.separator + "rbmtest_rows.py");
    // Served at / 300 ms after each request, with status 404 at any other path: a field whose
    // typing shows in #typed and a list whose selection shows in #picked.
    static final String PAGE = "<html><body><input id='q' oninput='typed.textContent=this.value'>"
            + "<select id='s' onchange='picked.textContent=this.value'><option value='a'>A</option><option value='b'>B</option></select>"
            + "<div id='typed'>-</div><div id='picked'>-</div></body></html>";
    static HttpServer server;
    static String url;

    @BeforeAll
    static void home() throws Exception {
        if (System.getProperty("eum.home") == null) {
            System.setProperty("eum.home", ".");
        }
        System.setProperty("python.path", "RealBrowser" + File.separator + "scripts");
        System.setProperty("python.cachedir.skip", "true");
        // An earlier test may have loaded Constants before eum.home was set, so without the driver
        // path that conf/geckoprops.conf gives.
        if (Constants.getChromeDriverPath().isEmpty()) {
            Properties gecko = new Properties();
            gecko.load(new FileInputStream(new File("conf", "geckoprops.conf")));
            Constants.setChromeDriverPath(gecko.getProperty("chromeDriverPath"));
        }
    }

    @BeforeAll
    static void page() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders("/".equals(ex.getRequestURI().getPath()) ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    // Without chromium the browser cases are skipped, and under CI they fail.
    static void requireChromium() {
        boolean present = new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute();
        assumeTrue(present || System.getenv("CI") != null, "chromium / chromium-driver not installed");
    }

    @AfterEach
    void clean() {
        SCRIPT.delete();
    }

    // settings: monitor property names and values that replace the defaults below
    private static Map play(String script, Object... settings) throws Exception {
        Files.write(SCRIPT.toPath(), script.getBytes(StandardCharsets.UTF_8));
        Hashtable<Object, Object> p = new Hashtable<Object, Object>();
        p.put("mid", 3201L);
        p.put("bt", 5);
        p.put("bv", 1401);
        p.put("tt", 0);
        p.put("pglt", 30);
        p.put("jserr", false);
        p.put("isTestPlayBack", false);
        p.put("locId", -1);
        p.put("ct", System.currentTimeMillis());
        p.put("sfn", SCRIPT.getAbsolutePath());
        p.put("ssDc", false);
        p.put("storeHtmlResp", false);
        p.put("storeTroubleScrnSht", true);
        p.put("resolution", "1366,768");
        p.put("userAgent", "");
        p.put("totpKey", "");
        // A second fetch of the script, so the error is reported instead of a refetch request.
        p.put("refetchScriptCount", 2);
        for (int i = 0; i < settings.length; i += 2) {
            p.put(settings[i], settings[i + 1]);
        }
        return new RealBrowserExecutorPool().execute(p);
    }

    @Test
    void runtimeErrorIsReportedAtItsScriptRowPastBlankLines() throws Exception {
        Map r = play("begin_step(\"10000000000000001\",\"Home\")\n\nno_such_command(\"x\")\n");
        assertEquals(9011, r.get("errorCode"));
        assertEquals(false, r.get("availability"));
        assertEquals("3", ((HashMap) r.get("errorVariables")).get("searchrowcount"));
    }

    @Test
    void semicolonOutsideQuotesIsASyntaxErrorAtItsRow() throws Exception {
        Map r = play("begin_step(\"10000000000000001\",\"Home\")\nload_page(\"http://h/;x\")\npause(\"1\");pause(\"1\")\n");
        assertEquals(9011, r.get("errorCode"));
        assertEquals("3", ((HashMap) r.get("errorVariables")).get("searchrowcount"));
    }

    private static Map<String, Object> resource(String name, double start) {
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("name", name);
        res.put("startTime", start);
        res.put("duration", 10.0);
        return res;
    }

    // The step measures the report takes from each step (generateReport): the page's
    // navigation-timing time and its resources in start order.
    @Test
    void stepTimesComeFromNavigationTimingAndResourcesKeepTheirStartOrder() {
        TransactionStep step = new TransactionStep(10000000000000001L, "Home", "http://h/", "");
        step.begin();
        step.end();
        Map<String, Object> timing = new HashMap<String, Object>();
        timing.put("navigationStart", 1000L);
        timing.put("loadEventEnd", 1850L);
        Map<String, Object> sizes = new HashMap<String, Object>();
        for (String name : new String[] {"http://h/", "http://h/a.js", "http://h/b.css", "http://h/c.png"}) {
            Map<String, Object> size = new HashMap<String, Object>();
            size.put("contentType", "text/plain");
            size.put("contentLength", "100");
            sizes.put(name, size);
        }
        step.setPerformanceMetrics(timing, "http://h/", sizes);
        assertEquals(850L, step.getStepResponseTime(-1).get("responseTime"));

        ArrayList<Object> resources = new ArrayList<Object>();
        resources.add(resource("http://h/a.js", 120.4));
        resources.add(resource("http://h/b.css", 95.2));
        resources.add(resource("http://h/c.png", 95.7));
        step.setResourceMetrics(resources, sizes);
        JSONArray metrics = step.getResourceMetrics();
        assertEquals(3, metrics.length(), metrics.toString());
        assertEquals("http://h/b.css", ((Map) metrics.get(0)).get("name"));
        assertEquals("http://h/c.png", ((Map) metrics.get(1)).get("name"));
        assertEquals("http://h/a.js", ((Map) metrics.get(2)).get("name"));
    }

    // The driver listener times each action: the page load from the request to the loaded page.
    @Test
    void pageLoadActionIsTimedByTheDriverListener() throws Exception {
        requireChromium();
        long ct = System.currentTimeMillis();
        play("begin_step(\"10000000000000001\",\"Home\")\nload_page(\"" + url + "\")\n", "bt", 2, "ct", ct);
        StepAction load = RealBrowserExecutorPool.getExecutorInstance("3201_-1_" + ct).transactionResult.get(0).getActions().get(0);
        assertTrue(load.getStepTime() >= 300, load.toString());
    }

    // The trouble screenshot of a failed run is reported by a path that is still there to upload:
    // the zip with screenshot collection on, the screenshot itself with it off.
    @Test
    void troubleScreenshotOfAFailedRunIsReportedByAFileThatIsKept() throws Exception {
        requireChromium();
        for (boolean collect : new boolean[] {false, true}) {
            Map r = play("begin_step(\"10000000000000001\",\"Home\")\nload_page(\"" + url + "gone\")\n", "bt", 2, "ssDc", collect, "currStat", 5);
            assertEquals(false, r.get("availability"));
            File shot = new File((String) r.get("screenShotfilePath"));
            assertEquals(collect ? ".zip" : ".png", shot.getName().substring(shot.getName().lastIndexOf('.')));
            assertTrue(shot.delete(), shot + " was deleted before it was reported");
        }
    }

    // Screenshot collection with script update hands every element action to smart playback,
    // which must still type the keys and select the item.
    @Test
    void typeKeysAndSelectItemAreReplayedInScreenshotCollection() throws Exception {
        requireChromium();
        Map r = play("update_intelligent_play_candidates(\"true\")\nbegin_step(\"10000000000000001\",\"Home\")\nload_page(\"" + url + "\")\n"
                + "type_keys_by_id(\"q\",\"hello\")\nselectItem(\"id\",\"s\",\"value\",\"b\",\"\",\"\")\n"
                + "assertTextOrElementByAttributesPresent(\"id\",\"typed\",\"hello\",\"false\")\n"
                + "assertTextOrElementByAttributesPresent(\"id\",\"picked\",\"b\",\"false\")\n", "bt", 2, "ssDc", true);
        assertEquals(true, r.get("availability"), String.valueOf(r));
    }
}

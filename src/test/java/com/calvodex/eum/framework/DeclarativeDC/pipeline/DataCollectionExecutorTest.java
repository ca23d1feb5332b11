/*
 * Runs the SQL and API declarative pipelines end to end on small inline templates. ship writes a
 * template and a checksums.sha256 entry for it into a per-test temporary home, and points the
 * webnms.rootdir system property there, so it must run before an executor is built. After each
 * test, forgetTemplate clears that property and invalidates the registry entry, so no resolved
 * template carries over to the next test. context fills the fields that both context types share,
 * and table flattens a named TABULAR element into a grid of strings whose first row is the header.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.framework.DeclarativeDC.integrity.TemplateIntegrityVerifier;
import com.calvodex.eum.framework.DeclarativeDC.parser.MonitorTypeDataCollectorRegistry;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.ApiDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Both declarative pipelines through their entries, on small templates registered in a checksum list. */
class DataCollectionExecutorTest {

    /**
     * JUnit supplies a fresh temporary directory per test, used as the home for that test's single
     * template.
     */
    @TempDir
    Path home;

    /**
     * Set by ship, then read by context and by forgetTemplate.
     */
    private String monitorType;

    @AfterEach
    void forgetTemplate() {
        // Cleared so that a later test cannot resolve templates from this test's temporary home,
        // which is deleted afterwards.
        System.clearProperty("webnms.rootdir");
        MonitorTypeDataCollectorRegistry.invalidate(monitorType);
    }

    /** Ships {@code template} as conf/DataCollection/<mt>.xml of a home of its own, with its checksum listed. */
    private void ship(String mt, String template) throws Exception {
        monitorType = mt;
        Path dir = Files.createDirectories(home.resolve("conf/DataCollection"));
        File file = dir.resolve(mt + ".xml").toFile();
        Files.write(file.toPath(), template.getBytes(StandardCharsets.UTF_8));
        // Each checksum line is the hash, two spaces, then the file name; the verifier matches
        // entries by file name, as the parser test shows.
        Files.write(dir.resolve("checksums.sha256"),
                (TemplateIntegrityVerifier.sha256(file) + "  " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("webnms.rootdir", home.toString());
    }

    private <C extends DataCollectionContext> C context(C ctx, Map<String, String> conf) {
        // The monitor type equals the template file name given to ship, and AppManager is the
        // application name the verifier accepts.
        ctx.setMonitorType(monitorType);
        ctx.setApplicationName("AppManager");
        ctx.setResourceid(7L);
        ctx.setExternalConfParams(conf);
        return ctx;
    }

    /**
     * Collects each Row's Value texts in document order; getElementsByTagName searches all
     * descendants. A missing table throws AssertionError, so the test fails right here instead of
     * on a null value.
     */
    private static String[][] table(Element dc, String name) {
        NodeList tables = dc.getElementsByTagName("TABULAR");
        for (int t = 0; t < tables.getLength(); t++) {
            Element table = (Element) tables.item(t);
            if (name.equals(table.getAttribute("tableName"))) {
                NodeList rows = table.getElementsByTagName("Row");
                String[][] cells = new String[rows.getLength()][];
                for (int r = 0; r < rows.getLength(); r++) {
                    NodeList values = ((Element) rows.item(r)).getElementsByTagName("Value");
                    cells[r] = new String[values.getLength()];
                    for (int v = 0; v < values.getLength(); v++) {
                        cells[r][v] = values.item(v).getTextContent();
                    }
                }
                return cells;
            }
        }
        throw new AssertionError("no table " + name);
    }

    /**
     * ${conf.x} reads the external conf map and ${selfcollector.Info::major} reads the major
     * column that the Info collector returned. The default sa applies when conf has no username.
     * Info returns major 2, so the 'major lt 2' variant of Items is false and the default variant
     * runs. Broken queries a table that does not exist, and Optional belongs to the OFF component.
     */
    private static final String SQL_TEMPLATE = "<monitor name='sqltest'><params>"
            + "<param name='jdbcUrl' value='${conf.url}'/>"
            + "<param name='username' value='${conf.username}' default='sa'/>"
            + "<param name='password' value=''/>"
            + "<param name='major' value='${selfcollector.Info::major}' type='int'/>"
            + "</params><dataCollectors>"
            + "<sqlCollector name='Info' outputType='scalar' dcComponentName='INFO'><collectorVariant condition='default' mode='single'>"
            + "<sql id='v' timeout='10'>SELECT 2 AS \"major\", 'h2' AS \"engine\"</sql></collectorVariant></sqlCollector>"
            + "<sqlCollector name='Items' outputType='tabular'>"
            + "<collectorVariant condition='major lt 2' mode='single'><sql>SELECT 'old' AS \"kind\"</sql></collectorVariant>"
            + "<collectorVariant condition='default' mode='single'>"
            + "<sql>SELECT * FROM (VALUES (1, 'a', 'x'), (2, 'b', NULL)) AS t(\"id\", \"name\", \"tag\")</sql>"
            + "<metricMappings><metricMapping metric='Id' column='id'/>"
            + "<metricMapping metric='Key' concatColumns='name, tag' separator=':'/></metricMappings>"
            + "</collectorVariant></sqlCollector>"
            + "<sqlCollector name='Broken' outputType='scalar'><collectorVariant mode='single'>"
            + "<sql>SELECT * FROM no_such_table</sql></collectorVariant></sqlCollector>"
            + "<sqlCollector name='Optional' outputType='scalar' dcComponentName='OFF'><collectorVariant mode='single'>"
            + "<sql>SELECT 1 AS \"optional\"</sql></collectorVariant></sqlCollector>"
            + "</dataCollectors></monitor>";

    @Test
    void sqlPipelineWritesScalarsAndTablesAndGoesOnPastAFailingQuery() throws Exception {
        ship("sqltest", SQL_TEMPLATE);
        Map<String, String> conf = new HashMap<>();
        conf.put("url", "jdbc:h2:mem:sqltest");
        DatabaseDCContext ctx = context(new DatabaseDCContext(), conf);
        Properties components = new Properties();
        // Mapping OFF to FALSE turns off the Optional collector through its dcComponentName, so
        // its optional attribute never appears.
        components.put("OFF", Boolean.FALSE);
        ctx.setDcComponents(components);

        Document doc = new DBDataCollectionExecutor(ctx).getCollectedDataAsXml(ctx);
        Element dc = doc.getDocumentElement();
        assertEquals("0", dc.getAttribute("script_availability"));
        assertEquals("2", dc.getAttribute("major"));
        assertEquals("h2", dc.getAttribute("engine"));
        assertFalse(dc.hasAttribute("optional"));
        // Because the param is typed int, major is stored as the Integer 2, not the string "2".
        assertEquals(2, ctx.getProcessedDCParams().get("major"));
        // conf has no username key, so the param falls back to its default, sa.
        assertEquals("sa", ctx.getProcessedDCParams().get("username"));
        // Items is the only tabular collector, and the failing Broken query does not stop the run
        // or change availability.
        assertEquals(1, dc.getElementsByTagName("TABULAR").getLength());
        String[][] items = table(dc, "Items");
        // Worked grid: header Id,Key; the row (1,'a','x') gives Key a:x; the row (2,'b',NULL)
        // gives b:, because the separator is kept and NULL contributes nothing.
        assertEquals("Id,Key|1,a:x|2,b:", String.join("|", new String[] { String.join(",", items[0]),
                String.join(",", items[1]), String.join(",", items[2]) }));
        assertTrue(ctx.getDataCollectionResult().hasResultSet("Info"));
        assertFalse(ctx.getDataCollectionResult().hasResultSet("Broken"));
        // The connection is expected to be cleared from the context once the run ends.
        assertEquals(null, ctx.getConnection());
    }

    @Test
    void sqlPipelineReportsDownWhenItCannotConnect() throws Exception {
        ship("sqldown", SQL_TEMPLATE);
        Map<String, String> conf = new HashMap<>();
        // No JDBC driver accepts this URL, so DriverManager's "No suitable driver" message becomes
        // the script_message.
        conf.put("url", "jdbc:nosuchdriver://localhost/x");
        DatabaseDCContext ctx = context(new DatabaseDCContext(), conf);

        // This format is newline-separated key=value lines, with script_availability first.
        String text = new DBDataCollectionExecutor(ctx).getCollectedDataAPMConfFormat(ctx);
        assertTrue(text.startsWith("script_availability=1\nscript_message=No suitable driver"), text);
        assertTrue(text.contains("custom_dc_error_code=error\n"), text);
    }

    /**
     * Writes a JSON reply with the given status code; the length is declared before the body is
     * written, and close ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The apiCheckUrl param is the connection check: with base ending in /down, the check hits the
     * 404 handler and the run reports down. Status sends the token as the X-Token header and the
     * handler echoes it back, so state becomes t0k. Queues POSTs {"owner":"t0k"}; the handler
     * renames owner to name and appends that object as a second queue that has no depth. Missing
     * gets a 404 response.
     */
    private static final String API_TEMPLATE = "<monitor name='apitest'><params>"
            + "<param name='base' value='${conf.url}'/>"
            + "<param name='apiCheckUrl' value='${param.base}/health'/>"
            + "<param name='timeout' value='5' type='int'/>"
            + "<param name='token' value='${conf.token}'/>"
            + "</params><dataCollectors>"
            + "<apiCollector name='Status' outputType='scalar'><collectorVariant condition='default'>"
            + "<request id='status' url='${param.base}/status'><header name='X-Token' value='${param.token}'/></request>"
            + "<metricMappings><metricMapping metric='state' source='$.state'/>"
            + "<metricMapping metric='uptime' source='$.server.uptime'/></metricMappings></collectorVariant></apiCollector>"
            + "<apiCollector name='Queues' outputType='tabular'><collectorVariant condition='default' rowsPath='$.queues'>"
            + "<request id='list' method='POST' url='${param.base}/queues'>"
            + "<header name='Content-Type' value='application/json'/><body>{\"owner\":\"${param.token}\"}</body></request>"
            + "<metricMappings><metricMapping metric='Name' source='$.name'/>"
            + "<metricMapping metric='Depth' source='$.depth'/></metricMappings></collectorVariant></apiCollector>"
            + "<apiCollector name='Missing' outputType='scalar'><collectorVariant condition='default'>"
            + "<request url='${param.base}/missing'/></collectorVariant></apiCollector>"
            + "</dataCollectors></monitor>";

    @Test
    void apiPipelineWritesJsonValuesAndGoesOnPastAFailingRequest() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer routes each request to the longest matching context path, so the "/" context
        // catches every other path with a 404.
        server.createContext("/api/health", e -> reply(e, 200, "{}"));
        server.createContext("/api/status", e -> reply(e, 200,
                "{\"state\":\"" + e.getRequestHeaders().getFirst("X-Token") + "\",\"server\":{\"uptime\":12}}"));
        server.createContext("/api/queues", e -> reply(e, 200, "{\"queues\":[{\"name\":\"q1\",\"depth\":3},"
                + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("owner", "name") + "]}"));
        server.createContext("/", e -> reply(e, 404, "{}"));
        server.start();
        try {
            ship("apitest", API_TEMPLATE);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> conf = new HashMap<>();
            // Including /api in base makes ${param.base}/status resolve to /api/status, which
            // matches the contexts above.
            conf.put("url", base + "/api");
            conf.put("token", "t0k");
            ApiDCContext ctx = context(new ApiDCContext(), conf);

            Element dc = new APIDataCollectionExecutor(ctx).getCollectedDataAsXml(ctx).getDocumentElement();
            assertEquals("0", dc.getAttribute("script_availability"));
            assertEquals("t0k", dc.getAttribute("state"));
            assertEquals("12", dc.getAttribute("uptime"));
            // script_responsetime must equal the total request time that the context accumulated.
            assertEquals(String.valueOf(ctx.getTotalRequestTime()), dc.getAttribute("script_responsetime"));
            String[][] queues = table(dc, "Queues");
            assertEquals(3, queues.length);
            assertEquals("q1,3", String.join(",", queues[1]));
            // The appended queue has no depth field, so its Depth cell is empty, giving t0k
            // followed by a trailing comma.
            assertEquals("t0k,", String.join(",", queues[2]));
            assertFalse(ctx.getDataCollectionResult().hasResultSet("Missing"));

            // With base ending in /down, the health check at /down/health falls to the 404
            // handler, so collection stops with the HTTP status message.
            conf.put("url", base + "/down");
            ApiDCContext down = context(new ApiDCContext(), conf);
            Element failed = new APIDataCollectionExecutor(down).getCollectedDataAsXml(down).getDocumentElement();
            assertEquals("1", failed.getAttribute("script_availability"));
            assertEquals("Connection check failed, HTTP status [404] : Not Found", failed.getAttribute("script_message"));
        } finally {
            server.stop(0);
        }
    }
}

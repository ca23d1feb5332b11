/*
 * Tests the steps that run before collection. ParamResolver turns declared params into typed
 * values in the context's processed params. SelfCollectorResolver runs the collectors those params
 * reference and fills the params from their metrics. ConditionEvaluator tests variant conditions
 * against a param map. The context helper parses a monitor from the given params and collectors
 * into the template and sets external conf with host=db1 and an empty port.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.framework.DeclarativeDC.parser.MonitorXmlParser;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;

import java.io.StringReader;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Param resolution, self-collector references and conditions. */
class PreprocessTest {

    /**
     * port is given as an empty string so the tests see an empty conf value fall back to the
     * param's default.
     */
    private static DatabaseDCContext context(String params, String collectors) throws Exception {
        DatabaseDCContext ctx = new DatabaseDCContext();
        ctx.setMonitorTypeTemplate(MonitorXmlParser.parse(new StringReader(
                "<monitor><params>" + params + "</params><dataCollectors>" + collectors + "</dataCollectors></monitor>")));
        Map<String, String> conf = new HashMap<>();
        conf.put("host", "db1");
        conf.put("port", "");
        ctx.setExternalConfParams(conf);
        return ctx;
    }

    @Test
    void paramsResolveConfAndEarlierParamsTypedWithDefaults() throws Exception {
        // Resolution trace: conf.port is empty, so port takes its default 5432 and is typed as
        // int. url combines conf.host, the earlier param.port and the absent conf key, which
        // becomes empty. 'TRUE' becomes Boolean.TRUE, and a param with no value is left out. ver
        // depends on a collector, so it is deferred: it is not set yet, but Info is recorded as a
        // collector to run, with a definition pairing ver with metric major.
        DatabaseDCContext ctx = context("<param name='port' value='${conf.port}' default='5432' type='int'/>"
                + "<param name='url' value='jdbc:x://${conf.host}:${param.port}/${conf.absent}'/>"
                + "<param name='on' value='TRUE' type='boolean'/><param name='none'/>"
                + "<param name='ver' value='v${selfcollector.Info::major}'/>", "");
        ParamResolver.resolve(ctx);
        assertEquals(5432, ctx.getProcessedDCParams().get("port"));
        assertEquals("jdbc:x://db1:5432/", ctx.getProcessedDCParams().get("url"));
        assertEquals(Boolean.TRUE, ctx.getProcessedDCParams().get("on"));
        assertFalse(ctx.getProcessedDCParams().containsKey("none"));
        assertFalse(ctx.getProcessedDCParams().containsKey("ver"));
        assertEquals("[Info]", ctx.getSelfCollectorNames().toString());
        assertEquals("ver", ctx.getSelfCollectorParamDefs().get(0).getParamName());
        assertEquals("major", ctx.getSelfCollectorParamDefs().get(0).getMetricName());
    }

    @Test
    void badParamsFailNamingTheParamWithoutItsSecret() throws Exception {
        // When a value cannot be cast, the message names the param but shows the value masked as
        // *****.
        IllegalArgumentException cast = assertThrows(IllegalArgumentException.class, () -> ParamResolver.resolve(
                context("<param name='dbPassword' value='abc' type='int'/>", "")));
        assertTrue(cast.getMessage().startsWith("Param [dbPassword] value [*****]"), cast.getMessage());
        // Params resolve in declaration order, so a reference to b, which is declared later, fails
        // with IllegalStateException. An unknown prefix such as env is unsupported.
        assertThrows(IllegalStateException.class, () -> ParamResolver.resolve(
                context("<param name='a' value='${param.b}'/><param name='b' value='1'/>", "")));
        assertThrows(UnsupportedOperationException.class, () -> ParamResolver.resolve(
                context("<param name='a' value='${env.HOME}'/>", "")));
    }

    @Test
    void selfCollectorsMustBeScalarAndGiveTheReferencedMetric() throws Exception {
        // Info is a scalar collector returning major as the text '15'. Rows is tabular.
        String collectors = "<sqlCollector name='Info' outputType='scalar'><collectorVariant mode='single'>"
                + "<sql>SELECT '15' AS \"major\"</sql></collectorVariant></sqlCollector>"
                + "<sqlCollector name='Rows' outputType='tabular'><collectorVariant mode='single'>"
                + "<sql>SELECT 1 AS \"n\"</sql></collectorVariant></sqlCollector>";
        // Four contexts cover success, a metric the collector lacks, a tabular collector and an
        // unknown collector. Each is resolved first, then given its own connection to the same
        // named H2 database.
        DatabaseDCContext ok = context("<param name='major' value='${selfcollector.Info::major}' type='int'/>", collectors);
        DatabaseDCContext missing = context("<param name='minor' value='${selfcollector.Info::minor}'/>", collectors);
        DatabaseDCContext tabular = context("<param name='n' value='${selfcollector.Rows::n}'/>", collectors);
        DatabaseDCContext unknown = context("<param name='n' value='${selfcollector.Nope::n}'/>", collectors);
        for (DatabaseDCContext ctx : new DatabaseDCContext[] { ok, missing, tabular, unknown }) {
            ParamResolver.resolve(ctx);
            ctx.setConnection(DriverManager.getConnection("jdbc:h2:mem:preprocess"));
        }
        try {
            // Running Info fills major, with the text '15' cast to the int 15 by the param's type,
            // and keeps Info's result set in the context's collection result.
            SelfCollectorResolver.resolve(ok);
            assertEquals(15, ok.getProcessedDCParams().get("major"));
            assertTrue(ok.getDataCollectionResult().hasResultSet("Info"));
            // A missing metric and an unknown collector both give IllegalStateException, while
            // referencing a tabular collector gives UnsupportedOperationException.
            assertThrows(IllegalStateException.class, () -> SelfCollectorResolver.resolve(missing));
            assertThrows(UnsupportedOperationException.class, () -> SelfCollectorResolver.resolve(tabular));
            assertThrows(IllegalStateException.class, () -> SelfCollectorResolver.resolve(unknown));
        } finally {
            // All four connections are closed in finally, whichever assertion fails.
            for (DatabaseDCContext ctx : new DatabaseDCContext[] { ok, missing, tabular, unknown }) {
                ctx.getConnection().close();
            }
        }
    }

    @Test
    void conditionsCompareByTheLiteralsType() {
        Map<String, Object> params = new HashMap<>();
        params.put("version", 17);
        params.put("os", "Red Hat Linux");
        params.put("cluster", Boolean.TRUE);
        params.put("big", 17L);
        // Per the assertions, "Default" is recognised after trimming and regardless of case,
        // operators ignore case, and negative integer literals parse. String literals are quoted,
        // contains works on substrings, and eq on strings is case-sensitive.
        ConditionEvaluator evaluator = new ConditionEvaluator();
        assertTrue(evaluator.evaluate(" Default ", params));
        assertTrue(evaluator.evaluate("version GTE 17", params));
        assertFalse(evaluator.evaluate("version lt -1", params));
        assertTrue(evaluator.evaluate("os contains 'Red Hat'", params));
        assertFalse(evaluator.evaluate("os eq 'red hat linux'", params));
        assertTrue(evaluator.evaluate("cluster eq TRUE", params));
        // Each of these throws IllegalArgumentException. The cases include a missing operand, an
        // unknown param, a blank condition and a literal with an explicit plus sign. They also
        // include literals whose type differs from the value's class, such as '17' against Integer
        // 17 and 17 against the Long 17L.
        for (String bad : new String[] { "version gte", "missing eq 1", "version eq '17'", "big eq 17",
                "os gt 'a'", "cluster neq false", "version eq +5", " " }) {
            assertThrows(IllegalArgumentException.class, () -> evaluator.evaluate(bad, params), bad);
        }
    }
}

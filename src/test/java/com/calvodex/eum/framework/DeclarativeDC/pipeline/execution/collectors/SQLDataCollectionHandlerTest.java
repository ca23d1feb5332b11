/*
 * Tests how a SQL collector picks one of its variants by the "version" param and how a variant's
 * sql statements run, against an in-memory H2 database. The run helper parses a monitor that holds
 * a single collector named C with scalar output. It puts the version into a fresh
 * DatabaseDCContext with an H2 connection, dispatches through DataCollectionHandler.forCollector,
 * and returns the scalar map as text. The variant helper writes one variant element in single
 * mode.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.framework.DeclarativeDC.parser.MonitorXmlParser;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ScalarResultSet;

import java.io.StringReader;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/** Variant choice and the sql rules, on H2. */
class SQLDataCollectionHandlerTest {

    /**
     * The connection is closed in finally, so each call releases it even when collect throws, as
     * several assertThrows cases below make it do.
     */
    private static String run(String variants, int version) throws Exception {
        DataCollector collector = MonitorXmlParser.parse(new StringReader("<monitor><dataCollectors>"
                + "<sqlCollector name='C' outputType='scalar'>" + variants + "</sqlCollector></dataCollectors></monitor>"))
                .getDataCollectors().getCollectors().get(0);
        DatabaseDCContext ctx = new DatabaseDCContext();
        ctx.putProcessedDCParam("version", version);
        ctx.setConnection(DriverManager.getConnection("jdbc:h2:mem:handler"));
        try {
            return ((ScalarResultSet) DataCollectionHandler.forCollector(collector).collect(ctx, collector)).getData().toString();
        } finally {
            ctx.getConnection().close();
        }
    }

    /**
     * A null condition leaves the condition attribute out entirely, which is how a variant without
     * a condition is written.
     */
    private static String variant(String condition, String sql) {
        return "<collectorVariant" + (condition == null ? "" : " condition='" + condition + "'")
                + " mode='single'><sql>" + sql + "</sql></collectorVariant>";
    }

    @Test
    void theFirstMatchingConditionWinsElseTheDefault() throws Exception {
        // The default variant is listed first, yet the assertions show that conditions are tried
        // before it, in document order. 12 passes "gte 10" first and gives ten. 7 fails "gte 10",
        // then passes "gte 5" and gives five. 1 matches neither, so the default gives d.
        String variants = variant("default", "SELECT 'd' AS \"v\"") + variant("version gte 10", "SELECT 'ten' AS \"v\"")
                + variant("version gte 5", "SELECT 'five' AS \"v\"");
        assertEquals("{v=ten}", run(variants, 12));
        assertEquals("{v=five}", run(variants, 7));
        assertEquals("{v=d}", run(variants, 1));
        // With no default and no matching condition (1 is not greater than 99), collect throws
        // IllegalStateException instead of returning an empty result.
        assertThrows(IllegalStateException.class, () -> run(variant("version gt 99", "SELECT 1"), 1));
    }

    @Test
    void sqlsRunInOrderOnlyInSingleModeAndAFailureNamesTheSql() throws Exception {
        // The mode is matched regardless of case ('SINGLE'), and both statements run in order,
        // their columns merged into one scalar map. The timeout attribute is accepted on an sql
        // element.
        assertEquals("{a=1, b=2}", run("<collectorVariant mode='SINGLE'><sql>SELECT 1 AS \"a\"</sql>"
                + "<sql timeout='5'>SELECT 2 AS \"b\"</sql></collectorVariant>", 1));
        // A variant with no mode, like one with mode 'multiple', is refused with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> run("<collectorVariant><sql>SELECT 1</sql></collectorVariant>", 1));
        assertThrows(UnsupportedOperationException.class,
                () -> run("<collectorVariant mode='multiple'><sql>SELECT 1</sql></collectorVariant>", 1));
        // The second statement fails because the table does not exist, and the message names the
        // collector and the statement's position as "2 of 2".
        IllegalStateException failed = assertThrows(IllegalStateException.class, () -> run(
                "<collectorVariant mode='single'><sql>SELECT 1</sql><sql id='bad'>SELECT * FROM nothing</sql></collectorVariant>", 1));
        assertTrue(failed.getMessage().startsWith("Data collection failed for collector [C], sql 2 of 2"), failed.getMessage());
    }
}

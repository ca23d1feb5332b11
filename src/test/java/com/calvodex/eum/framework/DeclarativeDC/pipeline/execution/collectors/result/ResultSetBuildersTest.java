/*
 * Tests the two result builders. ResultSetBuilder turns JDBC results into scalar or tabular
 * output, and JsonResultSetBuilder does the same for JSON text. Each is chosen by an output type
 * and optional metric mappings, receives one or more inputs through add, and is finished with
 * build(name). The mapping helper makes a MetricMapping from a metric name and a source column or
 * path. The add helper runs a query and hands its ResultSet to the builder.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ScalarResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.TabularResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResultSetBuildersTest {

    private static MetricMapping mapping(String metric, String source) {
        MetricMapping mapping = new MetricMapping();
        mapping.setMetric(metric);
        mapping.setSource(source);
        return mapping;
    }

    private static void add(ResultSetBuilder builder, Statement st, String sql) throws SQLException {
        builder.add(st.executeQuery(sql));
    }

    @Test
    void sqlBuildersMapScalarsAndTables() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:builders"); Statement st = c.createStatement()) {
            // "Scalar" is accepted in mixed case. The mapped metrics appear in mapping order,
            // taking only the first row of the first query (up=1, not 2).
            ResultSetBuilder mapped = ResultSetBuilder.forOutputType("Scalar",
                    Arrays.asList(mapping("up", "a"), mapping("name", "b"), mapping("gone", "zz")));
            add(mapped, st, "SELECT 1 AS \"a\", 'x' AS \"b\" UNION ALL SELECT 2, 'y'");
            // This query has column b but no row, and name ends empty instead of x, so a later
            // result carrying the source column replaces the earlier value. gone's source zz
            // appears in no result, so it is an empty string.
            add(mapped, st, "SELECT 'z' AS \"b\" WHERE 1 = 0");
            assertEquals("{up=1, name=, gone=}", ((ScalarResultSet) mapped.build("S")).getData().toString());

            // With null mappings, every column name becomes a metric. The later b=3 replaces b=2,
            // while the keys keep the order they were first seen in: a, b, c.
            ResultSetBuilder plain = ResultSetBuilder.forOutputType("scalar", null);
            add(plain, st, "SELECT 1 AS \"a\", 2 AS \"b\"");
            add(plain, st, "SELECT 3 AS \"b\", 4 AS \"c\"");
            assertEquals("{a=1, b=3, c=4}", ((ScalarResultSet) plain.build("S")).getData().toString());

            // A null output type gives the tabular builder. Only the first result is kept, since
            // the second query's "ignored" column never shows up, and SQL NULL stays null in the
            // row map.
            ResultSetBuilder table = ResultSetBuilder.forOutputType(null, Collections.emptyList());
            add(table, st, "SELECT * FROM (VALUES (1, NULL), (2, 'b')) AS t(\"id\", \"v\")");
            add(table, st, "SELECT 9 AS \"ignored\"");
            TabularResultSet rows = (TabularResultSet) table.build("T");
            assertEquals("[id, v]", rows.getColumns().toString());
            assertEquals("[{id=1, v=null}, {id=2, v=b}]", rows.getRowData().toString());
        }
    }

    @Test
    void jsonBuilderReadsPathsScalarsAndRows() {
        // With no mappings, each top-level JSON field becomes a metric, and a nested object is
        // kept as its JSON text.
        JsonResultSetBuilder top = JsonResultSetBuilder.forOutputType("scalar", Collections.emptyList(), null);
        top.add("{\"a\":1,\"o\":{\"k\":true}}");
        assertEquals("{a=1, o={\"k\":true}}", ((ScalarResultSet) top.build("S")).getData().toString());

        // Sources are JSON paths. $.id gives the single value 5, the deep scan $..id gives the
        // list [5,6] rendered as a JSON array, and a path that matches nothing gives an empty
        // string.
        List<MetricMapping> mappings = Arrays.asList(mapping("id", "$.id"), mapping("ids", "$..id"), mapping("x", "$.none"));
        JsonResultSetBuilder scalar = JsonResultSetBuilder.forOutputType("scalar", mappings, null);
        scalar.add("{\"id\":5,\"x\":{\"id\":6}}");
        assertEquals("{id=5, ids=[5,6], x=}", ((ScalarResultSet) scalar.build("S")).getData().toString());

        // With rowsPath $.items, each array element becomes a row, and the mappings are evaluated
        // against that element. $..id then yields a single value, and x stays empty even where
        // "none" is present as null. The second add's item 3 is missing, so only the first
        // document counts.
        JsonResultSetBuilder rows = JsonResultSetBuilder.forOutputType("tabular", mappings, "$.items");
        rows.add("{\"items\":[{\"id\":1},{\"id\":2,\"none\":null}]}");
        rows.add("{\"items\":[{\"id\":3}]}");
        assertEquals("[{id=1, ids=1, x=}, {id=2, ids=2, x=}]", ((TabularResultSet) rows.build("T")).getRowData().toString());

        // a wildcard rowsPath selecting one element gives one row, selecting none an empty table
        JsonResultSetBuilder one = JsonResultSetBuilder.forOutputType("tabular", mappings, "$.items[*]");
        one.add("{\"items\":[{\"id\":7}]}");
        assertEquals("[{id=7, ids=7, x=}]", ((TabularResultSet) one.build("T")).getRowData().toString());
        JsonResultSetBuilder none = JsonResultSetBuilder.forOutputType("tabular", mappings, "$.items[*]");
        none.add("{\"items\":[]}");
        assertEquals("[]", ((TabularResultSet) none.build("T")).getRowData().toString());

        // Tabular output without a rowsPath needs the document itself to be an array, so an object
        // fails at add time.
        JsonResultSetBuilder notArray = JsonResultSetBuilder.forOutputType("tabular", Collections.emptyList(), null);
        assertThrows(IllegalStateException.class, () -> notArray.add("{\"items\":[]}"));
        // A blank source path is rejected as soon as the builder is created, before any input
        // arrives.
        assertThrows(IllegalStateException.class,
                () -> JsonResultSetBuilder.forOutputType("scalar", Arrays.asList(mapping("m", " ")), null));
    }
}

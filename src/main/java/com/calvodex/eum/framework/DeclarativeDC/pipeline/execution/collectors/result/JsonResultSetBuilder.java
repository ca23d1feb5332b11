package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.Predicate;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ResultSetFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link BaseResultSet} from JSON documents.
 *
 * <p>A metric mapping's {@code source} is a JSON path evaluated against the
 * document; paths are compiled once at construction:
 * <ul>
 *   <li><b>Scalar collector</b> — when no metric mapping is declared, the result
 *       carries the document's top-level key/value pairs.
 *   <li><b>Tabular collector</b> — the records are the elements an optional
 *       {@code rowsPath} selects (the whole document must be an array when
 *       none is declared). The first document fixes the column set; with
 *       declared metrics a selected entry that is not an object still
 *       yields a row, its declared columns resolved inside the element.
 * </ul>
 * With declared metrics, an unresolvable or null source maps to the empty
 * string in tabular rows, keeping column counts equal across rows.
 */
public final class JsonResultSetBuilder {

    // Missing paths read as null instead of throwing.
    private static final Configuration CONFIGURATION = Configuration.defaultConfiguration()
        .addOptions(Option.SUPPRESS_EXCEPTIONS);

    private final boolean scalar;
    private final List<MetricMapping> metricMappings;
    private final List<JsonPath> paths;
    private final JsonPath rowsPath;
    private final Map<String, String> data = new LinkedHashMap<>();
    private List<Map<String, String>> rows;
    private List<String> columns;

    /**
     * The output type is matched against "scalar" case-insensitively. Anything else, including
     * null, selects tabular. metricMappings must be non-null here, because the constructor reads
     * its size.
     */
    public static JsonResultSetBuilder forOutputType(String outputType, List<MetricMapping> metricMappings, String rowsPath) {
        return new JsonResultSetBuilder(ResultSetBuilder.SCALAR.equalsIgnoreCase(outputType),
            metricMappings, rowsPath);
    }

    private JsonResultSetBuilder(boolean scalar, List<MetricMapping> metricMappings, String rowsPath) {
        this.scalar = scalar;
        this.metricMappings = metricMappings;
        this.paths = new ArrayList<>(metricMappings.size());
        for (MetricMapping mapping : metricMappings) {
            // A blank source fails at construction, before any document is read.
            if (mapping.getSource() == null || mapping.getSource().isBlank()) {
                throw new IllegalStateException("Metric mapping [" + mapping.getMetric()
                    + "] declares no source; every apiCollector mapping needs a JSON path.");
            }
            // paths.get(i) pairs with metricMappings.get(i). Both loops below depend on this index
            // alignment.
            paths.add(JsonPath.compile(mapping.getSource(), new Predicate[0]));
            if (scalar) {
                // Every declared metric starts as "" in declaration order, so an unresolved metric
                // still appears in the result.
                data.put(mapping.getMetric(), "");
            }
        }
        // A blank rowsPath counts as none, so the whole document must then be an array.
        this.rowsPath = rowsPath == null || rowsPath.isBlank() ? null : JsonPath.compile(rowsPath, new Predicate[0]);
    }

    /**
     * Add one JSON document. Scalar: each document's resolved values are merged
     * into the fields. Tabular: the first document seeds the table; later ones are ignored.
     *
     * @throws IllegalStateException when a tabular document is not an array
     *                               (or its rowsPath selects a non-array).
     */
    public void add(String json) {
        DocumentContext document = JsonPath.using(CONFIGURATION).parse(json);
        if (scalar) {
            addScalar(document);
        } else {
            // Later documents are still parsed, but they are dropped.
            if (rows == null) {
                addRows(document);
            }
        }
    }

    public BaseResultSet build(String collectorName) {
        if (scalar) {
            return ResultSetFactory.create(collectorName, ResultSetBuilder.SCALAR, data, null);
        }
        // If no document seeded the table, empty lists are used instead of null.
        return ResultSetFactory.create(collectorName, ResultSetBuilder.TABULAR,
            rows == null ? new ArrayList<>() : rows,
            columns == null ? new ArrayList<>() : columns);
    }

    private void addScalar(DocumentContext document) {
        if (metricMappings.isEmpty()) {
            // Later documents overwrite keys they share with earlier ones. A non-object document
            // adds nothing.
            data.putAll(members(document.json()));
            return;
        }
        for (int i = 0; i < paths.size(); i++) {
            Object value = read(document, paths.get(i));
            // An unresolved scalar value is skipped, so the "" default or an earlier document's
            // value survives. Tabular rows blank it instead.
            if (value != null) {
                data.put(metricMappings.get(i).getMetric(), stringify(value));
            }
        }
    }

    private void addRows(DocumentContext document) {
        Object selected = rowsPath == null ? document.json() : document.read(rowsPath);
        // This check runs before rows is assigned, so a rejected first document leaves the table
        // unseeded and the next add tries again.
        if (!(selected instanceof List)) {
            throw new IllegalStateException("Tabular collector: "
                + (rowsPath == null ? "the response is not a JSON array and the variant declares no rowsPath"
                : "rowsPath [" + rowsPath.getPath() + "] did not select a JSON array") + ".");
        }
        rows = new ArrayList<>();
        for (Object element : (List<?>) selected) {
            if (metricMappings.isEmpty()) {
                // Without mappings, a non-object element yields an empty row.
                rows.add(members(element));
                continue;
            }
            // Each element is parsed on its own, so the mapping paths resolve relative to the
            // element.
            DocumentContext row = JsonPath.using(CONFIGURATION).parse(element);
            Map<String, String> mapped = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                // Blank, never drop, on missing/null: the row keeps the declared shape.
                mapped.put(metricMappings.get(i).getMetric(), stringify(read(row, paths.get(i))));
            }
            rows.add(mapped);
        }
        columns = new ArrayList<>();
        if (metricMappings.isEmpty()) {
            if (!rows.isEmpty()) {
                // Columns come from the first row's keys only. For example, rows {a,b} and {a,c}
                // give columns [a,b]. An empty array gives no columns.
                columns.addAll(rows.get(0).keySet());
            }
        } else {
            for (MetricMapping mapping : metricMappings) {
                columns.add(mapping.getMetric());
            }
        }
    }

    /**
     * An indefinite path that matches nothing reads as null, and one that
     * matches a single element reads as that element itself.
     */
    private static Object read(DocumentContext document, JsonPath path) {
        Object value = document.read(path);
        // Definite paths return their value unchanged. For example, "$..id" matching one id yields
        // that id, and matching two yields a list.
        if (!path.isDefinite() && value instanceof List<?>) {
            List<?> hits = (List<?>) value;
            if (hits.isEmpty()) {
                return null;
            }
            if (hits.size() == 1) {
                return hits.get(0);
            }
        }
        return value;
    }

    private static Map<String, String> members(Object node) {
        Map<String, String> members = new LinkedHashMap<>();
        if (node instanceof Map<?, ?>) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                members.put(String.valueOf(entry.getKey()), stringify(entry.getValue()));
            }
        }
        return members;
    }

    private static String stringify(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map || value instanceof List) {
            // Objects and arrays are rendered as JSON text.
            return CONFIGURATION.jsonProvider().toJson(value);
        }
        return String.valueOf(value);
    }
}

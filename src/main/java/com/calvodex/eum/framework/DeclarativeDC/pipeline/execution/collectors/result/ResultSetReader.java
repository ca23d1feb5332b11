package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ColumnMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Small helper façade around {@link ResultSet} that factors out the
 * column-metadata + label extraction boilerplate every concrete
 * {@link ResultSetBuilder} needs. Builders delegate to this for
 * column lookups / reads and add the mode-specific logic (scalar vs
 * tabular accumulation) on top.
 *
 * Mapping projection: when metric mappings are supplied, column lookups
 * and row reads operate against {@code mapping.getSource()} — the
 * driver column label — and output keys are {@code mapping.getMetric()}.
 * {@link #hasColumn(String)} matches names case-insensitively against the
 * driver-reported labels. With no mappings, the reader runs in
 * pass-through mode — driver-reported labels are emitted under
 * the same names.
 */
class ResultSetReader {

    /**
     * The caller-owned source result set; advanced and read but never closed.
     */
    private final ResultSet resultSet;
    /**
     * The collector's metric mappings, or null for pass-through.
     */
    private final List<MetricMapping> metricMappings;
    /**
     * Column metadata snapshot captured at construction time.
     */
    private final List<ColumnMetaData> columns;
    /**
     * Lowercased column-label set for case-insensitive membership checks.
     */
    private final Set<String> columnLabels;

    ResultSetReader(ResultSet resultSet, List<MetricMapping> metricMappings) throws SQLException {
        this.resultSet = resultSet;
        this.metricMappings = metricMappings;
        // Metadata is read once, so a reader describes only the ResultSet it was built for.
        // columns must be set before the labels are derived from it.
        this.columns = readColumns(resultSet);
        this.columnLabels = lowerCaseLabels(columns);
    }

    /**
     * True when {@code column} exists in the result set, matched
     * case-insensitively against the driver-reported labels.
     *
     * @param column the column name to test.
     * @return {@code true} if the column is present.
     */
    boolean hasColumn(String column) {
        // A null name never matches. Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        return column != null && columnLabels.contains(column.toLowerCase(Locale.ROOT));
    }

    /**
     * Read one row's worth of mapped column values for the mappings whose
     * source column is present. No-op-safe when {@code hasRow} is false —
     * produces empty values so the scalar merge keeps the right column
     * set even on empty input.
     *
     * @param hasRow whether {@link ResultSet#next()} returned a row.
     * @return a metric→value map for the caller to overlay onto the
     *         running scalar result set.
     * @throws SQLException if the driver hits an error.
     */
    Map<String, String> readMappedRow(boolean hasRow) throws SQLException {
        Map<String, String> row = new LinkedHashMap<>();
        // With null mappings the overlay is empty and changes nothing in the caller's map.
        if (metricMappings == null) {
            return row;
        }
        for (MetricMapping mapping : metricMappings) {
            // A mapping whose source column is absent is skipped, leaving the caller's earlier
            // value in place. Derived concatenation is applied only in readRow.
            if (hasColumn(mapping.getSource())) {
                row.put(mapping.getMetric(),
                        hasRow ? nullToEmpty(resultSet.getString(mapping.getSource())) : "");
            }
        }
        return row;
    }

    /**
     * Ordered column keys for the tabular header — {@code metric} names
     * when mappings are supplied, the driver-reported labels
     * otherwise.
     *
     * @return the ordered column keys for the tabular header.
     */
    List<String> getColumnKeys() {
        List<String> keys = new ArrayList<>();
        // Null and empty mappings are treated alike, which matches readRow.
        if (metricMappings == null || metricMappings.isEmpty()) {
            for (ColumnMetaData column : columns) {
                keys.add(column.getName());
            }
            return keys;
        }
        for (MetricMapping mapping : metricMappings) {
            keys.add(mapping.getMetric());
        }
        return keys;
    }

    /**
     * Read one row under the pass-through / mapped contract — projects
     * with mappings when present, otherwise emits driver labels verbatim.
     *
     * @return a column-key→value map for the caller to add to the
     *         running tabular result set.
     * @throws SQLException if the driver hits an error.
     */
    Map<String, String> readRow() throws SQLException {
        Map<String, String> row = new LinkedHashMap<>();
        if (metricMappings == null || metricMappings.isEmpty()) {
            for (ColumnMetaData column : columns) {
                // Pass-through values stay null for SQL NULL. A repeated label yields a single map
                // entry.
                row.put(column.getName(), resultSet.getString(column.getName()));
            }
            return row;
        }
        for (MetricMapping mapping : metricMappings) {
            if (mapping.isDerived()) {
                row.put(mapping.getMetric(), computeDerived(mapping));
                continue;
            }
            // A source that is not in the result set makes the driver throw here, unlike
            // readMappedRow, which checks first. NULL stays null.
            row.put(mapping.getMetric(), resultSet.getString(mapping.getSource()));
        }
        return row;
    }

    /**
     * Compute the value of a derived metric — read the current row's
     * declared columns in list order and join them with the literal
     * separator (null treated as the empty string, so a NULL column
     * doesn't drop the separator).
     *
     * @param mapping the derived metric mapping carrying its column list and
     *                separator.
     * @return the joined value.
     * @throws SQLException if the driver hits an error.
     */
    private String computeDerived(MetricMapping mapping) throws SQLException {
        StringBuilder value = new StringBuilder();
        List<String> cols = mapping.getConcatColumns();
        // For example, columns [host, port] with separator ":" give "db1:5432". A NULL port gives
        // "db1:", and an empty column list gives "".
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                value.append(mapping.getSeparator());
            }
            value.append(nullToEmpty(resultSet.getString(cols.get(i))));
        }
        return value.toString();
    }

    /**
     * Snapshot the result set's column metadata into one list — called once
     * at construction.
     *
     * @param resultSet the row set whose metadata is read.
     * @return the column metadata, in result-set order.
     * @throws SQLException if the driver hits an error.
     */
    private static List<ColumnMetaData> readColumns(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<ColumnMetaData> out = new ArrayList<>();
        // JDBC columns are 1-based. The label is the column's alias when the query gives one.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            out.add(new ColumnMetaData(metaData.getColumnLabel(i),
                    metaData.getColumnTypeName(i),
                    metaData.getTableName(i)));
        }
        return out;
    }

    /** Build a lowercased set of column labels for case-insensitive membership checks. */
    private static Set<String> lowerCaseLabels(List<ColumnMetaData> columns) {
        Set<String> labels = new HashSet<>();
        for (ColumnMetaData column : columns) {
            // A null label is skipped, so hasColumn can never match it.
            if (column.getName() != null) {
                labels.add(column.getName().toLowerCase(Locale.ROOT));
            }
        }
        return labels;
    }

    /** Coerce a nullable column value to a non-null string. */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

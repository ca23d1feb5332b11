package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One column-to-metric declaration. Two forms:
 * <ul>
 *   <li><b>Static mapping</b> -- {@code metric} and {@code source}.</li>
 *   <li><b>Derived metric</b> -- {@code concatColumns} is set; its columns are joined with {@code separator} (default
 *       {@code _}).</li>
 * </ul>
 * {@link #isDerived()} tells the two apart.
 */
public class MetricMapping {

    /**
     * {@code metric}: the emitted metric name.
     */
    private String metric;

    /**
     * The comma-separated column names of a derived metric; null for a static mapping. {@link #isDerived()} =
     * non-null/non-blank.
     */
    private String concatColumns;

    /**
     * Join separator for the {@code concatColumns}; null defaults to {@code _} (see {@link #getSeparator()}).
     */
    private String separator;

    /**
     * The source column name.
     */
    private String source;

    /**
     * {@code rowKey}: the row key column.
     */
    private String rowKey;

    // --- accessors ---

    public String getMetric() {
        return this.metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    /**
     * Stored raw. getConcatColumns returns the parsed list, not this string.
     */
    public void setConcatColumns(String concatColumns) {
        this.concatColumns = concatColumns;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    // --- derived-metric helpers ---

    /**
     * True when this is a derived metric ({@code concatColumns} present and not blank).
     */
    public boolean isDerived() {
        // Whitespace-only text such as "  " counts as a static mapping. Text like "," is not
        // blank, so it is derived but parses to no columns.
        return concatColumns != null && !concatColumns.isBlank();
    }

    /**
     * Parses the comma-separated {@code concatColumns} into trimmed column names; empty for a static mapping
     * ({@code concatColumns} absent or blank). Never null.
     */
    public List<String> getConcatColumns() {
        // A static mapping gets an immutable empty list. A derived one gets a new mutable list on
        // each call.
        if (!isDerived()) {
            return Collections.emptyList();
        }
        List<String> cols = new ArrayList<>();
        // Entries are trimmed and empty ones dropped, e.g. " a, ,b " gives [a, b] and "a,,b" gives
        // [a, b].
        for (String col : concatColumns.split(",")) {
            String trimmed = col.trim();
            if (!trimmed.isEmpty()) {
                cols.add(trimmed);
            }
        }
        return cols;
    }

    /**
     * The concat-columns join separator, defaulting to {@code _} when {@code separator} is null.
     */
    public String getSeparator() {
        // Only null takes the default. Any other value, blank included, is returned exactly as
        // set.
        return separator == null ? "_" : separator;
    }

    @Override
    public String toString() {
        return "MetricMapping{"
                + "metric='" + this.metric + '\''
                + ", source='" + this.source + '\''
                + ", rowKey='" + this.rowKey + '\''
                + ", concatColumns='" + this.concatColumns + '\''
                + ", separator='" + this.separator + '\''
                + '}';
    }
}

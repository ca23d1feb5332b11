package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ResultSetFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link ResultSetBuilder} that converts a {@link ResultSet} into a
 * single tabular result set.
 *
 * Without metric mappings: columns come from the driver-reported
 * labels and any row's per-column value can be {@code null}.
 *
 * With metric mappings: the collector's mapping selects + renames
 * columns — column keys become {@code mapping.getMetric()} and row
 * values come from the mapped driver column (or the joined columns
 * of a derived metric).
 */
public class TabularResultSetBuilder implements ResultSetBuilder {

    /**
     * The collector's metric mappings, or null for pass-through.
     */
    private final List<MetricMapping> metricMappings;
    /**
     * The accumulated tabular rows; non-null once the first row set is consumed.
     */
    private List<Map<String, String>> rows;
    /**
     * The ordered column keys shared by every row.
     */
    private List<String> columns;

    public TabularResultSetBuilder(List<MetricMapping> metricMappings) {
        this.metricMappings = metricMappings;
    }

    /**
     * Consume every remaining row into the accumulator; only the first row
     * set is taken — a second call no-ops. Each row projects under the
     * metric mappings (renamed, selected) or the pass-through contract.
     *
     * @param resultSet the row set to consume — advanced via {@code next()}.
     * @throws SQLException if the driver hits an error.
     */
    @Override
    public void add(ResultSet resultSet) throws SQLException {
        // Only the first row set is consumed.
        if (rows != null) {
            // Later row sets are neither read nor advanced.
            return;
        }

        ResultSetReader reader = new ResultSetReader(resultSet, metricMappings);
        // rows is set before reading. If the driver throws mid-read, rows stays partial, columns
        // stays null, and later adds are skipped.
        rows = new ArrayList<>();
        while (resultSet.next()) {
            rows.add(reader.readRow());
        }
        // An empty result set still gets a header from the metadata or the mappings.
        columns = reader.getColumnKeys();
    }

    /**
     * Wrap the accumulated rows as a tabular result set named after
     * the collector.
     *
     * @param collectorName the collector name stamped on the result set.
     * @return the final tabular result set.
     */
    @Override
    public BaseResultSet build(String collectorName) {
        // Before any add, both rows and columns are null here.
        return ResultSetFactory.create(collectorName, ResultSetBuilder.TABULAR, rows, columns);
    }
}

package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ResultSetFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ResultSetBuilder} that reduces (one or many) row sets into a
 * single scalar result set.
 *
 * Without metric mappings: each supplied {@link ResultSet}'s first row
 * loads, one entry per output column (driver-reported labels).
 * Subsequent {@code add} calls overwrite earlier values.
 *
 * With metric mappings: the data map is pre-populated with empty
 * strings, one per declared metric, in declaration order. When a row
 * arrives, the mapping projects {@code source} → {@code metric} for the
 * columns present; an empty row set resets those present columns to
 * empty strings. If no row arrives, the pre-populated defaults (all
 * empty) go out, so the result still carries a fixed set of keys.
 */
public class ScalarResultSetBuilder implements ResultSetBuilder {

    /**
     * The collector's metric mappings, or null for pass-through.
     */
    private final List<MetricMapping> metricMappings;
    /**
     * Accumulating metric-to-value map the first row loads into.
     */
    private final Map<String, String> data = new LinkedHashMap<>();

    /**
     * With mappings, pre-populate every declared metric with an empty string
     * so the payload carries a stable key set even when the query returns no
     * matching row.
     *
     * @param metricMappings the collector's metric mappings, or null for pass-through.
     */
    public ScalarResultSetBuilder(List<MetricMapping> metricMappings) {
        this.metricMappings = metricMappings;
        // Repeated metric names collapse to one key at the position of its first occurrence.
        if (metricMappings != null) {
            for (MetricMapping mapping : metricMappings) {
                data.put(mapping.getMetric(), "");
            }
        }
    }

    /**
     * Consume the first row of {@code resultSet} into the accumulator —
     * mapped columns overwrite the pre-populated defaults on the mapping
     * path; the whole first row loads on the pass-through path.
     *
     * @param resultSet the row set to consume — advanced via {@code next()}.
     * @throws SQLException if the driver hits an error.
     */
    @Override
    public void add(ResultSet resultSet) throws SQLException {
        // A fresh reader is built per call, because each ResultSet has its own columns.
        ResultSetReader reader = new ResultSetReader(resultSet, metricMappings);

        // An empty mapping list is pass-through too, and nothing was pre-populated for it.
        if (metricMappings == null || metricMappings.isEmpty()) {
            // Pass-through: first row only
            if (resultSet.next()) {
                // Keys from this row set are added after the earlier ones. Existing keys keep
                // their first position, and values may be null.
                data.putAll(reader.readRow());
            }
            return;
        }

        // Mapping mode: overwrite the defaults with whatever values are
        // present in the first row; additional rows are ignored.
        if (resultSet.next()) {
            data.putAll(reader.readMappedRow(true));
        } else {
            // An empty row set resets the present mapped columns to "", clearing values an earlier
            // add set. Absent columns keep their values.
            data.putAll(reader.readMappedRow(false));
        }
    }

    /**
     * Wrap the accumulated map as a scalar result set named after the
     * collector.
     *
     * @param collectorName the collector name stamped on the result set.
     * @return the final scalar result set.
     */
    @Override
    public BaseResultSet build(String collectorName) {
        return ResultSetFactory.create(collectorName, ResultSetBuilder.SCALAR, data, null);
    }
}

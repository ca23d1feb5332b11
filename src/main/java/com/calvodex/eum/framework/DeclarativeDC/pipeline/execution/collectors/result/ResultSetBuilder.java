package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Accumulates result sets from one or more {@link ResultSet}s —
 * the shape changes per implementation.
 *
 * A scalar builder collapses every supplied {@link ResultSet} into a single
 * string-to-string map of top-level key/value pairs.
 *
 * A tabular builder turns the first supplied {@link ResultSet} into a
 * table and ignores any later ones.
 *
 * Metric mappings, when supplied to the builder, select + rename columns
 * projected from the driver. Empty/null mapping list means pass-through:
 * the keys are the driver-reported column labels verbatim.
 *
 * If {@link #add(ResultSet)} is called multiple times, the scalar
 * builder overlays each row set's values on the earlier ones; the tabular
 * builder keeps only the first row set.
 */
public interface ResultSetBuilder {

    /** Scalar result shape; anything else selects the tabular shape. */
    String SCALAR = "scalar";
    /** Tabular result shape. */
    String TABULAR = "tabular";

    /**
     * Append the rows + column metadata of {@code resultSet} to this
     * builder's accumulator.
     *
     * @param resultSet the result set to consume — advanced via
     *                  {@code next()}.
     *
     * @throws SQLException if the driver hits an error.
     */
    void add(ResultSet resultSet) throws SQLException;

    /**
     * Build the final {@link BaseResultSet} from the accumulated state.
     *
     * @param collectorName the collector name stamped on the result set.
     *
     * @return the final result set — a scalar result set for the
     *         scalar shape or a tabular result set for the tabular
     *         shape.
     */
    BaseResultSet build(String collectorName);

    /**
     * Build the appropriate {@link ResultSetBuilder} for the given output
     * type. Any value other than {@link #SCALAR} (including null) selects
     * the tabular shape.
     *
     * @param outputType     the collector's declared output type.
     * @param metricMappings the collector's metric mappings, or null for
     *                       pass-through.
     *
     * @return a builder carrying the mappings for the declared shape.
     */
    static ResultSetBuilder forOutputType(String outputType, List<MetricMapping> metricMappings) {
        // The match ignores case, so "Scalar" also selects scalar. Any other text, such as a
        // misspelling, silently selects tabular.
        if (SCALAR.equalsIgnoreCase(outputType)) {
            // Null mappings pass through unchanged. Both builders treat null as pass-through.
            return new ScalarResultSetBuilder(metricMappings);
        }
        return new TabularResultSetBuilder(metricMappings);
    }
}

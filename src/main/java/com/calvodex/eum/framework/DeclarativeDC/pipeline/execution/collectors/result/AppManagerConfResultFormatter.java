package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.DataCollectionResult;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ScalarResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.TabularResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders a {@link DataCollectionResult} as AppManagerConf text —
 * <ul>
 *   <li>the {@link DataCollectionResult.ScriptStatus}
 *       block as {@code key=value} lines;
 *   <li>each scalar result set's data map as {@code name=value} lines;
 *   <li>each tabular result set table as a {@code <--table name starts-->}
 *       header, a {@code \t|}-delimited column row, one {@code \t|}-delimited
 *       row per record, and a {@code <--table name ends-->} footer.
 * </ul>
 */
public class AppManagerConfResultFormatter {

    /**
     * Column delimiter for tabular rows.
     */
    private static final String COLUMN_DELIMITER = "\t|";

    /**
     * Render the given result as AppManagerConf text.
     *
     * @param result result of running the cycle.
     * @return AppManagerConf text representation of the result — scalar
     *         {@code key=value} lines followed by each table between its
     *         {@code <--table name starts-->} / {@code <--table name ends-->}
     *         markers.
     */
    public static String format(DataCollectionResult result) {
        StringBuilder sb = new StringBuilder();
        // Status lines are written before the scalar data, and keys are not merged, so a scalar
        // key equal to a status key produces a second line with that key.
        appendScriptStatus(sb, result.getScriptStatus());
        for (ScalarResultSet scalar : result.getScalarResultSets()) {
            for (Map.Entry<String, String> entry : scalar.getData().entrySet()) {
                // Values are written as-is, and a null value appends the text "null".
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
        }
        for (TabularResultSet tabular : result.getTabularResultSets()) {
            appendTable(sb, tabular);
        }
        return sb.toString();
    }

    private static void appendScriptStatus(StringBuilder sb, DataCollectionResult.ScriptStatus scriptStatus) {
        if (scriptStatus == null) {
            return;
        }
        appendIfPresent(sb, "script_availability", scriptStatus.getScriptAvailability());
        appendIfPresent(sb, "script_message", scriptStatus.getScriptMessage());
        appendIfPresent(sb, "custom_dc_error_message", scriptStatus.getCustomDCErrorMessage());
        appendIfPresent(sb, "custom_dc_error_code", scriptStatus.getCustomDCErrorCode());
        appendIfPresent(sb, "script_health", scriptStatus.getScriptHealth());
        appendIfPresent(sb, "script_health_message", scriptStatus.getScriptHealthMessage());
        // -1 marks an absent response time. Any other value, including 0, is written.
        if (scriptStatus.getResponseTime() != -1) {
            appendIfPresent(sb, "script_responsetime", Long.toString(scriptStatus.getResponseTime()));
        }
    }

    private static void appendIfPresent(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(key).append('=').append(value).append('\n');
        }
    }

    private static void appendTable(StringBuilder sb, TabularResultSet tabular) {
        String name = tabular.getCollectorName();
        List<String> columns = tabular.getColumns();
        sb.append("<--table ").append(name).append(" starts-->").append('\n');
        // The header joins the column names with "\t|", so ["a","b"] becomes "a\t|b". An empty
        // column list leaves a blank line.
        sb.append(String.join(COLUMN_DELIMITER, columns)).append('\n');
        for (Map<String, String> row : tabular.getRowData()) {
            List<String> values = new ArrayList<>(columns.size());
            for (String col : columns) {
                // A missing key or null value renders as "null", so every row has as many cells as
                // the header. Row keys not listed in the columns are dropped.
                values.add(String.valueOf(row.get(col)));
            }
            sb.append(String.join(COLUMN_DELIMITER, values)).append('\n');
        }
        sb.append("<--table ").append(name).append(" ends-->").append('\n');
    }
}

/*
 * Result of a tabular collector: a list of rows, each a string-to-string map, plus a list of
 * column names, both stored as passed in without copying.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

import java.util.List;
import java.util.Map;

public class TabularResultSet extends BaseResultSet {

    /**
     * Public and non-final, unlike columns, so any caller can swap the row list after
     * construction.
     */
    public List<Map<String, String>> rowData;

    private final List<String> columns;

    public TabularResultSet(
            String collectorName,
            String type,
            List<Map<String, String>> rowData,
            List<String> columns) {

        super(collectorName, type);

        this.rowData = rowData;
        this.columns = columns;
    }

    public List<Map<String, String>> getRowData() {
        return rowData;
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return "TabularResultSet{" +
                "collectorName='" + getCollectorName() + '\'' +
                ", type='" + getType() + '\'' +
                ", columns=" + getColumns() +
                ", rowData=" + rowData +
                '}';
    }
}

/*
 * Builds the result-set subtype that matches a collector's type string.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

import java.util.List;
import java.util.Map;

public class ResultSetFactory {

    public static BaseResultSet create(
            String collectorName,
            String type,
            Object data,
            List<String> columns) {

        // "scalar" in any case selects the scalar form and ignores columns; every other type, null
        // included, builds a tabular set.
        if ("scalar".equalsIgnoreCase(type)) {
            return new ScalarResultSet(collectorName, type, (Map<String, String>) data);
        } else {
            return new TabularResultSet(collectorName, type, (List<Map<String, String>>) data, columns);
        }
    }
}

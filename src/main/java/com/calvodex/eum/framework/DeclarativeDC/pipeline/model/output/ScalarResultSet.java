/*
 * Result of a scalar collector: one string-to-string map, stored as given and returned by getData
 * without copying.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

import java.util.Map;

public class ScalarResultSet extends BaseResultSet {

    /**
     * Package-private, so classes in this package can read or replace the map directly.
     */
    Map<String, String> data;

    public ScalarResultSet(String collectorName,
                           String type,
                           Map<String, String> data) {
        super(collectorName, type);
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ScalarResultSet{" +
                "collectorName='" + getCollectorName() + '\'' +
                ", type='" + getType() + '\'' +
                ", data=" + data +
                '}';
    }
}

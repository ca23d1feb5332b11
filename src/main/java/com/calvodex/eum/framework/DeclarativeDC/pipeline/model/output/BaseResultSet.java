/*
 * Common base for collector results, holding a collector name and a type string;
 * DataCollectionResult indexes sets by that name.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

public class BaseResultSet {

    /**
     * Public and writable; changing it after the set is added does not re-key
     * DataCollectionResult's index.
     */
    public String collectorName;
    public String type;

    public BaseResultSet(String collectorName, String type) {
        this.collectorName = collectorName;
        this.type = type;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BaseResultSet{" +
                "collectorName='" + collectorName + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}

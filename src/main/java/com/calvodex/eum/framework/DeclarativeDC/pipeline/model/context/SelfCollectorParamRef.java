/*
 * Immutable value that ties a parameter name to a collector name and a metric name;
 * DataCollectionContext builds these in addSelfCollectorParamDef and keeps them in a list.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context;

/**
 * equals and hashCode are not overridden, so two refs with identical names are still different
 * objects.
 */
public class SelfCollectorParamRef {

    private final String paramName;
    private final String collectorName;
    private final String metricName;

    public SelfCollectorParamRef(String paramName, String collectorName, String metricName) {
        this.paramName = paramName;
        this.collectorName = collectorName;
        this.metricName = metricName;
    }

    public String getParamName() {
        return paramName;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public String getMetricName() {
        return metricName;
    }

    @Override
    public String toString() {
        return "SelfCollectorParamRef{" +
                "paramName='" + paramName + '\'' +
                ", collectorName='" + collectorName + '\'' +
                ", metricName='" + metricName + '\'' +
                '}';
    }
}

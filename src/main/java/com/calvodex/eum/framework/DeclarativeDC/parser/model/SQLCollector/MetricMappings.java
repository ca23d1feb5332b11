package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

import java.util.List;

/**
 * DataModel wrapper for the dense {@link MetricMapping} list ({@code metricMappings}).
 */
public class MetricMappings {

    /**
     * May be null, and CollectorVariant.getMetricMappingList treats that as no mappings. The list
     * is stored as given.
     */
    private List<MetricMapping> metricMappingList;

    public List<MetricMapping> getMetricMappingList() {
        return metricMappingList;
    }

    public void setMetricMappingList(List<MetricMapping> metricMappingList) {
        this.metricMappingList = metricMappingList;
    }
}

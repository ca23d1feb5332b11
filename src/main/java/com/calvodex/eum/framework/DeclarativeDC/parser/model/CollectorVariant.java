package com.calvodex.eum.framework.DeclarativeDC.parser.model;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMappings;

import java.util.Collections;
import java.util.List;

/**
 * Shared contract for the two CollectorVariant SUBTYPES (APICollectorVariant, SQLCollectorVariant). Each concrete subtype
 * carries its own fields on top of the shared condition and metric mappings.
 */
public abstract class CollectorVariant {

    /**
     * Which variant to run when this is one of several alternatives.
     */
    private String condition;

    /**
     * The per-column metric declarations; may be null.
     */
    private MetricMappings metricMappings;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * This wrapper may be null, unlike getMetricMappingList, which never returns null.
     */
    public MetricMappings getMetricMappings() {
        return metricMappings;
    }

    public void setMetricMappings(MetricMappings metricMappings) {
        this.metricMappings = metricMappings;
    }

    /**
     * The dense column->metric declarations. Never null (an empty list when none are declared).
     */
    public List<MetricMapping> getMetricMappingList() {
        // Either the wrapper or its inner list may be null, and both cases fall through to the
        // empty list.
        if (metricMappings != null && metricMappings.getMetricMappingList() != null) {
            return metricMappings.getMetricMappingList();
        }
        // Collections.emptyList() is immutable, so callers must not add to the result when nothing
        // is declared.
        return Collections.emptyList();
    }
}

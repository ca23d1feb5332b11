package com.calvodex.eum.framework.DeclarativeDC.parser.model;

import java.util.List;

/**
 * Common read-only contract for the two DataCollector SUBTYPES (APICollector, SQLCollector), implemented through
 * {@link AbstractDataCollector}.
 */
public interface DataCollector {

    String getName();

    String getOutputType();

    String getCollectionGroup();

    String getDcComponentName();

    /**
     * The AbstractDataCollector implementation returns its live list, which is never null.
     */
    List<CollectorVariant> getCollectorVariants();
}

package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;

import java.util.List;

/**
 * DataModel wrapper for the repeated {@link DataCollector} group of a monitor.
 */
public class DataCollectors {

    /**
     * Null until setCollectors is called. The list passed in is stored as given, not copied.
     */
    private List<DataCollector> collectors;

    public List<DataCollector> getCollectors() {
        return collectors;
    }

    public void setCollectors(List<DataCollector> collectors) {
        this.collectors = collectors;
    }
}

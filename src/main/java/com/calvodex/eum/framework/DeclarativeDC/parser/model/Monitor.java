package com.calvodex.eum.framework.DeclarativeDC.parser.model;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.DataCollectors;

import java.util.ArrayList;
import java.util.List;

/**
 * DataModel entity for a monitor: its name, params and data collectors.
 */
public class Monitor {

    private String name;
    private Params params;

    private DataCollectors dataCollectors;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Params getParams() {
        return params;
    }

    /**
     * The param list, or an empty list when no params are set.
     */
    public List<Param> getParamList() {
        // When params is set, its list is returned as is. Only a null params gives a new, mutable
        // empty list on each call.
        return params != null ? params.getParamList() : new ArrayList<>();
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * May be null, because unlike getParamList there is no empty default.
     */
    public DataCollectors getDataCollectors() {
        return dataCollectors;
    }

    public void setDataCollectors(DataCollectors dataCollectors) {
        this.dataCollectors = dataCollectors;
    }
}

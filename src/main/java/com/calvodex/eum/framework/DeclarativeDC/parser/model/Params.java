package com.calvodex.eum.framework.DeclarativeDC.parser.model;

import java.util.List;

/**
 * DataModel wrapper for the {@code <params>} block of a monitor, in declaration order.
 */
public class Params {

    private List<Param> paramList;

    public List<Param> getParamList() {
        return paramList;
    }

    public void setParamList(List<Param> paramList) {
        this.paramList = paramList;
    }
}

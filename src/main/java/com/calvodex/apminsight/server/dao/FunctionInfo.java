/*
 * Holds one function of a serverless application exactly as given. ServerlessApplicationInfo keeps
 * an array of these, lists their ids and finds one by id.
 */
package com.calvodex.apminsight.server.dao;

/**
 * A serverless function of a serverless application.
 */
public class FunctionInfo extends JSONConverter {
    private long functionId;
    private String functionName;
    private String subType;

    public FunctionInfo(long functionId, String functionName, String subType) {
        this.functionId = functionId;
        this.functionName = functionName;
        this.subType = subType;
    }

    public long getFunctionId() {
        return functionId;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getSubType() {
        return subType;
    }
}

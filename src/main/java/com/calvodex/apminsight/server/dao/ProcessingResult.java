package com.calvodex.apminsight.server.dao;

/**
 * The outcome of processing one parameter of a request: its value, whether it failed, and the
 * request attribute it belongs to (when esField and attribute id are set).
 */
public class ProcessingResult {
    private final String parameterName;
    private final Object processedValue;
    private final boolean error;
    private final int sourceType;
    private final String esField;
    private final Long attributeId;

    public ProcessingResult(String parameterName, Object processedValue, boolean error, int sourceType, String esField, Long attributeId) {
        this.parameterName = parameterName;
        this.processedValue = processedValue;
        this.error = error;
        this.sourceType = sourceType;
        this.esField = esField;
        this.attributeId = attributeId;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Object getProcessedValue() {
        return processedValue;
    }

    public boolean isError() {
        return error;
    }

    public int getSourceType() {
        return sourceType;
    }

    public boolean isRequestAttribute() {
        return esField != null && attributeId != null;
    }

    public APMRequestAttributeResult toRequestAttributeResult() {
        return new APMRequestAttributeResult(parameterName, processedValue, error, esField, attributeId);
    }
}

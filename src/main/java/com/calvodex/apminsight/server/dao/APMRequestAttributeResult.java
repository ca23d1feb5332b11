/*
 * Holds the outcome of one request attribute on one request; every field is final and set only in
 * the constructor, so an instance never changes once built.
 */
package com.calvodex.apminsight.server.dao;

/**
 * The value a request attribute took on one request.
 */
public class APMRequestAttributeResult {
    private final String name;
    private final Object value;
    private final boolean error;
    private final String esField;
    /**
     * A boxed Long, so it may be null, unlike the primitive error flag.
     */
    private final Long id;

    public APMRequestAttributeResult(String name, Object value, boolean error, String esField, Long id) {
        this.name = name;
        this.value = value;
        this.error = error;
        this.esField = esField;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean isError() {
        return error;
    }

    public String getEsField() {
        return esField;
    }

    public Long getId() {
        return id;
    }
}

package com.calvodex.apminsight.server.attributes;

/**
 * Attributes measured on every monitor.
 */
public enum Attribute {
    RESPONSE_TIME, APDEX
}

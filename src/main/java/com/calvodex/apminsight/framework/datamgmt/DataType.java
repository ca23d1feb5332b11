package com.calvodex.apminsight.framework.datamgmt;

/**
 * Kinds of stored data: raw metric rows and their metadata (trace rows).
 */
public enum DataType {
    RAW, META
}

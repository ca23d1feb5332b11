package com.calvodex.apminsight.framework.datamgmt;

/**
 * Marks a class that manages stored data under a retention policy.
 */
public interface DataManager {
}

package com.calvodex.apminsight.framework.partition;

/**
 * Named in the host adapter's partition calls; the host's partition swapper fills it.
 */
public class PartitionInfo {
}

package com.calvodex.apminsight.collector.operation;

/**
 * One agent data push being processed: the end of its collection period, in milliseconds.
 */
public class OperationContext {
    private final long endTime;

    public OperationContext(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }
}

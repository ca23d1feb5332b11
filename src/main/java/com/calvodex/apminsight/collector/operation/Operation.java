package com.calvodex.apminsight.collector.operation;

/**
 * An agent request kind, with the largest body it may send (-1: no limit).
 */
public class Operation {
    private final String name;
    private final long maxSize;

    public Operation(String name, long maxSize) {
        this.name = name;
        this.maxSize = maxSize;
    }

    public String getName() {
        return name;
    }

    public long getMaxSize() {
        return maxSize;
    }
}

package com.calvodex.apminsight.server;

/**
 * A time range, from and to in milliseconds.
 */
public class TimeWindow {
    private final long from, to;

    public TimeWindow(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }
}

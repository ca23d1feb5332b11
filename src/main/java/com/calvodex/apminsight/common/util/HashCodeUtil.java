package com.calvodex.apminsight.common.util;

/**
 * Combined hash of two numbers, used as an id for stored stack traces.
 */
public class HashCodeUtil {
    public static Long generateHashCode(long first, long second) {
        long hash = 17;
        hash = 31 * hash + (first ^ (first >>> 32));
        hash = 31 * hash + (second ^ (second >>> 32));
        return Math.abs(hash);
    }

    private HashCodeUtil() {
    }
}

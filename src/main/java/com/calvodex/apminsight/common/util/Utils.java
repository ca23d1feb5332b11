package com.calvodex.apminsight.common.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class Utils {

    /** a followed by b, in an array of a's (or, when a is null, b's) runtime component type. */
    public static Object[] mergeArrays(Object[] a, Object[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        Object[] merged = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    private Utils() {
    }
}

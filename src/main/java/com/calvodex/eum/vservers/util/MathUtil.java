package com.calvodex.eum.vservers.util;

/**
 * Number helpers shared by the collectors.
 */
public class MathUtil {

    /**
     * Converts a memory or disk size by steps of 1024. level is the number of steps (1 KiB,
     * 2 MiB, 3 GiB, ...); downToLargerUnit true divides (bytes 1073741824 at level 3 gives 1.0
     * GiB), false multiplies back into the smaller unit.
     */
    public static double memoryConvertion(int level, double value, boolean downToLargerUnit) {
        double factor = Math.pow(1024, level);
        return downToLargerUnit ? value / factor : value * factor;
    }
}

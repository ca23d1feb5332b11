package com.calvodex.apminsight.common.metric;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Names and rules of the metrics agents send.
 */
public interface MetricConstants {

    /** An application name: letters, digits, space, '_', '-' and '.', up to 100 characters. */
    Pattern APP_NAME_PATTERN = Pattern.compile("^[\\p{L}\\p{N} _.\\-]{1,100}$");

    /**
     * Per-trace agent metrics kept in the trace details and stored in the TRACE_INFO column of
     * the same name.
     */
    enum MiMetrics {
        cputime, memalloc;

        public static boolean contains(String key) {
            for (MiMetrics each : values()) {
                if (each.name().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        public String getMetaColumn() {
            return name();
        }

        /** The metric's value in the trace details. */
        public Object processMetaData(Map details) {
            return details.get(name());
        }

        /** Removes every MiMetrics key from the details. */
        public static void removeProcessedMetrics(Map details) {
            for (MiMetrics each : values()) {
                details.remove(each.name());
            }
        }
    }

    /**
     * JVM memory pools: type 1 is heap, 2 non-heap; the value is the pool's stored code. A pool
     * is recognised by a name part the JVM's collectors share (e.g. "PS Eden Space", "G1 Eden Space").
     */
    enum MemoryPool {
        EDEN(1, 1, "Eden Space"),
        SURVIVOR(1, 2, "Survivor Space"),
        OLD_GEN(1, 3, "Old Gen", "Tenured Gen"),
        CODE_CACHE(2, 4, "Code Cache", "CodeHeap"),
        PERM_GEN(2, 5, "Perm Gen"),
        METASPACE(2, 6, "Metaspace"),
        COMPRESSED_CLASS_SPACE(2, 7, "Compressed Class Space");

        private final int poolType;
        private final int poolValue;
        private final String[] nameParts;

        MemoryPool(int poolType, int poolValue, String... nameParts) {
            this.poolType = poolType;
            this.poolValue = poolValue;
            this.nameParts = nameParts;
        }

        public int getPoolType() {
            return poolType;
        }

        public int getPoolValue() {
            return poolValue;
        }

        /** The pool the JVM's name belongs to, null for an unknown name. */
        public static MemoryPool getPoolNameForValue(String poolName) {
            if (poolName == null) {
                return null;
            }
            for (MemoryPool each : values()) {
                for (String part : each.nameParts) {
                    if (poolName.contains(part)) {
                        return each;
                    }
                }
            }
            return null;
        }
    }
}

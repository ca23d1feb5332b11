package com.calvodex.apminsight.common;

/**
 * Constants shared by the agent-facing and server-side code.
 */
public class APMInsightConstants {
    public enum ApmTimeUnit {
        Second(1000L), Minute(60 * 1000L), Hour(60 * 60 * 1000L), Day(24 * 60 * 60 * 1000L), Week(7 * 24 * 60 * 60 * 1000L);

        private final long value;

        ApmTimeUnit(long value) {
            this.value = value;
        }

        /** The unit in milliseconds. */
        public long getValue() {
            return value;
        }
    }
}

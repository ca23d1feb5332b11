package com.calvodex.apminsight.framework.thread;

import com.calvodex.apminsight.server.util.InsightUtilApi;

/**
 * Base of the processors handed to worker threads: captures the submitting thread's user at
 * construction and sets it on the worker (InsightUtil.initializeThreadLocals) before the work runs.
 */
public abstract class ThreadLocalsPropagator {
    private final Long submitterUserId = InsightUtilApi.getInsightUtilInstance() == null ? null : InsightUtilApi.getActualUserId();

    /** Sets the captured user on the current thread. */
    public void propagateThreadLocals() {
        if (submitterUserId != null && InsightUtilApi.getInsightUtilInstance() != null) {
            InsightUtilApi.initializeThreadLocals(String.valueOf(submitterUserId));
        }
    }
}

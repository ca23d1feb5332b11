/*
 * Holds seven per-kind resource limits, fixed at construction and read through getters. Each is a
 * boxed Integer, so null can mean that kind has no limit.
 */
package com.calvodex.apminsight.server.dao;

/**
 * How many resources of each kind a user may have per application (null: no limit).
 */
public class ResourceLimit {
    /**
     * The constructor assigns its seven Integer arguments positionally in the order declared here.
     * Arguments passed in another order are stored under the wrong kinds with no error.
     */
    private final Integer webTxnLimit, bgTxnLimit, compLimit, dbOpnsLimit, excLimit, appParamLimit, otelServiceLimit;

    public ResourceLimit(Integer webTxnLimit, Integer bgTxnLimit, Integer compLimit, Integer dbOpnsLimit, Integer excLimit, Integer appParamLimit, Integer otelServiceLimit) {
        this.webTxnLimit = webTxnLimit;
        this.bgTxnLimit = bgTxnLimit;
        this.compLimit = compLimit;
        this.dbOpnsLimit = dbOpnsLimit;
        this.excLimit = excLimit;
        this.appParamLimit = appParamLimit;
        this.otelServiceLimit = otelServiceLimit;
    }

    public Integer getWebTxnLimit() {
        return webTxnLimit;
    }

    public Integer getBgTxnLimit() {
        return bgTxnLimit;
    }

    public Integer getCompLimit() {
        return compLimit;
    }

    public Integer getDbOpnsLimit() {
        return dbOpnsLimit;
    }

    public Integer getExcLimit() {
        return excLimit;
    }

    public Integer getAppParamLimit() {
        return appParamLimit;
    }

    public Integer getOtelServiceLimit() {
        return otelServiceLimit;
    }
}

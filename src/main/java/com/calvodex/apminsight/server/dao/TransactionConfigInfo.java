package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A key transaction's own configuration (trace enabled and threshold), kept as JSON; cached
 * under "transaction_config".
 */
public class TransactionConfigInfo {
    private final JSONObject configDetails;

    public TransactionConfigInfo(JSONObject configDetails) {
        this.configDetails = configDetails == null ? new JSONObject() : configDetails;
    }

    public JSONObject getConfigDetails() {
        return configDetails;
    }

    public Map<String, String> getConfigAsMapForCache() {
        Map<String, String> forCache = new HashMap<>();
        forCache.put("transaction_config", configDetails.toJSONString());
        return forCache;
    }
}

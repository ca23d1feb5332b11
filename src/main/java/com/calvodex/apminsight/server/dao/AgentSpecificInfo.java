package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONObject;

import java.util.Map;

/**
 * Settings only one agent type reads (transaction grouping and skip patterns, background
 * transaction tracking, ...), kept as JSON.
 */
public class AgentSpecificInfo {
    private final JSONObject configDetails;

    /** The defaults of the agent type. */
    public AgentSpecificInfo(InstanceType iType) {
        configDetails = new JSONObject();
        if (iType != null && iType.isJava()) {
            configDetails.put("bgtransaction.tracking.enabled", true);
            configDetails.put("bgtransaction.trace.enabled", true);
            configDetails.put("bgtransaction.trace.threshold", 2.0);
        }
        configDetails.put("transaction.skip.patterns", "");
    }

    AgentSpecificInfo(JSONObject configDetails) {
        this.configDetails = configDetails == null ? new JSONObject() : configDetails;
    }

    public JSONObject getConfigDetails() {
        return configDetails;
    }

    /** Sets the given settings over the stored ones. */
    public void updateConfigValue(InstanceType iType, Map values) {
        configDetails.putAll(values);
    }
}

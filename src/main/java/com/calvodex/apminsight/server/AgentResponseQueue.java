package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.response.ResponseCode;

/**
 * Responses waiting for an agent's next poll, kept in the cache list AGENT_RESPONSE_QUEUE_<id>.
 */
public class AgentResponseQueue {

    public static void add(Long instanceId, ResponseCode code) {
        APMInsightCacheAPI.addToList(APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", instanceId), "R", code.name());
    }

    /** The oldest waiting response, null when none waits. */
    public static ResponseCode poll(Long instanceId) {
        String code = APMInsightCacheAPI.popFromList(APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", instanceId), "L");
        return code == null ? null : ResponseCode.valueOf(code);
    }

    private AgentResponseQueue() {
    }
}

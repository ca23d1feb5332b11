package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration an agent runs with: the common keys (apdex.threshold, transaction.trace.*,
 * autoupgrade.enabled, last.modified.time, block_id) plus the agent-type specific settings kept
 * as JSON under agent_specific_info. Stored as one row (resource id, config JSON) and cached as a
 * map of strings; a cached map flagged isInCache holds changes not yet written to the database.
 */
public class AgentConfigInfo {
    static final String AGENT_SPECIFIC_INFO = "agent_specific_info";
    static final String IN_CACHE = "isInCache";

    private final Map<String, Object> config = new LinkedHashMap<>();
    private boolean inCache;

    /** A fresh configuration with the defaults of the agent type. */
    public AgentConfigInfo(InstanceType iType) {
        addNewConfig(iType);
        config.put("last.modified.time", System.currentTimeMillis());
    }

    /** From a stored row: resource id, config JSON. */
    public AgentConfigInfo(Object[] row) {
        Object json = row.length > 1 ? row[1] : null;
        Map parsed = json == null ? null : (Map) JSONValue.parse(String.valueOf(json));
        if (parsed != null) {
            config.putAll(parsed);
        }
    }

    /** From config values or the cached map. */
    public AgentConfigInfo(Map values) {
        config.putAll(values);
        inCache = StringUtils.getAsBoolean(config.remove(IN_CACHE));
    }

    /** Adds the agent type's default for every key not yet set. */
    public void addNewConfig(InstanceType iType) {
        config.putIfAbsent("apdex.threshold", 0.5);
        config.putIfAbsent("transaction.trace.enabled", true);
        config.putIfAbsent("transaction.trace.threshold", 2.0);
        config.putIfAbsent("transaction.trace.sql.parametrize", true);
        config.putIfAbsent("autoupgrade.enabled", 0L);
        if (!config.containsKey(AGENT_SPECIFIC_INFO) && iType != null) {
            config.put(AGENT_SPECIFIC_INFO, new AgentSpecificInfo(iType).getConfigDetails().toJSONString());
        }
    }

    /** A copy of the configuration, changeable by the caller. */
    public Map getConfigAsMap() {
        return new HashMap<>(config);
    }

    /** The configuration as the cache keeps it: every value a string. */
    public Map<String, String> getConfigAsMapForCache() {
        Map<String, String> forCache = new HashMap<>();
        config.forEach((key, value) -> forCache.put(key, value == null ? null : String.valueOf(value)));
        return forCache;
    }

    public String toJSONString() {
        return JSONObject.toJSONString(config);
    }

    public Map getAgentSpecificConfig() {
        Object json = config.get(AGENT_SPECIFIC_INFO);
        Map parsed = json == null ? null : (Map) JSONValue.parse(String.valueOf(json));
        return parsed == null ? new HashMap() : parsed;
    }

    public AgentSpecificInfo getAgentSpecificInfo() {
        Object json = config.get(AGENT_SPECIFIC_INFO);
        return json == null ? null : new AgentSpecificInfo((JSONObject) JSONValue.parse(String.valueOf(json)));
    }

    public float getApdexThreshold() {
        return StringUtils.getAsFloat(config.get("apdex.threshold"));
    }

    public float getTraceThreshold() {
        return StringUtils.getAsFloat(config.get("transaction.trace.threshold"));
    }

    public boolean isTraceEnabled() {
        return StringUtils.getAsBoolean(config.get("transaction.trace.enabled"));
    }

    public boolean isAutoupgradeEnabled() {
        return StringUtils.getAsBoolean(config.get("autoupgrade.enabled"));
    }

    public long getLastModifiedTime() {
        return StringUtils.getAsLong(config.get("last.modified.time"));
    }

    public boolean isInCache() {
        return inCache;
    }
}

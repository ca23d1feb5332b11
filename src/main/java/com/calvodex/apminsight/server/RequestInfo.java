package com.calvodex.apminsight.server;

import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's request on a resource: its scope (the resource type and id), the time window asked
 * for and values the request carries.
 */
public class RequestInfo {
    private ResourceType scope;
    private long scopeId = -1;
    private Long[] timePair;
    private final Map<String, Object> custom = new HashMap<>();

    public ResourceType getScope() {
        return scope;
    }

    public void setScope(ResourceType scope) {
        this.scope = scope;
    }

    public long getScopeId() {
        return scopeId;
    }

    public void setScopeId(Long scopeId) {
        this.scopeId = scopeId == null ? -1 : scopeId;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Object getCustom(String key) {
        return custom.get(key);
    }

    public Long[] getTimePair() {
        return timePair;
    }

    public void setTimePair(Long[] timePair) {
        this.timePair = timePair;
    }

    /**
     * The instance ids the request covers, comma separated: the "subResourceIds" it carries, or
     * else every instance of the application in scope.
     */
    public String checkAndGetSubResourceParam() {
        Object subResources = custom.get("subResourceIds");
        if (subResources != null) {
            return String.valueOf(subResources);
        }
        com.calvodex.apminsight.server.dao.ApplicationInfo appInfo = com.calvodex.apminsight.server.db.APMInsightDBUtil.getApplicationInfo(scopeId);
        return appInfo == null ? "" : com.calvodex.apminsight.common.util.StringUtils.getAsCSV(appInfo.getInstanceIds(), false);
    }
}

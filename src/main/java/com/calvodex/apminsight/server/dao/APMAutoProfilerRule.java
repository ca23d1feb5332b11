/*
 * Holds one auto-profiler rule's settings and turns them into JSON maps for different readers.
 * getRuleAsJSON builds a map from include flags: the complete view sets every flag, and the audit
 * view sets every flag except the one for configuration info. getRuleAsJSONForAgent builds a
 * smaller map on its own, with different key names. Setting monitoring conditions through either
 * setter also refreshes conditionsCount from the array size. The constructor stores
 * conditionsCount as passed and does not derive it from the array.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class APMAutoProfilerRule {
    private Long ruleId;
    private String ruleName;
    private String description;
    private int conditionsCount;
    private JSONObject configurationInfo;
    private boolean enableMonitoring;
    private boolean enableEBPF;
    private boolean isEnabled;
    private boolean isDefaultRule;
    private String customAppName;
    private JSONArray monitoringConditions;

    /**
     * conditionsCount is stored exactly as given here, so it can differ from
     * monitoringConditions.size() until one of the setMonitoringConditions setters is called.
     */
    public APMAutoProfilerRule(Long ruleId, String ruleName, String description, int conditionsCount, JSONObject configurationInfo, boolean enableMonitoring, boolean enableEBPF, boolean isEnabled, boolean isDefaultRule, String customAppName, JSONArray monitoringConditions) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.description = description;
        this.conditionsCount = conditionsCount;
        this.configurationInfo = configurationInfo;
        this.enableMonitoring = enableMonitoring;
        this.enableEBPF = enableEBPF;
        this.isEnabled = isEnabled;
        this.isDefaultRule = isDefaultRule;
        this.monitoringConditions = monitoringConditions;
        this.customAppName = customAppName;
    }

    /**
     * Only includeDFSInfo is false, so the audit map has every key of the complete view except
     * configuration_info.
     */
    public JSONObject getRuleAsJSONForAudit() {
        return getRuleAsJSON(true, true, false, true, true, true, true);
    }

    /**
     * The agent map uses its own key names (ebpf_enabled rather than enable_ebpf,
     * process_monitoring_rule_name rather than rule_name). It leaves out id, description, counts
     * and the enabled and default flags. Monitoring is sent as the string "monitor" or "do not
     * monitor" instead of a boolean.
     */
    public JSONObject getRuleAsJSONForAgent() {
        JSONObject obj = new JSONObject();
        obj.put("process_monitoring_conditions", getMonitoringConditions());
        obj.put("process_monitoring_status", enableMonitoring ? "monitor" : "do not monitor");
        obj.put("ebpf_enabled", enableEBPF);
        obj.put("process_monitoring_rule_name", ruleName);
        // When StringUtils.isEmptyString reports the name as empty, the key is left out entirely
        // rather than written with an empty value.
        if (!StringUtils.isEmptyString(customAppName)) {
            obj.put("custom_application_name", customAppName);
        }
        return obj;
    }

    public JSONObject getCompleteRuleAsJSON() {
        return getRuleAsJSON(true, true, true, true, true, true, true);
    }

    /**
     * rule_name, enable_monitoring and enable_ebpf are always written, and each true flag adds one
     * key. The parameter order differs from the order the keys are written, so callers must match
     * positions carefully. For example, flags (true, false, false, false, false, false, false)
     * give rule_id, rule_name, enable_monitoring and enable_ebpf, plus custom_application_name
     * when it is set.
     */
    public JSONObject getRuleAsJSON(boolean includeRuleId, boolean includeConditions, boolean includeDFSInfo, boolean includeDescription,
        boolean includeIsEnabled, boolean includeIsDefaultRule, boolean includeConditionsCount) {
        JSONObject obj = new JSONObject();
        if (includeRuleId) {
            obj.put("rule_id", ruleId);
        }
        obj.put("rule_name", ruleName);
        if (includeDescription) {
            obj.put("description", description);
        }
        if (includeConditionsCount) {
            obj.put("conditions_count", conditionsCount);
        }
        obj.put("enable_monitoring", enableMonitoring);
        obj.put("enable_ebpf", enableEBPF);
        if (includeIsEnabled) {
            obj.put("is_enabled", isEnabled);
        }
        if (includeIsDefaultRule) {
            obj.put("is_default_rule", isDefaultRule);
        }
        if (includeConditions) {
            obj.put("monitoring_conditions", getMonitoringConditions());
        }
        // The includeDFSInfo flag is what controls configuration_info; it is the only flag the
        // audit view turns off.
        if (includeDFSInfo) {
            obj.put("configuration_info", getConfigurationInfo());
        }
        if (!StringUtils.isEmptyString(customAppName)) {
            obj.put("custom_application_name", customAppName);
        }
        return obj;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getConditionsCount() {
        return conditionsCount;
    }

    public void setConditionsCount(int conditionsCount) {
        this.conditionsCount = conditionsCount;
    }

    public JSONObject getConfigurationInfo() {
        return configurationInfo;
    }

    public void setConfigurationInfo(JSONObject configurationInfo) {
        this.configurationInfo = configurationInfo;
    }

    public boolean isMonitoringEnabled() {
        return enableMonitoring;
    }

    public void setEnableMonitoring(boolean enableMonitoring) {
        this.enableMonitoring = enableMonitoring;
    }

    public boolean isEbpfEnabled() {
        return enableEBPF;
    }

    public void setEnableEBPF(boolean enableEBPF) {
        this.enableEBPF = enableEBPF;
    }

    public boolean isRuleEnabled() {
        return isEnabled;
    }

    /**
     * Acts as the setter for isEnabled; passing false disables the rule.
     */
    public void enableRule(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isDefaultRule() {
        return isDefaultRule;
    }

    public void setDefaultRule(boolean defaultRule) {
        isDefaultRule = defaultRule;
    }

    public JSONArray getMonitoringConditions() {
        return monitoringConditions;
    }

    public void setMonitoringConditions(JSONArray monitoringConditions) {
        this.monitoringConditions = monitoringConditions;
        // Deriving the count here keeps conditions_count in step with the array. A null array
        // throws NullPointerException at size(), and by then the field has already been assigned.
        setConditionsCount(monitoringConditions.size());
    }

    public void setMonitoringConditions(String monitoringConditions) throws Exception {
        // The cast requires the text to be a top-level JSON array; an object throws
        // ClassCastException. Parse errors propagate through the declared Exception.
        JSONArray monConditions = (JSONArray) new JSONParser().parse(monitoringConditions);
        setMonitoringConditions(monConditions);
    }

    public String getCustomAppName() {
        return customAppName;
    }

    public void setCustomAppName(String customAppName) {
        this.customAppName = customAppName;
    }
}

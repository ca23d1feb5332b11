/*
 * Runs a processing configuration against one HTTP request and produces ProcessingResult objects
 * for request attributes. processRules asks CriteriaEvaluator which rule ids match the request's
 * arguments. It then walks the "requestAttr" entries of the "processing" section, each of which
 * names a rule id and an ES field. For each entry that applies, it finds the request attribute
 * with that ES field and tries that attribute's sources in priority order, keeping the first
 * result with a value. DataSourceProcessor does the actual extraction for each source.
 * getRequestAttributeResults and hasProcessingErrors then read the collected list.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.ProcessingResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProcessingOrchestrator {

    /**
     * Both collaborators are created once per orchestrator and reused for every call, so any state
     * the data-source processor holds carries over between rules.
     */
    private final CriteriaEvaluator criteriaEvaluator;
    private final DataSourceProcessor dataSourceProcessor;

    public ProcessingOrchestrator() {
        this.criteriaEvaluator = new CriteriaEvaluator();
        this.dataSourceProcessor = new DataSourceProcessor();
    }

    /**
     * Returns an empty list when the config is null, when no criterion matches, or when there is
     * no "processing" section. Any exception is logged, and the list is returned as it stands,
     * which is empty unless the request-attribute step already finished.
     */
    public List<ProcessingResult> processRules(JSONObject processConfig, Map<String, Object> httpArgs,
                                               List<APMRequestAttribute> requestAttributes) {
        List<ProcessingResult> allResults = new ArrayList<>();

        if (processConfig == null) {
            return allResults;
        }

        try {
            JSONArray criteriaArray = (JSONArray) processConfig.get("criteria");
            
            Set<Integer> matchingRuleIds = criteriaEvaluator.evaluateAndGetMatchingRuleIds(criteriaArray, httpArgs);
            
            if (matchingRuleIds.isEmpty()) {
                APMInsightLogger.getLogger().log(Level.FINE, "No criteria matched, skipping processing");
                return allResults;
            }

            JSONObject processing = (JSONObject) processConfig.get("processing");
            if (processing == null) {
                return allResults;
            }

            // Records the rule ids already handled during this call, so a second config entry with
            // the same rule id is skipped.
            Set<Integer> processedRuleIds = new HashSet<>();

            JSONArray requestAttrConfig = (JSONArray) processing.get("requestAttr");
            // Runs only when request attributes were supplied; the config must then contain a
            // "requestAttr" array for the emptiness check to succeed.
            if (requestAttributes != null && !requestAttributes.isEmpty() && !requestAttrConfig.isEmpty()) {
                List<ProcessingResult> reqAttrResults = processRequestAttributesWithRuleId(
                    requestAttrConfig, requestAttributes, httpArgs, matchingRuleIds, processedRuleIds);
                allResults.addAll(reqAttrResults);
            }

        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Error in processing orchestrator", e);
        }

        return allResults;
    }

    private List<ProcessingResult> processRequestAttributesWithRuleId(JSONArray requestAttrConfig, 
                                                                     List<APMRequestAttribute> attributes,
                                                                     Map<String, Object> httpArgs,
                                                                     Set<Integer> matchingRuleIds,
                                                                     Set<Integer> processedRuleIds) {
        List<ProcessingResult> results = new ArrayList<>();

        for (Object attrObj : requestAttrConfig) {
            JSONObject attrConfig = (JSONObject) attrObj;
            Integer ruleIdObj = StringUtils.getAsInteger(attrConfig.get("ruleid"));
            

            // Rule id -1 marks an entry that runs whatever the criteria say and is never blocked
            // by the processed set; any other id must have matched and must not have been handled
            // yet.
            if (ruleIdObj != -1) {
                if (!matchingRuleIds.contains(ruleIdObj) || processedRuleIds.contains(ruleIdObj)) {
                    continue;
                }
            }
            
            String fieldType = (String) attrConfig.get("fieldtype");

            // Only the first attribute whose ES field equals the entry's fieldtype is used; if
            // none matches, the entry produces nothing.
            APMRequestAttribute matchingAttr = attributes.stream()
                .filter(attr -> fieldType.equals(attr.getEsField()))
                .findFirst()
                .orElse(null);

            if (matchingAttr != null) {
                List<ProcessingResult> attrResults = processRequestAttribute(matchingAttr, httpArgs);
                results.addAll(attrResults);
            }
            
            // The rule id is marked as handled even when no attribute matched or no source gave a
            // value, so later entries with the same id are skipped.
            processedRuleIds.add(ruleIdObj);
        }

        return results;
    }

    /**
     * Returns at most one result: sources are tried from lowest to highest priority, and the loop
     * stops at the first one whose processed value is non-null.
     */
    private List<ProcessingResult> processRequestAttribute(APMRequestAttribute attribute, Map<String, Object> httpArgs) {
        List<ProcessingResult> results = new ArrayList<>();
        if (attribute.getSources() == null || attribute.getSources().isEmpty()) {
            return results;
        }
        List<APMRequestAttributeSource> sortedSources = new ArrayList<>(attribute.getSources());
        // A null priority counts as Integer.MAX_VALUE, so such sources go last; priorities 2,
        // null, 1 are tried in the order 1, 2, null. List.sort is stable, so equal priorities keep
        // their original order.
        sortedSources.sort((s1, s2) -> {
            Integer p1 = s1.getPriority() != null ? s1.getPriority().intValue() : Integer.MAX_VALUE;
            Integer p2 = s2.getPriority() != null ? s2.getPriority().intValue() : Integer.MAX_VALUE;
            return p1.compareTo(p2);
        });

        for (APMRequestAttributeSource source : sortedSources) {
            ProcessingResult result = processRequestAttributeSource(source, httpArgs, attribute);
            if (result != null && result.getProcessedValue() != null) {
                results.add(result);
                break;
            }
        }

        return results;
    }

    /**
     * Rebuilds the source as the JSON config shape DataSourceProcessor reads, adding "rule" only
     * when it is non-empty. The value index comes from the attribute rather than the source.
     */
    private ProcessingResult processRequestAttributeSource(APMRequestAttributeSource source, 
                                                          Map<String, Object> httpArgs,
                                                          APMRequestAttribute attribute) {
        try {
            JSONObject sourceConfig = new JSONObject();
            sourceConfig.put("source_type", source.getSourceType().getSourceType());
            sourceConfig.put("parameter_name", source.getParameterName());
            sourceConfig.put("operation_type", source.getOperationType());
            sourceConfig.put("operation", source.getOperationValue());

            if (source.getRule() != null && !source.getRule().isEmpty()) {
                sourceConfig.put("rule", source.getRule());
            }

            return dataSourceProcessor.processDataSource(
                sourceConfig,
                httpArgs,
                attribute.getEsField(),
                attribute.getRequestAttributeId(),
                attribute.getDataType().getType(),
                attribute.getValueIndex() != null ? attribute.getValueIndex().getId() : null
            );

        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Error processing request attribute source", e);
            // Returning null makes the caller treat this source as yielding no value and move on
            // to the next one by priority.
            return null;
        }
    }

    /**
     * Handles processing rules that are not tied to a request attribute. Unlike the
     * request-attribute path, rule id -1 is skipped here, and only matched, not-yet-processed ids
     * run.
     */
    private List<ProcessingResult> processNonRequestAttributesWithRuleId(JSONArray processingRules, 
                                                                        Map<String, Object> httpArgs,
                                                                        Set<Integer> matchingRuleIds,
                                                                        Set<Integer> processedRuleIds) {
        List<ProcessingResult> results = new ArrayList<>();

        for (Object ruleObj : processingRules) {
            JSONObject ruleConfig = (JSONObject) ruleObj;
            Integer ruleIdObj = StringUtils.getAsInteger(ruleConfig.get("ruleid"));

            // The nested processrule's operation fields are copied onto the top level of the rule
            // config before the skip check, so skipped rules are modified too.
            JSONObject processRule = (JSONObject) ruleConfig.get("processrule");
            if (processRule != null) {
                ruleConfig.put("operation", processRule.get("operation"));
                ruleConfig.put("operation_type", processRule.get("operation_type"));
            }
            
            if (ruleIdObj == -1 || !matchingRuleIds.contains(ruleIdObj) || processedRuleIds.contains(ruleIdObj)) {
                continue;
            }

            // The error settings are set on the shared processor before this rule runs and are not
            // cleared here.
            JSONObject errorConfig = (JSONObject) ruleConfig.get("error");
            if (errorConfig != null) {
                dataSourceProcessor.setErrorConfig(
                    (String) errorConfig.get("error_value"),
                    (String) errorConfig.get("condition")
                );
            }

            // No ES field, attribute id or data type is passed for these rules, and the value
            // index is fixed at 1.
            ProcessingResult result = dataSourceProcessor.processDataSource(ruleConfig, httpArgs, null, null, null, 1);
            
            if (result != null) {
                results.add(result);
            }
            
            processedRuleIds.add(ruleIdObj);
        }

        return results;
    }

    /**
     * Keeps only results flagged as request attributes and drops any whose conversion returns
     * null; the input order is preserved.
     */
    public List<APMRequestAttributeResult> getRequestAttributeResults(List<ProcessingResult> allResults) {
        List<APMRequestAttributeResult> reqAttrResults = new ArrayList<>();
        
        for (ProcessingResult result : allResults) {
            if (result.isRequestAttribute()) {
                APMRequestAttributeResult reqAttrResult = result.toRequestAttributeResult();
                if (reqAttrResult != null) {
                    reqAttrResults.add(reqAttrResult);
                }
            }
        }
        
        return reqAttrResults;
    }

    /**
     * True as soon as any result reports an error; an empty list gives false.
     */
    public boolean hasProcessingErrors(List<ProcessingResult> results) {
        return results.stream().anyMatch(ProcessingResult::isError);
    }

}

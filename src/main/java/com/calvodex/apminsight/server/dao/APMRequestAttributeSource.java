/*
 * Holds one configured source for a request attribute: where its value is read from, the JSON rule
 * list that processes it, and the monitor groups and applications it covers. Constructors and
 * setters turn integer or string codes into the enum types inherited from
 * RequestAttributesConstants, comma-separated id text into Long arrays, and rule text into a JSON
 * array. toJSON and fromJSON map fields to snake_case JSON keys, toJSONForExporter reshapes the
 * data through getRulesForExporter, and copy rebuilds an instance through the full constructor.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;

import java.io.Serializable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class APMRequestAttributeSource extends RequestAttributesConstants implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int MAX_RULE_PER_SOURCE = 6;
    private Long sourceId;
    private Long requestAttributeId;
    private ATTRIBUTE_SOURCE sourceType;
    private String parameterName;
    private CAPTURE_AT capturedFrom;
    private STORE_IN storeIn;

    /**
     * Both arrays stay null until their setters receive non-empty comma-separated text.
     */
    private Long[] monitorGroup;
    private Long[] applicationId;
    private String applicationType;
    private String tags;
    private Integer priority;
    private JSONArray rule;
    private Long processProfileId;

    /**
     * -1 marks "no operation"; fromJSON only fills operationType and operationvalue when the
     * incoming operation_type is not -1.
     */
    private int operationType = -1;
    private String operationvalue;
    private MATCHING_INDEX valueIndex;
    private TRANSFORM_TYPE transformType;

    public APMRequestAttributeSource() {

    }

    public APMRequestAttributeSource(Long requestAttributeId) {
        this.requestAttributeId = requestAttributeId;
    }

    /**
     * Codes go through the setters, so each is converted by its enum's fromValue. The rule must be
     * JSON array text or the constructor throws a RuntimeException from setRule.
     */
    public APMRequestAttributeSource(Long sourceId, Long requestAttributeId, Integer sourceType, String parameterName, Integer capturedFrom, Integer storeIn, String monitorGroup, String applicationId, String applicationType, String tags, Integer priority,
            String rule, int valueIndex) {
        this.sourceId = sourceId;
        this.requestAttributeId = requestAttributeId;
        this.setSourceType(sourceType);
        this.parameterName = parameterName;
        this.setCapturedFrom(capturedFrom);
        this.setStoreIn(storeIn);
        this.setMonitorGroup(monitorGroup);
        this.setApplicationId(applicationId);
        this.setApplicationType(applicationType);
        this.tags = tags;
        this.priority = priority;
        this.setRule(rule);
        this.setValueIndex(valueIndex);
    }

    /**
     * Same as the constructor above except that valueIndex arrives as text and goes to the String
     * overload of MATCHING_INDEX.fromValue.
     */
    public APMRequestAttributeSource(Long sourceId, Long requestAttributeId, Integer sourceType, String parameterName, Integer capturedFrom, Integer storeIn, String monitorGroup, String applicationId, String applicationType, String tags, Integer priority,
            String rule, String valueIndex) {
        this.sourceId = sourceId;
        this.requestAttributeId = requestAttributeId;
        this.setSourceType(sourceType);
        this.parameterName = parameterName;
        this.setCapturedFrom(capturedFrom);
        this.setStoreIn(storeIn);
        this.setMonitorGroup(monitorGroup);
        this.setApplicationId(applicationId);
        this.setApplicationType(applicationType);
        this.tags = tags;
        this.priority = priority;
        this.setRule(rule);
        this.setValueIndex(valueIndex);
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getRequestAttributeId() {
        return requestAttributeId;
    }

    public void setRequestAttributeId(Long requestAttributeId) {
        this.requestAttributeId = requestAttributeId;
    }

    public ATTRIBUTE_SOURCE getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = ATTRIBUTE_SOURCE.fromValue(sourceType);
    }

    public void setSourceType(ATTRIBUTE_SOURCE sourceType) {
        this.sourceType = sourceType;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public CAPTURE_AT getCapturedFrom() {
        return capturedFrom;
    }

    public void setCapturedFrom(int capturedFrom) {
        this.capturedFrom = CAPTURE_AT.fromValue(capturedFrom);
    }

    public STORE_IN getStoreIn() {
        return storeIn;
    }

    public void setStoreIn(Integer storeIn) {
        this.storeIn = STORE_IN.fromValue(storeIn);
    }

    public Long[] getMonitorGroup() {
        return monitorGroup;
    }

    /**
     * A null or empty argument leaves the current array untouched rather than clearing it;
     * otherwise text such as "3,7" is split by the CSV helper into a Long array.
     */
    public void setMonitorGroup(String monitorGroup) {
        if (monitorGroup != null && !monitorGroup.isEmpty()) {
            this.monitorGroup = StringUtils.getAsLongArrayFromCSV(monitorGroup);
        }
    }

    public Long[] getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        if (applicationId != null && !applicationId.isEmpty()) {
            this.applicationId = StringUtils.getAsLongArrayFromCSV(applicationId);
        }
    }

    public void setProcessProfileId(Long profileId) {
        this.processProfileId = profileId;
    }

    public Long getProcessProfileId() {
        return this.processProfileId;
    }

    public String getApplicationType() {
        return applicationType;
    }

    /**
     * As with the id lists, null or empty text does not overwrite a value already set.
     */
    public void setApplicationType(String applicationType) {
        if (applicationType != null && !applicationType.isEmpty()) {
            this.applicationType = applicationType;
        }
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public JSONArray getRule() {
        return rule;
    }

    /**
     * Each call builds a fresh JSONParser. A syntax error is rethrown wrapped as it is, while
     * other failures, such as text that parses to an object instead of an array, are wrapped with
     * the rule text in the message.
     */
    public void setRule(String rule) {
        try {
            JSONParser parser = new JSONParser();
            this.rule = (JSONArray) parser.parse(rule);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing rule configuration: " + rule, e);
        }
    }

    public void setOperationType(int type) {
        this.operationType = type;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationValue(String value) {
        this.operationvalue = value;
    }

    public String getOperationValue() {
        return operationvalue;
    }

    public MATCHING_INDEX getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = MATCHING_INDEX.fromValue(valueIndex);
    }

    public void setValueIndex(String valueIndex) {
        this.valueIndex = MATCHING_INDEX.fromValue(valueIndex);
    }

    public TRANSFORM_TYPE getTransform() {
        return this.transformType;
    }

    public void setTransform(int transform) {
        this.transformType = TRANSFORM_TYPE.fromValue(transform);
    }

    public void setTransform(String transform) {
        this.transformType = TRANSFORM_TYPE.fromValue(transform);
    }

    /**
     * Validity rests only on the owning attribute id; no other field is checked.
     */
    public boolean isValid() {
        return requestAttributeId != null;
    }

    /**
     * Needs sourceType, capturedFrom, storeIn and rule to be non-null. The rule is serialized and
     * reparsed, so the copy holds its own JSONArray. capturedFrom and storeIn are passed as
     * ordinals into setters that call fromValue. Transform, operation fields and processProfileId
     * are not carried over.
     */
    public APMRequestAttributeSource copy() {
        APMRequestAttributeSource copy = new APMRequestAttributeSource(sourceId, requestAttributeId, sourceType.getId(), parameterName, capturedFrom.ordinal(), storeIn.ordinal(), StringUtils.getAsCSV(monitorGroup, false), StringUtils.getAsCSV(applicationId, false),
                applicationType, tags, priority, rule.toString(), valueIndex != null ? valueIndex.getId() : MATCHING_INDEX.values()[0].getId());
        // The constructor needs an index id, so a null valueIndex is first replaced by the first
        // MATCHING_INDEX constant; this assignment restores the original value, keeping null as
        // null.
        copy.valueIndex = valueIndex;
        return copy;
    }

    /**
     * Enums are written as their ids, and "processing" holds the rule array object itself. Capture
     * point, storage, monitor groups, application fields, tags and processProfileId are not
     * written. sourceType must be non-null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", sourceId);
        json.put("request_attribute_id", requestAttributeId);
        json.put("source_type", sourceType.getId());
        json.put("parameter_name", parameterName);
        json.put("priority", priority);
        json.put("processing", rule);
        json.put("value_index", valueIndex != null ? valueIndex.getId() : null);
        json.put("transform", transformType != null ? transformType.getId() : null);
        json.put("operation_type", operationType);
        json.put("operation_value", operationvalue);

        return json;
    }

    public JSONObject toJSONForExporter() {
        JSONObject json = new JSONObject();
        // The enum constant name is lowercased with underscores turned into dots, so a constant
        // named A_B would be written as "a.b".
        json.put("source_type", sourceType.name().toLowerCase().replace("_", "."));
        json.put("parameter_name", parameterName);
        json.put("priority", priority);
        json.put("return_value", valueIndex != null ? valueIndex.name().toLowerCase() : null);
        // The error rule is pulled out of the processing list so it can be exported under its own
        // key; when no error rule exists, "error" is written as null.
        JSONObject exportedRules = getRulesForExporter();
        json.put("rule", exportedRules.get("processing"));
        json.put("error", exportedRules.get("error"));
        return json;
    }

    // Splits the rules into processing rules and the error rule for export
    public JSONObject getRulesForExporter() {
        JSONObject rules = new JSONObject();
        JSONArray processingRules = new JSONArray();
        // Each element must be a JSONObject with a non-null string "type", or the cast or the
        // switch on a null string throws. Whitespace rules are reduced to their type alone, and
        // other rule types except error are copied unchanged.
        for (Object obj : rule) {
            JSONObject ruleForExport = new JSONObject();
            JSONObject ruleObj = (JSONObject) obj;
            String type = (String) ruleObj.get("type");
            switch (type) {
                case "whitespace":
                    ruleForExport.put("type", "whitespace");
                    processingRules.add(ruleForExport);
                    break;
                case "error":
                    ruleForExport.put("condition", ruleObj.get("condition"));
                    ruleForExport.put("value", ruleObj.get("error_value"));
                    // If several error rules are present, the last one overwrites the earlier
                    // ones.
                    rules.put("error", ruleForExport);
                    break;
                default:
                    processingRules.add(ruleObj);
            }
        }
        rules.put("processing", processingRules);
        return rules;
    }

    /**
     * Expects the number types json-simple's parser produces: id, request_attribute_id, priority,
     * value_index and transform are cast to Long. A missing priority or processing key throws a
     * NullPointerException.
     */
    public static APMRequestAttributeSource fromJSON(JSONObject json) {
        APMRequestAttributeSource source = new APMRequestAttributeSource();
        source.setSourceId((Long) json.get("id"));
        source.setRequestAttributeId((Long) json.get("request_attribute_id"));
        // Going through toString accepts source_type as either a number or numeric text.
        source.setSourceType(Integer.parseInt(json.get("source_type").toString()));
        source.setParameterName((String) json.get("parameter_name"));
        source.setTags((String) json.get("tags"));
        source.setPriority(((Long) json.get("priority")).intValue());
        // Any value whose string form is JSON array text works here, including a JSONArray already
        // parsed into the object.
        source.setRule(json.get("processing").toString());
        if (json.containsKey("value_index") && json.get("value_index") != null) {
            source.setValueIndex(((Long) json.get("value_index")).intValue());
        }
        if (json.containsKey("transform") && json.get("transform") != null) {
            source.setTransform(((Long) json.get("transform")).intValue());
        }
        // Converts operation_type with the StringUtils helper before comparing it with -1, the
        // same marker value the field starts with.
        if (StringUtils.getAsInteger(json.get("operation_type")) != -1) {
            source.setOperationType(StringUtils.getAsInteger(json.get("operation_type").toString()));
            // A missing or null operation_value becomes an empty string.
            source.setOperationValue(json.get("operation_value") != null ? json.get("operation_value").toString() : "");
        }
        return source;
    }

}

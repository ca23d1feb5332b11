/*
 * Pulls one named value out of a request's grouped parameter or header maps, reshapes it, and
 * writes the result back into the same map. processDataSource picks the map for the source type
 * and collapses multiple values with a matching index. It then runs the configured rules in order,
 * applies an optional hide, hash, numerical or string operation, collapses again, and overwrites
 * the first stored value. An "error" rule only records an expected value and a condition in
 * instance fields. After processing, those fields are compared against the final value to flag an
 * error and are then cleared, so they carry state between rule application and result building
 * within a single call.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.dao.ProcessingResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The errorVal and errorCondition fields are shared by every call on an instance, so overlapping
 * calls on one instance would read each other's error settings.
 */
public class DataSourceProcessor {
    
    private static final String RULE_TYPE_HASH = "hash";
    private static final String RULE_TYPE_HIDE = "hide";
    private static final String RULE_TYPE_NUMERICAL = "numerical";
    private static final String RULE_TYPE_SUBSTRING = "substring";
    private static final String RULE_TYPE_SPLIT = "split";
    private static final String RULE_TYPE_WHITESPACE = "whitespace";
    private static final String RULE_TYPE_CONDITIONAL = "conditional";
    private static final String RULE_TYPE_REGEX = "regex";
    private static final String RULE_TYPE_ERROR = "error";
    
    /**
     * Set by an error rule or by setErrorConfig, read once after all rules and operations have
     * run, and reset on every exit from processDataSource.
     */
    private String errorVal;
    private String errorCondition;
    
    /**
     * Returns null when the parameter is missing or has no values, and on any exception; esField
     * and attributeId are only passed through into the result.
     */
    public ProcessingResult processDataSource(JSONObject sourceConfig, Map<String, Object> httpArgs, String esField, Long attributeId, Integer dataType, Integer valueIndex) {
        try {
            int sourceType = StringUtils.getAsInteger(sourceConfig.get("source_type"));
            String parameterName = (String) sourceConfig.get("parameter_name");
            // A parameter with exactly one stored value arrives here as a String, and one with
            // several values arrives as the whole List.
            Object value = extractValueFromDataSource(sourceType, parameterName, httpArgs);
            if (value == null) {
                return null;
            }
            // First collapse: for example, ["3","7"] with a sum index and a numeric data type
            // becomes 10.0 before any rule sees it, while a distinct-values index keeps a list so
            // each rule runs per item.
            if(value instanceof List) {
                value = applyMatchingIndex((List<String>) value, valueIndex, dataType);
            }
            JSONArray rules = (JSONArray) sourceConfig.get("rule");
            if (rules != null && !rules.isEmpty()) {
                // A rule can turn the value into null, for example when a conditional rule does
                // not match; that skips the write-back below.
                value = applyProcessingRules(value, rules);
            }
            // When operation_type is absent, the operation is NONE, so the "operation" key is read
            // only when a type is present.
            RequestAttributesConstants.OPERATION_TYPE  operationType = sourceConfig.containsKey("operation_type") ? RequestAttributesConstants.OPERATION_TYPE.fromId(StringUtils.getAsInteger(sourceConfig.get("operation_type"))) : RequestAttributesConstants.OPERATION_TYPE.NONE;
            if (!operationType.equals(RequestAttributesConstants.OPERATION_TYPE.NONE)) {
            	String operationValue = (String) sourceConfig.get("operation");
                value = applyOperation(value, operationType, operationValue);
            }
            // Second collapse: a split rule with fetch 2, or an operation over a list, can leave a
            // list again, and it is reduced with the same index.
            if (value instanceof List) {
                value = applyMatchingIndex((List<String>) value, valueIndex, dataType);
            }
            if (value != null) {
                // Only the first stored entry is replaced, with the text of the new value; for
                // example, a summed 10.0 is stored as "10.0" and any other entries stay as they
                // were.
                updateHttpArgsValue(sourceType, parameterName, value, httpArgs);
            }
            boolean isError = false;
            // The check uses the text of the final value, so an error rule placed early in the
            // chain is compared against the value after all later rules and operations have run.
            if (errorVal != null && errorCondition != null && value != null) {
                isError = evaluateErrorCondition(value.toString(), errorVal, errorCondition);
            }
            clearErrorConfig();
            ProcessingResult result = new ProcessingResult(parameterName, value, isError, sourceType, esField, attributeId);
            errorVal = null;
            errorCondition = null;
            return result;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in processing data source", e);
            clearErrorConfig();
            return null;
        }
    }
    
    /**
     * Yields null for a source type with no map, a parameter absent from the map, or a null or
     * empty value list.
     */
    private Object extractValueFromDataSource(int sourceType, String parameterName, Map<String, Object> httpArgs) {
        Map<String, List<String>> sourceMap = extractSourceMap(sourceType, httpArgs);
        if (sourceMap != null && sourceMap.containsKey(parameterName)) {
            List<String> values = sourceMap.get(parameterName);
            if (values != null && !values.isEmpty()) {
                return values.size() == 1 ? values.get(0) : values; 
            }
        }
        return null;
    }
    
    /**
     * Numeric aggregation runs only when the index is numeric-only and the field type is NUMERIC.
     * A numeric-only index on a non-numeric field goes to string matching, whose default case
     * returns the first value.
     */
    private Object applyMatchingIndex(List<String> values, Integer matchingIndex, Integer dataType) {
        if (values == null || values.isEmpty() || matchingIndex == null) {
            return values.get(0);
        }
        RequestAttributesConstants.MATCHING_INDEX index = RequestAttributesConstants.MATCHING_INDEX.fromValue(matchingIndex);
        if (index == null) {
            return values.get(0);
        }
        if (index.isNumericOnly() && dataType == RequestAttributesConstants.FieldType.NUMERIC.getType()) {
            return applyNumericMatching(values, index);
        } else {
            return applyStringMatching(values, index);
        }
    }
    
    /**
     * Entries that do not parse are skipped. For example, ["4","x","8"] gives [4.0, 8.0], so
     * lowest is 4.0, highest is 8.0, average is 6.0 and sum is 12.0, each as a Double. If nothing
     * parses, the result is null.
     */
    private Object applyNumericMatching(List<String> values, RequestAttributesConstants.MATCHING_INDEX matchingIndex) {
        List<Double> numericValues = new ArrayList<>();
        for (String value : values) {
            try {
                numericValues.add(Double.parseDouble(value));
            } catch (NumberFormatException e) {
            }
        }
        if (numericValues.isEmpty()) {
            return null;
        }
        
        switch (matchingIndex) {
            case LOWEST_NUMERIC_VALUE:
                return Collections.min(numericValues);
            case HIGHEST_NUMERIC_VALUE:
                return Collections.max(numericValues);
            case AVERAGE_NUMERIC_VALUE:
                return numericValues.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
            case SUM_NUMERIC_VALUE:
                return numericValues.stream().mapToDouble(Double::doubleValue).sum();
            default:
                return numericValues.get(0);
        }
    }
    
    /**
     * For ["a","b","a"], distinct values keep first-seen order as ["a","b"], the count of values
     * is the Integer 3, and the count of distinct values is 2.
     */
    private Object applyStringMatching(List<String> values, RequestAttributesConstants.MATCHING_INDEX matchingIndex) {
        switch (matchingIndex) {
            case FIRST_VALUE:
                return values.get(0);
            case LAST_VALUE:
                return values.get(values.size() - 1);
            case ALL_DISTINCT_VALUES:
                return new ArrayList<>(new LinkedHashSet<>(values)); 
            case NUMBER_OF_VALUES:
                return values.size(); 
            case NUMBER_OF_DISTINCT_VALUES:
                return new HashSet<>(values).size(); 
            default:
                return values.get(0);
        }
    }
    
    /**
     * Maps the transform code to lower or upper case. A null value, a null code or an unrecognised
     * code returns the input unchanged.
     */
    private Object applyTransformation(String value, Integer transform) {
        if (value == null || transform == null) {
            return value;
        }
        RequestAttributesConstants.TRANSFORM_TYPE transformType = RequestAttributesConstants.TRANSFORM_TYPE.fromValue(transform);
        if (transformType == null) {
            return value;
        }
        switch (transformType) {
            case LOWER_CASE:
                return value.toLowerCase();
            case UPPER_CASE:
                return value.toUpperCase();
            default:
                return value;
        }
    }
    
    /**
     * Each rule is applied to the result of the previous one. A list is processed item by item:
     * null results are dropped and list results are flattened, so items "a,b" and "c" under a
     * split rule with fetch 2 become ["a","b","c"]. An empty list turns into null, and the first
     * null stops the chain.
     */
    private Object applyProcessingRules(Object value, JSONArray rules) {
        if (value == null || rules == null || rules.isEmpty()) {
            return value;
        }
        Object currentValue = value;
        for (Object ruleObj : rules) {
            JSONObject rule = (JSONObject) ruleObj;
            if (currentValue instanceof List) {
                List<Object> resultList = new ArrayList<>();
                for (Object item : (List<?>) currentValue) {
                    Object processed = applyRule(item, rule);
                    if (processed != null) {
                        if (processed instanceof List) {
                            resultList.addAll((List<?>) processed);
                        } else {
                            resultList.add(processed);
                        }
                    }
                }
                currentValue = resultList.isEmpty() ? null : resultList;
            } else {
                currentValue = applyRule(currentValue, rule);
            }
            if (currentValue == null) {
                break;
            }
        }
        return currentValue;
    }
    
    /**
     * The type is lowercased before matching, so "Regex" selects the regex rule. Unknown types
     * pass the value through unchanged. A null type or any exception is logged, and the value is
     * kept.
     */
    private Object applyRule(Object value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        String type = (String) rule.get("type");
        try {
            switch (type.toLowerCase()) {
                case RULE_TYPE_SUBSTRING:
                    return applySubStringRule(value.toString(), rule);
                case RULE_TYPE_SPLIT:
                    return applySplitRule(value.toString(), rule);
                case RULE_TYPE_WHITESPACE:
                    return applyWhiteSpaceRule(value.toString(), rule);
                case RULE_TYPE_CONDITIONAL:
                    return applyConditionalRule(value.toString(), rule);
                case RULE_TYPE_REGEX:
                    return applyRegexRule(value.toString(), rule);
                case RULE_TYPE_ERROR:
                    return applyErrorRule(value, rule);
                default:
                    return value;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in applying rule: " + type, e);
            return value;
        }
    }
    
    /**
     * Produces the SHA-256 digest of the value's UTF-8 text as 64 lowercase hex characters; on
     * failure it logs and returns the value unchanged.
     */
    private Object applyHashTransformation(Object value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Pads bytes below 0x10 to two digits, so 0x0a becomes "0a" and every byte takes
                // exactly two characters.
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in hash transformation", e);
            return value;
        }
    }
    
    /**
     * Keeps the first two and last two characters, so "secret123" becomes "se****23"; values of
     * four or fewer characters become just "****".
     */
    private Object applyHideTransformation(Object value) {
        String valueStr = value.toString();
        int length = valueStr.length();
        if (length <= 4) {
            return "****";
        }
        return valueStr.substring(0, 2) + "****" + valueStr.substring(length - 2);
    }
    
    /**
     * Cuts around the first occurrence of the match text. For example, "id=42&x" with "=" gives
     * "42&x" for "after" and "id" for "before". An empty match, a match that is not found, or any
     * other condition leaves the value unchanged.
     */
    private Object applySubStringRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        try {
            String condition = (String) rule.get("condition");
            String matchValue = (String) rule.get("value");
            if(StringUtils.isEmptyString(matchValue)) {
                return value;
            }
            int index = value.indexOf(matchValue);
            if (index == -1) {
                return value;
            }
            if ("before".equalsIgnoreCase(condition)) {
                return value.substring(0, index);
            } else if ("after".equalsIgnoreCase(condition)) {
                return value.substring(index + matchValue.length());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Error in substring rule", e);
        }
        return value;
    }
    
    /**
     * The delimiter is quoted so it is matched literally, and empty parts are dropped. For
     * "a,,b,a" with ",", the parts are [a,b,a]: fetch 0 gives "a", fetch 1 gives "a", fetch 2
     * gives [a,b], fetch 3 gives "3" and fetch 4 gives "2", with counts returned as strings. A
     * missing or other fetch gives the first part.
     */
    private Object applySplitRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        try {
            String delimiter = (String) rule.get("delimiter");
            if(StringUtils.isEmptyString(delimiter)) {
                return value;
            }
            String[] parts = value.split(Pattern.quote(delimiter));
            List<String> partsList = new ArrayList<>(Arrays.asList(parts));
            partsList.removeIf(StringUtils::isEmptyString);
            if (partsList.isEmpty()) {
                return value;
            }
            Integer fetch = rule.containsKey("fetch") ? StringUtils.getAsInteger(rule.get("fetch")) : null;
            if (fetch == null) {
                return partsList.get(0);
            }
            switch (fetch) {
                case 0:
                    return partsList.get(0);
                case 1:
                    return partsList.get(partsList.size() - 1);
                case 2:
                    return new ArrayList<>(new LinkedHashSet<>(partsList));
                case 3:
                    return String.valueOf(partsList.size());
                case 4:
                    return String.valueOf(new HashSet<>(partsList).size());
                default:
                    return partsList.get(0);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Error in split rule", e);
        }
        return value;
    }
    
    /**
     * With remove set to true, every run of whitespace is deleted, so "a b\tc" becomes "abc". A
     * non-Boolean remove throws inside the try, and the value is returned unchanged.
     */
    private Object applyWhiteSpaceRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        try {
            Boolean remove = (Boolean) rule.get("remove");
            if (remove != null && remove) {
                return value.replaceAll("\\s+", "");
            }
        } catch (Exception e) {
        }
        return value;
    }
    
    /**
     * Acts as a filter: it returns the value when the test holds and null otherwise, which drops a
     * list item or ends the rule chain. Condition names are matched case-insensitively. An empty
     * comparison value, an unknown condition, or a null condition (which throws and is caught)
     * passes the value through.
     */
    private Object applyConditionalRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        try {
            String condition = (String) rule.get("condition");
            String conditionValue = (String) rule.get("value");
            if(StringUtils.isEmptyString(conditionValue)) {
                return value;
            }
            switch (condition.toLowerCase()) {
                case "beginswith":
                    return value.startsWith(conditionValue) ? value : null;
                case "endswith":
                    return value.endsWith(conditionValue) ? value : null;
                case "contains":
                    return value.contains(conditionValue) ? value : null;
                case "notcontains":
                    return !value.contains(conditionValue) ? value : null;
                case "equals":
                    return value.equals(conditionValue) ? value : null;
                case "notequals":
                    return !value.equals(conditionValue) ? value : null;
                default:
                    return value;
            }
        } catch (Exception e) {
        }
        return value;
    }
    
    /**
     * Uses the first match. The result is group 1 when the pattern has any group and the whole
     * match otherwise, so "id=(\\d+)" on "id=42;id=7" gives "42". No match or an invalid pattern
     * leaves the value unchanged.
     */
    private Object applyRegexRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }
        try {
            String regexPattern = (String) rule.get("value");
            if(StringUtils.isEmptyString(regexPattern)) {
                return value;
            }
            Pattern pattern = Pattern.compile(regexPattern);
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
            }
        } catch (Exception e) {
        }
        return value;
    }
    
    /**
     * The value is left untouched. A later error rule in the same chain overwrites an earlier one,
     * and over a list each item sets the same fields again.
     */
    private Object applyErrorRule(Object value, JSONObject rule) {
        errorVal = (String) rule.get("error_value");
        errorCondition = (String) rule.get("condition");
        return value;
    }
    
    /**
     * The condition is trimmed, symbols and words are both accepted, and any other condition falls
     * back to equality; an exception, such as a null error value with contains, gives false.
     */
    private boolean evaluateErrorCondition(String actualValue, String errorValue, String errorCondition) {
        try {
            switch (errorCondition.trim()) {
                case "=":
                case "equals":
                    return actualValue.equals(errorValue);
                case "!=":
                case "notequals":
                    return !actualValue.equals(errorValue);
                case "contains":
                    return actualValue.contains(errorValue);
                case "notcontains":
                    return !actualValue.contains(errorValue);
                default:
                    return actualValue.equals(errorValue);
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * A missing key or an empty list is a no-op; otherwise only index 0 of the stored list is
     * replaced.
     */
    private void updateHttpArgsValue(int sourceType, String parameterName, Object newValue, Map<String, Object> httpArgs) {
        Map<String,List<String>> sourceMap = extractSourceMap(sourceType, httpArgs);
        if (sourceMap != null && sourceMap.containsKey(parameterName)) {
            List<String> values = sourceMap.get(parameterName);
            if(values != null && !values.isEmpty() ) {
                values.set(0, newValue.toString());
            }
        }
    }
    
    /**
     * Each source type reads one fixed key of httpArgs; any other source type leaves the map null.
     */
    private Map<String, List<String>> extractSourceMap(int sourceType, Map<String, Object> httpArgs) {
        Map<String, List<String>> sourceMap = null;
        switch (RequestAttributesConstants.ATTRIBUTE_SOURCE.fromValue(sourceType)) {
            case POST_PARAMETERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("Custom Parameters");
                break;
            case REQUEST_HEADERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("http_headers");
                break;
            case RESPONSE_HEADERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("http_resp_headers");
                break;
            case GET_PARAMETERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("Query String");
                break;
            case CUSTOM_PARAMETERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("appcode_params");
                break;
            case EXT_REQUEST_HEADERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("ext_http_headers");
                break;
            case EXT_RESPONSE_HEADERS:
                sourceMap = (Map<String, List<String>>) httpArgs.get("ext_http_resp_headers");
                break;
        }
        return sourceMap;
    }
    /**
     * A list is processed element by element, with null results dropped and an empty outcome
     * turned into null. Unlike the rules, nested list results are added as they are rather than
     * flattened.
     */
    private Object applyOperation(Object value, RequestAttributesConstants.OPERATION_TYPE operation, String operationValue) {
        if (value instanceof List) {
            List<Object> resultList = new ArrayList<>();
            for (Object item : (List<?>) value) {
                Object processed = applyOperation(item, operation, operationValue);
                if (processed != null) {
                    resultList.add(processed);
                }
            }
            return resultList.isEmpty() ? null : resultList;
        }
        switch (operation) {
            case HIDE:
                value = applyHideTransformation(value);
                break;
                
            case HASH:
                value = applyHashTransformation(value);
                break;
                
            case NUMERICAL:
                if (operationValue != null) {
                    // Whitespace is removed, the first character becomes the operator and the rest
                    // becomes the operand. For example, " * 1.5" becomes "*1.5", and a value of
                    // "4" gives 6.0. An operand that does not parse throws, and processDataSource
                    // then returns null.
                    String opVal = operationValue.trim().replaceAll("\\s+", "");
                    String operator = opVal.substring(0, 1);
                    String operandStr = opVal.substring(1);
                    double operand = Double.parseDouble(operandStr);
                    value = applyNumericOperation(value, operator, operand);
                }
                break;
                
            case STRING:
                // Whitespace is stripped from the operation text too. "abc_esep_replace" splits
                // into ["abc"], so the value becomes "abc". A bare "_esep_replace" splits into no
                // parts, and text with several markers gives more than one part; both leave the
                // value unchanged.
                String opVal = operationValue.trim().replaceAll("\\s+", "");
                if (opVal.endsWith("_esep_replace")) {
                    String[] parts = opVal.split("_esep_replace");
                    if (parts.length == 1) {
                        value = parts[0];
                    }
                } else {
                    // the suffix check result is unused; anything that is not a replace is appended
                    opVal.endsWith("_esep_append");
                    opVal = opVal.replace("_esep_append", "");
                    // For example, "-x_esep_append" on the value "id" gives "id-x".
                    value = value.toString().concat(opVal);
                }
                break;
        }
        return value;
    }
    /**
     * The value's text is parsed, so "10" divided by 4 gives 2.5. Division by zero keeps the
     * parsed number. An unknown operator or a non-numeric value returns the original object rather
     * than a Double.
     */
    private Object applyNumericOperation(Object value, String operator, double operand) {
        try {
            double numValue = Double.parseDouble(value.toString());
            switch (operator) {
                case "+":
                    return numValue + operand;
                case "-":
                    return numValue - operand;
                case "*":
                    return numValue * operand;
                case "/":
                    return operand != 0 ? numValue / operand : numValue;
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
    /**
     * These settings are checked and then cleared at the end of the next processDataSource call,
     * and an error rule in that call's chain overwrites them.
     */
    public void setErrorConfig(String errorVal, String errorCondition) {
        this.errorVal = errorVal;
        this.errorCondition = errorCondition;
    }
    
    public void clearErrorConfig() {
        this.errorVal = null;
        this.errorCondition = null;
    }
}

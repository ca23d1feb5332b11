/*
 * Derives request attribute values from a request's header and parameter maps and reports each one
 * with an error flag. For each attribute, its sources are tried in priority order. A source's
 * parameter is looked up, several values are reduced to one by the attribute's matching index, and
 * the source's JSON rules then reshape or filter that value. The first source that yields a
 * non-null value wins. An error rule met along the way leaves its error value and condition in two
 * instance fields, which the caller then checks against the final value. The entry method is
 * synchronized, so concurrent calls cannot mix up those shared fields.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class APMRequestAttributeProcessor {

    private static final String RULE_TYPE_SUBSTRING = "substring";
    private static final String RULE_TYPE_SPLIT = "split";
    private static final String RULE_TYPE_WHITESPACE = "whitespace";
    private static final String RULE_TYPE_CONDITIONAL = "conditional";
    private static final String RULE_TYPE_REGEX = "regex";
    private static final String RULE_TYPE_ERROR = "error";

    private static final String RULE_KEY_TYPE = "type";
    private static final String RULE_KEY_CONDITION = "condition";
    private static final String RULE_KEY_VALUE = "value";
    private static final String RULE_KEY_DELIMITER = "delimiter";
    private static final String RULE_KEY_REMOVE = "remove";
    private static final String RULE_KEY_ERROR_VALUE = "error_value";

    private static final String SUBSTRING_CONDITION_BEFORE = "before";
    private static final String SUBSTRING_CONDITION_AFTER = "after";

    private static final String CONDITIONAL_BEGINS_WITH = "begins_with";
    private static final String CONDITIONAL_ENDS_WITH = "ends_with";
    private static final String CONDITIONAL_CONTAINS = "contains";
    private static final String CONDITIONAL_NOT_CONTAINS = "notcontains";
    private static final String CONDITIONAL_EQUALS = "equals";
    private static final String CONDITIONAL_NOT_EQUALS = "notequals";
    
    private static final String ERROR_CONDITION_EQUALS = "=";
    private static final String ERROR_CONDITION_NOT_EQUALS = "!=";

    /**
     * Set only by applyErrorRule and cleared before each source is tried, so an error rule from a
     * source that produced nothing cannot leak into the next source's check.
     */
    private String errorVal;
    private String errorCondition;

    /**
     * Returns null when no attributes are configured. Otherwise it returns a possibly empty list
     * with one result per attribute that produced a value; attributes whose sources all yield null
     * are left out.
     */
    public synchronized List<APMRequestAttributeResult> processRequestAttributes(Map<String, Object> httpArgs, String url, List<APMRequestAttribute> requestAttributes) {
        if (requestAttributes == null || requestAttributes.isEmpty()) {
            return null;
        }

        List<APMRequestAttributeResult> results = new ArrayList<>();

        for (APMRequestAttribute attribute : requestAttributes) {
            if (attribute.getSources() == null || attribute.getSources().isEmpty()) {
                continue;
            }
            // Sorting a copy leaves the attribute's own list untouched. Sources without a priority
            // sort last, so priorities 2, null, 1 are tried as 1, 2, null, and equal priorities
            // keep their order because List.sort is stable.
            List<APMRequestAttributeSource> sortedSources = new ArrayList<>(attribute.getSources());
            sortedSources.sort(Comparator.comparingInt(source ->
                source.getPriority() != null ? source.getPriority() : Integer.MAX_VALUE
            ));

            Object attributeValue = null;
            boolean isError = false;
            for (APMRequestAttributeSource source : sortedSources) {
                errorVal = null;
                errorCondition = null;
                attributeValue = extractValueFromSource(httpArgs, source, attribute);

                if (attributeValue != null) {
                    // The error check runs once, on the value that ends the search, and needs both
                    // fields set by an error rule of that same source; otherwise isError stays
                    // false.
                    if (errorVal != null && errorCondition != null) {
                        isError = evaluateErrorCondition(attributeValue.toString(), errorVal, errorCondition);
                    }
                    break;
                }
            }

            if (attributeValue != null) {
                results.add(new APMRequestAttributeResult(
                    attribute.getAttributeName(),
                    attributeValue,
                    isError,
                    attribute.getEsField(),
                    attribute.getRequestAttributeId()
                ));
            }
        }

        return results;
    }

    /**
     * Each supported source type reads its own key from httpArgs and shares the same header-style
     * lookup. A map missing under that key gives null, so the next source is tried.
     */
    private Object extractValueFromSource(Map<String, Object> httpArgs, APMRequestAttributeSource source, APMRequestAttribute attribute) {
        if (source.getSourceType() == RequestAttributesConstants.ATTRIBUTE_SOURCE.REQUEST_HEADERS) {
            Map<String, List<String>> requestHeaders = (Map<String, List<String>>) httpArgs.get("http_headers");
            return extractFromHeaders(requestHeaders, source, attribute);
        } else if (source.getSourceType() == RequestAttributesConstants.ATTRIBUTE_SOURCE.RESPONSE_HEADERS) {
            Map<String, List<String>> responseHeaders = (Map<String, List<String>>) httpArgs.get("http_resp_headers");
            return extractFromHeaders(responseHeaders, source, attribute);
        } else if (source.getSourceType() == RequestAttributesConstants.ATTRIBUTE_SOURCE.EXT_REQUEST_HEADERS) {
            Map<String, List<String>> extRequestHeaders = (Map<String, List<String>>) httpArgs.get("ext_http_headers");
            return extractFromHeaders(extRequestHeaders, source, attribute);
        } else if (source.getSourceType() == RequestAttributesConstants.ATTRIBUTE_SOURCE.EXT_RESPONSE_HEADERS) {
            Map<String, List<String>> extResponseHeaders = (Map<String, List<String>>) httpArgs.get("ext_http_resp_headers");
            return extractFromHeaders(extResponseHeaders, source, attribute);
        } else if (source.getSourceType() == RequestAttributesConstants.ATTRIBUTE_SOURCE.POST_PARAMETERS) {
            Map<String, List<String>> customParams = (Map<String, List<String>>) httpArgs.get("Custom Parameters");
            return extractFromHeaders(customParams, source, attribute);
        }
        return Collections.emptyMap();
    }

    /**
     * The condition is trimmed: '=' tests equality, '!=' tests inequality, and any other text
     * falls back to equality. Any exception counts as no error.
     */
    private boolean evaluateErrorCondition(String actualValue, String errorValue, String errorCondition) {
        try {
            switch (errorCondition.trim()) {
                case ERROR_CONDITION_EQUALS:
                    return actualValue.equals(errorValue);
                
                case ERROR_CONDITION_NOT_EQUALS:
                    return !actualValue.equals(errorValue);
                    
                default:
                    return actualValue.equals(errorValue);
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Compares two strings as doubles, so '10' against '9.5' gives a positive result. If either
     * input does not parse, it returns 0 as if they were equal.
     */
    private int compareNumeric(String value1, String value2) {
        try {
            Double num1 = Double.parseDouble(value1);
            Double num2 = Double.parseDouble(value2);
            return num1.compareTo(num2);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns null when the map, the named entry or its list is absent or empty, or when the entry
     * is neither a String nor a List. A single value goes to the rules as is, while two or more go
     * through the matching index first. The rules may therefore receive a Double, an Integer or a
     * Set instead of a String.
     */
    private Object extractFromHeaders(Map<String, List<String>> headers, APMRequestAttributeSource source, APMRequestAttribute attribute) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        String paramName = source.getParameterName();
        Object headerValue = headers.get(paramName);

        if (headerValue == null) {
            return null;
        }

        List<String> values;
        if (headerValue instanceof String) {
            values = Arrays.asList((String) headerValue);
        } else if (headerValue instanceof List) {
            values = (List<String>) headerValue;
            if (values.isEmpty()) {
                return null;
            }
        } else {
            return null;
        }

        Object valueToProcess;
        if (values.size() == 1) {
            valueToProcess = values.get(0);
        } else {
            valueToProcess = applyMatchingIndex(values, attribute.getValueIndex(), attribute.getDataType());
        }
        return applyRules(valueToProcess, source);
    }

    /**
     * Matching indexes flagged numeric-only aggregate the values as numbers, and the rest pick or
     * count the raw strings. The data type argument plays no part in the choice.
     */
    private Object applyMatchingIndex(List<String> values, RequestAttributesConstants.MATCHING_INDEX matchingIndex, RequestAttributesConstants.FieldType dataType) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        if (matchingIndex.isNumericOnly()) {
            return applyNumericMatching(values, matchingIndex);
        } else {
            return applyStringMatching(values, matchingIndex);
        }
    }

    /**
     * Values that don't parse as doubles are skipped, and null is returned if none parse. For
     * example, ['3', 'x', '5'] gives 3.0 for lowest, 5.0 for highest, 4.0 for average and 8.0 for
     * sum; any other index returns the first parsed number.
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
     * For ['a', 'b', 'a'], first and last both give 'a', and all distinct values gives the set {a,
     * b} in first-seen order. Number of values gives 3 and number of distinct values gives 2.
     */
    private Object applyStringMatching(List<String> values, RequestAttributesConstants.MATCHING_INDEX matchingIndex) {
        switch (matchingIndex) {
        case FIRST_VALUE:
            return values.get(0);

        case LAST_VALUE:
            return values.get(values.size() - 1);

        case ALL_DISTINCT_VALUES:
            return new LinkedHashSet<>(values);

        case NUMBER_OF_VALUES:
            return values.size();

        case NUMBER_OF_DISTINCT_VALUES:
            return new HashSet<>(values).size();

        default:
            return values.get(0);
        }
    }

    /**
     * Non-string values pass through unchanged; only the lower-case and upper-case transforms
     * alter a string.
     */
    private Object applyTransformation(Object value, RequestAttributesConstants.TRANSFORM_TYPE transform) {
        if (value == null || !(value instanceof String)) {
            return value;
        }

        String stringValue = (String) value;

        switch (transform) {
        case LOWER_CASE:
            return stringValue.toLowerCase();

        case UPPER_CASE:
            return stringValue.toUpperCase();

        default:
            return stringValue;
        }
    }

    /**
     * Numbers skip the transforming rules and stay numeric; only their error rules are read, to
     * record the error value and condition. Any other value runs through the rules in order, each
     * rule receiving the previous result. Once a conditional rule rejects the value, the null
     * carries through to the end.
     */
    private Object applyRules(Object value, APMRequestAttributeSource source) {
        if (value == null || source.getRule() == null) {
            return value;
        }
        
        if (value instanceof Number) {
            for (Object ruleObj : source.getRule()) {
                JSONObject rule = (JSONObject) ruleObj;
                String ruleType = (String) rule.get(RULE_KEY_TYPE);

                if (RULE_TYPE_ERROR.equals(ruleType)) {
                    applyErrorRule(value, rule);
                }
            }
            return value;
        }

        Object currentValue = value;

        for (Object ruleObj : source.getRule()) {
            JSONObject rule = (JSONObject) ruleObj;
            currentValue = applyRule(currentValue, rule);
        }

        return currentValue;
    }

    /**
     * Rule types match case-insensitively and work on the value's string form, except the error
     * rule, which returns the original object. An unknown type or any exception, such as a missing
     * type key, leaves the value as it was.
     */
    private Object applyRule(Object value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        String stringValue = value.toString();
        String ruleType = (String) rule.get(RULE_KEY_TYPE);

        try {
            switch (ruleType.toLowerCase()) {
            case RULE_TYPE_SUBSTRING:
                return applySubStringRule(stringValue, rule);

            case RULE_TYPE_SPLIT:
                return applySplitRule(stringValue, rule);

            case RULE_TYPE_WHITESPACE:
                return applyWhiteSpaceRule(stringValue, rule);

            case RULE_TYPE_CONDITIONAL:
                return applyConditionalRule(stringValue, rule);

            case RULE_TYPE_REGEX:
                return applyRegexRule(stringValue, rule);

            case RULE_TYPE_ERROR:
                return applyErrorRule(value, rule);

            default:
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * With value ':', 'user:bob' gives 'user' for before and 'bob' for after, splitting at the
     * first occurrence. A missing or empty match value, no occurrence, or a missing or unknown
     * condition leaves the input unchanged.
     */
    private Object applySubStringRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        try {
            String condition = (String) rule.get(RULE_KEY_CONDITION);
            String matchValue = (String) rule.get(RULE_KEY_VALUE);

            if (matchValue == null || matchValue.isEmpty()) {
                return value;
            }

            int index = value.indexOf(matchValue);
            if (index == -1) {
                return value;
            }

            switch (condition.toLowerCase()) {
            case SUBSTRING_CONDITION_BEFORE:
                return value.substring(0, index);

            case SUBSTRING_CONDITION_AFTER:
                return value.substring(index + matchValue.length());

            default:
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Removes every occurrence of the delimiter, so 'a-b-c' with '-' becomes 'abc'. The delimiter
     * is treated as a regular expression, so characters such as a dot or pipe keep their regex
     * meaning.
     */
    private Object applySplitRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        try {
            String delimiter = (String) rule.get(RULE_KEY_DELIMITER);

            if (delimiter == null || delimiter.isEmpty()) {
                return value;
            }

            String[] parts = value.split(delimiter);
            return String.join("", parts);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Deletes all runs of whitespace, so ' a b ' becomes 'ab', but only when remove is Boolean
     * true. A missing or non-Boolean flag leaves the value as it is.
     */
    private Object applyWhiteSpaceRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        try {
            Boolean remove = (Boolean) rule.get(RULE_KEY_REMOVE);

            if (remove == null || !remove) {
                return value;
            }

            return value.replaceAll("\\s+", "");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Keeps the value when the test passes and returns null when it fails, so the source yields
     * nothing and the next source is tried. For example, 'mobile-app' with contains 'app' is kept,
     * but with begins_with 'app' it is dropped. An unknown condition keeps the value.
     */
    private Object applyConditionalRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        try {
            String condition = (String) rule.get(RULE_KEY_CONDITION);
            String conditionValue = (String) rule.get(RULE_KEY_VALUE);

            if (conditionValue == null || conditionValue.isEmpty()) {
                return value;
            }

            switch (condition.toLowerCase()) {
            case CONDITIONAL_BEGINS_WITH:
                return value.startsWith(conditionValue) ? value : null;

            case CONDITIONAL_ENDS_WITH:
                return value.endsWith(conditionValue) ? value : null;

            case CONDITIONAL_CONTAINS:
                return value.contains(conditionValue) ? value : null;

            case CONDITIONAL_NOT_CONTAINS:
                return !value.contains(conditionValue) ? value : null;
            
            case CONDITIONAL_EQUALS:
                return value.equals(conditionValue) ? value : null;

            case CONDITIONAL_NOT_EQUALS:
                return !value.equals(conditionValue) ? value : null;

                
            default:
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Searches for the pattern anywhere in the value and returns the first capture group if the
     * pattern has one, otherwise the whole match. For example, 'id=(\d+)' on 'id=42;x' gives '42'.
     * No match, or an empty or invalid pattern, returns the input.
     */
    private Object applyRegexRule(String value, JSONObject rule) {
        if (value == null) {
            return null;
        }

        try {
            String regexPattern = (String) rule.get(RULE_KEY_VALUE);

            if (regexPattern == null || regexPattern.isEmpty()) {
                return value;
            }

            Pattern pattern = Pattern.compile(regexPattern);
            Matcher matcher = pattern.matcher(value);

            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    return matcher.group(1);
                }
                return matcher.group();
            }
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Records the rule's error value and condition in the shared fields for the caller's later
     * check, and returns the value unchanged. An error rule therefore never alters or filters the
     * result, and a later error rule in the same list overwrites an earlier one.
     */
    private Object applyErrorRule(Object value, JSONObject rule) {
        errorVal = (String) rule.get(RULE_KEY_ERROR_VALUE);
        errorCondition = (String) rule.get(RULE_KEY_CONDITION);
        return value;
    }
}

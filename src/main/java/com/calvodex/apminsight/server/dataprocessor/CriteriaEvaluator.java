/*
 * Decides whether one HTTP transaction, given as a map of named fields (method, url, status code,
 * and header or parameter maps holding lists of strings), matches criteria written as JSON.
 * evaluateCriteria joins blocks with one AND/OR flag, and each block is either typed (a numeric
 * type with request/response sections) or legacy (a dataSource/value pair).
 * evaluateAndGetMatchingRuleIds instead gives each block its own rules and condition expression,
 * and returns the 1-based positions of the blocks that match. Both paths turn dotted dataSource
 * strings into httpArgs lookups through extractDataFromSource. Header lists are compared through
 * their first value only, and any exception is logged and counted as no match.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CriteriaEvaluator {
    
    /**
     * Shared logger, used only for warnings when a block or rule throws.
     */
    private static final Logger LOGGER = APMInsightLogger.getLogger();

    /**
     * Evaluates criteria blocks combined by AND or OR (returns boolean)
     */
    public boolean evaluateCriteria(JSONArray criteria, String condition, Map<String, Object> httpArgs) {
        // With no criteria every transaction matches, whereas evaluateAndGetMatchingRuleIds
        // returns an empty set for the same input.
        if (criteria == null || criteria.isEmpty()) {
            return true;  // No criteria = match all
        }
        
        // Any condition other than "AND" (case and surrounding spaces ignored), including null,
        // selects OR semantics.
        boolean useAnd = condition != null && "AND".equalsIgnoreCase(condition.trim());
        for (Object obj : criteria) {
            // A non-object element throws ClassCastException out of this method, because the
            // try/catch sits inside evaluateTypedCriteria.
            JSONObject criteriaBlock = (JSONObject) obj;
            boolean matched = evaluateTypedCriteria(criteriaBlock, httpArgs);
            
            if (useAnd) {
                if (!matched) return false;
            } else {
                if (matched) return true;
            }
        }
        // The loop short-circuits, so reaching here means all blocks matched under AND (true) or
        // none matched under OR (false); for example, results [true, false] give false with "AND"
        // and true with "OR".
        return useAnd;
    }

    private boolean evaluateTypedCriteria(JSONObject criteriaBlock, Map<String, Object> httpArgs) {
        try {
            // The presence of the dataSource key alone selects the legacy format, whatever type
            // says.
            if (criteriaBlock.containsKey("dataSource")) {
                return evaluateLegacyCriteria(criteriaBlock, httpArgs);
            }
            
            // A missing type makes parseCriteriaType throw a NullPointerException, which the catch
            // below turns into false.
            int type = parseCriteriaType(criteriaBlock.get("type"));
            // A missing section leaves the variable null, and every matcher returns false for a
            // null section.
            JSONObject request = (JSONObject) criteriaBlock.get("request");
            JSONObject response = (JSONObject) criteriaBlock.get("response");
            
            switch (type) {
                case 0:  // HTTP Method
                    return matchHttpMethod(request, httpArgs);
                    
                case 1:  // Request Headers
                    return matchHeaders(request, "http_headers", httpArgs);
                    
                case 2:  // Response Headers
                    return matchHeaders(response, "http_resp_headers", httpArgs);
                    
                case 3:  // HTTP Response Code
                    return matchStatusCode(response, httpArgs);
                    
                case 4:  // Path
                    return matchPath(request, httpArgs);
                    
                default:
                    return false;
            }
            
        } catch (Exception e) {
            // Bad casts or unparsable types in a block end up here and count as a non-match, so
            // one malformed block does not abort the loop in evaluateCriteria.
            LOGGER.log(Level.WARNING, "Error evaluating typed criteria", e);
            return false;
        }
    }
    
    private boolean evaluateLegacyCriteria(JSONObject criteriaBlock, Map<String, Object> httpArgs) {
        // Handle legacy format: {dataSource: "...", value: "..."}
        Object dataSourceObj = criteriaBlock.get("dataSource");
        Object valueObj = criteriaBlock.get("value");
        
        if (dataSourceObj == null || valueObj == null) return false;
        
        String dataSource = dataSourceObj.toString();
        
        // Any source containing "headers" lands here, and only a "response" prefix reads response
        // headers, so "external.response.headers" reads the request header map.
        if (dataSource.contains("headers")) {
            String httpArgsKey = dataSource.startsWith("response") ? 
                "http_resp_headers" : "http_headers";
            Map<String, List<String>> actualHeaders = (Map<String, List<String>>) httpArgs.get(httpArgsKey);
            return matchHeaderCriteria(valueObj, actualHeaders);
        }
        
        // Extract data from httpArgs using dataSource path
        Object actualValue = extractDataFromSource(dataSource, httpArgs);
        
        if (actualValue == null) return false;
        
        // Compare value
        if (dataSource.contains("path")) {
            // Paths match by case-sensitive substring, while other fields also accept
            // case-insensitive equality, so actual "GET" matches "get" (equality) and "ET"
            // (substring) but not "et".
            return actualValue.toString().contains(valueObj.toString());
        } else {
            return actualValue.toString().equalsIgnoreCase(valueObj.toString()) ||
                   actualValue.toString().contains(valueObj.toString());
        }
    }
    
    /**
     * json-simple parses JSON numbers as Long, Integer covers maps built in code, and anything
     * else is parsed from its text, so "3" becomes 3 and "abc" throws NumberFormatException for
     * the caller to catch.
     */
    private int parseCriteriaType(Object typeObj) {
        if (typeObj instanceof Long) {
            return ((Long) typeObj).intValue();
        }
        if (typeObj instanceof Integer) {
            return (Integer) typeObj;
        }
        return Integer.parseInt(typeObj.toString());
    }

    private boolean matchHttpMethod(JSONObject request, Map<String, Object> httpArgs) {
        if (request == null || request.get("httpMethod") == null) return false;
        
        // The key "HTTP Method", with its space, must match the name used by whatever fills
        // httpArgs.
        Object actual = httpArgs.get("HTTP Method");
        return actual != null && actual.toString().equalsIgnoreCase(request.get("httpMethod").toString());
    }
    
    private boolean matchHeaders(JSONObject section, String httpArgsKey, Map<String, Object> httpArgs) {
        if (section == null || section.get("headers") == null) return false;
        
        JSONArray headers = (JSONArray) section.get("headers");
        // An empty header list is treated as no match rather than as vacuously true.
        if (headers.isEmpty()) return false;
        
        Map<String, List<String>> actualHeaders = (Map<String, List<String>>) 
            httpArgs.get(httpArgsKey);
        
        // This flag makes a list whose entries all have blank names return false instead of true.
        boolean hasValidHeader = false;
        for (Object headerObj : headers) {
            JSONObject header = (JSONObject) headerObj;
            
            String name = header.get("name") != null ? 
                header.get("name").toString().trim() : "";
            if (name.isEmpty()) continue;
            hasValidHeader = true;
            
            String expectedValue = header.get("value") != null ? 
                header.get("value").toString() : "";
            
            // Names are looked up by exact, case-sensitive key, and only the first value of a
            // repeated header is checked.
            String actualValue = getFirstValue(actualHeaders, name);
            // A missing value becomes "", which every present header contains, so such an entry
            // only tests that the header exists; every named header must pass.
            if (actualValue == null || !actualValue.contains(expectedValue)) {
                return false;
            }
        }
        
        return hasValidHeader;
    }

    private boolean matchHeaderCriteria(Object valueObj, Map<String, List<String>> actualHeaders) {
        // A non-array value ignores header names and matches when any value of any header contains
        // its text, for example "gzip" inside an Accept-Encoding value.
        if (!(valueObj instanceof JSONArray)) {
            return valueObj != null && actualHeaders != null && 
                actualHeaders.values().stream().anyMatch(values -> 
                    values != null && values.stream().anyMatch(v -> v.contains(valueObj.toString())));
        }
        
        // An array value follows the same rules as matchHeaders: blank names are skipped, and each
        // named header must exist and contain its value.
        JSONArray headers = (JSONArray) valueObj;
        boolean hasValidHeader = false;
        for (Object headerObj : headers) {
            JSONObject header = (JSONObject) headerObj;
            
            String name = header.get("name") != null ?
                header.get("name").toString().trim() : "";
            if (name.isEmpty()) continue;
            hasValidHeader = true;
            
            String expectedValue = header.get("value") != null ?
                header.get("value").toString() : "";
            
            String headerValue = getFirstValue(actualHeaders, name);
            if (headerValue == null || !headerValue.contains(expectedValue)) {
                return false;
            }
        }
        return hasValidHeader;
    }

    private boolean matchStatusCode(JSONObject response, Map<String, Object> httpArgs) {
        if (response == null || response.get("statusCode") == null) return false;
        
        Object actual = httpArgs.get(RawTableSchema.Column.httpcode.name());
        // The comparison is an exact string comparison, so a stored 200 matches a criterion of 200
        // or "200", but not " 200".
        return actual != null && actual.toString().equals(response.get("statusCode").toString());
    }

    private boolean matchPath(JSONObject request, Map<String, Object> httpArgs) {
        if (request == null || request.get("path") == null) return false;
        
        Object url = httpArgs.get("url");
        // This is a substring test on the whole url, so "/api" matches "/v1/api/users".
        return url != null && url.toString().contains(request.get("path").toString());
    }

    /**
     * Evaluate criteria for rule-based flow (returns matching rule IDs)
     * @param criteriaArray JSONArray of criteria blocks
     * @param httpArgs HTTP transaction data
     * @return Set of matching rule IDs
     */
    public Set<Integer> evaluateAndGetMatchingRuleIds(JSONArray criteriaArray, Map<String, Object> httpArgs) {
        // A new mutable set is returned on every call, and it is empty when there are no criteria.
        Set<Integer> matchingRuleIds = new HashSet<>();
        
        if (criteriaArray == null || criteriaArray.isEmpty()) {
            return matchingRuleIds;
        }
        
        for (int i = 0; i < criteriaArray.size(); i++) {
            // One criteria block per array element; its rule ID is the 1-based position
            JSONObject criteriaBlock = (JSONObject) criteriaArray.get(i);
            if (evaluateCriteriaBlock(criteriaBlock, httpArgs)) {
                // Rule IDs are 1-based array positions, so if blocks 0 and 2 match the result is
                // {1, 3}.
                matchingRuleIds.add(i + 1);
            }
        }
        
        return matchingRuleIds;
    }
    
    private boolean evaluateCriteriaBlock(JSONObject criteriaBlock, Map<String, Object> httpArgs) {
        try {
            // Extract "condition" and "rules" from JSON object
            String condition = (String) criteriaBlock.get("condition");
            JSONArray rules = (JSONArray) criteriaBlock.get("rules");
            
            // A block without rules never matches.
            if (rules == null || rules.isEmpty()) {
                return false;
            }
            
            // Evaluate all rules with condition expression
            return evaluateConditionExpression(condition, rules, httpArgs);
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error evaluating criteria block", e);
            return false;
        }
    }
    
    private boolean evaluateConditionExpression(String conditionExpr, JSONArray rules, Map<String, Object> httpArgs) {
        // A blank condition fails the block even when every rule passes.
        if (conditionExpr == null || conditionExpr.trim().isEmpty()) {
            return false;
        }
        
        // Build map: ruleId -> boolean result
        Map<Integer, Boolean> ruleResults = new java.util.HashMap<>();
        
        for (Object ruleObj : rules) {
            JSONObject rule = (JSONObject) ruleObj;
            // The id must be a Long as parsed from JSON; a missing id throws NullPointerException
            // and an Integer throws ClassCastException, and both are caught by
            // evaluateCriteriaBlock. For duplicate ids, the later rule's result overwrites the
            // earlier one. Every rule is evaluated before the expression, with no short-circuit.
            int ruleId = ((Long) rule.get("id")).intValue();
            
            boolean result = evaluateRule(rule, httpArgs);
            ruleResults.put(ruleId, result);
        }
        
        // Evaluate condition expression, e.g. "1 AND 2"
        return evaluateExpression(conditionExpr, ruleResults);
    }
    
    private boolean evaluateExpression(String expression, Map<Integer, Boolean> ruleResults) {
        // Supports a single rule ID, or rule IDs joined only by AND or only by OR
        // Simple implementation - can be enhanced with proper parser
        expression = expression.trim().toUpperCase();
        
        // Handle single rule
        if (!expression.contains("AND") && !expression.contains("OR")) {
            try {
                int ruleId = Integer.parseInt(expression.trim());
                // An id that no rule defines counts as false.
                return ruleResults.getOrDefault(ruleId, false);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        // Handle AND
        if (expression.contains("AND")) {
            // The AND branch wins whenever AND appears, so a mixed "1 AND 2 OR 3" splits into "1"
            // and "2 OR 3", and the second part always fails to parse, giving false. The split
            // also needs whitespace, so "1AND2" stays one unparsable part.
            String[] parts = expression.split("\\s+AND\\s+");
            for (String part : parts) {
                try {
                    int ruleId = Integer.parseInt(part.trim());
                    if (!ruleResults.getOrDefault(ruleId, false)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // One non-numeric operand fails the whole conjunction.
                    return false;
                }
            }
            return true;
        }
        
        // Handle OR
        if (expression.contains("OR")) {
            // Here, unlike AND, unparsable operands are skipped, so "1 OR X" is true whenever rule
            // 1 is true.
            String[] parts = expression.split("\\s+OR\\s+");
            for (String part : parts) {
                try {
                    int ruleId = Integer.parseInt(part.trim());
                    if (ruleResults.getOrDefault(ruleId, false)) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // Continue
                }
            }
            return false;
        }
        
        return false;
    }
    
    private boolean evaluateRule(JSONObject rule, Map<String, Object> httpArgs) {
        try {
            String dataSource = (String) rule.get("dataSource");
            Object value = rule.get("value");
            
            // Handle the value field - it can be a String or a Map (for headers/parameters)
            String expectedValue = null;
            String subKey = null;
            
            // A plain string value is compared directly against the dataSource as written.
            if (value instanceof String) {
                expectedValue = (String) value;
            } else if (value instanceof java.util.Map) {
                // For headers/parameters: {"user_agent": ["abcd"]}
                Map<?, ?> valueMap = (Map<?, ?>) value;
                // For a map value only the first entry is used, and its key becomes the last
                // segment of the lookup path.
                if (!valueMap.isEmpty()) {
                    Map.Entry<?, ?> entry = valueMap.entrySet().iterator().next();
                    subKey = entry.getKey().toString();
                    
                    // Build the actual dataSource with the subKey for nested lookup
                    dataSource = dataSource + "." + subKey;
                    // Example: "request.headers" becomes "request.headers.user_agent"
                    
                    // Get the expected value from the array
                    Object arr = entry.getValue();
                    // A list value contributes only its first element; any other type (a number,
                    // an empty list, or an empty map) leaves expectedValue null, and the rule
                    // fails below.
                    if (arr instanceof List && !((List<?>) arr).isEmpty()) {
                        expectedValue = ((List<?>) arr).get(0).toString();
                    } else if (arr instanceof String) {
                        expectedValue = arr.toString();
                    }
                }
            }
            
            // Extract actual value from httpArgs using the (possibly modified) dataSource
            Object actualValue = extractDataFromSource(dataSource, httpArgs);
            
            if (actualValue == null || expectedValue == null) {
                return false;
            }
            
            // Compare values - always use contains
            if (dataSource.contains("path")) {
                return actualValue.toString().contains(expectedValue);
            }else {
                return actualValue.toString().contains(expectedValue);  // Use contains for headers too
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error evaluating rule", e);
            return false;
        }
    }
    
    /**
     * A null or one-segment dataSource gives null, which callers treat as no match.
     */
    private Object extractDataFromSource(String dataSource, Map<String, Object> httpArgs) {
        if (dataSource == null || httpArgs == null) return null;
        
        // Splitting on every dot means a name containing dots is cut short, so
        // "request.headers.x.y" looks up "x".
        String[] parts = dataSource.split("\\.");
        if (parts.length < 2) return null;
        
        String source = parts[0];
        String field = parts[1];
        
        // Source names are case-insensitive, and any source other than these three gives null.
        switch (source.toLowerCase()) {
            case "request":
                return extractRequestField(field, parts, httpArgs);
                
            case "response":
                return extractResponseField(field, parts, httpArgs);
            
            case "external":
                return extractExternalField(field, parts, httpArgs);
        }
        
        return null;
    }

    private Object extractRequestField(String field, String[] parts, Map<String, Object> httpArgs) {
        // Field names are matched case-insensitively, and "querystring", "headers" and
        // "parameters" need a third segment naming the entry.
        switch (field.toLowerCase()) {
            case "httpmethod":
                return httpArgs.get("HTTP Method");
                
            case "querystring":
                if (parts.length > 2) {
                    Map<String, List<String>> queryParams = (Map<String, List<String>>) httpArgs.get("Query String");
                    return getFirstValue(queryParams, parts[2]);
                }
                // Without a third segment, control falls through to the null return below.
                break;
                
            case "headers":
                if (parts.length > 2) {
                    Map<String, List<String>> headers = (Map<String, List<String>>) httpArgs.get("http_headers");
                    return getFirstValue(headers, parts[2]);
                }
                break;
                
            case "parameters":
                if (parts.length > 2) {
                    Map<String, List<String>> params = (Map<String, List<String>>) httpArgs.get("Custom Parameters");
                    return getFirstValue(params, parts[2]);
                }
                break;
                
            case "path":
                return httpArgs.get("url");
        }
        
        return null;
    }
    
    private Object extractResponseField(String field, String[] parts, Map<String, Object> httpArgs) {
        // Only response header lookups by name and the status code are supported.
        if ("headers".equalsIgnoreCase(field) && parts.length > 2) {
            Map<String, List<String>> headers = (Map<String, List<String>>) httpArgs.get("http_resp_headers");
            return getFirstValue(headers, parts[2]);
        }
        
        if ("statuscode".equalsIgnoreCase(field)) {
            return httpArgs.get(RawTableSchema.Column.httpcode.name());
        }
        
        return null;
    }

    // Expects "external.<request|response>.headers.<name>"
    private Object extractExternalField (String field, String[] parts, Map<String, Object> httpArgs) {
        // Fewer than four segments cannot name both a direction and a header.
        if (parts.length < 4) {
            return null; 
        }
        
        String subField = parts[2];
        String paramName = parts[3];
        
        if ("request".equalsIgnoreCase(field) && "headers".equalsIgnoreCase(subField)) {
            Map<String, List<String>> headers = (Map<String, List<String>>) httpArgs.get("ext_http_headers");
            return getFirstValue(headers, paramName);
        }
        
        if ("response".equalsIgnoreCase(field) && "headers".equalsIgnoreCase(subField)) {
            Map<String, List<String>> headers = (Map<String, List<String>>) httpArgs.get("ext_http_resp_headers");
            return getFirstValue(headers, paramName);
        }
        
        return null;
    }

    /**
     * A null map, an absent key, or a null or empty list all give null, and otherwise only the
     * first element is returned, using exact-case key matching.
     */
    private String getFirstValue(Map<String, List<String>> map, String key) {
        if (map != null && map.containsKey(key)) {
            List<String> values = map.get(key);
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }
        return null;
    }
}

/*
 * Exercises request-attribute evaluation on one HTTP request: a POST to /api/orders with a
 * single-value x-order header and a three-value x-size header. attribute builds an
 * APMRequestAttribute from its JSON form, splices in the criteria and data sources, and replaces
 * VI in the sources with the value index, which it also sets on the attribute.
 * RequestAttributeEvaluator is checked for criteria matching, source fallback by priority, numeric
 * summing and the error rule. APMRequestAttributeProcessor is checked for processing rules applied
 * in order and for picking one value among several.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RequestAttributeTest {

    /** An attribute as the host stores it: name, type, criteria and its data sources with rules. */
    private static APMRequestAttribute attribute(int dataType, int valueIndex, String criteria, String condition, String sources) {
        // toJSONString quotes the criteria, so the criteria array goes in as a string value, while
        // the sources text is inserted as raw JSON.
        APMRequestAttribute attribute = APMRequestAttribute.fromJSON("{\"id\":7,\"name\":\"attr\",\"data_type\":" + dataType + ",\"es_field\":\"attr\",\"criteria\":" + JSONValue.toJSONString(criteria)
                + ",\"condition\":\"" + condition + "\",\"is_sensitve\":false,\"data_sources\":" + sources.replace("VI", String.valueOf(valueIndex)) + "}");
        attribute.setValueIndex(valueIndex);
        return attribute;
    }

    private static Map<String, Object> request() {
        Map<String, Object> httpArgs = new HashMap<>();
        httpArgs.put("HTTP Method", "POST");
        httpArgs.put("url", "/api/orders");
        // as parsed from the agent's JSON
        Map<String, List<String>> headers = (Map) JSONValue.parse("{\"x-order\":[\"order-1234\"],\"x-size\":[\"3\",\"4\",\"x\"]}");
        httpArgs.put("http_headers", headers);
        return httpArgs;
    }

    /** The evaluator: criteria (AND/OR), the first source that yields a value, numeric matching, rules and the error rule. */
    @Test
    void evaluatorAppliesCriteriaSourcesRulesAndErrors() {
        String post = "[{\"type\":0,\"request\":{\"httpMethod\":\"POST\"}}]";
        String postToUsers = "[{\"type\":0,\"request\":{\"httpMethod\":\"POST\"}},{\"type\":4,\"request\":{\"path\":\"/users\"}}]";
        // The priority-1 source names a header that is absent, so the value comes from priority 2.
        // x-order gives order-1234, the text after the dash is 1234, and the = error rule flags it
        // because it equals 1234.
        APMRequestAttribute orderNo = attribute(1, 1, post, "AND", "[{\"id\":1,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"missing\",\"priority\":1,\"processing\":[]},"
                + "{\"id\":2,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"x-order\",\"priority\":2,"
                + "\"processing\":[{\"type\":\"substring\",\"condition\":\"after\",\"value\":\"-\"},{\"type\":\"error\",\"condition\":\"=\",\"error_value\":\"1234\"}]}]");
        // The x-size values are 3, 4 and x, and the expected 7.0 is 3 + 4 with the non-numeric x
        // left out. The criteria are OR, so the POST method alone matches although the path is not
        // /users.
        APMRequestAttribute size = attribute(2, 9, postToUsers, "OR", "[{\"id\":3,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"x-size\",\"priority\":1,\"value_index\":VI,\"processing\":[]}]");
        // These are the same two criteria joined with AND, and the path /api/orders fails the
        // /users one. This attribute therefore gives no result, which is why only two results come
        // back.
        APMRequestAttribute notMatched = attribute(1, 1, postToUsers, "AND", "[{\"id\":4,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"x-order\",\"priority\":1,\"processing\":[]}]");

        List<APMRequestAttributeResult> results = new RequestAttributeEvaluator().evaluate(request(), Arrays.asList(orderNo, size, notMatched));

        assertEquals(2, results.size());
        // Results follow the order of the matching attributes, so index 0 is orderNo and index 1
        // is size.
        assertEquals("1234", results.get(0).getValue());
        assertTrue(results.get(0).isError());
        assertEquals(7.0, results.get(1).getValue());   // the sum of the numeric values
        assertFalse(results.get(1).isError());
    }

    /** The header processor: split and substring rules in order, the error rule, several values by matching index. */
    @Test
    void processorAppliesRulesInOrder() {
        // The expected order12 is order1234 cut before 34, which means the split on the dash
        // leaves the parts joined without it. The != error rule flags only a value that differs
        // from order12, so this result is not an error.
        APMRequestAttribute orderNo = attribute(1, 1, "[]", "AND", "[{\"id\":1,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"x-order\",\"priority\":1,"
                + "\"processing\":[{\"type\":\"split\",\"delimiter\":\"-\"},{\"type\":\"substring\",\"condition\":\"before\",\"value\":\"34\"},{\"type\":\"error\",\"condition\":\"!=\",\"error_value\":\"order12\"}]}]");
        // Value index 2 picks x, the third of the x-size values, which shows the indices count
        // from 0.
        APMRequestAttribute last = attribute(1, 2, "[]", "AND", "[{\"id\":2,\"request_attribute_id\":7,\"source_type\":3,\"parameter_name\":\"x-size\",\"priority\":1,\"processing\":[]}]");

        List<APMRequestAttributeResult> results = new APMRequestAttributeProcessor().processRequestAttributes(request(), "/api/orders", Arrays.asList(orderNo, last));

        assertEquals("order12", results.get(0).getValue());
        assertFalse(results.get(0).isError());
        assertEquals("x", results.get(1).getValue());
        // An empty attribute list gives null, not an empty list.
        assertNull(new APMRequestAttributeProcessor().processRequestAttributes(request(), "/api/orders", Collections.emptyList()));
    }
}

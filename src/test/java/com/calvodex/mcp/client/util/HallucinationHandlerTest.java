/*
 * Runs HallucinationHandler.structureJson against one fixed schema, a nested object whose levels
 * both reject undeclared fields and have required members. Each case parses the schema and a
 * candidate argument text with the shared ObjectMapper, then reads the result's "json" and
 * "errors" members. A repaired input and an already valid one differ in how "errors" comes back:
 * an empty array after a repair, a JSON null when nothing needed fixing.
 */
package com.calvodex.mcp.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class HallucinationHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only "gateway" declares host and port, so a top-level "host" is out of place; "name" and
     * "gateway" are required at the top, "host" inside gateway.
     */
    private static final String SCHEMA = """
            {"type":"object","additionalProperties":false,
             "properties":{
               "name":{"type":"string"},
               "enabled":{"type":"boolean"},
               "gateway":{"type":"object","additionalProperties":false,
                          "properties":{"host":{"type":"string"},"port":{"type":"integer"}},
                          "required":["host"]}},
             "required":["name","gateway"]}""";

    private static JsonNode structure(String json) throws Exception {
        return HallucinationHandler.structureJson(MAPPER.readTree(SCHEMA), MAPPER.readTree(json));
    }

    @Test
    void argumentsAreRepairedAgainstTheSchema() throws Exception {
        // a field at the wrong level is moved to the object that declares it, a doubled wrapper is
        // unwrapped and text/number values are coerced to the declared types
        JsonNode result = structure("""
                {"name":7,"enabled":"true","host":"db1","gateway":{"gateway":{"port":"5432"}}}""");

        // Every problem here is repairable, so errors is present but empty rather than null.
        assertTrue(result.get("errors").isEmpty(), result.toString());
        assertEquals(MAPPER.readTree("""
                {"name":"7","enabled":true,"gateway":{"port":5432,"host":"db1"}}"""), result.get("json"));
    }

    @Test
    void validArgumentsPassAndUnfixableOnesKeepTheirErrors() throws Exception {
        JsonNode valid = structure("{\"name\":\"a\",\"gateway\":{\"host\":\"h\"}}");
        // An input that already matches the schema yields a JSON null for errors, not an empty
        // array.
        assertTrue(valid.get("errors").isNull());

        // The text "many" has no integer reading, so coercion fails and the error keeps its JSON
        // path.
        JsonNode unfixable = structure("{\"name\":\"a\",\"gateway\":{\"host\":\"h\",\"port\":\"many\"}}");
        assertEquals(1, unfixable.get("errors").size());
        assertTrue(unfixable.get("errors").get(0).asText().contains("$.gateway.port: string found, integer expected"),
                unfixable.get("errors").toString());
    }
}

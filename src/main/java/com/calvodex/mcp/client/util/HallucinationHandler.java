/*
 * Repairs a JSON object that fails validation against a JSON Schema (draft 2020-12) with heuristic
 * passes, and reports whatever errors remain. structureJson validates the input and, on failure,
 * works on a deep copy. It first collapses same-named nested objects, then moves fields named in
 * "is not defined" and "required property not found" messages, using an index of where the schema
 * declares each property. Last, it coerces scalar values named in type-mismatch messages,
 * re-validating after each pass. The repair passes parse validator message text with regexes, so
 * they rely on that wording and on dot-separated, "$"-rooted paths.
 */
package com.calvodex.mcp.client.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HallucinationHandler {
    private static final Logger LOGGER = Logger.getLogger(HallucinationHandler.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Group 1 is the parent path and group 2 the extra property, e.g. "$.gateway: property 'port'
     * is not defined" gives "$.gateway" and "port".
     */
    private static final Pattern ADDITIONAL_PROP_PATTERN =
            Pattern.compile("(.+): property '(.+)' is not defined");
    /**
     * Group 1 is the object that lacks the property and group 2 is its name.
     */
    private static final Pattern REQUIRED_PROP_PATTERN =
            Pattern.compile("(.+): required property '(.+)' not found");
    /**
     * Group 1 is the full path of the offending value, group 2 the type found and group 3 the type
     * the schema expects.
     */
    private static final Pattern TYPE_MISMATCH_PATTERN =
            Pattern.compile("(.+): (integer|string|boolean|number|array|object|null) found, (integer|string|boolean|number|array|object|null) expected");

    /**
     * Returns the message text of each validation error, or an empty array when the document
     * complies. The factory and compiled schema are rebuilt on every call, and message order
     * follows the iteration order of the returned set.
     */
    public static ArrayNode schemaValidator(JsonNode schemaNode, JsonNode jsonNode)  throws JsonProcessingException {
        ArrayNode errorMsgs = MAPPER.createArrayNode();
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
        JsonSchema schema = factory.getSchema(schemaNode);
        Set<ValidationMessage> errors = schema.validate(jsonNode);
        if (errors.isEmpty()) {
            LOGGER.info("JSON is compliant to the schema provided.");
        } else {
            LOGGER.info("JSON is NOT compliant to the schema provided!!! Check below for the reasons:");
            for (ValidationMessage vm : errors) {
                LOGGER.info(vm.getMessage());
                errorMsgs.add(vm.getMessage());
            }
        }
        return errorMsgs;
    }

    /**
     * Returns an object with "json" and "errors". When the input already validates, "errors" is a
     * JSON null and "json" is the input itself. Otherwise "json" is the repaired copy and "errors"
     * is an array of the messages still left, which is empty on full success.
     */
    public static JsonNode structureJson(JsonNode schemaNode, JsonNode inputNode) throws JsonProcessingException {
        ObjectNode results = MAPPER.createObjectNode();
        LOGGER.info("Checking validity of the JSON...");
        ArrayNode errorMsgs = schemaValidator(schemaNode, inputNode);
        if(!errorMsgs.isEmpty()) {
            LOGGER.info("Trying to fix the JSON...");
            // The input must be a JSON object or this cast throws. The later passes mutate or
            // replace this copy, so the caller's node is not changed by unwrapping.
            ObjectNode workingCopy = (ObjectNode) inputNode.deepCopy();

            // Step 1: Unwrap duplicate nested wrappers (e.g. gateway inside gateway)
            if (unwrapDuplicateWrappers(workingCopy)) {
                LOGGER.info("Unwrapped duplicate wrappers. Re-validating...");
                // Re-validating here means step 2 parses paths that describe the unwrapped
                // structure, not the original nesting.
                errorMsgs = schemaValidator(schemaNode, workingCopy);
            }

            // Step 2: Dynamic schema-based relocation of misplaced fields/required fields
            if (!errorMsgs.isEmpty()) {
                // The schema index is built only when relocation is actually needed.
                Map<String, List<String>> schemaIndex = buildSchemaIndex(schemaNode);
                workingCopy = (ObjectNode) fixWithErrors(workingCopy, errorMsgs, schemaIndex);
                errorMsgs = schemaValidator(schemaNode, workingCopy);
            }

            // Step 3: Type coercion (boolean/string/integer mismatches)
            if (!errorMsgs.isEmpty()) {
                workingCopy = (ObjectNode) fixTypeMismatches(workingCopy, errorMsgs);
                errorMsgs = schemaValidator(schemaNode, workingCopy);
            }

            if(errorMsgs.isEmpty()){
                LOGGER.info("Successfully fixed the JSON");
            } else {
                LOGGER.info("Could not fix the JSON");
            }
            results.set("json", workingCopy);
            results.set("errors", errorMsgs);
        } else {
            results.set("json", inputNode);
            results.set("errors", MAPPER.nullNode());
        }
        return results;
    }

    /**
     * Detects and removes duplicate nested wrappers where both outer and inner keys
     * are "gateway" (or any key where outer.key.key is an object).
     * e.g., gateway.gateway.{...} -> gateway.{...}
     */
    private static boolean unwrapDuplicateWrappers(ObjectNode node) {
        // Returns true if any wrapper was collapsed at this level or below, which tells
        // structureJson to re-validate.
        boolean changed = false;
        List<String> fieldNames = new ArrayList<>();
        // The names are copied first so the loop is not iterating the live field list while the
        // tree is being changed.
        node.fieldNames().forEachRemaining(fieldNames::add);
        for (String fieldName : fieldNames) {
            JsonNode child = node.get(fieldName);
            if (child != null && child.isObject()) {
                ObjectNode childObj = (ObjectNode) child;
                // Check if child also has the same key as itself (duplicate wrapper)
                if (childObj.has(fieldName) && childObj.get(fieldName).isObject()) {
                    LOGGER.info("Detected duplicate wrapper: " + fieldName + " inside " + fieldName);
                    ObjectNode innerObj = (ObjectNode) childObj.get(fieldName);
                    // Remove the duplicate inner wrapper
                    childObj.remove(fieldName);
                    // Merge inner object's fields into parent wrapper
                    Iterator<Map.Entry<String, JsonNode>> innerFields = innerObj.fields();
                    while (innerFields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = innerFields.next();
                        // Keys already in the outer wrapper win. For example, gateway{port:1,
                        // gateway{port:2, host:h}} becomes gateway{port:1, host:h}.
                        if (!childObj.has(entry.getKey())) {
                            childObj.set(entry.getKey(), entry.getValue());
                        }
                    }
                    changed = true;
                    // Recurse again in case of deeper nesting: gateway.gateway.gateway
                    if (childObj.has(fieldName) && childObj.get(fieldName).isObject()) {
                        unwrapDuplicateWrappers(node);
                        return true;
                    }
                }
                // Recurse into children
                if (unwrapDuplicateWrappers(childObj)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    public static JsonNode fixWithErrors(JsonNode input, ArrayNode errors, Map<String, List<String>> schemaIndex) {
        // Works on its own copy, so the caller's node is left untouched. Both passes read the same
        // error list, and all relocations of extra fields happen before any required-field search.
        ObjectNode root = (ObjectNode) input.deepCopy();

        // Fix 1: "additional property is not defined" -> relocate field
        for (int i = 0; i < errors.size(); i++) {
            String error = errors.get(i).asText();
            Matcher m1 = ADDITIONAL_PROP_PATTERN.matcher(error);
            if (m1.find()) {
                String wrongPath = m1.group(1);
                String field = m1.group(2);
                // The field is removed before a destination is known. If resolveCorrectPath finds
                // none, the value is not put back and is dropped from the result.
                JsonNode misplaced = removeField(root, wrongPath, field);
                if (misplaced != null) {
                    String correctPath = resolveCorrectPath(schemaIndex, field, wrongPath);
                    if (correctPath != null) {
                        // Missing segments are created as empty objects, and any non-object value
                        // on the path is replaced, so addField can always find the parent.
                        ensurePathExists(root, correctPath);
                        addField(root, correctPath, field, misplaced);
                    }
                }
            }
        }

        // Fix 2: "required property not found" -> relocate from anywhere
        for (int i = 0; i < errors.size(); i++) {
            String error = errors.get(i).asText();
            Matcher m2 = REQUIRED_PROP_PATTERN.matcher(error);
            if (m2.find()) {
                String targetPath = m2.group(1);
                String field = m2.group(2);
                ObjectNode targetNode = navigate(root, targetPath);
                // Skipped when the target object does not exist or already has the field, for
                // example because fix 1 moved it there.
                if (targetNode != null && !targetNode.has(field)) {
                    // Takes the first depth-first match in field order anywhere in the tree,
                    // except a key sitting directly in the target object.
                    JsonNode found = findAndRemoveFromTree(root, field, targetPath);
                    if (found != null) {
                        LOGGER.info("Relocated required field '" + field + "' to " + targetPath);
                        targetNode.set(field, found);
                    }
                }
            }
        }
        return root;
    }

    /**
     * Fixes type mismatches like "boolean found, string expected" by coercing the value.
     */
    private static JsonNode fixTypeMismatches(ObjectNode input, ArrayNode errors) {
        // Operates on a copy and returns it, so the working copy passed in is not modified.
        ObjectNode root = input.deepCopy();
        for (int i = 0; i < errors.size(); i++) {
            String error = errors.get(i).asText();
            Matcher m = TYPE_MISMATCH_PATTERN.matcher(error);
            if (m.find()) {
                String fullPath = m.group(1);
                String actualType = m.group(2);
                String expectedType = m.group(3);
                int lastDot = fullPath.lastIndexOf('.');
                // A path with no dot after position 0, such as "$", is skipped. "$.x" splits into
                // parent "$" and field "x", and navigate maps "$" to the root.
                if (lastDot > 0) {
                    String parentPath = fullPath.substring(0, lastDot);
                    String field = fullPath.substring(lastDot + 1);
                    ObjectNode parent = navigate(root, parentPath);
                    if (parent != null && parent.has(field)) {
                        JsonNode original = parent.get(field);
                        JsonNode coerced = coerceType(original, expectedType);
                        // A null result means no coercion rule applied or the text did not parse,
                        // so the value stays as it was.
                        if (coerced != null) {
                            parent.set(field, coerced);
                            LOGGER.info("Coerced " + fullPath + " from " + actualType + " to " + expectedType);
                        }
                    }
                }
            }
        }
        return root;
    }

    /**
     * Coerces a JsonNode value to the expected type.
     */
    private static JsonNode coerceType(JsonNode value, String expectedType) {
        try {
            // Examples: text " True " becomes true, and the number 0 becomes false. Text "42"
            // becomes integer 42, while float 3.9 becomes 3 because intValue truncates. Text "4.2"
            // for an integer throws NumberFormatException and yields null. Expected types array,
            // object and null always give null.
            return switch (expectedType) {
                case "boolean" -> {
                    if (value.isTextual()) {
                        String text = value.asText().trim().toLowerCase();
                        if ("true".equals(text) || "false".equals(text)) {
                            yield BooleanNode.valueOf(Boolean.parseBoolean(text));
                        }
                    }
                    if (value.isNumber()) {
                        // A fractional number is truncated first, so 0.5 becomes 0 and then false.
                        yield BooleanNode.valueOf(value.intValue() != 0);
                    }
                    yield null;
                }
                case "integer" -> {
                    if (value.isTextual()) {
                        yield new IntNode(Integer.parseInt(value.asText().trim()));
                    }
                    if (value.isFloatingPointNumber()) {
                        yield new IntNode(value.intValue());
                    }
                    yield null;
                }
                case "number" -> {
                    if (value.isTextual()) {
                        yield new DoubleNode(Double.parseDouble(value.asText().trim()));
                    }
                    yield null;
                }
                case "string" -> {
                    // Only numbers and booleans are turned into text. Objects, arrays and null
                    // stay unchanged.
                    if (value.isNumber() || value.isBoolean()) {
                        yield new TextNode(value.asText());
                    }
                    yield null;
                }
                default -> null;
            };
        } catch (NumberFormatException e) {
            LOGGER.info("Type coercion failed for value: " + value.asText() + " to type: " + expectedType);
            return null;
        }
    }

    private static JsonNode findAndRemoveFromTree(ObjectNode root, String fieldName, String excludePath) {
        // Paths are built in the same "$.a.b" form the validator messages use, so they compare
        // directly with excludePath.
        return findAndRemoveRecursive(root, fieldName, excludePath, "$");
    }

    private static JsonNode findAndRemoveRecursive(ObjectNode node, String fieldName,
                                                    String excludePath, String currentPath) {
        // Entries are collected first because a match is removed from this node while the loop is
        // running.
        List<Map.Entry<String, JsonNode>> entries = new ArrayList<>();
        node.fields().forEachRemaining(entries::add);
        for (Map.Entry<String, JsonNode> entry : entries) {
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            String childPath = "$".equals(currentPath) ? "$." + key : currentPath + "." + key;
            // currentPath is the parent of key, so excluding it stops the field from being taken
            // out of the very object that needs it.
            if (key.equals(fieldName) && !currentPath.equals(excludePath)) {
                node.remove(key);
                return value;
            }
            if (value.isObject()) {
                JsonNode found = findAndRemoveRecursive((ObjectNode) value, fieldName, excludePath, childPath);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the schema parent path where the field should live, or null if the schema never
     * declares it. A single candidate is returned even when it equals wrongPath.
     */
    private static String resolveCorrectPath(Map<String, List<String>> schemaIndex, String field, String wrongPath) {
        List<String> candidates = schemaIndex.get(field);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        String best = null;
        int bestScore = -1;
        for (String candidate : candidates) {
            if (candidate.equals(wrongPath)) continue;
            // The closest candidate is the one sharing the longest character prefix with
            // wrongPath, and ties keep the earlier one. For field x with candidates "$.a.b" and
            // "$.c" and wrongPath "$.a", the scores are 3 and 2, so "$.a.b" is chosen.
            int score = commonPrefixLength(candidate, wrongPath);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Falls back to the first candidate when every candidate equals wrongPath.
        return best != null ? best : candidates.get(0);
    }

    /**
     * Compares character by character rather than by path segment, so "$.ab" and "$.a" share 3.
     */
    private static int commonPrefixLength(String a, String b) {
        int len = Math.min(a.length(), b.length());
        int i = 0;
        while (i < len && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    /**
     * Maps each property name to every parent path where the schema declares it. For example, root
     * properties {gateway:{type:object, properties:{port}}} give gateway→["$"] and
     * port→["$.gateway"].
     */
    private static Map<String, List<String>> buildSchemaIndex(JsonNode schemaNode) {
        Map<String, List<String>> index = new HashMap<>();
        buildSchemaIndexRecursive(schemaNode, "$", index);
        return index;
    }

    private static void buildSchemaIndexRecursive(JsonNode schemaNode, String currentPath,
                                                    Map<String, List<String>> index) {
        // Only nodes with a "type" key are followed, so a node without one, such as a bare $ref or
        // combinator, adds nothing.
        if (schemaNode == null || !schemaNode.has("type")) {
            return;
        }
        String type = schemaNode.get("type").asText();
        if ("object".equals(type) && schemaNode.has("properties")) {
            // The cast requires "properties" to be a JSON object.
            ObjectNode props = (ObjectNode) schemaNode.get("properties");
            Iterator<Map.Entry<String, JsonNode>> it = props.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String fieldName = entry.getKey();
                JsonNode fieldSchema = entry.getValue();
                String fieldPath = "$".equals(currentPath) ? "$." + fieldName : currentPath + "." + fieldName;
                index.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(currentPath);
                buildSchemaIndexRecursive(fieldSchema, fieldPath, index);
            }
        } else if ("array".equals(type) && schemaNode.has("items")) {
            // Array item properties are indexed under the array's own path, with no element index
            // added.
            buildSchemaIndexRecursive(schemaNode.get("items"), currentPath, index);
        }
    }

    private static void ensurePathExists(ObjectNode root, String path) {
        if ("$".equals(path)) return;
        // Strips "$." and splits on dots, so "$.a.b" walks the keys a then b.
        String[] parts = path.replace("$.", "").split("\\.");
        ObjectNode current = root;
        for (String part : parts) {
            if (!current.has(part) || !current.get(part).isObject()) {
                current.set(part, MAPPER.createObjectNode());
            }
            current = (ObjectNode) current.get(part);
        }
    }

    /**
     * Returns the removed value, or null when the parent path or field is absent.
     */
    private static JsonNode removeField(ObjectNode root, String path, String field) {
        ObjectNode parent = navigate(root, path);
        if (parent != null && parent.has(field)) {
            JsonNode val = parent.get(field);
            parent.remove(field);
            return val;
        }
        return null;
    }

    private static void addField(ObjectNode root, String path, String field, JsonNode value) {
        // Does nothing when the path does not resolve to an object, which is why ensurePathExists
        // is called first.
        ObjectNode parent = navigate(root, path);
        if (parent != null) {
            parent.set(field, value);
        }
    }

    /**
     * Each dot-separated segment is treated as an object key. It returns null if any key is
     * missing or the final node is not an object, and "$" is the root itself.
     */
    private static ObjectNode navigate(ObjectNode root, String path) {
        if ("$".equals(path)) return root;
        String[] parts = path.replace("$.", "").split("\\.");
        JsonNode cur = root;
        for (String p : parts) {
            if (!cur.has(p)) return null;
            cur = cur.get(p);
        }
        return cur.isObject() ? (ObjectNode) cur : null;
    }
}

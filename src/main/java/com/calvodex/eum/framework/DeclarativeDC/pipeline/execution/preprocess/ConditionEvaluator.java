package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess;

import java.util.Map;

/**
 * Evaluates a {@code param} block condition against the processed DC params of the
 * current data collection context.
 *
 * <p>The special {@code "default"} condition always evaluates to {@code true}.
 *
 * <h3>Condition format</h3>
 * <pre>
 *   &lt;field-name&gt; &lt;operator&gt; &lt;value&gt;
 * </pre>
 * <ul>
 *   <li>{@code field-name} — must already exist in the processed DC params map.</li>
 *   <li>{@code operator}   — one or more depending on the field type (see below).</li>
 *   <li>{@code value}      — type of condition-value is inferred from its literal form:
 *     <ul>
 *       <li>Single-quoted string ({@code 'text'})  → {@code String} comparison.</li>
 *       <li>Bare {@code true} / {@code false}       → {@code Boolean} comparison.</li>
 *       <li>Bare integer ({@code 42})               → {@code Integer} comparison.</li>
 *     </ul>
 *   </li>
 * </ul>
 *
 * <h3>Supported operators per field type</h3>
 * <pre>
 *   Integer  → eq  neq  gt  lt  gte  lte
 *   String   → eq  neq  contains  not_contains
 *   Boolean  → eq
 * </pre>
 *
 * <h3>The "default" keyword</h3>
 * The string {@code "default"} (case-insensitive) is treated as the always-true
 * fallback and does not reference any field value.
 *
 * <h3>Exception contract</h3>
 * All failure modes throw unchecked exceptions — the caller is never expected to
 * handle a boolean-only return for malformed conditions:
 * <ul>
 *   <li>{@link IllegalArgumentException} — condition string is null, blank, or
 *       structurally invalid ( wrong number of tokens, unsupported operator for
 *       the field type, or unrecognisable value literal).</li>
 * </ul>
 *
 * <p><b>Example usage:</b>
 * <pre>
 *   // Integer field
 *   boolean b = new ConditionEvaluator().evaluate("version gte 17", processedDCParams);
 *
 *   // String field
 *   boolean b = new ConditionEvaluator().evaluate("os eq 'Linux'", processedDCParams);
 *
 *   // Boolean field
 *   boolean b = new ConditionEvaluator().evaluate("onCluster eq true", processedDCParams);
 *
 *   // Fallback
 *   boolean b = new ConditionEvaluator().evaluate("default", processedDCParams);
 * </pre>
 */
public class ConditionEvaluator {

    /**
     * The match ignores case and surrounding whitespace, so "Default" and "  default " also return
     * true without looking at the params map.
     */
    private static final String CONDITION_DEFAULT = "default";

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Parses and evaluates a single condition string.
     *
     * @param condition         the condition string from the {@code param} block (may be
     *                          {@code "default"} or a structured comparison expression)
     * @param processedDCParams already-resolved DC params used to resolve the field value
     * @return          {@code true} if the condition holds, {@code false} otherwise
     * @throws IllegalArgumentException if {@code condition} is null, blank, structurally
     *                                  invalid, or the operator/value combination is
     *                                  unsupported for the field's type
     */
    public boolean evaluate(String condition, Map<String, Object> processedDCParams) {

        // This check runs before the default fast path, so a blank string is rejected rather than
        // treated as the fallback.
        if (condition == null || condition.isBlank()) {
            throw new IllegalArgumentException("Condition must not be null or blank.");
        }

        // -- fast path: "default" --------------------------------------------
        if (CONDITION_DEFAULT.equalsIgnoreCase(condition.trim())) {
            return true;
        }

        // -- tokenise --------------------------------------------------------
        // Split on whitespace into exactly 3 tokens: field  operator  value
        String[] tokens = condition.trim().split("\\s+", 3);
        // The split limit of 3 keeps inner whitespace in the value token, so "os eq 'Red Hat'"
        // yields the value 'Red Hat'. Two tokens, as in "version gte", fail here.
        if (tokens.length != 3) {
            throw new IllegalArgumentException(
                    "Invalid condition format. Expected '<field> <operator> <value>', got: [" + condition + "]");
        }

        String  fieldName = tokens[0];
        // Only the operator is lower-cased, so "GTE" works like "gte". Field lookup and string
        // comparison stay case-sensitive.
        String  operator = tokens[1].toLowerCase();
        String  rawValue = tokens[2];

        // -- field must exist ------------------------------------------------
        if (!processedDCParams.containsKey(fieldName)) {
            throw new IllegalArgumentException(
                    "Field [" + fieldName + "] not found in processedDCParams. "
                            + "Ensure the param has been resolved before condition evaluation.");
        }

        // The literal form of the value picks the evaluator, and that evaluator then requires the
        // field to hold the matching Java type. For example, "version eq '17'" against an Integer
        // field throws a type mismatch instead of comparing.
        Object fieldValue = processedDCParams.get(fieldName);

        // -- infer condition-value type & dispatch ---------------------------
        if (isQuotedString(rawValue)) {
            // Quotes are tested first, so "'true'" and "'42'" compare as strings, not as Boolean
            // or Integer.
            String conditionValue = stripQuotes(rawValue);
            return evaluateString(fieldName, fieldValue, operator, conditionValue);

        } else if (isBoolean(rawValue)) {
            // parseBoolean ignores case, as isBoolean does, so TRUE compares as true.
            boolean conditionValue = Boolean.parseBoolean(rawValue);
            return evaluateBoolean(fieldName, fieldValue, operator, conditionValue);

        } else if (isInteger(rawValue)) {
            int conditionValue = Integer.parseInt(rawValue);
            return evaluateInteger(fieldName, fieldValue, operator, conditionValue);

        } else {
            throw new IllegalArgumentException(
                    "Unable to determine type of condition value: [" + rawValue + "]. "
                            + "Use single quotes for strings ('text'), bare true/false for booleans, "
                            + "or a bare integer for numeric comparisons.");
        }
    }

    // -------------------------------------------------------------------------
    // Type-specific evaluators
    // -------------------------------------------------------------------------

    private boolean evaluateInteger(String fieldName, Object fieldValue,
                                    String operator, int     conditionValue) {
        // There is no numeric widening. A param declared "long" resolves to a Long in
        // ParamResolver and is rejected here, as is a String holding digits.
        if (!(fieldValue instanceof Integer)) {
            throw new IllegalArgumentException(
                    "Type mismatch: field [" + fieldName + "] resolved to ["
                            + fieldValue.getClass().getSimpleName()
                            + "] but condition value is Integer.");
        }
        int resolvedValue = (int) fieldValue;
        switch (operator) {
            case "eq":
                return resolvedValue == conditionValue;
            case "neq":
                return resolvedValue != conditionValue;
            case "gt":
                return resolvedValue > conditionValue;
            case "lt":
                return resolvedValue < conditionValue;
            case "gte":
                return resolvedValue >= conditionValue;
            case "lte":
                return resolvedValue <= conditionValue;
            default:
                throw new IllegalArgumentException(
                        "Unsupported operator [" + operator + "] for Integer field ["
                                + fieldName + "]. Allowed: eq, neq, gt, lt, gte, lte.");
        }
    }

    private boolean evaluateString(String fieldName, Object fieldValue,
                                   String operator, String conditionValue) {
        if (!(fieldValue instanceof String)) {
            throw new IllegalArgumentException(
                    "Type mismatch: field [" + fieldName + "] resolved to ["
                            + fieldValue.getClass().getSimpleName()
                            + "] but condition value is String.");
        }
        String resolvedValue = (String) fieldValue;
        switch (operator) {
            case "eq":
                // Equality is exact and case-sensitive, so 'linux' does not match "Linux".
                return resolvedValue.equals(conditionValue);
            case "neq":
                return !resolvedValue.equals(conditionValue);
            case "contains":
                // An empty condition value ('') is contained in every string, so contains is then
                // always true and not_contains always false.
                return resolvedValue.contains(conditionValue);
            case "not_contains":
                return !resolvedValue.contains(conditionValue);
            default:
                throw new IllegalArgumentException(
                        "Unsupported operator [" + operator + "] for String field ["
                                + fieldName + "]. Allowed: eq, neq, contains, not_contains.");
        }
    }

    private boolean evaluateBoolean(String fieldName, Object fieldValue,
                                    String operator, boolean conditionValue) {
        if (!(fieldValue instanceof Boolean)) {
            throw new IllegalArgumentException(
                    "Type mismatch: field [" + fieldName + "] resolved to ["
                            + fieldValue.getClass().getSimpleName()
                            + "] but condition value is Boolean.");
        }
        boolean resolvedValue = (boolean) fieldValue;
        switch (operator) {
            case "eq":
                // Only eq is accepted. A negated test must be written as eq with the opposite
                // literal.
                return resolvedValue == conditionValue;
            default:
                throw new IllegalArgumentException(
                        "Unsupported operator [" + operator + "] for Boolean field ["
                                + fieldName + "]. Allowed: eq.");
        }
    }

    // -------------------------------------------------------------------------
    // Token classifiers
    // -------------------------------------------------------------------------

    /** True when the raw token is wrapped in single quotes: {@code 'text'}. */
    private boolean isQuotedString(String rawValue) {
        // The length check rejects a lone quote, which both starts and ends with a quote. The
        // token '' is accepted and strips to an empty string.
        return rawValue.startsWith("'") && rawValue.endsWith("'") && rawValue.length() >= 2;
    }

    /** True when the raw token is exactly {@code true} or {@code false} (case-insensitive). */
    private boolean isBoolean(String rawValue) {
        return "true".equalsIgnoreCase(rawValue) || "false".equalsIgnoreCase(rawValue);
    }

    /**
     * True when the raw token is a bare integer (optional leading '-', digits only).
     * Uses a character scan rather than catching {@link NumberFormatException}.
     */
    private boolean isInteger(String rawValue) {
        if (rawValue == null || rawValue.isEmpty()) return false;
        // A leading '-' is allowed but '+' is not, so "+5" is unrecognised and evaluate throws.
        int start = (rawValue.charAt(0) == '-') ? 1 : 0;
        // A bare "-" has no digits and is not an integer.
        if (start == rawValue.length()) return false;
        for (int i = start; i < rawValue.length(); i++) {
            // isDigit also accepts non-ASCII decimal digits, which Integer.parseInt parses as
            // well.
            if (!Character.isDigit(rawValue.charAt(i))) return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    /** Strips the surrounding single-quote characters: {@code 'text'} → {@code text}. */
    private String stripQuotes(String rawValue) {
        return rawValue.substring(1, rawValue.length() - 1);
    }
}

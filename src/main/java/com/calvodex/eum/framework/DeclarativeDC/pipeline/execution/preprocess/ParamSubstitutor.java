package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${param.name} references with the processed param values as text. For example,
 * "port=${param.port}" with port 8080 becomes "port=8080".
 */
public final class ParamSubstitutor {

    private static final String PLACEHOLDER_START = "${param.";

    /**
     * [^}]* takes everything up to the first '}', so a bad name is captured and rejected by
     * PARAM_NAME instead of silently skipped.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("\\$\\{param\\.([^}]*)}");

    /**
     * A valid param name — matches {@link ParamResolver}'s {@code (\w+)} param
     * placeholder grammar (letters, digits, underscore). Anything else — dots,
     * dashes — is a malformed placeholder and fails hard rather than passing
     * through verbatim.
     */
    private static final Pattern PARAM_NAME = Pattern.compile("\\w+");

    private ParamSubstitutor() {}

    /**
     * Returns the input text with every {@code ${param.name}} reference replaced by its
     * stored processed DC param value, or the input unchanged when it contains no param
     * reference. An unresolved, malformed or unterminated reference <em>fails hard</em>
     * (throws).
     *
     * @param text              may be {@code null}
     * @param processedDCParams the resolved DC params ({@code name -> value}); a
     *                          {@code null} value is treated as absent
     * @return the text with resolved params substituted verbatim (never {@code null}
     *         for a non-null input)
     * @throws IllegalStateException if a placeholder is malformed, unterminated or
     *                               references an unprovided param
     */
    public static String substitute(String text, Map<String, Object> processedDCParams) {
        // Returns early without running the regex. Other placeholder kinds, such as ${conf.x}, are
        // never touched.
        if (text == null || !text.contains(PLACEHOLDER_START)) {
            return text;
        }
        Matcher m = PARAM_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Catch a malformed '${param.' left UNTERMINATED since the last match (no closing
            // '}' before the next match).
            requireNoPlaceholder(text, last, m.start());
            String name = m.group(1);
            // A param name may contain only letters, digits and underscores ([A-Za-z_0-9]) —
            // ${param.} (empty / junk chars) is NOT a valid param-name placeholder, so fail
            // fast explicitly (clearer than relying on a downstream null)
            if (!PARAM_NAME.matcher(name).matches()) {
                throw new IllegalStateException("Placeholder ${param." + name
                        + "} is not valid: a param name may contain only letters, digits and underscores.");
            }
            Object value = processedDCParams.get(name);
            if (value == null) {
                throw new IllegalStateException(
                        "Placeholder ${param." + name + "} references a param that was not resolved.");
            }
            out.append(text, last, m.start()).append(value);
            last = m.end();
        }
        // Catch a malformed UNTERMINATED placeholder after the last match too.
        requireNoPlaceholder(text, last, text.length());
        out.append(text.substring(last));
        return out.toString();
    }

    /**
     * Fails hard if an unterminated {@code ${param.} placeholder lies in {@code text[from..to)}
     * (one with no closing {@code '}'} before {@code to}).
     */
    private static void requireNoPlaceholder(String text, int from, int to) {
        // Only the first occurrence after from is checked. An occurrence at to itself is the
        // current well-formed match and is excluded by start < to.
        int start = text.indexOf(PLACEHOLDER_START, from);
        if (start != -1 && start < to) {
            throw new IllegalStateException("Placeholder starting at ["
                    + text.substring(start, Math.min(to, start + 40)) + "] has no closing '}'.");
        }
    }
}

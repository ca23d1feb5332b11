package com.calvodex.eum.DiscoveryFilters.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Decides which child resources discovery keeps. The filter is a list of terms
 * ATTRIBUTE=regex joined by "&amp;&amp;", for example
 * CONTAINER_NAME=^web-.*&amp;&amp;CONTAINER_STATE=running. Attribute names are those the collector
 * allows; each starts with its resource type and "_" (CONTAINER_NAME belongs to CONTAINER). A
 * resource matches when every term of its type is found in its attribute value; a resource type
 * without terms always matches.
 */
public class DiscoveryFilters {

    public static final String TERM_SEPARATOR = "&&";

    private final String regexSpec;
    private final List<String> allowedAttributes;
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();

    public DiscoveryFilters(String regexSpec, List<String> allowedAttributes) {
        this.regexSpec = regexSpec;
        this.allowedAttributes = allowedAttributes != null ? allowedAttributes : new ArrayList<String>();
    }

    /**
     * Parses the filter. Status is "success", or "failed" with ErrorMessage the i18n key of the
     * fault: eum.discoveryfilter.empty, eum.discoveryfilter.invalid.format,
     * eum.discoveryfilter.invalid.attribute or eum.discoveryfilter.invalid.regex.
     */
    public Properties isValidRegexPattern() {
        Properties result = new Properties();
        patterns.clear();
        if (regexSpec == null || regexSpec.trim().isEmpty()) {
            return failed(result, "eum.discoveryfilter.empty");
        }
        for (String term : regexSpec.split(Pattern.quote(TERM_SEPARATOR))) {
            if (term.trim().isEmpty()) {
                continue;
            }
            int eq = term.indexOf('=');
            if (eq <= 0) {
                return failed(result, "eum.discoveryfilter.invalid.format");
            }
            String attribute = term.substring(0, eq).trim();
            String regex = term.substring(eq + 1).trim();
            if (!allowedAttributes.contains(attribute)) {
                return failed(result, "eum.discoveryfilter.invalid.attribute");
            }
            try {
                patterns.put(attribute + TERM_SEPARATOR + patterns.size(), Pattern.compile(regex));
            } catch (PatternSyntaxException e) {
                return failed(result, "eum.discoveryfilter.invalid.regex");
            }
        }
        if (patterns.isEmpty()) {
            return failed(result, "eum.discoveryfilter.empty");
        }
        result.setProperty("Status", "success");
        return result;
    }

    private Properties failed(Properties result, String errorKey) {
        patterns.clear();
        result.setProperty("Status", "failed");
        result.setProperty("ErrorMessage", errorKey);
        return result;
    }

    /** True when the resource's attribute values satisfy every term of its resource type. */
    public boolean doesDiscoveryPatternMatches(String resourceType, HashMap<String, String> attributeValues) {
        if (patterns.isEmpty() && regexSpec != null) {
            isValidRegexPattern();
        }
        for (Map.Entry<String, Pattern> term : patterns.entrySet()) {
            String attribute = term.getKey().substring(0, term.getKey().indexOf(TERM_SEPARATOR));
            if (!attribute.startsWith(resourceType + "_")) {
                continue;
            }
            String value = attributeValues != null ? attributeValues.get(attribute) : null;
            if (value == null || !term.getValue().matcher(value).find()) {
                return false;
            }
        }
        return true;
    }
}

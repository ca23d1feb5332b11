/*
 * Checks DiscoveryFilters, which parses ATTRIBUTE=regex terms joined by "&&" and validates the
 * attribute names against the list it is given. It then matches a resource's attribute map for a
 * resource type. Terms on the same resource must all match, and a type with no terms keeps every
 * resource. A bad regex, an unknown attribute or text with no term each fail validation with their
 * own outcome.
 */
package com.calvodex.eum.DiscoveryFilters.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiscoveryFiltersTest {

    /**
     * The allowed attribute names. A term on any other name, such as HOST, fails validation.
     */
    private static final List<String> ATTRS = Arrays.asList("CONTAINER_NAME", "CONTAINER_STATE", "QUEUE_NAME");

    @Test
    void termsOfTheResourceTypeMustAllMatch() {
        // ^web- anchors at the start, so "web-1" matches it. Both terms apply to CONTAINER
        // resources.
        DiscoveryFilters filter = new DiscoveryFilters("CONTAINER_NAME=^web-&&CONTAINER_STATE=running", ATTRS);
        assertEquals("success", filter.isValidRegexPattern().getProperty("Status"));

        HashMap<String, String> web = new HashMap<String, String>();
        web.put("CONTAINER_NAME", "web-1");
        web.put("CONTAINER_STATE", "running");
        assertTrue(filter.doesDiscoveryPatternMatches("CONTAINER", web));
        // With the state now exited, the second term fails, so the resource is dropped.
        web.put("CONTAINER_STATE", "exited");
        assertFalse(filter.doesDiscoveryPatternMatches("CONTAINER", web));
        // no term for queues: every queue is kept
        assertTrue(filter.doesDiscoveryPatternMatches("QUEUE", new HashMap<String, String>()));

        // two terms on one attribute: both must match
        DiscoveryFilters twice = new DiscoveryFilters("CONTAINER_NAME=^web-&&CONTAINER_NAME=-1$", ATTRS);
        HashMap<String, String> db = new HashMap<String, String>();
        db.put("CONTAINER_NAME", "db-1");
        // "db-1" matches -1$ but not ^web-, and one failing term is enough to drop it.
        assertFalse(twice.doesDiscoveryPatternMatches("CONTAINER", db));
        db.put("CONTAINER_NAME", "web-1");
        assertTrue(twice.doesDiscoveryPatternMatches("CONTAINER", db));
    }

    @Test
    void invalidFiltersAreReported() {
        // "([" is an unbalanced regex.
        assertEquals("eum.discoveryfilter.invalid.regex",
                new DiscoveryFilters("CONTAINER_NAME=([", ATTRS).isValidRegexPattern().getProperty("ErrorMessage"));
        assertEquals("eum.discoveryfilter.invalid.attribute",
                new DiscoveryFilters("HOST=.*", ATTRS).isValidRegexPattern().getProperty("ErrorMessage"));
        // Text with no "=" is no term at all.
        assertEquals("failed", new DiscoveryFilters("justtext", ATTRS).isValidRegexPattern().getProperty("Status"));
    }
}

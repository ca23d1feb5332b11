/*
 * Converts loosely typed values (numbers, strings or null) into longs, integers, doubles, floats
 * and booleans, and builds or splits comma-separated lists. The numeric getters share one path: a
 * Number converts directly, and anything else is trimmed text parsed with a fallback default. So
 * callers test for -1 rather than catch exceptions. The CSV parsers feed that same path, which is
 * why they cannot tell the value -1 from an unparsable item.
 */
package com.calvodex.apminsight.common.util;

import com.calvodex.apminsight.framework.conversion.EscapeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsing and joining rules used everywhere in the area. The getAs* conversions never throw:
 * a null or unparsable value gives -1 (false for booleans).
 */
public class StringUtils {

    /**
     * Whitespace-only text counts as empty, so "  " gives true.
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static Long getAsLong(Object value) {
        return getAsLong(value, -1L);
    }

    public static Long getAsLong(Object value, long defaultValue) {
        // A Number is narrowed without rounding: a Double 2.7 gives 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Text such as "1.9" or "1e3" fails Long.parseLong, is read as a double and then
            // truncated, giving 1 and 1000.
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public static Integer getAsInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Long l = getAsLong(value);
        // intValue keeps the low 32 bits, so a value beyond the int range wraps instead of
        // becoming -1.
        return l == null ? -1 : l.intValue();
    }

    public static Double getAsDouble(Object value) {
        return getAsDouble(value, -1.0);
    }

    public static Double getAsDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float getAsFloat(Object value) {
        // Unparsable or null input gives -1.0f through the double default.
        return getAsDouble(value).floatValue();
    }

    /** true for Boolean true, "true" (any case) and "1". */
    public static boolean getAsBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any Number whose int part is 1 counts, so 1.5 is true and 2 is false.
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /** Items joined by commas; with quote, each item escaped and put in single quotes (for SQL IN lists). */
    public static String getAsCSV(Object[] values, boolean quote) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // With quote, a null item is written as the quoted text 'null'.
            sb.append(quote ? "'" + EscapeUtil.escSplCharsAsSQL(value) + "'" : String.valueOf(value));
        }
        return sb.toString();
    }

    public static String getAsCSV(Collection values, boolean quote) {
        return getAsCSV(values == null ? null : values.toArray(), quote);
    }

    /** With doubleQuote, items go in double quotes (app-logs queries) instead of single ones. */
    public static String getAsCSV(List values, boolean quote, boolean doubleQuote) {
        // Unless both flags are set, the single-quote or unquoted form is used.
        if (!quote || !doubleQuote) {
            return getAsCSV(values, quote);
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // An item a"b is written as "a\"b".
            sb.append('"').append(String.valueOf(value).replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }

    /** The trimmed, non-empty items of a comma-separated string. */
    public static String[] getAsArrayFromCSV(String csv) {
        List<String> items = new ArrayList<>();
        if (csv != null) {
            // Blank items are dropped and the rest trimmed: " a, ,b " gives [a, b].
            for (String item : csv.split(",")) {
                if (!isEmptyString(item)) {
                    items.add(item.trim());
                }
            }
        }
        return items.toArray(new String[0]);
    }

    /** The numeric items of a comma-separated string; others are skipped. */
    public static Long[] getAsLongArrayFromCSV(String csv) {
        List<Long> items = new ArrayList<>();
        for (String item : getAsArrayFromCSV(csv)) {
            Long l = getAsLong(item);
            // -1 is getAsLong's failure value, so an item "-1" is dropped along with the
            // unparsable ones: "x,5,-1" gives [5].
            if (l != -1) {
                items.add(l);
            }
        }
        return items.toArray(new Long[0]);
    }

    public static void removeLastChar(StringBuilder sb, char c) {
        // Removes at most one character, and only when the last one is c.
        if (sb != null && sb.length() > 0 && sb.charAt(sb.length() - 1) == c) {
            sb.setLength(sb.length() - 1);
        }
    }

    /** Rounded to two decimals. */
    public static Double roundOff(Double value) {
        // Scales by 100, rounds with Math.round and scales back: 3.14159 gives 314.159, then 314,
        // then 3.14.
        return value == null ? null : Math.round(value * 100.0) / 100.0;
    }

    /** The first two parts of a dotted version: "1.5.3" gives "1.5". */
    public static String extractBaseVersion(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        // A value with no dot comes back trimmed, so "2" gives "2".
        return parts.length < 2 ? version.trim() : parts[0] + "." + parts[1];
    }

    /**
     * A cache hash (values written as "[a, b]" or "a,b") turned back into collections of the given
     * kind; numeric items become Longs.
     */
    public static Map convertCacheMap(Map<String, String> cacheMap, Class collectionType) {
        Map<String, Collection> result = new HashMap<>();
        if (cacheMap == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
            // A Set type gets a LinkedHashSet, which keeps first-seen order and drops repeated
            // items; any other type gets an ArrayList.
            Collection items = Set.class.isAssignableFrom(collectionType) ? new LinkedHashSet() : new ArrayList();
            // A null value yields an empty collection under its key.
            String value = entry.getValue() == null ? "" : entry.getValue().trim();
            if (value.startsWith("[") && value.endsWith("]")) {
                // One surrounding bracket pair, as a collection's toString writes it, is stripped:
                // "[1, 2, x]" becomes "1, 2, x" and then 1L, 2L and "x".
                value = value.substring(1, value.length() - 1);
            }
            for (String item : getAsArrayFromCSV(value)) {
                Long l = getAsLong(item);
                // An item "-1" is kept as a Long even though getAsLong returned its failure value.
                items.add(l != -1 || "-1".equals(item) ? (Object) l : item);
            }
            result.put(entry.getKey(), items);
        }
        return result;
    }

    private StringUtils() {
    }
}

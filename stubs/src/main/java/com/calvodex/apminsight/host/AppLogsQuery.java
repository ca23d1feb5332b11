/*
 * Part of the host stand-in: the filter language of the host's app-logs store, run over the
 * rows the stand-in keeps. A query is terms joined by "and"/"or" (and before or): k=v, k!=v,
 * k in (a,b); values may be quoted. Rows are kept in the time window (_zl_timestamp), sorted by
 * time in the given order (or by the query's trailing "sort field asc|desc" clause), then cut to
 * the range "from-to" (1-based, inclusive; 0 counts as 1).
 */
package com.calvodex.apminsight.host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppLogsQuery {
    private static final Pattern TERM = Pattern.compile("\\s*([\\w.]+)\\s*(!=|=|\\s+in\\s+)\\s*(\\(.*\\)|\"[^\"]*\"|'[^']*'|\\S+)\\s*", Pattern.CASE_INSENSITIVE);

    private static final Pattern SORT = Pattern.compile("(?i)\\s*\\bsort\\s+([\\w.]+)\\s*(asc|desc)?\\s*$");
    private static final Pattern OR = Pattern.compile("(?i)\\s+or\\s+");
    private static final Pattern AND = Pattern.compile("(?i)\\s+and\\s+");

    static JSONArray run(List<JSONObject> rows, Long[] window, String sortOrder, String range, String query) {
        String sortField = "_zl_timestamp";
        Matcher sort = query == null ? null : SORT.matcher(query);
        if (sort != null && sort.find()) {
            sortField = sort.group(1);
            sortOrder = sort.group(2);
            query = query.substring(0, sort.start());
        }
        List<String[]> alternatives = query == null || query.trim().isEmpty() ? null : alternatives(query);
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject row : rows) {
            long time = ((Number) row.getOrDefault("_zl_timestamp", 0L)).longValue();
            if (window != null && window.length > 1 && window[0] != null && window[1] != null && (time < window[0] || time > window[1])) {
                continue;
            }
            if (alternatives == null || matches(row, alternatives)) {
                matched.add(row);
            }
        }
        String field = sortField;
        Comparator<JSONObject> byField = (a, b) -> compare(a.get(field), b.get(field));
        matched.sort("DESC".equalsIgnoreCase(sortOrder) ? byField.reversed() : byField);
        return slice(matched, range);
    }

    /** The rows of the range "from-to" (1-based, inclusive; 0 counts as 1), all of them without one. */
    static JSONArray slice(List<JSONObject> matched, String range) {
        int from = 0, to = matched.size();
        if (range != null && range.matches("\\d+-\\d+")) {
            String[] parts = range.split("-");
            from = Math.max(Integer.parseInt(parts[0]) - 1, 0);
            to = Math.min(Integer.parseInt(parts[1]), matched.size());
        }
        JSONArray result = new JSONArray();
        if (from < to) {
            result.addAll(matched.subList(from, to));
        }
        return result;
    }

    /** Numbers by value, the rest by text; a missing value comes first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** The query's alternatives (joined by "or"), each as its terms (joined by "and"). */
    private static List<String[]> alternatives(String query) {
        List<String[]> alternatives = new ArrayList<>();
        for (String alternative : OR.split(query)) {
            alternatives.add(AND.split(alternative));
        }
        return alternatives;
    }

    static boolean matches(JSONObject row, List<String[]> alternatives) {
        for (String[] terms : alternatives) {
            boolean all = true;
            for (String term : terms) {
                if (!termMatches(row, term)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean termMatches(JSONObject row, String term) {
        Matcher m = TERM.matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad app-logs filter: " + term);
        }
        String actual = String.valueOf(row.get(m.group(1)));
        String op = m.group(2).trim().toLowerCase();
        if (op.equals("in")) {
            String list = m.group(3).trim();
            for (String each : list.substring(1, list.length() - 1).split(",")) {
                if (unquote(each.trim()).equals(actual)) {
                    return true;
                }
            }
            return false;
        }
        boolean equal = unquote(m.group(3)).equals(actual);
        return op.equals("=") == equal;
    }

    private static String unquote(String value) {
        return (value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")) ? value.substring(1, value.length() - 1) : value;
    }

    private AppLogsQuery() {
    }
}

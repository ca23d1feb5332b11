/*
 * Turns a JDBC result set into the shape a caller wants: one value, a list, arrays, a CSV or HTML
 * string, or a map. Each handler reads the rows it needs from the set it is given and does not
 * close it. The handlers that take an alias and type go through read, which picks the column by
 * position or label, and convert, which narrows numbers or renders text. The rest read raw objects
 * by position or walk every column through the metadata.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result-set handlers SQLQueryAPI uses. Column indexes are JDBC's (1-based); an index below 1
 * means "use the alias".
 */
public class DefaultRSHandlers {

    /**
     * An idx above 0 selects by position and ignores the alias; otherwise the alias label is used.
     */
    static Object read(ResultSet rs, int idx, String alias, Class<?> type) throws Exception {
        Object value = idx > 0 ? rs.getObject(idx) : rs.getObject(alias);
        return convert(value, type);
    }

    private static String escapeHtml(Object value) {
        // A null value becomes the text "null".
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each of the five HTML-special characters is replaced by its entity: a<b&c becomes
            // a&lt;b&amp;c.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static Object convert(Object value, Class<?> type) {
        // A null value or no requested type passes through untouched.
        if (value == null || type == null) {
            return value;
        }
        // Numbers are narrowed to the requested kind, so a BigDecimal 3.7 asked for as Integer
        // gives 3.
        if ((type == Long.class || type == long.class) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if ((type == Integer.class || type == int.class) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if ((type == Double.class || type == double.class) && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        // Any pairing not matched above, such as the text "5" asked for as Long, is returned
        // unchanged.
        return value;
    }

    /** The column's value on the first row, null when there is no row. */
    public static class ValueFromColumn implements SQLQueryAPI.ResultSetHandler {
        private final int idx;
        /**
         * Used only when idx is below 1.
         */
        private final String alias;
        private final Class<?> type;

        public ValueFromColumn(int idx, String alias) {
            this(idx, alias, null);
        }

        public ValueFromColumn(int idx, String alias, Class<?> type) {
            this.idx = idx;
            this.alias = alias;
            this.type = type;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            // Only the first row is read; any further rows are ignored.
            return rs.next() ? read(rs, idx, alias, type) : null;
        }
    }

    /** The column's values, one per row. */
    public static class ColumnAsList implements SQLQueryAPI.ResultSetHandler {
        private final int idx;
        private final String alias;
        private final Class<?> type;

        public ColumnAsList(int idx, String alias) {
            this(idx, alias, null);
        }

        public ColumnAsList(int idx, String alias, Class<?> type) {
            this.idx = idx;
            this.alias = alias;
            this.type = type;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                // SQL NULLs are kept as null entries, one per row.
                list.add(read(rs, idx, alias, type));
            }
            return list;
        }
    }

    /**
     * One array per row, at least colCount long (-1: the row's own width), the columns the row
     * lacks left null for the caller to fill; with includeNames the column labels come first.
     */
    public static class ListOfFillableArrayHandler implements SQLQueryAPI.ResultSetHandler {
        private final int colCount;
        private final boolean includeNames;

        public ListOfFillableArrayHandler(int colCount, boolean includeNames) {
            this.colCount = colCount;
            this.includeNames = includeNames;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();
            // Rows are as wide as the larger of the query's column count and colCount. With 3
            // columns and colCount 5, each array has 5 slots and the last 2 are null; colCount -1,
            // or any value up to 3, gives 3.
            int width = Math.max(cols, colCount);
            ArrayList<Object[]> rows = new ArrayList<>();
            if (includeNames) {
                // The header array has the same width, so its labels line up with the data
                // columns.
                Object[] names = new Object[width];
                for (int i = 0; i < cols; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                rows.add(names);
            }
            while (rs.next()) {
                Object[] row = new Object[width];
                for (int i = 0; i < cols; i++) {
                    // Columns are copied from 1-based JDBC indexes into 0-based slots.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** The column's values joined by the separator, each in single quotes when asked. */
    public static class CSVHandler implements SQLQueryAPI.ResultSetHandler {
        private final int idx;
        private final char separator;
        private final boolean quote;

        public CSVHandler(int idx, char separator, boolean quote) {
            this.idx = idx;
            this.separator = separator;
            this.quote = quote;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // idx is a 1-based position only; a null value is written as the text null, or as
                // 'null' when quoting is asked for.
                Object value = rs.getObject(idx);
                sb.append(quote ? "'" + value + "'" : String.valueOf(value));
            }
            return sb.toString();
        }
    }

    /** The first column of the first row, null when there is no row. */
    public static class FirstResultHandler implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            // Reads position 1 without any type conversion, unlike ValueFromColumn.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** The rows as an HTML table with a header row of column labels. */
    public static class HtmlTableHandler implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder("<table><tr>");
            // Labels and cells go through escapeHtml, so markup in the data shows as text and a
            // null cell prints null.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                sb.append("<th>").append(escapeHtml(md.getColumnLabel(i))).append("</th>");
            }
            sb.append("</tr>");
            while (rs.next()) {
                sb.append("<tr>");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append("<td>").append(escapeHtml(rs.getObject(i))).append("</td>");
                }
                sb.append("</tr>");
            }
            return sb.append("</table>").toString();
        }
    }

    /** The first row as an array, null when there is no row. */
    public static class FirstResultAsArray implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            if (!rs.next()) {
                return null;
            }
            // The array is as wide as the query's column count.
            int cols = rs.getMetaData().getColumnCount();
            Object[] row = new Object[cols];
            for (int i = 0; i < cols; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        }
    }

    /** Puts the first row into the map, keyed by column label as the query names it. */
    public static class FirstResultAsMap implements SQLQueryAPI.ResultSetHandler {
        /**
         * The caller's map, filled in place.
         */
        private final Map map;

        public FirstResultAsMap(Map map) {
            this.map = map;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            // With no row the map is left as it was. Keys it already holds under the same labels
            // are overwritten, and the same map instance is returned.
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    map.put(md.getColumnLabel(i), rs.getObject(i));
                }
            }
            return map;
        }
    }

    /** The column's values; nulls kept only when asked. */
    public static class ResultAsList implements SQLQueryAPI.ResultSetHandler {
        private final int idx;
        private final boolean includeNull;

        public ResultAsList(int idx, boolean includeNull) {
            this.idx = idx;
            this.includeNull = includeNull;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                Object value = rs.getObject(idx);
                // With includeNull false, SQL NULLs are skipped, so the list can be shorter than
                // the row count.
                if (value != null || includeNull) {
                    list.add(value);
                }
            }
            return list;
        }
    }

    /** The column's non-null values as strings. */
    public static class ResultAsListOfString implements SQLQueryAPI.ResultSetHandler {
        private final int idx;

        public ResultAsListOfString(int idx) {
            this.idx = idx;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                // getString lets the driver render each value as text; NULLs are skipped.
                String value = rs.getString(idx);
                if (value != null) {
                    list.add(value);
                }
            }
            return list;
        }
    }

    /**
     * Rows keyed by the key column, in order. The value is the row's other column when only one
     * is left, else the row as an array (with or without the key column).
     */
    public static class ResultAsMapForColumnKey implements SQLQueryAPI.ResultSetHandler {
        private final int keyIdx;
        private final boolean includeKey;

        public ResultAsMapForColumnKey(int keyIdx, boolean includeKey) {
            this.keyIdx = keyIdx;
            this.includeKey = includeKey;
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            // The column count is read once, before the loop; keyIdx is a 1-based position.
            int cols = rs.getMetaData().getColumnCount();
            Map<Object, Object> map = new LinkedHashMap<>();
            while (rs.next()) {
                List<Object> values = new ArrayList<>();
                for (int i = 1; i <= cols; i++) {
                    // The key column joins the values only when includeKey is set.
                    if (i != keyIdx || includeKey) {
                        values.add(rs.getObject(i));
                    }
                }
                // With two columns and includeKey false, each value is column 2's object; with
                // includeKey true it is a 2-element array. A one-column query with includeKey maps
                // each key to itself. A repeated key replaces the earlier value but keeps its
                // first position in the order.
                map.put(rs.getObject(keyIdx), values.size() == 1 ? values.get(0) : values.toArray());
            }
            return map;
        }
    }

    private DefaultRSHandlers() {
    }
}

package com.calvodex.apminsight.framework.conversion;

import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.util.regex.Pattern;

/**
 * Escaping of values placed inside SQL string literals.
 */
public class EscapeUtil {
    private static final Pattern LONG_NUMBER = Pattern.compile("-?\\d+");

    /**
     * Single quotes doubled for a value inside '...'; on MySQL, whose literals treat the
     * backslash as an escape, backslashes doubled too.
     */
    public static String escSplCharsAsSQL(Object value) {
        return escSplCharsAsSQL(String.valueOf(value));
    }

    public static String escSplCharsAsSQL(String value) {
        if (value == null) {
            return null;
        }
        QueryEnvironment env = SQLQueryAPI.getQueryEnvironment();
        boolean backslashEscapes = env != null && env.getDBType() == QueryEnvironment.DBType.MYSQL;
        return (backslashEscapes ? value.replace("\\", "\\\\") : value).replace("'", "''");
    }

    /** As escSplCharsAsSQL, with LIKE's wildcards % and _ escaped by a backslash. */
    public static String escSplCharsAsSQLForLike(String value) {
        if (value == null) {
            return null;
        }
        return escSplCharsAsSQL(value).replace("%", "\\%").replace("_", "\\_");
    }

    /** LIKE escaping for the standard ESCAPE '\' form: quotes doubled, \, % and _ escaped once. */
    public static String escSplCharsAsSQLForLikeStd(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    public static String escSingleQuoteAsSQL(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** True when every separated item is a (signed) whole number. */
    public static boolean isListOfLongNumbers(String csv, char separator) {
        if (csv == null || csv.trim().isEmpty()) {
            return false;
        }
        for (String item : csv.split(Pattern.quote(String.valueOf(separator)))) {
            if (!LONG_NUMBER.matcher(item.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    private EscapeUtil() {
    }
}

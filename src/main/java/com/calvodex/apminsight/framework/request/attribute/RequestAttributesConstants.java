/*
 * Maps request-attribute codes between enum constants, their stored integer ids and text given by
 * name or number. Each lookup scans values() in a loop. The id-based enums match on an explicit id
 * field, so their declaration order can change freely. CAPTURE_AT and STORE_IN instead map by
 * ordinal, so reordering or inserting constants there changes what stored numbers mean. Unknown
 * input gives null everywhere except in OPERATION_TYPE, which falls back to NONE.
 */
package com.calvodex.apminsight.framework.request.attribute;

/**
 * Codes of request attributes: the type of the value, which of several values is kept, how it is
 * transformed, where it is read from and how it is masked. Each code is stored by its id.
 */
public class RequestAttributesConstants {

    public enum FieldType {
        STRING(1), NUMERIC(2), BOOLEAN(3);

        private final int type;

        FieldType(int type) {
            this.type = type;
        }

        /** The type of the id, null for an unknown id. */
        public static FieldType getField(int id) {
            for (FieldType each : values()) {
                if (each.type == id) {
                    return each;
                }
            }
            return null;
        }

        /** The type of the name (any case) or of the id written as text, null for neither. */
        public static FieldType getField(String value) {
            if (value == null) {
                return null;
            }
            // Names are tried before numbers, after trimming: " numeric " and "2" both give
            // NUMERIC, while "4" matches no name, parses, finds no id and yields null.
            for (FieldType each : values()) {
                if (each.name().equalsIgnoreCase(value.trim())) {
                    return each;
                }
            }
            try {
                return getField(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Integer getId() {
            return type;
        }

        public int getType() {
            return type;
        }
    }

    public enum MATCHING_INDEX {
        FIRST_VALUE(1, false), LAST_VALUE(2, false), ALL_DISTINCT_VALUES(3, false), NUMBER_OF_VALUES(4, false),
        NUMBER_OF_DISTINCT_VALUES(5, false), LOWEST_NUMERIC_VALUE(6, true), HIGHEST_NUMERIC_VALUE(7, true),
        AVERAGE_NUMERIC_VALUE(8, true), SUM_NUMERIC_VALUE(9, true);

        private final int id;
        /**
         * True for the four matchers with ids 6 to 9, LOWEST_NUMERIC_VALUE through
         * SUM_NUMERIC_VALUE; false for all the others.
         */
        private final boolean numericOnly;

        MATCHING_INDEX(int id, boolean numericOnly) {
            this.id = id;
            this.numericOnly = numericOnly;
        }

        public static MATCHING_INDEX fromValue(int id) {
            for (MATCHING_INDEX each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }

        /**
         * Null is returned before unboxing, so a null id gives null rather than a
         * NullPointerException.
         */
        public static MATCHING_INDEX fromValue(Integer id) {
            return id == null ? null : fromValue(id.intValue());
        }

        /** By id written as text or by name. */
        public static MATCHING_INDEX fromValue(String value) {
            if (value == null) {
                return null;
            }
            // Unlike FieldType.getField, the number is tried first, and the name scan runs only
            // when parsing throws; for example, "9" gives SUM_NUMERIC_VALUE and "last_value" gives
            // LAST_VALUE.
            try {
                return fromValue(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                for (MATCHING_INDEX each : values()) {
                    if (each.name().equalsIgnoreCase(value.trim())) {
                        return each;
                    }
                }
                return null;
            }
        }

        public Integer getId() {
            return id;
        }

        public boolean isNumericOnly() {
            return numericOnly;
        }
    }

    public enum TRANSFORM_TYPE {
        LOWER_CASE(1), UPPER_CASE(2);

        private final int id;

        TRANSFORM_TYPE(int id) {
            this.id = id;
        }

        public static TRANSFORM_TYPE fromValue(int id) {
            for (TRANSFORM_TYPE each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }

        public static TRANSFORM_TYPE fromValue(Integer id) {
            return id == null ? null : fromValue(id.intValue());
        }

        /**
         * Same order as MATCHING_INDEX, number first and then name in any case: "1" and
         * "lower_case" both give LOWER_CASE, and anything else gives null.
         */
        public static TRANSFORM_TYPE fromValue(String value) {
            if (value == null) {
                return null;
            }
            try {
                return fromValue(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                for (TRANSFORM_TYPE each : values()) {
                    if (each.name().equalsIgnoreCase(value.trim())) {
                        return each;
                    }
                }
                return null;
            }
        }

        public Integer getId() {
            return id;
        }
    }

    public enum ATTRIBUTE_SOURCE {
        GET_PARAMETERS(1), POST_PARAMETERS(2), REQUEST_HEADERS(3), RESPONSE_HEADERS(4), CUSTOM_PARAMETERS(5),
        EXT_REQUEST_HEADERS(6), EXT_RESPONSE_HEADERS(7);

        private final int id;

        ATTRIBUTE_SOURCE(int id) {
            this.id = id;
        }

        /**
         * Ids run from 1 to 7, so 0 or 8 finds nothing and gives null.
         */
        public static ATTRIBUTE_SOURCE fromValue(int id) {
            for (ATTRIBUTE_SOURCE each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Returns the same number as getId, unboxed.
         */
        public int getSourceType() {
            return id;
        }
    }

    /** Where in the request's life the value is captured. */
    public enum CAPTURE_AT {
        REQUEST_START, REQUEST_END;

        /**
         * Maps by position: 0 is REQUEST_START, 1 is REQUEST_END and anything else is null, so new
         * constants must go at the end to keep stored numbers meaning the same.
         */
        public static CAPTURE_AT fromValue(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }

    /** Where the captured value is stored. */
    public enum STORE_IN {
        TRACE, APPLOGS;

        public static STORE_IN fromValue(Integer ordinal) {
            // The null check comes first because the comparisons unbox ordinal; 0 gives TRACE and
            // 1 gives APPLOGS.
            return ordinal != null && ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }

    public enum OPERATION_TYPE {
        NONE(0), HIDE(1), HASH(2), NUMERICAL(3), STRING(4);

        private final int id;

        OPERATION_TYPE(int id) {
            this.id = id;
        }

        /** The operation of the id; NONE for a null or unknown id. */
        public static OPERATION_TYPE fromId(Integer id) {
            // The null test sits inside the loop and guards the unboxing of id in each comparison;
            // a null id never matches and falls through to NONE, as does an unknown id such as 7.
            for (OPERATION_TYPE each : values()) {
                if (id != null && each.id == id) {
                    return each;
                }
            }
            return NONE;
        }

        public Integer getId() {
            return id;
        }
    }
}

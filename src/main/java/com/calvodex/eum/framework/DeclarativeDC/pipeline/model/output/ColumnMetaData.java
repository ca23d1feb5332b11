package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

/**
 * Stores metadata about a single database column in a query result.
 * <p>
 * Each instance describes:
 * <ul>
 *   <li>{@link #name} — The column name or alias</li>
 *   <li>{@link #type} — The data type of the column</li>
 *   <li>{@link #tableName} — The originating table (or UNKNOWN if not given)</li>
 * </ul>
 * <p>
 * Immutable: all fields are {@code final}.
 */
public class ColumnMetaData {

    // =============================================================================================
    // FIELDS
    // =============================================================================================

    /** Column name or alias. */
    private final String name;

    /** Data type of the column. */
    private final String type;

    /**
     * Table name the column belongs to (defaults to {@code "UNKNOWN"} when null or empty).
     */
    private final String tableName;

    // =============================================================================================
    // CONSTRUCTOR
    // =============================================================================================

    /**
     * Creates a new {@code ColumnMetaData} instance.
     *
     * @param name      Column name or alias
     * @param type      Data type of the column
     * @param tableName Table name the column belongs to; null or empty becomes {@code "UNKNOWN"}
     */
    public ColumnMetaData(String name, String type, String tableName) {
        // Name and type are stored unchecked and may be null; only tableName gets a default.
        this.name = name;
        this.type = type;
        // Getting "UNKNOWN" back never means null. It can also not be told apart from a real table
        // with that name. A blank value such as "  " is kept as given.
        this.tableName = (tableName == null || tableName.isEmpty()) ? "UNKNOWN" : tableName;
    }

    // =============================================================================================
    // GETTERS
    // =============================================================================================

    /**
     * Returns the name (or alias) of the column.
     *
     * @return Column name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the data type of the column.
     *
     * @return Data type
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the table name the column belongs to, or {@code "UNKNOWN"} if not known.
     *
     * @return Table name or {@code "UNKNOWN"}
     */
    public String getTableName() {
        return tableName;
    }

    // =============================================================================================
    // OBJECT OVERRIDES
    // =============================================================================================

    /**
     * Returns a debug-friendly string representation.
     *
     * @return String representation of this object
     */
    @Override
    public String toString() {
        // There is no equals or hashCode, so two instances with the same values are still
        // different map keys or set members.
        return "ColumnMetaData{"
                + "name='" + name + '\''
                + ", type='" + type + '\''
                + ", tableName='" + tableName + '\''
                + '}';
    }
}

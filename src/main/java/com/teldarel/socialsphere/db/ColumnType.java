package com.teldarel.socialsphere.db;

/**
 * Use this enum if you need to specify a column type when creating a table.
 * Only few possible types will be considered. Add more if needed.
 */
public enum ColumnType {
    COLUMN_TYPE_INT ("integer"),
    COLUMN_TYPE_TEXT ("text"),
    COLUMN_TYPE_BLOB ("blob"),
    COLUMN_TYPE_BOOLEAN ("boolean"),
    COLUMN_TYPE_DATE ("date");

    private String value;

    ColumnType(String _value) {
        value = _value;
    }

    /**
     * Returns the SQL type keyword, so the constant can be concatenated straight into a CREATE
     * TABLE statement.
     */
    public String toString() {
        return value;
    }

}

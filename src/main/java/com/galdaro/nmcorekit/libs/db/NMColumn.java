/*
 * Describes one table column: its name, SQL data type, default value, and its not-null, unique,
 * autoincrement and primary-key flags. Columns are built through a Builder that starts every
 * column as TEXT, with all flags off and no default. DataType also maps 1-based type numbers back
 * to its constants.
 */
package com.galdaro.nmcorekit.libs.db;

public class NMColumn {
    /**
     * columnName and dataType are set at construction. The remaining fields keep Java defaults,
     * null or false, unless a Builder setter changes them.
     */
    private String columnName;
    private DataType dataType;
    private String defaultValue;
    private boolean notNull;
    private boolean unique;
    private boolean autoinc;
    private boolean primary;

    private NMColumn(String columnName, DataType dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isAutoinc() {
        return autoinc;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Every setter changes one shared instance and build returns that instance. Setters called
     * after build therefore still alter the returned column, and repeated build calls return the
     * same object.
     */
    public static class Builder {
        private NMColumn column;

        public Builder(String columnName) {
            column = new NMColumn(columnName, DataType.TEXT);
        }

        public Builder setDataType(DataType dataType) {
            column.dataType = dataType;
            return this;
        }

        public Builder setDefaultValue(String defaultValue) {
            column.defaultValue = defaultValue;
            return this;
        }

        public Builder setNotNull(boolean notNull) {
            column.notNull = notNull;
            return this;
        }

        public Builder setUnique(boolean unique) {
            column.unique = unique;
            return this;
        }

        public Builder setAutoinc(boolean autoinc) {
            column.autoinc = autoinc;
            return this;
        }

        public Builder setPrimary(boolean primary) {
            column.primary = primary;
            return this;
        }

        public NMColumn build() {
            return column;
        }
    }

    public enum DataType {
        INTEGER, REAL, TEXT, BLOB;

        /**
         * Numbers start at 1, one above each constant's ordinal(): 1 gives INTEGER and 4 gives
         * BLOB, while 0, negatives and anything above 4 give null.
         */
        public static DataType parse(int ordinal) {
            DataType result = null;

            switch (ordinal) {
                case 1:
                    result = INTEGER;
                    break;
                case 2:
                    result = REAL;
                    break;
                case 3:
                    result = TEXT;
                    break;
                case 4:
                    result = BLOB;
                    break;
            }

            return result;
        }
    }
}

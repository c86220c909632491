/*
 * Builds the SQL text for one table and never runs it: a CREATE TABLE from a column list, a DELETE
 * FROM, a DROP TABLE IF EXISTS, and a multi-row INSERT OR REPLACE. The instance holds only the
 * table name. NMDAO creates a new one on each call, and NMSQLiteHelper or NMDAO's helper executes
 * the strings.
 */
package com.galdaro.nmcorekit.libs.db;

import java.util.ArrayList;

public class NMDBCreator {

    /**
     * Written after an inline PRIMARY KEY for any column flagged autoinc.
     */
    public static final String AUTOINCREMENT = "AUTOINCREMENT";
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    private static final String COMMA = ",";
    private static final String WHITESPACE = " ";
    private static final String PRIMARY_KEY = "PRIMARY KEY";
    private static final String UNIQUE = "UNIQUE";
    private static final String NOT_NULL = "NOT NULL";
    private static final String DEFAULT = "DEFAULT";

    private static final String CREATE_START = "CREATE TABLE";
    private static final String DROP_START = "DROP TABLE IF EXISTS ";
    private static final String EMPTY_START = "DELETE FROM ";
    /**
     * The public fragments below carry their own surrounding spaces, so getInsertCommand can
     * append them one after another without adding separators.
     */
    public static final String QUESTION_MARK = " ? ";
    public static final String UNION = " UNION ";
    public static final String SELECT = " SELECT ";
    public static final String AS = " AS ";

    /**
     * Inserted as is, unquoted, into every statement this instance builds.
     */
    private String tableName;

    public NMDBCreator(String tableName) {
        this.tableName = tableName;
    }

    public static NMDBCreator newInstance(String tableName) {
        return new NMDBCreator(tableName);
    }

    /**
     * Creating a database creating SQL string.
     *
     * @return SQL Create command
     */
    public String getCreateCommand(ArrayList<NMColumn> columns) {
        // For example, autoinc id INTEGER plus unique, not-null name TEXT on table t gives "CREATE
        // TABLE t(id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT NOT NULL ,UNIQUE(name))".
        ArrayList<String> primaryKeys = new ArrayList<>();
        ArrayList<String> uniques = new ArrayList<>();
        StringBuilder comlumnBuilder = new StringBuilder();

        for (int i = 0; i < columns.size(); i++) {
            NMColumn column = columns.get(i);
            comlumnBuilder.append(column.getColumnName());
            comlumnBuilder.append(WHITESPACE);
            comlumnBuilder.append(column.getDataType());
            comlumnBuilder.append(WHITESPACE);

            // Columns flagged primary are gathered into one table-level PRIMARY KEY(a,b)
            // constraint, so together they form a composite key. An autoinc column has its key
            // inline instead.
            if (column.isPrimary() && !column.isAutoinc()) {
                primaryKeys.add(column.getColumnName());
            }

            // All unique columns share one UNIQUE(a,b) constraint, so only their combination must
            // be unique, not each column alone.
            if (column.isUnique()) {
                uniques.add(column.getColumnName());
            }

            if (column.isNotNull()) {
                comlumnBuilder.append(NOT_NULL);
                comlumnBuilder.append(WHITESPACE);
            }

            // The default is appended exactly as given, so a text default must carry its own SQL
            // quotes, while an expression can be passed bare.
            if (column.getDefaultValue() != null) {
                comlumnBuilder.append(DEFAULT);
                comlumnBuilder.append(WHITESPACE);
                comlumnBuilder.append(column.getDefaultValue());
                comlumnBuilder.append(WHITESPACE);
            }

            if (column.isAutoinc()) {
                comlumnBuilder.append(PRIMARY_KEY);
                comlumnBuilder.append(WHITESPACE);
                comlumnBuilder.append(AUTOINCREMENT);
                comlumnBuilder.append(WHITESPACE);
            }

            if (i < columns.size() - 1) {
                comlumnBuilder.append(COMMA);
            }
        }

        // Staying null means no table-level constraint, and then no comma is added after the
        // column list.
        StringBuffer primaryKeyBuilder = null;

        if (!primaryKeys.isEmpty()) {
            primaryKeyBuilder = new StringBuffer();
            primaryKeyBuilder.append(PRIMARY_KEY);
            primaryKeyBuilder.append("(");
            for (int i = 0; i < primaryKeys.size(); i++) {
                primaryKeyBuilder.append(primaryKeys.get(i));
                if (i < primaryKeys.size() - 1) {
                    primaryKeyBuilder.append(COMMA);
                }
            }
            primaryKeyBuilder.append(")");
        }

        StringBuffer uniqueBuilder = null;

        if (!uniques.isEmpty()) {
            uniqueBuilder = new StringBuffer();
            uniqueBuilder.append(UNIQUE);
            uniqueBuilder.append("(");
            for (int i = 0; i < uniques.size(); i++) {
                uniqueBuilder.append(uniques.get(i));
                if (i < uniques.size() - 1) {
                    uniqueBuilder.append(COMMA);
                }
            }
            uniqueBuilder.append(")");
        }

        StringBuffer command = new StringBuffer();
        command.append(CREATE_START);
        command.append(WHITESPACE);
        command.append(tableName);
        command.append("(");
        command.append(comlumnBuilder.toString());
        if (primaryKeyBuilder != null) {
            command.append(COMMA);
            command.append(primaryKeyBuilder.toString());
        }

        if (uniqueBuilder != null) {
            command.append(COMMA);
            command.append(uniqueBuilder.toString());
        }

        command.append(")");

        return command.toString();
    }

    /**
     * Empty table command
     *
     * @return SQL Empty command
     */
    public String getEmptyCommand() {
        // With no WHERE, this removes every row but keeps the table.
        StringBuffer commandBuilder = new StringBuffer();
        commandBuilder.append(EMPTY_START);
        commandBuilder.append(WHITESPACE);
        commandBuilder.append(tableName);

        return commandBuilder.toString();
    }

    /**
     * Get delete table command
     *
     * @return SQL Drop command
     */
    public String getDropCommand() {
        StringBuffer commandBuilder = new StringBuffer();
        commandBuilder.append(DROP_START);
        commandBuilder.append(WHITESPACE);
        commandBuilder.append(tableName);

        return commandBuilder.toString();
    }

    /**
     * Get insert multiple data command
     * e.g:
     * INSERT OR REPLACE INTO <table_name> SELECT ? AS <col>, ? AS <col> UNION SELECT ?,? UNION SELECT ?,?
     *
     * @param numberOfRow number records want to insert to db
     * @param columns     table column
     * @return insert sql statement
     */
    public String getInsertCommand(int numberOfRow, ArrayList<NMColumn> columns) {
        // For two rows and columns a,b on t, this gives "INSERT OR REPLACE INTO t SELECT  ?  AS a,
        // ?  AS b UNION  SELECT  ? , ? ". The rows times columns placeholders match the
        // row-by-row, column-by-column argument array built by NMDAO.insert.
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT OR REPLACE INTO " + tableName);
        for(int i=0; i < numberOfRow; i ++) {
            if(i>0) {
                builder.append(UNION);
            }
            builder.append(SELECT);
            for (int j=0; j<columns.size(); j++) {
                NMColumn column = columns.get(j);

                builder.append(QUESTION_MARK);
                // Only the first SELECT names its columns. With no column list, the INSERT maps
                // values by position, so the column order must match the table's declared order.
                // UNION also merges identical rows.
                if(i==0) {
                    builder.append(AS + column.getColumnName());
                }

                if(j < columns.size() - 1) {
                    builder.append(COMMA);
                }
            }
        }
        return builder.toString();
    }

}

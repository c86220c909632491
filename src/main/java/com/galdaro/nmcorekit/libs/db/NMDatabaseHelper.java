package com.galdaro.nmcorekit.libs.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the storage contract NMDAO works against. Every rawSelect or rawQuery must later be
 * paired with one closeReadableDatabase, called after the returned cursor has been read and
 * closed, as NMDAO.get and NMDAO.getAll do. In NMSQLiteHelper, insert, update, delete and execSQL
 * release their own writable handle, so callers do not close after them. insert is the only method
 * that reports a constraint failure as NMDatabaseException. In NMSQLiteHelper, update, delete and
 * insert return -1 when no database handle could be obtained, so -1 is not a row count. The where
 * parameters follow the SQLiteDatabase meaning, where null selects every row.
 */
public interface NMDatabaseHelper {

    /**
     * @param distinct      if it {@code true} the result return distinct rows
     * @param table         The table to query
     * @param columns       The columns to return from the query
     * @param selection     A filter declaring which rows to return, formatted as an SQL
     *                      WHERE clause (excluding the WHERE itself). Passing null will return
     *                      all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs, in order that they appear in the
     *                      selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param having        A filter declare which row groups to include in the cursor,
     *                      if row grouping is being used, formatted as an SQL HAVING
     *                      clause (excluding the HAVING itself). Passing null will cause
     *                      all row groups to be included, and is required when row
     *                      grouping is not being used.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         Limits the number of rows returned by the query,
     *                      formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that
     * {@link Cursor}s are not synchronized, see the documentation for more details.
     */
    Cursor rawSelect(boolean distinct, String table, String[] columns, String selection,
                     String[] selectionArgs, String groupBy, String having,
                     String orderBy, String limit);

    /**
     * Runs the provided SQL and returns a {@link Cursor} over the result set.
     *
     * @param sql           the SQL query. The SQL string must not be ; terminated
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs, in order that they appear in the
     *                      selection. The values will be bound as Strings.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that
     * {@link Cursor}s are not synchronized, see the documentation for more details.
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    /**
     * Convenience method for updating rows in the database.
     *
     * @param table   the table to update in
     * @param values  a map from column names to new column values. null is a
     *                valid value that will be translated to NULL.
     * @param where   the optional WHERE clause to apply when updating.
     *                Passing null will update all rows.
     * @param agrs the optional update args to apply when updating.
     * @return the number of rows affected
     */
    int update(String table, ContentValues values, String where, String[] agrs);

    /**
     * Insert a record to database
     *
     * @param table  table name
     * @param column usually the name of the column
     * @param values this map contains the initial column values for the row.
     *               The keys should be the column names and the values the column values
     * @param flag   conflict algorithm, e.g. SQLiteDatabase.CONFLICT_ABORT
     * @return inserted RowId
     */
    long insert(String table, String column, ContentValues values, int flag) throws NMDatabaseException;

    /**
     * Convenience method for deleting rows in the database.
     *
     * @param table the table to delete from
     * @param where the optional WHERE clause to apply when deleting.
     *              Passing null will delete all rows.
     * @param args  the optional delete args to apply when deleting.
     * @return the number of rows affected if a whereClause is passed in, 0
     * otherwise. To remove all rows and get a count pass "1" as the
     * whereClause.
     */
    int delete(String table, String where, String[] args);

    /**
     * Execute a sql statement
     *
     * @param sql  sql statement
     * @param args sql args
     */
    void execSQL(String sql, Object[] args);

    /**
     * Empty database
     *
     */
    void emptyDatabase();

    /**
     * Drop database
     */
    void dropDatabase();

    /**
     * @return Database file
     */
    File getDatabasePath();

    /**
     * Export database file
     *
     * @param outFile out database file
     * @throws IOException
     */
    void exportDB(File outFile) throws IOException;

    /**
     * import database file
     *
     * @param file database file
     * @throws IOException
     */
    void importDB(InputStream file) throws IOException;

    /**
     * Close read able database connection
     */
    void closeReadableDatabase();

    /**
     * Close write able database connection
     */
    void closeWritableDatabase();
}

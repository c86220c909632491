package com.galdaro.nmcorekit.libs.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * base on DAO class
 * <p>
 * Abstract class to handle database with object load from DB and save to DB
 */
public abstract class NMDAO<T> {

    //--------------------------------------------------------------------------
    // INSERT / REPLACE METHOD
    //--------------------------------------------------------------------------

    /**
     * Insert or ignore to database
     * If constraint is duplicated, the row will not be inserted
     *
     * @param object object will insert to database
     * @return row id
     */
    public long insertOrIgnore(T object) {
        // Stays -1 when the helper throws NMDatabaseException; the error is printed, not passed to
        // the caller.
        long id = -1;
        try {
            id = getHelper().insert(getTableName(), null, getValues(object), SQLiteDatabase.CONFLICT_IGNORE);
        } catch (NMDatabaseException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Insert or replace to database
     * If constraint is duplicated, the existing row is deleted before the insert
     *
     * @param object object will insert to database
     * @return row id
     */
    public long insertOrReplace(T object) {
        // As in insertOrIgnore, -1 is returned when the helper throws on a constraint error.
        long id = -1;
        try {
            id = getHelper().insert(getTableName(), null, getValues(object), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (NMDatabaseException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Insert to database
     * If duplicate constraint, it will not insert and throw an NMDatabaseException
     *
     * @param object to be insert to database
     * @return row id
     * @throws NMDatabaseException
     */
    public long insertOrAbort(T object) throws NMDatabaseException {
        // A constraint violation reaches the caller as NMDatabaseException instead of becoming -1.
        return getHelper().insert(getTableName(), null, getValues(object), SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Insert list objects to database
     * @param list list object
     */
    public void insert(ArrayList<T> list) {
        // An empty list issues no statement.
        if(list.isEmpty()) {
            return;
        }

        // keep the number of bound arguments per statement within SQLite's limit of 999
        int objectPerTime = 999 / getColumns().size();

        // Each batch covers objectPerTime rows. With 4 columns that is 999 / 4 = 249 rows, or 996
        // bound arguments. For 600 items the batches start at 0, 249 and 498, and the last one is
        // clamped to 600 by insert(list, from, to).
        for(int i=0; i < list.size(); i = i + objectPerTime) {
            insert(list, i, i + objectPerTime);
        }
        return;
    }

    /**
     * insert object from from to to
     * @param list list object to be inserted
     * @param from start index
     * @param to end index
     */
    public void insert(List<T> list, int from, int to) {
        ArrayList<NMColumn> columns = getColumns();
        ArrayList<Object> objects = new ArrayList<>();
        int counter;
        // The end index is clamped to the list size, so the last batch may be short. For example,
        // from 498 and to 747 on 600 items covers indexes 498 to 599.
        if(to < list.size()) {
            counter = to;
        } else {
            counter = list.size();
        }

        // Arguments are added row by row in getColumns order, which matches the placeholder order
        // of getInsertCommand. A column missing from the ContentValues binds as null.
        for(int i= from; i< counter; i++) {
            T object = list.get(i);
            ContentValues contentValues = getValues(object);
            for(int j=0; j < columns.size(); j++) {
                NMColumn column = columns.get(j);
                objects.add(contentValues.get(column.getColumnName()));
            }
        }
        // The rows go in as INSERT OR REPLACE, so a row clashing on a key replaces the stored one.
        // The placeholder count is (counter - from) * columns.
        String command = new NMDBCreator(getTableName()).getInsertCommand(counter - from, getColumns());
        getHelper().execSQL(command, objects.toArray());
    }

    /**
     * update object
     *
     * @param contentValues content values
     * @param col           column name
     * @param value         constraint value
     * @return row affected in database
     */
    public int update(ContentValues contentValues, String col, String value) {
        int row = -1;
        // -1 marks a call skipped because the column or value is null, which is distinct from 0
        // rows matched. Only value is bound as an argument; col goes into the SQL text as given.
        if (col != null && value != null) {
            String whereClause = String.format("%s=?", col);
            String[] whereArgs = {value};
            row = update(contentValues, whereClause, whereArgs);
        }
        return row;
    }

    /**
     * update object
     *
     * @param object object to update
     * @param col    column name
     * @param value  constraint value
     * @return row affected in database
     */
    public int update(T object, String col, String value) {
        ContentValues contentValues = getValues(object);
        return update(contentValues, col, value);
    }

    /**
     * update object
     *
     * @param object      object to update
     * @param whereClause where clause
     * @param whereArgs   where args
     * @return row affected in database
     */
    public int update(T object, String whereClause, String[] whereArgs) {
        return update(getValues(object), whereClause, whereArgs);
    }

    /**
     * update object
     *
     * @param whereClause where clause
     * @param whereArgs   where args
     * @return row affected in database
     */
    public int update(ContentValues contentValues, String whereClause, String[] whereArgs) {
        return getHelper().update(getTableName(), contentValues, whereClause, whereArgs);
    }

    /**
     * delete object
     *
     * @param col   column
     * @param value value
     * @return row affected
     */
    public int delete(String col, String value) {
        // Uses the same -1 rule as update(ContentValues, String, String).
        int row = -1;
        if (col != null && value != null) {
            String whereClause = String.format("%s=?", col);
            String[] whereArgs = {value};
            row = delete(whereClause, whereArgs);
        }
        return row;
    }

    /**
     * delete object
     *
     * @param whereClause where clause
     * @param whereArgs   where agrs
     * @return row affected
     */
    public int delete(String whereClause, String[] whereArgs) {
        int row = -1;
        // Both must be non-null, so a null clause, which the helper treats as "all rows", never
        // gets through here. getEmptyStatement is the way to clear the table.
        if (whereClause != null && whereArgs != null) {
            row = getHelper().delete(getTableName(), whereClause, whereArgs);
        }
        return row;
    }

    /**
     * get all rows in database
     *
     * @param orderClause order clause
     * @return list of object
     */
    public ArrayList<T> getAll(String orderClause) {
        ArrayList<T> list;
        // The helper counts this open. closeReadableDatabase below must run only after the cursor
        // has been read and closed.
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, null, null, null, null, orderClause, null);
        list = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }

    /**
     * get all rows in database
     *
     * @return list of object
     */
    public ArrayList<T> getAll() {
        return getAll(null);
    }

    /**
     * @param col   column name
     * @param value constraint value
     * @return object
     */
    public T get(String col, String value) {
        T t = null;
        if (col != null && value != null) {
            String whereClause = String.format("%s=?", col);
            String[] whereArgs = new String[]{value};
            t = get(whereClause, whereArgs);
        }
        return t;
    }

    /**
     * @param whereClause where clause
     * @param whereArgs   where args
     * @return object if exists; null otherwise
     */
    public T get(String whereClause, String[] whereArgs) {
        T t = null;
        if (whereClause != null && whereArgs != null) {
            Cursor cursor = getHelper().rawSelect(true, getTableName(), null, whereClause, whereArgs, null, null, null, null);
            // Only the first matching row is parsed; any further rows are ignored.
            if (cursor.moveToNext()) {
                t = parser(cursor);
            }
            cursor.close();
            // Balances the open counted by rawSelect above.
            getHelper().closeReadableDatabase();
        }
        return t;
    }

    /**
     * Builds the placeholder list for an IN clause. Three items give "?,?,?" and an empty list
     * gives "".
     */
    protected String getSelection(ArrayList<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append("?");
            if (i != list.size() - 1) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the values in the same order as the placeholders from getSelection.
     */
    protected String[] getSelectionArgs(ArrayList<String> list) {
        String[] selectionArgs = new String[list.size()];
        list.toArray(selectionArgs);
        return selectionArgs;
    }

    /**
     * SQLite has no boolean type, so booleans are compared as the strings 1 and 0.
     */
    protected String booleanToString(boolean value) {
        return value ? "1" : "0";
    }

    protected String dateToString(Date date, String format) {
        return NMDateTimeHelper.formatDate(date, format);
    }

    /**
     * Reads from the cursor's current position to the end. The cursor is not closed here; the
     * caller owns it.
     */
    public ArrayList<T> parseList(Cursor cursor) {
        ArrayList<T> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(parser(cursor));
        }
        return list;
    }

    public String getCreateStatement() {
        return new NMDBCreator(getTableName()).getCreateCommand(getColumns());
    }

    public String getDropStatement() {
        return new NMDBCreator(getTableName()).getDropCommand();
    }

    public String getEmptyStatement() {
        return new NMDBCreator(getTableName()).getEmptyCommand();
    }

    public abstract NMDatabaseHelper getHelper();

    /**
     * @return table name
     */
    public abstract String getTableName();

    /**
     * @return columns
     */
    public abstract ArrayList<NMColumn> getColumns();

    /**
     * @param log object
     * @return content values
     */
    public abstract ContentValues getValues(T log);

    /**
     * @param cursor cursor
     * @return object
     */
    public abstract T parser(Cursor cursor);

    /**
     * Insert a object to database
     *
     * @param object object to be insert
     * @return row id
     */
    public abstract long insert(T object);

    /**
     * Update a object to database
     *
     * @param object object to be update
     * @return row affected
     */
    public abstract int update(T object);

    /**
     * Delete object
     *
     * @param id object id
     * @return row affected
     */
    public abstract int delete(String id);

    /**
     * get object by id
     *
     * @param id object id
     * @return object
     */
    public abstract T get(String id);
}

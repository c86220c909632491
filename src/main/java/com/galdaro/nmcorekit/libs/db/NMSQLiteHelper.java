/*
 * Implements NMDatabaseHelper on SQLiteOpenHelper. Schema creation, upgrade, emptying and dropping
 * are left to subclasses. Writable and readable handles are each fetched lazily and shared through
 * reference counters. The open methods count up, the close methods count down, and a handle is
 * closed only when both counters are zero. Each write opens a handle, runs inside its own
 * transaction and closes the handle in finally. Reads return a cursor and leave
 * closeReadableDatabase to the caller.
 */
package com.galdaro.nmcorekit.libs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdaro.nmcorekit.helpers.NMFileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Base SQLite Helper Class
 *
 */
public abstract class NMSQLiteHelper extends SQLiteOpenHelper implements NMDatabaseHelper {

    private String dbName;
    private Context context;

    /**
     * Cached handles, replaced only when their counter goes from 0 to 1. Every read and change of
     * the counters happens inside synchronized methods.
     */
    private SQLiteDatabase mWritableDatabase;
    private SQLiteDatabase mReadableDatabase;
    private final AtomicInteger mWritableCounter = new AtomicInteger();
    private final AtomicInteger mReadableCounter = new AtomicInteger();

    public NMSQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
        this.dbName = name;
    }

    /**
     * SQLiteOpenHelper passes the database being created or upgraded. Subclass hooks should use
     * this db, because opening a handle through the helper from inside these callbacks is refused
     * as recursive.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        initDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    @Override
    public Cursor rawSelect(boolean distinct, String table, String[] columns, String selection,
                            String[] selectionArgs, String groupBy, String having,
                            String orderBy, String limit) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = openReadableDatabase();
        if(sqLiteDatabase != null) {
            // The transaction ends without being marked successful, so nothing is committed; the
            // query only reads. When no handle is obtained, the result is null, but the counter
            // was still raised, so closeReadableDatabase is still owed.
            sqLiteDatabase.beginTransaction();
            try {
                cursor = sqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        return cursor;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = openReadableDatabase();
        if(sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
            try {
                cursor = sqLiteDatabase.rawQuery(sql, selectionArgs);

            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        return cursor;
    }

    @Override
    public long insert(String table, String column, ContentValues values, int flag) throws NMDatabaseException {
        // Stays -1 when no handle is obtained. The else branch still closes to balance the counter
        // raised by openWritableDatabase.
        long result = -1;
        SQLiteDatabase sqLiteDatabase = openWritableDatabase();

        if(sqLiteDatabase != null) {
            try {
                sqLiteDatabase.beginTransaction();
                result = sqLiteDatabase.insertWithOnConflict(table, column, values, flag);
                sqLiteDatabase.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {
                // Rolled back, because setTransactionSuccessful is skipped. Other exceptions
                // propagate unchanged after the finally block.
                throw new NMDatabaseException();
            } finally {
                // The transaction must end before the handle is released. Ending it commits only
                // if it was marked successful.
                sqLiteDatabase.endTransaction();
                closeWritableDatabase();
            }
        } else {
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public int update(String table, ContentValues values, String where, String[] agrs) {
        int result = -1;
        SQLiteDatabase sqLiteDatabase = openWritableDatabase();

        if(sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
            try {
                result = sqLiteDatabase.update(table, values, where, agrs);
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
                closeWritableDatabase();
            }
        } else {
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public int delete(String table, String where, String[] agrs) {
        SQLiteDatabase sqLiteDatabase = openWritableDatabase();
        int result = -1;
        if(sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
            try {
                result = sqLiteDatabase.delete(table, where, agrs);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                sqLiteDatabase.endTransaction();
                closeWritableDatabase();
            }
        } else {
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public void execSQL(String sql, Object[] agrs) {
        SQLiteDatabase sqLiteDatabase = openWritableDatabase();
        if(sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
            try {
                // A null args array runs the SQL with no bindings, as dropTables and emptyTables
                // do.
                if(agrs == null) {
                    sqLiteDatabase.execSQL(sql);
                } else {
                    sqLiteDatabase.execSQL(sql, agrs);
                }

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
                closeWritableDatabase();
            }
        } else {
            closeWritableDatabase();
        }
    }

    @Override
    public abstract void emptyDatabase();

    @Override
    public abstract void dropDatabase();

    @Override
    public File getDatabasePath() {
        return context.getDatabasePath(dbName);
    }

    @Override
    public void exportDB(File outFile) throws IOException {
        NMFileHelper.copy(getDatabasePath(), outFile);
    }

    @Override
    public void importDB(InputStream inputStream) throws IOException {
        NMFileHelper.copy(inputStream, getDatabasePath());
    }

    /**
     * Runs on the db given to onCreate or onUpgrade, with no counters and no transaction. The
     * overloads without a db go through execSQL, which opens and releases a counted handle.
     */
    protected void createTables(SQLiteDatabase db, NMDAO<?> ...daos) {
        for (NMDAO<?> dao : daos) {
            db.execSQL(dao.getCreateStatement());
        }
    }

    protected void dropTables(SQLiteDatabase db, NMDAO<?> ...daos) {
        for (NMDAO<?> dao : daos) {
            db.execSQL(dao.getDropStatement());
        }
    }

    protected void dropTables(NMDAO<?> ...daos) {
        for (NMDAO<?> dao : daos) {
            execSQL(dao.getDropStatement(), null);
        }
    }

    protected void emptyTables(NMDAO<?> ...daos) {
        for (NMDAO<?> dao : daos) {
            execSQL(dao.getEmptyStatement(), null);
        }
    }

    protected abstract void initDatabase(SQLiteDatabase db);

    protected abstract void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    private synchronized SQLiteDatabase openWritableDatabase() {
        // Only the caller that raises the count from 0 to 1 fetches a fresh handle; later callers
        // get the cached one until the count falls back to zero.
        if(mWritableCounter.incrementAndGet() == 1) {
            mWritableDatabase = getWritableDatabase();
        }
        return mWritableDatabase;
    }

    private synchronized SQLiteDatabase openReadableDatabase() {
        if(mReadableCounter.incrementAndGet() == 1) {
            mReadableDatabase = getReadableDatabase();
        }
        return mReadableDatabase;
    }

    @Override
    public synchronized void closeWritableDatabase() {
        // With writable 1 and readable 1, this call leaves writable at 0 but closes nothing,
        // because a reader is still counted.
        if (mWritableCounter.decrementAndGet() == 0 && mReadableCounter.get() == 0) {
            mWritableDatabase.close();
        }

        // An unmatched close would leave -1, so the next open would reach only 0 and skip
        // fetching. Resetting to 0 keeps the next open at 1.
        if(mWritableCounter.get() < 0) {
            mWritableCounter.set(0);
        }
    }

    @Override
    public synchronized void closeReadableDatabase() {
        if (mReadableCounter.decrementAndGet() == 0 && mWritableCounter.get() == 0) {
            mReadableDatabase.close();
        }

        if(mReadableCounter.get()< 0) {
            mReadableCounter.set(0);
        }
    }
}

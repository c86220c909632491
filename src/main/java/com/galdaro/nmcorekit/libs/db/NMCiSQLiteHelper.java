/*
 * Wraps a SQLCipher open helper and hands out passphrase-protected handles through reference
 * counting. Each open call bumps a readable or writable counter, the first call actually opens the
 * handle, and a handle is closed only when both counters reach zero. Insert, update, delete and
 * execSQL each open the writable handle, run one statement in a transaction, commit it on success
 * and release the handle in a finally block. Subclasses supply schema creation and upgrades, and
 * the whole database file can be copied out or replaced through NMFileHelper.
 */
package com.galdaro.nmcorekit.libs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galdaro.nmcorekit.helpers.NMFileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * A custom SQLiteOpenHelper class, with counting queries so as to know when
 * your last database interaction is happening.
 */
public abstract class NMCiSQLiteHelper extends SQLiteOpenHelper implements
        NMDatabaseHelper {
    /**
     * Count of outstanding opens for each handle. Every open increments it and every close
     * decrements it, and callers share the handle while the count stays above zero.
     */
    private final AtomicInteger mWritableCounter = new AtomicInteger();
    private final AtomicInteger mReadableCounter = new AtomicInteger();
    private SQLiteDatabase mWritableDatabase;
    private SQLiteDatabase mReadableDatabase;
    /**
     * Passphrase passed to SQLCipher each time a handle is actually opened.
     */
    private String secretKey;
    private Context context;
    private String dbName;

    public NMCiSQLiteHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.context = context;
        this.dbName = dbName;
        // This constructor uses a fixed key string from this class instead of one supplied by the
        // caller.
        this.secretKey = "<DATABASE_SECRET_KEY>";
        // SQLCipher's native libraries must be loaded before any handle is opened, so both
        // constructors load them here.
        SQLiteDatabase.loadLibs(context);
    }

    public NMCiSQLiteHelper(Context ctx, String dbName, int version, String secretKey) {
        super(ctx, dbName, null, version);
        context = ctx;
        this.dbName = dbName;
        this.secretKey = secretKey;
        SQLiteDatabase.loadLibs(ctx);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    protected abstract void initDatabase(SQLiteDatabase db);

    protected abstract void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Returns null when no handle is obtained. The readable counter stays incremented, so the
     * caller should call closeReadableDatabase once it is done with the cursor.
     */
    @Override
    public Cursor rawSelect(boolean distinct, String tableName, String[] columnNames,
                            String whereClause, String[] whereArgs, String groupBy, String having,
                            String orderBy, String limit) {
        Cursor selectCursor = null;
        SQLiteDatabase readableDatabase = openReadableDatabase();

        if (readableDatabase != null) {
            readableDatabase.beginTransaction();
            try {
                selectCursor = readableDatabase.query(distinct, tableName, columnNames,
                        whereClause, whereArgs, groupBy, having, orderBy, limit);
            } finally {
                readableDatabase.endTransaction();
            }
        }

        return selectCursor;
    }

    /**
     * Follows the same handle and counting rules as rawSelect, for a raw SQL string whose ?
     * placeholders are bound from selectionArgs.
     */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = openReadableDatabase();

        if (readableDatabase != null) {
            readableDatabase.beginTransaction();
            try {
                cursor = readableDatabase.rawQuery(sql, selectionArgs);
            } finally {
                readableDatabase.endTransaction();
            }
        }

        return cursor;
    }

    /**
     * A constraint violation rolls the transaction back and surfaces as NMDatabaseException.
     * Returns -1 when no handle was obtained or insertWithOnConflict reports no row.
     */
    @Override
    public long insert(String tableName, String nullColumnHack, ContentValues values,
                       int conflictAlgorithm) throws NMDatabaseException {
        long result = -1;
        SQLiteDatabase writableDatabase = openWritableDatabase();

        try {
            if (writableDatabase != null) {
                try {
                    writableDatabase.beginTransaction();

                    result = writableDatabase.insertWithOnConflict(tableName, nullColumnHack, values,
                            conflictAlgorithm);
                    // Reached only if the insert did not throw, so endTransaction commits. A
                    // failing statement leaves the transaction unmarked, and it is rolled back.
                    writableDatabase.setTransactionSuccessful();
                } catch (SQLiteConstraintException exception) {
                    throw new NMDatabaseException();
                } finally {
                    writableDatabase.endTransaction();
                }
            }
        } finally {
            // Runs even when NMDatabaseException is thrown, which keeps the writable counter
            // matched with the open above.
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        // Stays -1 when no handle was obtained. Otherwise it holds the number of rows the update
        // changed.
        int result = -1;
        SQLiteDatabase writableDatabase = openWritableDatabase();

        try {
            if (writableDatabase != null) {
                writableDatabase.beginTransaction();
                try {
                    result = writableDatabase.update(table, values, whereClause, whereArgs);
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                }
            }
        } finally {
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase writableDatabase = openWritableDatabase();
        // -1 means no handle was obtained. Otherwise it holds the count of deleted rows.
        int result = -1;

        try {
            if (writableDatabase != null) {
                writableDatabase.beginTransaction();
                try {
                    result = writableDatabase.delete(tableName, whereClause, whereArgs);
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                }
            }
        } finally {
            closeWritableDatabase();
        }

        return result;
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        SQLiteDatabase writableDatabase = openWritableDatabase();

        try {
            if (writableDatabase != null) {
                writableDatabase.beginTransaction();
                try {
                    if (bindArgs == null) {
                        writableDatabase.execSQL(sql);
                    } else {
                        writableDatabase.execSQL(sql, bindArgs);
                    }
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                }
            }
        } finally {
            closeWritableDatabase();
        }
    }

    @Override
    public File getDatabasePath() {
        return context.getDatabasePath(dbName);
    }

    @Override
    public void exportDB(File destFile) throws IOException {
        // Copies the live database file byte for byte. The destination is created if missing, and
        // its old content is replaced.
        File currentDB = getDatabasePath();
        NMFileHelper.copy(currentDB, destFile);
    }

    @Override
    public void importDB(InputStream in) throws IOException {
        // Overwrites the database file with the stream's bytes. NMFileHelper.copy closes the
        // stream when it finishes.
        File currentDB = getDatabasePath();
        NMFileHelper.copy(in, currentDB);
    }

    /**
     * Runs each DAO's create statement directly on the given handle, in argument order, without
     * touching the counters, which fits the db passed to initDatabase.
     */
    protected void createTables(SQLiteDatabase db, NMDAO<?>... daos) {
        for (NMDAO<?> dao : daos) {
            db.execSQL(dao.getCreateStatement());
        }
    }

    protected void dropTables(SQLiteDatabase db, NMDAO<?>... daos) {
        for (NMDAO<?> dao : daos) {
            db.execSQL(dao.getDropStatement());
        }
    }

    /**
     * Unlike the overload above, each drop goes through execSQL. Every statement opens and
     * releases the writable handle and runs in its own transaction, so a failure leaves the
     * earlier tables already dropped.
     */
    protected void dropTables(NMDAO<?>... daos) {
        for (NMDAO<?> dao : daos) {
            execSQL(dao.getDropStatement(), null);
        }
    }

    /**
     * Handles each statement as dropTables does without a handle, using each DAO's empty
     * statement.
     */
    protected void emptyTables(NMDAO<?>... daos) {
        for (NMDAO<?> dao : daos) {
            execSQL(dao.getEmptyStatement(), null);
        }
    }

    /**
     * Synchronized with the close methods, so a count change and the matching open or close happen
     * together. Only the caller that moves the counter from 0 to 1 opens a handle, and later
     * callers get the stored one.
     */
    protected synchronized SQLiteDatabase openWritableDatabase() {
        // Opening new database
        if (mWritableCounter.incrementAndGet() == 1) {
            mWritableDatabase = getWritableDatabase(secretKey);
        }
        return mWritableDatabase;
    }

    protected synchronized SQLiteDatabase openReadableDatabase() {
        // Opening new database
        if (mReadableCounter.incrementAndGet() == 1) {
            mReadableDatabase = getReadableDatabase(secretKey);
        }
        return mReadableDatabase;
    }

    @Override
    public synchronized void closeWritableDatabase() {
        // Example: two writes overlap and the counter goes to 1, then 2. The first close brings it
        // to 1 and keeps the handle. The second brings it to 0 and closes the handle, unless a
        // readable open is still counted, in which case the handle stays open.
        if (mWritableCounter.decrementAndGet() == 0 && mReadableCounter.get() == 0) {
            // Closing database
            mWritableDatabase.close();
        }
        // An unmatched close drives the count to -1. Resetting it to 0 lets the next open start a
        // fresh handle.
        if (mWritableCounter.get() < 0) {
            mWritableCounter.set(0);
        }
    }

    @Override
    public synchronized void closeReadableDatabase() {
        if (mReadableCounter.decrementAndGet() == 0 && mWritableCounter.get() == 0) {
            // Closing database
            mReadableDatabase.close();
        }
        if (mReadableCounter.get() < 0) {
            mReadableCounter.set(0);
        }
    }

    /**
     * Subclasses define how the whole database is dropped and how its tables are emptied.
     */
    @Override
    public abstract void dropDatabase();

    @Override
    public abstract void emptyDatabase();
}

/*
 * Owns the single SQLCipher database of the app and ties the table DAOs to its lifecycle.
 * initializeInstance must run once with a Context before getInstance, which otherwise throws
 * IllegalStateException. The daos array drives table creation, emptying and dropping, while
 * updateDatabase applies versioned schema steps. Both open methods hand out a database only while
 * AuthObj.load() is non-null, so callers must handle null.
 */
package com.lordetia.intouch.databases;

import android.content.Context;

import com.galdaro.nmcorekit.libs.db.NMCiSQLiteHelper;
import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.AuthObj;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class MxTSQLiteHelper extends NMCiSQLiteHelper {

    private static MxTSQLiteHelper instance = null;
    /**
     * Every table listed here is created on a fresh database and included when emptying or
     * dropping; a new DAO must be added here to get its table.
     */
    private MxTDAO<?>[] daos = new MxTDAO<?>[] {
            new ChatDAO(),
            new CommentDAO(),
            new CompanyDAO(),
            new DiscussionDAO(),
            new GroupDAO(),
            new MediaDAO(),
            new MessageDAO(),
            new ParticipantDAO(),
            new RequestedDAO(),
            new UserCompanyDAO(),
            new UserDAO(),
            new WorkingPrefenceDAO(),
            new PendingContactDAO()
    };

    public MxTSQLiteHelper(Context context) {
        // Schema version 9. Raising it makes updateDatabase run, with the stored version as
        // oldVersion.
        super(context, "db_mxtouch", 9, "DB_PASSWORD_PLACEHOLDER");
    }

    public static synchronized void initializeInstance(Context context) {
        // Later calls keep the first instance and ignore their Context.
        if (instance == null) {
            instance = new MxTSQLiteHelper(context);
        }
    }

    public static synchronized MxTSQLiteHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException(MxTSQLiteHelper.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    @Override
    public synchronized SQLiteDatabase openReadableDatabase() {
        // we must have at least 1 User login before interact with the DB.
        if (AuthObj.load() != null) {
            return super.openReadableDatabase();
        }

        // Without a logged-in user no database is opened and the caller receives null.
        return null;
    }

    @Override
    public synchronized SQLiteDatabase openWritableDatabase() {
        // we must have at least 1 User login before interact with the DB.
        if (AuthObj.load() != null) {
            return super.openWritableDatabase();
        }

        return null;
    }

    @Override
    protected void initDatabase(SQLiteDatabase database) {
        createTables(database, daos);
    }

    @Override
    protected void updateDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        // upgrade to new version
        if (oldVersion <= 4) {
            // The steps are cumulative: each block runs when the stored version is at or below its
            // bound, so a version 4 database gets all four blocks in order and a version 7 one
            // only the last.
            String alterChat = String.format("ALTER TABLE %s ADD COLUMN %s %s",
                    "table_chats", ChatDAO.columns.synced, NMColumn.DataType.INTEGER);
            database.execSQL(alterChat);
        }

        if (oldVersion <= 5) {
            // Drop then create rebuilds the table empty, so stored company and pending contact
            // rows are lost in this step.
            database.execSQL(new CompanyDAO().getDropStatement());
            database.execSQL(new CompanyDAO().getCreateStatement());

            database.execSQL(new PendingContactDAO().getDropStatement());
            database.execSQL(new PendingContactDAO().getCreateStatement());
        }

        if (oldVersion <= 6) {
            database.execSQL(new UserDAO().getDropStatement());
            database.execSQL(new UserDAO().getCreateStatement());

            database.execSQL(new WorkingPrefenceDAO().getDropStatement());
            database.execSQL(new WorkingPrefenceDAO().getCreateStatement());
        }

        if (oldVersion <= 8) {
            // Adds exposureCount to the discussion table; existing rows get NULL in the new
            // column.
            database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s",
                    DiscussionDAO.TABLE_NAME, DiscussionDAO.columns.exposureCount, NMColumn.DataType.INTEGER));
        }
    }

    @Override
    public void emptyDatabase() {
        emptyTables(daos);
    }

    @Override
    public void dropDatabase() {
        dropTables(daos);
    }
    
    public synchronized int getDatabaseVersion() {
        int value = 0;
        SQLiteDatabase database = null;
        try {
            File path = super.getDatabasePath();
            // Opens the file directly and read-only, apart from the helper's own connections, only
            // to read its stored version.
            database = SQLiteDatabase.openDatabase(path.getPath(),
                    "DB_PASSWORD_PLACEHOLDER",
                    null, SQLiteDatabase.OPEN_READONLY);
            if (database != null) {
                value = database.getVersion();
            }
        } catch (SQLiteException e) {
            // A missing or unreadable file reports version 0; the finally block still runs and
            // closes any database that was opened.
            return value;
        } finally {
            if (database != null) {
                database.close();
            }
        }
        
        return value;
    }
}

package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException (SQLCipher for Android ships only as an AAR with native
 * code, which cannot load here). Thrown by this package's SQLiteDatabase in place of
 * android.database.sqlite.SQLiteException.
 */
public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}

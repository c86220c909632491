package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteConstraintException: a constraint violation reported by this
 * package's SQLiteDatabase.
 */
public class SQLiteConstraintException extends SQLiteException {

    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}

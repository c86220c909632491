/*
 * Checked exception, without a message, that NMSQLiteHelper.insert throws on a constraint
 * violation.
 */
package com.galdaro.nmcorekit.libs.db;

public class NMDatabaseException extends Exception {
}

/*
 * Reads and writes rows of the badge provider through the ContentResolver. The static calls check
 * whether the provider exists, fetch this package's row, or delete this package's rows. The
 * instance calls write the public m-fields back. getBadge fills a Badge from the first matching
 * row. save and update both build their values with getValues, so the same three fields are
 * written in either case.
 */
package com.lordetia.intouch.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the launcher's badge provider (content://com.sec.badge/apps): the unread count shown
 * on the icon of a package's launcher activity. Launchers without that provider answer no cursor.
 */
public final class Badge implements BadgeColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");

    private static final String ID = "_id";

    public long mId;

    public String mPackage;

    public String mClass;

    public int mBadgeCount;

    /**
     * A query over all rows is used only as a probe. A null cursor means there is no provider;
     * otherwise the cursor is closed at once without reading anything.
     */
    public static boolean isBadgingSupported(Context context) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * The badge row of this app's package, or null when there is none.
     */
    public static Badge getBadge(Context context) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, PACKAGE + "=?",
                new String[] {context.getPackageName()}, null);
        if (cursor == null) {
            return null;
        }
        Badge badge = null;
        // Only the first matching row is read; if the package has several, the rest are ignored.
        if (cursor.moveToFirst()) {
            badge = new Badge();
            badge.mId = cursor.getLong(cursor.getColumnIndex(ID));
            badge.mPackage = cursor.getString(cursor.getColumnIndex(PACKAGE));
            badge.mClass = cursor.getString(cursor.getColumnIndex(CLASS));
            badge.mBadgeCount = cursor.getInt(cursor.getColumnIndex(BADGE_COUNT));
        }
        cursor.close();
        return badge;
    }

    /**
     * Deletes every row of this package, not only the one getBadge returns; the count of deleted
     * rows is dropped.
     */
    public static void deleteAllBadges(Context context) {
        context.getContentResolver().delete(CONTENT_URI, PACKAGE + "=?", new String[] {context.getPackageName()});
    }

    /**
     * Inserts a new row; mId is not among the values, so this object's mId is left as it was.
     */
    public Uri save(Context context) {
        return context.getContentResolver().insert(CONTENT_URI, getValues());
    }

    /**
     * Matches on mId, so this needs a Badge read by getBadge. The result is true when at least one
     * row changed.
     */
    public boolean update(Context context) {
        return context.getContentResolver().update(CONTENT_URI, getValues(), ID + "=?",
                new String[] {String.valueOf(mId)}) > 0;
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(PACKAGE, mPackage);
        values.put(CLASS, mClass);
        values.put(BADGE_COUNT, mBadgeCount);
        return values;
    }
}

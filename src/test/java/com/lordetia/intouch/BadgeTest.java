/*
 * Checks that the app writes its unread count into a launcher's badge provider. The nested
 * provider keeps badge rows in one table of an in-memory SQLite database. A test registers it,
 * then start() seeds Ann and Bob, one chat and one discussion in Acme, signs Ann in and opens the
 * main screen. badge() then reads the row the app wrote. Without the registration, the app reports
 * that badging is unsupported.
 */
package com.lordetia.intouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import com.lordetia.intouch.activities.LauncherActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.objects.Badge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

/** The unread count on the launcher icon, through a launcher's badge provider. */
public class BadgeTest extends AppTest {

    /** A launcher's badge provider (content://com.sec.badge/apps), rows in memory. */
    public static class BadgeProvider extends ContentProvider {
        /**
         * Made in onCreate with a null path, so the rows exist only in memory and last only as
         * long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, class TEXT, badgecount INTEGER, icon BLOB)");
            return true;
        }

        /**
         * Ignores the uri: every call goes to the apps table, with the caller's columns, selection
         * and order passed straight through.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("apps", columns, where, args, null, null, order);
        }

        /**
         * Returns the given uri with the new row's id appended, as content providers
         * conventionally do.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("apps", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return db.update("apps", values, where, args);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("apps", where, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private Store.User ann, bob;

    private SlidingActivity start() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        store.seedChat("Acme", bob.id, "Lunch?", ann.id);
        store.seedDiscussion("Acme", bob.id, "Office move", "", ann.id);
        signIn("ann@acme.com");
        return openMain();
    }

    /** The app's badge row: "class count", or "" when there is none. */
    private static String badge() {
        // Only the first row is read. try-with-resources closes the cursor, so waitUntil can call
        // this over and over.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Badge.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("class")) + " " + c.getInt(c.getColumnIndex("badgecount")) : "";
        }
    }

    @Test
    public void theIconShowsTheUnreadCountOfTheCompanyList() {
        // Registered before the app starts, so the provider is there when the app writes its
        // count.
        Robolectric.buildContentProvider(BadgeProvider.class).create("com.sec.badge");
        SlidingActivity main = start();
        // The seeded chat and the seeded discussion give Ann two unread items in Acme.
        assertEquals(2, store.unread(ann.id, "Acme"));
        assertEquals(LauncherActivity.class.getName() + " 2", badge());

        waitUntil("chat listed", () -> shows(main, "Lunch?"));
        // Opening row 0 reads the chat, so the server's count and the badge both drop from 2 to 1.
        shadowOf((ListView) main.findViewById(R.id.lv_chat_list)).performItemClick(0); // reading it
        waitUntil("one unread left", () -> store.unread(ann.id, "Acme") == 1 && badge().endsWith(" 1"));
    }

    @Test
    public void withoutTheProviderNothingIsWritten() {
        start();
        assertFalse(Badge.isBadgingSupported(RuntimeEnvironment.getApplication()));
        assertEquals(2, store.unread(ann.id, "Acme"));
    }
}

/*
 * Checks NMDAO's insert variants, update, get and delete against an SQLite file made by an
 * anonymous NMCiSQLiteHelper. The helper and NoteDAO refer to each other. The helper's
 * initDatabase, dropDatabase and emptyDatabase all work through dao, while NoteDAO.getHelper
 * returns the helper. The single test runs one sequence of calls, so each assertion depends on the
 * rows the earlier steps left behind.
 */
package com.galdaro.nmcorekit;

import android.app.Application;

import org.robolectric.annotation.Config;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMCiSQLiteHelper;
import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.galdaro.nmcorekit.libs.db.NMDAO;
import com.galdaro.nmcorekit.libs.db.NMDatabaseException;
import com.galdaro.nmcorekit.libs.db.NMDatabaseHelper;
import com.lordetia.intouch.InTouchTestRunner;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** NMDAO over a real SQLite file, through NMCiSQLiteHelper and the sqlcipher replacement. */
@RunWith(InTouchTestRunner.class)
@Config(application = Application.class)
public class NMDAOTest {

    static class Note {
        String id;
        String text;
        long stars;

        Note(String id, String text, long stars) {
            this.id = id;
            this.text = text;
            this.stars = stars;
        }
    }

    /**
     * Instance fields, so each test instance gets its own DAO and helper pair.
     */
    final NoteDAO dao = new NoteDAO();
    /**
     * Version 1 with an empty updateDatabase means the schema is only created here, never
     * migrated.
     */
    final NMCiSQLiteHelper helper = new NMCiSQLiteHelper(RuntimeEnvironment.getApplication(), "notes.db", 1, "key") {
        @Override
        protected void initDatabase(SQLiteDatabase db) {
            createTables(db, dao);
        }

        @Override
        protected void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void dropDatabase() {
            dropTables(dao);
        }

        @Override
        public void emptyDatabase() {
            emptyTables(dao);
        }
    };

    class NoteDAO extends NMDAO<Note> {
        public NMDatabaseHelper getHelper() { return helper; }
        public String getTableName() { return "notes"; }
        public ArrayList<NMColumn> getColumns() {
            ArrayList<NMColumn> columns = new ArrayList<>();
            // id is the primary key. That is what makes the replace, abort and ignore inserts
            // behave differently in the test.
            columns.add(new NMColumn.Builder("id").setPrimary(true).setNotNull(true).build());
            columns.add(new NMColumn.Builder("text").build());
            columns.add(new NMColumn.Builder("stars").setDataType(NMColumn.DataType.INTEGER).build());
            return columns;
        }
        public ContentValues getValues(Note note) {
            ContentValues values = new ContentValues();
            values.put("id", note.id);
            values.put("text", note.text);
            values.put("stars", note.stars);
            return values;
        }
        public Note parser(Cursor c) {
            return new Note(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("text")),
                    c.getLong(c.getColumnIndex("stars")));
        }
        /**
         * insert maps to insertOrReplace, so a second note with the same id overwrites the first
         * row instead of failing.
         */
        public long insert(Note note) { return insertOrReplace(note); }
        /**
         * Matches rows by id and returns the number of rows changed.
         */
        public int update(Note note) { return update(note, "id", note.id); }
        public int delete(String id) { return delete("id", id); }
        public Note get(String id) { return get("id", id); }
    }

    @Test
    public void insertReplaceUpdateGetDelete() throws Exception {
        // Three inserts on two ids leave two rows. The second insert of a replaces both text and
        // stars, as the checks for 2, "first again" and 3 show.
        assertTrue(dao.insert(new Note("a", "first", 1)) > 0);
        dao.insert(new Note("b", "second", 2));
        dao.insert(new Note("a", "first again", 3));
        assertEquals(2, dao.getAll("id").size());
        assertEquals("first again", dao.get("a").text);
        assertEquals(3, dao.get("a").stars);

        try {
            // With key b already present, insertOrAbort must throw NMDatabaseException, and
            // insertOrIgnore must return -1 instead.
            dao.insertOrAbort(new Note("b", "clash", 0));
            fail("a duplicate key must abort");
        } catch (NMDatabaseException expected) {
        }
        assertEquals(-1, dao.insertOrIgnore(new Note("b", "ignored", 0)));

        assertEquals(1, dao.update(new Note("b", "edited", 5)));
        assertEquals("edited", dao.get("b").text);
        // An update on a missing id changes nothing and returns 0; it does not insert.
        assertEquals(0, dao.update(new Note("zz", "none", 0)));

        // After a is deleted only b remains. emptyDatabase then clears the table through the same
        // DAO, leaving 0 rows.
        assertEquals(1, dao.delete("a"));
        assertNull(dao.get("a"));
        assertEquals(1, dao.getAll().size());

        helper.emptyDatabase();
        assertEquals(0, dao.getAll().size());
    }
}

/*
 * Persists pending contact invitations in table_contact_pending through the MxTDAO base class,
 * which takes the schema from getColumns, writes an object with getValues and reads one back with
 * parser. The enum constants double as column names, so getValues and parser stay symmetric only
 * while both cover the same constants. get, update and delete locate a row by id, and the query
 * helpers filter by company, completion flag, discussion or invitee. Each helper closes its cursor
 * and then the readable database before returning.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.PendingContactObj;

import java.util.ArrayList;

public class PendingContactDAO extends MxTDAO<PendingContactObj> {

    private final String TABLE_NAME = "table_contact_pending";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Each constant's name() is the SQL column name; the String.format calls below pass the
     * constant itself, which prints the same text because the enum does not override toString.
     */
    public enum columns {
        id, invitee, email, firstName, lastName, companyCode, discussionId, chatId, complete, message, lastUpdated
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> list = new ArrayList<>();
        // id is the only column marked primary and not null, and get, update and delete all match
        // on it.
        list.add(new NMColumn.Builder(columns.id.name()).setPrimary(true).setNotNull(true).build());

        list.add(new NMColumn.Builder(columns.invitee.name()).build());
        list.add(new NMColumn.Builder(columns.email.name()).build());
        list.add(new NMColumn.Builder(columns.firstName.name()).build());
        list.add(new NMColumn.Builder(columns.lastName.name()).build());

        list.add(new NMColumn.Builder(columns.companyCode.name()).build());
        list.add(new NMColumn.Builder(columns.discussionId.name()).build());
        list.add(new NMColumn.Builder(columns.chatId.name()).build());
        // complete and lastUpdated are the only columns given INTEGER; the others get no data type
        // here.
        list.add(new NMColumn.Builder(columns.complete.name()).setDataType(NMColumn.DataType.INTEGER).build());
        list.add(new NMColumn.Builder(columns.message.name()).build());
        list.add(new NMColumn.Builder(columns.lastUpdated.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return list;
    }

    @Override
    public ContentValues getValues(PendingContactObj entity) {
        ContentValues cv = new ContentValues();
        cv.put(columns.id.name(), entity.id);
        cv.put(columns.invitee.name(), entity.invitee);
        cv.put(columns.email.name(), entity.email);
        cv.put(columns.firstName.name(), entity.firstName);
        cv.put(columns.lastName.name(), entity.lastName);
        cv.put(columns.companyCode.name(), entity.companyCode);
        cv.put(columns.discussionId.name(), entity.discussionId);
        cv.put(columns.chatId.name(), entity.chatId);
        // ContentValues holds the boolean as a Boolean, which SQLite stores as 1 or 0; parser
        // turns it back with complete == 1.
        cv.put(columns.complete.name(), entity.complete);
        cv.put(columns.message.name(), entity.message);
        cv.put(columns.lastUpdated.name(), entity.lastUpdated);
        return cv;
    }

    @Override
    public PendingContactObj parser(Cursor cursor) {
        PendingContactObj contact = new PendingContactObj();
        contact.id = cursor.getString(cursor.getColumnIndex(columns.id.name()));
        contact.invitee = cursor.getString(cursor.getColumnIndex(columns.invitee.name()));
        contact.email = cursor.getString(cursor.getColumnIndex(columns.email.name()));
        contact.firstName = cursor.getString(cursor.getColumnIndex(columns.firstName.name()));
        contact.lastName = cursor.getString(cursor.getColumnIndex(columns.lastName.name()));
        contact.companyCode = cursor.getString(cursor.getColumnIndex(columns.companyCode.name()));
        contact.discussionId = cursor.getString(cursor.getColumnIndex(columns.discussionId.name()));
        contact.chatId = cursor.getString(cursor.getColumnIndex(columns.chatId.name()));

        // Any stored value other than 1, for example 0 or 2, becomes false.
        int complete = cursor.getInt(cursor.getColumnIndex(columns.complete.name()));
        contact.complete = complete == 1;

        contact.message = cursor.getString(cursor.getColumnIndex(columns.message.name()));
        contact.lastUpdated = cursor.getLong(cursor.getColumnIndex(columns.lastUpdated.name()));
        return contact;
    }

    @Override
    public PendingContactObj get(String id) {
        return get(columns.id.name(), id);
    }

    @Override
    public long insert(PendingContactObj entity) {
        // Goes through the base insertOrReplace rather than a plain insert, with id as the primary
        // key a conflict is resolved on.
        return insertOrReplace(entity);
    }

    @Override
    public int update(PendingContactObj entity) {
        return update(entity, columns.id.name(), entity.id);
    }

    @Override
    public int delete(String pk) {
        return delete(columns.id.name(), pk);
    }

    /**
     * Returns the newest lastUpdated among one company's rows, or 0 when it has none. Rows are
     * sorted by lastUpdated descending and limited to one, so for stored values 100 and 250 the
     * single row read holds 250.
     */
    public long getLastUpdated(String companyCode) {
        String selection = String.format("%s=?", columns.companyCode);
        String[] selargs = {companyCode};
        String orderBy = columns.lastUpdated + " DESC";
        String limit = "1";
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, null, null, orderBy, limit);

        long lastUpdated = 0L;
        // On a fresh cursor moveToNext moves to the first row and is false for an empty result,
        // which leaves the 0 default.
        if (cursor.moveToNext()) {
            lastUpdated = cursor.getLong(cursor.getColumnIndex(columns.lastUpdated.name()));
        }

        cursor.close();
        getHelper().closeReadableDatabase();
        return lastUpdated;
    }

    /**
     * Lists only incomplete invitations, where complete is stored as 0, sorted by email ignoring
     * case: "Alice@x", "bob@x" and "Carol@x" stay in that order, while a plain binary sort would
     * put "bob@x" after "Carol@x".
     */
    public ArrayList<PendingContactObj> getList () {
        ArrayList<PendingContactObj> list = new ArrayList<>();
        String selection = String.format("%s=?", columns.complete);
        String selarg[] = {"0"};
        String order = columns.email.name() + " COLLATE NOCASE ASC";

        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selarg, null, null, order, null);
        list = parseList(cursor);

        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }

    /**
     * Returns the discussion's invitations whose invitee differs from ownerId, and
     * searchWaitingByDiscussion returns those whose invitee equals it. A row with a NULL invitee
     * matches neither query, because an SQL comparison with NULL is never true.
     */
    public ArrayList<PendingContactObj> searchByDiscussion (String discussionId, String ownerId) {
        String selection = String.format("%s=? AND %s != ?", columns.discussionId, columns.invitee);
        String selargs[] = {discussionId, ownerId};
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, null, null, null, null);
        ArrayList<PendingContactObj> list = parseList(cursor);

        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }
    public ArrayList<PendingContactObj> searchWaitingByDiscussion (String discussionId, String ownerId) {
        String selection = String.format("%s=? AND %s = ?", columns.discussionId, columns.invitee);
        String selargs[] = {discussionId, ownerId};
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, null, null, null, null);
        ArrayList<PendingContactObj> list = parseList(cursor);

        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }

    /**
     * Counts incomplete invitations from the cursor's row count; only email is projected because
     * no values are read.
     */
    public int getPendingCount () {
        // This local array shadows the columns enum, so the enum has to be named through
        // PendingContactDAO.columns in this method.
        String columns[] = { PendingContactDAO.columns.email.name()};
        String selection = String.format("%s=?", PendingContactDAO.columns.complete);
        String selectionArgs[] = { "0" };
        Cursor cursor = getHelper().rawSelect(true, getTableName(), columns, selection, selectionArgs, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        getHelper().closeReadableDatabase();
        return count;
    }

}

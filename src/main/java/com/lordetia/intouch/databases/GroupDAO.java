/*
 * Stores group objects in a SQLite table keyed by group id, filed under the currently loaded
 * company and soft-deleted through a deleted flag of 0 or 1. The member list is flattened into one
 * text column by the inherited listToString, and parser rebuilds it with stringToList. Dates are
 * written as epoch-millisecond integers but read back into string fields. getAll and
 * getLastUpdated scope their queries to one company.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.GroupObj;

import java.util.ArrayList;

public class GroupDAO extends MxTDAO<GroupObj> {
    public static final String TABLE_NAME = "table_groups";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> colums = new ArrayList<NMColumn>();
        // groupId is the not-null primary key that get, update and delete match on.
        colums.add(new NMColumn.Builder(columns.groupId.name()).setPrimary(true).setNotNull(true).build());
        colums.add(new NMColumn.Builder(columns.groupName.name()).build());
        colums.add(new NMColumn.Builder(columns.groupLastUpdatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.groupCreatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.users.name()).build());
        colums.add(new NMColumn.Builder(columns.companyId.name()).build());
        colums.add(new NMColumn.Builder(columns.deleted.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return colums;
    }

    @Override
    public GroupObj get(String id) {
        return get(columns.groupId.name(), id);
    }

    @Override
    public long insert(GroupObj object) {
        // Unlike DiscussionDAO, no dependent rows are rewritten; the call goes straight to
        // insertOrReplace.
        return insertOrReplace(object);
    }

    @Override
    public int update(GroupObj object) {
        return update(object, columns.groupId.name(), object.groupId);
    }

    @Override
    public int delete(String id) {
        return delete(columns.groupId.name(), id);
    }

    @Override
    public ContentValues getValues(GroupObj object) {
        ContentValues values = new ContentValues();
        values.put(columns.groupId.name(), object.groupId);
        // A null date leaves its column out of the values entirely rather than writing NULL.
        if (object.getLastUpdated() != null)
            values.put(columns.groupLastUpdatedDate.name(), object.getLastUpdated().getTime());
        if (object.getCreated() != null)
            values.put(columns.groupCreatedDate.name(), object.getCreated().getTime());
        values.put(columns.groupName.name(), object.title);
        values.put(columns.users.name(), listToString(object.users));
        // The company comes from CompanyObj.load() and not from the object, so a group lands under
        // whichever company is loaded when it is written.
        values.put(columns.companyId.name(), CompanyObj.load().companyId);
        values.put(columns.deleted.name(), object.isDelete ? 1 : 0);
        return values;
    }

    @Override
    public GroupObj parser(Cursor cursor) {
        GroupObj object = new GroupObj();
        object.groupId = cursor.getString(cursor.getColumnIndex(columns.groupId.name()));
        object.title = cursor.getString(cursor.getColumnIndex(columns.groupName.name()));
        // getString on an INTEGER column gives the number as text, so a stored 1500 reads back as
        // "1500".
        object.lastUpdatedDate = cursor.getString(cursor.getColumnIndex(columns.groupLastUpdatedDate.name()));
        object.createdDate = cursor.getString(cursor.getColumnIndex(columns.groupCreatedDate.name()));
        String users = cursor.getString(cursor.getColumnIndex(columns.users.name()));
        object.users = stringToList(users);
        object.isDelete = cursor.getInt(cursor.getColumnIndex(columns.deleted.name())) == 1;
        return object;
    }

    /**
     * Serves the base getAll(orderBy) with the current company's non-deleted groups.
     */
    @Override
    public ArrayList<GroupObj> getAll(String orderBy) {
        return getAll(CompanyObj.load().companyId, orderBy);
    }

    public ArrayList<GroupObj> getAll(String cid, String orderBy) {
        // orderBy is passed as the ORDER BY clause exactly as given. The deleted filter compares
        // against "0", which the INTEGER column treats as the number 0.
        String selection = String.format("%s=? AND %s=?", columns.companyId, columns.deleted);
        String[] selectionArg = new String[]{cid, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                orderBy,
                null
        );
        ArrayList<GroupObj> objs = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();
        return objs;
    }

    /**
     * Returns the newest groupLastUpdatedDate for the company, or 0 when it has no groups. Unlike
     * getAll, it counts deleted rows too. With stored times 40 and 90 it returns 90.
     */
    public long getLastUpdated(String cid) {
        long value = 0;
        String selection = String.format("%s=?", columns.companyId);
        String[] selectionArg = new String[]{cid};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                columns.groupLastUpdatedDate.name() + " DESC ",
                "1"
        );
        if (cursor.moveToFirst()) {
            value = cursor.getLong(cursor.getColumnIndex(columns.groupLastUpdatedDate.name()));
        }
        cursor.close();
        getHelper().closeReadableDatabase();
        return value;
    }

    /**
     * Constant names are used verbatim as column names, so renaming one renames its column.
     */
    public enum columns {
        groupId,
        companyId,
        groupName,
        groupLastUpdatedDate,
        groupCreatedDate,
        users,
        deleted
    }
}

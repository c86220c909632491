/*
 * Stores links between users and companies in table_users_companies, one row per userId and
 * companyId pair, with both columns forming the primary key. Rows are written with insertOrReplace
 * and read back through the UserCompanyObj constructor, and delete takes a userId rather than a
 * single-row key.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.UserCompanyObj;

import java.util.ArrayList;

public class UserCompanyDAO extends MxTDAO<UserCompanyObj> {

    public static final String TABLE_NAME = "table_users_companies";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public enum columns {
        userId, companyId
    }

    @Override
    public ArrayList<NMColumn> getColumns() {

        ArrayList<NMColumn> list = new ArrayList<>();
        list.add(new NMColumn.Builder(columns.userId.name()).setPrimary(true).build());
        list.add(new NMColumn.Builder(columns.companyId.name()).setPrimary(true).build());
        return list;
    }

    @Override
    public UserCompanyObj get(String id) {
        return null;
    }

    @Override
    public long insert(UserCompanyObj entity) {
        return insertOrReplace(entity);
    }

    @Override
    public int update(UserCompanyObj entity) {
        return -1;
    }

    @Override
    public int delete(String pk) {
        // Removes every company link of the given user
        String selection = String.format("%s=?", columns.userId);
        String selargs[] = { pk };

        // Calls the helper's delete with the table name directly and returns whatever that call
        // returns.
        return getHelper().delete(getTableName(), selection, selargs);
    }

    @Override
    public ContentValues getValues(UserCompanyObj entity) {
        ContentValues cv = new ContentValues();
        cv.put(columns.userId.name(), entity.userId);
        cv.put(columns.companyId.name(), entity.companyId);
        return cv;
    }

    @Override
    public UserCompanyObj parser(Cursor cursor) {
        // Only the two key columns exist, so the built object carries just the pair.
        String userId = cursor.getString(cursor.getColumnIndex(columns.userId.name()));
        String companyId = cursor.getString(cursor.getColumnIndex(columns.companyId.name()));
        return new UserCompanyObj(userId, companyId);
    }
}

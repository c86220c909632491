/*
 * Stores per-user communication preferences as rows keyed by userId and ordered by priority, split
 * by an isWorking flag. Inserting replaces a user's whole set: each insert path first deletes
 * every row of the involved users, then writes the new rows. Rows are read back only through
 * searchByUser, and deleteByUser is the only removal path.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.galdaro.nmcorekit.libs.db.NMColumn.DataType;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.ArrayList;

/**
 * userId is not a primary key here, so one user owns many rows.
 */
public class WorkingPrefenceDAO extends MxTDAO<WorkingPreferenceObj>{
	public static final String TABLE_NAME = "table_working_prefence";

	public enum columns{
		userId, name, priority, status, isWorking	
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<NMColumn> getColumns() {
		ArrayList<NMColumn> list = new ArrayList<NMColumn>();
		list.add(new NMColumn.Builder(columns.userId.name()).build());
		list.add(new NMColumn.Builder(columns.name.name()).build());
		list.add(new NMColumn.Builder(columns.priority.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.status.name()).build());
		list.add(new NMColumn.Builder(columns.isWorking.name()).setDataType(DataType.INTEGER).build());
		return list;
	}

	@Override
	public WorkingPreferenceObj get(String id) {
		// Lookup by a single id is not supported and always returns null; use searchByUser
		// instead.
		return null;
	}

	@Override
	public long insert(WorkingPreferenceObj t) {
		// Deletes all of this user's existing rows before inserting, so inserting one preference
		// leaves that user with just that one row.
		deleteByUser(t.userId);
		return insertOrReplace(t);
	}

	@Override
	public void insert(ArrayList<WorkingPreferenceObj> ts) {
		// remove working prefences by user 
		for(WorkingPreferenceObj t: ts){
			// All deletes run before any insert, so a batch holding several rows for the same user
			// keeps all of them. Repeated user ids just delete again before anything is written.
			deleteByUser(t.userId);
		}
		
		super.insert(ts);
	}

	@Override
	public int update(WorkingPreferenceObj t) {
		// update and delete(String) change nothing and return -1.
		return -1;
	}

	@Override
	public int delete(String userId) {
		return -1;
	}

	@Override
	public ContentValues getValues(WorkingPreferenceObj t) {
		ContentValues values = new ContentValues();
		values.put(columns.userId.name(), t.userId);
		values.put(columns.name.name(), t.name);
		values.put(columns.priority.name(), t.priority);
		values.put(columns.status.name(), t.status);
		// isWorking is stored as 1 or 0 to match the "1" or "0" argument in searchByUser.
		values.put(columns.isWorking.name(), t.isWorking?1:0);
		return values;
	}

	@Override
	public WorkingPreferenceObj parser(Cursor cursor) {
		WorkingPreferenceObj wp = new WorkingPreferenceObj();
		wp.userId = cursor.getString(cursor.getColumnIndex(columns.userId.name()));
		wp.name = cursor.getString(cursor.getColumnIndex(columns.name.name()));
		wp.priority = cursor.getInt(cursor.getColumnIndex(columns.priority.name()));
		wp.status = cursor.getString(cursor.getColumnIndex(columns.status.name()));
		wp.isWorking = cursor.getInt(cursor.getColumnIndex(columns.isWorking.name()))==1;
		return wp;
	}
	
	public ArrayList<WorkingPreferenceObj> searchByUser(String userId, boolean isWorking){
		String where = String.format("%s=? AND %s=?", columns.userId.name(), columns.isWorking.name());
		String[] whereArgs = {userId, isWorking?"1":"0"};
		
		// Results are sorted by priority in ascending order and limited to one user and one
		// working or non-working kind.
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, columns.priority.name(), null);
		ArrayList<WorkingPreferenceObj> list = parseList(cursor);
		cursor.close();
		getHelper().closeReadableDatabase();
		return list;
	}	
	
	public void deleteByUser(String userId){
		delete(columns.userId.name(), userId);
	}
	
}

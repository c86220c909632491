/*
 * Maps ChatObj records to rows of table_chats and back, and runs the queries the chat list needs.
 * getColumns defines the schema, getValues and parser convert in each direction, and the query
 * methods filter by company and by the abcde flag, so a chat is soft-deleted by setting abcde to 1
 * rather than by removing its row. Several methods take the company from CompanyObj.load instead
 * of from the chat. Each query closes its cursor and then the helper's readable database before
 * returning.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.galdaro.nmcorekit.libs.db.NMDatabaseException;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.CompanyObj;

import java.util.ArrayList;
import java.util.Date;

public class ChatDAO extends MxTDAO<ChatObj> {

	public static final String TABLE_NAME = "table_chats";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<NMColumn> getColumns() {
		ArrayList<NMColumn> cols = new ArrayList<>();
		// chatId is the non-null primary key; the two dates, abcde and synced are INTEGER columns,
		// and the rest use the builder's default type.
		cols.add(new NMColumn.Builder(columns.chatId.name()).setPrimary(true).setNotNull(true).build());
		cols.add(new NMColumn.Builder(columns.initiatedUserId.name()).build());
		cols.add(new NMColumn.Builder(columns.chatUsers.name()).build());
		cols.add(new NMColumn.Builder(columns.chatCreatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
		cols.add(new NMColumn.Builder(columns.chatLastUpdatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
		cols.add(new NMColumn.Builder(columns.companyId.name()).build());
		cols.add(new NMColumn.Builder(columns.abcde.name()).setDataType(NMColumn.DataType.INTEGER).build());
		cols.add(new NMColumn.Builder(columns.synced.name()).setDataType(NMColumn.DataType.INTEGER).build());
		return cols;
	}

	@Override
	public ArrayList<ChatObj> getAll() {
		// The default order puts the most recently updated chat first.
		return getAll(columns.chatLastUpdatedDate.name() + " DESC");
	}

	@Override
	public ArrayList<ChatObj> getAll(String orderBy) {
		// Limits the list to the company currently loaded by CompanyObj.load.
		CompanyObj company = CompanyObj.load();
		return getAll(company.companyId,orderBy);
	}

	@Override
	public ChatObj get(String id) {
		return get(columns.chatId.name(), id);
	}

	@Override
	public long insert(ChatObj chat) {
		long rowID = 0;
		try {
			rowID = insertOrAbort(chat);
		} catch (NMDatabaseException e) {
			// Row already exists: update it, keeping its stored deleted flag
			ContentValues values = getValues(chat);
			values.remove(columns.abcde.name());
			rowID = update(values, columns.chatId.name(), chat.id);
		}
		return rowID;
	}

	@Override
	public int update(ChatObj chat) {
		return update(chat, columns.chatId.name(), chat.id);
	}

	@Override
	public int delete(String id) {
		return delete(columns.chatId.name(), id);
	}


	@Override
	public ContentValues getValues(ChatObj chat) {
		ContentValues values = new ContentValues();
		values.put(columns.chatId.name(), chat.id);
		values.put(columns.initiatedUserId.name(), chat.initiatedUserId);
		values.put(columns.chatUsers.name(), listToString(chat.chatUsers));
		// companyId comes from the currently loaded company, not from the chat, so every saved
		// chat is tagged with the active company.
		values.put(columns.companyId.name(), CompanyObj.load().companyId);
		// The flag is written as the text 1 or 0; the INTEGER column affinity stores it as a
		// number, which parser reads back with getInt.
		values.put(columns.abcde.name(), chat.deleted ? "1" : "0");
		// A null date is left out of the values, so an update keeps the date already stored.
		if (chat.getCreated() != null)
			values.put(columns.chatCreatedDate.name(), chat.getCreated().getTime());
		if (chat.getLastUpdated() != null)
			values.put(columns.chatLastUpdatedDate.name(), chat.getLastUpdated().getTime());
		values.put(columns.synced.name(), chat.synced);
		return values;
	}

	@Override
	public ChatObj parser(Cursor cursor) {
		ChatObj chatObj = new ChatObj();
		chatObj.id = cursor.getString(cursor.getColumnIndex(columns.chatId.name()));
		// Dates are rebuilt from the epoch milliseconds that getValues writes; companyId and
		// synced are not read back into the object.
		chatObj.created = new Date(cursor.getLong(cursor.getColumnIndex(columns.chatCreatedDate.name())));
		chatObj.initiatedUserId = cursor.getString(cursor.getColumnIndex(columns.initiatedUserId.name()));
		chatObj.lastUpdated = new Date(cursor.getLong(cursor.getColumnIndex(columns.chatLastUpdatedDate.name())));
		chatObj.deleted = cursor.getInt(cursor.getColumnIndex(columns.abcde.name())) == 1;

		String chatUsers = cursor.getString(cursor.getColumnIndex(columns.chatUsers.name()));
		chatObj.chatUsers = stringToList(chatUsers);

		return chatObj;
	}

	public ArrayList<String> getDeletedChat() {
		// String.format uses the enum's toString, which is its name, so the selection reads
		// abcde=? and matches rows flagged 1.
		String selection = String.format("%s=?",columns.abcde);
		String[] args = new String[]{"1"};
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, null, null);

		ArrayList<String> deletedIds = new ArrayList<>();
		while(cursor.moveToNext()){
			deletedIds.add(cursor.getString(cursor.getColumnIndex(columns.chatId.name())));
		}
		cursor.close();
		getHelper().closeReadableDatabase();
		return deletedIds;
	}

	public void updateDeletedChat(ArrayList<String> ids) {
		ContentValues values = new ContentValues();
		values.put(columns.abcde.name(),"1");
		// Builds a chatId IN (...) selection, taking the clause body from getSelection and the
		// bound values from getSelectionArgs, and marks those rows deleted instead of removing
		// them.
		String selection = String.format("%s IN (%s)",columns.chatId, getSelection(ids));
		String[] selectionArgs = getSelectionArgs(ids);
		update(values, selection, selectionArgs);
	}

	public long getLastUpdated(String companyId) {
		long savedDate = 0;
		// Only unsynced rows (synced=0) of the given company count, newest first with limit 1;
		// when none match, the method returns 0.
		String selection = String.format("%s=? AND %s=?",columns.companyId,columns.synced);
		String[] args = new String[]{companyId,"0"};
		String orderby = columns.chatLastUpdatedDate.name() + " DESC ";
		String limit = "1";
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, orderby, limit);
		if (cursor.moveToFirst()){
			savedDate = cursor.getLong(cursor.getColumnIndex(columns.chatLastUpdatedDate.name()));
		}
		cursor.close();
		getHelper().closeReadableDatabase();

		return savedDate;
	}

	public long getFirstUpdated(String companyId) {
		long savedDate = 0;
		String selection = String.format("%s=? AND %s=?",columns.companyId,columns.synced);
		String[] args = new String[]{companyId,"0"};
		// Same filter as getLastUpdated but in ascending order, so it gives the oldest
		// last-updated time, or 0 when nothing matches.
		String orderby = columns.chatLastUpdatedDate.name() + " ASC ";
		String limit = "1";
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, orderby, limit);
		if (cursor.moveToFirst()){
			savedDate = cursor.getLong(cursor.getColumnIndex(columns.chatLastUpdatedDate.name()));
		}
		cursor.close();
		getHelper().closeReadableDatabase();

		return savedDate;
	}

	public ArrayList<ChatObj> getAll(String companyId,String orderBy){
		// Requiring abcde=0 leaves soft-deleted chats out of the list.
		String selection = String.format("%s=? AND %s=?", columns.companyId, columns.abcde);
		String[] args = new String[]{companyId,"0"};

		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, orderBy, null);
		ArrayList<ChatObj> list = parseList(cursor);
		cursor.close();
		getHelper().closeReadableDatabase();

		return list;
	}

	public ArrayList<ChatObj> getAll(int offset,int limit, String companyId, String orderBy) {
		String selection = String.format("%s=? AND %s=?", columns.companyId, columns.abcde);
		String[] args = new String[]{companyId,"0"};

		// SQLite reads LIMIT a, b as offset a then count b, so offset 20 and limit 10 give "20 ,
		// 10", rows 21 to 30 in orderBy order.
		String limitString = offset + " , " + limit;
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, orderBy, limitString);
		ArrayList<ChatObj> list = parseList(cursor);
		cursor.close();
		getHelper().closeReadableDatabase();

		return list;
	}

	public ArrayList<ChatObj> loadOlder(String companyId, long lastUpdated) {
		// Strict less-than with newest first: lastUpdated 1000 returns chats updated at 999 and
		// earlier but not at 1000, so passing the oldest shown chat's time pages backwards without
		// repeating it.
		String selection = String.format("%s=? AND %s=? AND %s<?", columns.companyId, columns.abcde, columns.chatLastUpdatedDate);
		String[] args = new String[]{companyId,"0",String.valueOf(lastUpdated)};
		String orderBy = columns.chatLastUpdatedDate.name() + " DESC";
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, orderBy, null);
		ArrayList<ChatObj> list = parseList(cursor);
		cursor.close();
		getHelper().closeReadableDatabase();

		return list;
	}

	public ArrayList<ChatObj> loadOlder(long lastUpdated) {
		CompanyObj company = CompanyObj.load();
		return loadOlder(company.companyId,lastUpdated);
	}

	public int getTotal(String companyId) {
		String selection = String.format("%s=? AND %s=?", columns.companyId, columns.abcde);
		String[] args = new String[]{companyId,"0"};
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, args, null, null, null, null);
		// The total is the size of a cursor over all matching rows, not the result of a COUNT
		// query.
		int total = cursor.getCount();
		cursor.close();
		getHelper().closeReadableDatabase();
		return total;
	}


	// Constant names are used as the table's column names; abcde holds the deleted flag
	public enum columns {
		chatId,
		companyId,
		initiatedUserId,
		chatUsers,
		chatCreatedDate,
		chatLastUpdatedDate,
		abcde,
		synced,
	}
}

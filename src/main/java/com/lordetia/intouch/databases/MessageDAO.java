/*
 * Maps MessageObj instances to rows of table_messages and back, and adds message queries by chat,
 * by company and by page. getValues turns an object into column values for the inherited insert
 * and update helpers, and parser rebuilds an object from one cursor row, also fetching its
 * attachment through MediaDAO. getAll, getNewMessage and getAllForSearch keep only messages whose
 * chat has a table_chats row with the company id and abcde equal to "0". Each query method closes
 * its cursor first and then calls closeReadableDatabase before returning.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MessageObj;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementation interfaces of MessageDAO
 */
public class MessageDAO extends MxTDAO<MessageObj> {

	/*
	 * Database definition
	 */
	public enum columns {
		/**
		 * Constant names double as the SQL column names through name(), so renaming a constant
		 * renames the column.
		 */
		messageId, 
		chatId, 
		message, 
		attachmentId, 
		messageCreatedDate, 
		messageLastUpdatedDate, 
		messageDeliveryStatus, 
		sender, 
		messageReadStatus, 
	}

	public static final String TABLE_NAME = "table_messages";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> columnList = new ArrayList<NMColumn>();
        // messageId is the only column marked primary and the only one declared NOT NULL; both
        // date columns are INTEGER because getValues stores them as epoch milliseconds.
        columnList.add(new NMColumn.Builder(columns.messageId.name()).setPrimary(true).setNotNull(true).build());
        columnList.add(new NMColumn.Builder(columns.chatId.name()).build());
        columnList.add(new NMColumn.Builder(columns.message.name()).build());
        columnList.add(new NMColumn.Builder(columns.attachmentId.name()).build());
        columnList.add(new NMColumn.Builder(columns.messageCreatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columnList.add(new NMColumn.Builder(columns.messageLastUpdatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columnList.add(new NMColumn.Builder(columns.messageDeliveryStatus.name()).build());
        columnList.add(new NMColumn.Builder(columns.messageReadStatus.name()).build());
        columnList.add(new NMColumn.Builder(columns.sender.name()).build());
        return columnList;
    }

    @Override
    public ArrayList<MessageObj> getAll(String orderBy) {
        // The subquery picks chat ids of the current company from CompanyObj.load() whose abcde
        // column is "0"; the two selection args fill the placeholders in that order.
        String select = String.format("%s IN (SELECT %s FROM %s WHERE %s=? AND %s =?)", columns.chatId,
                ChatDAO.columns.chatId, "table_chats", ChatDAO.columns.companyId, ChatDAO.columns.abcde);
        String[] selectionArgs = new String[] { CompanyObj.load().companyId, "0" };
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, select, selectionArgs, null, null, null, null);
        ArrayList<MessageObj> result = parseList(cursor);
        cursor.close();
        // The cursor is closed before the database so the list is fully read while the connection
        // is still open.
        getHelper().closeReadableDatabase();
        return result;
    }

    @Override
    public MessageObj get(String id) {
        return get(columns.messageId.name(), id);
    }

    @Override
    public long insert(MessageObj object) {
        return insertOrReplace(object);
    }

    @Override
    public int update(MessageObj object) {
        // Rows are matched on messageId alone, so the object's messageId must be set.
        return update(object, columns.messageId.name(), object.messageId);
    }

    @Override
    public int delete(String id) {
        return delete(columns.messageId.name(), id);
    }
	
	@Override
	public ContentValues getValues(MessageObj messageObj) {
		ContentValues values = new ContentValues();
		values.put(columns.messageId.name(), messageObj.messageId);
		values.put(columns.chatId.name(), messageObj.chatId);
		values.put(columns.message.name(), messageObj.message);
		values.put(columns.messageDeliveryStatus.name(), messageObj.messageDeliveryStatus);
		values.put(columns.sender.name(), messageObj.sender);
		values.put(columns.attachmentId.name(), messageObj.attachmentId);
		// Read status is stored as its enum name; parser converts it back with ReadStatus.valueOf,
		// so both sides must use the same names.
		values.put(columns.messageReadStatus.name(), messageObj.getReadStatus().name());
		// Dates are written only when present, as epoch milliseconds from getTime(); a null date
		// leaves that column out of the values.
		if (messageObj.getCreated() != null) {
			values.put(columns.messageCreatedDate.name(), messageObj.getCreated().getTime());
		}
		if (messageObj.getLastUpdated() != null) {
			values.put(columns.messageLastUpdatedDate.name(), messageObj.getLastUpdated().getTime());
		}
		return values;
	}

	@Override
	public MessageObj parser(Cursor cursor) {
		MessageObj msg = new MessageObj();
		msg.messageId = cursor.getString(cursor.getColumnIndex(columns.messageId.name()));
		msg.chatId = cursor.getString(cursor.getColumnIndex(columns.chatId.name()));
		msg.message = cursor.getString(cursor.getColumnIndex(columns.message.name()));
		// Stored epoch milliseconds are turned back into Date objects.
		msg.created = new Date(cursor.getLong(cursor.getColumnIndex(columns.messageCreatedDate.name())));
		msg.lastUpdated = new Date(cursor.getLong(cursor.getColumnIndex(columns.messageLastUpdatedDate.name())));
		msg.messageDeliveryStatus = cursor.getString(cursor.getColumnIndex(columns.messageDeliveryStatus.name()));
		// valueOf throws on a value that is not a ReadStatus constant name, so each row's status
		// must have been written as one.
		msg.readStatus = ReadStatus.valueOf(cursor.getString(cursor.getColumnIndex(columns.messageReadStatus.name())));
		msg.attachmentId = cursor.getString(cursor.getColumnIndex(columns.attachmentId.name()));
		msg.sender = cursor.getString(cursor.getColumnIndex(columns.sender.name()));
		// One extra MediaDAO lookup runs for every parsed row, using the attachment id just read.
		msg.attachment = new MediaDAO().get(msg.attachmentId);

		return msg;
	}
	
	public int getNewMessage(String companyId) {
		// Counts unread messages not sent by the logged-in user in the company's chats whose abcde
		// is "0"; the four args fill the placeholders as read status, current user id, company id,
		// "0".
		String selection = String.format("%s=? AND %s!=? AND %s IN (SELECT %s FROM %s WHERE %s=? AND %s=?)",
				columns.messageReadStatus, columns.sender, columns.chatId, ChatDAO.columns.chatId, "table_chats", ChatDAO.columns.companyId, ChatDAO.columns.abcde);
		String[] selectionArgs = new String[] { ReadStatus.UNREAD.name(), AuthObj.load().userId, companyId, "0" };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, null, null);
		// Only the row count is used; the rows themselves are never parsed.
		int value = cursor.getCount();
		cursor.close();
		
		getHelper().closeReadableDatabase();
		return value;
	}

	/**
	 * This function help to get last message of a chat
	 * @param chatId: chat id
	 * @return message object
	 */
	public MessageObj getLastMessage(String chatId) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		// Sorting by last-updated time descending with limit "1" leaves only the most recently
		// updated message; a chat with no messages yields null.
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageLastUpdatedDate.name() + " DESC", "1");
		MessageObj value = null;
		if (cursor.moveToNext()) {
			value = parser(cursor);
		}
		
		cursor.close();
		getHelper().closeReadableDatabase();
		
		return value;
	}
	
	public long getLastUpdated(String companyId) {
        // Unlike getAll, this subquery filters chats by company id only, not by abcde.
        String select = String.format("%s IN (SELECT %s FROM %s WHERE %s=?)", columns.chatId, ChatDAO.columns.chatId,
                "table_chats", ChatDAO.columns.companyId);
        String[] selectionArgs = new String[] { companyId };
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, select, selectionArgs, null, null,
        		columns.messageLastUpdatedDate.name() + " DESC ",
        		 "1");
        // Stays 0 when the company has no messages, so callers get 0 instead of an error.
        long lastUpdated = 0;
        if (cursor.moveToFirst()) {
        	lastUpdated = cursor.getLong(cursor.getColumnIndex(columns.messageLastUpdatedDate.name()));
        }
        
        cursor.close();
        getHelper().closeReadableDatabase();
        return lastUpdated;
	}
	
	public long getLastUpdatedByChat(String chatId) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageLastUpdatedDate + " DESC",
				"1");
		// Same as getLastUpdated but for one chat; 0 when the chat is empty.
		long lastUpdated = 0;
		if (cursor.moveToFirst()) {
			lastUpdated = cursor.getLong(cursor.getColumnIndex(columns.messageLastUpdatedDate.name()));
		}
		
		cursor.close();
		getHelper().closeReadableDatabase();
		return lastUpdated;
	}
	
	public long getFirstUpdatedByChat(String chatId) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		// Ascending order with limit 1 gives the earliest last-updated time in the chat, or 0 if
		// it has none.
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageLastUpdatedDate + " ASC",
				"1");
		
		long lastUpdated = 0;
		if (cursor.moveToFirst()) {
			lastUpdated = cursor.getLong(cursor.getColumnIndex(columns.messageLastUpdatedDate.name()));
		}
		
		cursor.close();
		getHelper().closeReadableDatabase();
		
		return lastUpdated;
	}

	public ArrayList<MessageObj> searchByChat(String chatId) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageCreatedDate.name() + " DESC", null);
		ArrayList<MessageObj> result = parseList(cursor);
		cursor.close();
		
		getHelper().closeReadableDatabase();
		
		return result;
	}
	
	public ArrayList<MessageObj> loadOlder(String chatId, long lastUpdated) {
		// Strictly older: with lastUpdated 1000, a message stamped 1000 is excluded and one at 999
		// is included; results run newest first with no limit.
		String selection = String.format("%s=? AND %s<?", columns.chatId, columns.messageLastUpdatedDate);
		String[] selectionArgs = new String[] { chatId, String.valueOf(lastUpdated) };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageLastUpdatedDate.name() + " DESC",
						null);
		
		ArrayList<MessageObj> result = parseList(cursor);
		cursor.close();
		
		getHelper().closeReadableDatabase();
		return result;
	}
	
	/**
	 * This function uses to get all messages for search
	 */
	public ArrayList<MessageObj> getAllForSearch() {
		// Messages with empty text are excluded and the rest are sorted by message text; the args
		// fill the placeholders as empty string, company id, "0".
		String select = String.format("%s!=? AND %s IN (SELECT %s FROM %s WHERE %s=? AND %s =?)", columns.message,
                columns.chatId, ChatDAO.columns.chatId, "table_chats", ChatDAO.columns.companyId, ChatDAO.columns.abcde);
        String[] selectionArgs = new String[] { "", CompanyObj.load().companyId, "0" };
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, select, selectionArgs, null, null, columns.message.name(), null);
        ArrayList<MessageObj> result = parseList(cursor);
        cursor.close();
        
        getHelper().closeReadableDatabase();
        return result;
	}
	
	/**
	 * Remove all messages by chat
	 */
	public int deleteByChat(String chatId) {
		// Deletes every message whose chatId matches, through the inherited column-and-value
		// delete.
		return delete(columns.chatId.name(), chatId);
	}
	
	public int getTotalCount(String chatId) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageCreatedDate.name(), null);
		// Number of messages in the chat; the ORDER BY does not affect the count.
		int value = cursor.getCount();
		cursor.close();
		
		getHelper().closeReadableDatabase();
		return value;
	}
	
	public ArrayList<MessageObj> loadByChat(String chatId, int current, int limit) {
		String selection = String.format("%s=?", columns.chatId);
		String[] selectionArgs = new String[] { chatId };
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs,
				null, null, columns.messageCreatedDate.name() + " DESC", current + "," + limit);
		ArrayList<MessageObj> result = parseList(cursor);
		cursor.close();
		
		getHelper().closeReadableDatabase();
		return result;
	}
}

/*
 * Stores which participants belong to which discussion in table_participant, one row per
 * discussion and participant pair. getValues and parser convert between ParticipantObj and rows,
 * keeping the join date as epoch milliseconds and receiveEmails as 1 or 0. Lookups, updates and
 * deletes go by discussion id, by the id pair, or by a list of discussion ids; the single-id get
 * and delete overrides do not touch the table.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.ParticipantObj;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementation interfaces of ParticipantDAO
 */
public class ParticipantDAO extends MxTDAO<ParticipantObj> {

	/*
	 * Database definition
	 */
	public enum columns {
		discussionId, participantId, joinedDate, receiveEmails,
	}

	public static final String TABLE_NAME = "table_participant";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> columnList = new ArrayList<NMColumn>();
        // Both participantId and discussionId are marked primary, so the pair, not either id
        // alone, identifies a row.
        columnList.add(new NMColumn.Builder(columns.participantId.name()).setPrimary(true).build());
        columnList.add(new NMColumn.Builder(columns.discussionId.name()).setPrimary(true).build());
        columnList.add(new NMColumn.Builder(columns.joinedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columnList.add(new NMColumn.Builder(columns.receiveEmails.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return columnList;
    }

    @Override
    public ParticipantObj get(String id) {
        return null;
    }

    @Override
    public long insert(ParticipantObj object) {
        return insertOrReplace(object);
    }

    @Override
    public int update(ParticipantObj object) {
        // Rows are matched on the full pair, so both ids of the object must be set.
        String selection = String.format("%s=? AND %s=?", columns.discussionId, columns.participantId);
        String[] ags = new String[] { object.discussionId, object.participantId };
        return update(object, selection, ags);
    }

    @Override
    public int delete(String id) {
        return -1;
    }

    @Override
	public ContentValues getValues(ParticipantObj participantObj) {
		ContentValues maps = new ContentValues();
		maps.put(columns.discussionId.name(), participantObj.discussionId);
		maps.put(columns.participantId.name(), participantObj.participantId);
		// joinedDate is written only when the join date is set.
		if (participantObj.getJoinDate() != null) {
			maps.put(columns.joinedDate.name(), participantObj.getJoinDate().getTime());
		}
		// null and false both store 0; only true stores 1.
		maps.put(columns.receiveEmails.name(), participantObj.receiveEmails != null && participantObj.receiveEmails ? 1 : 0);
		return maps;
	}

	@Override
	public ParticipantObj parser(Cursor cursor) {
		ParticipantObj participantObj = new ParticipantObj();
		participantObj.discussionId = cursor.getString(cursor.getColumnIndex(columns.discussionId.name()));
		participantObj.participantId = cursor.getString(cursor.getColumnIndex(columns.participantId.name()));
		// Any stored value other than 1 reads back as false.
		participantObj.receiveEmails = cursor.getInt(cursor.getColumnIndex(columns.receiveEmails.name())) == 1;
		participantObj.joined = new Date(cursor.getLong(cursor.getColumnIndex(columns.joinedDate.name())));
		return participantObj;
	}

	public ArrayList<ParticipantObj> searchByDiscussion(String discussionId) {
		String selection = String.format("%s=?", columns.discussionId);
		String[] selectionArgs = new String[] { discussionId };
		// Participants of one discussion, most recently joined first.
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selectionArgs, null, null,
		        columns.joinedDate.name() + " DESC", null);
		ArrayList<ParticipantObj> result = parseList(cursor);
		cursor.close();
		
		getHelper().closeReadableDatabase();
		
		return result;
	}
	
	@Override
	public int delete(String discussionId, String participantId) {
		String selection = String.format("%s=? AND %s=?", columns.discussionId, columns.participantId);
		String[] selectionArgs = new String[] { discussionId, participantId };
		return delete(selection, selectionArgs);
	}

	public int clearDiscussion(String discussionId) {
		// Removes every participant row of the given discussion.
		String selection = String.format("%s=?", columns.discussionId);
		String[] selectionArgs = new String[] { discussionId };
		return delete(selection, selectionArgs);
	}

	public int clearDiscussion(ArrayList<String> discussionIds) {
		// getSelection and getSelectionArgs from the base class supply the IN list and its
		// arguments for all given discussion ids, so one statement clears them all.
		String selection = String.format("%s IN (%s)", columns.discussionId, getSelection(discussionIds));
		String[] selectionArgs = getSelectionArgs(discussionIds);
		return delete(selection, selectionArgs);
	}
}

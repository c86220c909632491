/*
 * Stores discussion objects in a SQLite table through the MxTDAO base and rebuilds them, keyed by
 * discussion id and filed under the currently loaded company. Writes go through getValues. Both
 * insert paths rewrite the discussion's participant rows through ParticipantDAO, clearing and then
 * inserting, before they store the discussion row. Reads go through parser, which also pulls the
 * start user, participants, requesteds and latest comment from their own DAOs, so each parsed row
 * costs several more queries. Most queries keep only one company's rows whose deleted flag is 0,
 * and every helper except getAllCursor closes its cursor and the readable database before
 * returning.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.ParticipantObj;

import java.util.ArrayList;
import java.util.Date;

public class DiscussionDAO extends MxTDAO<DiscussionObj> {
    public static final String TABLE_NAME = "table_discussions";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        // Each column is named by its enum constant, so this list and the enum must stay in step.
        // discussionId is the not-null primary key, and the time columns are INTEGER, holding the
        // epoch milliseconds that getValues writes.
        ArrayList<NMColumn> colums = new ArrayList<NMColumn>();
        colums.add(new NMColumn.Builder(columns.discussionId.name()).setPrimary(true).setNotNull(true).build());
        colums.add(new NMColumn.Builder(columns.discussionTitle.name()).build());
        colums.add(new NMColumn.Builder(columns.initiatedUserId.name()).build());
        colums.add(new NMColumn.Builder(columns.discussionLastUpdatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.discussionCreatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.discussionStatus.name()).build());
        colums.add(new NMColumn.Builder(columns.description.name()).build());
        colums.add(new NMColumn.Builder(columns.mediaid.name()).build());
        colums.add(new NMColumn.Builder(columns.inappropriateFlagParticipant.name()).build());
        colums.add(new NMColumn.Builder(columns.inappropriateFlagCreatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.deleted.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.discussionReadStatus.name()).build());
        colums.add(new NMColumn.Builder(columns.companyId.name()).build());
        colums.add(new NMColumn.Builder(columns.synced.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.lastCommentId.name()).build());
        colums.add(new NMColumn.Builder(columns.lastCommentTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.exposureCount.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return colums;
    }

    @Override
    public ArrayList<DiscussionObj> getAll() {
        // Shows the current company's non-deleted discussions, most recently commented first. A
        // row with no lastCommentTime holds NULL, which SQLite sorts lowest, so it comes last.
        return getAll(CompanyObj.load().companyId, columns.lastCommentTime.name() + " DESC");
    }

    @Override
    public DiscussionObj get(final String id) {
        return get(columns.discussionId.name(), id);
    }

    @Override
    public long insert(DiscussionObj object) {
        // Participants must be non-null. Each one is stamped with this discussion's id so that its
        // row links back even if it arrived without one.
        for (ParticipantObj par : object.participants) {
            par.discussionId = object.discussionId;
        }
        // Clearing before inserting drops participants the new list no longer contains; without
        // it, removed members would stay attached to the discussion.
        new ParticipantDAO().clearDiscussion(object.discussionId);
        new ParticipantDAO().insert(object.participants);
        return insertOrReplace(object);
    }

    @Override
    public void insert(ArrayList<DiscussionObj> list) {
        // Gathers every discussion id and all participants so one clear and one insert cover the
        // whole batch, instead of one pair of calls per discussion.
        ArrayList<ParticipantObj> participantObjs = new ArrayList<ParticipantObj>();
        ArrayList<String> ids = new ArrayList<String>();
        for (DiscussionObj discussionObj : list) {
            ids.add(discussionObj.discussionId);
            for (ParticipantObj part : discussionObj.participants) {
                part.discussionId = discussionObj.discussionId;
                participantObjs.add(part);
            }
        }
        new ParticipantDAO().clearDiscussion(ids);
        new ParticipantDAO().insert(participantObjs);
        super.insert(list);
    }

    @Override
    public int update(DiscussionObj object) {
        return update(object, columns.discussionId.name(), object.discussionId);
    }

    @Override
    public int delete(String id) {
        return delete(columns.discussionId.name(), id);
    }

    @Override
    public ContentValues getValues(DiscussionObj discussionObj) {
        ContentValues values = new ContentValues();
        values.put(columns.discussionId.name(), discussionObj.discussionId);
        // The company id comes from CompanyObj.load() and not from discussionObj, so the row is
        // filed under whichever company is loaded at write time.
        values.put(columns.companyId.name(), CompanyObj.load().companyId);
        // Title and description are trimmed, so both must be non-null, and surrounding whitespace
        // never reaches the table.
        values.put(columns.discussionTitle.name(), discussionObj.discussionTitle.trim());
        values.put(columns.initiatedUserId.name(), discussionObj.initiatedUserId);
        // A null date leaves its column out of the values entirely instead of writing NULL; the
        // same holds for a null inappropriateFlag or lastComment below.
        if (discussionObj.getLastUpdated() != null)
            values.put(columns.discussionLastUpdatedTime.name(), discussionObj.getLastUpdated().getTime());
        values.put(columns.description.name(), discussionObj.description.trim());
        if (discussionObj.getCreated() != null)
            values.put(columns.discussionCreatedTime.name(), discussionObj.getCreated().getTime());
        values.put(columns.discussionStatus.name(), discussionObj.status);
        values.put(columns.mediaid.name(), discussionObj.mediaid);

        if (discussionObj.inappropriateFlag != null) {
            values.put(columns.inappropriateFlagParticipant.name(), discussionObj.inappropriateFlag.participantId);
            values.put(columns.inappropriateFlagCreatedDate.name(), discussionObj.inappropriateFlag.createdDate);
        }
        // A null or false deleted becomes "0" and only true becomes "1", which matches the "0" the
        // queries filter on and the == 1 test in parser.
        values.put(columns.deleted.name(), (discussionObj.deleted == null || !discussionObj.deleted) ? "0" : "1");
        values.put(columns.synced.name(), discussionObj.synced);
        // Stored as the enum constant's name so that parser can rebuild it with
        // ReadStatus.valueOf.
        values.put(columns.discussionReadStatus.name(), discussionObj.getReadStatus().name());
        if (discussionObj.getLastCommentTime() != null) {
            values.put(columns.lastCommentTime.name(), discussionObj.getLastCommentTime().getTime());
        }
        if (discussionObj.lastComment != null) {
            values.put(columns.lastCommentId.name(), discussionObj.lastComment.commentId);
        }
        // No value is put for exposureCount; only addExposureCount writes that column.
        return values;
    }

    /**
     * Raises the discussion's exposure count (users invited to it) by delta. The count is not sent
     * by the server, so a row replaced by a refresh starts again from 0.
     */
    public void addExposureCount(String discussionId, int delta) {
        // IFNULL treats a never-set count as 0, so a NULL count with delta 3 becomes 3 instead of
        // staying NULL. A negative delta lowers the count, and an unknown id matches no row and
        // changes nothing.
        String sql = String.format("UPDATE %s SET %s = IFNULL(%s, 0) + ? WHERE %s = ?",
                TABLE_NAME, columns.exposureCount, columns.exposureCount, columns.discussionId);
        getHelper().execSQL(sql, new Object[] {delta, discussionId});
    }

    @Override
    public DiscussionObj parser(Cursor cursor) {
        // Called by parseList for each row. Every index is looked up by name, so the cursor must
        // carry all of this table's columns.
        DiscussionObj object = new DiscussionObj();
        object.discussionId = cursor.getString(cursor.getColumnIndex(columns.discussionId.name()));
        object.initiatedUserId = cursor.getString(cursor.getColumnIndex(columns.initiatedUserId.name()));
        object.discussionTitle = cursor.getString(cursor.getColumnIndex(columns.discussionTitle.name()));
        object.mediaid = cursor.getString(cursor.getColumnIndex(columns.mediaid.name()));
        object.description = cursor.getString(cursor.getColumnIndex(columns.description.name()));

        // Writes into the inappropriateFlag that new DiscussionObj() holds, so that field must be
        // non-null after construction.
        object.inappropriateFlag.participantId = cursor.getString(cursor.getColumnIndex(columns.inappropriateFlagParticipant.name()));
        object.inappropriateFlag.createdDate = cursor.getLong(cursor.getColumnIndex(columns.inappropriateFlagCreatedDate.name()));
        object.lastUpdated = new Date(cursor.getLong(cursor.getColumnIndex(columns.discussionLastUpdatedTime.name())));
        object.created = new Date(cursor.getLong(cursor.getColumnIndex(columns.discussionCreatedTime.name())));
        object.status = cursor.getString(cursor.getColumnIndex(columns.discussionStatus.name()));
        // valueOf needs the exact constant name that getValues stores; any other text throws
        // IllegalArgumentException.
        object.readStatus = ReadStatus.valueOf(cursor.getString(cursor.getColumnIndex(columns.discussionReadStatus.name())));
        object.deleted = cursor.getInt(cursor.getColumnIndex(columns.deleted.name())) == 1;
        object.startUser = new UserDAO().get(object.initiatedUserId);
        object.participants = new ParticipantDAO().searchByDiscussion(object.discussionId);
        object.requesteds = new RequestedDAO().searchByDiscussion(object.discussionId);
        // lastCommentDate comes from this row, while the comment itself is fetched from CommentDAO
        // by discussion id rather than by the stored lastCommentId.
        object.lastCommentDate = new Date(cursor.getLong(cursor.getColumnIndex(columns.lastCommentTime.name())));
        object.lastComment = new CommentDAO().getLastComment(object.discussionId);
        return object;
    }

    public int getNewDiscussion(String companyId) {
        // Counts discussions in companyId that are unread, not deleted and not started by the
        // logged-in user, so the user's own new discussions never count.
        String selection = String.format("%s=? AND %s!=? AND %s=? AND %s=?",
                columns.discussionReadStatus,
                columns.initiatedUserId,
                columns.companyId,
                columns.deleted);
        String[] selectionArg = new String[]{ReadStatus.UNREAD.name(), AuthObj.load().userId, companyId, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                null,
                null
        );
        int count = cursor.getCount();
        cursor.close();
        getHelper().closeReadableDatabase();
        return count;
    }

    /**
     * Returns the newest discussionLastUpdatedTime among the company's rows whose synced is 0, or
     * 0 when none match. Deleted rows are included, because only synced is filtered. With times
     * 100, 250 and 180 it returns 250.
     */
    public long getLastUpdated(String cid) {
        long value = 0;
        String selection = String.format("%s=? AND %s=?", columns.companyId, columns.synced);
        String[] selectionArg = new String[]{cid, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                columns.discussionLastUpdatedTime.name() + " DESC ",
                "1"
        );
        if (cursor.moveToFirst()) {
            value = cursor.getLong(cursor.getColumnIndex(columns.discussionLastUpdatedTime.name()));
        }
        cursor.close();
        getHelper().closeReadableDatabase();
        return value;
    }

    /**
     * Uses the same filter as getLastUpdated but in ascending order, so those same rows 100, 250
     * and 180 give 100; 0 still means no row matched.
     */
    public long getFirstUpdated(String cid) {
        long value = 0;
        String selection = String.format("%s=? AND %s=?", columns.companyId, columns.synced);
        String[] selectionArg = new String[]{cid, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                columns.discussionLastUpdatedTime.name() + " ASC ",
                "1"
        );
        if (cursor.moveToFirst()) {
            value = cursor.getLong(cursor.getColumnIndex(columns.discussionLastUpdatedTime.name()));
        }
        cursor.close();
        getHelper().closeReadableDatabase();
        return value;
    }

    /**
     * orderBy is passed as the ORDER BY clause exactly as given, so it must be valid SQL for this
     * table; null leaves the order unspecified.
     */
    public ArrayList<DiscussionObj> getAll(String cid, String orderBy) {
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
        ArrayList<DiscussionObj> discussionObjs = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();
        return discussionObjs;
    }

    /**
     * Pages through the current company's non-deleted discussions. The limit text "offset,count"
     * is SQLite's LIMIT offset,count form, so offset 20 and count 10 return the 21st to 30th rows
     * in orderBy order.
     */
    public ArrayList<DiscussionObj> getAll(int offset, int count, String orderBy) {
        String selection = String.format("%s=? AND %s=?", columns.companyId, columns.deleted);
        String[] selectionArg = new String[]{CompanyObj.load().companyId, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                orderBy,
                offset + "," + count
        );
        ArrayList<DiscussionObj> discussionObjs = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();
        return discussionObjs;
    }

    public int getTotalCount(String companyID) {
        String selection = String.format("%s=? AND %s=?", columns.companyId, columns.deleted);
        String[] selectionArg = new String[]{companyID, "0"};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                null,
                null);
        int count = cursor.getCount();
        cursor.close();
        getHelper().closeReadableDatabase();
        return count;
    }

    /**
     * Returns non-deleted discussions last updated strictly before time, newest first: with time
     * 1000, a row at 999 is included and a row at 1000 is not. The time is bound as text, but the
     * column's INTEGER affinity makes the comparison numeric. There is no limit, so every older
     * row is parsed.
     */
    public ArrayList<DiscussionObj> loadOlder(String companyId, long time) {
        String selection = String.format("%s=? AND %s=? AND %s<?", columns.companyId,
                columns.deleted,
                columns.discussionLastUpdatedTime);
        String[] selectionArg = new String[]{companyId, "0", String.valueOf(time)};
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                selection,
                selectionArg,
                null,
                null,
                columns.discussionLastUpdatedTime + " DESC",
                null
        );
        ArrayList<DiscussionObj> discussionObjs = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();
        return discussionObjs;
    }

    public ArrayList<DiscussionObj> loadOlder(long time) {
        return loadOlder(CompanyObj.load().companyId, time);
    }

    /**
     * Selects every row, with no company or deleted filter, and returns the open cursor, which the
     * caller must close. Unlike the other helpers, it leaves the readable database open.
     */
    public Cursor getAllCursor() {
        Cursor cursor = getHelper().rawSelect(
                true,
                getTableName(),
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        return cursor;
    }


    /**
     * Constant names are the literal column names, used through name() and, in the format strings,
     * through toString. Renaming one renames its column.
     */
    public enum columns {
        discussionTitle,
        discussionId,
        initiatedUserId,
        discussionLastUpdatedTime,
        discussionCreatedTime,
        discussionStatus,
        description,
        mediaid,
        inappropriateFlagCreatedDate,
        inappropriateFlagParticipant,
        deleted,
        discussionReadStatus,
        synced,
        companyId,
        lastCommentTime,
        lastCommentId,
        exposureCount
    }
}

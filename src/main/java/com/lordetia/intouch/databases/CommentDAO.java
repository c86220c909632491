/*
 * Maps comment records to and from rows of the comments table and runs the comment queries used by
 * the discussion screens. getColumns declares the schema, getValues flattens a CommentObj into
 * ContentValues, and parser rebuilds one from a cursor row, also loading its attachment and sender
 * through MediaDAO and UserDAO. The query methods all follow the same steps: build a WHERE clause
 * from the columns enum names, bind the arguments, run getHelper().rawSelect, read the cursor,
 * then close the cursor and the readable database before returning. Unread counts leave out
 * comments written by the user returned by AuthObj.load().
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CommentObj;

import java.util.ArrayList;
import java.util.Date;

/**
 * Comment data access object keyed on commentId; the single-row get, update and delete all match
 * on that column.
 */
public class CommentDAO extends MxTDAO<CommentObj> {

    /**
     * Each constant's name is used verbatim as the SQL column name, both through name() and
     * through String.format (an enum's default toString is its name), so renaming a constant
     * renames the column.
     */
    public enum columns {
        commentId,
        parentDiscussionId,
        commentUserId,
        commentText,
        attachmentId,
        commentLastUpdatedTime,
        commentCreatedTime,
        inappropriateFlagParticipant,
        inappropriateFlagCreatedDate,
        commentStatus,
        synced,
    }

    public static final String TABLE_NAME = "table_comments";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        // Columns without a data type use the builder's default, while the two timestamps, the
        // flag date and synced are INTEGER so that the numeric ordering and comparison in the
        // queries below work.
        ArrayList<NMColumn> columns = new ArrayList<NMColumn>();
        // commentId is the primary key, so a second row with the same id conflicts with the first
        // instead of sitting beside it.
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentId.name()).setPrimary(true).setNotNull(true).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.parentDiscussionId.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentUserId.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentText.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.attachmentId.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentLastUpdatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentCreatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.commentStatus.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.inappropriateFlagCreatedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.inappropriateFlagParticipant.name()).build());
        columns.add(new NMColumn.Builder(CommentDAO.columns.synced.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return columns;
    }

    @Override
    public CommentObj get(String commentId) {
        return get(columns.commentId.name(), commentId);
    }

    @Override
    public long insert(CommentObj comment) {
        // Inserts go through insertOrReplace, so saving a comment that already exists, for example
        // after a refresh, does not fail on the commentId key.
        return insertOrReplace(comment);
    }

    @Override
    public int update(CommentObj comment) {
        // Updates the row whose commentId equals the object's own commentId.
        return update(comment, columns.commentId.name(), comment.commentId);
    }

    @Override
    public int delete(String commentId) {
        return delete(columns.commentId.name(), commentId);
    }

    @Override
    public ContentValues getValues(CommentObj comment) {
        // Builds the values written by insert and update; the key names must match getColumns and
        // parser.
        ContentValues values = new ContentValues();
        values.put(columns.commentId.name(), comment.commentId);
        values.put(columns.parentDiscussionId.name(), comment.parentDiscussionId);
        values.put(columns.commentText.name(), comment.commentText);
        values.put(columns.commentUserId.name(), comment.commentUserId);
        values.put(columns.attachmentId.name(), comment.attachmentId);
        values.put(columns.synced.name(), comment.synced);
        // When a date is null its column is left out of the values rather than written, so the row
        // has no value from this object for that time.
        if (comment.getLastUpdated() != null)
            values.put(columns.commentLastUpdatedTime.name(), comment.getLastUpdated().getTime());
        if (comment.getCreated() != null)
            values.put(columns.commentCreatedTime.name(), comment.getCreated().getTime());
        // Both flag columns are written only when a flag object is present; with no flag, neither
        // key is in the values.
        if (comment.inappropriateFlag != null) {
            values.put(columns.inappropriateFlagParticipant.name(), comment.inappropriateFlag.participantId);
            values.put(columns.inappropriateFlagCreatedDate.name(), comment.inappropriateFlag.createdDate);
        }
        // The status is stored as its enum name text, which parser reads back with Enum.valueOf,
        // so the stored string must exactly match a ReadStatus constant.
        values.put(columns.commentStatus.name(), comment.getReadStatus().name());

        return values;
    }

    @Override
    public CommentObj parser(Cursor cursor) {
        // Reads one cursor row into a new CommentObj; the caller positions the cursor, and columns
        // are found by name, so their order in the table does not matter.
        CommentObj comment = new CommentObj();
        comment.commentId = cursor.getString(cursor.getColumnIndex(columns.commentId.name()));
        comment.parentDiscussionId = cursor.getString(cursor.getColumnIndex(columns.parentDiscussionId.name()));
        comment.commentUserId = cursor.getString(cursor.getColumnIndex(columns.commentUserId.name()));
        comment.commentText = cursor.getString(cursor.getColumnIndex(columns.commentText.name()));
        comment.attachmentId = cursor.getString(cursor.getColumnIndex(columns.attachmentId.name()));
        comment.inappropriateFlag.participantId = cursor.getString(cursor.getColumnIndex(columns.inappropriateFlagParticipant.name()));
        comment.inappropriateFlag.createdDate = cursor.getLong(cursor.getColumnIndex(columns.inappropriateFlagCreatedDate.name()));
        // Times are stored as epoch milliseconds and wrapped back into Date objects here.
        comment.created = new Date(cursor.getLong(cursor.getColumnIndex(columns.commentCreatedTime.name())));
        comment.lastUpdated = new Date(cursor.getLong(cursor.getColumnIndex(columns.commentLastUpdatedTime.name())));
        // Enum.valueOf throws if the text does not name a ReadStatus constant, so rows must have
        // been written by getValues.
        comment.readStatus = Enum.valueOf(ReadStatus.class, cursor.getString(cursor.getColumnIndex(columns.commentStatus.name())));
        // Every parsed row runs two further lookups, one for the attachment and one for the
        // sender, so parsing a list of n comments runs 2n extra queries.
        comment.attachment = new MediaDAO().get(comment.attachmentId);
        comment.sender = new UserDAO().get(comment.commentUserId);

        return comment;
    }

    /*
    get the number of unread comments exclude by those which added by current user
    */
    public int getNewComment(String companyId) {
        // Produces a clause like commentStatus=? AND commentUserId!=? AND parentDiscussionId IN
        // (SELECT discussionId FROM table_discussions WHERE companyId=? AND deleted=?), limiting
        // the count to discussions of one company.
        String where = String.format("%s=? AND %s!=? AND %s IN (SELECT %s FROM %s WHERE %s=? AND %s=?)",
                CommentDAO.columns.commentStatus, CommentDAO.columns.commentUserId, CommentDAO.columns.parentDiscussionId,
                DiscussionDAO.columns.discussionId, "table_discussions", DiscussionDAO.columns.companyId, DiscussionDAO.columns.deleted);
        // The arguments follow the placeholder order: unread status name, current user id to
        // exclude, company id, and "0" for the deleted column of the discussions table.
        String[] wheres = new String[]{ReadStatus.UNREAD.name(), AuthObj.load().userId, companyId, "0"};
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, null, null);
        // The count is the number of rows the cursor returns; no row is parsed.
        int count = cursor.getCount();
        cursor.close();
        // The readable database is closed after the cursor, as in every query method here.
        getHelper().closeReadableDatabase();

        return count;
    }

    public CommentObj getLastComment(String discussionId) {
        CommentObj comment = null;
        // Matches every comment of the discussion, whatever its sync state.
        String where = String.format("%s=?", CommentDAO.columns.parentDiscussionId);
        String[] wheres = new String[]{discussionId};
        String orderBy = CommentDAO.columns.commentLastUpdatedTime.name() + " DESC";
        // Sorting by last-update time descending with a limit of "1" leaves only the most recently
        // updated comment; if the discussion has none, null is returned.
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, orderBy, "1");
        if (cursor.moveToNext())
            comment = parser(cursor);

        cursor.close();
        getHelper().closeReadableDatabase();

        return comment;
    }

    public long getLastUpdated(String discussionId) {
        long lastUpdated = 0;
        // Only rows with synced equal to 0 are considered.
        String where = String.format("%s=? AND %s=?", CommentDAO.columns.parentDiscussionId, CommentDAO.columns.synced);
        String[] wheres = new String[]{discussionId, "0"};
        String orderBy = CommentDAO.columns.commentLastUpdatedTime.name() + " DESC";
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, orderBy, "1");
        // With no matching row the result stays 0, so callers get 0 for an empty discussion.
        if (cursor.moveToFirst()) {
            lastUpdated = cursor.getLong(cursor.getColumnIndex(CommentDAO.columns.commentLastUpdatedTime.name()));
        }
        cursor.close();
        getHelper().closeReadableDatabase();

        return lastUpdated;
    }

    public long getFirstUpdated(String discussionId) {
        long firstUpdated = 0;
        String where = String.format("%s=? AND %s=?", CommentDAO.columns.parentDiscussionId, CommentDAO.columns.synced);
        String[] wheres = new String[]{discussionId, "0"};
        // Same filter as getLastUpdated but ascending, so it returns the earliest update time
        // among rows with synced equal to 0, or 0 when there are none.
        String orderBy = CommentDAO.columns.commentLastUpdatedTime.name() + " ASC";
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, orderBy, "1");
        if (cursor.moveToFirst()) {
            firstUpdated = cursor.getLong(cursor.getColumnIndex(CommentDAO.columns.commentLastUpdatedTime.name()));
        }
        cursor.close();
        getHelper().closeReadableDatabase();

        return firstUpdated;
    }

    /*
    get the number of unread comments exclude by those which added by current user
    */
    public int getNewCommentOfDiscussion(String discussionId) {
        // Same unread count as getNewComment but limited to a single discussion instead of every
        // discussion of a company.
        String where = String.format("%s=? AND %s!=? AND %s=?", CommentDAO.columns.commentStatus, CommentDAO.columns.commentUserId, CommentDAO.columns.parentDiscussionId);
        String[] wheres = new String[]{ReadStatus.UNREAD.name(), AuthObj.load().userId, discussionId};
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        getHelper().closeReadableDatabase();

        return count;
    }

    public ArrayList<CommentObj> searchByDiscussion(int offset, int count, String discussionId) {
        String where = String.format("%s=?", CommentDAO.columns.parentDiscussionId);
        String[] wheres = new String[]{discussionId};
        String orderBy = CommentDAO.columns.commentLastUpdatedTime.name() + " DESC";
        // The limit string takes the form offset, count; for example offset 20 and count 10 give
        // "20, 10", which skips the 20 newest comments and returns the next 10.
        String offsetLimit = offset + ", " + count;
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, orderBy, offsetLimit);
        ArrayList<CommentObj> comments = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();

        return comments;
    }

    /**
     * Returns the whole discussion oldest first, while the paged overload above returns newest
     * first.
     */
    public ArrayList<CommentObj> searchByDiscussion(String discussionId) {
        String where = String.format("%s=?", CommentDAO.columns.parentDiscussionId);
        String[] wheres = new String[]{discussionId};
        String orderBy = CommentDAO.columns.commentLastUpdatedTime.name() + " ASC";
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, orderBy, null);
        ArrayList<CommentObj> comments = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();

        return comments;
    }

    public int getTotalCount(String discussionId) {
        String where = String.format("%s=?", CommentDAO.columns.parentDiscussionId);
        String[] wheres = new String[]{discussionId};
        // The ORDER BY has no effect on the result, since only the row count is read.
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, CommentDAO.columns.commentLastUpdatedTime.name(), null);
        int count = cursor.getCount();
        cursor.close();
        getHelper().closeReadableDatabase();
        return count;
    }

    public ArrayList<CommentObj> loadOlder(String discussionId, long lastUpdated) {
        // The comparison is strict, so a comment whose time equals lastUpdated is not returned;
        // results come back oldest first.
        String where = String.format("%s=? AND %s<?", CommentDAO.columns.parentDiscussionId, CommentDAO.columns.commentLastUpdatedTime);
        String[] wheres = new String[]{discussionId, String.valueOf(lastUpdated)};
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, wheres, null, null, CommentDAO.columns.commentLastUpdatedTime + " ASC", null);
        ArrayList<CommentObj> comments = parseList(cursor);
        cursor.close();
        getHelper().closeReadableDatabase();

        return comments;
    }

}

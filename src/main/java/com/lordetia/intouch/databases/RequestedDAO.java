/*
 * Records requests to add a participant to a discussion in table_requested, each row naming the
 * discussion, the participant to add, who asked and when. getAwaitingRsvps returns the requests
 * made by the discussion owner. getAwaitingApproval returns those made by anyone else, minus
 * participants the owner has already requested, so the two results never share a participant. Rows
 * are written through insertOrReplace and removed per discussion and participant by the
 * two-argument delete.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.RequestedObj;

import java.util.ArrayList;
import java.util.Date;

public class RequestedDAO extends MxTDAO<RequestedObj> {

    public static final String TABLE_NAME = "table_requested";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public enum columns {
        discussionId, requestedDate, participantToAdd, requestingParticipantId
    }

    @Override
    public ArrayList<NMColumn> getColumns() {

        ArrayList<NMColumn> list = new ArrayList<>();
        // discussionId, participantToAdd and requestingParticipantId together form the primary
        // key, so a discussion can hold one row per participant and requester; the first two must
        // be non-null.
        list.add(new NMColumn.Builder(columns.discussionId.name()).setPrimary(true).setNotNull(true).build());
        list.add(new NMColumn.Builder(columns.participantToAdd.name()).setPrimary(true).setNotNull(true).build());
        list.add(new NMColumn.Builder(columns.requestingParticipantId.name()).setPrimary(true).build());
        list.add(new NMColumn.Builder(columns.requestedDate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return list;
    }

    @Override
    public RequestedObj get(String id) {
        return null;
    }

    @Override
    public long insert(RequestedObj entity) {
        return insertOrReplace(entity);
    }

    @Override
    public int update(RequestedObj entity) {
        return -1;
    }

    @Override
    public int delete(String pk) {
        return -1;
    }

    @Override
    public ContentValues getValues(RequestedObj entity) {
        ContentValues cv = new ContentValues();
        cv.put(columns.discussionId.name(), entity.discussionId);
        cv.put(columns.participantToAdd.name(), entity.participantToAdd);
        cv.put(columns.requestingParticipantId.name(), entity.requestingParticipantId);
        // The date is stored as epoch milliseconds from Date.getTime and left out when none is
        // set, so parser then sees NULL and restores a null date.
        if (entity.getRequestedDate() != null) {
            cv.put(columns.requestedDate.name(), entity.getRequestedDate().getTime());
        }
        return cv;
    }

    @Override
    public RequestedObj parser(Cursor cursor) {

        RequestedObj requestedObj = new RequestedObj();

        requestedObj.discussionId = cursor.getString(cursor.getColumnIndex(columns.discussionId.name()));
        requestedObj.participantToAdd = cursor.getString(cursor.getColumnIndex(columns.participantToAdd.name()));
        requestedObj.requestingParticipantId = cursor.getString(cursor.getColumnIndex(columns.requestingParticipantId.name()));
        int requestedDate = cursor.getColumnIndex(columns.requestedDate.name());
        requestedObj.requested = cursor.isNull(requestedDate) ? null : new Date(cursor.getLong(requestedDate));

        return requestedObj;
    }

    public ArrayList<RequestedObj> searchByDiscussion(String id) {
        ArrayList<RequestedObj> list = new ArrayList<>();
        String selection = String.format("%s=?", columns.discussionId);
        String selargs[] = {id};

        // The sixth argument groups by participantToAdd, so a participant requested by several
        // people comes back as a single row.
        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, columns.participantToAdd.name(), null, null, null);
        list = parseList(cursor);

        // Close resources
        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }

    /**
     * For example, with owner O and rows for P1 requested by X, P1 requested by O and P2 requested
     * by Y, the RSVP list holds P1 and the candidates are P1 and P2, so only P2 is returned.
     */
    public ArrayList<RequestedObj> getAwaitingApproval(String discussionId, String discussionOwner) {
        // The owner's own requests are fetched first, and that call opens and closes its own
        // cursor before this query runs.
        ArrayList<RequestedObj> rsvpList = getAwaitingRsvps(discussionId, discussionOwner);

        ArrayList<RequestedObj> list = new ArrayList<>();
        String selection = String.format("%s=? AND %s!=?", columns.discussionId, columns.requestingParticipantId);
        String selargs[] = {discussionId, discussionOwner};

        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, columns.participantToAdd.name(), null, null, null);
        list = parseList(cursor);
        ArrayList<RequestedObj> temp = new ArrayList<>();

        // Skip participants that already have an RSVP request from the owner
        for (RequestedObj requestedObj : list) {
            boolean add = true;
            for (RequestedObj rsvp : rsvpList) {
                // participantToAdd is a non-null key column, so rows read from the table never
                // call equals on null here.
                if (rsvp.participantToAdd.equals(requestedObj.participantToAdd)) {
                    add = false;
                    break;
                }
            }
            if (add)
                temp.add(requestedObj);
        }

        cursor.close();
        getHelper().closeReadableDatabase();
        return temp;
    }

    public ArrayList<RequestedObj> getAwaitingRsvps(String discussionId, String discussionOwner) {
        ArrayList<RequestedObj> list = new ArrayList<>();
        String selection = String.format("%s=? AND %s=?", columns.discussionId, columns.requestingParticipantId);
        String selargs[] = {discussionId, discussionOwner};

        Cursor cursor = getHelper().rawSelect(true, getTableName(), null, selection, selargs, columns.participantToAdd.name(), null, null, null);
        list = parseList(cursor);

        cursor.close();
        getHelper().closeReadableDatabase();
        return list;
    }

    @Override
    public int delete(String discussionId, String participantId) {
        String selection = String.format("%s=? AND %s=?", columns.discussionId, columns.participantToAdd);
        String selargs[] = {discussionId, participantId};

        return delete(selection, selargs);
    }

}

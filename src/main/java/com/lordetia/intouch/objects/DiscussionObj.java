/*
 * Represents one discussion with its participants, pending add requests and the current user's
 * read and e-mail settings, mirroring membership changes into ParticipantDAO and RequestedDAO. The
 * ws methods call WSManager first and apply the matching local change through addParticipant,
 * addSuggested, deleteParticipant or deleteSuggested only when the returned error reports none, so
 * memory and database follow the server. The callback is then invoked with that error either way.
 * Reject and suggest handle the result on the main executor, while delete and add handle it on
 * whatever thread WSManager calls back on.
 */
package com.lordetia.intouch.objects;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.ParticipantDAO;
import com.lordetia.intouch.databases.RequestedDAO;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.models.DiscussionAttachmentsItem;
import com.lordetia.intouch.objects.wsresponses.InappropriateFlagObj;
import com.lordetia.intouch.objects.wsresponses.ParticipantStatusObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DiscussionObj {

    /**
     * status holds one of these names as text; isClose and setClose compare against and write the
     * name.
     */
    public enum DiscussionStatus {OPEN, CLOSED}

    public transient Date lastCommentDate;

    public transient ReadStatus readStatus;

    public CommentObj lastComment;

    public ArrayList<ParticipantStatusObj> participantStatus = new ArrayList<>();

    public transient UserObj startUser;

    public String discussionId;

    public ArrayList<ParticipantObj> participants = new ArrayList<>();

    public String initiatedUserId;

    public String description;

    public String lastCommentTime;

    public String lastUpdatedTime;

    public transient Date lastUpdated;

    public String status;

    public String createdTime;

    public String mediaid;

    public Boolean deleted;

    public String discussionTitle;

    public transient Date created;

    /**
     * Filled locally through addSuggested and emptied through deleteSuggested; getPending reports
     * its size.
     */
    public transient ArrayList<RequestedObj> requesteds = new ArrayList<>();

    public InappropriateFlagObj inappropriateFlag = new InappropriateFlagObj();

    public transient ArrayList<DiscussionAttachmentsItem> itemsAttachments;

    public transient int synced;

    /**
     * A null keyword matches every discussion; otherwise it is a case-insensitive substring test
     * in the default locale, and discussionTitle must be non-null.
     */
    public boolean search(String keyword) {
        if (keyword == null) {
            return true;
        }
        return this.discussionTitle.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()));
    }

    public boolean isClose() {
        return status != null && status.equals(DiscussionStatus.CLOSED.name());
    }

    public void setClose() {
        this.status = DiscussionStatus.CLOSED.name();
    }

    public boolean isRead() {
        return getReadStatus() == ReadStatus.READ;
    }

    public Date getCreated() {
        if (created == null && createdTime != null) {
            created = NMDateTimeHelper.parseDate(createdTime, "E MMM d kk:mm:ss z yyyy");
        }
        return created;
    }

    public Date getLastUpdated() {
        if (lastUpdated == null && lastUpdatedTime != null) {
            lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        }
        return lastUpdated;
    }

    /**
     * Falls back to the creation date when lastCommentTime is missing or parses to null, and
     * caches that fallback, so a lastCommentTime set later is not picked up while lastCommentDate
     * stays set.
     */
    public Date getLastCommentTime() {
        if (lastCommentDate == null && lastCommentTime != null) {
            lastCommentDate = NMDateTimeHelper.parseDate(lastCommentTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        }
        if (lastCommentDate == null) {
            lastCommentDate = getCreated();
        }
        return lastCommentDate;
    }

    /**
     * Starts from UNREAD and takes the first status entry whose participant id matches the
     * signed-in user, ignoring case. The stored name must match a ReadStatus constant exactly, or
     * Enum.valueOf throws IllegalArgumentException. The result stays cached until readStatus is
     * cleared.
     */
    public ReadStatus getReadStatus() {
        if (readStatus == null) {
            readStatus = ReadStatus.UNREAD;
            for (ParticipantStatusObj objStatus : participantStatus) {
                if (objStatus.participantId.equalsIgnoreCase(AuthObj.load().userId)) {
                    readStatus = ReadStatus.valueOf(ReadStatus.class, objStatus.discussionReadStatus);
                    break;
                }
            }
        }
        return readStatus;
    }

    /**
     * Reports a flag only when the current user is the one recorded on it, not merely when some
     * participant id is present.
     */
    public boolean isFlagged() {
        return inappropriateFlag != null && inappropriateFlag.participantId != null && inappropriateFlag.participantId.length() > 0 && inappropriateFlag.participantId.equals(AuthObj.load().userId);
    }

    /*
    * Discussions and Email
    * */
    public boolean isReceiverEmail() {
        // A user not listed as a participant gets true by default; for a listed user the stored
        // receiveEmails value is returned.
        for (ParticipantObj obj : participants) {
            if (obj.participantId.equals(UserObj.load().userId)) {
                return obj.receiveEmails;
            }
        }
        return true;
    }

    /**
     * Changes and persists only the first participant entry for the current user; nothing happens
     * if the user is not listed.
     */
    public void setReceiverEmail(boolean isReceiver) {
        for (ParticipantObj obj : participants) {
            if (obj.participantId.equals(UserObj.load().userId)) {
                obj.receiveEmails = isReceiver;
                new ParticipantDAO().update(obj);
                break;
            }
        }
    }

    public int getPending() {
        return requesteds.size();
    }

    /**
     * Adds to the list and inserts a row without checking for an existing entry, so calling it
     * twice for one user gives two entries. New participants receive e-mails by default and get
     * the current time as their join time.
     */
    public void addParticipant(String userId) {
        ParticipantObj o = new ParticipantObj();
        o.participantId = userId;
        o.discussionId = discussionId;
        o.receiveEmails = true;
        o.joined = Calendar.getInstance().getTime();
        participants.add(o);
        new ParticipantDAO().insert(o);
    }

    /**
     * The requester is always the signed-in user and the request time is now.
     */
    public void addSuggested(String participantId) {
        RequestedObj o = new RequestedObj();
        o.participantToAdd = participantId;
        o.discussionId = discussionId;
        o.requestingParticipantId = AuthObj.load().userId;
        o.requested = Calendar.getInstance().getTime();
        requesteds.add(o);
        new RequestedDAO().insert(o);
    }

    /**
     * Removes only the first matching list entry, but asks the DAO to delete by discussion and
     * user whether or not one was found in memory.
     */
    public void deleteParticipant(String userId) {
        for (int i = 0; i < participants.size(); i++) {
            if (participants.get(i).participantId.equals(userId)) {
                participants.remove(i);
                break;
            }
        }
        new ParticipantDAO().delete(discussionId, userId);

    }

    public void deleteSuggested(String participantId) {
        for (int i = 0; i < requesteds.size(); i++) {
            if (requesteds.get(i).participantToAdd.equals(participantId)) {
                requesteds.remove(i);
                break;
            }
        }
        new RequestedDAO().delete(discussionId, participantId);
    }

    /**
     * err must be non-null, since hasError is called on it before the callback runs.
     */
    public void wsDeleteMemberFromDiscussion(String userId, final DiscussionObjCallback callback) {
        WSManager.deleteMemberFromDiscussion(discussionId, AuthObj.load().userId, userId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    deleteParticipant(userId);
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    public void wsRejectMemberFromDiscusison(final String participantId, final DiscussionObjCallback callback) {
        WSManager.rejectRequestWaitingList(this.discussionId, participantId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(final WSError err, final NMURLResponse response) {
                // The local change and the callback are posted to the main executor rather than
                // run on the WSManager callback thread.
                NMExecutorManager.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!err.hasError()) {
                            DiscussionObj.this.deleteSuggested(participantId);
                        }
                        if (callback != null) {
                            callback.onFinished(err);
                        }
                    }
                });

            }
        });
    }

    /**
     * Wraps the single id in a one-element list and reuses the list overload.
     */
    public void wsAddMemberToDiscussion(final String id, final DiscussionObjCallback callback) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(id);
        wsAddMemberToDiscussion(ids, callback);
    }

    public void wsAddMemberToDiscussion(final ArrayList<String> ids, final DiscussionObjCallback callback) {
        // On success each id becomes a participant and any pending request for it is removed, so
        // an accepted suggestion leaves the waiting list. For example, ids a and b give two
        // participant inserts and two request deletes.
        WSManager.addMemberToDiscussion(this.discussionId, ids, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    for (String s : ids) {
                        DiscussionObj.this.addParticipant(s);
                        DiscussionObj.this.deleteSuggested(s);
                    }
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    public void wsSuggestMemberFromDiscusison(final String participantId, final DiscussionObjCallback callback) {
        WSManager.requestAddMemberToDiscussion(this.discussionId, AuthObj.load().userId, participantId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(final WSError err, final NMURLResponse response) {
                NMExecutorManager.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!err.hasError()) {
                            addSuggested(participantId);
                        }
                        if (callback != null) {
                            callback.onFinished(err);
                        }
                    }
                });

            }
        });
    }

    /**
     * err is the WSManager result passed through unchanged, whether the call succeeded or failed.
     */
    public interface DiscussionObjCallback {
        public void onFinished(WSError err);
    }
}

/*
 * Holds one discussion comment whose timestamps arrive as text and are parsed into Date fields the
 * first time they are asked for. The read state is worked out lazily from the per-participant
 * status list. Each lazy getter caches its result in the matching field, so later calls skip the
 * work, while a null parse result is tried again on the next call.
 */
package com.lordetia.intouch.objects;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.wsresponses.InappropriateFlagObj;
import com.lordetia.intouch.objects.wsresponses.ParticipantStatusObj;

import java.util.ArrayList;
import java.util.Date;

public class CommentObj {

    public String createdTime;

    public String lastUpdatedTime;

    public transient ReadStatus readStatus;

    public ArrayList<ParticipantStatusObj> participantStatus = new ArrayList<>();

    public transient MediaObj attachment;

    public transient UserObj sender;

    public String commentId;

    public String userId;

    public String parentDiscussionId;

    public String commentText;

    public Date created;

    public Date lastUpdated;

    public InappropriateFlagObj inappropriateFlag = new InappropriateFlagObj();

    public String commentUserId;

    public String attachmentId;

    public transient int synced;

    /**
     * createdTime and lastUpdatedTime use different patterns, so each getter names its own; a Date
     * set directly on created or lastUpdated skips parsing.
     */
    public Date getCreated() {
        if (created == null && createdTime != null) {
            this.created = NMDateTimeHelper.parseDate(createdTime, "E MMM d kk:mm:ss z yyyy");
        }
        return created;
    }

    public Date getLastUpdated() {
        if (lastUpdated == null && lastUpdatedTime != null) {
            this.lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        }
        return lastUpdated;
    }

    /**
     * Flagged when any participant id is recorded on the flag, not only the current user's.
     */
    public boolean isFlagged() {
        return inappropriateFlag != null && inappropriateFlag.participantId != null && inappropriateFlag.participantId.length() > 0;
    }

    /**
     * Starts from UNREAD, and the loop has no break, so if the current user appears twice the last
     * matching entry wins. discussionReadStatus must equal a ReadStatus constant name exactly, or
     * Enum.valueOf throws IllegalArgumentException. Once cached, later edits to participantStatus
     * are not seen until readStatus is set back to null.
     */
    public ReadStatus getReadStatus() {
        if (readStatus == null) {
            readStatus = ReadStatus.UNREAD;
            for (int i = 0; i < participantStatus.size(); i++) {
                ParticipantStatusObj obj = participantStatus.get(i);
                if (obj.participantId.equalsIgnoreCase(UserObj.load().userId)) {
                    readStatus = ReadStatus.valueOf(ReadStatus.class, obj.discussionReadStatus);
                }
            }
        }
        return readStatus;
    }

    public boolean isRead() {
        return getReadStatus() == ReadStatus.READ;
    }

}

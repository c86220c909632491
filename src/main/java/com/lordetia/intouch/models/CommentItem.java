/*
 * Wraps either a comment or a participant as one list cell item.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.ParticipantObj;

import java.util.Date;

public class CommentItem extends NMCellItem {

    private CommentObj comment;

    private ParticipantObj part;

    public CommentObj getComment() {
        return comment;
    }

    public void setComment(CommentObj comment) {
        this.comment = comment;
    }

    public ParticipantObj getParticipant() {
        return part;
    }

    public void setParticipant(ParticipantObj part) {
        this.part = part;
    }

    public Date getCreated() {
        // Uses the comment's creation date when a comment is set, otherwise the participant's join
        // date; with neither set, this throws a NullPointerException.
        return comment != null ? comment.getCreated() : part.getJoinDate();
    }

}

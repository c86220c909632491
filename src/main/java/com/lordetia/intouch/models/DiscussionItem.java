/*
 * Wraps a discussion and its count of unread comments as one list cell item.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.objects.DiscussionObj;

import java.util.Date;

public class DiscussionItem extends NMCellItem {

    private DiscussionObj discussion;

    private int unreadComment;

    public DiscussionObj getDiscussion() {
        return discussion;
    }

    public void setDiscussion(DiscussionObj discussion) {
        this.discussion = discussion;
    }

    public void setUnreadComment(int unreadComment) {
        this.unreadComment = unreadComment;
    }

    public int getUnreadComment() {
        return unreadComment;
    }

    public Date getTime() {
        // Returns null when no discussion is set.
        return discussion != null ? discussion.getLastUpdated() : null;
    }

    public String getLastText() {
        // Prefers the last comment's text, falls back to the discussion description, and returns
        // null when no discussion is set.
        return discussion != null ? (discussion.lastComment != null ? discussion.lastComment.commentText : discussion.description) : null;
    }

}

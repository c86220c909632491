/*
 * Checks the discussion detail screen against the stub store as Ann: the post and its attachment,
 * paged comments, read marks sent back to the server, and posting a plain comment and one with a
 * file. Bob's discussion is seeded with 22 comments. Each step waits for the list count or the
 * store state to change before asserting.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

public class DiscussionDetailTest extends DiscussionTest {

    @Test
    public void detailShowsPostAndFilePagesCommentsMarksReadAndPostsComments() throws Exception {
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        d.mediaId = store.addMedia("Acme", bob.id, "DISCUSSION_ATTACHMENT", "sheet.mp4", "video/mp4", new byte[8]).id;
        for (int k = 1; k <= 22; k++) store.addComment(d.id, bob.id, "Note " + k, null);
        start(1);
        open(0);
        // The comment list holds 1 + 2 extra rows plus a first page of 20 of the 22 comments, so
        // positions 3 to 22 hold Notes 3 to 22, with Note 22 last.
        waitUntil("comments", () -> comments().getCount() == 1 + 2 + 20);
        assertEquals("Plan the budget", ((TextView) view(R.id.discustion_tv_content)).getText().toString());
        assertEquals("sheet.mp4", text(view(R.id.lv_disscusion_attachment), 0, R.id.discussion_tv_attachments));
        assertEquals("Note 22", text(comments(), 22, R.id.discussion_tv_comment_content));
        waitUntil("marked read", () -> { synchronized (store) { return "READ".equals(d.read.get(ann.id)); } });

        tap(R.id.frame_load_more);
        waitUntil("older comments", () -> comments().getCount() == 1 + 2 + 22);
        // seeded within one second, and comment times have whole seconds: the older page goes after them
        assertEquals("Note 1", text(comments(), 23, R.id.discussion_tv_comment_content));
        waitUntil("comments read", () -> { synchronized (store) { return d.comments.stream().allMatch(c -> "READ".equals(c.read.get(ann.id))); } });

        ((EditText) view(R.id.edt_message_input)).setText("Looks good");
        tap(R.id.bt_message_send);
        // Each sent comment adds one row, making 23 and then 24 comments after the three extra
        // rows.
        waitUntil("comment shown", () -> comments().getCount() == 1 + 2 + 23);
        attach(view(R.id.bt_message_add_file), "walkthrough.mp4");
        waitUntil("comment with file shown", () -> comments().getCount() == 1 + 2 + 24);
        // The two new comments are the 23rd and 24th in the store, at indices 22 and 23; the
        // second one's attachment names the uploaded file.
        synchronized (store) {
            assertEquals("Looks good", d.comments.get(22).text);
            assertEquals(ann.id, d.comments.get(22).author);
            assertEquals("walkthrough.mp4", store.media.get(d.comments.get(23).attachmentId).objectId);
        }
    }

    private ListView comments() {
        return view(R.id.lv_discussion_comments);
    }
}

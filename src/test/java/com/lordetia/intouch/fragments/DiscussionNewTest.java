/*
 * Creates a discussion through the new-discussion form: a found contact, a typed guest address, a
 * topic, a description and a file, then a message for the guest invite. It then checks that the
 * store holds an open discussion started by Ann with Bob, the file and the guest invite. It also
 * checks that the mail begins with the message and that the detail screen shows the title and the
 * file.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

public class DiscussionNewTest extends DiscussionTest {

    @Test
    public void newDiscussionWithAContactAGuestAndAFileIsCreatedOpenInvitesAndOpens() throws Exception {
        store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        start(1);
        tap(R.id.imgv_navigation_add);
        shown(NewDiscussionFragment.class);
        ((EditText) view(R.id.input_view)).append("Bob");
        ListView found = view(R.id.lv_new_post_search);
        waitUntil("Bob found", () -> found.getAdapter().getCount() == 1);
        // Picking the single match adds Bob, while the address typed after it has no contact and
        // brings up the guest invite form on create.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ((EditText) view(R.id.input_view)).append("gus@gmail.com");
        type(R.id.edt_new_post_topic, "Launch");
        type(R.id.edt_new_post_description, "Plan the launch");
        attach(main.findViewById(R.id.button_add_media), "plan.mp4");
        tap(R.id.btn_create);
        shown(InviteGuestFragment.class);
        type(R.id.edt_message, "Join us");
        tap(R.id.bt_invite);
        shown(DiscussionDetailFragment.class);
        synchronized (store) {
            Store.Discussion d = store.discussions.values().stream().filter(x -> x.title.equals("Launch")).findFirst().get();
            assertEquals("OPEN", d.status);
            assertEquals(ann.id, d.initiator);
            assertTrue(d.participants.containsKey(bob.id));
            assertEquals("plan.mp4", store.media.get(d.mediaId).objectId);
            assertTrue(store.invites.values().stream().anyMatch(v -> v.email.equals("gus@gmail.com") && d.id.equals(v.discussionId)));
        }
        assertTrue(server.lastMail("gus@gmail.com").body.startsWith("Join us"));
        waitUntil("detail shows it with its file", () -> ((TextView) view(R.id.tv_discussion_title)).getText().toString().equals("Launch")
                && ((ListView) view(R.id.lv_disscusion_attachment)).getCount() == 1);
        assertEquals("plan.mp4", text(view(R.id.lv_disscusion_attachment), 0, R.id.discussion_tv_attachments));
    }

    /**
     * Replaces the field's whole text, unlike the append used for the participant input.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }
}

/*
 * Checks the owner's member screen. Ann opens her discussion's participants, picks Cara, taps Bob,
 * adds an address that matches no contact, and sends a guest invite. The test then waits for the
 * store to show Cara in and Bob out, a mail and an invite tied to the discussion for the guest,
 * and the refreshed participant list.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

public class DiscussionMembersTest extends DiscussionTest {

    @Test
    public void ownerSeesParticipantsAddsAndRemovesMembersAndInvitesAGuest() {
        Store.Discussion d = store.seedDiscussion("Acme", ann.id, "Budget", "Plan the budget", bob.id);
        start(1);
        open(0);
        tap(R.id.tv_discussion_number_member);
        shown(DiscussionMemberFragment.class);
        waitUntil("participants", () -> rows(view(R.id.list_view)).contains("Bob Baker"));
        assertTrue(rows(view(R.id.list_view)).contains("Ann Archer"));

        tap(R.id.btn_add_member);
        shown(AddFragment.class);
        waitUntil("contacts", () -> rows(view(R.id.lv_contact_abc)).contains("Cara Cole"));
        tapRow(view(R.id.lv_contact_abc), "Cara Cole");
        // Bob is already a participant, so tapping him here deselects him, which the store later
        // shows as his removal.
        tapRow(view(R.id.lv_contact_abc), "Bob Baker");
        tap(R.id.imgv_navigation_search);
        shown(AddSearchFragment.class);
        EditText search = view(R.id.edt_search);
        search.setText("gus@gmail.com");
        waitUntil("no contact matches", () -> ((ListView) view(R.id.lv_contact_abc)).getCount() == 0);
        // Done on a search with no match adds the address as a guest, so Add then leads through
        // the guest invite form.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shown(AddFragment.class);
        tap(R.id.bt_add);
        shown(InviteGuestFragment.class);
        tap(R.id.bt_invite);
        waitUntil("members changed", () -> { synchronized (store) {
            return d.participants.containsKey(cara.id) && !d.participants.containsKey(bob.id); } });
        assertNotNull(server.lastMail("gus@gmail.com"));
        synchronized (store) {
            assertEquals(d.id, store.invites.values().stream().filter(v -> v.email.equals("gus@gmail.com")).findFirst().get().discussionId);
        }
        shown(DiscussionMemberFragment.class);
        waitUntil("participants shown", () -> rows(view(R.id.list_view)).contains("Cara Cole") && !rows(view(R.id.list_view)).contains("Bob Baker"));
    }
}

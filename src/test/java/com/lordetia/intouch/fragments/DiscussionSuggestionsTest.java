/*
 * Tests the pending-members flow of a discussion. In the first test the owner approves a colleague
 * suggested by a participant, then resends an invitation to an outside address still awaiting its
 * RSVP. In the second, a participant who is not the owner suggests a contact, which stays a
 * request instead of a membership and appears in the pending tab. Each test seeds the store,
 * starts the app on the discussion list and reads the store under synchronized(store), since the
 * app changes it on background threads.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

public class DiscussionSuggestionsTest extends DiscussionTest {

    @Test
    public void ownerApprovesASuggestionAndReinvitesAGuestAwaitingRsvp() {
        Store.Discussion d = store.seedDiscussion("Acme", ann.id, "Budget", "Plan the budget", bob.id);
        // One colleague is suggested by the participant and one outside address by the owner. The
        // first appears as a pending row and the second under awaiting RSVPs.
        store.suggest(d.id, bob.id, cara.id);
        store.suggest(d.id, ann.id, "dan@gmail.com");
        start(1);
        openPending();
        waitUntil("suggestion", () -> rows(view(R.id.lv_pending)).contains("Cara Cole"));
        tapRow(view(R.id.lv_pending), "Cara Cole");
        shown(DiscussionApprovalFragment.class);
        waitUntil("suggester", () -> "Bob Baker".equals(((TextView) view(R.id.tv_requester_name)).getText().toString()));
        tap(R.id.bt_approval_member);
        waitUntil("Cara joined", () -> { synchronized (store) { return d.participants.containsKey(cara.id); } });
        synchronized (store) {
            // Approval must add the member and also mark every request for that person complete.
            assertTrue(d.requests.stream().filter(r -> r.toAdd.equals(cara.id)).allMatch(r -> r.complete));
        }
        shown(DiscussionMemberFragment.class);

        // Tapping the awaiting-RSVPs footer switches the pending list to guests who were invited
        // but have not answered.
        withText(view(R.id.lv_pending), main.getString(R.string.awaiting_rsvps)).performClick(); // the footer

        waitUntil("RSVP", () -> rows(view(R.id.lv_pending)).contains("dan@gmail.com"));
        int mails = server.outbox().size();
        ListView lv = view(R.id.lv_pending);
        // Row 1 is taken as the guest's row. The outbox size read just before means the resent
        // mail lands at index mails.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.bt_resend).performClick();
        waitUntil("invitation sent again", () -> server.outbox().size() > mails);
        assertEquals("dan@gmail.com", server.outbox().get(mails).to);
    }

    @Test
    public void participantSuggestsAContactAndSeesItWaiting() {
        // Here another user owns the discussion and the signed-in user is only a participant, so
        // adding a contact becomes a suggestion.
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        start(1);
        open(0);
        tap(R.id.tv_discussion_number_member);
        shown(DiscussionMemberFragment.class);
        tap(R.id.btn_add_member);
        shown(AddFragment.class);
        waitUntil("contacts", () -> rows(view(R.id.lv_contact_abc)).contains("Cara Cole"));
        tapRow(view(R.id.lv_contact_abc), "Cara Cole");
        tap(R.id.bt_add);
        waitUntil("suggested", () -> { synchronized (store) {
            return d.requests.stream().anyMatch(r -> r.toAdd.equals(cara.id) && r.requester.equals(ann.id)); } });
        // The participant's pick must not join the discussion directly.
        assertFalse(d.participants.containsKey(cara.id));
        shown(DiscussionMemberFragment.class);
        ((ViewGroup) view(R.id.custom_tab)).getChildAt(DiscussionMemberFragment.PENDING).performClick();
        waitUntil("waiting", () -> rows(view(R.id.lv_pending)).contains("Cara Cole"));
    }

    /**
     * Opens the first discussion's pending tab through the pending-count link and then the tab
     * strip of the member screen.
     */
    private void openPending() {
        open(0);
        tap(R.id.tv_discussion_number_pending);
        shown(DiscussionMemberFragment.class);
        ((ViewGroup) view(R.id.custom_tab)).getChildAt(DiscussionMemberFragment.PENDING).performClick();
    }
}

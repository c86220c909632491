/*
 * Each test seeds discussions for Ann and opens the screens through DiscussionTest. It checks both
 * what the screens show and what the stub store holds afterwards, so a rule kept only on screen or
 * only on the server would be caught.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.dialogs.MxTLoadingDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** The rules the discussion screens check: owner-only actions, closed discussions, paging ends, read status. */
public class DiscussionRulesTest extends DiscussionTest {

    @Test
    public void aParticipantCanOnlySuggestNeverRenameCloseDeleteOrApprove() {
        Store.User dan = seedUser("dan@acme.com", "Dan", "Drake");
        // Bob owns the discussion, Ann and Cara take part, and Cara's suggestion of Dan waits as
        // pending.
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id, cara.id);
        store.suggest(d.id, cara.id, dan.id);
        start(1);
        open(0);
        tap(R.id.tv_discussion_number_member);
        shown(DiscussionMemberFragment.class);
        ((ViewGroup) view(R.id.custom_tab)).getChildAt(DiscussionMemberFragment.PENDING).performClick();
        waitUntil("suggestion", () -> rows(view(R.id.lv_pending)).contains("Dan Drake"));
        ListView pending = view(R.id.lv_pending);
        // A participant's pending row at position 1 carries no add button.
        assertNull(pending.getAdapter().getView(1, null, pending).findViewById(R.id.bt_add));
        tapRow(pending, "Dan Drake");
        // Tapping the suggestion must leave Ann on the member screen rather than approving Dan.
        assertTrue(shown() instanceof DiscussionMemberFragment);

        tap(R.id.btn_add_member);
        shown(AddFragment.class);
        // For a participant, the add screen is titled as a suggestion.
        assertEquals(main.getString(R.string.suggest_member), ((TextView) view(R.id.tv_nav_title)).getText().toString());
        main.onBackPressed();
        shown(DiscussionMemberFragment.class);
        tap(R.id.bt_discussion_setting);
        shown(DiscussionSettingFragment.class);
        waitUntil("settings", () -> ((TextView) view(R.id.edt_discussion_subject)).getText().toString().equals("Budget"));
        // The subject is shown but locked, the allow-comment and delete controls are gone, and
        // only the email choice stays visible.
        assertFalse(view(R.id.edt_discussion_subject).isEnabled());
        assertEquals(View.GONE, view(R.id.frame_allow_comment).getVisibility());
        assertEquals(View.GONE, view(R.id.bt_discussion_delete).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.frame_receive_email).getVisibility());
        // Dan must still not be a participant after all these steps.
        synchronized (store) {
            assertFalse(d.participants.containsKey(dan.id));
        }
    }

    @Test
    public void aClosedDiscussionHidesTheInputAndTheServerRefusesCommentsOnceClosed() {
        Store.Discussion closed = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        // The status is set before the app starts, so the closed discussion loads closed.
        closed.status = "CLOSED";
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Offsite", "Where to go", ann.id);
        start(2);
        // Position 1 is the closed Budget, as the Offsite title shown after opening position 0
        // confirms.
        open(1);
        waitUntil("no input", () -> view(R.id.frame_message_input).getVisibility() == View.GONE);
        main.onBackPressed();
        shown(DiscussionListFragment.class);
        open(0);
        waitUntil("open", () -> ((TextView) view(R.id.tv_discussion_title)).getText().toString().equals("Offsite"));
        assertEquals(View.VISIBLE, view(R.id.frame_message_input).getVisibility());
        // Closing the discussion after the screen is open leaves the input visible, so the refusal
        // can only come from the server.
        synchronized (store) {
            d.status = "CLOSED"; // Bob closes it meanwhile
        }
        ((EditText) view(R.id.edt_message_input)).setText("One more thing");
        tap(R.id.bt_message_send);
        waitUntil("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal shows as an alert with the server's message, and the comment is neither
        // listed nor stored.
        assertEquals("This discussion is closed to new comments.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(rows(view(R.id.lv_discussion_comments)).contains("One more thing"));
        synchronized (store) {
            assertTrue(d.comments.isEmpty());
        }
    }

    @Test
    public void loadingMoreAtTheEndChangesNothing() {
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        store.addComment(d.id, bob.id, "First", null);
        store.seedDiscussion("Acme", ann.id, "Offsite", "Where to go", bob.id);
        start(2);
        // Only two discussions exist, so load more adds nothing and the count stays 2.
        tap(R.id.frame_load_more);
        waitUntil("done", () -> !loading());
        assertEquals(2, list().getAdapter().getCount());
        open(1);
        // One comment gives 1 + 2 + 1 rows, and load more on the detail must leave that count
        // unchanged.
        waitUntil("comments", () -> ((ListView) view(R.id.lv_discussion_comments)).getCount() == 1 + 2 + 1);
        tap(R.id.frame_load_more);
        waitUntil("done", () -> !loading());
        assertEquals(1 + 2 + 1, ((ListView) view(R.id.lv_discussion_comments)).getCount());
    }

    @Test
    public void openingADiscussionMarksItAndItsCommentsReadAndClearsTheMarks() {
        store.seedDiscussion("Acme", ann.id, "Offsite", "Where to go", bob.id);
        Store.Discussion d = store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        store.addComment(d.id, bob.id, "First", null);
        store.addComment(d.id, bob.id, "Second", null);
        start(2);
        // Only Budget, started by Bob, is unread for Ann, with its two comments, and the tab badge
        // reaches 3 while they stay unread.
        waitUntil("unread comments", () -> text(list(), 0, R.id.tv_discussion_num_new_comments).equals("2 new comments"));
        ListView lv = list();
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.image_new_message).getVisibility());
        assertEquals(View.INVISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.image_new_message).getVisibility());
        TextView badge = main.findViewById(R.id.tab_discussion).findViewById(R.id.tv_number);
        waitUntil("badge", () -> badge.getText().toString().equals("3"));

        open(0);
        // Opening it must clear the unread count on the server, then the badge, and back on the
        // list both marks.
        waitUntil("read on the server", () -> store.unread(ann.id, "Acme") == 0);
        waitUntil("badge cleared", () -> badge.getVisibility() == View.INVISIBLE);
        main.onBackPressed();
        shown(DiscussionListFragment.class);
        waitUntil("marks cleared", () -> list().getAdapter().getView(0, null, list()).findViewById(R.id.image_new_message).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, list().getAdapter().getView(0, null, list()).findViewById(R.id.tv_discussion_num_new_comments).getVisibility());
    }
}

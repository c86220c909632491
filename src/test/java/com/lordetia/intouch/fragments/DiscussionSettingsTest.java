/*
 * Drives the discussion settings screen end to end against the stub server's store. The signed-in
 * owner renames a discussion, stops its mails, closes it, reopens it and deletes it. After each
 * change the test waits for both the store and the detail and list screens to follow. Store fields
 * are read inside synchronized(store) because the app writes them from background threads. Both
 * visits to settings go through openSettings, which walks from the list through the detail and
 * member screens.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lordetia.intouch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

public class DiscussionSettingsTest extends DiscussionTest {

    @Test
    public void ownerRenamesStopsMailsClosesReopensAndDeletesAndTheScreensFollow() {
        // Two discussions are seeded so that the list has two rows, and start(2) waits for both.
        // The owned one is opened at row 1.
        Store.Discussion d = store.seedDiscussion("Acme", ann.id, "Budget", "Plan the budget", bob.id);
        store.seedDiscussion("Acme", bob.id, "Offsite", "Where to go", ann.id);
        start(2);
        openSettings(1);
        EditText subject = view(R.id.edt_discussion_subject);
        waitUntil("subject", () -> subject.getText().toString().equals("Budget"));
        // The trailing newline submits the subject field, and the rename is then awaited in the
        // store.
        subject.setText("Budget 2025\n");
        waitUntil("renamed", () -> { synchronized (store) { return d.title.equals("Budget 2025"); } });
        tap(R.id.toggle_receiver_email);
        waitUntil("no mails", () -> { synchronized (store) { return !d.participants.get(ann.id); } });
        tap(R.id.toggle_allow_comment);
        waitUntil("closed", () -> { synchronized (store) { return d.status.equals("CLOSED"); } });
        // Once the discussion is closed, the receive-mail row is hidden on the settings screen.
        waitUntil("mail row hidden", () -> view(R.id.frame_receive_email).getVisibility() == View.GONE);

        // Two back presses go from settings through the member screen to the detail. There a
        // closed discussion hides the message input.
        main.onBackPressed();
        main.onBackPressed();
        shown(DiscussionDetailFragment.class);
        waitUntil("no input", () -> view(R.id.frame_message_input).getVisibility() == View.GONE);
        main.onBackPressed();
        shown(DiscussionListFragment.class);
        waitUntil("list renamed", () -> rows(list()).contains("Budget 2025"));

        // A fresh settings screen must also show the closed state before the test reopens the
        // discussion.
        openSettings(1);
        waitUntil("closed shown", () -> view(R.id.frame_receive_email).getVisibility() == View.GONE);
        tap(R.id.toggle_allow_comment);
        waitUntil("open again", () -> { synchronized (store) { return d.status.equals("OPEN"); } });
        waitUntil("mail row back", () -> view(R.id.frame_receive_email).getVisibility() == View.VISIBLE);
        tap(R.id.bt_discussion_delete);
        // Confirms the deletion in the alert dialog. The app then returns to the list, where only
        // the other discussion remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> { synchronized (store) { return d.deleted; } });
        shown(DiscussionListFragment.class);
        waitUntil("list without it", () -> list().getAdapter().getCount() == 1);
        // A substring check, so it also rules out the renamed "Budget 2025" row.
        assertFalse(rows(list()).contains("Budget"));
    }

    /**
     * Each shown() call waits until that fragment is in the master frame and has a view, so every
     * tap that follows finds its button.
     */
    private void openSettings(int row) {
        open(row);
        tap(R.id.tv_discussion_number_member);
        shown(DiscussionMemberFragment.class);
        tap(R.id.bt_discussion_setting);
        shown(DiscussionSettingFragment.class);
    }
}

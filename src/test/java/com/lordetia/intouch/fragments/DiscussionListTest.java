/*
 * Checks the discussion list against the stub store as Ann. The first test covers newest-first
 * order, unread marks on discussions others started, pull-to-refresh, load more and search. The
 * second checks that the description line shows a discussion's latest comment, including for a
 * discussion that arrives only with the next page.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

public class DiscussionListTest extends DiscussionTest {

    @Test
    public void listShowsNewestFirstWithUnreadMarksRefreshesLoadsMoreAndSearches() {
        for (int k = 1; k <= 20; k++) store.seedDiscussion("Acme", ann.id, "Topic " + k, "Old " + k, bob.id);
        store.seedDiscussion("Acme", bob.id, "Budget", "Plan the budget", ann.id);
        store.seedDiscussion("Acme", ann.id, "Offsite", "Where to go", bob.id);
        DiscussionListFragment f = start(20);
        ListView lv = list();
        // 22 discussions are seeded but the first load shows 20, with the two newest on top.
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("Offsite", text(lv, 0, R.id.tv_discussion_title));
        assertEquals("Budget", text(lv, 1, R.id.tv_discussion_title));
        // Offsite was started by Ann and shows no unread mark, while Budget was started by Bob and
        // shows one.
        assertEquals(View.INVISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.image_new_message).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.image_new_message).getVisibility());

        store.seedDiscussion("Acme", cara.id, "Retro", "What went well", ann.id);
        f.onRefresh(); // pulled down
        // The refresh adds only Cara's new discussion: 21 rows, with Retro first.
        waitUntil("refreshed", () -> list().getAdapter().getCount() == 21);
        assertEquals("Retro", text(list(), 0, R.id.tv_discussion_title));

        tap(R.id.frame_load_more);
        // Load more brings the remaining two, giving 23 rows with the oldest, Topic 1, last at
        // index 22.
        waitUntil("older discussions", () -> list().getAdapter().getCount() == 23);
        assertEquals("Topic 1", text(list(), 22, R.id.tv_discussion_title));

        tap(R.id.imgv_navigation_search);
        ((EditText) view(R.id.edt_navigation_search)).setText("topic 2");
        // "topic 2" matches only Topic 2 and Topic 20, regardless of case, with the newer Topic 20
        // first.
        waitUntil("search", () -> list().getAdapter().getCount() == 2);
        assertEquals("Topic 20", text(list(), 0, R.id.tv_discussion_title));
    }

    @Test
    public void pullDownAndLoadMoreBringOtherPeoplesComments() {
        Store.Discussion archive = store.seedDiscussion("Acme", bob.id, "Archive", "Old plans", ann.id);
        store.addComment(archive.id, bob.id, "Filed away", null);
        Store.Discussion newest = null;
        for (int k = 1; k <= 20; k++) newest = store.seedDiscussion("Acme", ann.id, "Topic " + k, "Old " + k, bob.id);
        DiscussionListFragment f = start(20);
        assertEquals("Old 20", text(list(), 0, R.id.tv_discussion_description));

        store.addComment(newest.id, bob.id, "Numbers are in", null);
        f.onRefresh(); // pulled down
        waitUntil("refreshed", () -> !loading());
        // The comment text can come from later background work, so that work is drained before the
        // description is read.
        waitForBackgroundWork();
        assertEquals("Numbers are in", text(list(), 0, R.id.tv_discussion_description));

        // the 21st discussion comes only with "load more", and with its comment
        tap(R.id.frame_load_more);
        waitUntil("older discussion", () -> list().getAdapter().getCount() == 21);
        waitForBackgroundWork();
        assertEquals("Filed away", text(list(), 20, R.id.tv_discussion_description));
    }
}

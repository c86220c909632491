/*
 * Tests the main tabbed screen after a stored sign-in. acme seeds two users of one company with
 * one chat message and one discussion to the signed-in user, and each test starts the screen from
 * the launcher's started intent or through follow. The helpers tab and number press a tab's icon
 * and read its badge through child ids shared by every tab. Most assertions poll with waitUntil,
 * since refreshes finish after the calls that start them.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.AuthObj;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.Store;

public class SlidingActivityTest extends AppTest {

    /**
     * Set by acme; their ids are what the store calls and unread counts use.
     */
    private Store.User ann, bob;

    /** Ann and Bob of acme.com; Bob wrote to Ann and opened a discussion with her. */
    private void acme() {
        // The second user is the sender, so the chat and the discussion are both unread for the
        // signed-in first user.
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        store.seedChat("Acme", bob.id, "Lunch at noon?", ann.id);
        store.seedDiscussion("Acme", bob.id, "Office move", "Boxes on Friday", ann.id);
        signIn("ann@acme.com");
    }

    /** Taps a tab's icon, as a user does. */
    static void tab(SlidingActivity main, int id) {
        // Needs every tab layout to contain a view with id imgv_icon; a tab without one would
        // throw here.
        main.findViewById(id).findViewById(R.id.imgv_icon).performClick();
    }

    /**
     * Gives the badge text only while the badge is shown, so a hidden badge reads as empty;
     * comparing with "1" or "2" therefore also checks that it is visible.
     */
    static String number(SlidingActivity main, int tab) {
        TextView tv = main.findViewById(tab).findViewById(R.id.tv_number);
        return tv.isShown() ? tv.getText().toString() : "";
    }

    @Test
    public void theMainScreenRefreshesEverythingAndItsFourTabsSwitch() {
        acme();
        // The activity is built from the intent the launcher started, so it gets the same extras
        // it would get in the app.
        ActivityController<SlidingActivity> c = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launch())).setup();
        SlidingActivity main = c.get();
        assertTrue(loading());
        waitUntil("refresh done", () -> !loading());
        waitUntil("chat listed and counted", () -> shows(main, "Lunch at noon?") && shows(main, "Bob Baker")
                && "1".equals(number(main, R.id.tab_chat)) && "1".equals(number(main, R.id.tab_discussion)));
        // The server's unread count for the company is two, matching the two seeded items, while
        // each tab badge shows one.
        assertEquals(2, store.unread(ann.id, "Acme"));

        tab(main, R.id.tab_discussion);
        waitUntil("discussion listed", () -> shows(main, "Office move"));
        assertTrue(main.findViewById(R.id.tab_discussion).isSelected());
        tab(main, R.id.tab_contact);
        waitUntil("contact listed", () -> shows(main, "Bob Baker") && !shows(main, "Office move"));
        // The menu must show the profile entry and the version line; button_next then closes it
        // before the next steps.
        click(main, R.id.button_menu);
        waitUntil("menu open", () -> shows(main, "Profile") && shows(main, "Version 1.0"));
        click(main, R.id.button_next);

        // a later resume refreshes chats and discussions from the server page by page
        store.seedDiscussion("Acme", bob.id, "Parking spots", "", ann.id);
        // The discussion tab is selected before pause and resume, and afterwards its badge must
        // count both discussions.
        tab(main, R.id.tab_discussion);
        c.pause().resume();
        assertTrue(loading());
        waitUntil("second refresh done", () -> !loading());
        waitUntil("new discussion listed and counted", () -> shows(main, "Parking spots") && shows(main, "Office move")
                && "2".equals(number(main, R.id.tab_discussion)));
    }

    /**
     * A chat created with no message and a company with no discussions must still let loading end,
     * on the first refresh and after a resume. The discussion tab then shows the discussions title
     * string.
     */
    @Test
    public void aNewCompanyWithoutChatsOrDiscussionsEndsTheLoadingToo() {
        Store.User cy = seedUser("cy@newco.com", "Cy", "Cole");
        Store.User di = seedUser("di@newco.com", "Di", "Dunn");
        store.createChat("Newco", di.id, java.util.List.of(cy.id)); // no message yet
        signIn("cy@newco.com");
        ActivityController<SlidingActivity> c = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launch())).setup();
        waitUntil("first refresh done", () -> !loading());
        c.pause().resume();
        assertTrue(loading());
        waitUntil("second refresh done", () -> !loading());
        waitUntil("chat listed", () -> shows(c.get(), "Di Dunn"));
        tab(c.get(), R.id.tab_discussion);
        waitUntil("no discussion", () -> shows(c.get(), c.get().getString(R.string.discussions)));
    }

    /**
     * Each extra goes into the launcher's intent under the main activity's class name as key, and
     * the test expects the launcher to pass it on. Every iteration finishes the main screen so
     * that the next launch starts again from the launcher.
     */
    @Test
    public void theStartExtrasOpenWhatTheyName() {
        acme();
        int[] extras = {SlidingActivity.START_NEW_CHAT, SlidingActivity.START_OPEN_CONTACT,
                SlidingActivity.START_OPEN_USEGUIDE, SlidingActivity.START_INVITE_CONTACT};
        for (int extra : extras) {
            Intent start = new Intent().putExtra(SlidingActivity.class.getName(), extra);
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
            SlidingActivity main = follow(launcher, SlidingActivity.class);
            waitUntil("refresh done", () -> !loading());
            switch (extra) {
                case SlidingActivity.START_NEW_CHAT:
                    waitUntil("new chat", () -> shows(main, main.getString(R.string.nav_title_new_chat)));
                    break;
                case SlidingActivity.START_OPEN_CONTACT:
                    waitUntil("contacts", () -> main.findViewById(R.id.tab_contact).isSelected() && shows(main, "Bob Baker"));
                    break;
                case SlidingActivity.START_OPEN_USEGUIDE:
                    waitUntil("use guide", () -> main.findViewById(R.id.parent_layout).isShown());
                    // Three touch-downs at the same point must leave the company name visible; a
                    // fourth must end the guide and show the seeded chat.
                    for (int k = 0; k < 3; k++) {
                        main.findViewById(R.id.parent_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 400, 0));
                    }
                    assertTrue(shows(main, "Acme"));
                    main.findViewById(R.id.parent_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 400, 0));
                    waitUntil("guide done", () -> shows(main, "Lunch at noon?"));
                    break;
                default:
                    waitUntil("invite", () -> main.findViewById(R.id.bt_invite).isShown());
            }
            main.finish();
        }
    }

    /**
     * The qualifiers give a large landscape screen, where the master list and the detail pane must
     * both be shown with the first chat opened in the detail.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletTheListAndTheOpenItemShareTheScreen() {
        acme();
        SlidingActivity main = follow(launch(), SlidingActivity.class);
        waitUntil("refresh done", () -> !loading());
        waitUntil("chat listed and opened", () -> main.findViewById(R.id.chat_master_id).isShown()
                && main.findViewById(R.id.chat_detail_id).isShown() && shows(main, "Bob Baker"));
        // Fails only if the full-screen pane is shown while the master pane has zero width,
        // meaning the single-pane layout was used.
        assertFalse(main.findViewById(R.id.chat_full_id).isShown() && main.findViewById(R.id.chat_master_id).getWidth() == 0);
        tab(main, R.id.tab_discussion);
        waitUntil("discussion and its comments", () -> shows(main, "Office move") && shows(main, "Boxes on Friday"));
    }

    /**
     * Expiring the session token makes the refresh calls on resume fail, and loading must still
     * end. Back then first closes the open menu, hiding its next button; a second back shows the
     * exit confirmation, and accepting it finishes the activity.
     */
    @Test
    public void failedRefreshCallsStillEndTheLoadingAndBackClosesTheMenuThenAsksToExit() {
        acme();
        ActivityController<SlidingActivity> c = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launch())).setup();
        SlidingActivity main = c.get();
        waitUntil("refresh done", () -> !loading());
        server.expireToken(AuthObj.load().authToken);
        c.pause().resume();
        waitUntil("failed refresh done", () -> !loading());

        click(main, R.id.button_menu);
        main.onBackPressed();
        assertFalse(main.findViewById(R.id.button_next).isShown());
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirm), alert()); // OK is "Yes"
        assertTrue(main.isFinishing());
    }
}

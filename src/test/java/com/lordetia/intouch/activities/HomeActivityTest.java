/*
 * Checks the company switcher behind the main screen's logo. start seeds a user who is a member of
 * one company and a guest of another, with a discussion in each, lets the launcher pick the member
 * company, and builds SlidingActivity under an ActivityController. pick selects a row in
 * HomeActivity's list and feeds HomeActivity's result back to the screen that opened it. logo
 * wraps that in the pause, stop, restart and resume the main screen would get while HomeActivity
 * covers it. The tests read loading(), the stored CompanyObj and the shown discussions to tell
 * whether the main screen reloaded.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.CompanyObj;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

/** The logo button's company list: switching the main screen to another of the user's companies. */
public class HomeActivityTest extends AppTest {

    /**
     * Both are set by start; logo drives the controller's lifecycle around the company pick.
     */
    private SlidingActivity main;
    private ActivityController<SlidingActivity> controller;

    /** Ann works at Acme and is a guest of Globex, where a discussion with her waits unread. */
    private void start() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@globex.com", "Bob", "Boss");
        Store.User cy = seedUser("cy@acme.com", "Cy", "Cole");
        store.join(ann, "Globex", "GUEST");
        store.seedDiscussion("Globex", bob.id, "Globex kickoff", "", ann.id);
        store.seedDiscussion("Acme", cy.id, "Acme picnic", "", ann.id);
        signIn("ann@acme.com");
        LauncherActivity launcher = launch(); // with two companies the launcher asks for one first
        pick(launcher, "Acme");
        // The launcher's next started intent, after the pick, is built into the main screen.
        controller = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launcher)).setup();
        main = controller.get();
        waitUntil("main screen refreshed", () -> !loading());
    }

    /** Picks a company in the list HomeActivity shows, which answers the screen that opened it. */
    private HomeActivity pick(Activity from, String title) {
        HomeActivity home = follow(from, HomeActivity.class);
        // Waits until both company titles are on the screen before reading rows.
        waitUntil("companies listed", () -> shows(home, "Acme") && shows(home, "Globex"));
        ListView list = home.findViewById(R.id.lv_accounts);
        // Clicks each row whose title equals the given one. With no match nothing is clicked, and
        // the next assertion fails.
        for (int k = 0; k < list.getCount(); k++) {
            if (title.equals(((CompanyObj) list.getItemAtPosition(k)).companyTitle)) shadowOf(list).performItemClick(k);
        }
        assertTrue(home.isFinishing());
        // The result is replayed by hand with a request intent for HomeActivity, carrying
        // HomeActivity's result code and data.
        shadowOf(from).receiveResult(new Intent(from, HomeActivity.class), shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        return home;
    }

    /** Taps the logo, picks a company and comes back to the main screen as the system would. */
    private HomeActivity logo(String title) {
        main.findViewById(R.id.bt_logo).performClick();
        // The main screen is stopped before the pick and restarted after it, so the result reaches
        // it while it is stopped.
        controller.pause().stop();
        HomeActivity home = pick(main, title);
        controller.restart().resume();
        return home;
    }

    @Test
    public void theLogoOpensTheCompanyListAndAnotherCompanyReloadsTheMainScreen() {
        start();
        // The unread discussion in the guest company shows a badge on the logo.
        waitUntil("unread marked on the logo", () -> main.findViewById(R.id.imgv_badge).isShown());
        SlidingActivityTest.tab(main, R.id.tab_discussion);
        waitUntil("acme's discussion", () -> shows(main, "Acme picnic"));
        // Another company answers RESULT_OK, and the main screen is already loading right after
        // resume.
        assertEquals(Activity.RESULT_OK, shadowOf(logo("Globex")).getResultCode());
        assertTrue(loading());
        waitUntil("reloaded", () -> !loading());
        assertEquals("Globex", CompanyObj.load().companyId);
        SlidingActivityTest.tab(main, R.id.tab_discussion);
        waitUntil("globex's discussion", () -> shows(main, "Globex kickoff") && !shows(main, "Acme picnic"));
    }

    @Test
    public void theGuestCompanyKeepsItsOwnTitleAfterTheUserIsFetchedAgain() {
        start();
        logo("Globex");
        waitUntil("reloaded", () -> !loading()); // the reload fetches Ann again, whose home is Acme
        // The stored title stays the guest company's, even though the refetched user's home
        // company is another one.
        assertEquals("Globex", CompanyObj.load().companyTitle);
    }

    @Test
    public void pickingTheCurrentCompanyKeepsTheScreenAsItIsAndSignOutThereAsksFirst() {
        start();
        // Picking the current company answers RESULT_CANCELED, and nothing reloads.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(logo("Acme")).getResultCode());
        assertFalse(loading());
        assertEquals("Acme", CompanyObj.load().companyId);
        SlidingActivityTest.tab(main, R.id.tab_discussion);
        waitUntil("acme's discussion", () -> shows(main, "Acme picnic"));
    
        main.findViewById(R.id.bt_logo).performClick();
        HomeActivity home = follow(main, HomeActivity.class);
        click(home, R.id.btn_home_sign_out);
        // Sign out answers with no data; the main screen then asks for confirmation before logging
        // out.
        shadowOf(main).receiveResult(new Intent(main, HomeActivity.class), shadowOf(home).getResultCode(), null);
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

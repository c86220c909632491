/*
 * Checks contact-tab rules against the stub store: a group's existing member is never duplicated
 * and never enables Add; the invite form checks the email and treats a company address differently
 * from a guest one; and the A–Z index bar is built from surname initials, with a touch that
 * scrolls the list. Each test seeds users, opens contacts as one of them, then asserts on the rows
 * shown and on the store while holding its lock.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.Store;

public class ContactRulesTest extends ContactScreens {

    @Test
    public void aMemberAlreadyInTheGroupIsNeitherAddedAgainNorEnablesAdd() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        Store.User carl = seedUser("carl@acme.com", "Carl", "Cole");
        Store.Group team = store.seedGroup(ann.id, "Team", bob.id);
        openContacts("ann@acme.com");
        tab(view(shown(ContactFragment.class), R.id.custom_tab), 2);
        ListView groups = view(shown(ContactListGroupFragment.class), R.id.lv_contact_group);
        // Team's rows end with an Add member row, which opens the picker with current members
        // already checked.
        tapRow(waitForRows(groups, "Team", "Bob Baker", "Add member"), "Add member");

        ListView people = waitForRows(view(shown(AddContactListAbcFragment.class), R.id.lv_contact_abc), "Bob Baker");
        View add = view(shown(AddFragment.class), R.id.bt_add);
        assertTrue(row(people, "Bob Baker").findViewById(R.id.imgv_check).isSelected());
        assertFalse(add.isEnabled());
        // Two taps on a member who is already in the group must leave Add disabled, which the next
        // assertion checks.
        tapRow(people, "Bob Baker");
        tapRow(people, "Bob Baker");
        assertFalse(add.isEnabled());
        tapRow(people, "Carl Cole");
        assertTrue(add.isEnabled());
        add.performClick();

        // The store is read under its own lock because the app's background work may change it on
        // another thread; the exact list also proves Bob was not added a second time.
        waitUntil("Carl added", () -> { synchronized (store) { return team.users.equals(List.of(bob.id, carl.id)); } });
        List<String> rows = waitFor(view(shown(ContactListGroupFragment.class), R.id.lv_contact_group), "Carl Cole");
        // Bob must appear only once among the refreshed group rows.
        assertEquals(1, rows.stream().filter("Bob Baker"::equals).count());
    }

    @Test
    public void anEmailOfTheCompanyIsInvitedAsAMemberAnyOtherAsAGuestAndAColleagueIsShownNotInvited() {
        seedUser("ann@acme.com", "Ann", "Archer");
        seedUser("bob@acme.com", "Bob", "Baker");
        openContacts("ann@acme.com");
        waitForRows(view(shown(ContactListFragment.class), R.id.lv_contact_abc), "Bob Baker");

        view(shown(ContactFragment.class), R.id.imgv_navigation_add).performClick();
        InviteContactFragment form = shown(InviteContactFragment.class);
        ((EditText) view(form, R.id.edt_firt_name)).setText("Bob");
        ((EditText) view(form, R.id.edt_last_name)).setText("Baker");
        ((EditText) view(form, R.id.edt_email)).setText("bob@acme");
        // An address without a dot after the @ keeps Invite disabled.
        assertFalse(view(form, R.id.bt_invite).isEnabled());
        ((EditText) view(form, R.id.edt_email)).setText("bob@acme.com");
        view(form, R.id.bt_invite).performClick();
        // Bob already has an account, so the form shows his card instead of creating an invite,
        // and the store's invites stay empty.
        View card = view(form, R.id.frame_good_new);
        assertTrue(texts(card).contains("Bob Baker"));
        card.performClick();
        idle();
        waitFor(view(shown(ContactDetailFragment.class), R.id.lv_contact_detail), "bob@acme.com");
        synchronized (store) {
            assertTrue(store.invites.isEmpty());
        }
        // Two back presses leave the detail and then the form, returning to the A–Z list.
        main.onBackPressed();
        main.onBackPressed();
        idle();

        ListView contacts = view(shown(ContactListFragment.class), R.id.lv_contact_abc);
        tapRow(waitForRows(contacts, "Bob Baker"), "Bob Baker");
        ListView ways = view(shown(ContactDetailFragment.class), R.id.lv_contact_detail);
        row(waitForRows(ways, "inTouch Chat"), "inTouch Chat").findViewById(R.id.imgv_contact_type).performClick();
        idle();
        view(shown(NewChatFragment.class), R.id.iv_add).performClick();
        idle();
        // Neither address matches a contact, so pressing Done in the search adds it to the chosen
        // list as a new invitee.
        for (String email : new String[] {"zoe@acme.com", "gus@gmail.com"}) {
            view(shown(AddFragment.class), R.id.imgv_navigation_search).performClick();
            idle();
            AddSearchFragment searching = shown(AddSearchFragment.class);
            EditText search = view(searching, R.id.edt_search);
            search.setText(email);
            waitUntil("no match", () -> ((ListView) view(searching, R.id.lv_contact_abc)).getCount() == 0);
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        }
        ListView chosen = view(shown(AddContactListAbcFragment.class), R.id.lv_contact_abc);
        waitFor(chosen, "zoe@acme.com", "gus@gmail.com");
        assertEquals(List.of("zoe@acme.com", "Invitation will be sent"), texts(row(chosen, "zoe@acme.com")));
        assertEquals(List.of("gus@gmail.com", "Guest - invitation will be sent"), texts(row(chosen, "gus@gmail.com")));
    }

    /** Touches the index bar of the list, as a finger would, at the given section of those shown. */
    private void touchIndex(ListView list, int section, int sections) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The bar is aimed at 14 dp in from the list's right edge, with 4 dp trimmed at the top
        // and bottom, and y hits the middle of the chosen section: at density 1 with a 500 px list
        // and 11 sections, section 4 lands at 4 + 492 × 4.5 / 11 ≈ 205 px below the list's top.
        float density = main.getResources().getDisplayMetrics().density, top = 4 * density;
        float x = at[0] + list.getWidth() - 14 * density;
        float y = at[1] + top + (list.getHeight() - 2 * top) * (section + 0.5f) / sections;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use time 0 and meta state 0, and only the action differs between them.
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theIndexHasALetterPerSectionAndATouchScrollsToIt() {
        // Eleven surnames, one starting with a digit, which the index gathers under #.
        String[] last = {"Archer", "Baker", "Cole", "Dale", "Eade", "Fox", "Gray", "Hill", "Ide", "Jones", "7Seas"};
        for (String name : last) seedUser(name.toLowerCase() + "@acme.com", "Al", name);
        openContacts("archer@acme.com");
        ContactListFragment abc = shown(ContactListFragment.class);
        ListView list = waitForRows(view(abc, R.id.lv_contact_abc), "Al 7Seas");
        // 22 rows, because each of the eleven people has a section of their own, giving one header
        // plus one person each.
        waitUntil("all rows", () -> list.getCount() == 22);
        String[] sections = abc.getSections(null);
        assertEquals("#ABCDEFGHIJ", String.join("", sections));

        // Section 4 of #ABCDEFGHIJ is D, so the first visible row should become the D header.
        touchIndex(list, 4, sections.length);
        assertEquals("D", texts(list.getChildAt(0)).get(0));
        touchIndex(list, 0, sections.length);
        assertEquals("#", texts(list.getChildAt(0)).get(0));

        // The keyword "al c" leaves only Al Cole and its C header, two rows, and the index shrinks
        // to that one section.
        abc.onKeywordChanged("al c");
        waitUntil("search", () -> list.getCount() == 2);
        assertEquals(List.of("C"), List.of(abc.getSections(null)));
    }
}

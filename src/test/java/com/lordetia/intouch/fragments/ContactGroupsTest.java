/*
 * Walks a contact group through its life from the groups tab: created by name through a dialog,
 * filled with one contact picked from the list and one found by search, then renamed, thinned and
 * deleted by swiping rows. Each step is confirmed in the stub store under its lock before the
 * on-screen group list is checked.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;

import java.util.List;

import stubserver.Store;

public class ContactGroupsTest extends ContactScreens {

    private ListView groupList() {
        return view(shown(ContactListGroupFragment.class), R.id.lv_contact_group);
    }

    @Test
    public void aGroupIsCreatedFilledFromTheListAndBySearchRenamedThinnedAndDeleted() {
        seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        Store.User carl = seedUser("carl@acme.com", "Carl", "Cole");
        openContacts("ann@acme.com");
        ContactFragment contacts = shown(ContactFragment.class);
        tab(view(contacts, R.id.custom_tab), 2);
        view(contacts, R.id.imgv_navigation_add).performClick();
        typeInDialog("Design");

        AddFragment add = shown(AddFragment.class);
        // Bob is picked from the alphabetical tab of the add screen.
        tapRow(waitForRows(view(shown(AddContactListAbcFragment.class), R.id.lv_contact_abc), "Bob Baker"), "Bob Baker");
        view(add, R.id.imgv_navigation_search).performClick();
        idle();
        AddSearchFragment search = shown(AddSearchFragment.class);
        ((EditText) view(search, R.id.edt_search)).setText("cole");
        ListView found = view(search, R.id.lv_contact_abc);
        waitUntil("only Carl found", () -> texts(found).contains("Carl Cole") && !texts(found).contains("Bob Baker"));
        tapRow(found, "Carl Cole");
        // Backing out of search returns to the add screen, whose add button saves the group with
        // both picks.
        main.onBackPressed();
        idle();
        view(shown(AddFragment.class), R.id.bt_add).performClick();
        // A one-slot array lets the lambda below hand out the group it found; the store holds only
        // this group, so its first value is this one.
        Store.Group[] group = new Store.Group[1];
        waitUntil("members stored", () -> {
            synchronized (store) {
                group[0] = store.groups.values().iterator().next();
                // Members are stored in the order they were picked.
                return group[0].users.equals(List.of(bob.id, carl.id));
            }
        });
        assertEquals("Design", group[0].title);
        // The group's row is followed by its members' rows.
        waitFor(groupList(), "Design", "Bob Baker", "Carl Cole");

        swipeLeft(groupList(), "Design");
        // The swiped group row's add cell opens the name dialog, used here to rename the group.
        row(groupList(), "Design").findViewById(R.id.tv_add).performClick();
        typeInDialog("Designers");
        waitUntil("renamed", () -> { synchronized (store) { return group[0].title.equals("Designers"); } });
        waitFor(groupList(), "Designers");

        swipeLeft(groupList(), "Carl Cole");
        // Swiping a member row offers delete, which removes only that member from the group.
        row(groupList(), "Carl Cole").findViewById(R.id.nmcell_view_delete).performClick();
        waitUntil("Carl removed", () -> { synchronized (store) { return group[0].users.equals(List.of(bob.id)); } });
        settle();
        assertFalse(texts(groupList()).contains("Carl Cole"));

        swipeLeft(groupList(), "Designers");
        // The group row's delete marks the group deleted in the store, while the Pending Invites
        // row stays.
        row(groupList(), "Designers").findViewById(R.id.tv_delete).performClick();
        waitUntil("group deleted", () -> { synchronized (store) { return group[0].deleted; } });
        waitUntil("group gone", () -> !texts(groupList()).contains("Designers"));
        assertTrue(texts(groupList()).contains("Pending Invites"));
    }
}

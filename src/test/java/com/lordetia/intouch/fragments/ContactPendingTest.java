/*
 * Checks the contact tab's pending invites. Two invites from Ann are seeded, and the Groups tab
 * counts them. The pending list shows each one under its initial, with a member or guest label.
 * Once one invitee validates an account, a refresh drops that row and the other row stays.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;

import java.util.List;

import stubserver.Store;

public class ContactPendingTest extends ContactScreens {

    @Test
    public void invitedPeopleWaitAmongPendingInvitesUntilTheyRegister() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        store.seedInvites(ann.id, "dora@acme.com", "gus@gmail.com");
        openContacts("ann@acme.com");
        ContactFragment contacts = shown(ContactFragment.class);
        tab(view(contacts, R.id.custom_tab), 2);
        ListView groups = view(shown(ContactListGroupFragment.class), R.id.lv_contact_group);
        assertEquals(List.of("New", "1", "Pending Invites", "2"), waitFor(groups, "Pending Invites", "2"));
        // Row 1 is the Pending Invites group, since the texts above put New and its count first;
        // the row's index serves as both position and id.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        ContactPendingFragment pending = shown(ContactPendingFragment.class);
        ListView list = view(pending, R.id.lv_contact_pending);
        assertEquals(List.of("D", "dora@acme.com", "inTouch invitation sent", "G", "gus@gmail.com", "Guest - inTouch invitation sent"),
                waitFor(list, "gus@gmail.com"));

        // Dora validates with the code from her invitation mail, which registers her on the stub
        // server and so should take her out of the pending list.
        store.validate(server.lastMail("dora@acme.com").code, "dora@acme.com", PASSWORD);
        pending.onRefresh();
        waitUntil("Dora's invitation gone", () -> !texts(list).contains("dora@acme.com"));
        assertTrue(texts(list).contains("gus@gmail.com"));
    }
}

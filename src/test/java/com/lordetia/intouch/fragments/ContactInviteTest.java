/*
 * Covers inviting people from the contacts screens: a colleague by mail straight from the
 * invitation form, guests through the guest screen, and guests added while starting a new chat.
 * The form is filled and sent the same way each time, and where the app goes next depends on the
 * address entered. Results are read from the stub store under its lock and from the server's
 * outgoing mail, and a validated invitation's company role shows whether the person joined as
 * member or guest.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;

public class ContactInviteTest extends ContactScreens {

    /**
     * Returns the first invitation stored for the address, or null when none exists yet.
     */
    private Store.Invite invite(String email) {
        synchronized (store) {
            return store.invites.values().stream().filter(v -> v.email.equals(email)).findFirst().orElse(null);
        }
    }

    /**
     * Opens the form with the add icon on the contacts screen, so that screen must be showing.
     */
    private void fillInvitation(String email, String first, String last) {
        view(shown(ContactFragment.class), R.id.imgv_navigation_add).performClick();
        InviteContactFragment form = shown(InviteContactFragment.class);
        ((EditText) view(form, R.id.edt_email)).setText(email);
        ((EditText) view(form, R.id.edt_firt_name)).setText(first);
        ((EditText) view(form, R.id.edt_last_name)).setText(last);
        view(form, R.id.bt_invite).performClick();
        idle();
    }

    @Test
    public void aColleagueIsInvitedByMailAndAGuestThroughTheGuestScreen() {
        seedUser("ann@acme.com", "Ann", "Archer");
        openContacts("ann@acme.com");

        // The colleague's invitation is mailed at once, and the list returns with a success toast.
        fillInvitation("erin@acme.com", "Erin", "Eade");
        waitUntil("Erin's invitation mailed", () -> server.lastMail("erin@acme.com") != null);
        assertEquals("Erin", invite("erin@acme.com").firstName);
        waitUntil("toast", () -> main.getString(R.string.invite_success).equals(ShadowToast.getTextOfLatestToast()));
        shown(ContactListFragment.class);

        // This address instead opens the guest screen, and no invitation exists until it is sent
        // from there.
        fillInvitation("gus@gmail.com", "Gus", "Gray");
        InviteGuestFragment guests = shown(InviteGuestFragment.class);
        ListView list = view(guests, R.id.lv_invite);
        assertTrue(texts(list).contains("gus@gmail.com"));
        assertEquals(null, invite("gus@gmail.com"));
        ((EditText) view(guests, R.id.edt_message)).setText("Join our projects");
        view(guests, R.id.bt_invite).performClick();
        waitUntil("Gus's invitation mailed", () -> server.lastMail("gus@gmail.com") != null);
        // The message typed on the guest screen begins the mail body.
        assertTrue(server.lastMail("gus@gmail.com").body.startsWith("Join our projects"));
        shown(ContactListFragment.class);

        // Validating each mailed code with a password accepts the invitation; the guest joins as
        // GUEST, the colleague as MEMBER.
        store.validate(server.lastMail("gus@gmail.com").code, "gus@gmail.com", PASSWORD);
        store.validate(server.lastMail("erin@acme.com").code, "erin@acme.com", PASSWORD);
        synchronized (store) {
            assertEquals("GUEST", store.byEmail("gus@gmail.com").companies.get("Acme"));
            assertEquals("MEMBER", store.byEmail("erin@acme.com").companies.get("Acme"));
        }
    }

    @Test
    public void anInvitationJustSentIsPendingWithoutARefresh() {
        seedUser("ann@acme.com", "Ann", "Archer");
        openContacts("ann@acme.com");
        fillInvitation("erin@acme.com", "Erin", "Eade");
        waitUntil("toast", () -> main.getString(R.string.invite_success).equals(ShadowToast.getTextOfLatestToast()));
        shown(ContactListFragment.class);

        // No pull-to-refresh: the groups tab counts the invitation and the Pending screen lists it.
        tab(view(shown(ContactFragment.class), R.id.custom_tab), 2);
        ListView groups = view(shown(ContactListGroupFragment.class), R.id.lv_contact_group);
        // Rows come as title and count: New with 1, and Pending Invites with 1 for the invitation
        // just sent.
        waitUntil("Pending Invites 1", () -> texts(groups).equals(List.of("New", "1", "Pending Invites", "1")));
        // Child 1 is the Pending Invites row.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        ListView list = view(shown(ContactPendingFragment.class), R.id.lv_contact_pending);
        // The pending row shows the address's initial, the address and the sent state.
        assertEquals(List.of("E", "erin@acme.com", "inTouch invitation sent"), waitFor(list, "erin@acme.com"));
    }

    @Test
    public void guestsAreInvitedToANewChatWithAContactAndAGroup() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        Store.User carl = seedUser("carl@acme.com", "Carl", "Cole");
        // Carl reaches the chat only as a member of Ann's Team group, and Bob is already a
        // favourite, so both ways of adding recipients are used.
        store.seedGroup(ann.id, "Team", carl.id);
        synchronized (store) {
            ann.favorites.add(bob.id);
        }
        openContacts("ann@acme.com");
        ListView contacts = view(shown(ContactListFragment.class), R.id.lv_contact_abc);
        tapRow(waitForRows(contacts, "Bob Baker"), "Bob Baker");
        ListView ways = view(shown(ContactDetailFragment.class), R.id.lv_contact_detail);
        // The chat entry on Bob's card opens a new chat already addressed to him.
        row(waitForRows(ways, "inTouch Chat"), "inTouch Chat").findViewById(R.id.imgv_contact_type).performClick();
        idle();

        NewChatFragment chat = shown(NewChatFragment.class);
        view(chat, R.id.iv_add).performClick();
        idle();
        tab(view(shown(AddFragment.class), R.id.custom_tab), 0);
        ListView favourites = waitForRows(view(shown(AddContactListFavoriteFragment.class), R.id.lv_contact_abc), "Bob Baker");
        // Bob shows checked on the favourites tab because he is already a recipient.
        assertTrue(row(favourites, "Bob Baker").findViewById(R.id.imgv_check).isSelected());
        tab(view(shown(AddFragment.class), R.id.custom_tab), 2);
        // Tapping the group row adds the whole group.
        tapRow(waitForRows(view(shown(AddContactListGroupFragment.class), R.id.lv_contact_abc), "Team", "Carl Cole"), "Team");
        view(shown(AddFragment.class), R.id.bt_add).performClick();
        waitUntil("Team among the chosen", () -> texts(shown(NewChatFragment.class).getView()).toString().contains("Team"));
        chat = shown(NewChatFragment.class);
        EditText to = view(chat, R.id.input_view);
        // Each typed guest address is closed with the Done action, which turns it into a
        // recipient.
        for (String guest : new String[] {"gus@gmail.com", "dan@yahoo.com"}) {
            to.append(guest);
            to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ((EditText) view(chat, R.id.edt_message_input)).setText("Hello all");
        // Sending with outside addresses among the recipients leads to the guest screen before the
        // invitation is sent.
        view(chat, R.id.bt_message_send).performClick();
        idle();

        InviteGuestFragment guests = shown(InviteGuestFragment.class);
        ListView list = view(guests, R.id.lv_invite);
        assertTrue(texts(list).containsAll(List.of("gus@gmail.com", "dan@yahoo.com")));
        // Removing Dan from the guest list keeps him from being invited.
        row(list, "dan@yahoo.com").findViewById(R.id.imgv_delete).performClick();
        idle();
        assertFalse(texts(list).contains("dan@yahoo.com"));
        view(guests, R.id.bt_invite).performClick();

        waitUntil("Gus invited to the chat", () -> invite("gus@gmail.com") != null);
        synchronized (store) {
            // The invitation carries the new chat's id, and the chat includes Ann, Bob and the
            // group's Carl.
            Store.Chat created = store.chats.get(invite("gus@gmail.com").chatId);
            assertTrue(created.users.containsAll(List.of(ann.id, bob.id, carl.id)));
            assertEquals(null, invite("dan@yahoo.com"));
        }
        // The chat's detail screen must be showing at the end.
        shown(ChatDetailFragment.class);
    }
}

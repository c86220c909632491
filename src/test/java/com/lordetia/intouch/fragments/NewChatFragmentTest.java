/*
 * Tests the new-chat screen. Recipients come from a search box that matches colleagues by name and
 * also accepts outside addresses, which become guest invitations. Sending the first message
 * creates the chat in the store and opens its conversation. The second test checks the cap of five
 * members, counting the signed-in user, from both the alphabetical contact list and a typed
 * address. enter() appends text and fires the keyboard's done action, which turns typed text into
 * a recipient in the To field.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import stubserver.Store;

public class NewChatFragmentTest extends ChatScreens {

    @Test
    public void aNewChatWithAColleagueAndAGuestIsCreatedTheGuestInvitedAndItOpens() {
        openApp();
        click(main, R.id.imgv_navigation_add);
        waitForBackgroundWork();
        EditText to = main.findViewById(R.id.input_view);
        to.append("Bo");
        ListView found = list(R.id.lv_new_post_search);
        // Typing "Bo" narrows the search to a single colleague.
        assertEquals(List.of("Bob Baker"), texts(found, R.id.text_view));
        tapRow(found, 0);
        // An address that matches no colleague is still accepted as a recipient.
        enter(to, "zed@gmail.com");
        assertEquals("To:  Bob Baker,  zed@gmail.com,  ", to.getText().toString());
        type(main, R.id.edt_message_input, "Welcome");
        click(main, R.id.bt_message_send);
        // With a guest among the recipients, sending first shows an invitation screen that repeats
        // the message and lists the guest. The chat is awaited only after bt_invite.
        assertEquals("Welcome", ((TextView) main.findViewById(R.id.edt_message)).getText().toString());
        assertEquals(List.of("zed@gmail.com"), texts(list(R.id.lv_invite), R.id.tv_guest_email));
        click(main, R.id.bt_invite);

        waitUntil("conversation open", () -> list(R.id.lv_message) != null && count(list(R.id.lv_message)) == 1);
        assertEquals(List.of("> Welcome"), conversation(list(R.id.lv_message)));
        synchronized (store) {
            Store.Chat chat = store.chats.values().iterator().next();
            // The guest is not a chat member. The members are the sender and the colleague, while
            // the guest gets a separate invite carrying the chat id and the first message.
            assertEquals(Set.of(ann.id, bob.id), Set.copyOf(chat.users));
            assertEquals("Welcome", chat.messages.get(0).text);
            Store.Invite invite = store.invites.values().iterator().next();
            assertEquals(List.of("zed@gmail.com", chat.id, "Welcome"), List.of(invite.email, invite.chatId, invite.message));
        }
        // The invitation mail to the guest is the first mail in the outbox.
        assertEquals("zed@gmail.com", server.outbox().get(0).to);
    }

    @Test
    public void aChatTakesAtMostFiveMembersAndAColleaguesAddressIsGoodNews() {
        seedUser("dee@acme.com", "Dee", "Dunn");
        seedUser("eve@acme.com", "Eve", "Egan");
        seedUser("fay@acme.com", "Fay", "Ford");
        openApp();
        click(main, R.id.imgv_navigation_add);
        click(main, R.id.iv_add);
        ListView abc = list(R.id.lv_contact_abc);
        // Rows are tapped by position, so the list must first reach its full ten rows.
        waitUntil("contacts by last name", () -> count(abc) == 10);
        for (int row : new int[] {5, 7, 9}) {
            // Rows 5, 7 and 9 are the three extra colleagues, as the To line later shows them in
            // that order.
            tapRow(abc, row);
        }
        click(main, R.id.imgv_navigation_search);
        // Searching a colleague's exact address opens a dialog showing that colleague instead of
        // adding a guest. The To line later includes that colleague.
        enter(main.findViewById(R.id.edt_search), "bob@acme.com");
        Dialog goodNews = ShadowDialog.getLatestDialog();
        assertEquals("Bob Baker", ((TextView) goodNews.findViewById(R.id.tv_first_name)).getText().toString());
        goodNews.findViewById(R.id.imgv_cancel).performClick();
        click(main, R.id.bt_logo);

        tapRow(list(R.id.lv_contact_abc), 3);
        // Four picks plus the signed-in user fill the chat, so tapping another row shows the
        // cannot-add alert.
        assertEquals(main.getString(R.string.cannot_add_more_chat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(main, R.id.bt_add);
        EditText to = main.findViewById(R.id.input_view);
        assertEquals("To:  Dee Dunn,  Eve Egan,  Fay Ford,  Bob Baker,  ", to.getText().toString());
        enter(to, "zed@gmail.com");
        // Once the cap is reached, a typed guest address is refused with the same alert.
        assertEquals(main.getString(R.string.cannot_add_more_chat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(main, R.id.edt_message_input, "Hi all");
        click(main, R.id.bt_message_send);
        // The created chat must hold exactly five users, that is the signed-in user and the four
        // picks.
        waitUntil("chat of five", () -> {
            synchronized (store) {
                return store.chats.size() == 1 && store.chats.values().iterator().next().users.size() == 5;
            }
        });
    }

    /**
     * Appends to the field's current text, then sends IME_ACTION_DONE so the field commits it, and
     * idles so the resulting UI work runs before the next assertion.
     */
    private void enter(EditText field, String text) {
        field.append(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }
}

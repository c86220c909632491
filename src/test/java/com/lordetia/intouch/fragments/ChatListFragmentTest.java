/*
 * Drives the chat list as the seeded user Ann through the shared chat-screen helpers, checking the
 * list's order, previews, unread marks, message search, hiding a chat and paging. Each test first
 * seeds chats and messages in the stub store, then opens the app and polls the list's adapter,
 * because the list fills from server replies.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import stubserver.Store;

public class ChatListFragmentTest extends ChatScreens {

    @Test
    public void chatsShowNewestFirstWithLastMessageAndUnreadMarkAndCanBeSearchedAndHidden() {
        // Bob's chat ends with Ann's reply 20 minutes ago and Cid's with his message 10 minutes
        // ago, so Cid's chat is newer and lists first.
        Store.Chat withBob = store.createChat("Acme", bob.id, List.of(ann.id));
        say(withBob, bob, "Hi Ann", 30);
        say(withBob, ann, "Hi Bob", 20);
        Store.Chat withCid = store.createChat("Acme", cid.id, List.of(ann.id));
        say(withCid, cid, "Lunch?", 10);
        openApp();
        ListView chats = list(R.id.lv_chat_list);
        waitUntil("both chats listed", () -> texts(chats, R.id.tv_chat_partner).equals(List.of("Cid Cole", "Bob Baker")));
        assertEquals(List.of("Lunch?", "Hi Bob"), texts(chats, R.id.tv_chat_sub_content));
        // The first row ends with Cid's own message and carries the mark; the second ends with
        // Ann's reply and has none.
        assertNotNull(mark(chats, 0));
        assertNull(mark(chats, 1));

        // Zero minutes ago makes Bob's chat the newest, and the refresh in comeBack must move it
        // above Cid's.
        say(withBob, bob, "Are you there?", 0);
        comeBack();
        waitUntil("Bob's new message on top", () -> texts(chats, R.id.tv_chat_sub_content).equals(List.of("Are you there?", "Lunch?")));
        assertNotNull(mark(chats, 0));

        click(main, R.id.imgv_navigation_search);
        type(main, R.id.edt_navigation_search, "hi");
        // The query "hi" matches Bob's chat's two greetings whatever their letter case.
        waitUntil("messages found", () -> texts(list(R.id.lv_search), R.id.text_view).equals(List.of("Hi Ann", "Hi Bob")));
        tapRow(list(R.id.lv_search), 0);
        // Three messages: the two greetings and the later question.
        waitUntil("its chat opens", () -> list(R.id.lv_message) != null && count(list(R.id.lv_message)) == 3);
        click(main, R.id.bt_logo);
        waitUntil("back to the list", () -> list(R.id.lv_chat_list) != null);
        ListView again = list(R.id.lv_chat_list);
        waitUntil("listed again", () -> count(again) == 2);

        // Row 1 is now Cid's chat, below Bob's newer one; swiping it reveals the delete cell.
        swipeLeft(again, 1);
        click(main, com.galdaro.nmuikit.R.id.nmcell_view_delete);
        waitUntil("chat with Cid hidden", () -> count(again) == 1);
        settle();
        assertEquals(List.of("Bob Baker"), texts(again, R.id.tv_chat_partner));
        // Read under the store's lock, the same lock say() holds while changing chats; hiding
        // records only the user who hid it.
        synchronized (store) {
            assertEquals(Set.of(ann.id), withCid.hiddenFor);
        }
    }

    @Test
    public void loadMoreBringsOlderChatsWithTheirMessagesUntilNoneAreLeft() {
        // Chat i gets its one message i minutes ago, so the list runs from m1 (newest) to m22, and
        // 22 chats exceed the first page of 20.
        for (int i = 1; i <= 22; i++) {
            Store.User other = seedUser("u" + i + "@acme.com", "U" + i, "Ulm");
            say(store.createChat("Acme", other.id, List.of(ann.id)), other, "m" + i, i);
        }
        openApp();
        ListView chats = list(R.id.lv_chat_list);
        waitUntil("first page", () -> count(chats) == 20);
        // Selecting the last of the 20 loaded rows scrolls to the bottom before the load-more
        // control is tapped.
        chats.setSelection(19);
        click(main, R.id.frame_load_more);
        waitUntil("older chats", () -> count(chats) == 22);
        // Checks the seam between pages: row 19 comes from the first page, rows 20 and 21 from the
        // second.
        waitUntil("with their messages", () -> texts(chats, R.id.tv_chat_sub_content).subList(19, 22).equals(List.of("m20", "m21", "m22")));
        // A second tap finds nothing older; once the loading dialog is gone the count must still
        // be 22.
        click(main, R.id.frame_load_more);
        settle();
        waitUntil("no more", () -> !shown(ShadowDialog.getLatestDialog()));
        assertEquals(22, count(chats));
    }

    /**
     * Builds the row afresh with no recycled view and returns the left compound drawable of the
     * partner name, null when the row shows no mark; the row index is used as given, without the
     * header offset that texts() adds.
     */
    private static Object mark(ListView chats, int row) {
        View view = chats.getAdapter().getView(row, null, chats);
        return ((TextView) view.findViewById(R.id.tv_chat_partner)).getCompoundDrawables()[0];
    }

}

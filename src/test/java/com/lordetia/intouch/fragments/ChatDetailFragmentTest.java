/*
 * Drives the open chat screen of the signed-in member against the stub server. Messages seeded
 * through say appear with larger last arguments above smaller ones, and conversation renders each
 * row as "<" for received and ">" for own text. Peer objects act as other members' apps on the
 * live chat connection: they type, check what they received and are closed at the end. Tests cover
 * live messages and typing lines, read state and badges, delivery after sockets drop,
 * reconnection, attachments, edit mode and paging, polling with waitUntil because delivery is
 * asynchronous.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.AuthObj;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Store;

public class ChatDetailFragmentTest extends ChatScreens {

    @Test
    public void conversationShowsHistoryTypingAndMessagesSentAndReceivedLive() throws Exception {
        Store.Chat chat = store.createChat("Acme", bob.id, List.of(ann.id));
        say(chat, bob, "Hi Ann", 30);
        say(chat, ann, "Hi Bob", 20);
        say(chat, bob, "How are you?", 10);
        Peer bobsApp = new Peer(chat, bob);
        openApp();
        ListView messages = openChat(0);
        waitUntil("history", () -> count(messages) == 3);
        assertEquals(List.of("< Hi Ann", "> Hi Bob", "< How are you?"), conversation(messages));
        assertEquals("Bob Baker", ((TextView) main.findViewById(R.id.tv_chat_1)).getText().toString());
        ImageView avatar = main.findViewById(R.id.imgv_chat_avatar);
        waitUntil("Bob's avatar from the server", () -> avatar.getDrawable() instanceof BitmapDrawable);

        typeUntilSeen(bobsApp, "Fine");
        bobsApp.typing();
        // The typing row sits after the three history rows at position 3 and holds one child while
        // someone types.
        ViewGroup typing = (ViewGroup) messages.getAdapter().getView(3, null, messages);
        waitUntil("Ann sees Bob typing", () -> typing.getChildCount() == 1);

        type(main, R.id.edt_message_input, "Fine, thanks");
        click(main, R.id.bt_message_send);
        waitUntil("own message echoed", () -> count(messages) == 4);
        store.postMessage(chat.id, bob.id, "Great", null);
        waitUntil("Bob's message arrives", () -> count(messages) == 5);
        assertEquals(List.of("> Fine, thanks", "< Great"), conversation(messages).subList(3, 5));
        // The sender's arriving message empties the typing row.
        assertEquals(0, typing.getChildCount());
        waitUntil("Bob's app got it", () -> bobsApp.received("Fine, thanks"));
        synchronized (store) {
            // Index 3 is the message just sent, stored under the viewer's id as sender.
            assertEquals(ann.id, chat.messages.get(3).sender);
            assertEquals("Fine, thanks", chat.messages.get(3).text);
        }
        // Every message, the viewer's own included, must end up marked READ for the viewer on the
        // server.
        waitUntil("all read by Ann on the server", () -> {
            synchronized (store) {
                return chat.messages.stream().allMatch(m -> "READ".equals(m.read.get(ann.id)));
            }
        });
        bobsApp.close();
    }

    @Test
    public void withFourTypingTheLineNamesThreeAndOneOther() throws Exception {
        Store.User dan = seedUser("dan@acme.com", "Dan", "Dunn"), eve = seedUser("eve@acme.com", "Eve", "Evans");
        Store.Chat chat = store.seedChat("Acme", bob.id, "Hi all", ann.id, cid.id, dan.id, eve.id);
        List<Peer> others = List.of(new Peer(chat, bob), new Peer(chat, cid), new Peer(chat, dan), new Peer(chat, eve));
        openApp();
        ListView messages = openChat(0);
        typeUntilSeen(others.get(0), "Hi");
        // With one seeded message, the typing row is at position 1.
        ViewGroup typing = (ViewGroup) messages.getAdapter().getView(1, null, messages);
        // One at a time, so the names come in this order.
        String[] lines = {"Bob", "Bob, Cid", "Bob, Cid, Dan", "Bob, Cid, Dan and 1 other"};
        for (int i = 0; i < 4; i++) {
            others.get(i).typing();
            String line = lines[i];
            waitUntil("typing line reads " + line, () -> typing.getChildCount() == 1
                    && line.equals(((TextView) typing.findViewById(R.id.tv_typing_name)).getText().toString()));
        }
        for (Peer p : others) p.close();
    }

    /**
     * Two unread messages show 2 on the chat tab badge and in the all-companies count; opening the
     * chat marks them read on the server, after which the badge hides and the count reaches zero.
     */
    @Test
    public void shownMessagesAreReadOnTheServerAndTheCountsAndBadgeFollow() {
        Store.Chat chat = store.createChat("Acme", bob.id, List.of(ann.id));
        say(chat, bob, "One", 20);
        say(chat, bob, "Two", 10);
        openApp();
        TextView badge = main.getBtnChat().findViewById(R.id.tv_number);
        waitUntil("tab badge", () -> badge.isShown() && badge.getText().toString().equals("2"));
        assertEquals(2, AuthObj.load().getUnreadAllCompanies());

        openChat(0);
        waitUntil("read on the server", () -> store.unread(ann.id, "Acme") == 0);
        waitUntil("tab badge cleared", () -> !badge.isShown());
        waitUntil("company count", () -> AuthObj.load().getUnreadAllCompanies() == 0);
    }

    /**
     * After the server drops the chat sockets and a new peer connects, the sent message must still
     * be stored and delivered, with no typing event reaching the peer.
     */
    @Test
    public void whenTheSocketClosesMessagesGoOverHttps() throws Exception {
        Store.Chat chat = store.seedChat("Acme", bob.id, "Hi Ann", ann.id);
        Peer bobsApp = new Peer(chat, bob);
        openApp();
        ListView messages = openChat(0);
        typeUntilSeen(bobsApp, "Hi");
        server.dropChatSockets();
        Peer bobAgain = new Peer(chat, bob);
        settle();
        type(main, R.id.edt_message_input, "Are you there?");
        click(main, R.id.bt_message_send);
        waitUntil("sent and shown", () -> count(messages) == 2);
        assertFalse("no socket, so no typing", bobAgain.received("Typing"));
        assertEquals("> Are you there?", conversation(messages).get(1));
        waitUntil("Bob's app got it", () -> bobAgain.received("Are you there?"));
        synchronized (store) {
            assertEquals("Are you there?", chat.messages.get(1).text);
        }
    }

    /**
     * comeBack leaves the app and returns; a new peer's typing must be seen again.
     */
    @Test
    public void afterLeavingTheAppAndComingBackTheChatIsLiveAgain() throws Exception {
        Store.Chat chat = store.seedChat("Acme", bob.id, "Hi Ann", ann.id);
        Peer bobsApp = new Peer(chat, bob);
        openApp();
        openChat(0);
        typeUntilSeen(bobsApp, "Hi");
        comeBack();
        typeUntilSeen(new Peer(chat, bob), "Back again");
    }

    @Test
    public void aMessageWithAnAttachmentShowsItsCell() throws Exception {
        Store.Chat chat = store.seedChat("Acme", bob.id, "Hi Ann", ann.id);
        Peer bobsApp = new Peer(chat, bob);
        openApp();
        ListView messages = openChat(0);
        typeUntilSeen(bobsApp, "Hi");
        Store.Media photo = store.addMedia("Acme", bob.id, "CHAT_ATTACHMENT", "photo.png", "image/png", new byte[] {1});
        store.postMessage(chat.id, bob.id, "", photo.id);
        waitUntil("photo arrives", () -> count(messages) == 2);
        View cell = messages.getAdapter().getView(1, null, messages);
        assertTrue(cell.findViewById(R.id.imgv_message_drawable).getVisibility() == View.VISIBLE);
        assertTrue(cell.findViewById(R.id.tv_message_content).getVisibility() == View.GONE);
        click(main, R.id.bt_logo);
        ListView chats = list(R.id.lv_chat_list);
        waitUntil("chat list shows the attachment", () -> texts(chats, R.id.tv_chat_sub_content).equals(List.of(main.getString(R.string.attachment_media))));
    }

    /**
     * The first two rows, text and photo from the other member, are checked. Sharing builds one
     * line per message as sender name, colon and text, with the photo given as a media content URL
     * carrying the viewer's id and the share token. Deleting the selection, then all, removes rows
     * only on the screen: the server keeps three messages and load more brings them back.
     */
    @Test
    public void inEditModeSelectedAttachmentsAreSharedWithTheirTokenAndMessagesDeletedHere() {
        Store.Chat chat = store.createChat("Acme", bob.id, List.of(ann.id));
        Store.Media photo = store.addMedia("Acme", bob.id, "CHAT_ATTACHMENT", "photo.png", "image/png", new byte[] {1});
        say(chat, bob, "Look", 3);
        say(chat, bob, "", 2, photo.id);
        say(chat, ann, "Nice", 1);
        // A second chat gives the list a row whose preview must stay intact.
        say(store.createChat("Acme", cid.id, List.of(ann.id)), cid, "Lunch?", 9);
        openApp();
        ListView messages = openChat(0);
        waitUntil("history", () -> count(messages) == 3);
        click(main, R.id.bt_message_edit);
        check(messages, 0);
        check(messages, 1);
        click(main, R.id.imgv_message_share);
        Intent chooser = nextStarted(main);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        synchronized (store) {
            assertEquals("Bob Baker: Look\nBob Baker: https://media.example/app-media/companies/Acme/media/content?requestedby="
                    + ann.id + "&mediatoken=" + photo.shareToken + "\n", text);
        }

        click(main, R.id.bt_message_delete_selected);
        assertEquals(List.of("> Nice"), conversation(messages));
        click(main, R.id.bt_message_delete_all);
        assertEquals(0, count(messages));
        click(main, R.id.bt_message_cancel);
        click(main, R.id.bt_logo);
        // The emptied chat shows no preview while the other chat keeps its own.
        waitUntil("no last message", () -> texts(list(R.id.lv_chat_list), R.id.tv_chat_sub_content).equals(List.of("", "Lunch?")));
        synchronized (store) {
            assertEquals(3, chat.messages.size());
        }
        ListView again = openChat(0);
        click(main, R.id.frame_load_more);
        waitUntil("loaded again", () -> count(again) == 3);
        assertEquals(List.of("< Look", "< ", "> Nice"), conversation(again));
    }

    /**
     * Scrolls the row into view and lets the UI settle first, because getChildAt counts only
     * visible children from the first visible position; row 5 with position 3 first visible is
     * child 2.
     */
    private void check(ListView messages, int row) {
        messages.setSelection(row);
        idle();
        messages.getChildAt(row - messages.getFirstVisiblePosition()).findViewById(R.id.imgv_check).performClick();
    }

    /**
     * Twenty-two messages are seeded oldest first with ages 22 down to 1. The first page holds the
     * newest twenty, so m20 is at the top; one load more adds the two older ones, and the next
     * finds none.
     */
    @Test
    public void loadMoreBringsOlderMessagesUntilNoneAreLeft() {
        Store.Chat chat = store.createChat("Acme", bob.id, List.of(ann.id));
        for (int i = 22; i >= 1; i--) {
            say(chat, bob, "m" + i, i);
        }
        openApp();
        ListView messages = openChat(0);
        waitUntil("newest page", () -> count(messages) == 20);
        assertEquals("m20", texts(messages, R.id.tv_message_content).get(0));
        messages.setSelection(0);
        click(main, R.id.frame_load_more);
        waitUntil("older messages", () -> count(messages) == 22);
        assertEquals(List.of("m22", "m21", "m20"), texts(messages, R.id.tv_message_content).subList(0, 3));
        click(main, R.id.frame_load_more);
        settle();
        // With nothing left to load, no dialog may stay showing and the count stays 22.
        waitUntil("no more", () -> !shown(ShadowDialog.getLatestDialog()));
        assertEquals(22, count(messages));
    }
}

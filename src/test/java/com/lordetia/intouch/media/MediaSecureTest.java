/*
 * Tests secure attachments. Sending through the preview's secure button marks the uploaded media
 * SECURE and limits it to the members of the chat or of a new discussion. A secure file received
 * in a chat is downloaded afresh each time it is opened and is reported as viewed. The first two
 * tests wait until the store shows recipients as well as the post and read media under
 * synchronized(store). The third seeds a secure message from another member and opens it twice,
 * expecting a new download dialog and a view intent each time.
 */
package com.lordetia.intouch.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.dialogs.DownloadProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.Store;

public class MediaSecureTest extends MediaTest {

    @Test
    public void aSecurePhotoIsMarkedSecureForTheChatsMembers() {
        SlidingActivity main = start("ann@acme.com");
        openChat(main);
        choose(main, main.findViewById(R.id.bt_message_add_file), "Take photo");
        byte[] photo = jpeg(0x555555);
        capture(main, MediaStore.ACTION_IMAGE_CAPTURE, photo).findViewById(R.id.btn_send_secure).performClick();

        // Both the second message and a non-empty recipient list are awaited, so the check does
        // not run before recipients are set.
        waitUntil("marked secure", () -> { synchronized (store) { return chat.messages.size() == 2
                && !store.media.get(chat.messages.get(1).attachmentId).recipients.isEmpty(); } });
        synchronized (store) {
            Store.Media media = store.media.get(chat.messages.get(1).attachmentId);
            assertEquals("SECURE", media.attachmentType);
            // Recipients are the chat's two members, compared as sets so that their order does not
            // matter.
            assertEquals(new HashSet<>(Arrays.asList(ann.id, bob.id)), new HashSet<>(media.recipients));
            assertArrayEquals(photo, media.bytes);
        }
        // In the message list a secure picture is drawn with the secure-image icon resource
        // instead of the photo.
        imageIn(main, R.id.lv_message, R.id.imgv_message_drawable,
                v -> shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.selector_icon_image_secure);
    }

    @Test
    public void aSecurePhotoOfANewDiscussionIsMarkedForItsParticipants() {
        // An extra colleague whose name does not match the search "Bob", so the single search
        // result is the one being added.
        seedUser("cy@acme.com", "Cy", "Cole");
        SlidingActivity main = start("ann@acme.com");
        main.findViewById(R.id.tab_discussion).findViewById(R.id.imgv_icon).performClick();
        waitUntil("discussion tab", () -> main.findViewById(R.id.lv_discussion) != null);
        View list = main.findViewById(R.id.lv_discussion);
        while (list.findViewById(R.id.imgv_navigation_add) == null) list = (View) list.getParent();
        list.findViewById(R.id.imgv_navigation_add).performClick();
        waitUntil("new discussion", () -> main.findViewById(R.id.edt_new_post_topic) != null);
        ((EditText) main.findViewById(R.id.input_view)).append("Bob");
        ListView found = main.findViewById(R.id.lv_new_post_search);
        waitUntil("Bob found", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        type(main, R.id.edt_new_post_topic, "Salaries");
        type(main, R.id.edt_new_post_description, "Next year's");
        // Uses the new-discussion screen's own media button.
        choose(main, main.getBtnAddMedia(), "Take photo");
        capture(main, MediaStore.ACTION_IMAGE_CAPTURE, jpeg(0x777777)).findViewById(R.id.btn_send_secure).performClick();
        // The secure photo is held on the form until creation and shows in the attached-media
        // area.
        waitUntil("attached", () -> main.findViewById(R.id.layout_attached_media).isShown());
        click(main, R.id.btn_create);

        // The store already holds one discussion, so the second in iteration order is taken as the
        // new one.
        waitUntil("created and marked", () -> { synchronized (store) { return store.discussions.size() == 2
                && !store.media.get(store.discussions.values().stream().skip(1).findFirst().get().mediaId).recipients.isEmpty(); } });
        synchronized (store) {
            Store.Media media = store.media.get(store.discussions.values().stream().skip(1).findFirst().get().mediaId);
            assertEquals("SECURE", media.attachmentType);
            // Only the creator and the picked participant are recipients, not the other seeded
            // colleague.
            assertEquals(new HashSet<>(Arrays.asList(ann.id, bob.id)), new HashSet<>(media.recipients));
        }
    }

    @Test
    public void aSecureFileIsFetchedAgainOnEveryViewAndReportedViewed() {
        Store.Media media = store.addMedia("Acme", bob.id, "CHAT_ATTACHMENT", "salaries.jpg", "image/jpeg", jpeg(0x990000));
        // The secure media is seeded as sent by another member, so the signed-in user is a
        // receiver of it.
        media.attachmentType = "SECURE";
        media.recipients.addAll(List.of(ann.id, bob.id));
        store.postMessage(chat.id, bob.id, "for your eyes only", media.id);
        SlidingActivity main = start("ann@acme.com");
        openChat(main);

        // Two opens, and each must start its own download instead of reusing the first.
        for (int view = 1; view <= 2; view++) {
            Dialog before = ShadowDialog.getLatestDialog();
            imageIn(main, R.id.lv_message, R.id.imgv_message_drawable, v -> true).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
            // Each open shows a fresh download dialog, not the one from the previous open.
            assertNotSame(before, ShadowDialog.getLatestDialog());
            // After the download the file is handed on with a view intent.
            assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
            // Copied into a local variable because the lambda can only capture a variable that is
            // effectively final. The fetch count must equal the pass number, for example 2 after
            // the second open.
            int fetched = view;
            waitUntil("reported viewed", () -> { synchronized (store) { return media.fetches.size() == fetched && media.viewedBy.contains(ann.id); } });
        }
    }
}

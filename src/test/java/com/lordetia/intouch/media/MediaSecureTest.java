package com.lordetia.intouch.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
        Intent camera = nextStarted(main);
        byte[] photo = jpeg(0x555555);
        write(DeviceMedia.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), photo);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_secure).performClick();

        waitUntil("marked secure", () -> { synchronized (store) { return chat.messages.size() == 2
                && !store.media.get(chat.messages.get(1).attachmentId).recipients.isEmpty(); } });
        synchronized (store) {
            Store.Media media = store.media.get(chat.messages.get(1).attachmentId);
            assertEquals("SECURE", media.attachmentType);
            assertEquals(new HashSet<>(Arrays.asList(ann.id, bob.id)), new HashSet<>(media.recipients));
            assertArrayEquals(photo, media.bytes);
        }
        imageIn(main, R.id.lv_message, R.id.imgv_message_drawable,
                v -> shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.selector_icon_image_secure);
    }

    @Test
    public void aSecureFileIsFetchedAgainOnEveryViewAndReportedViewed() {
        Store.Media media = store.addMedia("acme.com", bob.id, "CHAT_ATTACHMENT", "salaries.jpg", "image/jpeg", jpeg(0x990000));
        media.attachmentType = "SECURE";
        media.recipients.addAll(List.of(ann.id, bob.id));
        store.postMessage(chat.id, bob.id, "for your eyes only", media.id);
        SlidingActivity main = start("ann@acme.com");
        openChat(main);

        for (int view = 1; view <= 2; view++) {
            Dialog before = ShadowDialog.getLatestDialog();
            imageIn(main, R.id.lv_message, R.id.imgv_message_drawable, v -> true).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
            int fetched = view;
            waitUntil("reported viewed", () -> { synchronized (store) { return media.fetches.size() == fetched && media.viewedBy.contains(ann.id); } });
        }
    }
}

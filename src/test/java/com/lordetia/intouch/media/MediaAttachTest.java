package com.lordetia.intouch.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.dialogs.MediaPreviewDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.Store;

public class MediaAttachTest extends MediaTest {

    @Test
    public void aPhotoFromTheCameraIsPreviewedUploadedAndSentWithAChatMessage() {
        SlidingActivity main = start("ann@acme.com");
        openChat(main);
        type(main, R.id.edt_message_input, "our logo");
        choose(main, main.findViewById(R.id.bt_message_add_file), "Take photo");

        Intent camera = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = jpeg(0x3366cc);
        write(DeviceMedia.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), photo);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof MediaPreviewDialog && preview.isShowing());
        assertNotNull(((ImageView) preview.findViewById(R.id.imgv_image)).getDrawable());
        preview.findViewById(R.id.btn_send).performClick();

        waitUntil("message sent", () -> { synchronized (store) { return chat.messages.size() == 2; } });
        synchronized (store) {
            Store.Message sent = chat.messages.get(1);
            Store.Media media = store.media.get(sent.attachmentId);
            assertEquals("our logo", sent.text);
            assertEquals("CHAT_ATTACHMENT", media.objectType);
            assertEquals("IMAGE", media.mediaType);
            assertArrayEquals(photo, media.bytes);
        }
        waitUntil("preview closed", () -> !preview.isShowing());
        thumbnailIn(main, R.id.lv_message, R.id.imgv_message_drawable);
    }

    @Test
    public void aVideoFromTheFileExplorerGoesWithAComment() {
        byte[] clip = "a short clip".getBytes();
        File video = video(new File(Environment.getExternalStorageDirectory(), "clip.mp4"), clip, 0xff00aa00);
        SlidingActivity main = start("ann@acme.com");
        openDiscussion(main);
        type(main, R.id.edt_message_input, "the demo");
        choose(main, main.findViewById(R.id.bt_message_add_file), "Choose file");
        pickWithFileExplorer(main, video);

        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof MediaPreviewDialog && preview.isShowing());
        assertTrue(preview.findViewById(R.id.video_view).isShown());
        preview.findViewById(R.id.btn_send).performClick();

        waitUntil("comment posted", () -> { synchronized (store) { return discussion.comments.size() == 1; } });
        synchronized (store) {
            Store.Comment comment = discussion.comments.get(0);
            Store.Media media = store.media.get(comment.attachmentId);
            assertEquals("the demo", comment.text);
            assertEquals("VIDEO", media.mediaType);
            assertEquals("clip.mp4", media.objectId);
            assertArrayEquals(clip, media.bytes);
        }
        thumbnailIn(main, R.id.lv_discussion_comments, R.id.discussion_imgv_comment_attachment);
    }
}

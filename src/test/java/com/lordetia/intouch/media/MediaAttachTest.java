/*
 * Tests attaching media to chat messages and discussion comments. A photo or video from a camera
 * intent, or a file picked in a file explorer, is shown in a preview dialog. Sending uploads it to
 * the stub store and posts it with the text typed beforehand. The file-explorer test checks that
 * the kind comes from the file extension regardless of case, and that a file of another kind opens
 * no preview. Store reads are synchronized because uploads run off the main thread, and the first
 * two tests end by checking that the attachment is drawn in the conversation list.
 */
package com.lordetia.intouch.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
        // Text typed before attaching becomes the text of the message sent with the attachment.
        type(main, R.id.edt_message_input, "our logo");
        choose(main, main.findViewById(R.id.bt_message_add_file), "Take photo");

        byte[] photo = jpeg(0x3366cc);
        Dialog preview = capture(main, MediaStore.ACTION_IMAGE_CAPTURE, photo);
        // The preview's image view must hold a drawable made from the captured bytes.
        assertNotNull(((ImageView) preview.findViewById(R.id.imgv_image)).getDrawable());
        preview.findViewById(R.id.btn_send).performClick();

        // The chat already holds one message, so a count of two means the upload was posted.
        waitUntil("message sent", () -> { synchronized (store) { return chat.messages.size() == 2; } });
        synchronized (store) {
            Store.Message sent = chat.messages.get(1);
            Store.Media media = store.media.get(sent.attachmentId);
            assertEquals("our logo", sent.text);
            assertEquals("CHAT_ATTACHMENT", media.objectType);
            assertEquals("IMAGE", media.mediaType);
            // The stored bytes must equal the captured ones byte for byte.
            assertArrayEquals(photo, media.bytes);
        }
        waitUntil("preview closed", () -> !preview.isShowing());
        thumbnailIn(main, R.id.lv_message, R.id.imgv_message_drawable);
    }

    @Test
    public void aRecordedVideoGoesWithAComment() {
        SlidingActivity main = start("ann@acme.com");
        openDiscussion(main);
        type(main, R.id.edt_message_input, "the demo");
        choose(main, main.findViewById(R.id.bt_message_add_file), "Record video");
        byte[] clip = "a short clip".getBytes();
        Dialog preview = capture(main, MediaStore.ACTION_VIDEO_CAPTURE, clip);
        // For a video the preview shows its video view instead of an image.
        assertTrue(preview.findViewById(R.id.video_view).isShown());
        preview.findViewById(R.id.btn_send).performClick();

        // The discussion starts with no comments, so one comment means the upload was posted.
        waitUntil("comment posted", () -> { synchronized (store) { return discussion.comments.size() == 1; } });
        synchronized (store) {
            Store.Comment comment = discussion.comments.get(0);
            Store.Media media = store.media.get(comment.attachmentId);
            assertEquals("the demo", comment.text);
            assertEquals("VIDEO", media.mediaType);
            // The video is stored under an object id ending in .mp4.
            assertTrue(media.objectId.endsWith(".mp4"));
            assertArrayEquals(clip, media.bytes);
        }
        thumbnailIn(main, R.id.lv_discussion_comments, R.id.discussion_imgv_comment_attachment);
    }

    @Test
    public void theFileExplorersPickIsAnImageOrAVideoByItsExtensionAndOtherFilesAreNotTaken() {
        File storage = Environment.getExternalStorageDirectory();
        // The upper-case extensions .MOV and .PNG check that the kind is judged regardless of
        // case. The .txt file has no media extension.
        File movie = video(new File(storage, "Movies/Trip.MOV"), "movie".getBytes(), 0xff0000ff);
        byte[] logo = jpeg(0x00ff00);
        File picture = write(new File(storage, "Logo.PNG"), logo);
        File notes = write(new File(storage, "notes.txt"), "to do".getBytes());
        SlidingActivity main = start("ann@acme.com");
        openChat(main);

        choose(main, main.findViewById(R.id.bt_message_add_file), "Choose file");
        pickWithFileExplorer(main, movie);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.findViewById(R.id.video_view).isShown());
        // Backing out of the preview sends nothing, so the later message count of two still refers
        // to the picture.
        preview.findViewById(R.id.nav_btn_back).performClick();

        choose(main, main.findViewById(R.id.bt_message_add_file), "Choose file");
        Dialog popover = ShadowDialog.getLatestDialog();
        pickWithFileExplorer(main, notes);
        // Picking the text file leaves the media popover as the latest dialog, so no preview
        // opened.
        assertSame(popover, ShadowDialog.getLatestDialog());

        choose(main, main.findViewById(R.id.bt_message_add_file), "Choose file");
        pickWithFileExplorer(main, picture);
        preview = ShadowDialog.getLatestDialog();
        // The PNG opens an image preview, with the video view not shown.
        assertTrue(preview instanceof MediaPreviewDialog && !preview.findViewById(R.id.video_view).isShown());
        assertNotNull(((ImageView) preview.findViewById(R.id.imgv_image)).getDrawable());
        preview.findViewById(R.id.btn_send).performClick();
        waitUntil("picture sent", () -> { synchronized (store) { return chat.messages.size() == 2; } });
        synchronized (store) {
            Store.Media media = store.media.get(chat.messages.get(1).attachmentId);
            // The stored object id keeps the picked file's own name.
            assertEquals("Logo.PNG", media.objectId);
            assertEquals("IMAGE", media.mediaType);
            assertArrayEquals(logo, media.bytes);
            // A total of five means neither the abandoned video nor the refused text file was
            // uploaded.
            assertEquals(5, store.media.size()); // the logos, avatars and this picture only
        }
    }
}

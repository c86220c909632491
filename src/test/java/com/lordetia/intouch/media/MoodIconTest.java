/*
 * Runs the mood-icon feature end to end against the server's Store. A camera shadow returns a
 * one-colour JPEG, and the test drives the take and review screens by hand, handing each finished
 * screen's result back to the screen that started it. It then checks the server record, the saved
 * login and the icon grid. The second test checks that an icon held only on the server is
 * downloaded and shown.
 */
package com.lordetia.intouch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.MoodIconReviewActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.activities.TakeMoodIconActivity;
import com.lordetia.intouch.objects.AuthObj;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

import stubserver.Store;

@Config(shadows = MoodIconTest.PhotoCamera.class)
public class MoodIconTest extends MediaTest {

    /** Robolectric's camera, whose sensor gives a real JPEG picture. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Answers only the JPEG callback, at once and on the calling thread; the shutter and
            // raw callbacks are never called.
            jpeg.onPictureTaken(jpeg(0xffcc00), camera);
        }
    }

    @Test
    public void aMoodIconIsTakenReviewedAddedSentAndDeletedWithALongPress() {
        // Registers camera 0 as back-facing (CameraInfo's default facing) and camera 1 as
        // front-facing before the app starts.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        SlidingActivity main = start("ann@acme.com");
        openChat(main);
        click(main, R.id.bt_message_add_moodicon);
        GridView icons = main.findViewById(R.id.gv_moodicons);
        assertTrue(icons.isShown());
        shadowOf(icons).populateItems();
        assertEquals(5, icons.getChildCount()); // smile, surprise, sad, angry, add
        // With no photo yet, tapping the first cell starts the camera screen instead of sending
        // anything, and nextStarted picks up that intent.
        icons.performItemClick(icons.getChildAt(0), 0, 0);

        Intent toCamera = nextStarted(main);
        TakeMoodIconActivity take = Robolectric.buildActivity(TakeMoodIconActivity.class, toCamera).setup().get();
        take.findViewById(R.id.btn_take_photo).performClick();
        Intent toReview = nextStarted(take);
        MoodIconReviewActivity review = Robolectric.buildActivity(MoodIconReviewActivity.class, toReview).setup().get();
        review.findViewById(R.id.btn_use).performClick();
        // Results go back innermost first: review's result goes to take, then take's result goes
        // to main.
        returnResult(take, review);
        returnResult(main, take);

        // The upload is not finished when the result returns, so the test polls until the server
        // records one icon for Ann.
        waitUntil("icon added", () -> { synchronized (store) { return ann.moodIcons.size() == 1; } });
        String iconId;
        synchronized (store) {
            iconId = ann.moodIcons.get(0);
            assertEquals("MOOD_ICON", store.media.get(iconId).objectType);
        }
        // Once the icon is added, the photo fills the first cell as a BitmapDrawable, and the
        // user's saved AuthObj lists just that id.
        waitUntil("icon shown first", () -> firstIsAPhoto(icons));
        assertEquals(List.of(iconId), AuthObj.load().moodIcons);

        icons.performItemClick(icons.getChildAt(0), 0, 0);
        // The seeded chat already holds "hello", so sending the icon makes two messages, and the
        // second one carries the icon id.
        waitUntil("icon sent", () -> { synchronized (store) { return chat.messages.size() == 2; } });
        synchronized (store) {
            assertEquals(iconId, chat.messages.get(1).attachmentId);
        }

        // Calls the long-click listener directly; idling the main looper then shows the confirm
        // dialog so answerDialog can press its positive button.
        icons.getOnItemLongClickListener().onItemLongClick(icons, icons.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        answerDialog(main.getString(R.string.delete_moodicon_confirm), DialogInterface.BUTTON_POSITIVE);
        waitUntil("icon deleted", () -> { synchronized (store) { return ann.moodIcons.isEmpty(); } });
        waitUntil("the smile is back first", () -> !firstIsAPhoto(icons));
        assertEquals(5, icons.getChildCount());
    }

    @Test
    public void theUsersStoredMoodIconIsDownloadedWhenTheAppStarts() {
        // Ann's icon was made on another device: it is only on the media server and in her login.
        Store.Media icon = store.addMedia("Acme", ann.id, "MOOD_ICON", "moodicon.jpg", "image/jpeg", jpeg(0x3366ff));
        ann.moodIcons.add(icon.id);
        SlidingActivity main = start("ann@acme.com");
        openChat(main);
        click(main, R.id.bt_message_add_moodicon);
        GridView icons = main.findViewById(R.id.gv_moodicons);
        waitUntil("the icon shows as its picture", () -> firstIsAPhoto(icons));
        synchronized (store) {
            // The icon's content must have been fetched exactly once, logged as "moodicon".
            assertEquals(List.of("moodicon"), icon.fetches);
        }
    }

    /**
     * populateItems builds the grid's child views from its adapter so getChildAt(0) exists; the
     * result is true once that cell's image view holds a BitmapDrawable.
     */
    private static boolean firstIsAPhoto(GridView icons) {
        shadowOf(icons).populateItems();
        return ((ImageView) icons.getChildAt(0).findViewById(R.id.imgv_moodicon)).getDrawable() instanceof BitmapDrawable;
    }
}

package com.lordetia.intouch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.FileExActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.dialogs.MediaPreviewDialog;
import com.lordetia.intouch.objects.MoodIconObj;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import stubserver.Store;

/**
 * Media jobs: Ann and Bob of acme.com with a chat; the device has a camera, mounted storage and a
 * media provider; previews and thumbnails decode real images (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MediaTest extends AppTest {

    protected Store.User ann, bob;
    protected Store.Chat chat;
    protected Store.Discussion discussion;

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        chat = store.seedChat("Acme", bob.id, "hello", ann.id);
        discussion = store.seedDiscussion("Acme", bob.id, "Plans", "Next year's plans", ann.id);
    }

    @After
    public void forgetMoodIcons() {
        MoodIconObj.remove();
    }

    /** Signs in as the given user and opens the main screen. */
    protected SlidingActivity start(String email) {
        signIn(email);
        return openMain();
    }

    /** From the main screen, opens the first chat of the list. */
    protected void openChat(SlidingActivity main) {
        ListView list = main.findViewById(R.id.lv_chat_list);
        waitUntil("chat listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        waitUntil("chat open", () -> main.findViewById(R.id.bt_message_add_file) != null);
    }

    /** From the main screen, opens the discussion tab's first discussion. */
    protected void openDiscussion(SlidingActivity main) {
        main.findViewById(R.id.tab_discussion).findViewById(R.id.imgv_icon).performClick();
        waitUntil("discussion tab", () -> main.findViewById(R.id.lv_discussion) != null);
        ListView list = main.findViewById(R.id.lv_discussion);
        waitUntil("discussion listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        waitUntil("discussion open", () -> main.findViewById(R.id.bt_message_add_file) != null);
    }

    /**
     * Answers the file chooser the app started with the app's own file explorer (FileExActivity,
     * which offers itself for picking a file): it opens on the device's storage, and the user taps
     * the folders down to the file, then the file.
     */
    protected void pickWithFileExplorer(SlidingActivity main, File file) {
        Intent chooser = nextStarted(main);
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<ResolveInfo> pickers = main.getPackageManager().queryIntentActivities(target, 0);
        assertEquals(FileExActivity.class.getName(), pickers.get(0).activityInfo.name);
        FileExActivity explorer = Robolectric.buildActivity(FileExActivity.class, target).setup().get();
        ListView files = explorer.findViewById(R.id.lv_files);
        String path = Environment.getExternalStorageDirectory().toPath().relativize(file.toPath()).toString();
        for (String name : path.split("/")) {
            shadowOf(files).populateItems();
            int row = 0;
            while (!name.equals(((TextView) files.getChildAt(row).findViewById(R.id.tv_file_name)).getText().toString())) row++;
            shadowOf(files).performItemClick(row);
        }
        assertTrue(explorer.isFinishing());
        shadowOf(main).receiveResult(chooser, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera the app started (a photo or a video) with this capture, and returns the preview that opens. */
    protected Dialog capture(SlidingActivity main, String action, byte[] data) {
        Intent camera = nextStarted(main);
        assertEquals(action, camera.getAction());
        File out = DeviceMedia.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) video(out, data, 0xff00aa00); else write(out, data);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof MediaPreviewDialog && preview.isShowing());
        return preview;
    }

    /** Waits until a row of the list shows a thumbnail (a decoded picture) in the view with this id. */
    protected ImageView thumbnailIn(SlidingActivity main, int listId, int imageId) {
        return imageIn(main, listId, imageId, v -> v.getDrawable() instanceof BitmapDrawable || v.getBackground() instanceof BitmapDrawable);
    }

    /** Waits until a row of the list shows the view with this id as asked. */
    protected ImageView imageIn(SlidingActivity main, int listId, int imageId, Predicate<ImageView> shows) {
        ImageView[] found = new ImageView[1];
        waitUntil("an image shown", () -> {
            ListView list = main.findViewById(listId);
            if (list != null) shadowOf(list).populateItems();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                ImageView v = list.getChildAt(i).findViewById(imageId);
                if (v != null && v.isShown() && shows.test(v)) found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the row of the attach popover with this text. */
    protected void choose(SlidingActivity main, View addButton, String row) {
        addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popover = ShadowDialog.getLatestDialog();
        View item = find(popover.getWindow().getDecorView(), row);
        assertNotNull("the popover offers " + row, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG photo of one colour. */
    protected static byte[] jpeg(int rgb) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** A video file the device can read: 64x48, 2 s, its middle frame one colour. */
    protected static File video(File file, byte[] data, int argb) {
        String path = write(file, data).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(argb);
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);
        return file;
    }

    protected static File write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}

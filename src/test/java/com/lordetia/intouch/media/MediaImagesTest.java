/*
 * Checks that company logos on the home screen and contact avatars on the contacts screen show the
 * pictures the stub server holds. It compares the centre pixel of each drawn bitmap with the
 * centre pixel of the stored image. The signed-in user is made a guest of a second company so that
 * the company list has two rows. After a company is picked, the launcher receives the home
 * screen's result and moves on to the main screen, where the contacts photo tab is opened. Last,
 * the test waits until the user's own avatar has been fetched both directly and by a preload tied
 * to the company.
 */
package com.lordetia.intouch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.HomeActivity;
import com.lordetia.intouch.activities.LauncherActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.CompanyObj;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubserver.Store;

public class MediaImagesTest extends MediaTest {

    @Test
    public void companyLogosAndAvatarsLoadFromTheServersAndShowInTheLists() throws Exception {
        store.company("beta.com", "Beta");
        store.join(ann, "Beta", "GUEST");
        signIn("ann@acme.com");
        LauncherActivity launcher = launch();
        Intent toHome = nextStarted(launcher);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        ListView companies = home.findViewById(R.id.lv_accounts);
        // Two company rows, each looking up its logo by its CompanyObj's logoSmallLight id.
        showsServersPictures(companies, R.id.imgv_company_logo, 2, row -> ((CompanyObj) row).logoSmallLight);

        shadowOf(companies).performItemClick(0);
        // Robolectric delivers no activity results by itself, so the home screen's OK is handed to
        // the launcher by hand.
        shadowOf(launcher).receiveResult(toHome, Activity.RESULT_OK, null);
        SlidingActivity main = follow(launcher, SlidingActivity.class);
        main.findViewById(R.id.tab_contact).findViewById(R.id.imgv_icon).performClick();
        waitUntil("contacts", () -> main.findViewById(R.id.tab_photos) != null);
        ((ViewGroup) main.findViewById(R.id.tab_photos)).getChildAt(1).performClick(); // "Photos"
        showsServersPictures(main.findViewById(R.id.lv_contact_abc), R.id.imgv_avatar_front, 2,
                row -> ((ContactItem) row).getUserObj().avatarImageId);
        Store.Media own = store.media.get(ann.get("avatarImageId"));
        // The store records each fetch of the own avatar, and both the avatar fetch and the
        // company-tied preload must be among them.
        waitUntil("own avatar shown, and preloaded by Glide from the company's media",
                () -> { synchronized (store) { return own.fetches.containsAll(List.of("avatar", "Acme")); } });
    }

    /** Waits until the list's rows show, in the view with this id, the server's picture of each row. */
    private void showsServersPictures(ListView list, int imageId, int rows, Function<Object, String> mediaId) {
        // Retried until it holds, because pictures load in the background and early passes find no
        // bitmap or the wrong one.
        waitUntil("pictures shown", () -> {
            // Robolectric lays out no list rows by itself, so populateItems creates the child
            // views whose images are read below.
            shadowOf(list).populateItems();
            int shown = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView image = list.getChildAt(i).findViewById(imageId);
                // Children are only the laid-out rows, so the child index is offset by the first
                // visible position to find that row's item.
                Object row = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                // A drawable that is not a BitmapDrawable never counts as shown.
                if (image != null && image.getDrawable() instanceof BitmapDrawable
                        && shownColour(image) == serverColour(store.media.get(mediaId.apply(row)))) shown++;
            }
            // The count must equal rows exactly, for example 2 matching logos out of 2.
            return shown == rows;
        });
    }

    /** The centre colour of a picture the server holds. */
    private int serverColour(Store.Media media) throws Exception {
        java.awt.image.BufferedImage img;
        // The stored bytes are read under the store lock, since the app may be writing the store
        // from other threads.
        synchronized (store) {
            img = ImageIO.read(new ByteArrayInputStream(media.bytes));
        }
        // The mask drops the alpha byte so the value compares with a drawn pixel's RGB. The centre
        // of a 100×60 image is (50, 30).
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
    }

    private static int shownColour(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A drawable without a bitmap gives -1, which no masked colour (0 to 0xffffff) equals, so
        // that row never counts as shown.
        return b == null ? -1 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }
}

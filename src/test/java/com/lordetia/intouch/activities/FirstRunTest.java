/*
 * Walks a newcomer through the first-run screens the launcher opens in turn: password change,
 * profile, photo, terms and ready. Each step is checked against the server's store. Other tests
 * cover the password rules, refusing the terms, and the company list for users of several
 * companies or guests. newcomer seeds and signs in a user with every requirement open. answer
 * plays the camera, gallery or crop app by writing a JPEG and handing RESULT_OK back to the
 * screen. MediaScanner and the @Before method give the camera flow mounted storage and a media
 * store. Each finished screen's result is returned to the launcher before the next screen is
 * followed.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ListView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.dialogs.TOSContentDialog;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.Store;

/** The first-run requirements, each opened by the launcher and returning to it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest extends AppTest {

    /**
     * The device's media store, as far as the camera intent needs it: for an app targeting API 22 the
     * system scans the file: output Uri into it; here the scanned file keeps its file: Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by wrapping the given path as a file: Uri under EXTRA_STREAM; the
         * method name and extras are ignored.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        /**
         * Returning true lets the provider be created; the other operations do nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device has its storage mounted and a media store, as the camera and crop apps need. */
    @Before
    public void deviceStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Registers MediaScanner under the media store's authority, so the app's calls to that
        // authority reach it.
        Robolectric.buildContentProvider(MediaScanner.class).create(media);
    }

    /** A user who must change the password and has no profile, avatar or accepted terms. */
    private Store.User newcomer() {
        // Empty first and last names, with the fields cleared below, leave the profile incomplete.
        Store.User u = seedUser("nat@acme.com", "", "");
        u.set("jobTitle", null).set("officePhone", null).set("avatarImageId", null);
        // Password change required, registration incomplete and no terms status: the state the
        // first-run test starts from.
        u.requirePasswordChange = true;
        u.registrationComplete = false;
        u.tosStatus = null;
        signIn("nat@acme.com");
        return u;
    }

    /** The device's camera, gallery or crop app: writes the test's photo and answers RESULT_OK. */
    private byte[] answer(Activity screen, String action) throws Exception {
        Intent request = nextStarted(screen);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(8, 8, 40, 30);
        // Camera and crop requests carry an EXTRA_OUTPUT Uri to write into; a gallery request has
        // none.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Without an output Uri the photo goes to picked.jpg in the external cache, and that
        // file's Uri comes back as the result data, like a gallery pick.
        File file = out != null ? new File(out.getPath()) : new File(screen.getExternalCacheDir(), "picked.jpg");
        // ImageIO.write returns false when no JPEG writer is found, so the assertion catches a
        // file that was never written.
        assertTrue(ImageIO.write(image, "jpg", file));
        Intent data = out != null ? null : new Intent().setData(Uri.fromFile(file));
        // A gallery request is a chooser, so its action is read from the wrapped EXTRA_INTENT.
        assertEquals(action, out != null ? request.getAction() : ((Intent) request.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers RESULT_OK to the screen as if the other app had finished.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
        // Returns the bytes written, so the last crop can be compared with the avatar the server
        // stores.
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void aNewcomerMeetsEachRequirementInOrderAndReachesTheMainScreen() throws Exception {
        Store.User nat = newcomer();
        LauncherActivity launcher = launch();

        ChangePasswordActivity change = follow(launcher, ChangePasswordActivity.class);
        type(change, R.id.edt_old_pass, PASSWORD);
        type(change, R.id.edt_new_pass, "N3w-Passw0rd");
        type(change, R.id.edt_new_pass_confirm, "N3w-Passw0rd");
        click(change, R.id.bt_changepass_submit);
        answerDialog(change.getString(R.string.change_pass_sucessfull), DialogInterface.BUTTON_POSITIVE);
        returnResult(launcher, change);

        MyProfileActivity profile = follow(launcher, MyProfileActivity.class);
        type(profile, R.id.edt_profile_first_name, "Nat");
        type(profile, R.id.edt_profile_last_name, "North");
        type(profile, R.id.edt_profile_phone, "+1 555 0199");
        // With three of the four fields filled the submit button stays invisible; the job title
        // completes it.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.bt_profile_submit).getVisibility());
        type(profile, R.id.edt_profile_title, "Buyer");
        click(profile, R.id.bt_profile_submit);
        waitUntil("profile saved", profile::isFinishing);
        returnResult(launcher, profile);

        MyPhotoActivity photo = follow(launcher, MyPhotoActivity.class);
        // A gallery pick then a crop, then a camera retake and a second crop. Only the second
        // crop's bytes must end up as the avatar.
        click(photo, R.id.bt_photo_choose);
        answer(photo, Intent.ACTION_GET_CONTENT);
        answer(photo, "com.android.camera.action.CROP");
        click(photo, R.id.bt_photo_retake);
        answer(photo, MediaStore.ACTION_IMAGE_CAPTURE);
        byte[] cropped = answer(photo, "com.android.camera.action.CROP");
        assertEquals(View.VISIBLE, photo.findViewById(R.id.bt_photo_save).getVisibility());
        click(photo, R.id.bt_photo_save);
        waitUntil("avatar set", photo::isFinishing);
        returnResult(launcher, photo);

        TOSActivity tos = follow(launcher, TOSActivity.class);
        click(tos, R.id.bt_tos);
        // The terms text opens as a TOSContentDialog among the shown dialogs; get() throws
        // NoSuchElementException if none is shown.
        Dialog text = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TOSContentDialog).findFirst().get();
        // The WebView's content may not be loaded yet, so the test waits for its last loadData
        // before reading it.
        waitUntil("terms loaded", () -> shadowOf((WebView) text.findViewById(R.id.webview)).getLastLoadData() != null);
        // The loaded HTML must contain the store's current terms version.
        assertTrue(shadowOf((WebView) text.findViewById(R.id.webview)).getLastLoadData().data.contains(store.tosVersion));
        // Back only closes the text; the terms are accepted with a separate button on the screen.
        text.findViewById(R.id.bt_back).performClick();
        waitUntil("terms closed", () -> !text.isShowing());
        click(tos, R.id.bt_tos_agree);
        waitUntil("terms accepted", tos::isFinishing);
        returnResult(launcher, tos);

        ReadyActivity ready = follow(launcher, ReadyActivity.class);
        click(ready, R.id.bt_close);
        // Closing the ready screen starts the main screen itself rather than handing a result to
        // the launcher.
        Intent main = nextStarted(ready);
        assertEquals(SlidingActivity.class.getName(), main.getComponent().getClassName());
        // The main intent must carry 3 under SlidingActivity's class name; 0 is what a missing
        // extra would read as.
        assertEquals(3, main.getIntExtra(SlidingActivity.class.getName(), 0));

        // The flag may still be false when the main screen starts, so it is polled; this read and
        // the checks below hold the store's lock.
        waitUntil("registration complete", () -> { synchronized (store) { return nat.registrationComplete; } });
        synchronized (store) {
            assertEquals("N3w-Passw0rd", nat.password);
            // First name, last name, job title and phone, joined by single spaces.
            assertEquals("Nat North Buyer +1 555 0199", nat.get("firstName") + " " + nat.get("lastName") + " "
                    + nat.get("jobTitle") + " " + nat.get("officePhone"));
            // The avatar id stored on the user keys the store's media. That media must be a
            // USER_AVATAR holding exactly the last cropped bytes.
            Store.Media avatar = store.media.get(nat.get("avatarImageId"));
            assertEquals("USER_AVATAR", avatar.objectType);
            assertArrayEquals(cropped, avatar.bytes);
            assertEquals("accept", nat.tosStatus);
        }
    }

    /**
     * Fills the three fields without submitting, so each check can read the screen's validation
     * state.
     */
    private void changePassword(ChangePasswordActivity screen, String old, String password, String confirm) {
        type(screen, R.id.edt_old_pass, old);
        type(screen, R.id.edt_new_pass, password);
        type(screen, R.id.edt_new_pass_confirm, confirm);
    }

    @Test
    public void theNewPasswordMustBeStrongAndConfirmedAndTheServerChecksTheOldOne() {
        Store.User nat = newcomer();
        ChangePasswordActivity change = follow(launch(), ChangePasswordActivity.class);
        // An all-lowercase word fails the strength rule: its error shows and submit is hidden.
        changePassword(change, PASSWORD, "password", "password");
        assertEquals(View.VISIBLE, change.findViewById(R.id.tv_new_pass_error).getVisibility());
        assertEquals(View.GONE, change.findViewById(R.id.bt_changepass_submit).getVisibility());
        // The confirmation differs only by a trailing '!', which brings up the mismatch error.
        changePassword(change, PASSWORD, "N3w-Passw0rd", "N3w-Passw0rd!");
        assertEquals(View.VISIBLE, change.findViewById(R.id.tv_confirm_pass_error).getVisibility());
        assertEquals(View.GONE, change.findViewById(R.id.bt_changepass_submit).getVisibility());

        // A wrong old password passes the local checks, so only the server rejects it. The screen
        // stays open and the stored password is unchanged.
        changePassword(change, "Wr0ng-Passw0rd", "N3w-Passw0rd", "N3w-Passw0rd");
        click(change, R.id.bt_changepass_submit);
        answerDialog("The current password is not correct.", DialogInterface.BUTTON_POSITIVE);
        assertFalse(change.isFinishing());
        synchronized (store) {
            assertEquals(PASSWORD, nat.password);
        }
    }

    @Test
    public void aCurrentPasswordMadeBeforeTheRuleStillLetsTheUserChangeIt() {
        Store.User nat = newcomer();
        synchronized (store) {
            // The current password is one the strength rule would refuse; the rule is applied only
            // to the new password.
            nat.password = "password";
        }
        ChangePasswordActivity change = follow(launch(), ChangePasswordActivity.class);
        changePassword(change, "password", "N3w-Passw0rd", "N3w-Passw0rd");
        assertEquals(View.VISIBLE, change.findViewById(R.id.bt_changepass_submit).getVisibility());
        click(change, R.id.bt_changepass_submit);
        answerDialog(change.getString(R.string.change_pass_sucessfull), DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
    }

    @Test
    public void disagreeingWithTheTermsLogsOut() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        // A denied terms status sends the launcher to TOSActivity.
        ann.tosStatus = "deny";
        signIn("ann@acme.com");
        TOSActivity tos = follow(launch(), TOSActivity.class);
        // Waiting for the device token first gives the later check, that the devices became empty,
        // something to observe.
        waitUntil("device registered and kept", () -> deviceToken() != null);

        click(tos, R.id.bt_tos_disagree);
        follow(tos, StartActivity.class);
        assertTrue(tos.isFinishing());
        waitUntil("device removed", () -> { synchronized (store) { return ann.devices.isEmpty(); } });
        // The stored login lives in shared preferences under AuthObj's class name; null means it
        // was removed.
        waitUntil("login cleared", () -> SPHelper.getInstance().getSharer().getString(AuthObj.class.getName(), null) == null);
        synchronized (store) {
            // Disagreeing leaves the server's terms status at deny.
            assertEquals("deny", ann.tosStatus);
        }
    }

    /**
     * Set by companyList, so a test can return HomeActivity's result to the same launcher.
     */
    private LauncherActivity launcher;

    /** Signs in, launches, and waits for the company list the launcher opens. */
    private ListView companyList(String email) {
        signIn(email);
        launcher = launch();
        HomeActivity home = follow(launcher, HomeActivity.class);
        ListView list = home.findViewById(R.id.lv_accounts);
        // The adapter count includes footer rows, so more rows than footers means at least one
        // company has loaded.
        waitUntil("companies listed", () -> list.getAdapter().getCount() > list.getFooterViewsCount());
        return list;
    }

    @Test
    public void aUserOfTwoCompaniesPicksOneBeforeTheMainScreen() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        // ann joins the company made for beta.com as a guest, which gives her two companies.
        store.join(ann, store.company("beta.com", "Beta Works").id, "GUEST");
        ListView list = companyList("ann@acme.com");
        waitUntil("both listed", () -> list.getAdapter().getCount() == 2);
        // Row order is not fixed: the Beta row is at 0 if the first item's id is Beta, and at 1
        // otherwise.
        int beta = ((CompanyObj) list.getAdapter().getItem(0)).companyId.equals("Beta") ? 0 : 1;
        View row = list.getAdapter().getView(beta, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_company_name)).getText().toString().startsWith("Beta Works"));
        list.performItemClick(row, beta, beta);
        // The list's context is the HomeActivity that companyList followed.
        HomeActivity home = (HomeActivity) list.getContext();
        returnResult(launcher, home);
        // Once a company is picked, the launcher goes on to the main screen, and the picked
        // company is stored as current.
        assertEquals(SlidingActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertEquals("Beta", CompanyObj.load().companyId);
    }

    @Test
    public void aGuestWithAPublicMailCannotAddACompany() {
        // A company for acme.com with no title; eve's address is on gmail.com, a public mail
        // service.
        store.company("acme.com", null);
        store.join(seedUser("eve@gmail.com", "Eve", "East"), "Acme", "GUEST");
        ListView list = companyList("eve@gmail.com");
        // The last adapter row is the footer for adding a company; clicking it triggers the check.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        answerDialog("A company can't be set up for a public mail service.", DialogInterface.BUTTON_POSITIVE);
        // Two rows, her one company and the footer, so no company was added.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aGuestAddsTheCompanyOfItsOwnMailDomain() {
        store.company("acme.com", null);
        Store.User gus = seedUser("gus@gustco.com", "Gus", "Grant");
        // Clearing the user's companies before the join leaves the user only as a guest of the
        // acme.com company.
        gus.companies.clear();
        store.join(gus, "Acme", "GUEST");
        ListView own = companyList("gus@gustco.com");
        HomeActivity home = (HomeActivity) own.getContext();
        own.getAdapter().getView(own.getAdapter().getCount() - 1, null, own).performClick();
        answerDialog(home.getString(R.string.add_company_successfull), DialogInterface.BUTTON_POSITIVE);
        // Adding the own company removes the footer and leaves two company rows, so both
        // conditions are awaited together.
        waitUntil("own company listed", () -> own.getFooterViewsCount() == 0 && own.getAdapter().getCount() == 2);
        synchronized (store) {
            // The new company, keyed Gustco, lists the user as MEMBER.
            assertEquals("MEMBER", gus.companies.get("Gustco"));
        }
    }
}

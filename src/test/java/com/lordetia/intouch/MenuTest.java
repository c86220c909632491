/*
 * Drives the main screen's side menu as signed-in Ann and checks what reaches the replacement
 * server's store. start() seeds and signs in Ann, opens the main screen and opens the menu. menu()
 * taps a row, and details() also follows the MenuDetailsActivity that the row starts. Rows 1 to 4
 * lead to the profile, work hours, contact preferences and password screens, rows 5 to 7 to the
 * terms, policy and feedback, and row 8 to signing out. The user fields in the store are read
 * inside synchronized (store) blocks.
 */
package com.lordetia.intouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lordetia.intouch.activities.MenuDetailsActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.activities.StartActivity;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.dialogs.TOSContentDialog;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.UserObj;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import stubserver.Store;

/** The side menu and the screens it opens (MenuDetailsActivity on a phone). */
public class MenuTest extends AppTest {

    /**
     * Set by start(); each test calls start() first, and menu() and rows() depend on main.
     */
    private Store.User ann;
    private SlidingActivity main;

    private void start() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        signIn("ann@acme.com");
        main = openMain();
        // Opens the side menu, so that lv_menu is on screen for menu().
        click(main, R.id.button_menu);
    }

    /** Taps a row of the menu; rows that open a screen start MenuDetailsActivity. */
    private void menu(int row) {
        ListView list = main.findViewById(R.id.lv_menu);
        shadowOf(list).performItemClick(row);
    }

    /**
     * Taps the row, waits for main to start the next activity and builds it, failing if that
     * activity is not MenuDetailsActivity.
     */
    private MenuDetailsActivity details(int row) {
        menu(row);
        return follow(main, MenuDetailsActivity.class);
    }

    private static void tap(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
    }

    /** Plays the gallery (gives a picture) or the crop app (writes it where asked), answering OK. */
    private void answerWithPicture(Activity from) throws IOException {
        // Takes the activity's pending for-result request, so two calls in a row answer two
        // successive requests in order.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A request naming EXTRA_OUTPUT is answered in that file; a request without it gets a file
        // in the cache directory.
        File file = out != null ? new File(out.getPath()) : new File(from.getCacheDir(), "picked.png");
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0));
        }
        // Hands RESULT_OK back to the requesting activity, with the file's uri as the intent's
        // data.
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards, so the latest dialog of that type that
        // is still showing wins.
        for (int k = all.size() - 1; k >= 0; k--) if (type.isInstance(all.get(k)) && all.get(k).isShowing()) return all.get(k);
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Rows of a table of the app's database, read as a file (the app reads it only while signed in). */
    private long rows(String table) {
        // Opens the database file read-only on its own connection, apart from the app's helper. It
        // is closed after each count, so waitUntil can poll this.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("db_mxtouch").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    @Test
    public void theProfileIsEditedWithItsTimeZoneAndAvatarAndSavedOnTheServer() throws IOException {
        start();
        MenuDetailsActivity profile = details(1);
        assertTrue(shows(profile, "ann@acme.com"));
        String oldAvatar = ann.get("avatarImageId");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage
        click(profile, R.id.imgv_profile_avatar);
        tap(ShadowDialog.getLatestDialog(), "Choose from gallery");
        answerWithPicture(profile); // the gallery
        answerWithPicture(profile); // the crop
        // Waits for a new avatar id and for the loading dialog to close, so the upload has
        // finished before the media check.
        waitUntil("avatar changed", () -> !oldAvatar.equals(ann.get("avatarImageId")) && !loading());
        synchronized (store) {
            // The new id must point to a media entry that the server recorded as a user avatar.
            assertEquals("USER_AVATAR", store.media.get(ann.get("avatarImageId")).objectType);
        }

        type(profile, R.id.edt_profile_title, "Lead designer");
        type(profile, R.id.edt_profile_middlename, "beth");
        type(profile, R.id.edt_profile_phone_mobile, "+1 555 0199");
        click(profile, R.id.tv_profile_gmt);
        Dialog gmt = ShadowDialog.getLatestDialog();
        // The test expects row 7 of the time-zone list to show (GMT-05:00), which the save below
        // sends as timeZone "-5".
        shadowOf((ListView) gmt.findViewById(R.id.lv_gmt)).performItemClick(7);
        assertTrue(shows(profile, "(GMT-05:00)"));

        // A successful save shows an alert; alert() presses OK, and the screen is then finishing.
        click(profile, R.id.bt_nav_right);
        waitUntil("saved", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && !loading());
        assertEquals(profile.getString(R.string.profile_update_sucessfully), alert());
        assertTrue(profile.isFinishing());
        synchronized (store) {
            assertEquals("Lead designer", ann.get("jobTitle"));
            // The typed "beth" is stored as "Beth", so the first letter is capitalised by the time
            // it is saved.
            assertEquals("Beth", ann.get("middleName"));
            assertEquals("+1 555 0199", ann.get("mobilePhone"));
            assertEquals("-5", ann.get("timeZone"));
        }
    }

    @Test
    public void workHoursAndReorderedContactPreferencesAreSavedOnTheServer() {
        start();
        MenuDetailsActivity hours = details(2);
        // Monday starts out selected; clicking turns it off and Saturday on, which gives TU to SA
        // in the saved workDays.
        assertTrue(hours.findViewById(R.id.bt_wh_monday).isSelected());
        click(hours, R.id.bt_wh_monday);
        click(hours, R.id.bt_wh_saturday);
        ((NumberPicker) hours.findViewById(R.id.np_from)).setValue(8);
        ((NumberPicker) hours.findViewById(R.id.np_to)).setValue(6);
        // The pickers hold 8 and 6; the assertion below expects them saved as startTime "800" and
        // endTime "1800".
        click(hours, R.id.bt_nav_right);
        waitUntil("hours saved", () -> hours.isFinishing());
        synchronized (store) {
            assertEquals("{\"workDays\":[\"TU\",\"WE\",\"TH\",\"FR\",\"SA\"],\"startTime\":\"800\",\"endTime\":\"1800\"}",
                    ann.get("workingHours"));
        }

        // Pops main's recorded request for the hours screen and hands it back as cancelled, as the
        // system would when that screen closes.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        MenuDetailsActivity prefs = details(3);
        ListView work = prefs.findViewById(R.id.lv_contact_workday);
        // Seven rows plus the Face-to-face label mean the preferences have loaded.
        waitUntil("preferences listed", () -> work.getCount() == 7 && shows(prefs, "Face-to-face"));
        View handle = work.getChildAt(0).findViewById(R.id.imgv_contact_reorder);
        int[] at = new int[2];
        work.getLocationOnScreen(at);
        // Screen y of the middle of the second row: the list's top on screen plus that row's top
        // plus half its height.
        float overSecond = at[1] + work.getChildAt(1).getTop() + work.getChildAt(1).getHeight() / 2f;
        // Pressing, moving to the computed y and releasing on the first row's reorder handle drags
        // that row over the second one.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, overSecond, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, overSecond, 0));
        click(prefs, R.id.bt_nav_right);
        waitUntil("preferences saved", () -> prefs.isFinishing());
        synchronized (store) {
            String saved = ann.get("workingDaysCommunicationPreference");
            // Expects WorkEmail first, a priority of 1 somewhere, and Face2Face ahead of Mobile
            // after the drag.
            assertTrue(saved, saved.startsWith("[{\"name\":\"WorkEmail\"") && saved.contains("\"priority\":1}")
                    && saved.indexOf("Face2Face") < saved.indexOf("Mobile"));
        }
    }

    @Test
    public void theNewPasswordIsSetOnTheServer() {
        start();
        MenuDetailsActivity change = details(4);
        type(change, R.id.edt_old_pass, PASSWORD);
        type(change, R.id.edt_new_pass, "N3w-secret");
        type(change, R.id.edt_new_pass_confirm, "N3w-secret");
        // The submit button shows only once all three fields pass the screen's checks, as the
        // weak-password test below also relies on.
        assertTrue(change.findViewById(R.id.bt_nav_right).isShown());
        click(change, R.id.bt_nav_right);
        waitUntil("changed", () -> !loading());
        assertEquals(change.getString(R.string.change_pass_sucessfull), alert());
        assertTrue(change.isFinishing());
        synchronized (store) {
            assertEquals("N3w-secret", ann.password);
        }
    }

    @Test
    public void termsComeFromTheServerAndFeedbackGoesToAMailApp() {
        start();
        menu(5);
        // Row 5 opens a TOSContentDialog rather than starting an activity.
        Dialog terms = shown(TOSContentDialog.class);
        WebView page = terms.findViewById(R.id.webview);
        waitUntil("terms loaded", () -> shadowOf(page).getLastLoadData() != null);
        // The loaded HTML must carry the store's current terms version, which shows it came from
        // the server.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Version " + store.tosVersion));
        assertTrue(find(terms.getWindow().getDecorView(), main.getString(R.string.tos)) != null);
        terms.findViewById(R.id.bt_back).performClick();
        assertFalse(terms.isShowing());

        menu(6);
        WebView policy = shown(TOSContentDialog.class).findViewById(R.id.webview);
        assertEquals("https://www.vendor.example/privacy-policy.aspx", shadowOf(policy).getLastLoadedUrl());

        menu(7);
        // Row 7 starts a chooser for a result; the mail intent wrapped inside the chooser is what
        // gets checked.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void signingOutRemovesTheDeviceOnTheServerWipesTheDataAndOpensStart() {
        start();
        // The device must be registered on the server and its token kept locally first; otherwise
        // the wipe checks below would pass without any wipe.
        waitUntil("device registered and kept", () -> !ann.devices.isEmpty()
                && deviceToken() != null);
        assertTrue(rows(UserDAO.TABLE_NAME) > 0);
        menu(8);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
        // Confirming starts StartActivity and finishes main right away; the server call and the
        // wipe finish later, hence the wait.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(main);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Needs all of these: no devices on the server, no stored auth or user, an empty user
        // table, and no kept token.
        waitUntil("device removed and data wiped", () -> ann.devices.isEmpty() && AuthObj.load() == null
                && UserObj.load() == null && rows(UserDAO.TABLE_NAME) == 0
                && deviceToken() == null);
        // the next start asks for a login
        assertEquals(StartActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
    }

    @Test
    public void theProfileChecksItsFieldsAndShowsAServerError() {
        start();
        MenuDetailsActivity profile = details(1);
        // A blank title is refused with error_require, and a malformed personal email with
        // error_format, before any request is sent.
        type(profile, R.id.edt_profile_title, "  ");
        click(profile, R.id.bt_nav_right);
        assertEquals(profile.getString(R.string.error_require), ((EditText) profile.findViewById(R.id.edt_profile_title)).getError());
        type(profile, R.id.edt_profile_title, "Lead designer");
        type(profile, R.id.edt_profile_email_personal, "ann-at-home");
        click(profile, R.id.bt_nav_right);
        assertEquals(profile.getString(R.string.error_format), ((EditText) profile.findViewById(R.id.edt_profile_email_personal)).getError());
        assertFalse(loading());

        type(profile, R.id.edt_profile_email_personal, "ann@home.example");
        // Expiring the login's token on the server makes the next save fail with a session-expired
        // alert.
        server.expireToken(AuthObj.load().authToken);
        click(profile, R.id.bt_nav_right);
        waitUntil("refused", () -> !loading());
        assertTrue(alert().contains("session has expired"));
        // The screen stays open, and the job title keeps its seeded value, Engineer.
        assertFalse(profile.isFinishing());
        synchronized (store) {
            assertEquals("Engineer", ann.get("jobTitle"));
        }
    }

    @Test
    public void aWeakOrUnconfirmedNewPasswordCannotBeSentAndAWrongCurrentOneIsRefused() {
        start();
        MenuDetailsActivity change = details(4);
        View submit = change.findViewById(R.id.bt_nav_right);
        type(change, R.id.edt_old_pass, "not-my-password");
        EditText newPass = change.findViewById(R.id.edt_new_pass);
        newPass.requestFocus();
        // weakpassword is expected to fail the strength check shown in tv_new_pass_error, and
        // submit stays hidden even once it is confirmed.
        type(change, R.id.edt_new_pass, "weakpassword");
        change.findViewById(R.id.edt_new_pass_confirm).requestFocus(); // leaving the field checks it
        assertTrue(change.findViewById(R.id.tv_new_pass_error).isShown());
        type(change, R.id.edt_new_pass_confirm, "weakpassword");
        assertFalse(submit.isShown());

        newPass.requestFocus();
        type(change, R.id.edt_new_pass, "N3w-secret");
        change.findViewById(R.id.edt_new_pass_confirm).requestFocus();
        // A confirmation that differs only in case still shows the confirm error, so the
        // comparison is case-sensitive.
        type(change, R.id.edt_new_pass_confirm, "N3w-secreT");
        assertTrue(change.findViewById(R.id.tv_confirm_pass_error).isShown());
        assertFalse(submit.isShown());
        type(change, R.id.edt_new_pass_confirm, "N3w-secret");
        assertTrue(submit.isShown());
        // The local checks now pass, so the request goes out; the server refuses the wrong current
        // password and the stored one stays unchanged.
        click(change, R.id.bt_nav_right);
        waitUntil("refused", () -> !loading());
        assertTrue(alert().contains("current password is not correct"));
        synchronized (store) {
            assertEquals(PASSWORD, ann.password);
        }
    }

    @Test
    public void offlineTheTermsShowAnErrorAndSigningOutCanBeCancelled() {
        start();
        // With no active network, the terms row produces an alert carrying WSError's default
        // message.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(5);
        assertEquals(new com.lordetia.intouch.services.WSError().getDefaultErrorMessage(), alert());

        menu(8);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the sign-out leaves main running and the stored login in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(AuthObj.load() != null);
    }
}

/*
 * Walks the sign-in screens through StartActivity. It covers a login with a wrong and then the
 * right password, the forgot-password form with an unknown and a known address, and a session that
 * expires while the password-change screen is open. Server answers come back as dialogs the test
 * must dismiss, and results are checked in the server store's tokens, mail and user records.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.dialogs.ForgotPasswordSuccessDialog;
import com.lordetia.intouch.objects.AuthObj;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Log in, forgot password, and signing in again after the session expired. */
public class LoginTest extends AppTest {

    /**
     * Opens StartActivity from a fresh launch with no login stored and taps its login button.
     */
    private LoginActivity loginScreen() {
        StartActivity start = follow(launch(), StartActivity.class);
        click(start, R.id.bt_start_login);
        return follow(start, LoginActivity.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheRightOneOpensTheMainScreen() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        LoginActivity login = loginScreen();
        type(login, R.id.edt_welcome_email, "ann@acme");
        type(login, R.id.edt_welcome_password, "wrong");
        // With the email ann@acme the login button stays invisible, so the wrong password cannot
        // be sent yet.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.bt_welcome_login).getVisibility());
        type(login, R.id.edt_welcome_email, "ann@acme.com");
        // Once the email is complete the wrong password can be submitted, and the server's message
        // comes back in a dialog.
        click(login, R.id.bt_welcome_login);
        answerDialog("The email address or password is not correct.", DialogInterface.BUTTON_POSITIVE);

        type(login, R.id.edt_welcome_password, PASSWORD);
        click(login, R.id.bt_welcome_login);
        // A successful login goes back through LauncherActivity, which opens the main screen.
        LauncherActivity launcher = follow(login, LauncherActivity.class);
        assertEquals(SlidingActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        synchronized (store) {
            // The saved auth token must map to ann's id in the server's token table.
            assertEquals(ann.id, store.tokens.get(AuthObj.load().authToken));
        }
    }

    @Test
    public void forgotPasswordMailsARecoveryLinkAndShowsTheSuccessDialog() {
        seedUser("ann@acme.com", "Ann", "Archer");
        LoginActivity login = loginScreen();
        click(login, R.id.bt_welcome_forgot_password);
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);

        type(forgot, R.id.edt_forgot_password_email, "nobody@acme");
        assertEquals(View.INVISIBLE, forgot.findViewById(R.id.bt_forgot_password_submit).getVisibility());
        type(forgot, R.id.edt_forgot_password_email, "nobody@acme.com");
        click(forgot, R.id.bt_forgot_password_submit);
        answerDialog("No account uses the email address nobody@acme.com.", DialogInterface.BUTTON_POSITIVE);

        // The capitalised address still finds the account, and the mail is filed under the
        // lowercase address.
        type(forgot, R.id.edt_forgot_password_email, "Ann@acme.com");
        click(forgot, R.id.bt_forgot_password_submit);
        waitUntil("success dialog", () -> ShadowDialog.getLatestDialog() instanceof ForgotPasswordSuccessDialog);
        Dialog success = ShadowDialog.getLatestDialog();
        // The recovery link carries the email and a code as query parameters.
        assertTrue(server.lastMail("ann@acme.com").link.startsWith("https://app.example/reset-password?email=ann@acme.com&code="));
        success.findViewById(R.id.bt_fs_back).performClick();
        waitUntil("back closes the screen", forgot::isFinishing);
    }

    @Test
    public void anExpiredSessionOpensTheReLoginScreenWhichReplacesTheToken() {
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        bob.requirePasswordChange = true;
        signIn("bob@acme.com");
        LauncherActivity launcher = launch();
        ChangePasswordActivity change = follow(launcher, ChangePasswordActivity.class);
        String old = AuthObj.load().authToken;
        // The token is expired on the server while the screen is open, so the next request gets
        // the session-expired message.
        store.expireToken(old);

        type(change, R.id.edt_old_pass, PASSWORD);
        type(change, R.id.edt_new_pass, "N3w-Passw0rd");
        type(change, R.id.edt_new_pass_confirm, "N3w-Passw0rd");
        click(change, R.id.bt_changepass_submit);
        answerDialog("Your session has expired. Please sign in again.", DialogInterface.BUTTON_POSITIVE);
        ExpiredActivity expired = follow(change, ExpiredActivity.class);
        type(expired, R.id.edt_welcome_password, "wrong");
        click(expired, R.id.bt_welcome_login);
        answerDialog("The email address or password is not correct.", DialogInterface.BUTTON_POSITIVE);
        // A wrong password keeps the re-login screen open.
        assertTrue(!expired.isFinishing());

        type(expired, R.id.edt_welcome_password, PASSWORD);
        click(expired, R.id.bt_welcome_login);
        waitUntil("re-login closes", expired::isFinishing);
        // Signing in again stored a new token in place of the expired one.
        assertNotEquals(old, AuthObj.load().authToken);
        // Resubmitting the same change now succeeds with the new token.
        click(change, R.id.bt_changepass_submit);
        answerDialog(change.getString(R.string.change_pass_sucessfull), DialogInterface.BUTTON_POSITIVE);
        synchronized (store) {
            assertEquals("N3w-Passw0rd", bob.password);
        }
    }
}

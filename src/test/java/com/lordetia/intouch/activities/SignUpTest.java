/*
 * Drives e-mail sign-up end to end against the stub server and its store. enterEmail opens the
 * start screen and types an address, tokenScreen submits it and closes the sent-code screen to
 * reach code entry, and enterToken fills the code and both passwords. Each test then checks what
 * the screens show: the submit button and error labels, dialogs and the next activity. It also
 * checks what the server holds, reading the shared store only while holding its lock.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;

import org.junit.Test;

import stubserver.Store;

/** Sign up by e-mail, from the start screen to the launcher. */
public class SignUpTest extends AppTest {

    /**
     * Returns before submitting, so callers can check the submit button's visibility for the typed
     * text, or retype, before they click.
     */
    private EnteringEmailActivity enterEmail(String email) {
        StartActivity start = follow(launch(), StartActivity.class);
        click(start, R.id.bt_start_register);
        EnteringEmailActivity screen = follow(start, EnteringEmailActivity.class);
        type(screen, R.id.edt_entering_email_email, email);
        return screen;
    }

    /**
     * Each call submits the address once, so each puts one mail in the server's outbox; the first
     * test's count of two relies on this.
     */
    private EnteringTokenActivity tokenScreen(String email) {
        EnteringEmailActivity screen = enterEmail(email);
        click(screen, R.id.bt_entering_email_submit);
        SendTokenSuccessfullActivity sent = follow(screen, SendTokenSuccessfullActivity.class);
        click(sent, R.id.bt_close);
        return follow(sent, EnteringTokenActivity.class);
    }

    /** Types the code and a password the way a user does: password, then on to the confirmation. */
    private void enterToken(EnteringTokenActivity screen, String code, String password) {
        type(screen, R.id.edt_entering_token_token, code);
        // The focus moves copy a user going through the fields; the later tests show the error
        // labels change on focus, so leaving these out would change which checks the screen runs.
        screen.findViewById(R.id.edt_entering_token_password).requestFocus();
        type(screen, R.id.edt_entering_token_password, password);
        screen.findViewById(R.id.edt_entering_token_password_confirm).requestFocus();
        type(screen, R.id.edt_entering_token_password_confirm, password);
    }

    /**
     * Happy path: the code is resent once, the resent screen's back button finishes only that
     * screen, and the newest mailed code then activates the account.
     */
    @Test
    public void aNewUserSignsUpWithTheMailedCodeAndReachesTheLauncher() {
        EnteringTokenActivity token = tokenScreen("carol@newco.com");

        click(token, R.id.bt_entering_token_resend);
        SendTokenSuccessfullActivity resent = follow(token, SendTokenSuccessfullActivity.class);
        click(resent, R.id.bt_back);
        assertTrue(resent.isFinishing());
        // One mail from the first submit plus one from the resend.
        assertEquals(2, server.outbox().size());

        // lastMail takes the newest mail for the address, so the resent code is the one entered.
        enterToken(token, server.lastMail("carol@newco.com").code, PASSWORD);
        click(token, R.id.bt_entering_token_submit);
        WelcomeActivity welcome = follow(token, WelcomeActivity.class);
        // The welcome text must name the domain part of the signed-up address.
        assertTrue(((TextView) welcome.findViewById(R.id.tv_welcom_intro)).getText().toString().contains("newco.com"));
        click(welcome, R.id.bt_welcome_setup);
        LauncherActivity launcher = follow(welcome, LauncherActivity.class);
        // The screen the launcher starts first is identified by the class name in the started
        // intent's component.
        assertEquals(MyProfileActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());

        // On the server the account is active, holds the typed password, and its user is a MEMBER
        // of the company made for the domain.
        synchronized (store) {
            Store.User carol = store.byEmail("carol@newco.com");
            assertTrue(carol.active);
            assertEquals(PASSWORD, carol.password);
            assertEquals("MEMBER", carol.companies.get("Newco"));
        }
    }

    /**
     * An address with no top-level domain keeps submit hidden. An existing user gets a dialog
     * whose positive button opens login prefilled with the address. A public-mail address leads to
     * the refusal screen, whose two buttons lead to the email screen and the start screen, and no
     * account is created.
     */
    @Test
    public void theEmailIsCheckedByItsFormatThenAKnownOneOffersLoginAndAPublicOneIsRefused() {
        EnteringEmailActivity email = enterEmail("dan@acme");
        assertEquals(View.GONE, email.findViewById(R.id.bt_entering_email_submit).getVisibility());
        // The user is seeded only after the email screen is open, so the known-address check must
        // happen on submit.
        seedUser("dan@acme.com", "Dan", "Doe");
        type(email, R.id.edt_entering_email_email, "dan@acme.com");
        click(email, R.id.bt_entering_email_submit);
        answerDialog("An account with this email address already exists.", DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = follow(email, LoginActivity.class);
        assertEquals("dan@acme.com", ((TextView) login.findViewById(R.id.edt_welcome_email)).getText().toString());

        email = enterEmail("eve@gmail.com");
        click(email, R.id.bt_entering_email_submit);
        BlackEmailActivity black = follow(email, BlackEmailActivity.class);
        click(black, R.id.bt_black_go_back);
        email = follow(black, EnteringEmailActivity.class);
        type(email, R.id.edt_entering_email_email, "eve@gmail.com");
        click(email, R.id.bt_entering_email_submit);
        black = follow(email, BlackEmailActivity.class);
        click(black, R.id.bt_black_close);
        follow(black, StartActivity.class);
        synchronized (store) {
            assertEquals(null, store.byEmail("eve@gmail.com"));
        }
    }

    /**
     * The seeded user means the company for the domain already exists, so the final activation
     * joins it rather than creating one.
     */
    @Test
    public void aWeakOrUnconfirmedPasswordKeepsSubmitHiddenAndAWrongCodeShowsTheServersMessageThenTheUserJoins() {
        seedUser("ann@acme.com", "Ann", "Archer");
        EnteringTokenActivity token = tokenScreen("fay@acme.com");
        // Both the code and the password are bad here; only the password error shows, and submit
        // stays hidden.
        enterToken(token, "123", "password");
        assertEquals(View.VISIBLE, token.findViewById(R.id.tv_entering_token_error).getVisibility());
        assertEquals(View.GONE, token.findViewById(R.id.bt_entering_token_submit).getVisibility());

        token.findViewById(R.id.edt_entering_token_password).requestFocus();
        type(token, R.id.edt_entering_token_password, PASSWORD);
        token.findViewById(R.id.edt_entering_token_password_confirm).requestFocus();
        // Moving focus off a password that is now valid clears its error before the confirmation
        // is typed.
        assertEquals(View.GONE, token.findViewById(R.id.tv_entering_token_error).getVisibility());
        // A confirmation that differs by one trailing character shows the mismatch label and still
        // hides submit.
        type(token, R.id.edt_entering_token_password_confirm, PASSWORD + "x");
        assertEquals(View.VISIBLE, token.findViewById(R.id.tv_entering_token_error_confirm).getVisibility());
        assertEquals(View.GONE, token.findViewById(R.id.bt_entering_token_submit).getVisibility());

        type(token, R.id.edt_entering_token_password_confirm, PASSWORD);
        // With both passwords valid, the wrong code reaches the server; its message comes back in
        // a dialog and the account stays inactive.
        click(token, R.id.bt_entering_token_submit);
        answerDialog("The activation code is not correct. Please check the email we sent you.", DialogInterface.BUTTON_POSITIVE);
        synchronized (store) {
            assertFalse(store.byEmail("fay@acme.com").active);
        }

        // the right code joins the existing company
        type(token, R.id.edt_entering_token_token, server.lastMail("fay@acme.com").code);
        // Only the code is retyped; the passwords from before stay in their fields.
        click(token, R.id.bt_entering_token_submit);
        WelcomeActivity welcome = follow(token, WelcomeActivity.class);
        assertEquals(welcome.getString(R.string.welcome_intro, "acme.com"),
                ((TextView) welcome.findViewById(R.id.tv_welcom_intro)).getText().toString());
    }

    /**
     * Editing the password after the confirmation matched shows the mismatch again. Both fields
     * are then made equal but weak, with the password typed last while it still has focus, so no
     * focus change runs its check. Submit must still check it, show the error and leave the
     * account inactive.
     */
    @Test
    public void aPasswordChangedAfterItsConfirmationIsCheckedAgainBeforeItIsSent() {
        EnteringTokenActivity token = tokenScreen("gus@newco.com");
        enterToken(token, server.lastMail("gus@newco.com").code, "Abcdefg1");
        token.findViewById(R.id.edt_entering_token_password).requestFocus();
        type(token, R.id.edt_entering_token_password, "Abcdefg12");
        assertEquals(View.VISIBLE, token.findViewById(R.id.tv_entering_token_error_confirm).getVisibility());
        assertEquals(View.GONE, token.findViewById(R.id.bt_entering_token_submit).getVisibility());

        // a weak password typed last, while its field still has focus
        token.findViewById(R.id.edt_entering_token_password_confirm).requestFocus();
        type(token, R.id.edt_entering_token_password_confirm, "abcdefg1");
        token.findViewById(R.id.edt_entering_token_password).requestFocus();
        type(token, R.id.edt_entering_token_password, "abcdefg1");
        click(token, R.id.bt_entering_token_submit);
        // Lets any request the click started finish, so the inactive check cannot pass merely
        // because it ran too early.
        waitForBackgroundWork();
        assertEquals(View.VISIBLE, token.findViewById(R.id.tv_entering_token_error).getVisibility());
        synchronized (store) {
            assertFalse(store.byEmail("gus@newco.com").active);
        }
    }
}

/*
 * Checks what the launcher does with a login already stored: it registers the device, sends the
 * time zone, refreshes the user's companies into the local database and starts the first screen
 * the account still needs. One test sets the default time zone, which is shared by the whole JVM,
 * so the value captured when the test instance is created is restored after every test.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.AuthObj;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

import stubserver.Store;

/** The launcher's start routing with a stored login. */
public class StartRoutingTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void storedLoginRegistersTheDeviceRefreshesAndOpensTheFirstUnmetRequirement() {
        // A fixed offset of minus eight hours, which the server must then hold as the string -8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        // A second company joined as GUEST plus a forced password change make the change-password
        // screen the first requirement.
        store.join(bob, store.company("beta.com", null).id, "GUEST");
        bob.requirePasswordChange = true;
        signIn("bob@acme.com");

        LauncherActivity launcher = launch();
        Intent change = nextStarted(launcher);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        waitUntil("device token kept", () -> deviceToken() != null);
        waitUntil("time zone sent", () -> { synchronized (store) { return "-8".equals(bob.get("timeZone")); } });
        synchronized (store) {
            assertTrue(bob.devices.containsValue(deviceToken()));
        }
        // Both companies are stored locally after the refresh and are looked up by name.
        assertNotNull(new CompanyDAO().get("Acme"));
        assertNotNull(new CompanyDAO().get("Beta"));

        // the screen comes back without the change: it opens again; cancelled, the launcher closes
        shadowOf(launcher).receiveResult(change, Activity.RESULT_OK, null);
        Intent again = nextStarted(launcher);
        assertEquals(ChangePasswordActivity.class.getName(), again.getComponent().getClassName());
        shadowOf(launcher).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());

        // the same day the time zone is not checked again
        synchronized (store) {
            // Overwrites the server's value; a second launch the same day must leave it unchanged,
            // which shows no new time zone was sent.
            bob.set("timeZone", "3");
        }
        nextStarted(launch());
        synchronized (store) {
            assertEquals("3", bob.get("timeZone"));
        }
    }

    /**
     * With the stored device token removed, the server's devices cleared and the session expired,
     * registration fails at launch. The launcher must still route to the main screen and keep no
     * token, and after a fresh sign-in the next launch registers again.
     */
    @Test
    public void aRefusedDeviceRegistrationKeepsNoTokenAndIsTriedAgainOnTheNextLaunch() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        signIn("ann@acme.com");
        nextStarted(launch());
        waitUntil("device token kept", () -> deviceToken() != null);
        // a device that has not registered yet, whose session has expired
        SPHelper.getInstance().getSharer().edit().remove("device_token").commit();
        synchronized (store) {
            ann.devices.clear();
        }
        String expired = AuthObj.load().authToken;
        store.expireToken(expired);

        assertEquals(SlidingActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
        assertNull(deviceToken());
        signIn("ann@acme.com");
        // The next launch must run with a new token, or the expired one would be refused again.
        waitUntil("new session", () -> !expired.equals(AuthObj.load().authToken));
        nextStarted(launch());
        waitUntil("device token kept", () -> deviceToken() != null);
        synchronized (store) {
            assertTrue(ann.devices.containsValue(deviceToken()));
        }
    }
}

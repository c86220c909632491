/*
 * Checks where LauncherActivity sends the user. With no stored login it opens StartActivity. With
 * a stored login it refreshes the user, company, device token and time zone from the server and
 * opens SlidingActivity, even when the stored login lists no companies.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

import stubserver.Store;

public class LauncherActivityTest extends AppTest {

    @Test
    public void withoutLoginTheAppOpensStartWithItsTwoButtons() {
        // There is no signIn here, so no login is stored.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertTrue(start.findViewById(R.id.bt_start_register).isShown());
        assertTrue(start.findViewById(R.id.bt_start_login).isShown());
    }

    @Test
    public void withAStoredLoginTheAppRefreshesFromTheServersAndOpensTheMainScreen() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        ann.set("jobTitle", "Designer");
        signIn("ann@acme.com");

        // A job title set on the server after seeding shows up in the locally saved UserObj after
        // launch.
        Intent next = nextStarted(launch());
        assertEquals(SlidingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Designer", UserObj.load().jobTitle);
        assertEquals("Acme", CompanyObj.load().companyId);
        // The token is awaited first, then must be one of ann's devices on the server.
        waitUntil("device token kept", () -> deviceToken() != null);
        synchronized (store) {
            assertTrue(ann.devices.containsValue(deviceToken()));
        }
    }

    @Test
    public void aHalfHourTimeZoneIsSentAsHoursPlusMinutesOverSixtyAtStart() {
        // The JVM default zone is swapped and restored in finally, so later tests keep their own
        // zone.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Store.User ann = seedUser("ann@acme.com", "Ann", "Archer"); // stored with timeZone "0"
            signIn("ann@acme.com");
            nextStarted(launch());
            // +05:30 is five and a half hours.
            waitUntil("time zone sent", () -> { synchronized (store) { return !"0".equals(ann.get("timeZone")); } });
            // +05:30 gives 5 + 30/60 = 5.5, which the server stores as the string 5.5.
            synchronized (store) {
                assertEquals("5.5", ann.get("timeZone"));
            }
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void aStoredLoginThatListsNoCompaniesStillOpensTheMainScreen() {
        seedUser("ann@acme.com", "Ann", "Archer");
        signIn("ann@acme.com");
        nextStarted(launch());
        // The first launch saved the login; its company list is emptied in storage before the
        // second launch.
        AuthObj auth = AuthObj.load();
        auth.userCompanies.clear();
        AuthObj.save(auth);

        Intent next = nextStarted(launch());
        assertEquals(SlidingActivity.class.getName(), next.getComponent().getClassName());
    }
}

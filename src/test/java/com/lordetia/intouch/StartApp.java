package com.lordetia.intouch;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric against the replacement servers and prints which screen
 * LauncherActivity opened, first with nobody logged in, then signed in as a user seeded on the
 * servers: mvn -B test -Dtest=StartApp
 * (Not a test: Surefire's default run leaves it out by its name.)
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        report("nobody logged in", nextStarted(launch()));
    }

    @Test
    public void startSignedIn() {
        seedUser("ann@acme.com", "Ann", "Archer");
        signIn("ann@acme.com");
        report("signed in as ann@acme.com / " + PASSWORD, nextStarted(launch()));
    }

    private static void report(String who, Intent next) {
        System.out.println("Screen opened (" + who + "): " + next.getComponent().getClassName());
    }
}

package com.lordetia.intouch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lordetia.intouch.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and prints which screen LauncherActivity opened:
 * mvn -B test -Dtest=StartApp
 * (Not a test: Surefire's default run leaves it out by its name.)
 */
@RunWith(InTouchTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // With a stored login the launcher waits for the servers before it moves on.
        for (int i = 0; next == null && i < 300; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        System.out.println("Screen opened: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}

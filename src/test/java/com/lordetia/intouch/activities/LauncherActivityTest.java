package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lordetia.intouch.InTouchTestRunner;
import com.lordetia.intouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(InTouchTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withoutLoginTheAppOpensStartWithItsTwoButtons() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertTrue(start.findViewById(R.id.bt_start_register).isShown());
        assertTrue(start.findViewById(R.id.bt_start_login).isShown());
    }
}

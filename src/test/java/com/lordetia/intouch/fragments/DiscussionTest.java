package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

/** Base of the discussion job tests: Ann (signed in), Bob and Cara of acme.com, and the discussion tab. */
public abstract class DiscussionTest extends AppTest {
    protected Store.User ann, bob, cara;
    protected SlidingActivity main;

    @Before
    public void seedPeople() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        cara = seedUser("cara@acme.com", "Cara", "Cole");
    }

    /** Signs Ann in, starts the app and opens the discussion tab once its list shows rows. */
    protected DiscussionListFragment start(int rows) {
        signIn("ann@acme.com");
        main = follow(launch(), SlidingActivity.class);
        main.findViewById(R.id.tab_discussion).findViewById(R.id.imgv_icon).performClick();
        waitUntil("discussion list", () -> shown() instanceof DiscussionListFragment && list().getAdapter().getCount() >= rows);
        return (DiscussionListFragment) shown();
    }

    /** The fragment shown in the discussion tab's master frame. */
    protected Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscussionTabFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.discussion_master_id);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(shown()) && shown().getView() != null);
        return (T) shown();
    }

    protected <T extends View> T view(int id) {
        T v = shown().getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected ListView list() {
        return view(R.id.lv_discussion);
    }

    /** The text of a view inside row k of a list, as its adapter draws it. */
    protected String text(ListView lv, int k, int id) {
        ListAdapter a = lv.getAdapter();
        return ((TextView) a.getView(k, null, lv).findViewById(id)).getText().toString();
    }

    /** Picks a file through the app's media popover (its third choice, the file picker: a video, as Robolectric decodes no image files) and sends it from the preview. */
    protected void attach(View button, String name) throws Exception {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getResources().getStringArray(R.array.pick_media_actions)[2]).performClick();
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.btn_send).performClick();
        waitUntil("upload", () -> !preview.isShowing());
    }

    /** The view under root that shows exactly this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) {
            View v = withText(((ViewGroup) root).getChildAt(k), text);
            if (v != null) return v;
        }
        return null;
    }

    protected void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

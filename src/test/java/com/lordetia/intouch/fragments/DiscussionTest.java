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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

/** Base of the discussion job tests: Ann (signed in), Bob and Cara of acme.com, and the discussion tab. */
public abstract class DiscussionTest extends AppTest {
    protected Store.User ann, bob, cara;
    protected SlidingActivity main;
    private ActivityController<SlidingActivity> controller;

    @Before
    public void seedPeople() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        cara = seedUser("cara@acme.com", "Cara", "Cole");
    }

    /** Closes the main screen, so that work still under way from this test finds no window to draw in. */
    @After
    public void closeMainScreen() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Signs Ann in, starts the app and opens the discussion tab once its list shows rows. */
    protected DiscussionListFragment start(int rows) {
        signIn("ann@acme.com");
        controller = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launch())).setup();
        main = controller.get();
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

    /** Taps row k of the discussion list and waits for the discussion to open. */
    protected void open(int k) {
        ListView lv = list();
        lv.performItemClick(lv.getAdapter().getView(k, null, lv), k, k);
        shown(DiscussionDetailFragment.class);
    }

    /** The text of a view inside row k of a list, as its adapter draws it. */
    protected String text(ListView lv, int k, int id) {
        ListAdapter a = lv.getAdapter();
        return ((TextView) a.getView(k, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Picks a file through the app's media popover (its third choice, the file picker) and sends it
     * from the preview. Name it as a video: Robolectric decodes no image files.
     */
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

    /** All texts the list's rows show, one line a row. */
    protected static String rows(ListView lv) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < lv.getAdapter().getCount(); k++) b.append(texts(lv.getAdapter().getView(k, null, lv))).append('\n');
        return b.toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    /** Taps the first row of the list that shows this text. */
    protected void tapRow(ListView lv, String text) {
        for (int k = 0; k < lv.getAdapter().getCount(); k++) {
            View row = lv.getAdapter().getView(k, null, lv);
            if (texts(row).contains(text)) {
                lv.performItemClick(row, k, k);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in\n" + rows(lv));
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

package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The contact tab's tests: sign in, start the app, open the contact tab, and read what it shows
 * (on a tall phone screen, so whole lists are laid out).
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class ContactScreens extends AppTest {

    protected SlidingActivity main;

    /** Signs in, starts the app at the launcher and opens the contact tab of the main screen. */
    protected SlidingActivity openContacts(String email) {
        signIn(email);
        main = follow(launch(), SlidingActivity.class);
        main.findViewById(R.id.tab_contact).findViewById(R.id.imgv_icon).performClick();
        idle();
        return main;
    }

    /**
     * Lets the app's executors finish this test's work, stops the image loader (set up anew by the
     * next test's application), so none of it reaches the next test; AppTest drops the broadcast
     * manager.
     */
    @After
    public void drainExecutors() throws Exception {
        waitForBackgroundWork();
        ImageLoader.getInstance().destroy();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no loading dialog shows (the requests it stood for have answered). */
    protected void settle() {
        waitUntil("loading ends", () -> !loading());
    }

    /** Waits for a shown fragment of exactly this class, anywhere in the main screen. */
    protected <T extends Fragment> T shown(Class<T> type) {
        waitUntil(type.getSimpleName() + " shown", () -> find(main.getSupportFragmentManager(), type) != null);
        return find(main.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (f == null || !f.isAdded()) continue;
            if (f.getClass() == type && f.isVisible()) return (T) f;
            T in = find(f.getChildFragmentManager(), type);
            if (in != null) return in;
        }
        return null;
    }

    protected <V extends View> V view(Fragment f, int id) {
        V v = f.getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    /** The texts the shown TextViews under a view hold, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Waits until the list shows these texts (one view per row), then returns them. */
    protected List<String> waitFor(ListView list, String... texts) {
        try {
            waitUntil("list shows " + String.join(", ", texts), () -> texts(list).containsAll(List.of(texts)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows " + texts(list) + " of " + list.getCount() + " rows");
        }
        return texts(list);
    }

    /** Waits until the list shows these texts, then returns the list. */
    protected ListView waitForRows(ListView list, String... texts) {
        waitFor(list, texts);
        return list;
    }

    /** Taps the adapter row that shows the text. */
    protected void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /** The row of the list that shows the text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /** Drags the row that shows the text leftwards from its middle, as a finger would, revealing its side buttons. */
    protected void swipeLeft(ListView list, String text) {
        View row = row(list, text);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() * 0.6f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + step * 20, action, x - step * row.getWidth() * 0.1f, y, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The latest alert dialog: types the text into its field and presses OK. */
    protected void typeInDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return (V) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V in = find(((ViewGroup) v).getChildAt(i), type);
            if (in != null) return in;
        }
        return null;
    }

    /** Taps one segment of an MxTTab (Favorites/A-Z/Groups, List/Photos/Grid). */
    protected void tab(View mxtTab, int position) {
        ((ViewGroup) mxtTab).getChildAt(position).performClick();
        idle();
    }
}

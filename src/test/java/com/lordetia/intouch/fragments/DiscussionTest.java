package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;

import org.junit.Before;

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

    protected void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

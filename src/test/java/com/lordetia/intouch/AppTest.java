package com.lordetia.intouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.activities.LauncherActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.databases.MxTSQLiteHelper;
import com.lordetia.intouch.dialogs.MxTLoadingDialog;
import com.lordetia.intouch.fragments.ChatTabFragment;
import com.lordetia.intouch.fragments.ContactListGroupFragment;
import com.lordetia.intouch.fragments.ContactTabFragment;
import com.lordetia.intouch.fragments.DiscussionTabFragment;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.LRUCacheManager;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Base of the app's job tests: the replacement servers run (empty store each test), the app's
 * singletons start anew each test, and the helpers drive the screens as a user would while the
 * app's background executors work.
 */
@RunWith(InTouchTestRunner.class)
public abstract class AppTest {

    protected static final String PASSWORD = "Passw0rd!";

    protected StubServer server;
    protected Store store;

    @Before
    public void startServers() {
        server = StubServer.start();
        store = server.store;
        store.reset();
    }

    /**
     * The app keeps these across activities; each test gets a new application, so they go, once
     * this test's requests and database work are done (a late reply would land in the next test).
     */
    @After
    public void forgetAppSingletons() throws Exception {
        // Image loads still under way end here, while the login exists, not in the next test.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().stop();
        for (int k = 0; k < 25; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        waitForBackgroundWork();
        for (Class<?> c : new Class<?>[] {MxTSQLiteHelper.class, SPHelper.class, BroadcastHelper.class,
                RefreshHelper.class, RegisterHelper.class, LRUCacheManager.class}) {
            setStatic(c, "instance", null);
        }
        for (Class<?> c : new Class<?>[] {AuthObj.class, UserObj.class, CompanyObj.class}) {
            setStatic(c, "instanceObj", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null); // it keeps the receivers of this test's screens
        setStatic(MxTApplication.class, "slidingActivity", null);
        setStatic(MxTApplication.class, "mCurrentChatId", null);
        setStatic(MxTApplication.class, "mCurrentDiscussionId", null);
        LauncherActivity.firstLaunch = true;
        ChatTabFragment.willOpenItemId = null;
        ChatTabFragment.willOpenNewChat = false;
        DiscussionTabFragment.willOpenItemId = null;
        ContactTabFragment.willOpenInviteContact = false;
        ContactListGroupFragment.willAddMember = null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A member of acme.com's company with a complete profile and the terms accepted. */
    protected Store.User seedUser(String email, String first, String last) {
        return store.seedUser(email, PASSWORD, first, last);
    }

    /** Stores a login the way the app's login does (WSManager.login saves the AuthObj). */
    protected void signIn(String email) {
        WSManager.login(email, PASSWORD, null);
        waitUntil("login stored", () -> AuthObj.load() != null);
    }

    /** Runs the main looper until the condition holds, while the app's executors work. */
    protected void waitUntil(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for: " + what);
    }

    /** Waits until the app's executors (requests, database work) have been idle for a while. */
    protected void waitForBackgroundWork() {
        List<ThreadPoolExecutor> pools = new ArrayList<>();
        for (Executor e : new Executor[] {NMExecutorManager.getServiceExecutor(), NMExecutorManager.getDatabaseExecutor(),
                NMExecutorManager.getDownloadExecutor(), NMExecutorManager.getSerialExecutor()}) {
            pools.add((ThreadPoolExecutor) e);
        }
        int[] quiet = {0};
        waitUntil("the app's background work done", () -> (pools.stream().allMatch(p -> p.getActiveCount() == 0
                && p.getQueue().isEmpty()) ? ++quiet[0] : (quiet[0] = 0)) >= 5);
    }

    /** The push token that the app keeps once the server has registered the device. */
    protected String deviceToken() {
        return SPHelper.getInstance().getSharer().getString("device_token", null);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected Intent nextStarted(Activity from) {
        waitUntil(from.getClass().getSimpleName() + " starts an activity",
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertNotNull(intent.getComponent());
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getName() + " but " + intent.getComponent().getClassName() + " started");
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts the app at LauncherActivity. */
    protected LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it, as the system would. */
    protected void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert dialog to show and returns it. */
    protected AlertDialog shownDialog() {
        waitUntil("a dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert dialog with this message, and presses its button. */
    protected void answerDialog(String message, int button) {
        AlertDialog dialog = shownDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (signed in) and waits on its main screen until the refresh has ended. */
    protected SlidingActivity openMain() {
        SlidingActivity main = follow(launch(), SlidingActivity.class);
        waitUntil("main screen refreshed", () -> !loading());
        return main;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a shown view of the activity's window shows this text. */
    protected boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The shown text view under root that shows this text, or null. */
    protected static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                TextView found = find(((ViewGroup) v).getChildAt(k), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the app's loading dialog is up. */
    protected boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MxTLoadingDialog && d.isShowing()) return true;
        return false;
    }

    /** The message of the app's alert on screen, which OK then closes. */
    protected static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("an alert is shown", alert != null && alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the app shows one alert at a time: let this one go
        return shadowOf(alert).getMessage().toString();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

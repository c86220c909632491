/*
 * Drives push notifications end to end. annHasTheApp seeds two users, signs the first in and waits
 * until the launcher has put her device token on the server. Each test then seeds a chat, message
 * or discussion, and deliver replays the newest push the server recorded as a GCM broadcast to the
 * app's receiver. notifications() reads what the NotificationManager shadow recorded, and tap
 * fires a notification's PendingIntent and follows the app from LauncherActivity to
 * SlidingActivity. ann and bob are shared by annHasTheApp and deliver, so annHasTheApp must run
 * before deliver.
 */
package com.lordetia.intouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.lordetia.intouch.activities.LauncherActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.activities.SlidingActivityTest;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.NotificationObj;
import com.lordetia.intouch.services.GcmBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.Store;

/** GCM pushes from the server's store, delivered to the app's receiver, shown and tapped. */
public class PushTest extends AppTest {

    /**
     * Set by annHasTheApp; deliver checks the newest push against ann's id and her device tokens.
     */
    private Store.User ann, bob;

    /** Ann has started the app once (so the server keeps her device token), then left it. */
    private void annHasTheApp() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        signIn("ann@acme.com");
        // Only the intent for the next screen is taken. That screen is never built, so just
        // LauncherActivity's start-up runs.
        nextStarted(launch()); // the screen it opened is left at once
        // deliver asserts that the push went to one of ann's device tokens, so the token must be
        // on the server before any push is made.
        waitUntil("device token on the server", () -> !ann.devices.isEmpty());
    }

    /** Hands the server's newest push for Ann to the app, as the GCM service would. */
    private void deliver() {
        // With no recorded push the list is empty, and get(-1) throws IndexOutOfBoundsException.
        List<Store.Push> pushes = server.pushes();
        Store.Push push = pushes.get(pushes.size() - 1);
        assertEquals(ann.id, push.userId);
        assertTrue(ann.devices.containsValue(push.token));
        Context app = RuntimeEnvironment.getApplication();
        // Category and package are the app's own, so the broadcast can only resolve to this app's
        // receivers.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Each push data entry becomes a string extra, the shape in which GCM hands its payload to
        // a receiver.
        for (Map.Entry<String, String> e : push.data.entrySet()) gcm.putExtra(e.getKey(), e.getValue());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(gcm, 0);
        // Checks that the manifest routes the broadcast to GcmBroadcastReceiver, so a wrong
        // registration fails here rather than as a missing notification.
        assertEquals(GcmBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(gcm);
        // Runs the queued main-looper work, so the receiver has posted its notification before the
        // caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: the app starts at LauncherActivity and goes on to the main screen. */
    private SlidingActivity tap(Notification n) throws Exception {
        // Under Robolectric, sending the PendingIntent only records the activity start; the next
        // line reads it back.
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        // The NotificationObj extra is a string that must contain the senderId of the newest push.
        assertTrue(started.getStringExtra(NotificationObj.class.getName()).contains(server.pushes().get(server.pushes().size() - 1).data.get("senderId")));
        SlidingActivity main = follow(Robolectric.buildActivity(LauncherActivity.class, started).setup().get(), SlidingActivity.class);
        waitUntil("refreshed", () -> !loading());
        return main;
    }

    @Test
    public void aChatPushIsShownAndTappingItOpensTheChat() throws Exception {
        annHasTheApp();
        // Seeding the chat makes the server record a push to ann, which deliver then replays.
        Store.Chat chat = store.seedChat("Acme", bob.id, "Are you free at 3?", ann.id);
        deliver();
        assertEquals(1, notifications().size());
        // The text is the sender's first and last name, a colon, and the message.
        assertEquals("Bob Baker: Are you free at 3?", shadowOf(notifications().get(0)).getContentText());

        SlidingActivity main = tap(notifications().get(0));
        waitUntil("chat open", () -> chat.id.equals(MxTApplication.getCurrentChatId()) && shows(main, "Are you free at 3?"));
    }

    @Test
    public void aDiscussionPushOfAnotherCompanySwitchesToItAndOpensTheDiscussion() throws Exception {
        Store.User gil = seedUser("gil@globex.com", "Gil", "Grant");
        // ann is seeded and joined to the guest company before annHasTheApp runs, so her home
        // company is still the current one.
        store.join(seedUser("ann@acme.com", "Ann", "Archer"), "Globex", "GUEST");
        annHasTheApp(); // Acme is her current company
        Store.Discussion d = store.seedDiscussion("Globex", gil.id, "Globex kickoff", "Agenda inside", ann.id);
        deliver();
        assertEquals("Globex kickoff", shadowOf(notifications().get(0)).getContentText());

        SlidingActivity main = tap(notifications().get(0));
        // Tapping switched the stored current company to the discussion's company.
        assertEquals("Globex", CompanyObj.load().companyId);
        waitUntil("discussion open", () -> d.id.equals(MxTApplication.getCurrentDiscussionId()) && shows(main, "Agenda inside"));
    }

    @Test
    public void noNotificationForTheChatOnScreenButForOthers() {
        annHasTheApp();
        Store.Chat chat = store.seedChat("Acme", bob.id, "Lunch?", ann.id);
        SlidingActivity main = follow(launch(), SlidingActivity.class);
        waitUntil("refreshed", () -> !loading());
        waitUntil("chat listed", () -> shows(main, "Lunch?"));
        // Opening the chat makes its id the current chat id, which the next push for that chat is
        // compared against.
        shadowOf((ListView) main.findViewById(R.id.lv_chat_list)).performItemClick(0);
        waitUntil("chat open", () -> chat.id.equals(MxTApplication.getCurrentChatId()));
        store.postMessage(chat.id, bob.id, "Noon works", "");
        deliver();
        // The push for the chat on screen posts nothing.
        assertTrue(notifications().isEmpty());
        store.seedDiscussion("Acme", bob.id, "Office move", "", ann.id);
        deliver();
        // A discussion push in the same company still posts a notification.
        assertEquals(1, notifications().size());
    }
}

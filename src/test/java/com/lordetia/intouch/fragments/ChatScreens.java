package com.lordetia.intouch.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Chat screens as Ann (acme.com) sees them, with her colleagues Bob and Cid on the servers. */
abstract class ChatScreens extends AppTest {
    protected Store.User ann, bob, cid;
    protected SlidingActivity main;
    private ActivityController<SlidingActivity> app;

    @Before
    public void seedColleagues() {
        ann = seedUser("ann@acme.com", "Ann", "Archer");
        bob = seedUser("bob@acme.com", "Bob", "Baker");
        cid = seedUser("cid@acme.com", "Cid", "Cole");
    }

    /** A chat message sent some minutes ago (the app's created dates have whole seconds). */
    protected Store.Message say(Store.Chat chat, Store.User from, String text, int minutesAgo, String... attachmentId) {
        synchronized (store) {
            Store.Message m = store.postMessage(chat.id, from.id, text, attachmentId.length > 0 ? attachmentId[0] : null);
            m.created = m.updated = System.currentTimeMillis() - minutesAgo * 60000L;
            chat.updated = chat.messages.stream().mapToLong(x -> x.updated).max().getAsLong();
            return m;
        }
    }

    /** Ann starts the app and waits for the main screen's first refresh. */
    protected void openApp() {
        signIn("ann@acme.com");
        app = Robolectric.buildActivity(SlidingActivity.class, nextStarted(launch())).setup();
        main = app.get();
        waitUntil("main screen refreshed", () -> !shown(ShadowDialog.getLatestDialog()));
    }

    /** Ann leaves the app and comes back to it: the main screen refreshes again. */
    protected void comeBack() {
        app.pause().stop().restart().start().resume();
        waitUntil("main screen refreshed", () -> !shown(ShadowDialog.getLatestDialog()));
    }

    protected ListView list(int id) {
        return main.findViewById(id);
    }

    protected static int count(ListView list) {
        Adapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    /** The text of one view in each row, as the list's adapter draws it. */
    protected static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The conversation's rows: "&lt; text" from others, "&gt; text" own (the layout drawn for it). */
    protected static List<String> conversation(ListView messages) {
        List<String> rows = texts(messages, R.id.tv_message_content);
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, (messages.getAdapter().getItemViewType(i) == 0 ? "< " : "> ") + rows.get(i));
        }
        return rows;
    }

    /** Ann opens the chat in the given row of her chat list. */
    protected ListView openChat(int row) {
        waitUntil("chat listed", () -> count(list(R.id.lv_chat_list)) > row);
        tapRow(list(R.id.lv_chat_list), row);
        waitUntil("conversation open", () -> list(R.id.lv_message) != null);
        return list(R.id.lv_message);
    }

    /** Ann types until the other member's app sees it, which it does once her chat socket is open. */
    protected void typeUntilSeen(Peer other, String text) {
        waitUntil("typing seen on the chat socket", () -> {
            type(main, R.id.edt_message_input, text);
            return other.received("\"Typing\"");
        });
    }

    protected void tapRow(ListView list, int position) {
        idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations run their course. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags a row to the left with a finger, as far as it goes. */
    protected void swipeLeft(ListView list, int position) {
        waitForBackgroundWork();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() - 10, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x - k * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 250, y, 0));
        settle();
    }

    /** Another member's app on the chat socket: what it receives, and it can type. */
    protected static class Peer extends WebSocketClient {
        final List<String> frames = new ArrayList<>();

        Peer(Store.Chat chat, Store.User user) throws InterruptedException {
            super(URI.create(Store.CHAT + chat.id + "?userid=" + user.id));
            connectBlocking();
        }

        synchronized boolean received(String part) {
            return frames.stream().anyMatch(f -> f.contains(part));
        }

        void typing() {
            send("{\"message\":\"\",\"status\":\"Typing\"}");
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public synchronized void onMessage(String frame) { frames.add(frame); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    protected static boolean shown(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }
}

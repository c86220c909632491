/*
 * Exercises a contact's detail card: the ways to reach the contact and the intent each one starts,
 * sharing the card, opening a new chat, editing one's own profile, favourites and notes. Cards are
 * opened by name from the alphabetical list, and the code waits for the Calendar row so the card's
 * preference list has loaded before it is read. Changes made through the card are checked in the
 * stub store under its lock, since the app's requests reach the store on other threads.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.MenuDetailsActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import stubserver.Store;

public class ContactDetailTest extends ContactScreens {

    /**
     * Waits for the name in the alphabetical list, taps that row, then waits for the Calendar row,
     * which shows the card's preference list has filled.
     */
    private ContactDetailFragment openCard(String name) {
        ListView list = view(shown(ContactListFragment.class), R.id.lv_contact_abc);
        waitFor(list, name);
        tapRow(list, name);
        ContactDetailFragment card = shown(ContactDetailFragment.class);
        waitFor(view(card, R.id.lv_contact_detail), "Calendar");
        return card;
    }

    /** Taps the type icon of the preference row that shows the title, and returns what it started. */
    private Intent reach(ContactDetailFragment card, String title) {
        // Only rows currently laid out as children are searched, so a title scrolled out of view
        // ends in the AssertionError below. Returns the next activity started after the click, or
        // null when the tap shows a fragment instead, as with inTouch Chat.
        ListView prefs = view(card, R.id.lv_contact_detail);
        for (int i = 0; i < prefs.getChildCount(); i++) {
            if (texts(prefs.getChildAt(i)).contains(title)) {
                prefs.getChildAt(i).findViewById(R.id.imgv_contact_type).performClick();
                idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError(title + " not among " + texts(prefs));
    }

    @Test
    public void theCardShowsTheWaysToReachAContactEachWithItsActionAndSharesIt() {
        seedUser("ann@acme.com", "Ann", "Archer");
        // Only the mobile phone and job title are set here; the other values on the card come from
        // the seeded user.
        seedUser("bob@acme.com", "Bob", "Baker").set("mobilePhone", "+1 555 0199").set("jobTitle", "Buyer");
        openContacts("ann@acme.com");

        ContactDetailFragment card = openCard("Bob Baker");
        assertTrue(texts(card.getView()).containsAll(List.of("Bob Baker", "Buyer", "Online")));
        // Rows read in order: a Face-to-face entry, label and value pairs for work email, mobile
        // phone and work phone, then Calendar and the chat entry.
        assertEquals(List.of("Face-to-face", "work email", "bob@acme.com", "mobile phone", "+1 555 0199",
                "work phone", "+1 555 0100", "Calendar", "inTouch Chat"),
                texts(view(card, R.id.lv_contact_detail)).subList(0, 9));

        // Each reach taps the row's type icon, and the action depends on the row: a call to the
        // number, a mail with the address as recipient, a calendar view.
        Intent call = reach(card, "mobile phone");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555 0199", call.getDataString());
        Intent mail = reach(card, "work email");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"bob@acme.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent calendar = reach(card, "Calendar");
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertTrue(calendar.getDataString().startsWith("content://com.android.calendar/time/"));

        // The shared text puts name, work phone and email on separate lines.
        view(card, R.id.contact_detail_imgv_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Name: Bob Baker\nTel: +1 555 0100\nEmail: bob@acme.com", share.getStringExtra(Intent.EXTRA_TEXT));

        // The chat entry opens a new-chat screen addressed to Bob instead of starting an activity,
        // so reach's result is ignored.
        reach(card, "inTouch Chat");
        NewChatFragment chat = shown(NewChatFragment.class);
        assertTrue(texts(chat.getView()).toString().contains("To:  Bob Baker"));
        // Two back presses return to the contact list, so openCard can find it again for Ann's own
        // card.
        main.onBackPressed();
        main.onBackPressed();
        idle();

        ContactDetailFragment mine = openCard("Ann Archer");
        // The edit link is expected to be visible on one's own card.
        View edit = view(mine, R.id.tv_edit_contact);
        assertTrue(edit.isShown());
        edit.performClick();
        // Idles the main looper for a second before reading the started activity, letting delayed
        // work after the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent profile = nextStarted(main);
        assertEquals(MenuDetailsActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen opens at the PROFILE menu position; -1 is returned only when the
        // extra is missing.
        assertEquals(MenuListFragment.MenuItemType.PROFILE.value, profile.getIntExtra("position", -1));
    }

    @Test
    public void aNoteEndedWithTheEnterKeyIsKeptOnce() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        openContacts("ann@acme.com");

        ContactDetailFragment card = openCard("Bob Baker");
        view(card, R.id.tv_note).performClick();
        EditText note = view(card, R.id.edt_contact_note);
        note.setText("Call back");
        // A full Enter press is sent as both key-down and key-up.
        note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil("note stored", () -> { synchronized (store) { return ann.notes.get(bob.id) != null; } });
        // Waiting for all background work after the first save lets any second save reach the
        // store, so the assertion below catches a note stored twice.
        waitForBackgroundWork();
        synchronized (store) {
            assertEquals(List.of("Call back"), ann.notes.get(bob.id));
        }
    }

    @Test
    public void aStarMakesAFavouriteAndANoteIsKeptByTheServer() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        openContacts("ann@acme.com");

        ContactDetailFragment card = openCard("Bob Baker");
        // The star adds Bob to Ann's favourites on the server; a second click at the end removes
        // him.
        view(card, R.id.contact_detail_imgv_favorite).performClick();
        waitUntil("favourite stored", () -> { synchronized (store) { return ann.favorites.contains(bob.id); } });
        view(card, R.id.tv_note).performClick();
        EditText note = view(card, R.id.edt_contact_note);
        note.setText("Met at the fair");
        // Here the note ends with the Done action rather than Enter.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("note stored", () -> { synchronized (store) { return List.of("Met at the fair").equals(ann.notes.get(bob.id)); } });
        main.onBackPressed();
        idle();

        ContactFragment contacts = shown(ContactFragment.class);
        tab(view(contacts, R.id.custom_tab), 0);
        ContactFavoriteFragment favourites = shown(ContactFavoriteFragment.class);
        ListView favs = view(favourites, R.id.lv_contact_abc);
        waitFor(favs, "Bob Baker");
        // The refresh is triggered directly, and settle lets it finish before the row is tapped.
        favourites.onRefresh();
        settle();
        tapRow(favs, "Bob Baker");
        card = shown(ContactDetailFragment.class);
        waitFor(view(card, R.id.lv_contact_detail), "Calendar");
        // The reopened card shows the note kept by the server.
        assertEquals("Met at the fair", ((TextView) view(card, R.id.tv_note)).getText().toString());

        view(card, R.id.contact_detail_imgv_favorite).performClick();
        waitUntil("favourite removed", () -> { synchronized (store) { return ann.favorites.isEmpty(); } });
        main.onBackPressed();
        idle();
        // After unstarring, the favourites list must be empty on return.
        waitUntil("favourites empty", () -> ((ListView) view(shown(ContactFavoriteFragment.class), R.id.lv_contact_abc)).getCount() == 0);
    }
}

/*
 * Checks the company's contact views as Ann: the alphabetical list, its photo grid, favourites and
 * the list of new users. Zed must not appear in the alphabetical list, and Olga is backdated so
 * new users can be told from older ones.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lordetia.intouch.R;

import org.junit.Test;

import java.util.List;

import stubserver.Store;

public class ContactListsTest extends ContactScreens {

    @Test
    public void theCompanysUsersShowByLetterAsAGridAmongFavouritesAndAsNewUsers() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        seedUser("carl@acme.com", "Carl", "Cole");
        Store.User olga = seedUser("olga@acme.com", "Olga", "Ode");
        seedUser("zed@other.com", "Zed", "Zane");
        synchronized (store) {
            // Three days at 86,400,000 ms each make Olga older than the other seeded users.
            olga.created = System.currentTimeMillis() - 3 * 86400000L;
            ann.favorites.add(bob.id);
        }
        openContacts("ann@acme.com");

        ContactListFragment abc = shown(ContactListFragment.class);
        ListView list = view(abc, R.id.lv_contact_abc);
        // Rows read as a letter header, then name and job title for each user; Zed does not
        // appear.
        assertEquals(List.of("A", "Ann Archer", "Engineer", "B", "Bob Baker", "Engineer", "C", "Carl Cole", "Engineer",
                "O", "Olga Ode", "Engineer"),
                waitFor(list, "Olga Ode"));

        // Tab 2 of the photo tabs switches the same fragment to a grid with one row per letter.
        tab(view(abc, R.id.tab_photos), 2);
        ListView grid = view(abc, R.id.lv_contact_grid);
        assertTrue(grid.isShown());
        // Child 1 is the B row, and its first cell is Bob.
        ViewGroup bRow = (ViewGroup) grid.getChildAt(1);
        assertEquals("B", texts(bRow).get(0));
        GridView cells = bRow.findViewById(R.id.gv_contact_grid);
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        idle();
        ContactDetailFragment detail = shown(ContactDetailFragment.class);
        waitUntil("Bob's card", () -> texts(detail.getView()).contains("Bob Baker"));
        main.onBackPressed();
        idle();

        ContactFragment contacts = shown(ContactFragment.class);
        tab(view(contacts, R.id.custom_tab), 0);
        ListView favs = view(shown(ContactFavoriteFragment.class), R.id.lv_contact_abc);
        // The favourite shows with a letter header and online status instead of a job title.
        assertEquals(List.of("B", "Bob Baker", "Online"), waitFor(favs, "Bob Baker"));

        tab(view(contacts, R.id.custom_tab), 2);
        ListView groups = view(shown(ContactListGroupFragment.class), R.id.lv_contact_group);
        // Row 0 of the groups tab opens the new-users list.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        idle();
        ListView fresh = view(shown(ContactListNewFragment.class), R.id.lv_contact_pending);
        List<String> rows = waitFor(fresh, "Ann Archer", "Bob Baker", "Carl Cole");
        // Olga, created three days ago, is left out, while the users created today are listed.
        assertFalse(rows.contains("Olga Ode"));
    }
}

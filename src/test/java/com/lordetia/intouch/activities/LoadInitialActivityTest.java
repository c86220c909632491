/*
 * Seeds a chat with one message and a discussion with one comment, signs in, and lets the launcher
 * save the login. It then builds LoadInitialActivity directly and checks that it starts the main
 * screen after filling each local DAO with the seeded rows and the other user's contact.
 */
package com.lordetia.intouch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.databases.ChatDAO;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.databases.UserDAO;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Store;

/** LoadInitialActivity, which nothing in the app starts. */
public class LoadInitialActivityTest extends AppTest {

    @Test
    public void whenStartedItLoadsTheInitialDataAndContactsThenOpensTheMainScreen() {
        Store.User ann = seedUser("ann@acme.com", "Ann", "Archer");
        Store.User bob = seedUser("bob@acme.com", "Bob", "Baker");
        Store.Chat chat = store.seedChat("Acme", bob.id, "Hello Ann", ann.id);
        Store.Discussion plans = store.seedDiscussion("Acme", bob.id, "Plans", "Next quarter", ann.id);
        Store.Comment comment = store.addComment(plans.id, bob.id, "First draft", null);
        signIn("ann@acme.com");
        // The first launch stores the login that LoadInitialActivity then uses; the next screen it
        // starts is not built.
        nextStarted(launch());

        LoadInitialActivity load = Robolectric.buildActivity(LoadInitialActivity.class).setup().get();
        Intent next = nextStarted(load);
        assertEquals(SlidingActivity.class.getName(), next.getComponent().getClassName());
        // Each DAO lookup uses the server's id, so the local copies must keep those ids.
        assertNotNull(new ChatDAO().get(chat.id));
        assertEquals("Hello Ann", new MessageDAO().get(chat.messages.get(0).id).message);
        assertEquals("Plans", new DiscussionDAO().get(plans.id).discussionTitle);
        assertEquals("First draft", new CommentDAO().get(comment.id).commentText);
        assertEquals("Bob", new UserDAO().get(bob.id).firstName);
    }
}

/*
 * Checks that a group chat's header and member list reflect the stub store, and that a member's
 * row can start an email to that member.
 */
package com.lordetia.intouch.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberFragmentTest extends ChatScreens {

    @Test
    public void aGroupChatListsItsMembersAndEachCanBeContacted() {
        // Bob starts the chat with Ann and Cid, so it has three members and the header's count is
        // 3.
        store.seedChat("Acme", bob.id, "Hi both", ann.id, cid.id);
        bob.set("jobTitle", "Designer");
        openApp();
        openChat(0);
        assertEquals(main.getString(R.string.group_chat), ((TextView) main.findViewById(R.id.tv_chat_1)).getText().toString());
        assertEquals(String.format(main.getString(R.string.chat_number_member), 3), ((TextView) main.findViewById(R.id.tv_chat_2)).getText().toString());
        click(main, R.id.imgv_chat_avatar);
        ListView members = list(R.id.lv_chat_member);
        waitUntil("members", () -> count(members) > 0);
        List<String> rows = new ArrayList<>();
        View bobsRow = null;
        // Rows without a name view are skipped, so only member rows are collected, each as "name /
        // detail".
        for (int i = 0; i < count(members); i++) {
            View row = members.getAdapter().getView(i, null, members);
            TextView name = row.findViewById(R.id.tv_name);
            if (name != null) {
                rows.add(name.getText() + " / " + ((TextView) row.findViewById(R.id.tv_detail)).getText());
                bobsRow = name.getText().toString().equals("Bob Baker") ? row : bobsRow;
            }
        }
        // Only Bob's job title was set here; the other two rows show Engineer.
        assertEquals(List.of("Ann Archer / Engineer", "Bob Baker / Designer", "Cid Cole / Engineer"), rows);
        // The second icon on a member's row sends mail addressed to that member.
        bobsRow.findViewById(R.id.imgv_second_icon).performClick();
        Intent mail = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"bob@acme.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}

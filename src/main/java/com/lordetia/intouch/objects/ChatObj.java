/*
 * Holds a chat's ids, dates, participant ids, member users and messages. Date strings are parsed
 * on first access and cached in Date fields. A display title is built from the members, leaving
 * out the current user.
 */
package com.lordetia.intouch.objects;

import android.content.Context;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.lordetia.intouch.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * This Obj to store information of a chat.
 *
 */
public class ChatObj {

    public String id;

    public String initiatedUserId;

    public String createdDate;

    public Date created;

    public String lastUpdatedDate;

    public Date lastUpdated;

    public int synced;

    public Boolean deleted = false;

    public ArrayList<String> chatUsers;

    public ArrayList<UserObj> members;

    public ArrayList<MessageObj> messages;

    public ChatObj() {
        chatUsers = new ArrayList<>();
        members = new ArrayList<>();
        messages = new ArrayList<>();
    }

    public boolean isGroup() {
        // A chat with more than two participant ids counts as a group.
        return chatUsers.size() > 2;
    }

    public String getNameOfUsers(Context mContext) {
        String nameOfUsers = "";

        // With no members, the current user's own full name is used.
        if (members.size() == 0)
            return UserObj.load().getFullName();

        if (members.size() == 1)
            return members.get(0).getFullName();

        // With two members, shows the first one unless it is the current user, in which case the
        // second is shown.
        if (members.size() == 2) {
            UserObj user = members.get(0);
            if (!user.isNotMe())
                user = members.get(1);
            return user.getFullName();
        }

        // At most two other members are named; the rest are counted.
        int count = 0;
        for (UserObj user : members) {

            if (!user.isNotMe()) { continue; }

            if (count > 0)
                nameOfUsers += ", ";
            nameOfUsers += user.firstName;
            count++;

            if (count > 1)
                break;
        }

        // Assumes the current user plus two named members; for example, 5 members leave 2 to count
        // with the plural string, and 4 leave 1 with the singular one.
        int remain = members.size() - 3;
        if (remain > 0) {
            nameOfUsers += " ";
            nameOfUsers += String.format(mContext.getString(remain > 1 ? R.string.typing_sender : R.string.typing_sender_without_s), remain);
        }

        return nameOfUsers.trim();
    }

    public Date getCreated() {

        // createdDate is parsed only while created is null, so a later change to createdDate is
        // ignored once a date has been cached.
        if (created == null && createdDate != null)
            created = NMDateTimeHelper.parseDate(createdDate, "E MMM d kk:mm:ss z yyyy");

        return created;
    }

    public Date getLastUpdated() {

        // Same lazy caching as getCreated, but with an ISO-style format that includes milliseconds
        // and a zone offset.
        if (lastUpdated == null && lastUpdatedDate != null)
            lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

        return lastUpdated;
    }

    public UserObj getMember(String userId) {
        for (UserObj user : members) {
            // Exact, case-sensitive id match; returns null when no member matches, and each
            // member's userId must be non-null.
            if (user.userId.equals(userId)) { return user; }
        }
        return null;
    }

}

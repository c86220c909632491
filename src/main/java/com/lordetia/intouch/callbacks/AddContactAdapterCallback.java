/*
 * Lets AddCell and AddGroupCell read the waiting, selected, email and group id lists and whether
 * avatars show.
 */
package com.lordetia.intouch.callbacks;

import java.util.ArrayList;

public interface AddContactAdapterCallback {

    ArrayList<String> getWaitingIdList();

    ArrayList<String> getSelectedIdList();

    ArrayList<String> getEmailList();

    ArrayList<String> getGroupList();

    boolean withAvatar();
    
}

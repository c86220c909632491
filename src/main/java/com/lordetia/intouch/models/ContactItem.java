/*
 * Wraps a user, a group or a pending contact as one list cell item, with a flag that can turn
 * deletion off. Equality and the first letter shown for the item are taken from whichever object
 * is set.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.objects.PendingContactObj;
import com.lordetia.intouch.objects.UserObj;

public class ContactItem extends NMCellItem {

    private UserObj userObj;

    private GroupObj groupObj;

    private PendingContactObj pendingObj;

    private boolean canDelete = true;

    public ContactItem() {
        super();
        // Both user and group start as empty objects, so myEquals takes the user branch unless
        // setUserObj(null) has been called.
        userObj = new UserObj();
        groupObj= new GroupObj();
    }

    /**
     * @return userObj
     */
    public UserObj getUserObj() {
        return userObj;
    }

    /**
     * @param userObj the userObj to set
     */
    public void setUserObj(UserObj userObj) {
        this.userObj = userObj;
    }

    /**
     * @return the groupObj
     */
    public GroupObj getGroupObj() {
        return groupObj;
    }

    /**
     * @param groupObj the groupObj to set
     */
    public void setGroupObj(GroupObj groupObj) {
        this.groupObj = groupObj;
    }

    /**
     * @return the PendingObj
     */
    public PendingContactObj getPendingObj() {
        return pendingObj;
    }

    /**
     * @param pendingObj the PendingObj to set
     */
    public void setPendingObj(PendingContactObj pendingObj) {
        this.pendingObj = pendingObj;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    @Override
    public boolean canDelete() {
        // Deletable only when the flag allows it and the item's type is
        // ContactCell.reuseIdentifier.
        return canDelete && getType() == ContactCell.reuseIdentifier;
    }

    public boolean myEquals(ContactItem contactItem) {
        // Compares user ids ignoring case when this item has a user, otherwise group ids; the
        // other item's matching object and id must be non-null.
        return userObj != null ? userObj.userId.equalsIgnoreCase(contactItem.userObj.userId) :
                groupObj.groupId.equalsIgnoreCase(contactItem.groupObj.groupId);
    }

    public String getFirstLetter() {
        // A pending contact's non-empty email wins over the user's last name, so an email starting
        // with "a" gives "a"; returns null when neither is usable.
        if (pendingObj != null && pendingObj .email != null && !pendingObj .email.isEmpty())
            return pendingObj.email.substring(0, 1);

        if (userObj != null && userObj.lastName != null && !userObj.lastName.isEmpty())
            return userObj.lastName.substring(0, 1);

        return null;
    }

}

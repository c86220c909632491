/*
 * Base for child pages of the add-contact screen. The parent AddFragment and its list of saved
 * items are handed in through setAddFragment. toggleItem passes an item on to that parent only
 * when the item's type matches the add cell or add-group cell reuse identifier; other items are
 * ignored.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.AddGroupCell;
import com.lordetia.intouch.fragments.AddFragment;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.models.ContactItem;

import java.util.ArrayList;

public abstract class AddContactChildFragment extends MxTFragment {
    protected AddFragment addFragment;
    protected ArrayList<ContactItem> saveItems;

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    protected void toggleItem(ContactItem item) {
        boolean isItemAdd = (item.getType() == AddCell.reuseIdentifier)||
                (item.getType() == AddGroupCell.reuseIdentifier);
        if ( isItemAdd ) {
            addFragment.onSelectContact(item);
        }
    }

    /**
     * Must be called before toggleItem, which calls addFragment without a null check.
     */
    public void setAddFragment(AddFragment fragment, ArrayList<ContactItem> saveItems) {
        this.addFragment = fragment;
        this.saveItems = saveItems;
    }

    public abstract void onRefreshItem(ContactItem item);

    public abstract void show();
}

/*
 * Groups one header contact item with a list of contact items in a single cell item; the
 * constructor starts the list empty.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;

import java.util.ArrayList;

public class ContactGridItem extends NMCellItem {

    public ContactItem headerItem;

    public ArrayList<ContactItem> listContactItems;

    public ContactGridItem() {
        listContactItems = new ArrayList<>();
    }
}

/*
 * Feeds a sectioned list of contacts to add. Items whose type equals the contact cell identifier
 * render as add rows bound to the callback, and any other type renders as a header showing the
 * item's title. Rows are recycled through the cell kept in the view's tag.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.AddContactAdapterCallback;
import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactHeaderCell;
import com.lordetia.intouch.models.ContactItem;

import java.util.ArrayList;

/**
 * An adapter listing contacts to add, with section headers.
 */
public class AddAbcAdapter extends NMArrayAdapter<ContactItem> {

    private AddContactAdapterCallback callback;

    public AddAbcAdapter(Context context, ArrayList<ContactItem> objects,
            AddContactAdapterCallback callback) {
        super(context, objects);

        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactItem item = getItem(position);

        // The recycled view's tag is cast without a type check. This relies on the list handing
        // back only views of the same view type, which getItemViewType supplies from the item's
        // type.
        if (item.getType() == ContactCell.reuseIdentifier) {
            AddCell cell;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_add, parent, false);
                // Contact rows get a minimum height from the contact cell dimension, while headers
                // keep their layout's height.
                convertView.setMinimumHeight((int)getContext().getResources().getDimension(
                        R.dimen.dimen_contact_cell));
                cell = new AddCell(getContext(), convertView);
                convertView.setTag(cell);
            } else {
                cell = (AddCell)convertView.getTag();
            }
            cell.setData(item, callback);
        }
        else {
            ContactHeaderCell cell;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_contact_cell_header, parent, false);
                cell = new ContactHeaderCell(getContext(), convertView);
                convertView.setTag(cell);
            } else {
                cell = (ContactHeaderCell)convertView.getTag();
            }
            cell.textView.setText(item.getTitle());
        }


        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ContactItem contactItem = getItem(position);
        // A null item maps to view type 0.
        return contactItem != null ? contactItem.getType() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: contact rows and headers.
        return 2;
    }
}

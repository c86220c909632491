/*
 * Variant of the alphabetised contact adapter for favourites. It swaps in the favourite content
 * and left-swipe layouts and keeps the shared header layout. After the normal binding, it replaces
 * the detail text of contact rows with the user's current status.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.models.ContactItem;

import java.util.ArrayList;

public class ContactListFavoriteAdapter extends ContactListABCAdapter {

  public ContactListFavoriteAdapter(Context context, ArrayList<ContactItem> objects) {
    super(context, objects);
  }

  @Override
  protected View getLeftView(View convertView, int position, ViewGroup parent) {
    ContactItem item = getItem(position);
    View view = null;
    if (item.getType() == ContactCell.reuseIdentifier) {
      view = inflater.inflate(R.layout.list_item_contact_cell_favorite_left, parent, false);
      view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
    }
    return view;
  }

  @Override
  protected View getContentView(View convertView, int position, ViewGroup parent) {
    View view = null;
    if (getItem(position).getType() == ContactCell.reuseIdentifier) {
      view = inflater.inflate(R.layout.list_item_contact_cell_favorite, parent, false);
      view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
    } else {
      view = inflater.inflate(R.layout.list_item_contact_cell_header, parent, false);
    }
    return view;
  }

  @Override protected void loadData(View convertView, int position, ViewGroup parent) {
    // The base binding runs first, so the ContactCell exists and its fields are filled before
    // tvDetail is overwritten.
    super.loadData(convertView, position, parent);
    ContactCell cell = (ContactCell) convertView.getTag(R.id.layout_root);
    // Only contact rows carry a ContactCell under layout_root, because the base loadData attaches
    // one only for them. Header rows skip this step.
    if (cell != null) {
      ContactItem item = getItem(position);
      cell.tvDetail.setText(item.getUserObj().currentStatus);
    }
  }
}

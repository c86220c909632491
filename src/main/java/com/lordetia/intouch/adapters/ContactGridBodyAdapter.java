/*
 * Fills a grid of contact avatars with one cell per contact, and highlights the selected contact
 * on tablets only. It also declares the callback interface that ContactGridAdapter uses to report
 * taps on these contacts.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.ContactGridCell;
import com.lordetia.intouch.models.ContactItem;

import java.util.List;

public class ContactGridBodyAdapter extends NMArrayAdapter<ContactItem> {

  private String selectedId;

  public ContactGridBodyAdapter(Context context, List<ContactItem> objects) {
    super(context, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ContactGridCell cell;
    final ContactItem item = getItem(position);
    View view;
    // Both branches inflate a fresh layout, so convertView is never reused and a new
    // ContactGridCell is built on every call.
    if (convertView == null) {
      view = inflater.inflate(R.layout.list_item_contact_home, parent, false);
    } else {
      view = inflater.inflate(R.layout.list_item_contact_home, parent, false);
    }
    cell = new ContactGridCell(getContext(), view);
    // The highlight needs all three conditions: a selection, a matching user id (so the item must
    // have a user), and a tablet. Otherwise the normal selector background is restored.
    if (selectedId != null
        && item.getUserObj().userId.equals(selectedId)
        && MxTApplication.isTablet()) {
      view.setBackgroundResource(R.color.common_theme);
    } else {
      view.setBackgroundResource(R.drawable.selector_list_item_bg);
    }
    cell.setDatas(item);
    return view;
  }

  public void setSelectedId(String selectedId) {
    this.selectedId = selectedId;
    notifyDataSetChanged();
  }

  public interface ContactGridBodyCallback {
    void onItemContactGridClicked(View view, ContactItem contact);
  }
}

/*
 * Shows a list of sections, each drawn as a cell that holds its own grid of contacts. Selection is
 * a single user id, passed down to every cell on each bind. Taps inside a nested grid go to the
 * shared callback, together with the contact at that grid position.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactGridBodyCell;
import com.lordetia.intouch.models.ContactGridItem;

import java.util.List;

public class ContactGridAdapter extends NMArrayAdapter<ContactGridItem> {

  /**
   * Passed to each cell so it can highlight the matching contact. Null means nothing is selected.
   */
  private String selectedId;
  private ContactGridBodyAdapter.ContactGridBodyCallback callback;

  public ContactGridAdapter(Context context, List<ContactGridItem> objects,
      ContactGridBodyAdapter.ContactGridBodyCallback callback) {
    super(context, objects);
    this.callback = callback;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ContactGridItem item = getItem(position);
    ContactGridBodyCell cell;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_contact_grid_body, parent, false);
      cell = new ContactGridBodyCell(getContext(), convertView);
      convertView.setTag(cell);
    } else {
      cell = (ContactGridBodyCell) convertView.getTag();
    }
    cell.setDatas(item, selectedId);
    // Set again on every bind because a recycled cell would otherwise keep the listener of the
    // section it showed before. The inner position indexes this section's contact list.
    cell.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
          callback.onItemContactGridClicked(view, item.listContactItems.get(position));
        }
      }
    });
    return convertView;
  }

  public void setSelectedId(String selectedId) {
    this.selectedId = selectedId;
    notifyDataSetChanged();
  }
}

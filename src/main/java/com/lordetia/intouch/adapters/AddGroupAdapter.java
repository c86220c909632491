/*
 * Lists groups and their members for adding. Items of the contact cell type render as indented add
 * rows without a check mark, and all other items render as group rows bound to the item's group.
 * Both kinds share the selection callback. A recycled view is reused only when its tag holds the
 * matching cell type.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.AddContactAdapterCallback;
import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.AddGroupCell;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.GroupObj;

import java.util.List;

public class AddGroupAdapter extends NMArrayAdapter<ContactItem> {

	private AddContactAdapterCallback callback;

	public AddGroupAdapter(Context context, List<ContactItem> objects, AddContactAdapterCallback callback) {
		super(context, objects);
		
		this.callback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactItem item = getItem(position);
		// Fetched for every item, though only group rows use it.
		GroupObj group = item.getGroupObj();

		if (item.getType() == ContactCell.reuseIdentifier) {
			AddCell cell = null;
			// The instanceof check makes a recycled view of the other kind get reinflated instead
			// of cast.
			if (convertView != null && convertView.getTag() instanceof AddCell) {
				cell = (AddCell) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_item_add, parent, false);
				// Member rows are disabled, indented 20 pixels and hide the check icon, so they
				// sit visibly under their group.
				convertView.setEnabled(false);
				convertView.setPadding(20, 0, 0, 0); 
				convertView.setMinimumHeight((int)getContext().getResources().getDimension(
						R.dimen.dimen_contact_cell));
				cell = new AddCell(getContext(), convertView);
				cell.imgvCheck.setVisibility(View.GONE);
				
				convertView.setTag(cell);
			}
			cell.setData(item, callback);
		} else {
			AddGroupCell cell = null;
			if (convertView != null && convertView.getTag() instanceof AddGroupCell) {
				cell = (AddGroupCell) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_item_add_group, parent, false);
				convertView.setMinimumHeight((int) getContext().getResources().getDimension(
						R.dimen.dimen_contact_cell));
				cell = new AddGroupCell(getContext(), convertView);

				convertView.setTag(cell);
			}
			cell.setData(group, callback);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		ContactItem contactItem = getItem(position);
		// Maps the group cell identifier to 1 and every other type to 0, which keeps the values
		// inside the two view types declared below.
		return contactItem.getType() == AddGroupCell.reuseIdentifier ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}

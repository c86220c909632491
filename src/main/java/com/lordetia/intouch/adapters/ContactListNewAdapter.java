/*
 * Shows each ContactItem's user as a plain contact row. The contact layout is inflated only when
 * no recycled view is given, and its ContactCell is kept in the view tag for reuse.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.models.ContactItem;

import java.util.List;

public class ContactListNewAdapter extends NMArrayAdapter<ContactItem> {

	public ContactListNewAdapter(Context context, List<ContactItem> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactItem item = getItem(position);

		ContactCell cell;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
			cell = new ContactCell(getContext(), convertView);

			convertView.setTag(cell);
		} else {
			cell = (ContactCell) convertView.getTag();
		}

		// An empty keyword is passed, so no search text reaches the cell.
		cell.setData(item.getUserObj(), "", false);
		return convertView;
	}

}

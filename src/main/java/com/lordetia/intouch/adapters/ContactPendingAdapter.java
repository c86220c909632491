/*
 * Lists pending contacts in the same contact row layout as the contact lists. The ContactCell is
 * cached in the view tag, and each PendingContactObj is bound through setPendingDatas instead of
 * the user-based setData.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.objects.PendingContactObj;

import java.util.List;

public class ContactPendingAdapter extends NMArrayAdapter<PendingContactObj> {

	public ContactPendingAdapter(Context context, List<PendingContactObj> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PendingContactObj item = getItem(position);
		ContactCell cell;
		// A recycled view already holds its cell in the tag, so only new views are inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
			cell = new ContactCell(getContext(), convertView);
			convertView.setTag(cell);
		} else {
			cell = (ContactCell) convertView.getTag();
		}

		cell.setPendingDatas(item);
		return convertView;

	}
}

/*
 * Renders a user's contact preferences as reorderable rows. Each WorkingPreferenceObj name is
 * parsed into a ContactPrefType, which supplies the title, the icon and a numeric value that
 * selects a one-line or two-line layout. The shown value is read from the UserObj given at
 * construction. The parent list must be a ContactsPrefListView, because each row's reorder handle
 * takes that list's touch listener.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMStableArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactPrefCell;
import com.lordetia.intouch.customviews.ContactsPrefListView;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.List;

public class ContactPrefAdapter extends NMStableArrayAdapter<WorkingPreferenceObj> {

	/**
	 * Icon backgrounds for the first four rows; every row after the fourth reuses the last colour.
	 */
	private int[] itemColors = { R.color.contact_first_item, R.color.contact_second_item, R.color.contact_third_item,
			R.color.contact_fourth_item };
	private UserObj userObj;

	public ContactPrefAdapter(Context context, List<WorkingPreferenceObj> objects, UserObj userObj) {
		super(context, objects);
		this.userObj = userObj;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WorkingPreferenceObj item = getItem(position);
		ContactPrefCell cell;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_contact_pref, parent, false);
			convertView.setMinimumHeight(getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_contact_cell));
			cell = new ContactPrefCell(getContext(), convertView);
			convertView.setTag(cell);
		} else {
			cell = (ContactPrefCell) convertView.getTag();
		}

		WorkingPreferenceObj.ContactPrefType type = WorkingPreferenceObj.ContactPrefType.parse(item.name);

		cell.tvTypeOneline.setText(type.title);
		cell.tvTypeTwoLine.setText(type.title);
		cell.tvValueTwoLine.setText(userObj.getContactPrefValue(item));

		// Types with a value above 3 show only the one-line title, and types with a value of 3 or
		// less show the two-line frame with the user's value. For example, value 2 shows the
		// two-line frame and value 5 shows the one-line title.
		cell.tvTypeOneline.setVisibility(type.value > 3 ? View.VISIBLE : View.GONE);
		cell.frameTwoLine.setVisibility(type.value <= 3 ? View.VISIBLE : View.GONE);

		cell.imgvType.setImageResource(type.iconResId);
		// The position is clamped to 3: position 1 uses the second colour, and positions 4, 5 and
		// so on all use the fourth.
		cell.imgvType.setBackgroundResource(this.itemColors[position > 3 ? 3 : position]);

		// The cast throws if the adapter is attached to any other kind of list.
		ContactsPrefListView listview = (ContactsPrefListView) parent;
		// The handle carries its row position as a string tag, and the list's shared touch
		// listener is attached to it.
		cell.imgvReorder.setTag(String.valueOf(position));
		cell.imgvReorder.setOnTouchListener(listview.getmOnTouchListener());

		return convertView;
	}
}

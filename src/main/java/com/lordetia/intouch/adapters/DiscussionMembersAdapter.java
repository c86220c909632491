/*
 * Lists a discussion's members as swipeable contact rows, each with the same left swipe panel.
 * Both views are inflated against a detached FrameLayout instead of the list. loadData binds each
 * member's user through a ContactCell that is created once and then cached in the view tag.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.models.ContactItem;

import java.util.List;

public class DiscussionMembersAdapter extends NMSwipeableAdapter<ContactItem> {

	public DiscussionMembersAdapter(Context context, List<ContactItem> objects) {
		super(context, objects);
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		// A detached FrameLayout supplies layout params without using the list as parent
		View view = inflater.inflate(R.layout.list_item_contact_cell_abc, new FrameLayout(getContext()), false);
		// The dimension is converted to pixels and truncated to an int for the minimum height.
		view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		return view;
	}

	@Override
	protected View getLeftView(View convertView, int position, ViewGroup parent) {
		// The left panel is built for every position whatever the item.
		View view = inflater.inflate(R.layout.list_item_contact_cell_abc_left, new FrameLayout(getContext()), false);
		view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		return view;
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		ContactItem item = getItem(position);
		ContactCell cell;
		if (convertView.getTag() == null) {
			cell = new ContactCell(getContext(), convertView);

			convertView.setTag(cell);
		} else {
			cell = (ContactCell) convertView.getTag();
		}

		// An empty keyword is passed, so no search text reaches the cell.
		cell.setData(item.getUserObj(), "", false);
	}
}

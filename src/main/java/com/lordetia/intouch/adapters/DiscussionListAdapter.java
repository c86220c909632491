/*
 * Backs a swipeable list of discussions. Each row's content view is inflated fresh, and loadData
 * binds the DiscussionItem and the current search keyword through a DiscussionListCell. On
 * tablets, the row matching the base adapter's selectedCell gets the section background, and every
 * other row gets the normal selector.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.DiscussionListCell;
import com.lordetia.intouch.models.DiscussionItem;

import java.util.List;

public class DiscussionListAdapter extends NMSwipeableAdapter<DiscussionItem> {

	private boolean isTablet;
	private String keyword;

	public DiscussionListAdapter(Context context, List<DiscussionItem> objects, boolean isTablet) {
		super(context, objects);
		this.isTablet = isTablet;
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		// The recycled convertView is ignored, so each call inflates a new view.
		View view = inflater.inflate(R.layout.list_item_discusstion, parent, false);
		return view;
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		DiscussionItem item = getItem(position);

		DiscussionListCell cell;
		if (convertView.getTag() == null) {
			cell = new DiscussionListCell(getContext(), convertView);
		} else {
			cell = (DiscussionListCell) convertView.getTag();
		}

		cell.setData(item, keyword);

		final View rootView = convertView.findViewById(R.id.layout_root);
		// isTablet is fixed at construction, and selectedCell comes from the base adapter; both
		// must hold for the highlight.
		if (selectedCell == position && isTablet)
			rootView.setBackgroundResource(R.color.common_background_section);
		else
			rootView.setBackgroundResource(R.drawable.selector_list_item_bg);
	}

	/**
	 * The new keyword takes effect only when rows are bound again.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}

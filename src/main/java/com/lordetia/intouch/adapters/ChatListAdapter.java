/*
 * Supplies chat rows to a swipeable list. getContentView inflates a new row and loadData binds it.
 * The ChatListCell is created on a row's first bind and taken from the tag on later binds.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ChatListCell;
import com.lordetia.intouch.models.ChatItem;

import java.util.List;

/**
 * Swipeable adapter for the chat list.
 */
public class ChatListAdapter extends NMSwipeableAdapter<ChatItem> {

	private boolean isTablet;

	public ChatListAdapter(Context context, List<ChatItem> objects, boolean isTablet) {
		super(context, objects);
		this.isTablet = isTablet;
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_chat_list, parent, false);
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		ChatItem item = getItem(position);
		ChatListCell cell = null;

		if (convertView.getTag() == null) {
			cell = new ChatListCell(getContext(), convertView);
			convertView.setTag(cell);
		} else {
			cell = (ChatListCell) convertView.getTag();
		}

		// Items without a chat skip both background and data binding.
		if (item.getChat() != null) {
			View view = convertView.findViewById(R.id.layout_root);
			// highlight the selected chat on tablets
			if (selectedCell == position && isTablet) {
				view.setBackgroundResource(R.color.common_background_section);
			} else {
				// Rows that are not selected, and every row on a phone, get the selector
				// background back, so a recycled row that was highlighted loses the highlight.
				view.setBackgroundResource(R.drawable.selector_list_item_bg);
			}

			cell.setData(item);
		}
	}
}

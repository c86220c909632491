/*
 * Lists pending discussion entries of two kinds that share the contact row layout. Items with a
 * participant are shown as contacts, and they get a left swipe panel with add and don't-add
 * buttons only when the callback's canAdd() returns true. Items without a participant show a
 * requested state built from item.pending. View types 0 and 1 keep the two kinds apart when views
 * are recycled.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.models.DiscussionPendingItem;

import java.util.List;

public class DiscussionPendingAdapter extends NMSwipeableAdapter<DiscussionPendingItem> {

	private DiscussionPendingAdapterCallback callback;

	public DiscussionPendingAdapter(Context context, List<DiscussionPendingItem> objects,
			DiscussionPendingAdapterCallback callback) {
		super(context, objects);
		this.callback = callback;
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		DiscussionPendingItem item = getItem(position);
		// A participant present gives 0, and otherwise 1; getLeftView and loadData test the same
		// field.
		return item.participant != null ? 0 : 1;
	}

	@Override
	protected View getLeftView(View convertView, final int position, ViewGroup parent) {

		DiscussionPendingItem item = getItem(position);
		View view = null;
		// canAdd is asked each time a left view is built, so a change shows only on views built
		// afterwards; with no callback, no panel is built.
		if (item.participant != null && callback != null && callback.canAdd()) {
			view = inflater.inflate(R.layout.list_item_discussion_pending_left, parent, false);
			Button btAdd = (Button) view.findViewById(R.id.bt_add);
			Button btDontAdd = (Button) view.findViewById(R.id.bt_dont_add);

			btAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						// The item is read again by position when the button is pressed, so it is
						// whatever item occupies that position at click time.
						DiscussionPendingItem item = getItem(position);
						callback.onPendingAccept(item, true);
					}
				}
			});

			btDontAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						DiscussionPendingItem item = getItem(position);
						callback.onPendingAccept(item, false);
					}
				}
			});
		}
		return view;
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		// The base loadData runs first, and then a ContactCell is created and tagged if the view
		// has none yet.
		super.loadData(convertView, position, parent);
		ContactCell cell = (ContactCell) convertView.getTag();

		DiscussionPendingItem item = getItem(position);

		if (cell == null) {
			cell = new ContactCell(getContext(), convertView);
			convertView.setTag(cell);
		}
		// Participant rows bind as contacts with an empty keyword; all other rows pass
		// item.pending to setRequested.
		if (item.participant != null)
			cell.setData(item.participant, "", false);
		else
			cell.setRequested(item.pending);
	}

	public interface DiscussionPendingAdapterCallback {
		/**
		 * Decides whether participant rows get the accept and decline swipe panel.
		 */
		public boolean canAdd();

		public void onPendingAccept(DiscussionPendingItem item, boolean accept);
	}
}

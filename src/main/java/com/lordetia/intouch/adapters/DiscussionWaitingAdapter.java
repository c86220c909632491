/*
 * Feeds a swipeable list of pending discussion entries, where each row has a contact-style content
 * view and a left-side view holding a resend button. loadData fills each content row with the
 * participant when one is set, and otherwise with the pending request. A click on resend hands
 * that row's item to the callback given to the constructor.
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

public class DiscussionWaitingAdapter extends NMSwipeableAdapter<DiscussionPendingItem> {

	/**
	 * May be null; the resend click checks for that and then does nothing.
	 */
	private DiscussionWaitingAdapterCallback callback;

	public DiscussionWaitingAdapter(Context context, List<DiscussionPendingItem> objects, DiscussionWaitingAdapterCallback mCallback) {
		super(context, objects);

		this.callback = mCallback;
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		// Inflates a fresh layout on every call and ignores convertView, so reuse happens only
		// through the tag that loadData sets.
		return inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
	}

	@Override
	protected View getLeftView(View convertView, final int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_discussion_waiting_left, parent, false);
		Button btResend = (Button) view.findViewById(R.id.bt_resend);
		btResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onResent(getItem(position));
				}
			}
		});
		return view;
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		// super.loadData runs first, before this row's own data is bound.
		super.loadData(convertView, position, parent);

		DiscussionPendingItem item = getItem(position);
		ContactCell contactCell = (ContactCell) convertView.getTag();

		// init cell
		if (contactCell == null) {
			contactCell = new ContactCell(getContext(), convertView);
			convertView.setTag(contactCell);
		}

		// With a participant the cell gets that contact plus an empty string and false; without
		// one it is given the pending request instead.
		if (item.participant != null) {
			contactCell.setData(item.participant, "", false);
		} else {
			contactCell.setRequested(item.pending);
		}
	}

	public interface DiscussionWaitingAdapterCallback {
		void onResent(DiscussionPendingItem item);
	}
}

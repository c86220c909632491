/*
 * Backs a swipeable contact list whose rows come in four kinds, chosen by comparing each
 * ContactItem's type with the reuse identifiers of the cell classes: new/pending summary rows,
 * contact rows, group headers, and a fallback footer layout for any other type. getContentView
 * picks the base layout, and getLeftView and getRightView add swipe panels only for contact rows
 * (left) and group headers (right). loadData then binds data into a cell object cached in the
 * view's tag. The two counts shown on summary rows are filled only by reloadCount, so it has to
 * run before those rows are bound or they show zero. Clicks on group header actions are forwarded
 * to the ContactListGroupAdapterCallback.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.cells.ContactNewPendingCell;
import com.lordetia.intouch.databases.PendingContactDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class ContactListGroupAdapter extends NMSwipeableAdapter<ContactItem> {

	/**
	 * Search text handed to every contact cell on bind; it stays null until setKeyword is called.
	 */
	private String keyword;
	/**
	 * Both counts are written only by reloadCount and read only when summary rows are bound.
	 */
	private int pendingInviteCount;
	private int newUserCount;
	/**
	 * Supplied at construction; the delete and rename listeners check it for null before calling
	 * it.
	 */
	private ContactListGroupAdapterCallback callback;

	public ContactListGroupAdapter(Context context, ArrayList<ContactItem> objects, ContactListGroupAdapterCallback callback) {
		super(context, objects);
		this.callback = callback;
	}

	@Override
	protected View getContentView(View convertView, int position, ViewGroup parent) {
		ContactItem item = getItem(position);
		View view;
		// Types are matched in order, and any type that is not one of the first three falls
		// through to the footer layout; every kind gets the same minimum height from
		// dimen_contact_cell.
		if (item.getType() == ContactNewPendingCell.reuseIdentifier) {
			view = inflater.inflate(R.layout.list_item_contact_cell_new_pending, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		} else if (item.getType() == ContactCell.reuseIdentifier) {
			view = inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		} else if (item.getType() == ContactGroupCellHeader.reuseIdentifier) {
			view = inflater.inflate(R.layout.list_item_contact_cell_groups_header, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		} else {
			view = inflater.inflate(R.layout.list_item_contact_cell_groups_footer, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		}

		return view;
	}

	@Override
	protected View getRightView(View convertView, int position, ViewGroup parent) {
		ContactItem item = getItem(position);
		View view = null;
		// Only group headers get a right swipe panel; every other type returns null.
		if (item.getType() == ContactGroupCellHeader.reuseIdentifier) {
			view = inflater.inflate(R.layout.list_item_contact_cell_group_header_right, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		}
		return view;
	}

	@Override
	protected View getLeftView(View convertView, int position, ViewGroup parent) {
		ContactItem item = getItem(position);
		View view = null;
		// Only contact rows get a left swipe panel; headers, summary and footer rows return null.
		if (item.getType() == ContactCell.reuseIdentifier) {
			view = inflater.inflate(R.layout.list_item_contact_cell_abc_left, parent, false);
			view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
		}
		return view;
	}

	@Override
	protected void loadData(View convertView, int position, ViewGroup parent) {
		final ContactItem item = getItem(position);
		UserObj user = item.getUserObj();
		if (item.getType() == ContactNewPendingCell.reuseIdentifier) {
			ContactNewPendingCell newPendingCell;
			// The first bind of a fresh view creates the cell and stores it in the tag, and later
			// binds reuse it. The cast in the else branch relies on views being recycled only
			// within one view type, which getItemViewType provides.
			if (convertView.getTag() == null) {
				newPendingCell = new ContactNewPendingCell(getContext(), convertView);
				convertView.setTag(newPendingCell);
			} else {
				newPendingCell = (ContactNewPendingCell) convertView.getTag();
			}
			// The label depends on the row's position, not on the item: a summary row at position
			// 0 shows "New" with newUserCount, and a summary row at any other position, for
			// example position 1, shows "Pending Invites" with pendingInviteCount.
			if (position == 0)
				newPendingCell.setData("New", newUserCount);
			else
				newPendingCell.setData("Pending Invites", pendingInviteCount);
		} else if (item.getType() == ContactCell.reuseIdentifier) {
			ContactCell cell;
			if (convertView.getTag() == null) {
				cell = new ContactCell(getContext(), convertView);
				convertView.setTag(cell);
			} else {
				cell = (ContactCell) convertView.getTag();
			}

			final View rootView = convertView.findViewById(R.id.layout_root);
			// selectedCell comes from the base adapter. The highlight colour is used only on
			// tablets; phones always get the normal selector background, so a recycled view never
			// keeps an old highlight.
			if (selectedCell == position && MxTApplication.isTablet())
				rootView.setBackgroundResource(R.color.common_background_section);
			else
				rootView.setBackgroundResource(R.drawable.selector_list_item_bg);

			cell.setData(user, keyword, false);
		} else if (item.getType() == ContactGroupCellHeader.reuseIdentifier) {
			final GroupObj groupObj = item.getGroupObj();
			ContactGroupCellHeader headerCell;
			if (convertView.getTag() == null) {
				headerCell = new ContactGroupCellHeader(getContext(), convertView);
				convertView.setTag(headerCell);
			} else {
				headerCell = (ContactGroupCellHeader) convertView.getTag();
			}
			headerCell.groupName.setText(groupObj.title);

			// The listeners are set again on every bind so that they capture this row's item and
			// replace those left by the view's previous row.
			headerCell.imgvChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onChatClicked((item));
				}
			});
			headerCell.imgvDiscussion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onDiscussionClicked(item);
				}
			});
			headerCell.tvDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onDelete(item);
				}
			});
			headerCell.tvRename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onRename(item);
				}
			});
		}
	}

	@Override
	public int getItemViewType(int position) {

		ContactItem contactItem = getItem(position);
		// A null item maps to type 0. Otherwise the item's own type is returned, and that same
		// value picks the layout above.
		return contactItem != null ? contactItem.getType() : 0;
	}

	@Override
	public int getViewTypeCount() {
		// ListView expects every value from getItemViewType to lie in 0..getViewTypeCount()-1, so
		// the reuse identifiers and the null fallback of 0 have to stay within 0..3.
		return 4;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Both counts are read synchronously through new DAO instances. The new-user count is limited
	 * to the company returned by CompanyObj.load().
	 */
	public void reloadCount() {
		pendingInviteCount = new PendingContactDAO().getPendingCount();
		newUserCount = new UserDAO().getNewUsersCount(CompanyObj.load().companyId);
	}

	public interface ContactListGroupAdapterCallback {
		public void onChatClicked(ContactItem item);

		public void onDiscussionClicked(ContactItem item);

		public void onDelete(ContactItem item);
		public void onRename(ContactItem item);
	}
}

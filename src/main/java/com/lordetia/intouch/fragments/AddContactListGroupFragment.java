/*
 * Lists the user's groups, each as a header row followed by the saved contacts who belong to it,
 * as the group tab of AddFragment. show() reads groups from GroupDAO on the calling thread and
 * rebuilds listItems, which the adapter shares. Only header rows are selectable, and a selection
 * change redraws the whole list.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdaro.nmcorekit.customviews.NMListView;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.AddContactChildFragment;
import com.lordetia.intouch.adapters.AddGroupAdapter;
import com.lordetia.intouch.cells.AddGroupCell;
import com.lordetia.intouch.databases.GroupDAO;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.GroupObj;

import java.util.ArrayList;

public class AddContactListGroupFragment extends AddContactChildFragment
        implements AdapterView.OnItemClickListener {

	private NMListView			 listView;
	private AddGroupAdapter		adapter;
	private ArrayList<ContactItem> listItems;

	@Override
	protected void initData() {

		listItems = new ArrayList<ContactItem>();

		adapter = new AddGroupAdapter(getActivity(), listItems, addFragment);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_add_contact_abc, container,
		        false);
		return v;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {

		listView = (NMListView) rootView.findViewById(R.id.lv_contact_abc);
		listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(),
		        R.drawable.cell_border_menu));
		listView.setAdapter(adapter);
	}

	@Override
	protected void setListeners() {

		listView.setOnItemClickListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {

		show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {

		ContactItem item = adapter.getItem(position);

		// Member rows under a group are not toggled here; only the group header row is.
		if (item.getType() == AddGroupCell.reuseIdentifier) {
			toggleItem(item);
		}
	}

	@Override
	public void onRefreshItem(ContactItem item) {
		// Redraws every row rather than one.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void show() {

		if (isAdded()) {
			// The list is rebuilt from scratch each time, so repeated calls don't pile up rows.
			listItems.clear();
			ArrayList<GroupObj> list = new GroupDAO().getAll();

			for (GroupObj group : list) {

				// Drops the signed-in user from the group's member ids so a group never lists the
				// user themself; e.g. members [self, u1, u2] become [u1, u2], and a group holding
				// only the user becomes empty and is skipped.
				group.users.remove(AuthObj.load().userId);

				if (!group.users.isEmpty()) {

					// add group header
					ContactItem contactItem = new ContactItem();
					contactItem.setGroupObj(group);
					contactItem.setType(AddGroupCell.reuseIdentifier);

					listItems.add(contactItem);

					// add users
					for (ContactItem item : saveItems) {
						// The same contact object is added under each group it belongs to, so a
						// contact in two groups shows twice; members missing from saveItems are
						// left out.
						if (group.users.contains(item.getUserObj().userId)) {
							listItems.add(item);
						}
					}
				}
			}

			adapter.notifyDataSetChanged();
		}
	}
}

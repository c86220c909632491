/*
 * Shows only the saved contacts whose user id is in the signed-in account's favorites, as the
 * favorites tab of AddFragment, with the same alphabetical grouping and letter index as the ABC
 * tab. Filtering and grouping run on the database executor; only swapping listItems, rebuilding
 * the index and notifying the adapter are posted back to the main executor. Row clicks toggle
 * selection through toggleItem, and onRefreshItem redraws just the clicked row.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdaro.nmcorekit.customviews.NMIndexScroller;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.AddContactChildFragment;
import com.lordetia.intouch.adapters.AddAbcAdapter;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;

import java.util.ArrayList;

public class AddContactListFavoriteFragment extends AddContactChildFragment
        implements AdapterView.OnItemClickListener, NMIndexScroller.NMIndexScrollerCallback {

	private NMListView			 listView;
	private AddAbcAdapter		 adapter;
	private ArrayList<ContactItem> listItems;
	private String[]			 mSections;

	@Override
	protected void initData() {

		listItems = new ArrayList<ContactItem>();

		// The adapter keeps a reference to listItems, so show() refills this same list instead of
		// replacing it.
		adapter = new AddAbcAdapter(getActivity(), listItems, addFragment);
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
		listView.setIndexScoller(true, this);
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
		toggleItem(item);
	}

	@Override
	public void onRefreshItem(ContactItem item) {
		listView.updateView(adapter.getPosition(item));
	}

	@Override
	public String[] getSections(NMListView listview) {
		return mSections;
	}

	/**
	 * Returns the index of the header whose title matches the letter, or 0 when none does, so an
	 * unmatched letter jumps to the top.
	 */
	@Override
	public int getPositionForSection(NMListView listview, int section) {
		int count = 0;
		for (count = 0; count < listItems.size(); count++) {
			ContactItem item = listItems.get(count);
			if (item.getType() == ContactGroupCellHeader.reuseIdentifier
			        && item.getTitle().equals(mSections[section])) {
				return count;
			}
		}
		return 0;
	}

	@Override
	public void show() {

		if (isAdded()) {
			// get all contacts list
			NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

				@Override
				public void run() {

					ArrayList<ContactItem> list = new ArrayList<ContactItem>();

					// filter
					for (ContactItem item : saveItems) {

						// AuthObj.load() is called once per contact; a contact is kept only when
						// its user id is listed in favorites, so with no favorites the list ends
						// up empty.
						if (AuthObj.load().favorites
						        .contains(item.getUserObj().userId)) {
							list.add(item);
						}
					}

					// prepare datas
					final ArrayList<ContactItem> list2 = MxTUtils
					        .prepareDatas(list);

					// The adapter's list and the section array are changed only here on the main
					// thread, after all filtering is done.
					NMExecutorManager.getMainExecutor().execute(new Runnable() {

						@Override
						public void run() {

							listItems.clear();
							listItems.addAll(list2);

							prepareIndexs();
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	/**
	 * prepare navigation indexs
	 */
	private void prepareIndexs() {

		// Builds one index entry per letter, e.g. "BK" gives ["B","K"], from the list just
		// refilled.
		String s = MxTUtils.getListFirstLetters(listItems, true);

		mSections = new String[s.length()];

		for (int i = 0; i < s.length(); i++) {
			mSections[i] = String.valueOf(s.charAt(i));
		}
	}
}

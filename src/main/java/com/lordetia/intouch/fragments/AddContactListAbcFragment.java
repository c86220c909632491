/*
 * Shows every saved contact as an alphabetical list with a letter index scroller, as one tab of
 * AddFragment. show() copies the saveItems list shared by the parent, groups it with
 * MxTUtils.prepareDatas, refills listItems in place (the adapter holds that same list object),
 * rebuilds the index letters and notifies the adapter. A row click goes through toggleItem, and
 * onRefreshItem then redraws only that row.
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

import java.util.ArrayList;

public class AddContactListAbcFragment extends AddContactChildFragment
        implements AdapterView.OnItemClickListener, NMIndexScroller.NMIndexScrollerCallback {

	private NMListView			 listView;
	private AddAbcAdapter		 adapter;
	private ArrayList<ContactItem> listItems;
	/**
	 * One single-letter string per index entry, rebuilt by prepareIndexs after each refill; used
	 * to match header titles.
	 */
	private String[]			 mSections;

	@Override
	protected void initData() {

		listItems = new ArrayList<ContactItem>();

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

		// The adapter position is the listItems index, so headers and contacts are both items
		// here.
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

	@Override
	public int getPositionForSection(NMListView listview, int section) {
		// Linear scan for the header row whose title equals the chosen letter; with sections
		// ["A","C"] and section 1 it returns the index of the "C" header, and it falls back to 0
		// when no header matches.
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
	public synchronized void show() {

		// get all contacts list
		if (isAdded()) {
			// Posted to the main executor because listItems backs the adapter and must only change
			// on the UI thread; nothing is posted while the fragment is detached.
			NMExecutorManager.getMainExecutor().execute(new Runnable() {

				@Override
				public void run() {

					// Works on a copy so whatever prepareDatas does to its input leaves the shared
					// saveItems list as it is.
					ArrayList<ContactItem> temp = new ArrayList<ContactItem>(
					        saveItems);

					// prepare datas
					temp = MxTUtils.prepareDatas(temp);

					listItems.clear();
					listItems.addAll(temp);

					// Must follow the refill, since the letters come from the new listItems.
					prepareIndexs();

					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * prepare navigation indexs
	 */
	private void prepareIndexs() {

		// Splits the letter string into one-character entries, e.g. "ABD" becomes ["A","B","D"];
		// an empty string gives an empty index.
		String s = MxTUtils.getListFirstLetters(listItems, true);

		mSections = new String[s.length()];

		for (int i = 0; i < s.length(); i++) {
			mSections[i] = String.valueOf(s.charAt(i));
		}
	}
}

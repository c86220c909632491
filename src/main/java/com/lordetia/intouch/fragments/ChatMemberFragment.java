/*
 * Lists a chat's members sorted by last name, read-only. loadDB fetches the users whose ids appear
 * in the selected chat's chatUsers on the database executor, wraps each one in a ContactItem, runs
 * the result through MxTUtils.prepareDatas and swaps it into listItems on the main executor.
 * setSelectedItem must be called before loadData runs, because the background query reads
 * selectedItem.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.adapters.ContactListABCAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ChatItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class ChatMemberFragment extends MxTDetailFragment implements View.OnClickListener {
	private ImageButton btBack;
	private NMListView listView;
	private ContactListABCAdapter adapter;
	private ArrayList<ContactItem> listItems;
	
	private ChatItem selectedItem;
	
	@Override
	protected void initData() {
		listItems = new ArrayList<ContactItem>();
		adapter = new ContactListABCAdapter(getActivity(), listItems);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat_member, container, false);
		return rootView;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		listView = (NMListView) rootView.findViewById(R.id.lv_chat_member);
		listView.setAdapter(adapter);
		btBack = (ImageButton) rootView.findViewById(R.id.bt_chat_member_back);
		// The back button appears only on tablets.
		btBack.setVisibility(MxTApplication.isTablet() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setListeners() {
		btBack.setOnClickListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		loadDB();
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_chat_member_back:
			close();
			break;
		default:
			break;
		}
	}
	
	private synchronized void loadDB() {
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				// Sorted by last name without regard to case.
				ArrayList<UserObj> list = new UserDAO().searchByIds(selectedItem.getChat().chatUsers, UserDAO.columns.lastName.name() + " COLLATE NOCASE ASC", true);
				ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
				for (int i = 0; i < list.size(); i++) {
					UserObj user = list.get(i);
					ContactItem item = new ContactItem();
					item.setUserObj(user);
					// Members shown here cannot be deleted from this list.
					item.setCanDelete(false);
					temp.add(item);
				}
				// The adapter receives the list returned by prepareDatas, not the raw sorted list.
				final ArrayList<ContactItem> temp2 = MxTUtils.prepareDatas(temp);
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						listItems.clear();
						// Replaced in place because the adapter holds this same list.
						listItems.addAll(temp2);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	
	public void setSelectedItem(ChatItem selectedItem) {
		this.selectedItem = selectedItem;
	}
}

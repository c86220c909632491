/*
 * Shows the user's contact groups as one flat list: two fixed rows that open the new-users and
 * pending-invites screens, then, for each group matching the parent's search keyword, a header
 * row, one row per member and a footer row. loadDB reads the groups on a background executor and
 * hands them to the main executor, where search rebuilds listItems and refreshes the adapter.
 * Swiping a member row removes that member on the server first and from the list afterwards. A
 * footer row opens AddFragment, which edits checkList through the callbacks here; onFinish then
 * sends the difference from the group's members as add and remove calls, and the groups are
 * reloaded once all of them have succeeded.
 */
package com.lordetia.intouch.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.galdaro.nmcorekit.swipeablelistview.OnNMDismissItemListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.adapters.ContactListGroupAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.SearchCallback;
import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactGroupCellFooter;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.cells.ContactNewPendingCell;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.GroupDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.AddEmailItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactListGroupFragment extends MxTFragment implements
		AdapterView.OnItemClickListener,
		ContactListGroupAdapter.ContactListGroupAdapterCallback,
		OnNMDismissItemListener,
		AddFragment.AddFragmentCallback,
		SearchCallback,
		SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Row index used when no better row is known; search always puts the two fixed rows at 0 and 1
	 * and the first group header at 2, so index 3 is the first member of the first listed group
	 * when that group has members.
	 */
	private final int DEFAULT_POSITION = 3;
	private NMSwipeableListView listView;
	private ContactListGroupAdapter adapter;
	private SwipeRefreshLayout refreshView;
	private RenameGroupDialog dialog;

	/**
	 * Filled in place by search and by afterDismiss; the adapter was built with this list.
	 */
	private ArrayList<ContactItem> listItems;
	private ArrayList<GroupObj> saveList;
	private ArrayList<String> checkList;
	/**
	 * Group whose membership AddFragment is editing; checkList holds the user ids ticked for it.
	 */
	private GroupObj mCurrentGroup;
	private AddFragment addFragment;
	/**
	 * When non-null at the end of loadDB, the group with this id opens the add-member screen
	 * instead of the list being rebuilt, and the field is then cleared.
	 */
	public static String willAddMember = null;
	/**
	 * Number of membership web calls from onFinish still to succeed; the groups are reloaded when
	 * it drops to zero.
	 */
	private AtomicInteger count = new AtomicInteger();

	@Override
	protected void initData() {
		listItems = new ArrayList<ContactItem>();
		saveList = new ArrayList<GroupObj>();
		adapter =  new ContactListGroupAdapter(getActivity(), listItems, this);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contacts_list, container,
				false);
		return v;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		refreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
		listView = (NMSwipeableListView) rootView.findViewById(R.id.lv_contact_group);
		listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
		listView.setAdapter(adapter);
	}

	@Override
	protected void setListeners() {
		listView.setOnItemClickListener(this);
		listView.setDismissListener(this);
		refreshView.setOnRefreshListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		loadDB();
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		if (type == BroadcastHelper.BroadcastType.CONTACT || type == BroadcastHelper.BroadcastType.GROUP) {
			loadDB();
		}
		else if (type == BroadcastHelper.BroadcastType.USER_INFOR) {
			// User details changed but group membership did not, so the rows are only redrawn.
			adapter.notifyDataSetChanged();
		}
		else if (type == BroadcastHelper.BroadcastType.NEW_GROUP) {
			loadDB();
		}
	}

	@Override
	public void onHiddenParentChanged(boolean hidden) {
		super.onHiddenParentChanged(hidden);
		// Groups are reloaded each time the fragment is shown again, since search skips rebuilding
		// while the fragment is not visible.
		if(!hidden) {
			loadDB();
		}
		else {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onPause() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is stopped at once, and the loading dialog covers the refresh until
		// RefreshHelper reports that it has finished.
		refreshView.setRefreshing(false);
		showLoadingDialog();
		RefreshHelper.getInstance().refresh(5, new RefreshHelper.RefreshHelperCallback() {
			
			@Override
			public void onRefreshFinished() {
				hideLoadingDialog();
			}
		});
	}
	
	@Override
	public void doDismiss(NMSwipeableListView view, int position) {
		final ContactItem item = listItems.get(position);
		// Only member rows can be swiped away; the server call must succeed before dismissItem
		// runs, and afterDismiss then removes the row locally.
		if(item.getType() == ContactCell.reuseIdentifier) {
			showLoadingDialog();
			item.getGroupObj().wsDeleteMemberFromGroup(item.getUserObj().userId, new GroupObj.UserGroupObjCallback() {

				@Override
				public void onFinished(WSError error) {
					if(error.hasError()) {
						WSManager.showErrorMessage(error, getActivity());
					}
					else {
						listView.dismissItem();
					}
					hideLoadingDialog();
				}
			});
		}
	}
	
	@Override
	public void afterDismiss(NMSwipeableListView view, int position) {
		// Rejects positions that are no longer inside listItems.
		if(position > -1 && position < listItems.size()) {
			ContactItem item = adapter.getItem(position);
			if(item.getType() == ContactCell.reuseIdentifier) {
				// The id is dropped from the cached group as well, so member counts in the chat
				// checks and in enableAddButton match the server before the next reload.
				item.getGroupObj().users.remove(item.getUserObj().userId);
			}
			adapter.remove(item);
			if (MxTApplication.isTablet()) {
				setActiveCell(getLastPosition());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1, int position,
			long id) {
		ContactItem item = adapter.getItem(position);
		if(item.getType() == ContactNewPendingCell.reuseIdentifier) {
			// Positions 0 and 1 are the two fixed rows added first by search: new users, then
			// pending invites.
			if(position == 0) {
				ContactListNewFragment newUserFragment = new ContactListNewFragment();
				newUserFragment.setContactFragment((ContactFragment) getParentFragment());
				getSlidingActivity().openFragment(newUserFragment, ContainerType.MASTER, true);
			}
			if(position == 1) {
				ContactPendingFragment pendingFragment = new ContactPendingFragment();
				// On tablets the pending list opens in the detail pane and the last argument is
				// false; on phones it replaces the master pane and the last argument is true.
				NMUIHelper.replaceChildFragment(getParentFragment().getParentFragment(), 
						pendingFragment, MxTApplication.isTablet() ? 
						R.id.contact_detail_id : R.id.contact_master_id, 
						ContactPendingFragment.class.getName(), 
						MxTApplication.isTablet() ? false : true);
			}
		}
		else if(item.getType() == ContactCell.reuseIdentifier) {
			setActiveCell(position);
			((ContactFragment) getParentFragment()).closeSearch();
		}
		else if(item.getType() == ContactGroupCellFooter.reuseIdentifier) {
			((ContactFragment) getParentFragment()).closeSearch();
			// The footer row starts membership editing for its own group.
			addContactToGroup(item.getGroupObj());
		}
	}

	@Override
	public void onKeywordChanged(String keyword) {
		search();
	}

	@Override
	public void onRename(ContactItem item) {
		listView.cancelSwipe();
		dialog = new RenameGroupDialog(getActivity());
		dialog.setSelectedItem(item);
		dialog.show();
	}

	@Override
	public void onDelete(ContactItem item) {
		showLoadingDialog();
		item.getGroupObj().wsDelete(new GroupObj.UserGroupObjCallback() {
			
			@Override
			public void onFinished(WSError error) {
				if(error.hasError()) {
					WSManager.showErrorMessage(error, getActivity());
				}
				else {
					loadDB();
				}
				hideLoadingDialog();
			}
		});
	}

	@Override
	public void onChatClicked(ContactItem item) {
		if(item != null && item.getGroupObj() != null) {
			ArrayList<String> userList = item.getGroupObj().users;
			// Empty groups and groups with more than four members are refused; with four members
			// the chat opens, with five the maximum alert shows, and a null list also opens the
			// chat.
			if((userList != null) && userList.isEmpty()) {
				new MxTAlertBuilder(getActivity()).setMessage(R.string.group_chat_empty_memeber).show();
			}
			else if((userList != null) && (userList.size() > 4)) {
				new MxTAlertBuilder(getActivity()).setMessage(R.string.group_chat_maximum_member).show();
			}
			else {
				NewChatFragment newChatFragment = new NewChatFragment();
				newChatFragment.setGroup(item.getGroupObj());
				getSlidingActivity().openFragment(newChatFragment, ContainerType.FULL, true);
			}
		}
	}

	@Override
	public void onDiscussionClicked(ContactItem item) {
		if(item != null && item.getGroupObj() != null) {
			ArrayList<String> userList = item.getGroupObj().users;
			// Unlike chat, discussions have no upper limit on members.
			if((userList != null) && userList.isEmpty()) {
				new MxTAlertBuilder(getActivity()).setMessage(R.string.group_chat_empty_memeber).show();
			}
			else {
				NewDiscussionFragment newDiscussionFragment = new NewDiscussionFragment();
				newDiscussionFragment.setGroup(item.getGroupObj());
				getSlidingActivity().openFragment(newDiscussionFragment, ContainerType.FULL, true);
			}
		}
	}

	@Override
	public boolean onEnterEmail(String email) {
		return false;
	}

	@Override
	public void onSelectContact(ContactItem item) {
		// Only AddCell rows are tracked; each tap flips the user's id in checkList and the row's
		// state in AddFragment.
		if(item.getType() == AddCell.reuseIdentifier) {
			String userId = item.getUserObj().userId;
			if(checkList.contains(userId)) {
				checkList.remove(userId);
			}
			else {
				checkList.add(userId);
			}
			addFragment.toggleItem(item);
		}
	}

	@Override
	public void onSelectEmailItem(AddEmailItem item) {
		
	}
	
	@Override
	public ArrayList<String> getCheckUserId() {
		return checkList;
	}
	
	@Override
	public ArrayList<String> getWaitingUserId() {
		return null;
	}
	
	@Override
	public ArrayList<String> getCheckGroupId() {
		return null;
	}
	
	@Override
	public ArrayList<String> getEmailList() {
		return null;
	}

	/**
	 * True only when checkList is non-empty and differs from the group's members in either
	 * direction. Members {a,b}: ticking {a} gives true at b in the first loop, {a,c} gives true at
	 * c in the second loop, {a,b} gives false, and ticking nothing gives false.
	 */
	@Override
	public boolean enableAddButton() {
		if(!checkList.isEmpty()) {
			for(String userId : mCurrentGroup.users) {
				if(!checkList.contains(userId)) {
					return true;
				}
			}
			for(String userId : checkList) {
				if(!mCurrentGroup.users.contains(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onFinish() {
		// willAdd starts as every ticked id and loses those already in the group; willRemove
		// collects members who are no longer ticked. Members {a,b} ticked as {b,c} give willRemove
		// {a} and willAdd {c}.
		ArrayList<String> willAdd = new ArrayList<String>(checkList);
		ArrayList<String> willRemove = new ArrayList<String>();
		for(String userId : mCurrentGroup.users) {
			if(checkList.contains(userId)) {
				willAdd.remove(userId);
			}
			else {
				willRemove.add(userId);
			}
		}
		// The counter is set before any call is sent, so a callback returning early cannot reach
		// zero and reload while other calls are still pending.
		count.set(willRemove.size());
		for(String userId : willRemove) {
			removeMember(userId);
		}
		if(!willAdd.isEmpty()) {
			// All additions go in one call, so they count once; with {a} to remove and {c} to add
			// the counter is 2, and nothing is sent or reloaded when both lists are empty.
			count.incrementAndGet();
			addMember(willAdd);
		}
	}

	private void addContactToGroup(GroupObj group) {
		mCurrentGroup = group;
		// checkList starts as a copy of the current members, which AddFragment reads through
		// getCheckUserId as the ticked rows.
		checkList = new ArrayList<String>(mCurrentGroup.users);
		addFragment = new AddFragment();
		addFragment.setCallback(this);
		addFragment.setShowAbcListOnly(true);
		addFragment.setCanEnterEmail(false);
		addFragment.setTitleText(getString(R.string.add_group_member));
		// The editor takes the full-width container on tablets and the master container on phones.
		NMUIHelper.replaceChildFragment(getParentFragment().getParentFragment(), 
				addFragment, MxTApplication.isTablet() ? 
				R.id.contact_full_id : R.id.contact_master_id, 
				null, true);
	}

	private void renameGroup(final ContactItem item, String groupName) {
		showLoadingDialog();
		item.getGroupObj().wsRename(groupName, new GroupObj.UserGroupObjCallback() {
			
			@Override
			public void onFinished(WSError error) {
				if(error.hasError()) {
					WSManager.showErrorMessage(error, getActivity());
				}
				else {
					// On success only this group's row is redrawn rather than the whole list being
					// rebuilt.
					listView.updateView(adapter.getPosition(item));
				}
				hideLoadingDialog();
			}
		});
	}

	private synchronized void loadDB() {
		// synchronized guards only the scheduling; the database read runs on the serial executor
		// and its result is used on the main executor.
		NMExecutorManager.getSerialExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				GroupDAO dao = new GroupDAO();
				// Groups come back newest first by creation date, which sets the order of the
				// group sections.
				saveList = dao.getAll(GroupDAO.columns.groupCreatedDate.name() + " DESC");
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						if(willAddMember != null) {
							for(GroupObj group : saveList) {
								if(group.groupId.equals(willAddMember)) {
									addContactToGroup(group);
									break;
								}
							}
							willAddMember = null;
						}
						else {
							search();
						}
					}
				});
			}
		});
	}

	/**
	 * Does nothing when the fragment is not visible or not attached, leaving the list as it was
	 * until the next loadDB.
	 */
	private synchronized void search() {
		if(!isVisible() || !isAdded()) {
			return;
		}
		listItems.clear();
		String keyword = ((ContactFragment) getParentFragment()).getKeyWord();
		ContactItem newUsersItem = new ContactItem();
		ContactItem pendingInvitesItem = new ContactItem();
		newUsersItem.setType(ContactNewPendingCell.reuseIdentifier);
		pendingInvitesItem.setType(ContactNewPendingCell.reuseIdentifier);
		listItems.add(newUsersItem);
		listItems.add(pendingInvitesItem);
		// Two matching groups, G1 with u1 and u2 and G2 with no members, give rows 0 new users, 1
		// pending, 2 G1 header, 3 u1, 4 u2, 5 G1 footer, 6 G2 header, 7 G2 footer. Member rows get
		// no type here.
		for(GroupObj group : saveList) {
			if(group.search(keyword)) {
				ContactItem contactItem = new ContactItem();
				contactItem.setGroupObj(group);
				contactItem.setType(ContactGroupCellHeader.reuseIdentifier);
				listItems.add(contactItem);
				UserDAO dao = new UserDAO();
				ArrayList<UserObj> members = dao.searchByIds(group.users);
				for(UserObj user : members) {
					contactItem = new ContactItem();
					contactItem.setUserObj(user);
					contactItem.setGroupObj(group);
					listItems.add(contactItem);
				}
				contactItem = new ContactItem();
				contactItem.setType(ContactGroupCellFooter.reuseIdentifier);
				contactItem.setGroupObj(group);
				listItems.add(contactItem);
			}
		}
		adapter.setKeyword(keyword);
		adapter.reloadCount();
		adapter.notifyDataSetChanged();
		if (MxTApplication.isTablet()) {
			setActiveCell(getLastPosition());
		}
	}

	// Set selected cell
	private void setActiveCell(int position) {
		// Positions below zero or past the end fall back to DEFAULT_POSITION; a position equal to
		// the count passes this check but fails the next one, so nothing is selected.
		if(position < 0 || position > adapter.getCount()) {
			position = DEFAULT_POSITION;
		}
		if(position >= 0 && position < adapter.getCount()) {
			ContactItem item = adapter.getItem(position);
			// Only member rows are selected and shown in the parent's detail view; headers,
			// footers and fixed rows leave the selection unchanged, as does a list with only the
			// two fixed rows.
			if(item.getType() == ContactCell.reuseIdentifier) {
				adapter.setSelectedCell(position);
				((ContactFragment) getParentFragment()).viewDetail(item);
			}
		}
	}

	// Return last position
	private int getLastPosition() {
		if(getCurrentItemId() != null) {
			// Returns the first row whose user matches the parent's current id; a user in several
			// groups has several rows, and the one in the earliest group wins.
			for (int i = 0; i < adapter.getCount(); i++) {
				UserObj user = adapter.getItem(i).getUserObj();
				if (user != null && user.userId != null
						&& user.userId.equals(getCurrentItemId())) {
					return i;
				}
			}
		}
		return DEFAULT_POSITION;
	}

	// Return current item id
	private String getCurrentItemId() {
		return ((ContactFragment) getParentFragment()).getCurrentItemId();
	}
	
	private void addMember(ArrayList<String> users) {
		showLoadingDialog();
		mCurrentGroup.wsAddMemberToGroup(users, new GroupObj.UserGroupObjCallback() {
			
			@Override
			public void onFinished(WSError error) {
				if(error.hasError()) {
					WSManager.showErrorMessage(error, getActivity());
				}
				else {
					// A failed call shows its error and leaves the counter as it is.
					if(count.decrementAndGet() <= 0) {
						loadDB();//load database when done
					}
				}
				hideLoadingDialog();
			}
		});
	}
	
	private void removeMember(String userId) {
		showLoadingDialog();
		mCurrentGroup.wsDeleteMemberFromGroup(userId, new GroupObj.UserGroupObjCallback() {
			
			@Override
			public void onFinished(WSError error) {
				if(error.hasError()) {
					WSManager.showErrorMessage(error, getActivity());
				}
				else {
					if(count.decrementAndGet() <= 0) {
						loadDB();//load database when done
					}
				}
				hideLoadingDialog();
			}
		});
	}
	
	private class RenameGroupDialog extends AlertDialog implements DialogInterface.OnClickListener, TextWatcher {

		private EditText edittext;
		private ContactItem item;
		
		@SuppressWarnings("deprecation")
		public RenameGroupDialog(Context context) {
			super(context);
			// The soft keyboard is kept open while the dialog is shown.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			setTitle(R.string.rename_group);
			edittext = new EditText(getContext());
			edittext.setGravity(Gravity.CENTER);
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			edittext.setLayoutParams(params);
			layout.addView(edittext);
			layout.setPadding(20, 40, 20, 30);
			setView(layout);
			setButton(BUTTON_POSITIVE, getString(R.string.ok), this);
			setButton(BUTTON_NEGATIVE, getString(R.string.cancel), this);
			// The watcher is added last, after the buttons are set.
			edittext.addTextChangedListener(this);
		}
		
		public void setSelectedItem(ContactItem item) {
			this.item = item;
			// Appending the title fires afterTextChanged before the dialog is shown, when
			// getButton still returns null, hence the null check there.
			edittext.append(item.getGroupObj().title);
			NMCommonHelper.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == BUTTON_POSITIVE) {
				String groupName = edittext.getText().toString().trim();
				// A name that is unchanged after trimming sends no rename request; Cancel has no
				// action of its own.
				if(!groupName.equals(item.getGroupObj().title)) {
					renameGroup(item, groupName);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			Button bt = getButton(BUTTON_POSITIVE);
			if(bt != null) {
				// OK is disabled while the trimmed name is empty, so a blank name cannot be sent.
				bt.setEnabled(!s.toString().trim().isEmpty());
			}
		}
	}
}

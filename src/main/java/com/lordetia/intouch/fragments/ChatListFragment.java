/*
 * Shows the company's chats as a swipeable list, with pull-to-refresh, a load-more cell, and a
 * message search list that takes the chat list's place while search is open. Chat rows are built
 * on the database executor, where each chat gets its members and last message, and are then copied
 * on the main executor into listItems, which the adapter also holds. A tap, a search hit, a
 * pending id from ChatTabFragment or, on tablets, a reload ends in getLastPosition, then
 * setActiveCell, then viewDetail, which shows or reuses a ChatDetailFragment. mCurrentItemId
 * tracks the chat on show and is kept across recreation through the saved state.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.galdaro.nmcorekit.swipeablelistview.OnNMDismissItemListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMasterFragment;
import com.lordetia.intouch.adapters.AutoSearchChatAdapter;
import com.lordetia.intouch.adapters.ChatListAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.LoadMoreCell2;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.NavigationMain;
import com.lordetia.intouch.databases.ChatDAO;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.ChatItem;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatListFragment extends MxTMasterFragment implements AdapterView.OnItemClickListener,
        NavigationMain.NavigationMainCallback, OnNMDismissItemListener, SwipeRefreshLayout.OnRefreshListener,
        LoadMoreCell2.Callback {
	/**
	 * Fallback row used when no chat matches mCurrentItemId or a position is out of range.
	 */
	private final int DEFAULT_POSITION = 0;
	private static final String STATE_ACTIVATED_ITEM_ID = "STATE_ACTIVATED_ITEM_ID";
	
	private SwipeRefreshLayout refreshView;
	private NMSwipeableListView listView;
	private NavigationMain navigationMain;
	/**
	 * Shared with the adapter, so it is only changed in place (clear, addAll, sort) and never
	 * reassigned.
	 */
	private ArrayList<ChatItem> listItems;
	private ChatListAdapter adapter;
	private ListView lvSearch;
	private AutoSearchChatAdapter searchAdapter;
	private String keyword = "";
	/**
	 * Filtered subset of messageSaveList that the search adapter displays.
	 */
	private ArrayList<MessageObj> messageList;
	/**
	 * Every searchable message loaded by loadMessage, kept unfiltered so each keystroke can filter
	 * again without a database query.
	 */
	private ArrayList<MessageObj> messageSaveList;
	private LoadMoreCell2 loadMoreCell;
	private ChatDetailFragment detailFragment;
	/**
	 * Chat id taken from ChatTabFragment.willOpenItemId, held until the next database load has
	 * filled the list so it can then be opened.
	 */
	private String willOpenItemId;
	/**
	 * Id of the chat to select, which getLastPosition uses to find its row.
	 */
	private String mCurrentItemId;

	@Override
	protected void initData() {
		listItems = new ArrayList<ChatItem>();
		messageList = new ArrayList<MessageObj>();
		messageSaveList = new ArrayList<MessageObj>();
		adapter = new ChatListAdapter(getActivity(), listItems, MxTApplication.isTablet());
		searchAdapter = new AutoSearchChatAdapter(getActivity(), messageList);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
		return rootView;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		refreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
		listView = (NMSwipeableListView) rootView.findViewById(R.id.lv_chat_list);
		listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
		loadMoreCell = new LoadMoreCell2(listView, rootView.findViewById(R.id.frame_load_more), false, getString(R.string.chats), this);
		listView.setAdapter(adapter);
		lvSearch = (ListView) rootView.findViewById(R.id.lv_search);
		lvSearch.setAdapter(searchAdapter);
		navigationMain = (NavigationMain) rootView.findViewById(R.id.navigation_main);
		
	}

	@Override
	protected void setListeners() {
		// Both lists share this listener; onItemClick tells them apart by view id.
		lvSearch.setOnItemClickListener(this);
		listView.setDismissListener(this);
		listView.setOnItemClickListener(this);
		refreshView.setOnRefreshListener(this);
		navigationMain.setCallback(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		// The id is restored before refreshLoadDB so that the first load can select the same chat
		// again.
		if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey(STATE_ACTIVATED_ITEM_ID)) {
        		mCurrentItemId = savedInstanceState.getString(STATE_ACTIVATED_ITEM_ID);
            }
        }
		refreshLoadDB();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mCurrentItemId != null) {
            outState.putString(STATE_ACTIVATED_ITEM_ID, mCurrentItemId);
        }
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		if (type == BroadcastHelper.BroadcastType.CHAT && !isHidden()) {
			refreshLoadDB();
		}
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is stopped at once, and the loading dialog covers the wait until
		// RefreshHelper reports that it has finished.
		refreshView.setRefreshing(false);
		showLoadingDialog();
		RefreshHelper.getInstance().refresh(7, new RefreshHelper.RefreshHelperCallback() {

			@Override
			public void onRefreshFinished() {
				hideLoadingDialog();
			}
		});
	}
	
	@Override
	public void doLoadMore() {
		showLoadingDialog();
		// One below the earliest update time stored locally for the company, so 1000 becomes 999
		// and is passed to the server as the start time.
		long startTime = new ChatDAO().getFirstUpdated(CompanyObj.load().companyId) - 1;
		int chatTop = 0;
		WSManager.getMoreChat(startTime, CompanyObj.load().cps, chatTop, new WSManager.WSManagerCallback() {
			
			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// Runs on error as well as on success, adding from the local database any chats
				// older than the last row.
				loadOlder();
				loadMoreCell.setLoading(false);
				hideLoadingDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A keyword that is still held from earlier reopens search with the keyboard shown.
		if (!keyword.isEmpty()) {
			navigationMain.openSearch();
			NMCommonHelper.showSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		}
	}

	@Override
	public void onHiddenParentChanged(boolean hidden) {
		// Reloads from the database each time the parent shows this fragment again.
		if (!hidden) {
			refreshLoadDB();
		}
		super.onHiddenParentChanged(hidden);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		switch (adapterView.getId()) {
		case R.id.lv_chat_list:
			NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
			setActiveCell(position);
			break;
		case R.id.lv_search:
			MessageObj message = searchAdapter.getItem(position);
			// The search hit selects its chat: getLastPosition finds that chat's row, or row 0 if
			// it is not listed.
			mCurrentItemId = message.chatId;
			setActiveCell(getLastPosition());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onAddButtonClick() {
		NewChatFragment newChatFragment = new NewChatFragment();
		getSlidingActivity().openFragment(newChatFragment, ContainerType.FULL, true);
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onOpenSearch() {
		lvSearch.setVisibility(View.VISIBLE);
		listView.setVisibility(View.INVISIBLE);
		loadMessage();
		search(keyword);
		NMCommonHelper.showSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		updateLogoButton(LogoButton.LogoButtonType.CLOSE, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigationMain.closeSearch();
			}
		});
	}

	@Override
	public void onCloseSearch() {
		lvSearch.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		NMCommonHelper.hideSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		updateLogoButton(getLogoButtonType(), null);
	}

	@Override
	public void onSearching(String s) {
		search(s);
	}

	@Override
	public void doDismiss(NMSwipeableListView view, int position) {
		final ChatItem item = adapter.getItem(position);
		// Deletion is asynchronous; clearing detailFragment makes the next viewDetail create a new
		// detail fragment rather than reuse the one showing the deleted chat.
		deleteChat(item);
		detailFragment = null;
	}

	@Override
	public void afterDismiss(NMSwipeableListView view, int position) {
		// Guards against a position that no longer exists in the list.
		if (position > -1 && position < listItems.size()) {
			ChatItem item = adapter.getItem(position);
			adapter.remove(item);
			getSlidingActivity().setNewNumber();
			if (MxTApplication.isTablet()) {
				// On tablets, selects the remembered chat again, or the first row if it was the
				// one removed.
				setActiveCell(getLastPosition());
			}
		}
	}

	/**
	 * The lock covers only the scheduling; both runnables run later on other threads, outside it.
	 */
	private synchronized void refreshLoadDB() {
		// A pending id is taken only if none is waiting, and the static is cleared so that each id
		// is used once.
		if (willOpenItemId == null) {
			willOpenItemId = ChatTabFragment.willOpenItemId;
			ChatTabFragment.willOpenItemId = null;
		}
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				final ArrayList<ChatItem> items = initMember(new ChatDAO().getAll());
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						listItems.clear();
						listItems.addAll(items);
						adapter.notifyDataSetChanged();
						
						// A pending id wins over the tablet default and is consumed here, after
						// the list holds the new rows.
						if (willOpenItemId != null) {
							mCurrentItemId = willOpenItemId;
							willOpenItemId = null;
							setActiveCell(getLastPosition());
						} else if (MxTApplication.isTablet()){
							setActiveCell(getLastPosition());
						}
					}
				});
			}
		});
	}
	
	/**
	 * Appends rows: all chats when the list is empty, otherwise chats older than the last row's
	 * lastUpdated time, so for a last row updated at time T it calls loadOlder(T).
	 */
	private synchronized void loadOlder() {
		// listItems is read here, on the calling (main) thread, before the database work starts.
		final boolean empty = listItems.isEmpty();
		final long oldestTime = empty ? 0 : listItems.get(listItems.size() - 1).getChat().getLastUpdated().getTime();
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<ChatObj> list;
				if (empty) {
					list = new ChatDAO().getAll();
				} else {
					list = new ChatDAO().loadOlder(oldestTime);
				}
				final ArrayList<ChatItem> items = initMember(list);
				NMExecutorManager.getMainExecutor().execute(new Runnable() {

					@Override
					public void run() {
						listItems.addAll(items);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	
	/**
	 * Runs one UserDAO query and one MessageDAO query per chat, so callers run it on the database
	 * executor; each chat's members field is overwritten.
	 */
	private synchronized ArrayList<ChatItem> initMember(ArrayList<ChatObj> list) {
		ArrayList<ChatItem> items = new ArrayList<ChatItem>();
		for (ChatObj chat : list) {
			chat.members = new UserDAO().searchByIds(chat.chatUsers, null, true);
			ChatItem item = new ChatItem();
			item.setChat(chat);
			item.setMessage(new MessageDAO().getLastMessage(chat.id));
			items.add(item);
		}
		return items;
	}
	
	private synchronized void loadMessage() {
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				final ArrayList<MessageObj> list = new MessageDAO().getAllForSearch();
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						messageSaveList.clear();
						messageSaveList.addAll(list);
						// The messages arrive after search has opened, so the current keyword is
						// applied again to fill the result list.
						search(keyword);
					}
				});
			}
		});
	}
	
	private void search(String s) {
		// When the fragment is not visible or not added it returns early and keyword keeps its
		// previous value.
		if (!this.isVisible() || !this.isAdded()) return;
		keyword = s;
		messageList.clear();
		for (MessageObj item : messageSaveList) {
			if (item.search(keyword)) {
				messageList.add(item);
			}
		}
		searchAdapter.setKeyword(keyword);
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Linear scan of the adapter rows for mCurrentItemId; a null id or an id with no row, such as
	 * a deleted chat, gives row 0.
	 */
	private int getLastPosition() {
		if (mCurrentItemId != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				ChatObj chat = adapter.getItem(i).getChat();
				if (chat != null && chat.id != null && chat.id.equals(mCurrentItemId)) {
					return i;
				}
			}
		}
		return DEFAULT_POSITION;
	}

	private void setActiveCell(int position) {
		// A position equal to the count passes this check but fails the next one, so with an empty
		// list position 0 leads to the removal branch.
		if (position < 0 || position > adapter.getCount()) {
			position = DEFAULT_POSITION;
		}
		if (position >= 0 && position < adapter.getCount()) {
			ChatItem item = listItems.get(position);
			// The chat is marked read before its row is highlighted and its detail is opened.
			item.setRead();
			adapter.setSelectedCell(position);
			viewDetail(item);
		} else {
			// With no row to show, any detail fragment found by its tag is removed so a stale chat
			// is not left on screen.
			Fragment fragment = getFragmentManager().findFragmentByTag(ChatDetailFragment.class.getName());
			if (fragment != null) {
				getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		}
	}

	private void viewDetail(ChatItem item) {
		// Search is closed first so the chat list is visible behind the detail.
		navigationMain.closeSearch();
		// On a tablet, if the detail already shows the same chat id, only its item is updated
		// instead of replacing the fragment.
		if (MxTApplication.isTablet() && detailFragment != null && detailFragment.getSelectedItem() != null && detailFragment.getSelectedItem().getChat().id.equals(item.getChat().id)) {
			detailFragment.setSelectedItem(item);
		} else {
			detailFragment = new ChatDetailFragment();
			detailFragment.setSelectedItem(item);
			detailFragment.setPreviousFragment(this);
			// Tablets place the detail in chat_detail_id beside the list, while phones use
			// chat_master_id, replacing the list.
			NMUIHelper.replaceChildFragment(getParentFragment(),detailFragment, MxTApplication.isTablet() ? R.id.chat_detail_id : R.id.chat_master_id, ChatDetailFragment.class.getName(), !MxTApplication.isTablet());
			mCurrentItemId = item.getChat().id;
		}
	}

	private void deleteChat(final ChatItem item) {
		showLoadingDialog();
		WSManager.deleteChat(item.getChat().id, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// On error the row stays. The local chat, then its messages, are deleted only
				// after the server succeeds, and then the row is dismissed and the badges are
				// refreshed.
				if (error.hasError()) {
					WSManager.showErrorMessage(error, getActivity());
				} else {
					ChatObj chat = item.getChat();
					new ChatDAO().delete(chat.id);
					new MessageDAO().deleteByChat(chat.id);
					listView.dismissItem();
					BadgeHelper.INSTANCE.refreshAndUpdateBadges();
				}
				// The dialog is hidden in both branches.
				hideLoadingDialog();
			}
		});
	}

	public void refresh(ChatItem item) {
		// Redraws only the row at that item's position.
		listView.updateView(adapter.getPosition(item));
	}

	public void refresh() {
		// Sorts newest first before notifying, so the selected chat's row is looked up in the new
		// order.
		sort();
		adapter.notifyDataSetChanged();
		if (MxTApplication.isTablet()) {
			setActiveCell(getLastPosition());
		}
	}

	// Newest chats first
	private void sort() {
		Collections.sort(listItems, new Comparator<ChatItem>() {
			@Override
			public int compare(ChatItem lhs, ChatItem rhs) {
				// Comparing rhs to lhs reverses the order, so items with times 5 and 9 come out 9
				// first.
				return rhs.getTime().compareTo(lhs.getTime());
			}
		});
	}
}

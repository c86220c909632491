/*
 * Shows the contacts stored in the local user table, either as an alphabetical list (with or
 * without avatars) or as a grid of letter groups, filtered by a search keyword. loadDB reads every
 * user on a serial background executor into saveItems. search then filters them, builds list rows
 * with section headers and grid groups, and posts them to the main executor. There they replace
 * listItems and gridItems, the index letters are rebuilt and both adapters refresh. When
 * isFavorite returns true, swiping a row asks the web service to remove the favorite, and the row
 * leaves the adapter only after that succeeds.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdaro.nmcorekit.customviews.NMIndexScroller;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.galdaro.nmcorekit.swipeablelistview.OnNMDismissItemListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.adapters.ContactGridAdapter;
import com.lordetia.intouch.adapters.ContactGridBodyAdapter;
import com.lordetia.intouch.adapters.ContactListABCAdapter;
import com.lordetia.intouch.adapters.ContactListFavoriteAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.SearchCallback;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.ContactGridItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends MxTFragment implements
		SearchCallback, NMIndexScroller.NMIndexScrollerCallback,
		ContactGridBodyAdapter.ContactGridBodyCallback, AdapterView.OnItemClickListener, OnNMDismissItemListener,
		MxTTab.MxTTabCallback, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Tab positions that double as display states: HIDE and SHOW both use the list and differ only
	 * in whether avatars are drawn, while GRID switches to the grid layout.
	 */
	private final int HIDE = 0;
	private final int SHOW = 1;
	private final int GRID = 2;
	
	private SwipeRefreshLayout refreshViewList;
	private SwipeRefreshLayout refreshViewGrid;
	private NMSwipeableListView lvList;
	private NMListView lvGrid;
	private ContactListABCAdapter adapterList;
	private ContactGridAdapter adapterGrid;
	private MxTTab mxTTab;
	
	private int currentState = HIDE;
	private ArrayList<ContactItem> listItems;
	private ArrayList<ContactGridItem> gridItems;
	private String keyword = "";
	/**
	 * Unfiltered contacts from the last database load; written on the background thread under the
	 * fragment's lock and filtered by search into listItems.
	 */
	private ArrayList<ContactItem> saveItems;
	/**
	 * Index scroller letters, rebuilt from listItems after each search; null until the first
	 * search result reaches the main thread.
	 */
	private String[] mSections;
	
	@Override
	protected void initData() {
		saveItems = new ArrayList<ContactItem>();
		listItems = new ArrayList<ContactItem>();
		gridItems = new ArrayList<ContactGridItem>();
		
		adapterGrid = new ContactGridAdapter(getActivity(), gridItems, this);
		// The adapter type is fixed here, so isFavorite must already give its final answer when
		// initData runs.
		if(isFavorite()) adapterList = new ContactListFavoriteAdapter(getActivity(), listItems);
		else adapterList = new ContactListABCAdapter(getActivity(), listItems);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_list, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		mxTTab = (MxTTab) rootView.findViewById(R.id.tab_photos);
		
		refreshViewList = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view_list);
		refreshViewGrid = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view_grid);
		lvList = (NMSwipeableListView) rootView.findViewById(R.id.lv_contact_abc);
		lvList.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
		lvList.setAdapter(adapterList);
		lvList.setIndexScoller(true, this);
		
		lvGrid = (NMListView) rootView.findViewById(R.id.lv_contact_grid);
		lvGrid.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
		lvGrid.setAdapter(adapterGrid);
		lvGrid.setIndexScoller(true, this);
		
		// Applied once the views exist, so a recreated view shows the tab held in currentState.
		setActivedTab(currentState);
	}

	@Override
	protected void setListeners() {
		mxTTab.setCallback(this);
		lvList.setOnItemClickListener(this);
		lvList.setDismissListener(this);
		refreshViewList.setOnRefreshListener(this);
		refreshViewGrid.setOnRefreshListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		loadDB();
	}
	
	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType broadcastType) {
		// Contact or user-info changes need a fresh database read, while favorite changes only
		// need re-filtering because search reads favorite membership from AuthObj.
		if(broadcastType == BroadcastHelper.BroadcastType.CONTACT || broadcastType == BroadcastHelper.BroadcastType.USER_INFOR) {
			loadDB();
		} else if(broadcastType == BroadcastHelper.BroadcastType.FAVORITE) {
			search();
		}
	}
	
	// REFRESH
	@Override
	public void onRefresh() {
		// The swipe spinners stop at once and the loading dialog covers the refresh instead.
		refreshViewGrid.setRefreshing(false);
		refreshViewList.setRefreshing(false);
		showLoadingDialog();
		RefreshHelper.getInstance().refresh(4, new RefreshHelper.RefreshHelperCallback() {
			@Override
			public void onRefreshFinished() {
				hideLoadingDialog();
			}
		});
	}

	// PUBLIC
	@Override
	public void onTabClick(MxTTab tab, int position) {
		setActivedTab(position);
	}
	
	@Override
	public void onKeywordChanged(String keyword) {
		this.keyword = keyword;
		search();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index listItems including section headers, so taps on a header row do nothing.
		ContactItem item = adapterList.getItem(position);
		if(item.getType() == ContactCell.reuseIdentifier) {
			viewDetail(adapterList.getItem(position));
			adapterList.setSelectedCell(position);
		}
	}
	
	@Override
	public void onItemContactGridClicked(View v, ContactItem item) {
		viewDetail(item);
	}
	
	@Override
	public String[] getSections(NMListView listview) {
		return mSections;
	}

	@Override
	public int getPositionForSection(NMListView listview, int section) {
		int i = 0;
		if(listview == lvGrid) {
			for (i = 0; i < gridItems.size(); i++) {
		        ContactGridItem item = gridItems.get(i);
				if(item.headerItem.getTitle().equals(mSections[section])) {
					return i;
				}
		    }
		} else {
			for (i = 0; i < listItems.size(); i++) {
		        ContactItem item = listItems.get(i);
		        if(item.getType() == ContactGroupCellHeader.reuseIdentifier && item.getTitle().equals(mSections[section])) return i;
		    }
		}
		return -1;
	}
	
	@Override
	public void doDismiss(NMSwipeableListView listview, int position) {
		// Only starts the server call; the row stays until removeFavorite succeeds and calls
		// lvList.dismissItem, which leads to afterDismiss.
		final UserObj user = listItems.get(position).getUserObj();
		removeFavorite(user);
	}

	@Override
	public void afterDismiss(NMSwipeableListView listview, int position) {
		// A search may have replaced listItems while the request was running, so the position is
		// checked before use.
		if(position <= -1 || position >= listItems.size()) return;
		ContactItem item = listItems.get(position);
		adapterList.remove(item);
		// The removed contact may be the one in the tablet detail pane, so the detail is
		// re-pointed.
		if(MxTApplication.isTablet()) viewLastDetail();
	}

	// PRIVATE
	private void setActivedTab(int state) {
		currentState = state;
		mxTTab.setSelectedTabId(currentState);
		refreshViewList.setVisibility(state == GRID ? View.GONE : View.VISIBLE);
		refreshViewGrid.setVisibility(state == GRID ? View.VISIBLE : View.GONE);
		adapterList.setShowAvatar(state == SHOW);
	}
	
	private void loadDB() {
		// A serial executor makes successive loads run one after another instead of overlapping.
		NMExecutorManager.getSerialExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<UserObj> list = new UserDAO().getAll(UserDAO.columns.lastName.name() + " COLLATE NOCASE ASC");
				// Same monitor as the synchronized search, so search never reads saveItems while
				// it is half rebuilt; the nested search call re-enters the lock.
				synchronized (ContactListFragment.this) {
					saveItems.clear();
					for (UserObj userObj : list) {
						ContactItem item = new ContactItem();
						item.setUserObj(userObj);
						item.setCanDelete(false);
						saveItems.add(item);
					}
					search();
				}
			}
		});
	}
	
	synchronized private void search() {
		// Runs from the background load, possibly after the fragment is detached, so it returns
		// quietly then.
		if(!isAdded()) return;
		ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
		for (int i = 0; i < saveItems.size(); i++) {
			ContactItem item = saveItems.get(i);
			UserObj user = item.getUserObj();
			if (user.search(keyword)) {
				// Outside favorite mode every keyword match passes; in favorite mode only users
				// whose id is in the saved favorites pass, and they are marked deletable so they
				// can be swiped.
				if(!isFavorite() || AuthObj.load().favorites.contains(user.userId)) {
					temp.add(item);
					item.setCanDelete(isFavorite());
				}
			}
		}
		final ArrayList<ContactItem> list1 = MxTUtils.prepareDatas(temp);
		final ArrayList<ContactGridItem> list2 = prepareGrid(list1);
		// Both lists are changed only on the main thread, where the adapters read them.
		NMExecutorManager.getMainExecutor().execute(new Runnable() {
			@Override
			public void run() {
				listItems.clear();
				gridItems.clear();

				listItems.addAll(list1);
				gridItems.addAll(list2);

				// Sections are rebuilt before the notify calls, so the scroller matches the new
				// rows.
				prepareIndexs();
				adapterList.setKeyword(keyword);
				adapterList.notifyDataSetChanged();
				adapterGrid.notifyDataSetChanged();
				if(MxTApplication.isTablet()) viewLastDetail();
			}
		});
	}
	
	/**
	 * Each contact joins the group of the nearest header before it, so the input must start with a
	 * header. For example, [A header, Adams, Allen, B header, Brown] gives an A group of two and a
	 * B group of one.
	 */
	private ArrayList<ContactGridItem> prepareGrid(ArrayList<ContactItem> listItems) {
		ArrayList<ContactGridItem> list = new ArrayList<ContactGridItem>();
		ContactGridItem gridItem = null;
		for (ContactItem item : listItems) {
			if(item.getType() == ContactGroupCellHeader.reuseIdentifier) {
				gridItem = new ContactGridItem();
				list.add(gridItem);
				gridItem.headerItem = item;
			} else gridItem.listContactItems.add(item);
		}
		return list;
	}

	private void prepareIndexs() {
		String str = MxTUtils.getListFirstLetters(listItems, true);
		mSections = new String[str.length()];
        for (int i = 0; i < str.length(); i++) {
            mSections[i] = String.valueOf(str.charAt(i));
        }
	}
	
	private void viewDetail(ContactItem item) {
		((ContactFragment) getParentFragment()).viewDetail(item);
		// Both adapters track the selection by user id, so the highlight survives a reload that
		// rebuilds the rows.
		adapterList.setSelectedId(item.getUserObj().userId);
		adapterGrid.setSelectedId(item.getUserObj().userId);
	}
	
	private void viewLastDetail() {
		// On tablets, the contact shown last is re-selected by id after the data changes.
		String lastId = getCurrentItemId();
		if(lastId != null) {
			for (ContactItem item : listItems) {
				if(item.getType() == ContactCell.reuseIdentifier && item.getUserObj().userId.equals(lastId)) {
					viewDetail(item);
					return;
				}
			}
		}
		// the first entry is a section header, so fall back to the first contact after it
		if(listItems.size() > 1) viewDetail(listItems.get(1));
	}
	
	private String getCurrentItemId() {
		return ((ContactFragment) getParentFragment()).getCurrentItemId();
	}
	
	private void removeFavorite(final UserObj user) {
		showLoadingDialog();
		WSManager.removeFavorite(user.userId, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// On success the favorite is dropped locally and the row animation starts. On
				// failure the row stays and the error is shown. The dialog is hidden either way.
				if(!error.hasError()) {
					AuthObj.removeFavorites(user.userId);
					lvList.dismissItem();
				}
				else WSManager.showErrorMessage(error, getActivity());
				hideLoadingDialog();
			}
		});
	}
	
	/**
	 * Always false here, so every contact is shown and no row is deletable; overriding it to
	 * return true switches to the favorite adapter and filtering.
	 */
	public boolean isFavorite() {
		return false;
	}
	
	public interface ContactListFragmentCallback {
		public void show(ArrayList<ContactItem> items, String[] sections);
	}
}

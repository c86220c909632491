/*
 * Lists a company's discussions and opens the chosen one in a detail fragment, beside the list on
 * tablets or in place of it on phones. Discussions are read from the database on the database
 * executor and wrapped with their unread-comment counts. They are then handed to the main
 * executor, where saveItems is replaced or extended. Every load then replays the selected tab,
 * which sorts saveItems by recency or title and filters it by the current keyword into listItems,
 * the list the adapter was built on. After filtering, a pending or remembered discussion id
 * decides which row is selected and shown.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMasterFragment;
import com.lordetia.intouch.adapters.DiscussionListAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.LoadMoreCell2;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.customviews.NavigationMain;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own listener for row clicks, pull-to-refresh, the navigation bar, the tab bar and
 * the load-more cell, all wired in setListeners.
 */
public class DiscussionListFragment extends MxTMasterFragment implements
		AdapterView.OnItemClickListener, NavigationMain.NavigationMainCallback, MxTTab.MxTTabCallback,
		SwipeRefreshLayout.OnRefreshListener, LoadMoreCell2.Callback {
	
	/**
	 * Row used when no remembered discussion is found in the filtered list, or when a click
	 * position is above the adapter count.
	 */
	private final int DEFAULT_POSITION = 0;
	/**
	 * Bundle key under which mCurrentItemId survives recreation; it is read back in loadData.
	 */
	private static final String STATE_ACTIVATED_ITEM_ID = "STATE_ACTIVATED_ITEM_ID";
	
	/**
	 * The detail last created by viewDetail; on tablets it is reused when it already shows the
	 * same discussion.
	 */
	private DiscussionDetailFragment detailFragment;
	
	private ArrayList<DiscussionItem> listItems; // show in listview
    private ArrayList<DiscussionItem> saveItems; // items from database. This is used to filter data

    private SwipeRefreshLayout refreshView;
	private NMSwipeableListView listView;
	private LoadMoreCell2 loadMoreCell;
	private DiscussionListAdapter adapter;
	
	private NavigationMain navigationMain;
	private MxTTab mxTab;
	
	/**
	 * Id of the discussion last opened in the detail; getLastPosition maps it back to a row after
	 * each filter pass.
	 */
	private String mCurrentItemId;
	/**
	 * Id taken over from DiscussionTabFragment; the next search pass opens it once and then clears
	 * it.
	 */
	private String willOpenItemId;
	/**
	 * Current search text, kept across tab switches and reloads so every refilter uses it; when
	 * not empty, onResume reopens the search bar.
	 */
	private String keyword = "";
	
	@Override
	protected void initData() {
		this.listItems = new ArrayList<DiscussionItem>();
        this.saveItems = new ArrayList<DiscussionItem>();
		// The adapter is built on listItems itself, so search changes what it shows by refilling
		// that list and notifying the adapter.
		this.adapter = new DiscussionListAdapter(getActivity(), listItems,
				MxTApplication.isTablet());
	}
	
	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discussion_list, container,
				false);
	}
	
	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		this.refreshView = (SwipeRefreshLayout) rootView
				.findViewById(R.id.refresh_view);
		this.listView = (NMSwipeableListView) rootView
				.findViewById(R.id.lv_discussion);
		this.loadMoreCell = new LoadMoreCell2(this.listView,
				rootView.findViewById(R.id.frame_load_more), false,
				getString(R.string.discussions), this);
		this.listView.setAdapter(adapter);
		this.listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(),
				R.drawable.cell_border_menu));
	
		this.navigationMain = (NavigationMain) rootView
				.findViewById(R.id.navigation_main);
		this.navigationMain.hideBottomDivider(true);
		
		this.mxTab = (MxTTab) rootView.findViewById(R.id.custom_tab);
	}

    @Override
	protected void setListeners() {
		this.listView.setOnItemClickListener(this);
		this.refreshView.setOnRefreshListener(this);
		this.navigationMain.setCallback(this);
		this.mxTab.setCallback(this);
	}
	
	@Override
	protected void loadData(Bundle savedInstanceState) {
		// Restores the opened discussion before the first load, so the filter pass that follows
		// can reselect the same row.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_ITEM_ID)) {
			mCurrentItemId = savedInstanceState
					.getString(STATE_ACTIVATED_ITEM_ID);
		}
		refreshLoadDB();
	}
	
	@Override
	public void onHiddenParentChanged(boolean hidden) {
		super.onHiddenParentChanged(hidden);
		// Reloads whenever the parent becomes visible again, picking up stored changes and any
		// newly pending discussion id.
		if (!hidden) {
			refreshLoadDB();
		}
	}
	
	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		// Only discussion broadcasts trigger a reload; other refresh types are ignored here.
		if (type == BroadcastHelper.BroadcastType.DISCUSSION) {
			refreshLoadDB();
		}
	}
	
	@Override
	public void doLoadMore() {
		showLoadingDialog();
		// The server request is anchored at the earliest update time the database already holds
		// for the current company.
		long firstUpdated = (new DiscussionDAO())
				.getFirstUpdated(CompanyObj.load().companyId);
		WSManager.getMoreDiscussion(firstUpdated, CompanyObj.load().cps,
				0, new WSManager.WSManagerCallback() {

					@Override
					public void onFinished(WSError error,
							NMURLResponse response) {
						// Runs whether or not the request failed, so discussions already stored
						// are still appended and the loading state is always cleared.
						loadOlder();
						loadMoreCell.setLoading(false);
						hideLoadingDialog();
					}
				});
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		navigationMain.closeSearch();
		setActiveCell(position);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved until a discussion has been opened.
		if (mCurrentItemId != null) {
			outState.putString(STATE_ACTIVATED_ITEM_ID, mCurrentItemId);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAddButtonClick() {
		NewDiscussionFragment newDiscussionFragment = new NewDiscussionFragment();
		getSlidingActivity().openFragment(newDiscussionFragment,
				ContainerType.FULL, true);
	}
	
	@Override
	public void onRightButtonClick() {
	}
	
	@Override
	public void onOpenSearch() {
		NMCommonHelper.showSoftKeyboard(getActivity(),
				this.navigationMain.getEditSearch());
		// While searching, the logo button becomes a close button that ends the search;
		// onCloseSearch restores the fragment's usual type.
		updateLogoButton(LogoButton.LogoButtonType.CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				navigationMain.closeSearch();
			}
		});
	}
	
	@Override
	public void onCloseSearch() {
		NMCommonHelper.hideSoftKeyboard(getActivity(),
				this.navigationMain.getEditSearch());
		updateLogoButton(getLogoButtonType(), null);
	}
	
	@Override
	public void onSearching(String s) {
		search(s);
	}
	
	@Override
	public synchronized void onTabClick(MxTTab tab, int position) {
		// Each case re-sorts the full saveItems and then refilters with the unchanged keyword, so
		// the visible order follows the sort; any other position leaves the lists as they are.
		// initItem calls this with the selected tab to reapply both after every load.
		switch (position) {
		case 0: // Recent discussions
			this.sortRecent();
			this.search(keyword);
			break;
		case 1: // Discussions by topic (Alpha)
			this.sortTopic();
			this.search(keyword);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!keyword.isEmpty()) {
			navigationMain.openSearch();
			NMCommonHelper.showSoftKeyboard(getActivity(),
					this.navigationMain.getEditSearch());
		}
	}
	
	@Override
	public void onRefresh() {
		// The swipe spinner stops at once and a loading dialog stands in for it until
		// RefreshHelper reports completion. This callback only hides the dialog; reloading the
		// list is left to onRefreshComplete.
		this.refreshView.setRefreshing(false);
		showLoadingDialog();
		RefreshHelper.getInstance().refresh(
				6,
				new RefreshHelper.RefreshHelperCallback() {

					@Override
					public void onRefreshFinished() {
						hideLoadingDialog();
					}
				});
	}
	
	/*
	 * Load discussion list from Database
	 */
	private synchronized void refreshLoadDB() {
		// An id already pending is not overwritten; otherwise the one left in
		// DiscussionTabFragment is taken and its static slot emptied, so it is consumed only once.
		if (willOpenItemId == null) {
			willOpenItemId = DiscussionTabFragment.willOpenItemId;
			DiscussionTabFragment.willOpenItemId = null;
		}
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<DiscussionObj> list = (new DiscussionDAO())
						.getAll();
				// The rebuild reads on the database executor; saveItems is emptied on the main
				// executor, with the refill, so a full reload replaces rather than appends.
				initItem(list, true);
			}
		});
	}
	
	/**
	 * Get discussions older than the last loaded one from DB
	 */
	private synchronized void loadOlder() {
		// With nothing loaded yet this falls back to the full list. Otherwise the cutoff is the
		// oldest update time in saveItems, whatever order the current tab left the list in. It is
		// read here, on the main thread, where saveItems changes.
		final boolean isEmpty = saveItems.isEmpty();
		// Starts at the largest long so the first item's time always replaces it; e.g. times 1000,
		// 500 and 800 give 500. With an empty list the value is never used.
		long oldest = Long.MAX_VALUE;
		for (int i = 0; i < saveItems.size(); i++) {
			oldest = Math.min(oldest, saveItems.get(i).getDiscussion().getLastUpdated().getTime());
		}
		final long firstUpdated = oldest;
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<DiscussionObj> list;
				if (isEmpty) {
					list = (new DiscussionDAO()).getAll();
				} else {
					list = (new DiscussionDAO()).loadOlder(firstUpdated);
				}
				initItem(list, false);
			}
		});
	}
	
	/**
	 * Called on the database executor: each discussion with a start user becomes an item carrying
	 * its unread count from CommentDAO, one query per discussion. The shared lists are only
	 * touched in the task posted to the main executor.
	 */
	private void initItem(ArrayList<DiscussionObj> list, final boolean replace) {
		final ArrayList<DiscussionItem> items = new ArrayList<DiscussionItem>();
		for (DiscussionObj discussion : list) {
			if (discussion.startUser != null) { // skip discussions without a start user
				DiscussionItem item = new DiscussionItem();
				item.setDiscussion(discussion);
				item.setUnreadComment((new CommentDAO())
						.getNewCommentOfDiscussion(discussion.discussionId));
				items.add(item);
			}
		}
		NMExecutorManager.getMainExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// replace is true for a full reload and false for loadOlder, which appends older
				// discussions after those already held.
				if (replace) {
					saveItems.clear();
				}
				saveItems.addAll(items);
				// Replaying the selected tab re-sorts and refilters, which also refreshes the
				// adapter and the row selection.
				onTabClick(mxTab, mxTab.getSelectedTabId());
			}
		});
	}
	
	private void setActiveCell(int position) {
		// A position past the end falls back to the first row. A position equal to the count still
		// passes and is treated below as no row; e.g. with an empty list, position 0 equals the
		// count of 0.
		if (position < 0 || position > adapter.getCount()) {
			position = DEFAULT_POSITION;
		}
		
		// With no row to show, the back stack is cleared and any added detail is removed from the
		// parent's child fragments.
		if (position < 0 || position >= adapter.getCount()) {
			clearBackStack();
			if (detailFragment != null && detailFragment.isAdded()) {
				FragmentManager fm = getParentFragment().getChildFragmentManager();
				fm.beginTransaction().remove(detailFragment).commit();
			}
			return;
		}
		DiscussionItem item = (DiscussionItem) adapter.getItem(position);
		adapter.setSelectedCell(position);
		viewDetail(item);
	}
	
	/**
	 * Sort list by date new to old
	 */
	private synchronized void sortRecent() {
		// Recent order is applied only while the fragment is visible; otherwise saveItems keeps
		// its previous order. Comparing y to x puts the newest first, and a pair whose comparison
		// throws counts as equal.
		if (isVisible()) {
			Collections.sort(this.saveItems, new Comparator<DiscussionItem>() {
				@Override
				public int compare(DiscussionItem x, DiscussionItem y) {
					int result = 0;
					try {
						result = y.getTime().compareTo(x.getTime());
					} catch (Exception e) {
					}
					return result;
				}
			});
		}
	}
	
	/**
	 * Sort list by topic alpha
	 */
	private synchronized void sortTopic() {
		Collections.sort(this.saveItems, new Comparator<DiscussionItem>() {
			@Override
			public int compare(DiscussionItem x, DiscussionItem y) {
				int result = 0;
				try {
					// Titles compare ignoring case, so "apple" sorts before "Banana"; a pair whose
					// comparison throws, such as one with a missing title, counts as equal.
					result = x.getDiscussion().discussionTitle.compareToIgnoreCase(y.getDiscussion().discussionTitle);
				} catch (Exception e) {
				}
				return result;
			}
		});
	}
	
	/**
	 * Search
	 * 
	 * @param s
	 *            the search keyword
	 */
	private synchronized void search(final String s) {
		// The filter runs as a main-executor task, the same executor on which initItem changes
		// saveItems.
		NMExecutorManager.getMainExecutor().execute(new Runnable(){

			@Override
			public void run() {
				keyword = s;
				listItems.clear();
		        for (int i = 0; i < saveItems.size(); i++) {
		            DiscussionItem item = saveItems.get(i);
		            if (item.getDiscussion().search(keyword)) {
		                listItems.add(item);
		            }
		        }
                adapter.setKeyword(keyword);
                adapter.notifyDataSetChanged();
                // A pending id takes priority and is opened once, even on phones; without one,
                // only tablets auto-select a row, keeping the detail pane filled.
                if (willOpenItemId != null) {
                    mCurrentItemId = willOpenItemId;
                    willOpenItemId = null;
                    setActiveCell(getLastPosition());
                } else {
                    if (MxTApplication.isTablet()) {
                        setActiveCell(getLastPosition());
                    }
                }
			}
		
		});
	}
	
	/**
	 * Get last pressed position
	 * @return the position of the current item, or the default position
	 */
	
	private int getLastPosition() {
		// Scans the filtered list, so a remembered discussion hidden by the current keyword falls
		// back to row 0.
		if (mCurrentItemId != null) {
			for (int i = 0; i < listItems.size(); i++) {
				DiscussionObj obj = listItems.get(i).getDiscussion();
				if (obj.discussionId != null
						&& obj.discussionId.equals(mCurrentItemId)) {
					return i;
				}
			}
		}

        return DEFAULT_POSITION;
    }
	
	/**
	 * View Discussion detail
	 * 
	 * @param item
	 *            the discussion
	 */
	private void viewDetail(DiscussionItem item) {
		// On a tablet already showing the same discussion id, the existing detail just receives
		// the fresh item instead of being replaced.
		if (MxTApplication.isTablet()
				&& detailFragment != null
				&& detailFragment.getSelectedItem() != null
				&& detailFragment.getSelectedItem().getDiscussion() != null
				&& detailFragment.getSelectedItem().getDiscussion().discussionId
						.equals(item.getDiscussion().discussionId)) {
			detailFragment.setSelectedItem(item);
		} else {
            detailFragment = new DiscussionDetailFragment();
            detailFragment.setSelectedItem(item);
            detailFragment.setListFragment(this);
            clearBackStack();
            // Tablets place the detail in its own container next to the list, phones in the master
            // container; the last flag is true only on phones.
            NMUIHelper.replaceChildFragment(getParentFragment(),
                    detailFragment,
                    MxTApplication.isTablet() ? R.id.discussion_detail_id : R.id.discussion_master_id,
                    DiscussionDetailFragment.class.getName(),
                    !MxTApplication.isTablet());
            // Updated only when a new detail is created; the reuse branch already shows this same
            // id.
            mCurrentItemId = item.getDiscussion().discussionId;
        }
	}
	
	/**
	 * Refresh from outside fragment
	 */
	public void refresh() {
		refreshLoadDB();
	}
	
	/**
	 * Refresh 1 cell
	 * 
	 * @param item
	 *            the discussion whose cell is updated
	 */
	public void refresh(final DiscussionItem item) {
		NMExecutorManager.getMainExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				// Only the row holding this item is redrawn, and its position is looked up on the
				// main executor.
				listView.updateView(adapter.getPosition(item));
			}
		});
	}
}

/*
 * Shows pending contacts in a lettered, keyword-searchable list. loadDB reads pending contacts on
 * the database executor into saveItems, the full unfiltered set. search filters saveItems by the
 * current keyword, groups the matches with MxTUtils.prepareDatas and publishes them to the
 * adapter's listItems on the main executor. saveItems is shared between the database thread and
 * search, so it is read and written only while synchronized on itself. Guest users get an empty
 * list without any database read.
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
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.adapters.ContactListABCAdapter;
import com.lordetia.intouch.callbacks.SearchCallback;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.databases.PendingContactDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.PendingContactObj;

import java.util.ArrayList;
import java.util.List;

public class ContactPendingFragment
    extends MxTDetailFragment
    implements AdapterView.OnItemClickListener, SearchCallback,
    NMIndexScroller.NMIndexScrollerCallback, SwipeRefreshLayout.OnRefreshListener {
  private SwipeRefreshLayout refreshView;
  private NMSwipeableListView listView;
  private ContactListABCAdapter adapter;
  private ArrayList<ContactItem> listItems;
  /**
   * Full loaded set before keyword filtering; search only reads it, and loadDB replaces its
   * contents wholesale.
   */
  private ArrayList<ContactItem> saveItems;
  /**
   * Starts empty, so the first search passes each item through PendingContactObj.search with an
   * empty keyword.
   */
  private String keyword = "";
  private String[] mSections;

  @Override
  protected void initData() {
    listItems = new ArrayList<ContactItem>();
    saveItems = new ArrayList<ContactItem>();
    adapter = new ContactListABCAdapter(getActivity(), listItems);
  }

  @Override
  protected View initRootView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_contacts_list_pending, container, false);
  }

  @Override
  protected void initUIComponents(View rootView, Bundle savedInstanceState) {
    refreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
    listView = (NMSwipeableListView) rootView.findViewById(R.id.lv_contact_pending);
    listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
    listView.setIndexScoller(true, this);
    listView.setAdapter(adapter);
  }

  @Override
  protected void setListeners() {
    refreshView.setOnRefreshListener(this);
  }

  @Override
  protected void loadData(Bundle savedInstanceState) {
    loadDB();
  }

  @Override
  protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    // Only pending-contact broadcasts reload this list.
    if (type == BroadcastHelper.BroadcastType.PENDING_CONTACT) {
      loadDB();
    }
  }
  
  @Override
  public void onHiddenParentChanged(boolean hidden) {
    super.onHiddenParentChanged(hidden);
    // Reloads every time the parent becomes visible again, which also covers loads that skipped
    // search while the fragment was not visible.
    if(hidden==false){
      loadDB();
    }
  }

  @Override
  public void onRefresh() {
    // The swipe spinner stops immediately; a loading dialog is shown until RefreshHelper calls
    // back.
    refreshView.setRefreshing(false);
    showLoadingDialog();
    RefreshHelper.getInstance().refresh(10,
        new RefreshHelper.RefreshHelperCallback() {

          @Override
          public void onRefreshFinished() {
            hideLoadingDialog();
          }
        });
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

  }

  @Override
  public void onKeywordChanged(String keyword) {
    // Refilters the cached saveItems in memory with the new keyword; the database is not read
    // again.
    this.keyword = keyword;
    search();
  }

  @Override
  public String[] getSections(NMListView listview) {
    return mSections;
  }

  @Override
  public int getPositionForSection(NMListView listview, int section) {
    for (int i = 0; i < listItems.size(); i++) {
      ContactItem item = listItems.get(i);
      if (item.getType() == ContactGroupCellHeader.reuseIdentifier
          && item.getTitle().equals(mSections[section])) {
        return i;
      }
    }
    return -1;
  }

  // database------------------------------------------------------------------------------------
  private synchronized void loadDB() {
    // Guests skip the database: the cached set is emptied and search publishes an empty list.
    if (AuthObj.load().amILoginAsGuest()) {
    	saveItems.clear();
      search();
    } else {
      NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

        public void run() {
          List<PendingContactObj> pendingList = new PendingContactDAO().getList();
          ArrayList<ContactItem> loaded = new ArrayList<ContactItem>();
          PendingContactObj temp= null;
          // skip consecutive entries with the same email
          for (PendingContactObj pending : pendingList) {
          	// temp is the last entry kept, so only neighbours are compared: emails a, a, b, a keep
          	// three rows, a, b, a.
          	if(temp!=null && temp.email.equals(pending.email)){
          		continue;
          	}
          	temp = pending;
            ContactItem item = new ContactItem();
            item.setPendingObj(pending);
            item.setCanDelete(false);
            loaded.add(item);
          }
          // The cached set is swapped under the lock so a concurrent search sees either the old
          // contents or the new ones, never a half-filled list.
          synchronized (saveItems) {
            saveItems.clear();
            saveItems.addAll(loaded);
          }
          // When the fragment isn't visible, nothing is published; onHiddenParentChanged reloads
          // once the parent is shown again.
          if(isVisible()){
	          search();
          }
          
        }
      });
    }

  }

  //------------------------------------------------------------------------------------------------
  private void search() {
    // Nothing is published while the fragment is detached.
    if (isAdded() == false) {
      return;
    }
    ArrayList<ContactItem> temp = new ArrayList<ContactItem>();

    // Filtering runs on whichever thread called search: the database thread when coming from
    // loadDB, the caller's thread otherwise. The lock is held for the whole loop.
    synchronized (saveItems) {
      for (int i = 0; i < saveItems.size(); i++) {
        ContactItem item = saveItems.get(i);
        PendingContactObj pending = item.getPendingObj();
        if (pending.search(keyword)) {
          temp.add(item);
        }
      }
    }
    final ArrayList<ContactItem> list1 = MxTUtils.prepareDatas(temp);
    NMExecutorManager.getMainExecutor().execute(new Runnable() {

      @Override
      public void run() {
        listItems.clear();
        listItems.addAll(list1);
        // Sections are rebuilt before the adapter is notified, so the index scroller and the rows
        // agree on the letters.
        prepareIndexs();
        adapter.notifyDataSetChanged();
      }
    });
  }

  private void prepareIndexs() {
    String s = MxTUtils.getListFirstLetters(listItems, true);
    mSections = new String[s.length()];
    for (int i = 0; i < s.length(); ++i) {
      mSections[i] = String.valueOf(s.charAt(i));
    }
  }

}

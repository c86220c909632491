/*
 * Shows the current company's newly added users in a list grouped under letter headers with an
 * index scroller, and passes the chosen contact to a linked ContactFragment. loadDB reads the
 * users on the database executor and wraps each one in a ContactItem. MxTUtils.prepareDatas builds
 * the grouped rows, then the main executor swaps them into the adapter's list, rebuilds mSections
 * and, on tablets, reselects the previously shown contact. The index callbacks read listItems and
 * mSections, so both are replaced together on the main thread. setContactFragment must be called
 * before any contact row is clicked or a tablet reload finishes, because setActiveCell and
 * getCurrentItemId both dereference contactFragment.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galdaro.nmcorekit.customviews.NMIndexScroller;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMasterFragment;
import com.lordetia.intouch.adapters.ContactListABCAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;
import java.util.List;

public class ContactListNewFragment
    extends MxTMasterFragment
    implements NMIndexScroller.NMIndexScrollerCallback, SwipeRefreshLayout.OnRefreshListener,
    AdapterView.OnItemClickListener {

  /**
   * Fallback row used when a requested position is out of range or the current contact isn't found
   * in the list.
   */
  private final int DEFAULT_POSITION = 1;
  private SwipeRefreshLayout refreshView;
  private NMSwipeableListView lvList;
  private ContactFragment contactFragment;
  private ContactListABCAdapter adapter;
  /**
   * This is the same list instance the adapter was built with in initData, so it is cleared and
   * refilled in place rather than reassigned.
   */
  private ArrayList<ContactItem> listItems;
  /**
   * One single-letter string per section, rebuilt by prepareIndexs after each load; it stays null
   * until the first load has been published.
   */
  private String[] mSections;

  @Override
  protected void initData() {
    listItems = new ArrayList<ContactItem>();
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
    lvList = (NMSwipeableListView) rootView.findViewById(R.id.lv_contact_pending);
    lvList.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
    lvList.setAdapter(adapter);
    // Registers this fragment as the scroller callback, so the scroller asks getSections and
    // getPositionForSection for its letters and jump targets.
    lvList.setIndexScoller(true, this);

    ((TextView) rootView.findViewById(R.id.tv_name)).setText("New Contacts");
  }

  @Override
  protected void setListeners() {
    refreshView.setOnRefreshListener(this);
    lvList.setOnItemClickListener(this);
  }

  @Override
  protected void loadData(Bundle savedInstanceState) {
    loadDB();
  }

  @Override
  protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    // Only contact and user-info broadcasts trigger a reload; every other broadcast type is
    // ignored.
    if (type == BroadcastHelper.BroadcastType.CONTACT
        || type == BroadcastHelper.BroadcastType.USER_INFOR) {
      loadDB();
    }
  }

  @Override
  protected LogoButton.LogoButtonType getLogoButtonType() {
    return LogoButton.LogoButtonType.BACK;
  }

  @Override
  protected boolean isRevertLogo() {
    return true;
  }

  @Override
  public String[] getSections(NMListView listview) {
    return mSections;
  }

  @Override
  public int getPositionForSection(NMListView listview, int section) {
    // Linear scan for the header row whose title equals the section letter; -1 is returned when no
    // header matches.
    for (int i = 0; i < listItems.size(); i++) {
      ContactItem item = listItems.get(i);
      if (item.getType() == ContactGroupCellHeader.reuseIdentifier
          && item.getTitle().equals(mSections[section])) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void onRefresh() {
    // The swipe spinner is stopped at once and a loading dialog covers the refresh instead; the
    // list itself is reloaded only through onRefreshComplete.
    refreshView.setRefreshing(false);
    showLoadingDialog();
    RefreshHelper.getInstance().refresh(4, new RefreshHelper.RefreshHelperCallback() {

      @Override
      public void onRefreshFinished() {
        hideLoadingDialog();
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
    ContactItem item = adapter.getItem(position);
    // Header rows are ignored; only contact rows change the selection.
    if (item.getType() == ContactCell.reuseIdentifier) {
      setActiveCell(position);
    }
  }


  // database------------------------------------------------------------------------------------
  private void loadDB() {
    NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

      @Override
      public void run() {
        // Runs off the main thread and builds a separate temp list, so listItems is only touched
        // later on the main executor.
        List<UserObj> list = new UserDAO().getNewUsers(CompanyObj.load().companyId);
        ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
        for (UserObj user : list) {
          ContactItem contactItem = new ContactItem();
          contactItem.setUserObj(user);
          contactItem.setCanDelete(false);
          temp.add(contactItem);
        }
        final ArrayList<ContactItem> list1 = MxTUtils.prepareDatas(temp);
        NMExecutorManager.getMainExecutor().execute(new Runnable() {

          @Override
          public void run() {
            // Clearing and refilling the adapter's own list, then notifying, keeps the adapter and
            // the index callbacks pointing at the same data.
            listItems.clear();
            listItems.addAll(list1);
            adapter.notifyDataSetChanged();
            prepareIndexs();
            // On tablets the detail pane is kept in step with the list by reselecting the contact
            // it was showing, or DEFAULT_POSITION when that contact is gone.
            if (MxTApplication.isTablet()) {
              setActiveCell(getLastPosition());
            }
          }
        });
      }
    });
  }
  // end database----------------------------------------------------------------------------------

  // active cell-----------------------------------------------------------------------------------
  private void setActiveCell(int position) {
    // The first test swaps an out-of-range position for DEFAULT_POSITION: with 3 rows, position 5
    // becomes 1 and proceeds. A position equal to the count slips past this test but is rejected
    // by the next one, as is the default itself when the list has fewer than 2 rows.
    if (position < 0 || position > adapter.getCount()) {
      position = DEFAULT_POSITION;
    }

    if (position < 0 || position >= adapter.getCount()) {
      return;
    }

    ContactItem item = adapter.getItem(position);
    if (item.getType() == ContactCell.reuseIdentifier) {
      // Marks the row as selected by user id, redraws the list so the highlight shows, and opens
      // the contact in the detail fragment.
      adapter.setSelectedId(item.getUserObj().userId);
      adapter.notifyDataSetChanged();
      contactFragment.viewDetail(item);
    }
  }

  /**
   * Finds the row whose user id matches the detail fragment's current item id; rows without a
   * user, such as headers, are skipped. It falls back to DEFAULT_POSITION when there is no id or
   * no match.
   */
  private int getLastPosition() {
    if (getCurrentItemId() != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        UserObj user = adapter.getItem(i).getUserObj();
        if (user != null && user.userId != null && user.userId.equals(getCurrentItemId())) {
          return i;
        }
      }
    }
    return DEFAULT_POSITION;
  }

  private String getCurrentItemId() {
    return contactFragment.getCurrentItemId();
  }

  /**
   * Splits the first-letters string into one-character sections, e.g. "ABD" gives {"A","B","D"}.
   * It must run after listItems has been refilled.
   */
  private void prepareIndexs() {
    String s = MxTUtils.getListFirstLetters(listItems, true);
    mSections = new String[s.length()];
    for (int i = 0; i < s.length(); ++i) {
      mSections[i] = String.valueOf(s.charAt(i));
    }
  }

  public void setContactFragment(ContactFragment contactFragment) {
    this.contactFragment = contactFragment;
  }
}

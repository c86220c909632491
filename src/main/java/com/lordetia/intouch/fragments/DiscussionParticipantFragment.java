/*
 * Lists a discussion's participants alphabetically, with a letter index and swipe-to-delete rows.
 * loadDB reads the discussion from DiscussionDAO on the serial executor and fetches the
 * participants' users from UserDAO sorted by last name. It shapes the rows with
 * MxTUtils.prepareDatas, then swaps them in on the main executor, rebuilds the index letters and
 * refreshes the parent's header counts. Reloads happen on first load, on a DISCUSSION broadcast
 * and when the parent becomes visible again.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.customviews.NMIndexScroller;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.galdaro.nmcorekit.swipeablelistview.OnNMDismissItemListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.adapters.ContactListABCAdapter;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.ParticipantObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;

public class DiscussionParticipantFragment extends MxTFragment implements
        OnNMDismissItemListener, NMIndexScroller.NMIndexScrollerCallback {

    /**
     * The adapter is built over listItems itself, so loadDB must change that list in place rather
     * than replace it.
     */
    private ContactListABCAdapter adapter;
    private NMSwipeableListView listView;
    private ArrayList<ContactItem> listItems;
    private DiscussionItem selectedItem;
    /**
     * Stays null until the first load finishes on the main executor.
     */
    private String[] mSections;

    @Override
    protected void initData() {
        listItems = new ArrayList<ContactItem>();
        adapter = new ContactListABCAdapter(getActivity(), listItems);
        // Requires the parent to be DiscussionMemberFragment. The DiscussionItem instance is
        // shared, so setDiscussion in loadDB also updates what the parent reads.
        selectedItem = ((DiscussionMemberFragment) getParentFragment()).getSelectedItem();
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discussion_participant,
                container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        listView = (NMSwipeableListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // This fragment supplies the index letters and the jump positions for the scroller.
        listView.setIndexScoller(true, this);
    }

    @Override
    protected void setListeners() {
        listView.setDismissListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        loadDB();
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
        if (type == BroadcastHelper.BroadcastType.DISCUSSION){
            loadDB();
        }
    }
    
    @Override
    public void onHiddenParentChanged(boolean hidden) {
        super.onHiddenParentChanged(hidden);
        if (!hidden){
            loadDB();
        }
    }

    @Override
    public void doDismiss(final NMSwipeableListView view, final int position) {
        showLoadingDialog();
        // The row's user id is read at swipe time. dismissItem runs only after the server confirms
        // the deletion, and the parent's counts are refreshed with it.
        selectedItem.getDiscussion().wsDeleteMemberFromDiscussion(adapter.getItem(position).getUserObj().userId, new DiscussionObj.DiscussionObjCallback() {
            @Override
            public void onFinished(WSError error) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    listView.dismissItem();
                    ((DiscussionMemberFragment) getParentFragment()).setData();
                }
                hideLoadingDialog();
            }
        });
    }

    @Override
    public void afterDismiss(NMSwipeableListView view, int position) {
        // Removes the swiped row from the adapter's data and redraws the list.
        adapter.remove(adapter.getItem(position));
        adapter.notifyDataSetChanged();
    }

    @Override
    public String[] getSections(NMListView listview) {
        return mSections;
    }

    /**
     * Linear scan for the header row whose title equals the chosen letter. Example: sections
     * {"A","C"} and section 1 return the index of the "C" header. When no header matches it
     * returns 0; mSections must already be built.
     */
    @Override
    public int getPositionForSection(NMListView listview, int section) {
        for (int i = 0; i < listItems.size(); i++) {
            ContactItem item = listItems.get(i);
            if (item.getType() == ContactGroupCellHeader.reuseIdentifier
                    && item.getTitle().equals(mSections[section])) {
                return i;
            }
        }
        return 0;
    }
    
    private void loadDB() {
        // Database reads run one at a time on the serial executor, so an earlier reload cannot
        // land after a later one. The list and views are only touched on the main executor below,
        // since listItems backs the adapter.
        NMExecutorManager.getSerialExecutor().execute(new Runnable() {
            public void run() {
                // The discussion is reread from the database, not taken from memory, so
                // server-side changes show up.
                DiscussionObj discussion = new DiscussionDAO().get(selectedItem.getDiscussion().discussionId);
                if (discussion!=null){
                    selectedItem.setDiscussion(discussion);
                    ArrayList<String> idList = new ArrayList<String>();
                    for (ParticipantObj part:discussion.participants){
                        idList.add(part.participantId);
                    }
                    // Users are fetched by participant id, ordered by last name, ascending and
                    // case-insensitive.
                    ArrayList<UserObj> list = new UserDAO().searchByIds(idList, new StringBuilder(UserDAO.columns.lastName.name()).append(
                            " COLLATE NOCASE ASC").toString(), true);
                    ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
                    for (int i = 0; i < list.size(); i++) {
                        UserObj user = list.get(i);
                        ContactItem item = new ContactItem();
                        item.setUserObj(user);
                        // Only rows for other users are deletable, and only when startUser is set
                        // and isNotMe() is false.
                        item.setCanDelete(discussion.startUser != null && !discussion.startUser.isNotMe() && user.isNotMe());
                        temp.add(item);
                    }
                    // The shaped rows are final so the main-thread task can capture them.
                    final ArrayList<ContactItem> temp2 = MxTUtils.prepareDatas(temp);
                    NMExecutorManager.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            listItems.clear();
                            listItems.addAll(temp2);
                            // The index is rebuilt before notifying the adapter so the letters
                            // match the rows now shown.
                            prepareIndexs();
                            adapter.notifyDataSetChanged();
                            ((DiscussionMemberFragment)getParentFragment()).setData();
                        }
                    });
                } else {
                    // When the discussion is no longer in the database, the back stack is cleared
                    // instead of showing stale data.
                    clearBackStack();
                }
            }
        });
    }
    
    // Prepare scroll
    private void prepareIndexs(){
        // Splits the letter string into one-character sections; for example, "ACM" becomes
        // {"A","C","M"}.
        String s = MxTUtils.getListFirstLetters(listItems, true);
        mSections = new String[s.length()];
        for (int i = 0; i < s.length(); i++){
            mSections[i] = String.valueOf(s.charAt(i));
        }
    }
}

/*
 * Shows a discussion's members in two tabs, participants and pending, and runs the flow for adding
 * or suggesting members. Opening the add screen rebuilds the selection collections and seeds
 * checkList with the current participant ids. AddFragment callbacks then toggle entries in those
 * collections. onFinish sends typed emails through InviteGuestHelper first, whose afterInvite
 * callback continues into addOrSuggest; with no emails it goes straight to addOrSuggest. When
 * startUser is set and isNotMe() is false, the checked ids are diffed against the participants
 * into add and delete calls; otherwise each waiting id is sent as a suggestion. Each successful
 * call refreshes the visible tab.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.AddGroupCell;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.AddEmailItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.ParticipantObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionMemberFragment extends MxTDetailFragment implements
        View.OnClickListener, MxTTab.MxTTabCallback, AddFragment.AddFragmentCallback,
        InviteGuestHelper.InviteGuestHelperCallback {
    /**
     * Tab ids, used both as tab-manager positions and as keys for the counts and highlight on
     * mxTab.
     */
    public static final int PARTICIPANT = 0;
    public static final int PENDING = 1;

    // Fields
    private DiscussionItem selectedItem;
    private DiscussionListFragment listFragment;
    private ImageButton btnBack, btnAddMember, btnSetting;
    private MxTTab mxTab;
    private TextView tvName;
    /**
     * Defaults to 0 (PARTICIPANT); kept so a rebuilt view reselects the tab the user last chose.
     */
    private int selectedTabId;
    private AddFragment addFragment;

    // Group need to add or remove
    private ArrayList<String> waitingList, checkList, emailList;
    /**
     * Maps a selected group id to the user ids that group held when it was picked; these are
     * expanded into individual ids only in addOrSuggest.
     */
    private HashMap<String, ArrayList<String>> groupList;
    private InviteGuestHelper inviteHelper;
    private View frameTitle;

    @Override
    protected void initData() {
        // The tab classes are registered here under PARTICIPANT and PENDING; setActivedTab and
        // afterInvite's cast depend on this mapping.
        this.inviteHelper = new InviteGuestHelper(getSlidingActivity());
        this.inviteHelper.setCallback(this);
        this.getTabManager().init(getActivity(), getChildFragmentManager(),
                R.id.discussion_member_content_frame);
        this.getTabManager().addTab(PARTICIPANT,
                DiscussionParticipantFragment.class);
        this.getTabManager().addTab(PENDING, DiscussionPendingFragment.class);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_discussion_member, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        this.mxTab = (MxTTab) rootView.findViewById(R.id.custom_tab);
        this.tvName = (TextView) rootView.findViewById(R.id.tv_discussion_title);
        this.btnBack = (ImageButton) rootView
                .findViewById(R.id.bt_discussion_member_back);
        this.btnAddMember = (ImageButton) rootView
                .findViewById(R.id.btn_add_member);
        this.btnSetting = (ImageButton) rootView
                .findViewById(R.id.bt_discussion_setting);
        frameTitle = rootView.findViewById(R.id.frame_title);
        if (MxTApplication.isTablet()) {
            this.btnBack.setVisibility(View.VISIBLE);
        }
        // The pending tab is highlighted only when startUser is non-null and isNotMe() is false,
        // the same test that picks direct add over suggest elsewhere. selectedItem must already be
        // set through setSelectedItem, or this dereference fails.
        mxTab.setHighLightTab(PENDING, selectedItem.getDiscussion().startUser != null && !selectedItem.getDiscussion().startUser.isNotMe());
        mxTab.setSelectedTabId(selectedTabId);
        setActivedTab(selectedTabId);
        setData();
    }

    @Override
    protected void setListeners() {
        this.mxTab.setCallback(this);
        this.btnBack.setOnClickListener(this);
        this.btnAddMember.setOnClickListener(this);
        this.frameTitle.setOnClickListener(this);
        this.btnSetting.setOnClickListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    /**
     * Typed emails are only ever added, skipping duplicates, and always accepted; picking an email
     * row in onSelectEmailItem toggles it instead.
     */
    @Override
    public boolean onEnterEmail(String email) {
        if (!emailList.contains(email)) {
            emailList.add(email);
        }
        return true;
    }

    @Override
    public void onSelectContact(ContactItem item) {
        // In suggest mode a user toggles in waitingList, but an id already in checkList (an
        // existing participant) is never queued. In add mode checkList itself toggles, so
        // unchecking an existing participant marks it for removal in addOrSuggest.
        if (item.getType() == AddCell.reuseIdentifier) {
            String userId = item.getUserObj().userId;
            if (selectedItem.getDiscussion().startUser == null || selectedItem.getDiscussion().startUser.isNotMe()){
                if (waitingList.contains(userId)){
                    waitingList.remove(userId);
                } else if (!checkList.contains(userId)){
                    waitingList.add(userId);
                }
            } else {
                if (checkList.contains(userId)) {
                    checkList.remove(userId);
                } else {
                    checkList.add(userId);
                }
            }
        } else if (item.getType() == AddGroupCell.reuseIdentifier) {
            String groupId = item.getGroupObj().groupId;
            // Picking a group again removes it, so it acts as a toggle like the user rows.
            if (groupList.containsKey(groupId)) {
                groupList.remove(groupId);
            } else {
                groupList.put(groupId, item.getGroupObj().users);
            }
        }
        // The fragment's own lists are updated before AddFragment redraws the row, so its getters
        // already reflect the new state.
        addFragment.toggleItem(item);
    }

    @Override
    public void onSelectEmailItem(AddEmailItem item) {
        String email = item.getEmail();
        if (emailList.contains(email)) {
            emailList.remove(email);
        } else {
            emailList.add(email);
        }
        addFragment.toggleItem(item);
    }

    /**
     * Returns the live field, not a copy, so AddFragment always reads the current selection.
     */
    @Override
    public ArrayList<String> getCheckUserId() {
        return checkList;
    }

    @Override
    public ArrayList<String> getWaitingUserId() {
        return waitingList;
    }

    @Override
    public ArrayList<String> getCheckGroupId() {
        // A fresh list of the selected group ids on each call, in HashMap iteration order.
        ArrayList<String> list = new ArrayList<String>();
        for (String s : groupList.keySet()) {
            list.add(s);
        }
        return list;
    }

    @Override
    public ArrayList<String> getEmailList() {
        return emailList;
    }

    @Override
    public boolean enableAddButton() {
        // True if any participant was unchecked, or anything else is pending. Example:
        // participants A,B with checkList A,B,C passes the loop, then 2 != 3 gives true. With
        // checkList exactly A,B and nothing else selected it returns false.
        for (ParticipantObj part : selectedItem.getDiscussion().participants) {
            if (!checkList.contains(part.participantId)) {
                return true;
            }
        }
        return selectedItem.getDiscussion().participants.size() != checkList.size() || !groupList.isEmpty() || !emailList.isEmpty() || !waitingList.isEmpty();
    }

    @Override
    public void onFinish() {
        // Emails are handled first. When any exist, addOrSuggest is deferred to afterInvite, so
        // the member calls run after the invite step.
        ArrayList<InviteUserObj> list = new ArrayList<InviteUserObj>();
        for (String email : emailList) {
            list.add(new InviteUserObj(email));
        }
        if (!list.isEmpty()) {
            inviteHelper.inviteGuest(list, null);
        } else {
            addOrSuggest();
        }
    }

    @Override
    public void beforeInvite() {
        // Invites are sent against this discussion's id; the null first argument is passed through
        // unchanged.
        inviteHelper.sendInvite(null,
                selectedItem.getDiscussion().discussionId);
    }

    @Override
    public void afterInvite() {
        // The cast holds because PENDING was registered to DiscussionPendingFragment in initData.
        // The pending list is reread only when that tab is the one showing.
        if (getTabManager().getCurrentPosition() == PENDING) {
            ((DiscussionPendingFragment) getTabManager().getCurrentFragment())
                    .loadDB();
        }
        addOrSuggest();
    }

    @Override
    public void onCancel(ArrayList<String> emails) {
    }

    @Override
    public void onTabClick(MxTTab tab, int position) {
        setActivedTab(position);
    }

    @Override
    public void onClick(View v) {
        // Both the title area and the settings button open the settings screen.
        switch (v.getId()) {
        case R.id.bt_discussion_member_back:
            getActivity().onBackPressed();
            break;
        case R.id.frame_title:
        case R.id.bt_discussion_setting:
            goSetting();
            break;
        case R.id.btn_add_member:
            goAddMember();
            break;
        default:
            break;
        }
    }

    private void setActivedTab(int position) {
        this.selectedTabId = position;
        // The position is stored before switching so selectedTabId always names the shown tab.
        this.getTabManager().changeTab(position);
    }

    private void goSetting() {
        DiscussionSettingFragment fragment = new DiscussionSettingFragment();
        fragment.setSelectedItem(selectedItem);
        fragment.setListFragment(listFragment);
        // Settings replace this screen in the parent's detail container on tablets and the master
        // container on phones.
        NMUIHelper.replaceChildFragment(this.getParentFragment(), fragment,
                MxTApplication.isTablet() ? R.id.discussion_detail_id
                        : R.id.discussion_master_id, null, true);
    }

    /**
     * Every visit to the add screen starts a new selection, and existing participants begin
     * checked. The selection callbacks use these collections, so they require this method to have
     * run first.
     */
    private void goAddMember() {
        waitingList = new ArrayList<String>();
        checkList = new ArrayList<String>();
        groupList = new HashMap<String, ArrayList<String>>();
        emailList = new ArrayList<String>();
        for (ParticipantObj part : selectedItem.getDiscussion().participants) {
            checkList.add(part.participantId);
        }
        addFragment = new AddFragment();
        addFragment.setShowBackButton(MxTApplication.isTablet());
        addFragment.setCallback(this);
        // The title follows the same add-versus-suggest test as addOrSuggest.
        if (selectedItem.getDiscussion().startUser == null || selectedItem.getDiscussion().startUser.isNotMe()) {
            addFragment.setTitleText(getString(R.string.suggest_member));
        } else {
            addFragment.setTitleText(getString(R.string.add_member));
        }
        NMUIHelper.replaceChildFragment(this.getParentFragment(), addFragment,
                MxTApplication.isTablet() ? R.id.discussion_detail_id
                        : R.id.discussion_master_id, null, true);
    }

    /**
     * Add mode example: participants A,B, checkList A,C, group G holding C,D. Expansion gives
     * A,C,D; A is dropped from willAdd, B lands in willRemove. The result is one addMember call
     * with C,D and one deleteMember call for B. Each call shows its own loading dialog.
     */
    private void addOrSuggest() {
        if (selectedItem.getDiscussion().startUser != null && !selectedItem.getDiscussion().startUser.isNotMe()) {
            for (String s : groupList.keySet()) {
                for (String id : groupList.get(s)) {
                    if (!checkList.contains(id)) {
                        checkList.add(id);
                    }
                }
            }
            // willAdd is a copy, so removing existing participants from it leaves checkList
            // intact.
            ArrayList<String> willAdd = new ArrayList<String>(checkList);
            ArrayList<String> willRemove = new ArrayList<String>();
            for (ParticipantObj part : selectedItem.getDiscussion().participants) {
                if (!checkList.contains(part.participantId)) {
                    willRemove.add(part.participantId);
                } else {
                    willAdd.remove(part.participantId);
                }
            }
            if (!willAdd.isEmpty()) {
                addMember(willAdd);
            }
            for (String id : willRemove) {
                deleteMember(id);
            }
        } else {
            // In suggest mode checkList still holds only the seeded participants. Group members
            // who are already participants or already queued are therefore skipped, and each
            // remaining id gets its own suggest call.
            for (String s : groupList.keySet()) {
                for (String id : groupList.get(s)) {
                    if (!waitingList.contains(id) && !checkList.contains(id)){
                        waitingList.add(id);
                    }
                }
            }
            for (String id : waitingList) {
                suggestMember(id);
            }
        }
    }
    
    private void reloadList(){
        // The current tab gets a not-hidden notification so it can refresh its content after a
        // server change.
        this.getTabManager().getCurrentFragment().onHiddenChanged(false);
    }
    
    /**
     * All chosen ids go in one request. The dialog is hidden whether or not an error came back,
     * and the list is reloaded only on success.
     */
    private void addMember(ArrayList<String> ids){
        showLoadingDialog();
        this.selectedItem.getDiscussion().wsAddMemberToDiscussion(ids, new DiscussionObj.DiscussionObjCallback() {
            
            @Override
            public void onFinished(WSError error) {
                if (error.hasError()){
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    reloadList();
                }
                hideLoadingDialog();
            }
        });
    }
    
    /**
     * One request per suggested id, with the same error and dialog handling as addMember.
     */
    private void suggestMember(String id){
        showLoadingDialog();
        this.selectedItem.getDiscussion().wsSuggestMemberFromDiscusison(id, new DiscussionObj.DiscussionObjCallback() {
            
            @Override
            public void onFinished(WSError error) {
                if (error.hasError()){
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    reloadList();
                }
                hideLoadingDialog();
            }
        });
    }
    
    /**
     * One request per removed id; the dialog is hidden in every outcome.
     */
    private void deleteMember(String id){
        showLoadingDialog();
        this.selectedItem.getDiscussion().wsDeleteMemberFromDiscussion(id, new DiscussionObj.DiscussionObjCallback() {
            
            @Override
            public void onFinished(WSError error) {
                if (error.hasError()){
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    reloadList();
                }
                hideLoadingDialog();
            }
        });
    }

    /**
     * Must be called before the view is built, since initUIComponents and the child tabs, through
     * getSelectedItem, read it.
     */
    public void setSelectedItem(DiscussionItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setListFragment(DiscussionListFragment listFragment) {
        this.listFragment = listFragment;
    }

    public DiscussionItem getSelectedItem() {
        return selectedItem;
    }

    public DiscussionListFragment getListFragment() {
        return listFragment;
    }
    
    /**
     * Public because the participant tab calls it after each reload or dismissal, keeping the
     * title, participant count and pending count in step with the latest discussion data.
     */
    public void setData(){
        tvName.setText(selectedItem.getDiscussion().discussionTitle);
        mxTab.setValue(PARTICIPANT, selectedItem.getDiscussion().participants.size());
        mxTab.setValue(PENDING, selectedItem.getDiscussion().getPending());
    }
}

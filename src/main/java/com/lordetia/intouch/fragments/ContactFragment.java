package com.lordetia.intouch.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMasterFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.SearchCallback;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.customviews.NavigationMain;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

/**
 * Contacts screen that hosts three tab fragments (favorites, A–Z and groups) under a search
 * navigation bar. Search text is kept in keyword and passed to the current tab through
 * SearchCallback whenever it changes or the tab changes. The add button invites a contact or opens
 * a create-group dialog, depending on the tab. viewDetail opens a ContactDetailFragment in the
 * parent fragment, beside the list on tablets and over it on phones.
 */
public class ContactFragment extends MxTMasterFragment implements NavigationMain.NavigationMainCallback, MxTTab.MxTTabCallback {
	/**
	 * Tab ids double as the MxTTab positions passed to onTabClick and as the tab manager keys.
	 */
	private final int TAB_FAVS = 0;
	private final int TAB_ABC = 1;
	private final int TAB_GROUP = 2;

	private static final String STATE_ACTIVATED_ITEM_ID = "STATE_ACTIVATED_ITEM_ID";

	/**
	 * The alphabetical tab is selected first when the data loads.
	 */
	private int currentTab = TAB_ABC;
	private String mCurrentItemId;
	/**
	 * Starts empty so the isEmpty checks in onResume never see null; a non-empty keyword reopens
	 * search on resume.
	 */
	private String keyword = "";

	private ContactDetailFragment detailFragment;
	private NavigationMain navigationMain;
	private MxTTab mxtab;
	private CreateGroupDialog dialog;
	private SearchCallback searchCallback;

	@Override
	protected void initData() {
		getTabManager().init(getActivity(), getChildFragmentManager(), R.id.content_frame_contact);
		getTabManager().addTab(TAB_FAVS, ContactFavoriteFragment.class);
		getTabManager().addTab(TAB_ABC, ContactListFragment.class);
		getTabManager().addTab(TAB_GROUP, ContactListGroupFragment.class);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		navigationMain = (NavigationMain) rootView.findViewById(R.id.navigation_main);
		navigationMain.hideBottomDivider(true);
		navigationMain.hideRightDivider(!MxTApplication.isTablet());
		mxtab = (MxTTab) rootView.findViewById(R.id.custom_tab);

		updateLogoButton(getLogoButtonType(), null);
	}

	@Override
	protected void setListeners() {
		navigationMain.setCallback(this);
		mxtab.setCallback(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_ITEM_ID)) {
			mCurrentItemId = savedInstanceState.getString(STATE_ACTIVATED_ITEM_ID);
		}
		setActivatedTab(currentTab);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mCurrentItemId != null) {
			outState.putString(STATE_ACTIVATED_ITEM_ID, mCurrentItemId);
		}
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {

	}

	@Override
	public void onHiddenParentChanged(boolean hidden) {
		super.onHiddenParentChanged(hidden);
		// Dismissed when the parent is hidden so the dialog does not stay over a screen that is no
		// longer visible.
		if (hidden && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!keyword.isEmpty()) {
			navigationMain.openSearch();
			NMCommonHelper.showSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		}
	}

	@Override
	public void onPause() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected LogoButton.LogoButtonType getLogoButtonType() {
		return LogoButton.LogoButtonType.LOGO;
	}

	/** MxTTabCallback */
	@Override
	public void onTabClick(MxTTab tab, int position) {
		setActivatedTab(position);
	}

	/** NavigationMainCallback */
	@Override
	public void onOpenSearch() {
		NMCommonHelper.showSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		// While search is open the logo acts as a close button, and closing search restores the
		// normal logo through onCloseSearch.
		updateLogoButton(LogoButton.LogoButtonType.CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationMain.closeSearch();
			}
		});
	}

	@Override
	public void onCloseSearch() {
		NMCommonHelper.hideSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		updateLogoButton(getLogoButtonType(), null);
	}

	@Override
	public void onAddButtonClick() {
		// On the group tab the add button creates a group; on any other tab it invites a contact.
		if (currentTab == TAB_GROUP) {
			showCreateNewGroupDialog();
		} else {
			inviteNewContact();
		}
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onSearching(String text) {
		keyword = text;
		if (searchCallback != null) {
			searchCallback.onKeywordChanged(text);
		}
	}

	/** Set Current Active Tab */
	private void setActivatedTab(int position) {
		currentTab = position;
		mxtab.setSelectedTabId(currentTab);
		getTabManager().changeTab(position);

		Fragment fragment = getTabManager().getCurrentFragment();
		if (fragment != null) {
			// Every tab fragment must implement SearchCallback, or this cast throws. The new tab
			// then gets the current trimmed search text at once, so it filters the same way as the
			// previous tab.
			setSearchCallback((SearchCallback) fragment);

			if (searchCallback != null) {
				searchCallback.onKeywordChanged(navigationMain.getEditSearch().getText().toString().trim());
			}
		}
	}
	
	/** Show Invite Contact Form */
	private void inviteNewContact() {
		if (AuthObj.load().amILoginAsGuest()) {
			new MxTAlertBuilder(getActivity()).setMessage(R.string.error_add_member).show();
		} else {
			InviteContactFragment inviteContactFragment = new InviteContactFragment();
			getSlidingActivity().openFragment(inviteContactFragment, ContainerType.FULL, true);
		}
	}

	/** Create Group */
	private void showCreateNewGroupDialog() {
		dialog = new CreateGroupDialog(getActivity());
		dialog.show();
	}

	/** Service Call */
	private void createGroup(String groupName) {
		showLoadingDialog();
		WSManager.createNewGroup(groupName, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError wsError, NMURLResponse output) {
				if (!wsError.hasError()) {
					// send broadcast to update list group
					BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.NEW_GROUP);

					// go to group tab and add member to this group
					GroupObj group = (GroupObj) output.getObject(GroupObj.class.getName());
					// Switches to the group tab and records the new group id in
					// ContactListGroupFragment.willAddMember, which marks that group for adding
					// members.
					setActivatedTab(TAB_GROUP);
					ContactListGroupFragment.willAddMember = group.groupId;
				} else {
					WSManager.showErrorMessage(wsError, getActivity());
				}

				hideLoadingDialog();
			}
		});
	}

	public void viewDetail(ContactItem item) {
		if (!MxTApplication.isTablet()) {
			NMCommonHelper.hideSoftKeyboard(getActivity(), navigationMain.getEditSearch());
		}
		
		// add validate here for tablet
		if (!MxTApplication.isTablet() || detailFragment == null || detailFragment.getSelectedItem() == null || !(item.getUserObj().userId.equals(detailFragment.getSelectedItem().getUserObj().userId))) {
			detailFragment = new ContactDetailFragment();
			detailFragment.setSelectedItem(item);
			// The container is the detail pane on tablets and the master area on phones, and the
			// last argument is true only on phones.
			NMUIHelper.replaceChildFragment(getParentFragment(), detailFragment, MxTApplication.isTablet() ? R.id.contact_detail_id : R.id.contact_master_id, ContactDetailFragment.class.getName(), !MxTApplication.isTablet());
			mCurrentItemId = item.getUserObj() != null ? item.getUserObj().userId : null;
		}
	}

	public void closeSearch() {
		keyword = "";
		navigationMain.closeSearch();
	}

	public String getKeyWord() {
		return keyword;
	}

	public String getCurrentItemId() {
		return mCurrentItemId;
	}

	public void setCurrentItemId(String mCurrentItemId) {
		this.mCurrentItemId = mCurrentItemId;
	}

	public NavigationMain getNavigationMain() {
		return navigationMain;
	}

	public void setSearchCallback(SearchCallback searchCallback) {
		this.searchCallback = searchCallback;
	}

	/**
	 * Dialog asking for a group name; its OK button stays disabled until the name has non-blank
	 * text.
	 */
	private class CreateGroupDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener, TextWatcher {

		private EditText edittext;

		public CreateGroupDialog(Context context) {
			super(context);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			setTitle(R.string.create_group);

			edittext = new EditText(getContext());
			edittext.setHint(R.string.group_name);
			edittext.setGravity(Gravity.CENTER);
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			edittext.setLayoutParams(params);
			layout.addView(edittext);
			layout.setPadding(20, 40, 20, 30);
			setView(layout);

			setButton(BUTTON_POSITIVE, getString(R.string.ok), this);
			setButton(BUTTON_NEGATIVE, getString(R.string.cancel), this);

			edittext.addTextChangedListener(this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == BUTTON_POSITIVE) {
				final String groupName = edittext.getText().toString().trim();
				// Only the positive button starts the request; cancel just closes the dialog.
				createGroup(groupName);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			Button bt = getButton(BUTTON_POSITIVE);
			// getButton returns null until the dialog is shown, which is why this check is here
			// and why show() sets the first state.
			if (bt != null) {
				bt.setEnabled(!s.toString().trim().isEmpty());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void show() {
			super.show();
			// Buttons exist only after super.show(), so OK is disabled here for the empty name
			// field.
			getButton(BUTTON_POSITIVE).setEnabled(false);
		}
	}

}

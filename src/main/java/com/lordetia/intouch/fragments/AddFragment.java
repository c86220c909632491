/*
 * Hosts the contact picker: favorites, ABC and group tabs (child fragments in a tab manager) plus
 * a search screen, all reading the shared saveItems list. loadDB reads users on the database
 * executor, then on the main thread rebuilds saveItems, merges in entered email items and asks the
 * active child to show. Selection state lives with the caller behind AddFragmentCallback, and this
 * fragment forwards contact selections and new emails to it and updates the add button. The
 * callback and the show/title setters must be called before the views are built, because initData
 * and initUIComponents read them.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.AddContactChildFragment;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.callbacks.AddContactAdapterCallback;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.AddEmailItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;
import java.util.List;

public class AddFragment extends MxTFragment
        implements View.OnClickListener, MxTTab.MxTTabCallback, AddContactAdapterCallback {

	/**
	 * Implemented by the screen that owns the selection: it supplies the checked, waiting and
	 * group ids, judges each entered email and decides whether the add button is enabled.
	 */
	public interface AddFragmentCallback {

		ArrayList<String> getCheckUserId();

		ArrayList<String> getWaitingUserId();

		ArrayList<String> getCheckGroupId();

		ArrayList<String> getEmailList();

		boolean onEnterEmail(String email);

		void onFinish();

		boolean enableAddButton();

		void onSelectContact(ContactItem contactItem);

		void onSelectEmailItem(AddEmailItem emailItem);
	}

	// ui componants
	private ImageView			imgvBack;
	private ImageView			imgvSearch;
	private MxTTab			  mxTab;
	private Button			  btAdd;
	private ImageView			imgvListPlain;
	private ImageView			imgvListWithPhoto;
	private TextView			 tvTitle;

	// variables
	private boolean			  withAvatar;
	private boolean			  showBackButton;
	private boolean			  showAbcListOnly;
	private boolean			  showAddMediaButton;
	private String				titleText;

	private AddFragmentCallback   callback;
	/**
	 * Passed by reference to each child through setAddFragment and refilled in loadDB on the
	 * main thread.
	 */
	private ArrayList<ContactItem> saveItems;
	/**
	 * Emails that are preselected or accepted in onEnterEmail; loadDB merges them into saveItems
	 * again after each refill so they are not lost.
	 */
	private ArrayList<AddEmailItem> emailItems;
	private InviteGuestHelper	 inviteHelper;

	// tab position
	private final int			 FAVORITE	= 0;
	private final int			 ABC		 = 1;
	private final int			 GROUP	   = 2;

	/**
	 * Starts on the ABC tab; a display-mode toggle keeps the current tab.
	 */
	private int				   currentTab  = ABC;
	private boolean			  canEnterEmail = true;

	/**
	 * The child that receives show() and onRefreshItem: the active tab, or the search screen once
	 * openSearch has run.
	 */
	private AddContactChildFragment childFragment;

	@Override
	protected void initData() {

		saveItems = new ArrayList<ContactItem>();
		emailItems = new ArrayList<AddEmailItem>();

		// pre select email list
		if (callback != null && callback.getEmailList() != null) {
			// Each preselected address becomes an AddEmailItem; they reach saveItems only when
			// loadDB runs.
			for (String email : callback.getEmailList()) {
				AddEmailItem item = new AddEmailItem();
				item.setEmail(email);
				emailItems.add(item);
			}
		}

		// load helper
		inviteHelper = new InviteGuestHelper(getSlidingActivity());

		// load tab
		getTabManager().init(getActivity(), getChildFragmentManager(),
		        R.id.content_frame_add);

		// Registration order puts favorites at 0, ABC at 1 and groups at 2, matching the constants
		// above.
		getTabManager().addTab(FAVORITE, AddContactListFavoriteFragment.class);
		getTabManager().addTab(ABC, AddContactListAbcFragment.class);
		getTabManager().addTab(GROUP, AddContactListGroupFragment.class);
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_add, container, false);
		return v;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {

		mxTab = (MxTTab) rootView.findViewById(R.id.custom_tab);
		imgvBack = (ImageView) rootView.findViewById(R.id.imgv_back);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_nav_title);
		tvTitle.setText(titleText);

		imgvSearch = (ImageView) rootView
		        .findViewById(R.id.imgv_navigation_search);
		btAdd = (Button) rootView.findViewById(R.id.bt_add);
		imgvListPlain = (ImageView) rootView.findViewById(R.id.imgv_btn_listview);
		imgvListWithPhoto = (ImageView) rootView
		        .findViewById(R.id.imgv_btn_listview_with_photo);

		imgvBack.setVisibility(showBackButton ? View.VISIBLE : View.GONE);

		// init
		setActivatedTab(currentTab, withAvatar);

		if (showAbcListOnly) {
			mxTab.setVisibility(View.GONE);
		}

		checkEnableButtonSave();

		getSlidingActivity().setShowAddMediaButton(showAddMediaButton);
	}

	@Override
	protected void setListeners() {

		imgvSearch.setOnClickListener(this);
		btAdd.setOnClickListener(this);
		imgvBack.setOnClickListener(this);
		mxTab.setCallback(this);
		imgvListPlain.setOnClickListener(this);
		imgvListWithPhoto.setOnClickListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {

		loadDB();
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType broadcastType) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Turns the add media button off again, since initUIComponents may have turned it on for
		// this screen.
		getSlidingActivity().setShowAddMediaButton(false);
	}

	@Override
	protected LogoButton.LogoButtonType getLogoButtonType() {

		// With no back arrow in the bar, the logo button becomes the back button and is shown
		// reverted.
		return !showBackButton ? LogoButton.LogoButtonType.BACK
		        : super.getLogoButtonType();
	}

	@Override
	protected boolean isRevertLogo() {

		return !showBackButton ? true : super.isRevertLogo();
	}

	@Override
	public ArrayList<String> getSelectedIdList() {

		return callback != null ? callback.getCheckUserId() : null;
	}

	@Override
	public ArrayList<String> getWaitingIdList() {

		return callback != null ? callback.getWaitingUserId() : null;
	}

	@Override
	public ArrayList<String> getGroupList() {

		return callback != null ? callback.getCheckGroupId() : null;
	}

	@Override
	public ArrayList<String> getEmailList() {

		return callback != null ? callback.getEmailList() : null;
	}

	@Override
	public boolean withAvatar() {
		return withAvatar;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.imgv_back:
				close();
				break;
			case R.id.imgv_navigation_search:
				openSearch();
				break;

			case R.id.bt_add:
				// Closes first and then reports the finished selection to the callback.
				close();

				if (callback != null) {
					callback.onFinish();
				}

				break;

			case R.id.imgv_btn_listview:
				// Re-activates the same tab in plain mode so the child reloads its rows.
				setActivatedTab(currentTab, false);
				break;

			case R.id.imgv_btn_listview_with_photo:
				setActivatedTab(currentTab, true);
				break;

			default:
				break;
		}
	}

	@Override
	public void onTabClick(MxTTab tab, int position) {

		// Negative positions from the tab bar are ignored.
		if (position >= 0) {
			setActivatedTab(position, withAvatar);
		}
	}

	private void setActivatedTab(int position, boolean withAvatar) {

		currentTab = position;
		// Stored before show() so that anything reading withAvatar() during the reload sees the
		// new mode.
		this.withAvatar = withAvatar;

		imgvListPlain.setSelected(!withAvatar);
		imgvListWithPhoto.setSelected(withAvatar);

		// set current fragment
		childFragment = (AddContactChildFragment) getTabManager()
		        .getFragment(position);
		// Each activation hands the shared saveItems list to the child again, as a reference
		// rather than a copy.
		childFragment.setAddFragment(this, saveItems);

		show();

		getTabManager().changeTab(position);
	}

	/********************************************************************
	 * methods
	 ********************************************************************/

	private void loadDB() {

		// get all contacts list
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {

				// Database read stays on the database executor; the signed-in user's own entry is
				// then removed, which relies on UserObj equality with the loaded object.
				final List<UserObj> list = new UserDAO()
				        .getAllWithoutWorkingPrefence();

				list.remove(UserObj.load());

				NMExecutorManager.getMainExecutor().execute(new Runnable() {

					@Override
					public void run() {

						// saveItems is changed only on the main thread because the children read
						// it there.
						saveItems.clear();

						for (UserObj user : list) {
							ContactItem contactItem = new ContactItem();
							contactItem.setUserObj(user);
							contactItem.setCanDelete(false);
							saveItems.add(contactItem);
						}

						// Emails are merged after the users so each lands in its sorted position
						// among the contacts.
						for (AddEmailItem emailItem : emailItems) {
							addEmail(emailItem);
						}

						show();
					}
				});
			}
		});
	}

	private void openSearch() {

		AddSearchFragment addSearchFragment = new AddSearchFragment();

		// The search screen becomes the active child, so later show() and toggleItem calls go to
		// it instead of the tab.
		childFragment = addSearchFragment;
		childFragment.setAddFragment(this, saveItems);
		addSearchFragment.setShowCloseButton(showBackButton);
		addSearchFragment.setCanEnterEmail(canEnterEmail);
		// Opened in the detail container when a back arrow is shown, otherwise full screen.
		getSlidingActivity().openFragment(addSearchFragment,
		        showBackButton ? ContainerType.DETAIL : ContainerType.FULL,
		        true);
	}

	private void show() {

		// Posted to the main executor so show() can be called from any thread; nothing happens
		// while no child is set.
		NMExecutorManager.getMainExecutor().execute(new Runnable() {

			@Override
			public void run() {

				if (childFragment != null) {
					childFragment.show();
				}
			}
		});
	}

	/**
	 * check "add" button state
	 */
	private void checkEnableButtonSave() {

		// The button state is left unchanged when no callback is set.
		if (callback != null) {
			btAdd.setEnabled(callback.enableAddButton());
		}
	}

	/**
	 * add new email
	 *
	 * @param item
	 */
	private void addEmail(AddEmailItem item) {

		// Inserts the email before the first contact whose last name sorts after it, ignoring
		// case; e.g. with last names "adams" and "brown", "b@x" goes at index 1, because "brown"
		// compares greater at 'r' against '@'. Contacts with no last name are passed over, and
		// when none sorts after the email it is appended.
		for (int i = 0; i < saveItems.size(); i++) {

			ContactItem ct = saveItems.get(i);

			String name = ct.getUserObj().lastName;

			if (name != null
			        && name.compareToIgnoreCase(item.getEmail()) > 0) {
				saveItems.add(i, item);
				return;
			}
		}

		saveItems.add(item);
	}

	public void onSelectContact(ContactItem item) {

		if (callback != null) {

			// Email rows and contact rows go to separate callbacks; without a callback nothing is
			// reported and the button is not updated.
			if (item instanceof AddEmailItem) {
				callback.onSelectEmailItem((AddEmailItem) item);
			} else {
				callback.onSelectContact(item);
			}

			checkEnableButtonSave();
		}
	}

	public boolean onEnterEmail(String email) {

		boolean result = false;

		if (callback != null) {
			// The callback decides whether the address is accepted; the add button is refreshed
			// either way.
			result = callback.onEnterEmail(email);
			checkEnableButtonSave();
		}

		if (result == true) {
			AddEmailItem item = new AddEmailItem();
			item.setEmail(email);
			// Only an accepted email is kept in emailItems, so it survives later loadDB refills,
			// and it is placed in saveItems right away.
			emailItems.add(item);
			addEmail(item);
		}

		return result;
	}

	public InviteGuestHelper getInviteHelper() {
		return inviteHelper;
	}

	/********************************************************************
	 * getter - setter
	 ********************************************************************/

	public void setCallback(AddFragmentCallback callback) {
		this.callback = callback;
	}

	public void setShowAbcListOnly(boolean showAbcListOnly) {
		this.showAbcListOnly = showAbcListOnly;
	}

	public void setShowBackButton(boolean showBackButton) {
		this.showBackButton = showBackButton;
	}

	public void setShowAddMediaButton(boolean showAddMediaButton) {
		this.showAddMediaButton = showAddMediaButton;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void toggleItem(ContactItem item) {

		// Forwards to whichever child is currently active, so only that child redraws.
		if (childFragment != null) {
			childFragment.onRefreshItem(item);
		}
	}

	public void setCanEnterEmail(boolean canEnterEmail) {
		this.canEnterEmail = canEnterEmail;
	}
}

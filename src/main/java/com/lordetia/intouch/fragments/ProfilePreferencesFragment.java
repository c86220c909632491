/*
 * Lets the user reorder communication preferences for working and non-working days and save them
 * to the server. loadData copies the stored user's two preference lists into workItems and
 * personalItems, and the same list objects are given to both the matching list view and its
 * adapter. On the right navigation click, each list's current order becomes its priorities, the
 * user's lists are replaced and the user is sent through WSManager. On success the user is saved
 * locally and a USER_INFOR refresh is broadcast, which makes onRefreshComplete rebuild and reload
 * both lists. The tab callback switches which list is visible.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMenuDetailFragment;
import com.lordetia.intouch.adapters.ContactPrefAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.ContactsPrefListView;
import com.lordetia.intouch.customviews.MxTTab;
import com.lordetia.intouch.customviews.MxTTab.MxTTabCallback;
import com.lordetia.intouch.customviews.NavigationBar;
import com.lordetia.intouch.customviews.NavigationBar.NavigationBarCallback;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.BroadcastHelper.BroadcastType;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;
import com.lordetia.intouch.services.WSManager.WSManagerCallback;

import java.util.ArrayList;

/**
 * This fragment displays the setting for profile's communication preference
 * 
 */
public class ProfilePreferencesFragment extends MxTMenuDetailFragment
		implements NavigationBarCallback, MxTTabCallback {

	private NavigationBar navigationBar;
	private MxTTab customTab;
	private ContactsPrefListView lvWorkDay;
	private ContactsPrefListView lvPersonalDay;
	private ContactPrefAdapter workAdapter;
	private ContactPrefAdapter personalAdapter;
	/**
	 * Hold the order shown on screen; each item's index here becomes its priority when saving.
	 */
	private ArrayList<WorkingPreferenceObj> workItems;
	private ArrayList<WorkingPreferenceObj> personalItems;

	/**
	 * Reset to a new empty ContactItem by initData and otherwise only passed through getContact
	 * and setContact.
	 */
	private ContactItem contact;

    @Override
    protected void initData() {
        //data
        contact = new ContactItem();
        // New empty lists; loadData fills them, and they stay empty if no user is stored.
        workItems = new ArrayList<WorkingPreferenceObj>();
        personalItems = new ArrayList<WorkingPreferenceObj>();
    }

    @Override
    protected View initRootView(LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contact_preferences,
                container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        //navigation bar
        navigationBar = (NavigationBar) rootView
                .findViewById(R.id.navigation_bar);
        // Hidden on tablets; on phones the left button finishes the hosting activity.
        navigationBar.setNavLeftVisible(!MxTApplication.isTablet());

        // custom layout
        customTab = (MxTTab) rootView.findViewById(R.id.custom_tab);

        lvPersonalDay = (ContactsPrefListView) rootView
                .findViewById(R.id.lv_contact_personalday);

        lvWorkDay = (ContactsPrefListView) rootView
                .findViewById(R.id.lv_contact_workday);
    }

    @Override
    protected void setListeners() {
        //custom tab
        customTab.setCallback(this);

        //navigation bar
        navigationBar.setCallback(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        UserObj userObj = UserObj.load();

        // With no stored user, nothing is bound and the list views get no adapter.
        if (userObj != null) {

            workItems.clear();
            personalItems.clear();

            // Copies into separate lists, so reordering here leaves the loaded user's own lists
            // unchanged until save.
            workItems.addAll(userObj.getWorkingDaysCommunicationPreference());
            personalItems.addAll(userObj.getNonWorkingDaysCommunicationPreference());

            // set list
            lvWorkDay.setItemList(workItems);
            lvPersonalDay.setItemList(personalItems);

            // set adapter
            workAdapter = new ContactPrefAdapter(getActivity(), workItems, userObj);

            // Both adapters receive the user loaded in this call.
            personalAdapter = new ContactPrefAdapter(getActivity(),
                    personalItems, userObj);


            lvPersonalDay.setAdapter(personalAdapter);
            lvWorkDay.setAdapter(workAdapter);
        }
    }

    @Override
    protected void onRefreshComplete(BroadcastType type) {
        super.onRefreshComplete(type);

        // Only USER_INFOR refreshes reload, including the one this fragment broadcasts after its
        // own save.
        if (type == BroadcastType.USER_INFOR) {
            // initData replaces workItems and personalItems with new lists before loadData binds
            // new adapters to them, so old adapters are not left holding the current lists.
            initData();
            loadData(getArguments());
        }
    }

	@Override
	public void onNavigationLeftClick() {
		getActivity().finish();
	}

	@Override
	public void onNavigationRightClick() {

		// Reloads the stored user rather than reusing the one from loadData; with none stored,
		// nothing is saved.
		UserObj user = UserObj.load();
		if (user == null) {
			return;
		}

		// Priority is the 1-based position, e.g. three items in their current order get 1, 2 and
		// 3.
		for (int i = 0; i < workItems.size(); i++)
			workItems.get(i).priority = i + 1;

		for (int i = 0; i < personalItems.size(); i++)
			personalItems.get(i).priority = i + 1;

		//clear old data
		user.nonWorkingDaysCommunicationPreference.clear();
		// Clear then addAll replaces the whole lists on the user object through its fields.
		user.workingDaysCommunicationPreference.clear();

		//add new data
		user.nonWorkingDaysCommunicationPreference.addAll(personalItems);
		user.workingDaysCommunicationPreference.addAll(workItems);

		//update user info
		updateUserInfo(user);
	}

	@Override
	public void onTabClick(MxTTab tab, int position) {
		// Position 0 shows the working-day list; any other position shows the personal list.
		lvPersonalDay.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		lvWorkDay.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
	}

	private void updateUserInfo(final UserObj userObj) {
		// Shown before the request and hidden at the end of the callback on both success and
		// error.
		showLoadingDialog();
		WSManager
				.updateUserInfor(userObj, new WSManagerCallback() {

					@Override
					public void onFinished(WSError error, NMURLResponse response) {
						if (!error.hasError()) {
							// On phones the activity finishes; on tablets the fragment stays and
							// reloads through the broadcast below.
							if (!MxTApplication.isTablet()) {
								getActivity().finish();
							}
							//send broadcast
							UserObj.save(userObj);
							// Save comes first so every USER_INFOR receiver, including this
							// fragment, loads the updated user.
							BroadcastHelper.getInstance().sendRefreshBroadcast(
									BroadcastType.USER_INFOR);
						} else {
							WSManager.showErrorMessage(error, getActivity());
						}

						hideLoadingDialog();
					}
				});
	}

	public ContactItem getContact() {
		return contact;
	}

	public void setContact(ContactItem contact) {
		this.contact = contact;
	}
}

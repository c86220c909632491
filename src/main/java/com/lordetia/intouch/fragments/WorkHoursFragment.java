/*
 * Edits the user's working days and working hours and saves them to the server. Seven day buttons
 * line up index for index with dayButtonIds and the two-letter dayOfWeek codes, Sunday first.
 * loadData selects buttons whose code is in the stored workDays and sets both pickers from the
 * stored times; the right navigation click writes the selection and picker values back and sends
 * the user through WSManager. On success the user is saved, isAPICalled is set and a USER_INFOR
 * refresh is broadcast, and onRefreshComplete uses the flag to skip one reload.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMenuDetailFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.DayOfWeekButton;
import com.lordetia.intouch.customviews.NavigationBar;
import com.lordetia.intouch.customviews.NavigationBar.NavigationBarCallback;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.BroadcastHelper.BroadcastType;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;
import com.lordetia.intouch.services.WSManager.WSManagerCallback;

import java.util.List;

public class WorkHoursFragment extends MxTMenuDetailFragment implements
		NavigationBarCallback {

	/**
	 * Parallel arrays: index 0 is Sunday through index 6 Saturday.
	 */
	private int[] dayButtonIds;
	private String[] dayOfWeek;
	private DayOfWeekButton[] dayButtons;
	private NumberPicker fromPicker;
	private NumberPicker toPicker;
	private NavigationBar navigationBar;
	private boolean isAPICalled;

	/**
	 * Points at the stored user's workDays list from the last load.
	 */
	private List<String> workDays;

    @Override
    protected void initData() {
        // Filled by initUIComponents, so initData must run before it.
        dayButtons = new DayOfWeekButton[7];

        dayButtonIds = new int[] { R.id.bt_wh_sunday, R.id.bt_wh_monday,
                R.id.bt_wh_tuesday, R.id.bt_wh_wednesday, R.id.bt_wh_thursday,
                R.id.bt_wh_friday, R.id.bt_wh_saturday };

        dayOfWeek = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    }

    @Override
    protected View initRootView(LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {

        return inflater
                .inflate(R.layout.fragment_workhours, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        navigationBar = (NavigationBar) rootView
                .findViewById(R.id.navigation_bar);
        navigationBar.setNavLeftVisible(!MxTApplication.isTablet());

        // Expects each of the seven ids to exist in fragment_workhours.
        for (int i = 0; i < 7; i++) {
            dayButtons[i] = (DayOfWeekButton) rootView
                    .findViewById(dayButtonIds[i]);
        }

        fromPicker = (NumberPicker) rootView.findViewById(R.id.np_from);
        toPicker = (NumberPicker) rootView.findViewById(R.id.np_to);

        // Keep the pickers' text fields from taking focus
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Both pickers hold 12-hour values; on save, from is taken as a morning hour and to as an
        // afternoon hour.
        fromPicker.setMinValue(1);
        fromPicker.setMaxValue(12);
        toPicker.setMinValue(1);
        toPicker.setMaxValue(12);
    }

    @Override
    protected void setListeners() {
        navigationBar.setCallback(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // load saved data
        UserObj userObj = UserObj.load();

        //update UI
        workDays = userObj.workingHours.workDays;

        // A day is selected if its code appears anywhere in workDays, e.g. ["MO","FR"] selects
        // indexes 1 and 5.
        for (int i = 0; i < dayOfWeek.length; i++)
            dayButtons[i].setSelected(workDays.indexOf(dayOfWeek[i]) > -1);

        int startTime = userObj.workingHours.getStartTime();
        int endTime = userObj.workingHours.getEndTime();

        fromPicker.setValue(startTime);
        // Converts the end hour to 12-hour form, e.g. 17 gives 5, and 12 or 24 gives 12.
        toPicker.setValue(endTime % 12 == 0 ? 12 : endTime % 12);

    }

    @Override
    protected void onRefreshComplete(BroadcastType type) {

        // isAPICalled is set once this fragment's own save succeeds. The user-info refresh it
        // broadcasts skips the reload and clears the flag, so later refreshes reload again.
        if (!isAPICalled && type == BroadcastType.USER_INFOR)
            loadData(getArguments());
        else if (type == BroadcastType.USER_INFOR)
            isAPICalled = false;
    }

	@Override
	public void onNavigationLeftClick() {
		getActivity().finish();
	}

	@Override
	public void onNavigationRightClick() {
		// Reloads the stored user and overwrites its working hours before sending.
		UserObj userObj = UserObj.load();

		// Rebuilt in Sunday-to-Saturday order from the selected buttons, whatever order the stored
		// list had.
		userObj.workingHours.workDays.clear();

		for (int i = 0; i < dayButtons.length; i++) {
			if (dayButtons[i].isSelected()) {
				userObj.workingHours.workDays.add(dayOfWeek[i]);
			}
		}

		// Hour plus "00", e.g. picker value 9 gives "900".
		userObj.workingHours.startTime = String.valueOf(fromPicker.getValue())
				+ "00";

		// Adds 12 for the afternoon, e.g. 5 gives "1700" and 12 gives "2400".
		userObj.workingHours.endTime = String.valueOf(toPicker.getValue() + 12)
				+ "00";

		updateUserInfo(userObj);

	}

	private void updateUserInfo(final UserObj userObj) {
		showLoadingDialog();
		WSManager.updateUserInfor(userObj, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// Hidden first, before either branch runs.
				hideLoadingDialog();
				if (!error.hasError()) {
					// Saved before finishing on phones and before broadcasting, so receivers load
					// the updated user.
					UserObj.save(userObj);
					if (!MxTApplication.isTablet()) {
						getActivity().finish();
					}
					// Set just before this fragment's own broadcast so onRefreshComplete here
					// skips that reload.
					isAPICalled = true;
					BroadcastHelper.getInstance().sendRefreshBroadcast(
							BroadcastType.USER_INFOR);
				} else {
					WSManager.showErrorMessage(error, getActivity());
				}

			}
		});
	}
}

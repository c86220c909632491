/*
 * Builds the settings menu from a string array and turns a chosen row into an action. One-shot
 * rows (logout, feedback, terms, policy) open a dialog or chooser. Other rows open a detail
 * fragment in the parent's detail pane on tablets, or MenuDetailsActivity on phones. Rows map to
 * actions through the int values of MenuItemType, not its ordinals. Taps, restored state and calls
 * from MenuTabFragment all go through setActivatedPosition, which runs the action, updates the
 * tablet highlight and leaves mActivatedPosition on the last non-one-shot row so
 * onSaveInstanceState can persist it.
 */
package com.lordetia.intouch.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.activities.MenuDetailsActivity;
import com.lordetia.intouch.adapters.MenuAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.MenuTitleCell;
import com.lordetia.intouch.dialogs.LogoutDialog;
import com.lordetia.intouch.dialogs.TOSContentDialog;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.models.MenuItem;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;

public class MenuListFragment extends MxTFragment implements AdapterView.OnItemClickListener {

    /** The serialization (saved instance state) Bundle key representing the activated item position. */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private ListView listView;
    private MenuAdapter adapter;
    private ArrayList<MenuItem> items;
    private TextView tvVersion, tvUrl;

    /**
     * Stays INVALID_POSITION on a phone until a row is chosen; in that case nothing is saved.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;

    @Override
    protected void initData() {
        items = new ArrayList<MenuItem>();
        String[] menuTitles = getResources().getStringArray(R.array.menu_list);
        for (int i = 0; i < menuTitles.length; i++) {
            MenuItem item = new MenuItem();
            item.setTitle(menuTitles[i]);
            // The row index is compared with MenuItemType values: row 0 becomes a section header,
            // row 10 an on/off cell, and every other row a plain title.
            if (i == MenuItemType.SETTINGS.value) {
                item.setSection(true);
                item.setType(MenuTitleCell.reuseIdentifier);
            } else if (i == MenuItemType.LOCATION_SERVICES.value) {
                item.setOnOffCell(true);
            }
            items.add(item);
        }
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        listView = (ListView) rootView.findViewById(R.id.lv_menu);
        adapter = new MenuAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        // footer of menu
        tvUrl = (TextView) rootView.findViewById(R.id.tv_url);
        tvUrl.setText("");
        tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // The version name fills the R.string.version format; if the lookup fails, the stack
            // trace is printed and tvVersion keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            if (pInfo != null) {
                tvVersion.setText(String.format(getActivity().getResources().getString(R.string.version), pInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        } else if (MxTApplication.isTablet()) {
            // Without saved state, only tablets preselect PROFILE so the detail pane starts with
            // content. A restore also goes through setActivatedPosition, so the restored row's
            // action runs again.
            setActivatedPosition(MenuItemType.PROFILE.value);
        }
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // The list has no header view, so position is both the index into items and a MenuItemType
        // value.
        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    public void setActivatedPosition(int position) {
        int previousPosition = mActivatedPosition;
        // INVALID_POSITION (-1), for example from MenuTabFragment.openMenu, is treated as a
        // request for PROFILE.
        if (position == AdapterView.INVALID_POSITION) {
            mActivatedPosition = MenuItemType.PROFILE.value;
        } else {
            mActivatedPosition = position;
        }
        selectedPosition(mActivatedPosition);

        // if current is tablet
        if (MxTApplication.isTablet()
                && mActivatedPosition != MenuItemType.LOGOUT.value && mActivatedPosition != MenuItemType.FEED_BACK.value
                && mActivatedPosition != MenuItemType.TOS.value && mActivatedPosition != MenuItemType.POLICY.value) {
            adapter.setSelectedCell(mActivatedPosition);
        }
        // For example, with row 2 active, tapping row 8 shows the logout dialog and
        // mActivatedPosition returns to 2.
        if (mActivatedPosition == MenuItemType.LOGOUT.value || mActivatedPosition == MenuItemType.FEED_BACK.value
                || mActivatedPosition == MenuItemType.TOS.value || mActivatedPosition == MenuItemType.POLICY.value) {
            // One-shot actions are not kept as the activated position, so they are not run again on restore.
            mActivatedPosition = previousPosition;
        }
    }

    private void selectedPosition(int position) {
        // log out
        if (position == MenuItemType.LOGOUT.value) {
            LogoutDialog.show(getActivity());
            // feed back
        } else if (position == MenuItemType.FEED_BACK.value) {
            Intent inGmail = new Intent(Intent.ACTION_SEND);
            inGmail.setType("plain/text");
            inGmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_to)});
            inGmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
            // The chooser is started from the sliding activity with request code 1301, the same
            // code used for MenuDetailsActivity.
            getSlidingActivity().startActivityForResult(Intent.createChooser(inGmail, "Send mail..."), 1301);
            // Terms Of Service
        } else if (position == MenuItemType.TOS.value || position == MenuItemType.POLICY.value) {
            // Offline, a WSError with a null response goes to WSManager.showErrorMessage instead
            // of the dialog.
            if (NMCommonHelper.checkInternetConnection(getActivity())) {
                TOSContentDialog dialog = new TOSContentDialog(getActivity());
                // One dialog class serves both rows: true loads the terms of service, false the
                // policy.
                dialog.setTOS(position == MenuItemType.TOS.value ? true : false);
                dialog.show();
            } else {
                WSError error = new WSError();
                error.setResponse(null);
                WSManager.showErrorMessage(error, getActivity());
            }
        } else if (MxTApplication.isTablet()) {
            // On tablets, a row with no branch here, such as SETTINGS, opens nothing but is still
            // highlighted.
            if (position == MenuItemType.PROFILE.value) {
                openFragment(new ProfileFragment());
            } else if (position == MenuItemType.WORK_HOURS.value) {
                openFragment(new WorkHoursFragment());
            } else if (position == MenuItemType.CONTACT_PREFERENCES.value) {
                openFragment(new ProfilePreferencesFragment());
            } else if (position == MenuItemType.CHANGE_PASSWORD.value) {
                openFragment(new ChangePasswordFragment());
            }
        } else {
            Intent intent = new Intent(getActivity(), MenuDetailsActivity.class);
            // The row index travels as the "position" extra, so MenuDetailsActivity reads the same
            // MenuItemType values.
            intent.putExtra("position", position);
            getSlidingActivity().startActivityForResult(intent, 1301);
        }
    }

    private void openFragment(MxTFragment fragment) {
        // Replaces whatever detail is showing in R.id.menu_detail_id of the parent fragment.
        NMUIHelper.replaceChildFragment(getParentFragment(), fragment, R.id.menu_detail_id, MxTFragment.class.getName(), false);
    }

    public enum MenuItemType {
        /**
         * Values are row indexes in R.array.menu_list; LOCATION_SERVICES is 10 although it is
         * declared fifth, and no constant uses 9.
         */
        SETTINGS(0), PROFILE(1), WORK_HOURS(2), CONTACT_PREFERENCES(3), LOCATION_SERVICES(10), CHANGE_PASSWORD(4), TOS(5), POLICY(6), FEED_BACK(7), LOGOUT(8);

        public final int value;

        private MenuItemType(int value) {
            this.value = value;
        }

    }

}

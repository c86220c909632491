/*
 * Hosts one settings fragment chosen by the "position" extra, which is compared with each
 * MenuListFragment.MenuItemType value in turn. Only profile, work hours, contact preferences and
 * change password map to a fragment, and any other value leaves the container empty.
 */
package com.lordetia.intouch.activities;

import android.os.Bundle;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.fragments.ChangePasswordFragment;
import com.lordetia.intouch.fragments.MenuListFragment;
import com.lordetia.intouch.fragments.ProfileFragment;
import com.lordetia.intouch.fragments.ProfilePreferencesFragment;
import com.lordetia.intouch.fragments.WorkHoursFragment;

public class MenuDetailsActivity extends MxTFragmentActivity {
    public static final String POSITION = "position";

    @Override
    protected void initData() {

    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_menu_details);
        // Fragments are added only on first creation. After a configuration change the fragment
        // manager restores the one already shown, and replacing it would swap in a new instance
        // without that state.
        if (savedInstanceState == null) {
            // The extras must be present here, and getInt returns 0 when the key is missing.
            int pos = getIntent().getExtras().getInt(POSITION);
            if (pos == MenuListFragment.MenuItemType.PROFILE.value) {
                ProfileFragment profileFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_menu_details, profileFragment).commit();
            } else if (pos == MenuListFragment.MenuItemType.WORK_HOURS.value) {
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_menu_details, new WorkHoursFragment()).commit();
            } else if (pos == MenuListFragment.MenuItemType.CONTACT_PREFERENCES.value) {
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_menu_details, new ProfilePreferencesFragment()).commit();
            } else if (pos == MenuListFragment.MenuItemType.CHANGE_PASSWORD.value) {
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_menu_details, new ChangePasswordFragment()).commit();
            }
        }
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {

    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void loadData() {

    }
}

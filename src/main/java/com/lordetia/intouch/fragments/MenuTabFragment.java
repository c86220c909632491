/*
 * Hosts a MenuListFragment as a child in R.id.menu_master_id and passes activity results and
 * open-row requests on to it. The child is created in initUIComponents and attached in loadData.
 */
package com.lordetia.intouch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.helpers.BroadcastHelper;

/**
 * Menu tab fragment hosting the menu list.
 */
public class MenuTabFragment extends MxTFragment {

    private MenuListFragment listFragment;

    @Override
    protected void initData() {
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_tab, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        listFragment = new MenuListFragment();
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        NMUIHelper.replaceChildFragment(this, listFragment, R.id.menu_master_id, MxTFragment.class.getName(), false);
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the list fragment, whatever its request code.
        listFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void openMenu(int position) {
        // listFragment is null until initUIComponents has run, so earlier calls are dropped.
        if (listFragment != null) {
            listFragment.setActivatedPosition(position);
        }
    }

}

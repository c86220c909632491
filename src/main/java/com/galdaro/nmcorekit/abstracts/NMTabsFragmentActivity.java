/*
 * Activity that hosts tabs as fragments in one container, keyed by tag. initTabs creates the tab
 * map during onCreate through initData, and tabs are then registered with addTab. changeTab hides
 * the current tab's fragment and shows the requested one, creating it on first use, in one
 * transaction applied at once. Selecting the tab that is already current instead pops every entry
 * from that tab fragment's child back stack.
 */
package com.galdaro.nmcorekit.abstracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.HashMap;

public abstract class NMTabsFragmentActivity extends NMFragmentActivity {
    private HashMap<String, NMTabInfo> mMapTabs;
    private NMTabInfo mCurrentTab;
    private int mTabContainerId;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super, so no instance state is saved.
    }

    @Override
    protected void initData() {
        initTabs();
    }

    protected void initTabs() {
        mMapTabs = new HashMap<String, NMTabInfo>();
        // The container ID is read once here, as the first step of the onCreate hook order, before
        // initRootView runs.
        mTabContainerId = getTabContainerId();
    }

    protected abstract int getTabContainerId();

    public void addTab(NMTabInfo tabInfo) {
        // The first registration of a tag wins; later tabs with the same tag are ignored.
        if (tabInfo != null && !mMapTabs.containsKey(tabInfo.tag))
            mMapTabs.put(tabInfo.tag, tabInfo);
    }

    public void changeTab(String tag) {
        NMTabInfo newTab = mMapTabs.get(tag);

        // An unknown tag gives null, which hides the current tab and leaves no tab shown.
        if (mCurrentTab != newTab) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (mCurrentTab != null) {
                if (mCurrentTab.fragment != null && mCurrentTab.fragment.isAdded()) {
                    ft.hide(mCurrentTab.fragment);
                }
            }

            if (newTab != null) {
                // The first selection builds the fragment from its class and args and adds it to
                // the container under the tab's tag.
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
                    newTab.fragment.setArguments(newTab.args);
                    ft.add(mTabContainerId, newTab.fragment, newTab.tag);
                } else {
                    // A detached fragment is reattached with its args reapplied; any other
                    // existing fragment is only shown.
                    if (newTab.fragment.isDetached()) {
                        newTab.fragment.setArguments(newTab.args);
                        ft.attach(newTab.fragment);
                    }
                }
                ft.show(newTab.fragment);
            }
            mCurrentTab = newTab;
            // commitAllowingStateLoss lets a switch run after state would be saved, and
            // executePendingTransactions applies it before this returns.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // Reselecting the current tab empties that tab's nested back stack; with 2 entries,
            // popBackStackImmediate runs twice.
            if (mCurrentTab != null && mCurrentTab.fragment != null) {
                FragmentManager fm = mCurrentTab.fragment.getChildFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; i++) {
                    fm.popBackStackImmediate();
                }
            }
        }
    }

    public NMTabInfo getTab(String tag) {
        return mMapTabs.get(tag);
    }

    public NMTabInfo getCurrentTab() {
        return mCurrentTab;
    }

}

/*
 * Hosts the discussion tab: it creates a DiscussionListFragment while the views are set up, and in
 * loadData places it as a child fragment into the discussion_master_id area, tagged with the list
 * class name, as the container's master view.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTContainerFragment;

public class DiscussionTabFragment extends MxTContainerFragment {

    public static String willOpenItemId;
    private DiscussionListFragment listFragment;

    @Override
    protected void initData() {
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discussion_tab, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        super.initUIComponents(rootView, savedInstanceState);
        // A new list fragment is created each time the views are set up, so loadData always places
        // a fresh instance.
        listFragment = new DiscussionListFragment();
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        NMUIHelper.replaceChildFragment(this, listFragment, R.id.discussion_master_id,
                DiscussionListFragment.class.getName(), false);
    }
}

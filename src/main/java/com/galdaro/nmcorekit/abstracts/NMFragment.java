package com.galdaro.nmcorekit.abstracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract class of fragment
 */
public abstract class NMFragment extends Fragment {
    public NMFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData runs before onCreateView, so data is ready when initRootView builds the view.
        initData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setListeners follows initUIComponents so the views exist before listeners are attached.
        initUIComponents(view, savedInstanceState);
        setListeners();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // loadData runs after the view hooks, once the host activity has been created.
        loadData(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initRootView(inflater, container, savedInstanceState);
    }

    /**
     * This function is called to initialize data of Fragment
     */
    protected abstract void initData();

    /**
     * Initialize root view of fragment
     *
     * @param inflater
     * @param root
     * @param savedInstanceState
     * @return
     */
    protected abstract View initRootView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState);

    /**
     * This function is called to initialize UI components of fragment
     *
     * @param view
     * @param savedInstanceState
     */
    protected abstract void initUIComponents(View view, Bundle savedInstanceState);

    /**
     * This function is called to load data
     *
     * @param savedInstanceState
     */
    protected abstract void loadData(Bundle savedInstanceState);

    /**
     * This function is called to set listeners
     */
    protected abstract void setListeners();

    /**
     * Returns null when the fragment is detached or the host is not an NMFragmentActivity, so
     * callers must check.
     */
    public NMFragmentActivity getNMActivity() {
        FragmentActivity activity = getActivity();
        return activity != null && NMFragmentActivity.class.isInstance(activity) ? (NMFragmentActivity) activity : null;
    }
}

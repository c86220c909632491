package com.galdaro.nmcorekit.abstracts;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Splits dialog setup into ordered hooks: initData in onCreate, initRootView in onCreateView,
 * initUIComponents then setListeners in onViewCreated, and loadData in onActivityCreated.
 */
public abstract class NMDialogFragment extends DialogFragment {
    public NMDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are set after components are initialized, so the views exist when they are
        // wired.
        initUIComponents(view, savedInstanceState);
        setListeners();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // loadData runs after the view hooks, so it can fill components that are already set up.
        loadData(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initRootView(inflater, container, savedInstanceState);
    }

    /**
     * This function is called to initialize data of DialogFragment
     */
    protected abstract void initData();

    /**
     * Initialize root view of dialog
     *
     * @param inflater
     * @param root
     * @param savedInstanceState
     * @return
     */
    protected abstract View initRootView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState);

    /**
     * This function is called to initialize UI components of dialog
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
}

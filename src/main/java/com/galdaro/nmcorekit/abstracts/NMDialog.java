package com.galdaro.nmcorekit.abstracts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * onCreate runs the hooks in a fixed order: initData, initRootView, initUIComponents (with the
 * content root), setListeners, loadData. Nothing runs in the constructor, so subclass fields set
 * after super(...) are ready for the hooks.
 */
public abstract class NMDialog extends Dialog {

    public NMDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initRootView();
        initUIComponents(findViewById(android.R.id.content));
        setListeners();
        loadData();
    }

    protected abstract void initData();

    /**
     * Sets the content view.
     */
    protected abstract void initRootView();

    protected abstract void initUIComponents(View rootView);

    protected abstract void setListeners();

    protected abstract void loadData();
}

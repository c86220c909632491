package com.galdaro.nmcorekit.abstracts;

import android.content.Context;
import android.view.View;

/**
 * NMCell pattern
 */
public abstract class NMCell {
    /**
     * Identifier for reusing table view cell
     */
    public static int reuseIdentifier = 0;

    protected Context context;

    /**
     * initUIComponents runs inside the constructor, before subclass field initializers have run.
     */
    public NMCell(Context context, View rootView) {
        this.context = context;
        initUIComponents(rootView);
    }

    /**
     * Passes a null root view, so initUIComponents must accept null.
     */
    public NMCell(Context context) {
        this.context = context;
        initUIComponents(null);
    }

    /**
     * This function is called to initialize UI Components
     * @param rootView
     */
    protected abstract void initUIComponents(View rootView);
}

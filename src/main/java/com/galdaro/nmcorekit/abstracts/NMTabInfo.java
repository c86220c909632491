package com.galdaro.nmcorekit.abstracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One tab of NMTabsFragment / NMTabsFragmentActivity: its tag, fragment class and arguments, and
 * the fragment once created.
 */
public class NMTabInfo {
    final String tag;
    final Class<?> clss;
    final Bundle args;
    Fragment fragment;

    public NMTabInfo(String tag, Class<?> clss, Bundle args) {
        this.tag = tag;
        this.clss = clss;
        this.args = args;
    }
}

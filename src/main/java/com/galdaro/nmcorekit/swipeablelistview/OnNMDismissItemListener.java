/*
 * Receives a dismiss request for an adapter position and a later notice once that row's height has
 * finished shrinking.
 */
package com.galdaro.nmcorekit.swipeablelistview;

public interface OnNMDismissItemListener {
    public void doDismiss(NMSwipeableListView nmListView, int position);

    public void afterDismiss(NMSwipeableListView nmListView, int position);
}

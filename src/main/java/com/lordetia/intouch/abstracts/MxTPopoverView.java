package com.lordetia.intouch.abstracts;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.galdaro.nmcorekit.customviews.NMPopoverView;

/**
 * The app's popovers, shown next to actionView in a box of popoverLayoutSize.
 */
public abstract class MxTPopoverView extends NMPopoverView {

    public MxTPopoverView(Context context, View actionView, Point popoverLayoutSize) {
        super(context, actionView, popoverLayoutSize);
    }
}

/*
 * Adapter base for swipeable rows: when a swipe callback is set, each row's left and right swipe
 * frames are shown or hidden from the item's swipe state. The frame view ids come from the
 * callback for each position. Subclasses are expected to inflate the row, because getView here
 * only adjusts and returns the view it is given.
 */
package com.lordetia.intouch.abstracts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeFrame;
import com.lordetia.intouch.customviews.MxTSwipeableBaseListView;

import java.util.List;

public abstract class MxTSwipeableBaseAdapter<T extends NMCellItem>
        extends NMArrayAdapter<T> {

    /**
     * Supplies the left and right frame ids; while null, getView leaves the row's frames
     * untouched.
     */
    private MxTSwipeableBaseListView.MxTSwipeableBaseListViewCallback callback;

    public MxTSwipeableBaseAdapter(Context context, List<T> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a callback set, convertView must already hold both frames, since findViewById is
        // called on it directly and the results are used without a null check.
        if (callback != null) {
            NMSwipeFrame rightLayout = (NMSwipeFrame) convertView.findViewById(callback
                    .getRightResourceId((AbsListView) parent,
                            position));
            NMSwipeFrame leftLayout = (NMSwipeFrame) convertView.findViewById(callback
                    .getLeftResourceId((AbsListView) parent,
                            position));
            NMCellItem item = getItem(position);
            // The left frame shows only while the item is swiping to the right.
            leftLayout.setVisibility(item.isSwiping()
                    && item.isSwipeToRight() ? View.VISIBLE : View.INVISIBLE);
            // The right frame shows only while swiping left on an item that cannot be deleted; for
            // example isSwiping true, isSwipeToRight false and canDelete true leaves it invisible.
            rightLayout
                    .setVisibility(item.isSwiping()
                            && !item.isSwipeToRight()
                            && !item.canDelete() ? View.VISIBLE
                            : View.INVISIBLE);
        }

        return convertView;
    }

    public void setCallback(MxTSwipeableBaseListView.MxTSwipeableBaseListViewCallback callback) {
        this.callback = callback;
    }

}

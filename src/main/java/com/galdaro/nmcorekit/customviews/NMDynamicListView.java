package com.galdaro.nmcorekit.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List whose rows are reordered by dragging a handle. The adapter sets getmOnTouchListener() on
 * each row's handle, with the row position as a String tag; dragging over another row swaps the two
 * items in the item list (in place) and refreshes the adapter.
 */
public class NMDynamicListView<T> extends NMListView {
    private ArrayList<T> itemList;
    private int dragPosition = INVALID_POSITION;

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragPosition = Integer.parseInt((String) v.getTag());
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragPosition != INVALID_POSITION) {
                        int[] location = new int[2];
                        getLocationOnScreen(location);
                        int over = pointToPosition(getWidth() / 2, (int) event.getRawY() - location[1])
                                - getHeaderViewsCount();
                        if (over >= 0 && over < itemList.size() && over != dragPosition) {
                            Collections.swap(itemList, dragPosition, over);
                            dragPosition = over;
                            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragPosition = INVALID_POSITION;
                    return true;
            }
            return false;
        }
    };

    public NMDynamicListView(Context context) {
        super(context);
    }

    public NMDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMDynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The list the adapter shows; a drag reorders it in place.
     */
    public void setItemList(ArrayList<T> list) {
        itemList = list;
    }

    public View.OnTouchListener getmOnTouchListener() {
        return mOnTouchListener;
    }
}

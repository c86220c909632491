package com.galdaro.nmcorekit.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that can re-bind one visible row and show an A-Z index bar (NMIndexScroller) over its
 * right edge.
 */
public class NMListView extends ListView {
    private NMIndexScroller indexScroller;

    public NMListView(Context context) {
        super(context);
    }

    public NMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Re-binds the row of adapter position (header views not counted) in place. Does nothing for
     * a row that is not on screen.
     */
    public void updateView(int position) {
        if (position < 0) {
            return;
        }
        int listPosition = position + getHeaderViewsCount();
        View child = getChildAt(listPosition - getFirstVisiblePosition());
        if (child != null) {
            getAdapter().getView(listPosition, child, this);
        }
    }

    public void setIndexScoller(boolean enabled, NMIndexScroller.NMIndexScrollerCallback callback) {
        indexScroller = enabled ? new NMIndexScroller(this, callback) : null;
        if (indexScroller != null) {
            indexScroller.onSizeChanged(getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (indexScroller != null) {
            indexScroller.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexScroller != null) {
            indexScroller.onSizeChanged(w, h);
        }
    }

    /**
     * The index bar takes its touches here, before any touch listener or intercept of a subclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (indexScroller != null && indexScroller.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * A linear layout that can keep its children from receiving touches. While canTouch is false,
 * which is the default, onInterceptTouchEvent claims every event for the frame itself;
 * setCanTouch(true) lets events pass through to the children.
 */
package com.galdaro.nmcorekit.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class NMSwipeFrame extends LinearLayout {

    private boolean canTouch;

    public NMSwipeFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NMSwipeFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMSwipeFrame(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !canTouch;
    }

    public boolean isCanTouch() {
        return canTouch;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }
}

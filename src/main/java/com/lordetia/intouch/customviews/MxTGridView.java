package com.lordetia.intouch.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, once expanded, takes the height of all its rows, so it can sit inside a list row
 * without scrolling on its own.
 */
public class MxTGridView extends GridView {

    private boolean expanded;

    public MxTGridView(Context context) {
        super(context);
    }

    public MxTGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxTGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest height the spec can carry, so every row is measured.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

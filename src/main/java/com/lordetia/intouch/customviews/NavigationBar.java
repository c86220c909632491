/*
 * Builds a title bar with optional left and right buttons around a centre label, inflated from a
 * layout and set up from three string attributes. Each of the three children is hidden at
 * construction when its attribute is absent, and later setters change text or visibility. Clicks
 * on the two buttons are handled by this view and passed to one registered NavigationBarCallback,
 * which can be set at any time and is skipped while null.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetia.intouch.R;

public class NavigationBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives button clicks; until setCallback is called it is null and clicks are ignored.
     */
    private NavigationBarCallback callback;
    private Button               btNvLeft;
    private Button               btNvRight;
    private TextView             tvNvTitle;
    private String               leftText;
    private String               rightText;
    private String               titleText;

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public NavigationBar(Context context) {
        super(context);

        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // The styleable array is read by position: 0 is the left text, 1 the right text and 2 the
        // title; with attrs null (the one-argument constructor) these normally come back null
        // unless the theme supplies them, so every child starts hidden.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        leftText = attributes.getString(0);
        rightText = attributes.getString(1);
        titleText = attributes.getString(2);
        // The TypedArray is recycled once the three strings are copied out and must not be read
        // after this.
        attributes.recycle();

        // Inflated without a root, so the layout's own root params are dropped; match-parent
        // params are therefore set by hand before adding.
        View view = inflate(context, R.layout.layout_navigation, null);
        view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

        btNvLeft = view.findViewById(R.id.bt_nav_left);
        btNvRight = view.findViewById(R.id.bt_nav_right);
        tvNvTitle = view.findViewById(R.id.tv_nav_title);
        // A missing string hides the child with GONE so it takes no space; setLeftText and
        // setRightText later change only the text, so a button hidden here stays hidden until
        // setNavLeftVisible or setNavRightVisible shows it.
        if (leftText != null) {
            btNvLeft.setText(leftText);
        } else {
            btNvLeft.setVisibility(View.GONE);
        }
        if (rightText != null) {
            btNvRight.setText(rightText);
        } else {
            btNvRight.setVisibility(View.GONE);
        }
        if (titleText != null) {
            tvNvTitle.setText(titleText);
        } else {
            tvNvTitle.setVisibility(View.GONE);
        }

        btNvLeft.setOnClickListener(this);
        btNvRight.setOnClickListener(this);
    }

    public void setCallback(NavigationBarCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the two button fields; a click from any other
        // view does nothing.
        if (v == btNvLeft && callback != null) {
            callback.onNavigationLeftClick();
        }
        if (v == btNvRight && callback != null) {
            callback.onNavigationRightClick();
        }
    }

    /**
     * Set visible left navigation button
     */
    public void setNavLeftVisible(boolean visible) {
        btNvLeft.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set visible right navigation button
     */
    public void setNavRightVisible(boolean visible) {
        btNvRight.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike setTitleText, this leaves the button's visibility as it is.
     */
    public void setLeftText(String leftText) {
        this.leftText = leftText;
        btNvLeft.setText(leftText);
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        btNvRight.setText(rightText);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        tvNvTitle.setText(titleText);
        // Passing null both clears and hides the label; any non-null string, even an empty one,
        // shows it.
        tvNvTitle.setVisibility(titleText != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands out the right button itself so callers can restyle it or change its state directly.
     */
    public Button getBtNvRight() {
        return btNvRight;
    }

    public interface NavigationBarCallback {
        void onNavigationLeftClick();

        void onNavigationRightClick();
    }

}

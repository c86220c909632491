/*
 * Wraps an inflated icon button and a count badge into one tab control, copying the tab's selected
 * and enabled state and its click listener onto the icon so the icon's drawable states and taps
 * match the tab.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetia.intouch.R;

public class TabButton extends LinearLayout {

    private ImageButton imgvIcon;
    private TextView    tvNumber;
    private int         number;

    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The temporary FrameLayout only gives the inflater a parent for resolving the layout's
        // root params; attachToRoot is false, so the view is added to this tab instead.
        View view = LayoutInflater.from(getContext())
                                  .inflate(R.layout.layout_tab_button, new FrameLayout(getContext()), false);
        addView(view);

        imgvIcon = findViewById(R.id.imgv_icon);
        tvNumber = findViewById(R.id.tv_number);
    }

    @Override
    public void setSelected(boolean selected) {
        imgvIcon.setSelected(selected);
        super.setSelected(selected);
    }

    @Override
    public void setEnabled(boolean enabled) {
        imgvIcon.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // An ImageButton handles its own clicks, so without the same listener here taps on the
        // icon would not reach the tab's listener.
        imgvIcon.setOnClickListener(l);
        super.setOnClickListener(l);
    }

    public void setIcon(int drawableID) {
        imgvIcon.setImageResource(drawableID);
    }

    public void setNumber(int number) {
        this.number = number;
        this.tvNumber.setVisibility(View.VISIBLE);
        // Badge rules: above 99 shows 99+ (150 gives 99+), 1 to 99 shows the digits, and zero or
        // negative makes it INVISIBLE, keeping its space; number keeps the raw value either way.
        if (number > 99) {
            tvNumber.setText("99+");
        } else if(number > 0){
            tvNumber.setText(String.valueOf(number));
        }else{
            tvNumber.setVisibility(View.INVISIBLE);
        }

    }

    public int getNumber() {
        return number;
    }

}

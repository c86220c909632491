/*
 * A button that works as an on/off toggle. Every constructor runs the same setup, which applies a
 * minimum size from dimension resources and registers the button as its own click listener, so
 * each tap flips its selected state.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lordetia.intouch.R;

public class DayOfWeekButton extends Button implements View.OnClickListener {

	public DayOfWeekButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DayOfWeekButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DayOfWeekButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setMinimumHeight(this.getContext().getResources()
				.getDimensionPixelOffset(R.dimen.dayofweek_height));
		this.setMinimumWidth(this.getContext().getResources()
				.getDimensionPixelOffset(R.dimen.dayofweek_width));
		// A later setOnClickListener call on this button replaces this listener and stops the
		// toggling.
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Callers read the user's choice back through isSelected(); any state_selected drawable or
		// text color follows it.
		this.setSelected(!this.isSelected());

	}

}

/*
 * Builds a popover in code with one centred text row per given string and divider lines between
 * the rows. The constructor sizes the popover from dimension resources and the item count. Tapping
 * a row passes its index to the callback registered through setCallback. The other lifecycle hooks
 * are empty because initContentView builds everything.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTPopoverView;

public class ChooseListPopover extends MxTPopoverView {

	private String[] objects;
	private ChooseListPopoverCallback callback;

	public ChooseListPopover(Context context, View actionView,
			String[] objects) {
		// The height is n rows times the item height plus n extra pixels. For example, 3 items of
		// 44 px give 3 + 3 * 44 = 135 px. The width comes straight from a resource.
		super(context, actionView, new Point(context.getResources()
				.getDimensionPixelOffset(R.dimen.choose_list_popover_width),
				objects.length
						+ objects.length
						* context.getResources().getDimensionPixelOffset(
								R.dimen.choose_list_item_height)));
		this.objects = objects;
	}

	@Override
	protected View initContentView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.color.common_background);
		for (int j = 0; j < objects.length; j++) {
			// The anonymous click listener needs a final copy of the loop index, so each row
			// reports its own position.
			final int i = j;
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					getContext()
							.getResources()
							.getDimensionPixelOffset(R.dimen.choose_list_item_height)));
			tv.setBackgroundResource(R.drawable.selector_common_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(getContext().getResources().getColor(
					R.color.common_theme));
			tv.setTextSize(17);
			tv.setText(objects[i]);
			// A divider is added before every row except the first, so n rows get n - 1 dividers.
			if (i > 0) {
				LinearLayout horizontalLine = new LinearLayout(getContext());
				horizontalLine.setBackgroundColor(getContext().getResources()
						.getColor(R.color.common_divider));
				horizontalLine.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, getContext().getResources()
								.getDimensionPixelOffset(
										R.dimen.common_divider_height)));
				horizontalLine.setMinimumHeight(getContext().getResources()
						.getDimensionPixelOffset(R.dimen.common_divider_height));
				layout.addView(horizontalLine);
			}
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Until setCallback is called the callback is null, and taps are ignored.
					if (callback != null) {
						callback.onButtonClick(i);
					}
				}
			});
			layout.addView(tv);
		}
		return layout;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initUIComponents(View rootView) {
	}

	@Override
	protected void setListeners() {

	}

	@Override
	protected void loadData() {
	}

	public void setCallback(ChooseListPopoverCallback callback) {
		this.callback = callback;
	}

	public interface ChooseListPopoverCallback {

		void onButtonClick(int selectedIndex);
	}

}

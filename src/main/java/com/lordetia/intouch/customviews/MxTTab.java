/*
 * Draws a row of segmented tabs from a list of labels; each tab can carry a numeric badge. Every
 * change to labels, badges or highlight rebuilds all child views through draw, which then
 * reapplies the stored selection. Tab backgrounds are state-list drawables, so selecting a tab
 * only toggles its selected state, and a click selects the tab before notifying the callback.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;

import java.util.ArrayList;

public class MxTTab extends LinearLayout {
	private final int LEFT_TAB = 0;
	private final int RIGHT_TAB = 1;
	private final int MID_TAB = 2;
	private int tabCornerRadius;
	private int tabStrokeWidth;
	
	private int tabColor;
	private int textColor;
	/**
	 * Index of the selected tab; -1 or any out-of-range value leaves no tab selected.
	 */
	private int selectedTabId = 0;
	
	private ArrayList<TabContent> contents;
	private MxTTabCallback callback;
	private ArrayList<TabView> views;
	
	/**
	 * Model for one tab: its label, a badge value that stays hidden at -1 or below, and whether
	 * the badge is highlighted.
	 */
	private class TabContent {
		public CharSequence name;
		public int value = -1;
		public boolean isHighlight;
	}
	
	private class TabView extends LinearLayout {

		public TextView tvName;
		public TextView tvValue;
		
		public TabView(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			setGravity(Gravity.CENTER);
			tvName = new TextView(getContext());
			tvValue = new TextView(getContext());
			addView(tvName);
			addView(tvValue);
			tvValue.setPadding(10, 0, 10, 0);
			// getLayoutParams returns the params that addView assigned, so the margin can only be
			// set after the views are added.
			LayoutParams params = (LayoutParams)tvValue.getLayoutParams();
			params.leftMargin = 10;
			tvValue.setLayoutParams(params);
		}
	}
	
	public MxTTab(Context context) {
		super(context);
		init(null);
	}
	
	public MxTTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public MxTTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		tabCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.tab_radius_conners);
		contents = new ArrayList<TabContent>();
		// Labels, initial selection, label color resource and tab color are read from the Tab
		// styleable by index; with no attrs, the defaults given here apply and no tabs are built.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Tab);
		CharSequence[] entries = a.getTextArray(0);
		selectedTabId = a.getInt(10, -1);
		// Kept as a resource id because draw loads it as a ColorStateList, so the label color can
		// follow the selected state.
		textColor = a.getResourceId(4, R.color.tab_text_color);
		tabColor = getResources().getColor(a.getResourceId(5, R.color.common_theme));
		tabStrokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tab_stroke_width);
		a.recycle();
		setEntries(entries);
	}
	
	/**
	 * One outlined shape in the tab color, filled with that color only when selected; the radii
	 * array takes two values per corner, in the order top-left, top-right, bottom-right,
	 * bottom-left.
	 */
	private GradientDrawable backgroundNonSelector(boolean isSelected, boolean isLeftTop, boolean isRightTop, boolean isRightBottom, boolean isLeftBottom) {
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(tabStrokeWidth, tabColor);
		gd.setCornerRadii(new float[] { isLeftTop ? tabCornerRadius : 0, 
				isLeftTop ? tabCornerRadius : 0, 
				isRightTop ? tabCornerRadius : 0, 
				isRightTop ? tabCornerRadius : 0, 
				isRightBottom ? tabCornerRadius : 0, 
				isRightBottom ? tabCornerRadius : 0, 
				isLeftBottom ? tabCornerRadius : 0, 
				isLeftBottom ? tabCornerRadius : 0 });
		if (isSelected) {			
			gd.setColor(tabColor);
		}
		return gd;
	}
	
	private StateListDrawable getBackground(int type) {
		// Left tab rounds its left corners, right tab its right corners, middle tabs none
		StateListDrawable stateListDrawable = new StateListDrawable();
		// The selected entry must come before the empty catch-all entry, because a
		// StateListDrawable uses the first entry that matches.
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, backgroundNonSelector(true, type == LEFT_TAB, type == RIGHT_TAB, type == RIGHT_TAB, type == LEFT_TAB));
		stateListDrawable.addState(new int[] { }, backgroundNonSelector(false, type == LEFT_TAB, type == RIGHT_TAB, type == RIGHT_TAB, type == LEFT_TAB));
		return stateListDrawable;
	}
	
	private void draw() {
		removeAllViews();
		views = new ArrayList<MxTTab.TabView>();
		// One params object with weight 1 is shared by all tabs, so they split the width evenly.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		for (int i = 0; i < contents.size(); i++) {
			final int j = i;
			final TabContent content = contents.get(j);
			TabView view = new TabView(getContext());
			view.setLayoutParams(params);
			addView(view);
			views.add(view);
			view.tvName.setText(content.name);
			if (content.value > -1) {
				view.tvValue.setText(String.valueOf(content.value));
				if (content.isHighlight) {					
					view.tvValue.setTextColor(getContext().getResources().getColor(android.R.color.white));
					view.tvValue.setBackgroundResource(R.drawable.bg_red_color);
				} else {					
					view.tvValue.setTextColor(getContext().getResources().getColor(R.color.common_text_grey));
					view.tvValue.setBackgroundResource(R.drawable.bg_white_color);
				}
			} else {
				view.tvValue.setVisibility(View.GONE);
			}
			ColorStateList color = getContext().getResources().getColorStateList(textColor);
			view.tvName.setTextColor(color);
			view.tvName.setGravity(Gravity.CENTER);
			view.tvName.setTextSize(13);
			// With three tabs, 0 gets the left shape, 2 the right and 1 the middle; a lone tab
			// gets the left shape.
			if (j == 0) {
				NMUIHelper.setBackground(view, getBackground(LEFT_TAB));
			} else if (j == contents.size() - 1) {
				NMUIHelper.setBackground(view, getBackground(RIGHT_TAB));
			} else {
				NMUIHelper.setBackground(view, getBackground(MID_TAB));
			}
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(j);
				}
			});
		}
		// The new views start unselected, so the stored index is applied again.
		setSelectedTabId(selectedTabId);
	}
	
	private void selectTab(int tabId) {
		setSelectedTabId(tabId);
		if (callback != null) {
			callback.onTabClick(this, tabId);
		}
	}
	
	public void setCallback(MxTTabCallback callback) {
		this.callback = callback;
	}
	
	public int getSelectedTabId() {
		return selectedTabId;
	}
	
	public void setSelectedTabId(int selectedTabId) {
		// Both bounds checks let -1 or an index past the end clear the selection without touching
		// any view.
		if (this.selectedTabId >= 0 && this.selectedTabId < contents.size()) {			
			views.get(this.selectedTabId).setSelected(false);
		}
		this.selectedTabId = selectedTabId;
		if (this.selectedTabId >= 0 && this.selectedTabId < contents.size()) {			
			views.get(this.selectedTabId).setSelected(true);
		}
	}
	
	public void setEntries(final CharSequence ... entries) {
		// Creates new TabContent objects, so earlier badge values and highlights are dropped.
		contents.clear();
		if (entries != null) {
			for (CharSequence cs : entries) {
				TabContent content = new TabContent();
				content.name = cs;
				contents.add(content);
			}
		}
		draw();
	}
	
	public void setHighLightTab(int tab, boolean isHighlight) {
		// An out-of-range tab is ignored, but the tabs are still redrawn.
		if (tab >= 0 && tab < contents.size()) {
			contents.get(tab).isHighlight = isHighlight;
		}
		draw();
	}
	
	public void setValue(int tab, int value) {
		if (tab >= 0 && tab < contents.size()) {
			contents.get(tab).value = value;
		}
		draw();
	}
	
	public interface MxTTabCallback {
		void onTabClick(MxTTab view, int tab);
	}
}

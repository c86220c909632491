/*
 * Shows a popover as a dialog: a full-screen transparent layer, dimmed if showDarkBackground is
 * set, holds a bordered bubble of fixed size beside an anchor view, plus an arrow image pointing
 * at that view. Subclasses supply the bubble's content through initContentView and fill it through
 * four hooks that init calls in order once the layout is built. Layout happens in init, which runs
 * from onCreate on the first show and again from reinit. init reads the anchor's on-screen frame,
 * resolves the arrow side, then computes margins for the arrow and the bubble inside a
 * FrameLayout. Setters for drawables, direction and alignment take effect at the next init.
 */
package com.galdaro.nmcorekit.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmuikit.R;

public abstract class NMPopoverView extends Dialog {

	/**
	 * With Any, init picks a side from the available room and overwrites the stored direction with
	 * it, so later layouts keep that side.
	 */
	public static final int PopoverArrowDirectionUp = 1;
	public static final int PopoverArrowDirectionDown = 2;
	public static final int PopoverArrowDirectionLeft = 3;
	public static final int PopoverArrowDirectionRight = 4;
	public static final int PopoverArrowDirectionAny = 7;

	/**
	 * For up and down arrows, Left and Right pin the bubble's horizontal edges to the anchor. For
	 * left and right arrows, Left pins the top edge and any other value except Center pins the
	 * bottom edge.
	 */
	public static final int PopoverAlignLeft = 5;
	public static final int PopoverAlignRight = 6;
	public static final int PopoverAlignCenter = 7;
	public static final int PopoverAlignAny = 7;
	
	/**
	 * Class-wide defaults that initPopoverView copies into each instance, so changing them affects
	 * popovers constructed afterwards.
	 */
	public static int defaultPopoverBackgroundDrawable = R.drawable.background_popover;
	public static int defaultPopoverArrowUpDrawable = R.drawable.icon_popover_arrow_up;
	public static int defaultPopoverArrowDownDrawable = R.drawable.icon_popover_arrow_down;
	public static int defaultPopoverArrowLeftDrawable = R.drawable.icon_popover_arrow_left;
	public static int defaultPopoverArrowRightDrawable  = R.drawable.icon_popover_arrow_right;

	private FrameLayout popoverView;
	/**
	 * Inner content size in pixels; the bubble adds borderWidth on each side.
	 */
	private Point popoverLayoutSize;
	private int popoverBackgroundDrawable;
	private int popoverArrowUpDrawable;
	private int popoverArrowDownDrawable;
	private int popoverArrowLeftDrawable;
	private int popoverArrowRightDrawable;
	private int popoverArrowDirection;
	private int popoverAlign;
	private View contentView;
	private boolean autoDismiss;
	private boolean showDarkBackground;
	private View actionView;

	public NMPopoverView(Context context, View actionView, Point popoverLayoutSize) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		// A fully transparent window background leaves only the dim layer, arrow and bubble
		// visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.actionView = actionView;
		this.popoverLayoutSize = popoverLayoutSize;
		// Defaults are set during construction, so setters called before show override them.
		initPopoverView();
	}

	private void initPopoverView() {
		popoverBackgroundDrawable = defaultPopoverBackgroundDrawable;
		popoverArrowUpDrawable = defaultPopoverArrowUpDrawable;
		popoverArrowDownDrawable = defaultPopoverArrowDownDrawable;
		popoverArrowLeftDrawable = defaultPopoverArrowLeftDrawable;
		popoverArrowRightDrawable = defaultPopoverArrowRightDrawable;

		popoverArrowDirection = PopoverArrowDirectionDown;
		popoverAlign = PopoverAlignCenter;

		showDarkBackground = true;
		autoDismiss = true;
	}

	public int getPopoverAlign() {
		return popoverAlign;
	}

	public void setPopoverAlign(int popoverAlign) {
		this.popoverAlign = popoverAlign;
	}

	public Point getPopoverLayoutSize() {
		return popoverLayoutSize;
	}

	public void setPopoverLayoutSize(Point popoverLayoutSize) {
		this.popoverLayoutSize = popoverLayoutSize;
	}

	public int getPopoverBackgroundDrawable() {
		return popoverBackgroundDrawable;
	}

	public void setPopoverBackgroundDrawable(int popoverBackgroundDrawable) {
		this.popoverBackgroundDrawable = popoverBackgroundDrawable;
	}

	public int getPopoverArrowUpDrawable() {
		return popoverArrowUpDrawable;
	}

	public void setPopoverArrowUpDrawable(int popoverArrowUpDrawable) {
		this.popoverArrowUpDrawable = popoverArrowUpDrawable;
	}

	public int getPopoverArrowDownDrawable() {
		return popoverArrowDownDrawable;
	}

	public void setPopoverArrowDownDrawable(int popoverArrowDownDrawable) {
		this.popoverArrowDownDrawable = popoverArrowDownDrawable;
	}

	public int getPopoverArrowLeftDrawable() {
		return popoverArrowLeftDrawable;
	}

	public void setPopoverArrowLeftDrawable(int popoverArrowLeftDrawable) {
		this.popoverArrowLeftDrawable = popoverArrowLeftDrawable;
	}

	public int getPopoverArrowRightDrawable() {
		return popoverArrowRightDrawable;
	}

	public void setPopoverArrowRightDrawable(int popoverArrowRightDrawable) {
		this.popoverArrowRightDrawable = popoverArrowRightDrawable;
	}

	public int getPopoverArrowDirection() {
		return popoverArrowDirection;
	}

	public void setPopoverArrowDirection(int popoverArrowDirection) {
		this.popoverArrowDirection = popoverArrowDirection;
	}

	protected abstract View initContentView();

	protected abstract void initData();

	protected abstract void initUIComponents(View contentView);

	protected abstract void setListeners();

	protected abstract void loadData();

	/**
	 * Stores a new size when one is given. If the popover is showing, it is dismissed and then,
	 * after 300 ms on a Handler for the calling thread, laid out again by init and shown. When it
	 * is not showing, only the size field changes.
	 */
	public void reinit(Point newPoint) {
		if (newPoint != null) {
			this.popoverLayoutSize = newPoint;
		}

		if (isShowing()) {
			dismiss();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// init rebuilds the whole view tree and runs the subclass hooks again, so
					// those hooks must tolerate repeated calls.
					init();
					show();
				}
			}, 300);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first layout is built when the dialog is first created, on the first show.
		init();
	}

	private void init() {

		Display display = getWindow().getWindowManager().getDefaultDisplay();

		Point screenSize = new Point();
		display.getSize(screenSize);

		int sHeight = screenSize.y;
		int sWidth = screenSize.x;

		// Status bar height in pixels, read from the platform dimen resource; the up and down
		// branches subtract it from screen y values.
		int statusBarHeight = getContext().getResources().getDimensionPixelSize(getContext().getResources().getIdentifier("status_bar_height", "dimen", "android"));

		popoverView = new FrameLayout(getContext());
		// Any touch that reaches this full-screen layer, meaning outside the content, dismisses
		// the popover when autoDismiss is set.
		popoverView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (autoDismiss)
					dismiss();
				// necessary code for the contentView to handle its logic after
				// this touch is performed
				v.performClick();
				return true;
			}
		});

		View darkView = new View(getContext());
		darkView.setBackgroundColor(0xFF000000);
		darkView.setAlpha(0.3f);
		// Sized to the screen and added first, so it draws beneath the arrow and the bubble.
		darkView.setLayoutParams(new FrameLayout.LayoutParams(sWidth, sHeight));
		if (showDarkBackground)
			popoverView.addView(darkView);

		contentView = initContentView();
		// Consumes every touch on the content, so the touch never falls through to the layer's
		// dismissing listener.
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// necessary code for the contentView to handle its logic after
				// this touch is performed
				v.performClick();
				return true;
			}
		});

		// Anchor bounds in screen coordinates; every position below is derived from them.
		Rect rect = getFrameForView(actionView);

		ImageView arrowImageView = new ImageView(getContext());

		// The border is 2 raw pixels, while padding is 2 dp converted by NMUIHelper.
		int borderWidth = 2;
		int padding = NMUIHelper.dpToPx(2, getContext());

		// For a 300x200 content size the bubble is 304x204.
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
				popoverLayoutSize.x + borderWidth + borderWidth,
				popoverLayoutSize.y + borderWidth + borderWidth);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				popoverLayoutSize.x, popoverLayoutSize.y);

		// quick solution to check if the arrow ImageView will be in right
		// position
		if (popoverArrowDirection == PopoverArrowDirectionAny) {
			// Sides are tried in the order below, above, right, left. For example, an anchor
			// bottom of 400 plus a bubble height of 204 gives 604, which is under a screen height
			// of 1920, so the arrow points up and the bubble goes under the anchor.
			if (rect.bottom + rootParams.height < sHeight) {
				popoverArrowDirection = PopoverArrowDirectionUp;
			} else if (rect.top - rootParams.height > 0) {
				popoverArrowDirection = PopoverArrowDirectionDown;
			} else if (rect.right + rootParams.width < sWidth) {
				popoverArrowDirection = PopoverArrowDirectionLeft;
			} else if (rect.left - rootParams.width > 0) {
				popoverArrowDirection = PopoverArrowDirectionRight;
			} else {
				// no side has enough room, fall back to pointing down
				popoverArrowDirection = PopoverArrowDirectionDown;
			}
		}

		// The bubble sits above the anchor with the arrow between them, centered horizontally on
		// the anchor.
		if (popoverArrowDirection == PopoverArrowDirectionDown) {
			Drawable arrowDrawable = getContext().getResources().getDrawable(popoverArrowDownDrawable);
			int arrowWidth = arrowDrawable.getIntrinsicWidth();
			int arrowHeight = arrowDrawable.getIntrinsicHeight();
			int xPos = rect.left + (rect.width() - arrowWidth) / 2;
			// The arrow's bottom edge meets the anchor's top edge.
			int yPos = rect.top - arrowHeight - statusBarHeight;

			arrowImageView.setImageDrawable(arrowDrawable);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
					arrowWidth, arrowHeight);
			arrowParams.leftMargin = xPos;
			arrowParams.topMargin = yPos;
			popoverView.addView(arrowImageView, arrowParams);

			// The bubble's bottom ends borderWidth below the arrow's top, so the border overlaps
			// the arrow by 2 px.
			rootParams.topMargin = rect.top - rootParams.height - arrowHeight
					+ borderWidth - statusBarHeight;

			if (popoverAlign == PopoverAlignLeft) {
				rootParams.leftMargin = rect.left + padding;
			} else if (popoverAlign == PopoverAlignCenter) {
				// Example: anchor left 100, width 80, bubble width 304 gives 100 + (80 - 304) / 2
				// = -12.
				rootParams.leftMargin = rect.left
						+ ((rect.width() - rootParams.width) / 2);
			} else {
				rootParams.leftMargin = rect.left + rect.width()
						- rootParams.width - padding;
			}

		} else if (popoverArrowDirection == PopoverArrowDirectionUp) {
			Drawable arrowDrawable = getContext().getResources().getDrawable(popoverArrowUpDrawable);
			int arrowWidth = arrowDrawable.getIntrinsicWidth();
			int arrowHeight = arrowDrawable.getIntrinsicHeight();
			int xPos = rect.left + (rect.width() - arrowWidth) / 2;
			// The arrow's top edge starts at the anchor's bottom edge.
			int yPos = rect.top + rect.height() - statusBarHeight;

			arrowImageView.setImageDrawable(arrowDrawable);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
					arrowWidth, arrowHeight);
			arrowParams.leftMargin = xPos;
			arrowParams.topMargin = yPos;
			popoverView.addView(arrowImageView, arrowParams);

			// The bubble's top begins borderWidth above the arrow's bottom, overlapping it.
			rootParams.topMargin = rect.top + rect.height() + arrowHeight
					- borderWidth - statusBarHeight;

			if (popoverAlign == PopoverAlignLeft) {
				rootParams.leftMargin = rect.left + padding;
			} else if (popoverAlign == PopoverAlignCenter) {
				rootParams.leftMargin = rect.left
						+ ((rect.width() - rootParams.width) / 2);
			} else {
				rootParams.leftMargin = rect.left + rect.width()
						- rootParams.width - padding;
			}
		} else if (popoverArrowDirection == PopoverArrowDirectionLeft) {
			Drawable arrowDrawable = getContext().getResources().getDrawable(popoverArrowLeftDrawable);
			int arrowWidth = arrowDrawable.getIntrinsicWidth();
			int arrowHeight = arrowDrawable.getIntrinsicHeight();
			// The arrow starts at the anchor's right edge, centered vertically.
			int xPos = rect.left + rect.width();
			int yPos = rect.top + (rect.height() - arrowHeight) / 2;

			arrowImageView.setImageDrawable(arrowDrawable);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
					arrowWidth, arrowHeight);
			arrowParams.leftMargin = xPos;
			arrowParams.topMargin = yPos;
			popoverView.addView(arrowImageView, arrowParams);

			// The bubble starts just right of the arrow, overlapping it by borderWidth.
			rootParams.leftMargin = rect.left + rect.width() + arrowWidth
					- borderWidth;

			if (popoverAlign == PopoverAlignLeft) {
				rootParams.topMargin = rect.top + padding;
			} else if (popoverAlign == PopoverAlignCenter) {
				rootParams.topMargin = rect.top
						+ ((rect.height() - rootParams.height) / 2);
			} else {
				rootParams.topMargin = rect.top + rect.height()
						- rootParams.height - padding;
			}
		} else if (popoverArrowDirection == PopoverArrowDirectionRight) {
			Drawable arrowDrawable = getContext().getResources().getDrawable(popoverArrowRightDrawable);
			int arrowWidth = arrowDrawable.getIntrinsicWidth();
			int arrowHeight = arrowDrawable.getIntrinsicHeight();
			// The arrow ends at the anchor's left edge.
			int xPos = rect.left - arrowWidth;
			int yPos = rect.top + (rect.height() - arrowHeight) / 2;

			arrowImageView.setImageDrawable(arrowDrawable);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
					arrowWidth, arrowHeight);
			arrowParams.leftMargin = xPos;
			arrowParams.topMargin = yPos;
			popoverView.addView(arrowImageView, arrowParams);

			// The bubble ends left of the arrow, overlapping it by borderWidth.
			rootParams.leftMargin = rect.left - rootParams.width - arrowWidth
					+ borderWidth;

			if (popoverAlign == PopoverAlignLeft) {
				rootParams.topMargin = rect.top + padding;
			} else if (popoverAlign == PopoverAlignCenter) {
				rootParams.topMargin = rect.top
						+ ((rect.height() - rootParams.height) / 2);
			} else {
				rootParams.topMargin = rect.top + rect.height()
						- rootParams.height - padding;
			}
		}

		LinearLayout rootView = new LinearLayout(getContext());
		NMUIHelper.setBackground(rootView, getContext().getResources().getDrawable(popoverBackgroundDrawable));
		rootView.addView(contentView, contentParams);

		popoverView.addView(rootView, rootParams);
		// The arrow was added before the bubble, so it is brought to the front to draw over the
		// overlapping border.
		popoverView.bringChildToFront(arrowImageView);

		// After the view is set, the subclass hooks run in the order initData, initUIComponents,
		// setListeners, loadData.
		setContentView(popoverView);

		// init data
		initData();

		// init ui
		initUIComponents(contentView);

		// set listener
		setListeners();

		// load data
		loadData();
	}

	/**
	 * Works only after init has built contentView; before the first show contentView is still
	 * null.
	 */
	public void setBackground(int color) {
		contentView.setBackgroundColor(color);
		contentView.invalidate();
	}

	/**
	 * Example: an 80x40 view at screen position (100, 500) gives Rect(100, 500, 180, 540).
	 */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		Rect viewRect = new Rect(location[0], location[1], location[0]
				+ v.getWidth(), location[1] + v.getHeight());
		return viewRect;
	}
}

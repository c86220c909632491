/*
 * Turns list rows into horizontally swipeable cells: each row's content frame slides aside to
 * uncover a left or right option frame. The view is its own touch and scroll listener. onTouch
 * sends down, move, up and cancel events to handlers that share one PendingSwipeData for the
 * touched row, a VelocityTracker and the two direction distances. A down with no engaged row picks
 * the row under the finger, moves translate its content frame within the option width, and the up
 * decides from distance or fling whether the row settles open or slides back. While a row is
 * engaged, the next down closes it, and onInterceptTouchEvent takes every touch except those on
 * the uncovered option frame.
 */
package com.lordetia.intouch.customviews;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeFrame;
import com.lordetia.intouch.abstracts.MxTSwipeableBaseAdapter;

@SuppressLint("ClickableViewAccessibility")
public class MxTSwipeableBaseListView extends NMListView implements View.OnTouchListener, AbsListView.OnScrollListener {

	public static final int NORMAL_DISMISS_REQUEST_CODE = 0;
	
	/**
	 * Supplies, per row position, the view ids that PendingSwipeData looks up inside the row for
	 * the sliding content frame and the left and right option frames.
	 */
	public interface MxTSwipeableBaseListViewCallback {
		public int getContentResourceId(AbsListView listView, int position);
		public int getLeftResourceId(AbsListView listView, int position);
		public int getRightResourceId(AbsListView listView, int position);
	}
	
	private VelocityTracker mVelocityTracker;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/**
	 * Raw screen coordinates of the last down, used as the origin for move and up deltas; up and
	 * cancel reset them to 0.
	 */
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mSwipingSlop;
	/**
	 * Direction of the last settled-open swipe; onInterceptTouchEvent uses it to decide which
	 * option frame may receive touches.
	 */
	private boolean mSwipedToRight;
	/**
	 * -1 means no direction is locked yet in this gesture; once one locks, the chosen side holds
	 * the option width and the other side 0; up and cancel restore -1.
	 */
	private int mToRightDistance = -1;
	private int mToLeftDistance = -1;
	private long mAnimationTime;
	/**
	 * True while the list scrolls; move events are ignored then.
	 */
	private boolean mPaused;
	/**
	 * True from the start to the end of a settle or close animation; while set, a down starts no
	 * second close and the intercept hit test is skipped.
	 */
	private boolean hasAnimation;
	/**
	 * The row being swiped or left open; null when no row is engaged.
	 */
	private PendingSwipeData mCurrentSwipeData;
	
	/**
	 * Passed to the adapter and used by PendingSwipeData to find the frames; when it is null no
	 * content frame is found, so no swipe starts.
	 */
	private MxTSwipeableBaseListViewCallback mTestCallback;

	public MxTSwipeableBaseListView(Context context) {
		super(context);
		init();
	}
	
	public MxTSwipeableBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MxTSwipeableBaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches on the revealed option view are left to the children; everything else is taken while a row is open
		if (mCurrentSwipeData != null && mCurrentSwipeData.downView != null && !hasAnimation) {
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			if (mCurrentSwipeData.getRightView() != null) {
				Rect rect = NMUIHelper.getFrameForView(mCurrentSwipeData.getRightView());
				// With the row open to the left, the right frame is uncovered, and touches inside
				// it go to the frame instead of being intercepted.
				if (!mSwipedToRight && rect.contains((int) mDownX, (int) mDownY)) {
					return false;
				}
			}
			if (mCurrentSwipeData.getLeftView() != null) {
				Rect rect = NMUIHelper.getFrameForView(mCurrentSwipeData.getLeftView());
				if (mSwipedToRight && rect.contains((int) mDownX, (int) mDownY)) {
					return false;
				}
			}
		}
		// Any engaged row makes the list intercept; with none, children get touches as usual.
		return mCurrentSwipeData != null;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A true result consumes the event, so the ListView's own touch handling does not run;
		// moves return true only after a swipe starts, so the list can scroll until then.
		boolean result = false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			result = handleDownEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			result = handleUpEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			result = handleMoveEvent(event);
			break;

		case MotionEvent.ACTION_CANCEL:
			result = handleCancelEvent(event);
			break;

		default:
			break;
		}
		return result;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle scroll state pauses tracking, so a vertical scroll cannot also drag a row.
		setPause(scrollState != OnScrollListener.SCROLL_STATE_IDLE);
	}
	
	@Override
	@SuppressWarnings({ "unchecked" })
	public void setAdapter(ListAdapter adapter) {
		// Hands the current callback to the adapter before installing it, so the adapter and the
		// list share whatever setCallback stored.
		if (adapter != null) {
			((MxTSwipeableBaseAdapter<?>) adapter).setCallback(mTestCallback);
		}
		super.setAdapter(adapter);
	}
	
	private void init() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mSlop = vc.getScaledTouchSlop();
		// The minimum fling velocity is scaled by 50 and the maximum is used as is; handleUpEvent
		// compares both with six times the measured horizontal speed.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 50;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		// These two registrations are what route every event to the handlers below.
		setOnScrollListener(this);
		setOnTouchListener(this);
	}
	
	private boolean handleDownEvent(MotionEvent event) {
		boolean result = false;
		
		// A row is already open or settling, so this down only closes it and is consumed; it never
		// starts a new swipe.
		if (mCurrentSwipeData != null) {
			requestDisallowInterceptTouchEvent(true);
			if (!hasAnimation) {
				// Captured so the end callback resets the row that was open, even if
				// mCurrentSwipeData is replaced first.
				PendingSwipeData data = mCurrentSwipeData;
				mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						hasAnimation = true;
					}
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					@Override
					public void onAnimationEnd(Animator animation) {
						if (data != null && data.item != null) {
							data.reset();
						}
						// Clearing only when the animation ends keeps onInterceptTouchEvent taking
						// touches until the row is closed.
						mCurrentSwipeData = null;
						hasAnimation = false;
					}
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			}
			
			result = true;
		} else {
			Rect rect = new Rect();
			int childCount = getChildCount();
			int[] listViewCoords = new int[2];
			getLocationOnScreen(listViewCoords);
			// Converts the raw screen point into list coordinates so it can be compared with the
			// children's hit rects.
			int x = (int) event.getRawX() - listViewCoords[0];
			int y = (int) event.getRawY() - listViewCoords[1];
			View downView = null;
			for (int i = 0; i < childCount && downView == null; i++) {
				View child = getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					downView = child;
				}
			}
			
			if (downView != null) {
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				int downPosition = getPositionForView(downView);
				// Header and footer rows are excluded; with 1 header, 1 footer and an adapter
				// count of 10, only positions 1 through 8 can be swiped.
				if (downPosition >= getHeaderViewsCount() && downPosition < (getAdapter().getCount() - getFooterViewsCount())) {
					mCurrentSwipeData = new PendingSwipeData(downPosition, downView);
					if (mCurrentSwipeData.getContentView() != null) {
						rect = NMUIHelper.getFrameForView(mCurrentSwipeData.getContentView());
						// Tracking starts only for a down inside the content frame; returning
						// false lets the list still handle the down as a press or the start of a
						// scroll.
						if (rect.contains((int) mDownX, (int) mDownY)) {
							mVelocityTracker = VelocityTracker.obtain();
							mVelocityTracker.addMovement(event);
							return false;
						}
					}
				}
			}
			
			// Any other down leaves no row engaged and lets parents intercept again.
			requestDisallowInterceptTouchEvent(false);
			result = false;
			mCurrentSwipeData = null;
		}
		
		return result;
	}
	
	private boolean handleMoveEvent(MotionEvent event) {
		boolean result = false;
		if (mVelocityTracker != null && !mPaused && mCurrentSwipeData != null) {
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			
			// Commits to a swipe once horizontal motion passes touch slop and exceeds vertical
			// motion; with a slop of 8, dx 20 and dy 5 qualifies, but dx 20 and dy 25 does not.
			if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwiping = true;
				mCurrentSwipeData.item.setSwiping(true);
				requestDisallowInterceptTouchEvent(true);
				// The direction locks on the first qualifying move, and only if a frame exists on
				// that side; a rightward lock sets mToLeftDistance to 0, so a later leftward move
				// cannot lock the other side.
				if (deltaX > 0 && mToRightDistance == -1 && mCurrentSwipeData.getLeftView() != null) {
					mCurrentSwipeData.item.setSwipeToRight(true);
					mToLeftDistance = 0;
					mToRightDistance = mCurrentSwipeData.getToRightDistance();
				} else if (deltaX < 0 && mToLeftDistance == -1 && mCurrentSwipeData.getRightView() != null) {
					mCurrentSwipeData.item.setSwipeToRight(false);
					mToRightDistance = 0;
					mToLeftDistance = mCurrentSwipeData.getToLeftDistance();
				}
				
				// A copy of the event, turned into a cancel, goes through the list's own
				// onTouchEvent so its press and scroll handling stop once the swipe owns the
				// gesture.
				cancelTouchEvent(event);
			}
			
			if (mSwiping) {
				// Clamp the translation to the width of the option view being revealed
				float tempDeltaX = deltaX - mSwipingSlop;
				// With a 120 px left frame and the content's left edge at 0, a drag of +200 is
				// clamped to 120, while a drag of +80 moves the content 80.
				if (deltaX > 0 && 
						mCurrentSwipeData.getContentView().getLeft() >= 0 && 
						mCurrentSwipeData.getContentView().getLeft() + tempDeltaX > mToRightDistance) {
					tempDeltaX = mToRightDistance;
				} else if (deltaX < 0 &&
						mCurrentSwipeData.getContentView().getLeft() <= 0 && 
						Math.abs(mCurrentSwipeData.getContentView().getLeft() + tempDeltaX) > mToLeftDistance) {
					tempDeltaX = -mToLeftDistance;
				}
				
				mCurrentSwipeData.getContentView().setTranslationX(tempDeltaX);
				// Consuming the move keeps the list from scrolling while the row is dragged.
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean handleUpEvent(MotionEvent event) {
		// Only gestures that started on a content frame have a tracker; any other up falls through
		// unchanged.
		if (mVelocityTracker != null) {
			float deltaX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// The horizontal speed, in pixels per second, is weighted by 6 before it is compared
			// with the fling range and the vertical speed.
			float absVelocityX = Math.abs(velocityX) * 6;
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
			boolean dismiss = false;
			if (mSwiping) {
				boolean dismissRight = false;
				// A positive displacement counts as a swipe to the right.
				if (deltaX > 0) {
					dismissRight = true;
				}
				// The row settles open if dragged past half the option width (more than 60 px for
				// a 120 px frame), or if flung inside the fling range, more horizontally than
				// vertically and in the direction of the drag.
				if (dismissRight && mToRightDistance > 0) {
					if (Math.abs(deltaX) > mToRightDistance / 2) {
						dismiss = true;
					} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
						dismiss = (velocityX < 0) == (deltaX < 0);
					}
				} else if (!dismissRight && mToLeftDistance > 0) {
					if (Math.abs(deltaX) > mToLeftDistance / 2) {
						dismiss = true;
					} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
						dismiss = (velocityX < 0) == (deltaX < 0);
					}
				}
				if (dismiss) {
					final boolean tempSwipeRight = dismissRight;
					final PendingSwipeData tempData = mCurrentSwipeData;
					// Slides the content fully aside; on end, setSwiped makes the uncovered frame
					// touchable, and mCurrentSwipeData stays set so the next down closes the row.
					mCurrentSwipeData.getContentView().animate().translationX(tempSwipeRight ? mToRightDistance : -mToLeftDistance)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							hasAnimation = true;
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							hasAnimation = false;
							tempData.setSwiped(true, tempSwipeRight);
						}
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					});
					
					mSwipedToRight = dismissRight;
				} else {
					final PendingSwipeData tempData = mCurrentSwipeData;
					// Too short or too slow: the content slides back, and the row is dropped when
					// the animation ends.
					mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime)
										.setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {
											hasAnimation = true;
										}
										@Override
										public void onAnimationRepeat(Animator animation) {
											
										}
										@Override
										public void onAnimationEnd(Animator animation) {
											if (tempData != null) {
												tempData.reset();
											}
											mCurrentSwipeData = null;
											hasAnimation = false;
										}
										@Override
										public void onAnimationCancel(Animator animation) {
										}
									});
				}
			} else if (mCurrentSwipeData != null){
				// A tap without a swipe only clears the row's flags.
				mCurrentSwipeData.reset();
				mCurrentSwipeData = null;
			}
			// Per-gesture state is cleared for the next down, while a row left open stays engaged.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDownX = 0;
			mDownY = 0;
			mToLeftDistance = -1;
			mToRightDistance = -1;
			mSwiping = false;
		}
		return false;
	}
	
	private boolean handleCancelEvent(MotionEvent event) {
		boolean result = false;
		if (mCurrentSwipeData != null) {
			mCurrentSwipeData.reset();
			// The animation back has no listener, so no end callback changes state after the row
			// is dropped here.
			mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime).setListener(null);
			mCurrentSwipeData = null;
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		
		mDownX = 0;
		mDownY = 0;
		mToLeftDistance = -1;
		mToRightDistance = -1;
		mSwiping = false;
		return result;
	}
	
	private void cancelTouchEvent(MotionEvent ev) {
		MotionEvent cancelEvent = MotionEvent.obtain(ev);
		// Keeps the pointer index bits of the original action; the obtained copy is recycled once
		// the list has handled it.
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		onTouchEvent(cancelEvent);
		cancelEvent.recycle();
	}
	
	public MxTSwipeableBaseListViewCallback getTestCallback() {
		return mTestCallback;
	}
	
	/**
	 * Also hands the callback to an adapter of the swipeable type that is already set, so this and
	 * setAdapter work in either order.
	 */
	public void setCallback(MxTSwipeableBaseListViewCallback mTestCallback) {
		this.mTestCallback = mTestCallback;
		if (getAdapter() != null && getAdapter() instanceof MxTSwipeableBaseAdapter) {
			((MxTSwipeableBaseAdapter<?>) getAdapter()).setCallback(mTestCallback);
		}
	}
	
	public void setPause(boolean pause) {
		mPaused = pause;
	}
	
	/**
	 * Snapshot of one touched row: its position, the row view, the adapter item at that position
	 * and the three frames found through the callback.
	 */
	protected class PendingSwipeData implements Comparable<PendingSwipeData> {
		private int position;
		private View downView;
		private NMCellItem item;
		private NMSwipeFrame contentView;
		private NMSwipeFrame leftView;
		private NMSwipeFrame rightView;
		
		public PendingSwipeData(int position, View downView) {
			this.position = position;
			this.downView = downView;
			// The move handler and reset write swipe flags into this item.
			this.item = (NMCellItem) getAdapter().getItem(position);
			if (mTestCallback != null) {
				contentView = (NMSwipeFrame) this.downView.findViewById(mTestCallback.getContentResourceId(MxTSwipeableBaseListView.this, position));
				leftView = (NMSwipeFrame) this.downView.findViewById(mTestCallback.getLeftResourceId(MxTSwipeableBaseListView.this, position));
				rightView = (NMSwipeFrame) this.downView.findViewById(mTestCallback.getRightResourceId(MxTSwipeableBaseListView.this, position));
			}
		}
		
		@Override
		public int compareTo(PendingSwipeData another) {
			// Orders by descending position: a row at 5 sorts before one at 3, because 3 - 5 is
			// negative.
			return another.position - position;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			// Like equals, depends on position alone.
			return position + prime;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PendingSwipeData other = (PendingSwipeData) obj;
			if (position != other.position) {
				return false;
			}
			return true;
		}
		
		public void reset() {
			item.setSwiping(false);
			item.setSwipeToRight(false);
			// Passing false, false makes both option frames untouchable.
			setSwiped(false, false);
		}
		
		public NMSwipeFrame getContentView() {
			return contentView;
		}
		
		public NMSwipeFrame getLeftView() {
			return leftView;
		}
		
		public NMSwipeFrame getRightView() {
			return rightView;
		}
		
		/**
		 * Only the frame on the open side becomes touchable: open to the right enables the left
		 * frame, and open to the left enables the right frame.
		 */
		public void setSwiped(boolean isSwiped, boolean isSwipeToRight) {
			if (getLeftView() != null) {
				getLeftView().setCanTouch(isSwiped && isSwipeToRight);
			}
			if (getRightView() != null) {
				getRightView().setCanTouch(isSwiped && !isSwipeToRight);
			}
		}
		
		public int getToLeftDistance() {
			// Leftward travel is the right frame's width, or 0 when there is no right frame.
			return getRightView() != null ? getRightView().getWidth(): 0;
		}
		
		public int getToRightDistance() {
			return getLeftView() != null ? getLeftView().getWidth() : 0;
		}
	}
}

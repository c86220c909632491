/*
 * Implements a list whose rows can be dragged sideways to reveal a view on the left or right, with
 * at most one row open at a time. The touch listener sends down, move, up and cancel events to
 * handlers that share the open row's PendingSwipeData, the down coordinates, a VelocityTracker and
 * the two reveal distances. The down handler creates that state, so it must run before the others.
 * On release, a drag past half the reveal width or a matching fling leaves the row open; otherwise
 * the row snaps back and resets. While a row is open, onInterceptTouchEvent routes touches, and
 * dismissal shrinks the row's height before notifying OnNMDismissItemListener.
 */
package com.galdaro.nmcorekit.swipeablelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.helpers.NMUIHelper;

@SuppressLint("ClickableViewAccessibility")
public class NMSwipeableListView extends NMListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * Holds one touched row: its list position (headers included), its view, its item and the cell
     * wrapper that exposes the row's content and side frames.
     */
    protected class PendingSwipeData implements Comparable<PendingSwipeData> {
        private View    downView;
        private int     position;
        private NMSwipeableCell cell;
        private NMCellItem      item;

        public PendingSwipeData(int position, View downView) {
            this.position = position;
            this.downView = downView;
            // The position counts header rows, which matches the adapter that ListView returns
            // when headers are present.
            this.item = (NMCellItem) getAdapter().getItem(position);
            this.cell = new NMSwipeableCell(getContext(), downView);
        }

        /**
         * A larger position sorts first, e.g. comparing 2 with 5 gives 5 - 2 = 3, so 5 comes
         * before 2.
         */
        @Override
        public int compareTo(PendingSwipeData o) {
            // Sort by descending position
            return o.position - position;
        }

        @Override
        public int hashCode() {
            // Equality depends only on position, so the hash does too; two entries for the same
            // row are equal whatever their views are.
            final int prime = 31;
            return prime + position;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PendingSwipeData other = (PendingSwipeData) obj;
            if (position != other.position)
                return false;
            return true;
        }

        /**
         * Clears the item's swipe flags, makes both side frames untouchable and rebinds the row so
         * it draws closed.
         */
        public void reset() {
            item.setSwiping(false);
            item.setSwipeToRight(false);
            getLeftView().setCanTouch(false);
            getRightView().setCanTouch(false);
            updateView(this);
        }

        public NMSwipeFrame getLeftView() {
            return this.cell.leftLayout;
        }

        public NMSwipeFrame getRightView() {
            // Items that can be deleted reveal the delete button on the right instead of the plain
            // right layout.
            return item.canDelete() ? this.cell.btDelete : this.cell.rightLayout;
        }

        public NMSwipeFrame getContentView() {
            return this.cell.contentLayout;
        }
    }

    public interface NMSwipeableListViewCallback {
        public boolean canTouch();
    }

    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;
    private int mSwipingSlop;

    // Fixed properties
    private OnNMDismissItemListener mSwipeCallback;
    /**
     * True while the list scrolls (see onScrollStateChanged); move events are then ignored.
     */
    private boolean mPaused;

    // Transient properties
    private float           mDownX, mDownY;
    /**
     * Set once a move passes the slop horizontally; it selects the drag and release paths and is
     * cleared on up and cancel.
     */
    private boolean         mSwiping;
    private VelocityTracker mVelocityTracker;
    private PendingSwipeData    mCurrentSwipeData;
    /**
     * True while a snap or open animation runs, so a new down does not start a second animation
     * and intercept does not pass touches through.
     */
    private boolean         hasAnimation;
    private boolean         canTouch = true;
    private NMSwipeableListViewCallback mCallback;
    /**
     * Which side the open row shows; onInterceptTouchEvent uses it to decide which frame may
     * receive touches.
     */
    private boolean mSwipedToRight;
    /**
     * Both distances are -1 until the first real drag fixes a direction; then one holds the side
     * view width and the other holds 0.
     */
    private int mToRightDistance = -1;
    private int mToLeftDistance = -1;

    public NMSwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NMSwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NMSwipeableListView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so when the callback forbids touch the list neither
        // swipes nor scrolls.
        if (!canTouch) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleDownEvent(event);
            case MotionEvent.ACTION_MOVE:
                return handleMoveEvent(event);
            case MotionEvent.ACTION_UP:
                return handleUpEvent(event);
            case MotionEvent.ACTION_CANCEL:
                return handleCancelEvent(event);
        }
        // Returning false lets ListView's own onTouchEvent run, so taps and scrolling still work
        // next to the swipe handling.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a row is open, the list takes every touch away from its children, so the open row
        // is closed before anything else is touched.
        if (mCurrentSwipeData != null) {
            if (mCurrentSwipeData.downView != null && !hasAnimation) {
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();

                // Touches on the revealed side view are passed through to it
                Rect frame = NMUIHelper.getFrameForView(mCurrentSwipeData.getRightView());
                // A touch inside the revealed right frame is not intercepted, so its buttons get
                // the click.
                if (!mSwipedToRight && frame.contains((int) mDownX, (int) mDownY)) {
                    return false;
                }
                frame = NMUIHelper.getFrameForView(mCurrentSwipeData.getLeftView());
                if (mSwipedToRight && frame.contains((int) mDownX, (int) mDownY)) {
                    return false;
                }
            }
            return true;
        } else {
            // With no row open, the callback is asked again on each intercepted down whether
            // touches may proceed; onTouch then reads canTouch.
            if (mCallback != null) {
                canTouch = mCallback.canTouch();
            }
        }
        return false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A swipeable adapter becomes the touch permission callback and gets a link back to this
        // list.
        if (adapter instanceof NMSwipeableAdapter) {
            setCallback((NMSwipeableAdapter) adapter);
            ((NMSwipeableAdapter)adapter).setListView(this);
        }
    }

    @Override
    public void updateView(int position) {
        // The position excludes headers, so the header count is added before comparing; an open
        // row that is redrawn is closed first so it is not rebound with stale swipe state.
        if (mCurrentSwipeData != null && getHeaderViewsCount() + position == mCurrentSwipeData.position) {
            mCurrentSwipeData.reset();
            removeCurrentData();
        }
        super.updateView(position);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Pausing swipes during a fling or scroll keeps a vertical scroll from also dragging a
        // row.
        setEnabled(scrollState == SCROLL_STATE_IDLE);
    }

    private void init() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mSlop = vc.getScaledTouchSlop();
        // The minimum fling speed is scaled by 50, so only fast flings can open a row that was
        // dragged less than halfway.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 50;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The list is its own scroll and touch listener, so the swipe logic sees every event
        // before ListView does.
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    private boolean handleDownEvent(MotionEvent event) {
        // A down while a row is open only animates that row closed and consumes the event; the row
        // is forgotten when the animation ends.
        if (mCurrentSwipeData != null) {
            this.requestDisallowInterceptTouchEvent(true);
            if (!hasAnimation) {
                final PendingSwipeData tempData = mCurrentSwipeData;
                mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        hasAnimation = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (tempData != null && tempData.item != null) {
                            tempData.reset();
                        }
                        mCurrentSwipeData = null;
                        hasAnimation = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                });
            }
            return true;
        } else {
            Rect rect = new Rect();
            int childCount = getChildCount();
            int[] listViewCoords = new int[2];
            getLocationOnScreen(listViewCoords);
            // Raw screen coordinates minus the list's screen origin give list-local coordinates,
            // which is the space getHitRect uses for each child.
            int x = (int) event.getRawX() - listViewCoords[0];
            int y = (int) event.getRawY() - listViewCoords[1];
            View child;
            View downView = null;
            for (int i = 0; i < childCount && downView == null; i++) {
                child = getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y))
                    downView = child;
            }
            if (downView != null) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();

                int downPosition = getPositionForView(downView);
                // Header and footer rows cannot be swiped, so no state is created for them.
                if (downPosition < getHeaderViewsCount()
                        || downPosition >= getAdapter().getCount() - getFooterViewsCount())
                    return false;

                mCurrentSwipeData = new PendingSwipeData(downPosition, downView);

                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
            } else {
                return false;
            }

            // The down is not consumed, so ListView still starts its normal press and scroll
            // tracking.
            return false;
        }
    }

    private boolean handleMoveEvent(MotionEvent event) {
        if (mVelocityTracker == null || mPaused || mCurrentSwipeData == null)
            return false;

        mVelocityTracker.addMovement(event);
        float deltaX = event.getRawX() - mDownX;
        float deltaY = event.getRawY() - mDownY;
        // A swipe starts only when horizontal travel passes the touch slop and is larger than
        // vertical travel.
        if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
            mSwiping = true;

            mCurrentSwipeData.item.setSwiping(true);
            this.requestDisallowInterceptTouchEvent(true);
            // The first drag direction is fixed, e.g. dragging right on a row with a 120px left
            // view gives mToRightDistance 120 and mToLeftDistance 0; the rebind lets the item show
            // the correct side.
            if (deltaX > 0 && mToRightDistance == -1) {
                mCurrentSwipeData.item.setSwipeToRight(true);
                updateView(mCurrentSwipeData);
                mToLeftDistance = 0;
                mToRightDistance = mCurrentSwipeData.getLeftView().getWidth();
            } else if (deltaX < 0 && mToLeftDistance == -1) {
                mCurrentSwipeData.item.setSwipeToRight(false);
                updateView(mCurrentSwipeData);
                mToRightDistance = 0;
                mToLeftDistance = mCurrentSwipeData.getRightView().getWidth();
            }
            // A synthetic cancel is sent to ListView so it drops its pressed state and scroll
            // tracking while the row is dragged.
            cancelTouchEvent(event);
        }

        if (mSwiping) {
            deltaX -= mSwipingSlop;
            // Translation is limited to the reveal distance, e.g. a 200px drag with distance 120
            // stops at 120; dragging back past the start with mToLeftDistance 0 gives -0, so the
            // row cannot open the other way.
            if (deltaX > 0 && mCurrentSwipeData.getContentView().getLeft() >= 0 && mCurrentSwipeData.getContentView().getLeft() + deltaX > mToRightDistance) {
                deltaX = mToRightDistance;
            } else if (deltaX < 0 && mCurrentSwipeData.getContentView().getLeft() <= 0 && Math.abs(mCurrentSwipeData.getContentView().getLeft() + deltaX) > mToLeftDistance) {
                deltaX = -mToLeftDistance;
            }
            mCurrentSwipeData.getContentView().setTranslationX(deltaX);
            return true;
        }
        return false;
    }

    private boolean handleUpEvent(MotionEvent event) {
        if (mVelocityTracker != null) {
            float deltaX = event.getRawX() - mDownX;
            mVelocityTracker.addMovement(event);
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            // Velocity is in pixels per second; horizontal speed is multiplied by 6 before it is
            // compared with the fling bounds and with vertical speed.
            float absVelocityX = Math.abs(velocityX) * 6;
            float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
            boolean swipe = false;
            final boolean tempSwipeRight;

            if (mSwiping) {
                // A rightward net drag counts as a right swipe.
                tempSwipeRight = deltaX > 0;
                if (tempSwipeRight && mToRightDistance > 0) {
                    // Passing half the reveal width opens the row, e.g. with width 120 a 70px drag
                    // is enough (70 > 60).
                    if (Math.abs(deltaX) > mToRightDistance / 2) {
                        swipe = true;
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
                        // A fling counts only when its direction matches the net drag, so a quick
                        // flick back does not open the row.
                        swipe = ((velocityX < 0) == (deltaX < 0));
                    }
                } else if (!tempSwipeRight && mToLeftDistance > 0){
                    if (Math.abs(deltaX) > mToLeftDistance / 2) {
                        swipe = true;
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
                        swipe = ((velocityX < 0) == (deltaX < 0));
                    }
                }

                // When the row opens it stays as mCurrentSwipeData, and its revealed frame becomes
                // touchable only after it settles.
                if (swipe) {
                    final PendingSwipeData tempData = mCurrentSwipeData;
                    mCurrentSwipeData.getContentView().animate().translationX(tempSwipeRight ? mToRightDistance : -mToLeftDistance).setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            hasAnimation = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            hasAnimation = false;
                            tempData.getLeftView().setCanTouch(tempSwipeRight);
                            tempData.getRightView().setCanTouch(!tempSwipeRight);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    });
                    mSwipedToRight = tempSwipeRight;
                } else {
                    final PendingSwipeData tempData = mCurrentSwipeData;
                    mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            hasAnimation = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (tempData != null) {
                                tempData.reset();
                            }
                            mCurrentSwipeData = null;
                            hasAnimation = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    });
                }
            } else {
                // A down followed by up with no swipe leaves a pending row; it is reset at once so
                // a tap leaves nothing open.
                if (mCurrentSwipeData != null) {
                    mCurrentSwipeData.reset();
                    mCurrentSwipeData = null;
                }
            }

            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownX = 0;
            mDownY = 0;
            // Setting both distances back to -1 lets the next gesture fix a new direction.
            mToLeftDistance = mToRightDistance = -1;
            mSwiping = false;
        }
        return false;
    }

    private boolean handleCancelEvent(MotionEvent event) {
        if (mCurrentSwipeData != null) {
            mCurrentSwipeData.reset();
            // The row is reset right away and slides back without a listener, so hasAnimation
            // stays unchanged on cancel.
            mCurrentSwipeData.getContentView().animate().translationX(0).setDuration(mAnimationTime).setListener(null);
            mCurrentSwipeData = null;
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mToLeftDistance = mToRightDistance = -1;
        mSwiping = false;
        return false;
    }

    private void cancelTouchEvent(MotionEvent event) {
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        // The cancel keeps the original pointer index in the action bits; the copy is recycled
        // once ListView has handled it.
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    public OnClickListener makeDeleteOnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSwipeData != null) {
                    // Converts the open row's list position to an adapter position by subtracting
                    // headers; setDismissListener must be called before this listener fires.
                    mSwipeCallback.doDismiss(NMSwipeableListView.this, mCurrentSwipeData.position - getHeaderViewsCount());
                }
            }
        };
    }

    /**
     * The position is passed to the listener unchanged.
     */
    public void doDismissItem(int position) {
        if (this.mSwipeCallback != null) {
            this.mSwipeCallback.doDismiss(this, position);
        }
    }

    public void dismissItem() {
        if (mCurrentSwipeData != null) {
            performDismiss(mCurrentSwipeData);
        }
    }

    public void setDismissListener(OnNMDismissItemListener swipeCallback) {
        mSwipeCallback = swipeCallback;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    public void setCallback(NMSwipeableListViewCallback callback) {
        mCallback = callback;
    }

    public void removeCurrentData() {
        if (mCurrentSwipeData != null) {
            mCurrentSwipeData.reset();
            mCurrentSwipeData = null;
        }
    }

    /**
     * Animates the row's layout height from its current value down to 0 over the short animation
     * time, then reports the adapter position, e.g. list position 3 with one header reports 2.
     */
    private void performDismiss(final PendingSwipeData data) {
        if (data != null) {
            data.downView.setTranslationX(0);
            final ViewGroup.LayoutParams lp = data.downView.getLayoutParams();
            final int originalHeight = data.downView.getHeight();
            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 0).setDuration(mAnimationTime);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    data.downView.setLayoutParams(lp);
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    data.downView.setTranslationX(0);
                    ViewGroup.LayoutParams currentParams = data.downView.getLayoutParams();
                    // The height is set to 0 explicitly in case the last update frame did not
                    // reach it.
                    currentParams.height = 0;
                    data.downView.setLayoutParams(currentParams);
                    mCurrentSwipeData = null;
                    mSwipeCallback.afterDismiss(NMSwipeableListView.this, data.position - NMSwipeableListView.this.getHeaderViewsCount());
                }
            });

            animator.start();
        }
    }

    /**
     * Calls getView with the existing row view as convertView so the adapter redraws that row in
     * place; positions outside the adapter's range are skipped.
     */
    private void updateView(PendingSwipeData data) {
        if (data.position > -1 && data.position < getAdapter().getCount()) {
            getAdapter().getView(data.position, data.downView, this);
        }
    }

    /**
     * Unlike the touch-driven closes, this resets the row at once with no slide-back animation.
     */
    public void cancelSwipe() {
        if (mCurrentSwipeData != null) {
            mCurrentSwipeData.reset();
        }
        mCurrentSwipeData = null;
    }
}

/*
 * Turns horizontal drags on a view into a sideways slide that snaps either fully open or back to
 * zero. DOWN records the start point and a VelocityTracker, each MOVE tests whether the drag has
 * turned horizontal and then follows the finger within the limits, and UP picks open or closed
 * from distance or fling speed and animates there. The mSwiped flag carries the result into the
 * next gesture, whose first event closes the view. The optional callback hears didSwipe on opening
 * and removeSwipe whenever the view is animated back to zero.
 */
package com.lordetia.intouch.callbacks;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets a view be swiped sideways by up to the given distances.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Density-scaled touch slop and fling speed limits from ViewConfiguration, read once in the
     * constructor.
     */
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    /**
     * Raw screen coordinates of the touch start; raw values are used because the view moves under
     * the finger, which would shift view-relative coordinates.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Set once a MOVE is judged horizontal; UP only opens the view when it is true.
     */
    private boolean mSwiping;
    /**
     * Signed slop subtracted from the drag so the view starts moving from zero instead of jumping
     * by the slop distance.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;

    /**
     * Offsets in pixels; a value of zero or less disables opening in that direction.
     */
    private int toLeftDistance;
    private int toRightDistance;

    /**
     * True while the view rests open; the next touch event of any kind closes it.
     */
    private boolean mSwiped;

    private OnSwipeTouchListenerCallback mCallback;

    public interface OnSwipeTouchListenerCallback {

        void didSwipe();

        void removeSwipe();
    }

    public OnSwipeTouchListener(Context context, int toLeftDistance, int toRightDistance) {
        this(context, toLeftDistance, toRightDistance, null);
    }

    public OnSwipeTouchListener(Context context,
                                int swipeLeftDeltayInPx,
                                int swipeRightDeltayInPx,
                                OnSwipeTouchListenerCallback callback) {
        this.toLeftDistance = swipeLeftDeltayInPx;
        this.toRightDistance = swipeRightDeltayInPx;
        this.mCallback = callback;

        mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    /**
     * True on DOWN keeps the gesture coming here, true during a horizontal MOVE consumes it, and
     * false leaves the event to the view.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        // An open view closes on the first event seen, which is left unconsumed; no tracker is
        // started, so later events of that gesture stop at the null checks below.
        if (mSwiped) {
            mDownX = motionEvent.getRawX();
            mDownY = motionEvent.getRawY();
            view.animate().
                    translationX(0).
                    setDuration(mAnimationTime);
            mSwiped = false;
            if (mCallback != null)
                mCallback.removeSwipe();
            return false;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // A null tracker means this gesture's DOWN was never recorded, so the event is
                // ignored.
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // 1000 gives pixels per second, the unit of the fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean swipe = false;
                boolean swipeRight = false;

                // Distance rule: with toRightDistance 200 the threshold is 100, so a horizontal
                // release at deltaX 120 opens right and at 90 does not.
                if (deltaX > 0 && toRightDistance > 0 &&
                        Math.abs(deltaX) > toRightDistance / 2 && mSwiping) {
                    swipe = true;
                    swipeRight = true;
                } else if (deltaX < 0 && toLeftDistance > 0 && Math.abs(deltaX)
                        > toLeftDistance / 2 && mSwiping) {
                    swipe = true;
                    swipeRight = false;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity &&
                        absVelocityY < absVelocityX && mSwiping) {
                    // Fling rule for shorter drags: speed in the fling range, mostly horizontal,
                    // and velocity and drag pointing the same enabled way.
                    if (toLeftDistance > 0 && velocityX < 0 && deltaX < 0) {
                        swipe = true;
                        swipeRight = false;
                    }
                    if (toRightDistance > 0 && velocityX > 0 && deltaX > 0) {
                        swipe = true;
                        swipeRight = true;
                    }
                }
                // Snaps to the full limit or to zero and stores the outcome in mSwiped for the
                // next gesture.
                if (swipe) {
                    view.animate().
                            translationX(swipeRight ? toRightDistance : -toLeftDistance).
                            setDuration(mAnimationTime);
                    mSwiped = true;
                    if (mCallback != null)
                        mCallback.didSwipe();
                } else {
                    view.animate().
                            translationX(0).
                            setDuration(mAnimationTime);
                    mSwiped = false;
                    if (mCallback != null)
                        mCallback.removeSwipe();
                }
                mSwiping = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);

                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;

                // A drag still mostly vertical is left unconsumed so the swipe does not take it.
                if (Math.abs(deltaX) < mSlop && Math.abs(deltaY) > mSlop) {
                    return false;
                }

                // Horizontal test: with slop 16, dx 40 and dy 15 qualify because 40 > 16 and 15 <
                // 20.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);

                    // Sends the view a copy of the event as ACTION_CANCEL so its own touch
                    // handling, such as a pending press, stops once the swipe takes over.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                // Follows the finger minus the slop, clamped: slop 16 and toRightDistance 200 give
                // 200 for dx 300 and 84 for dx 100.
                if (mSwiping) {
                    if (deltaX > 0) {
                        view.setTranslationX(deltaX - mSwipingSlop > toRightDistance ?
                                toRightDistance : deltaX - mSwipingSlop);
                    } else {
                        view.setTranslationX(deltaX - mSwipingSlop < -toLeftDistance ?
                                -toLeftDistance : deltaX - mSwipingSlop);
                    }

                    return true;
                }
                break;
            }

            // A cancelled gesture never opens the view; a drag in progress is animated back to
            // zero.
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                if (mSwiping) {
                    view.animate().
                            translationX(0).
                            setDuration(mAnimationTime);
                    if (mCallback != null)
                        mCallback.removeSwipe();
                }
                mSwiped = false;
                mSwiping = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }
        }
        return false;
    }
}
